/*
 * Opens the ORMLite-backed SQLite database Novel.db at schema version 30 and hands out lazily
 * created DAOs for its tables. A fresh install runs onUpgrade from version 0, so one chain of
 * version-gated steps both creates and migrates the schema. Each step runs when the stored version
 * is below its threshold, in the order written. Most steps add columns with ALTER TABLE or create
 * tables and only log failures, so one failed step does not stop later ones;
 * upgradeLocalBookTables instead throws Error when table creation fails. Some steps also move data
 * from older file caches and preferences into the database through the app's controller
 * singletons.
 */
package com.bratalia.database;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.bratalia.control.BookGetter;
import com.bratalia.control.BookshelfController;
import com.bratalia.control.ConfigManager;
import com.bratalia.control.TaskManager;
import com.bratalia.control.UserManager;
import com.bratalia.localreader.modal.LocalBook;
import com.bratalia.localreader.modal.LocalBookChapter;
import com.bratalia.localreader.modal.LocalBookMark;
import com.bratalia.modal.Book;
import com.bratalia.modal.CacheBookJob;
import com.bratalia.modal.DBBookMeta;
import com.bratalia.modal.DBHostQuality;
import com.bratalia.modal.DBReadRecord;
import com.bratalia.modal.DBUserBehavior;
import com.bratalia.modal.PersonalInfo;
import com.bratalia.modal.ReadRecord;
import com.utils.DebugUtils.Logger;
import com.utils.config.ReaderSettings;
import com.utils.cache.Cacher;
import com.utils.cache.MemCacher;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;

public class DataBaseHelper extends OrmLiteSqliteOpenHelper {
    private static final String TAG = DataBaseHelper.class.getSimpleName();
    /**
     * Each DAO is built on the first request by its getter and reused afterwards.
     * RuntimeExceptionDao rethrows ORMLite's checked SQLException as a runtime exception.
     */
    private RuntimeExceptionDao<DBUserBehavior, String> userBehaviorDao = null;
    private RuntimeExceptionDao<DBReadRecord, String> readRecordDao = null;
    private RuntimeExceptionDao<DBBookMeta, String> bookMetaDao = null;
    private RuntimeExceptionDao<CacheBookJob, String> cacheBookJobDao = null;
    private RuntimeExceptionDao<Task, Integer> taskDao = null;
    private RuntimeExceptionDao<DBHostQuality, String> hostQualityDao = null;

    private RuntimeExceptionDao<LocalBook, Integer> localBookDao = null;
    private RuntimeExceptionDao<LocalBookChapter, Integer> localBookChapterDao = null;
    private RuntimeExceptionDao<LocalBookMark, Integer> localBookMarkDao = null;

    /**
     * Raising this value makes onUpgrade run on existing installs, with the stored value as
     * oldVersion. A new migration needs its own oldVersion < N block in onUpgrade.
     */
    private static final int dbVersion = 30;

    public DataBaseHelper(Context context) {
        super(context, "Novel.db", null, dbVersion);
        Logger.debug(TAG, "new");
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource) {
        Logger.debug(TAG, "create");
        // Passing 0 as the old version replays every migration step, so a new database gets all
        // tables and columns through the same code as an upgrade.
        onUpgrade(sqLiteDatabase, connectionSource, 0, dbVersion);
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        Logger.debug(TAG, "upgrade:" + oldVersion);
        // Steps run in source order, not threshold order. For example, upgrading from 10 runs
        // upgradeToV11, then upgradeTaskTable, then initCacheStatusOfRecords, then
        // migrateExperienceToPersonalInfo, and onward through addRecentConnectColumn.
        if (oldVersion < 10) {
            upgradeToV10(sqLiteDatabase, connectionSource);
        }

        if (oldVersion < 11) {
            upgradeToV11(sqLiteDatabase, connectionSource);
        }

        // Task table setup runs here and again below for versions under 26. A repeat pass goes on
        // past an existing table and existing rows, because createTaskTable logs and skips each
        // failure.
        if (oldVersion < 15) {
            upgradeTaskTable(sqLiteDatabase, connectionSource);
        }

        if (oldVersion < 11) {
            initCacheStatusOfRecords();
        }

        if (oldVersion < 15) {
            migrateExperienceToPersonalInfo();
        }

        if (oldVersion < 16) {
            upgradeToV16(sqLiteDatabase, connectionSource);
        }

        if (oldVersion < 17) {
            upgradeLocalBookTables(sqLiteDatabase, connectionSource);
        }

        if (oldVersion < 18) {
            addLocalBookImportColumns(sqLiteDatabase, connectionSource);
        }

        if (oldVersion < 19) {
            addOperIdColumn(sqLiteDatabase, connectionSource);
        }

        if (oldVersion < 20) {
            addLocalBookGsrcColumn(sqLiteDatabase, connectionSource);
        }

        // This step creates the BookMeta table and copies the older file-based book metadata into
        // it.
        if (oldVersion < 21) {
            importBookMetaCache(sqLiteDatabase, connectionSource);
        }

        if (oldVersion < 22) {
            addReadModeColumns(sqLiteDatabase, connectionSource);
        }

        if (oldVersion < 23) {
            addAutoTransColumn(sqLiteDatabase, connectionSource);
        }

        if (oldVersion < 24) {
            addNoticeTransColumn(sqLiteDatabase, connectionSource);
        }

        if (oldVersion < 25) {
            createUserBehaviorTable(sqLiteDatabase, connectionSource);
        }

        if (oldVersion < 26) {
            upgradeTaskTable(sqLiteDatabase, connectionSource);
        }

        if (oldVersion < 27) {
            addHideFilterColumnsAndHostQuality(sqLiteDatabase, connectionSource);
        }

        if (oldVersion < 30) {
            addRecentConnectColumn(sqLiteDatabase, connectionSource);
        }
    }

    public void loadDatabase() {
        Logger.debug(TAG, "load");
        // Per SQLiteOpenHelper, getReadableDatabase opens the file and triggers onCreate or
        // onUpgrade when the stored version differs. Calling this early runs the migrations before
        // any DAO is used.
        this.getReadableDatabase();
    }

    /**
     * Built on the first call and reused. Every getter below follows the same pattern.
     */
    public RuntimeExceptionDao<DBUserBehavior, String> getUserBehaviorDao() {
        if (userBehaviorDao == null) {
            userBehaviorDao = getRuntimeExceptionDao(DBUserBehavior.class);
        }
        return userBehaviorDao;
    }

    public RuntimeExceptionDao<DBReadRecord, String> getReadRecordDao() {
        if (readRecordDao == null) {
            readRecordDao = getRuntimeExceptionDao(DBReadRecord.class);
        }
        return readRecordDao;
    }

    public RuntimeExceptionDao<DBBookMeta, String> getBookMetaDao() {
        if (bookMetaDao == null) {
            bookMetaDao = getRuntimeExceptionDao(DBBookMeta.class);
        }
        return bookMetaDao;
    }

    public RuntimeExceptionDao<CacheBookJob, String> getCacheBookJobDao() {
        if (cacheBookJobDao == null) {
            cacheBookJobDao = getRuntimeExceptionDao(CacheBookJob.class);
        }
        return cacheBookJobDao;
    }

    public RuntimeExceptionDao<Task, Integer> getTaskDao() {
        if (taskDao == null) {
            taskDao = getRuntimeExceptionDao(Task.class);
        }
        return taskDao;
    }

    public RuntimeExceptionDao<LocalBook, Integer> getLocalBookDao() {
        if (localBookDao == null) {
            localBookDao = getRuntimeExceptionDao(LocalBook.class);
        }
        return localBookDao;
    }

    public RuntimeExceptionDao<LocalBookChapter, Integer> getLocalBookChapterDao() {
        if (localBookChapterDao == null) {
            localBookChapterDao = getRuntimeExceptionDao(LocalBookChapter.class);
        }
        return localBookChapterDao;
    }

    public RuntimeExceptionDao<LocalBookMark, Integer> getLocalBookMarkDao() {
        if (localBookMarkDao == null) {
            localBookMarkDao = getRuntimeExceptionDao(LocalBookMark.class);
        }
        return localBookMarkDao;
    }

    public RuntimeExceptionDao<DBHostQuality, String> getHostQualityDao() {
        if (hostQualityDao == null) {
            hostQualityDao = getRuntimeExceptionDao(DBHostQuality.class);
        }
        return hostQualityDao;
    }

    @Override
    public void close() {
        // After closing, clears the user behaviour, read record and local book DAO references so
        // their getters build new DAOs on the next call.
        super.close();
        userBehaviorDao = null;
        readRecordDao = null;
        localBookDao = null;
        localBookChapterDao = null;
        localBookMarkDao = null;
    }

    /**
     * Reads the old bookshelf file cache, converts each entry with toV10 and saves only records
     * that pass isValid; null entries or values are skipped. Returns false when creating the read
     * record table throws SQLException, otherwise true.
     */
    private boolean migrateCacheToReadRecord(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource) {
        try {
            {
                // build RecordList
                TableUtils.createTable(connectionSource, DBReadRecord.class);
                MemCacher<String, ReadRecord> memoryCache = new MemCacher<String, ReadRecord>("cache/bookshelf_cache", Cacher.CachePolicy.LRUCache, ReaderSettings.coverWidth);
                Object[] readRecords = memoryCache.entries();
                for (int i = 0; i < readRecords.length; ++i) {
                    Map.Entry<String, ReadRecord> item = (Map.Entry<String, ReadRecord>) readRecords[i];
                    if (item != null && item.getValue() != null) {
                        DBReadRecord dbReadRecord = item.getValue().toV10();
                        if (dbReadRecord.isValid()) {
                            dbReadRecord.save();
                        }
                    }
                }
            }
        } catch (SQLException e) {
            Logger.error(TAG, e);
            return false;
        }

        return true;
    }

    private void upgradeToV10(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource) {
        migrateCacheToReadRecord(sqLiteDatabase, connectionSource);
    }

    private boolean createCacheBookJobTable(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource) {
        try {
            TableUtils.createTable(connectionSource, CacheBookJob.class);
        } catch (SQLException e) {
            Logger.error(TAG, e);
            return false;
        }

        return true;
    }

    private void upgradeToV11(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource) {
        createCacheBookJobTable(sqLiteDatabase, connectionSource);

        try {
            // Each ALTER gives its column a default so existing rows get a value. The three
            // statements share one try, so if one fails, for instance because the column already
            // exists, the ones after it are skipped and the error is only logged.
            String sql = "ALTER TABLE ReadRecord ADD mCacheStatus INTEGER default 0;";
            sqLiteDatabase.execSQL(sql);
            sql = "ALTER TABLE ReadRecord ADD mCacheSize INTEGER default 0;";
            sqLiteDatabase.execSQL(sql);
            sql = "ALTER TABLE ReadRecord ADD mCacheStart INTEGER default 0;";
            sqLiteDatabase.execSQL(sql);
        } catch (Exception e) {
            Logger.error(TAG, e);
        }
    }

    private void initCacheStatusOfRecords() {
        // Only shelf records whose book exists locally are changed. Cache size becomes siteChn *
        // 10 when metadata is found (300 gives 3000), otherwise a fixed 5 * 1024 = 5120. Cache
        // start is set to -1 and status to 2.
        List<DBReadRecord> allRecords = BookshelfController.getInstance().getAllRecords();
        if (allRecords != null && allRecords.size() > 0) {
            for (DBReadRecord iter : allRecords) {
                boolean isCachedBook = BookGetter.getInstance().hasLocalBook(iter.getId());
                if (isCachedBook) {
                    DBBookMeta bookMeta = BookGetter.getInstance().getBookMeta(iter.getId());
                    if (bookMeta == null) {
                        iter.updateCacheSize(5 * 1024);
                    } else {
                        iter.updateCacheSize(bookMeta.getSiteChn() * 10);
                    }
                    iter.updateCacheStart(-1);
                    iter.updateCacheStatus(2);
                }
            }
        }
    }

    private boolean createTaskTable(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource) {
        try {
            // A failure here, such as the table already existing, is only logged, and the row
            // inserts below still run.
            TableUtils.createTable(connectionSource, Task.class);
        } catch (SQLException e) {
            Logger.error(TAG, e);
        }

        // Seeds one row per entry of TaskManager.taskNames, using the array index as id, so index
        // 0 gets id 0. A row that can't be inserted, such as one whose id is already present, is
        // logged and the loop continues.
        for (int i = 0, size = TaskManager.taskNames.length; i < size; ++i) {
            try {
                String sql = "INSERT INTO Task ('id','taskName') VALUES (" + i + ", '" + TaskManager.taskNames[i] + "');";
                sqLiteDatabase.execSQL(sql);
            } catch (Exception e) {
                Logger.error(TAG, e);
            }
        }
        return true;
    }

    private void upgradeTaskTable(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource) {
        if (!createTaskTable(sqLiteDatabase, connectionSource)) {
            throw new Error("update fail!");
        }
    }

    private void migrateExperienceToPersonalInfo() {
        try {
            SharedPreferences preferences = ConfigManager.getPreferences();
            PersonalInfo personalInfo = UserManager.getInstance().getPersonalInfo();
            // Old experience was stored in preferences under personal-exp. It is converted only
            // when it is nonzero and the personal info has no experience yet.
            int oldExperience = preferences.getInt("personal-exp", 0);
            if (oldExperience != 0) {
                if (personalInfo.getExperience() == 0) {
                    int newValue = 0;
                    // Integer division happens before the square root. With 250: 250 / 50 = 5,
                    // sqrt 5 truncates to 2, so level is 3. Then newValue = (3 + 9 - 2) * 25 +
                    // (250 - 2 * 50 * 2) = 250 + 50 = 300, which is kept because it is not below
                    // 250, and the 1000 bonus makes 1300.
                    int level = (int) Math.sqrt((double) (oldExperience / 50)) + 1;
                    {
                        newValue = (level + level * level - 2) * 25 + (oldExperience - (level - 1) * 50 * (level - 1));
                        // The converted value is never allowed to fall below the old experience.
                        if (newValue < oldExperience) {
                            newValue = oldExperience;
                        }
                    }
                    newValue += 1000;
                    personalInfo.addExperience(newValue);
                }
            }

            // Sex is copied whenever this step runs, even when no experience was migrated. Any
            // exception in the whole migration is logged and swallowed.
            personalInfo.setSex(preferences.getInt("personal-sex", 0));
        } catch (Exception e) {
            Logger.error(TAG, e);
        }
    }

    private void upgradeToV16(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource) {
        // The CacheJob column and the ReadRecord columns sit in separate try blocks, so a failure
        // in one group does not stop the other.
        try {
            String sql = "ALTER TABLE CacheJob ADD type INTEGER default 0;";
            sqLiteDatabase.execSQL(sql);
        } catch (Exception e) {
            Logger.error(TAG, e);
        }

        try {
            String sql = "";
            sql = "ALTER TABLE ReadRecord ADD mSite TEXT default '';";
            sqLiteDatabase.execSQL(sql);
            sql = "ALTER TABLE ReadRecord ADD mCacheChn INTEGER default 0;";
            sqLiteDatabase.execSQL(sql);
            sql = "ALTER TABLE ReadRecord ADD mCacheLastTitle TEXT default '';";
            sqLiteDatabase.execSQL(sql);
        } catch (Exception e) {
            Logger.error(TAG, e);
        }
    }

    private boolean createLocalBookTables(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource) {
        try {
            // The three tables are created in one try. A failure on any of them returns false, and
            // tables created before it remain.
            TableUtils.createTable(connectionSource, LocalBook.class);
            TableUtils.createTable(connectionSource, LocalBookChapter.class);
            TableUtils.createTable(connectionSource, LocalBookMark.class);
        } catch (SQLException e) {
            Logger.error(TAG, e);
            return false;
        }

        return true;
    }

    private void upgradeLocalBookTables(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource) {
        // Unlike the column steps, a failure here throws Error, which aborts onUpgrade at this
        // step.
        if (!createLocalBookTables(sqLiteDatabase, connectionSource)) {
            throw new Error("update fail!");
        }
    }

    private void addLocalBookImportColumns(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource) {
        try {
            String sql;
            // Shares one try, so if importStatus can't be added, chapterType is not attempted.
            sql = "ALTER TABLE LocalBook ADD importStatus INTEGER default 0;";
            sqLiteDatabase.execSQL(sql);
            sql = "ALTER TABLE LocalBook ADD chapterType INTEGER default 0;";
            sqLiteDatabase.execSQL(sql);
        } catch (Exception e) {
            Logger.error(TAG, e);
        }
    }

    private void addOperIdColumn(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource) {
        try {
            String sql = "ALTER TABLE ReadRecord ADD mOperId TEXT default '';";
            sqLiteDatabase.execSQL(sql);
        } catch (Exception e) {
            Logger.error(TAG, e);
        }
    }

    private void addLocalBookGsrcColumn(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource) {
        try {
            String sql = "ALTER TABLE LocalBook ADD gsrc TEXT default '';";
            sqLiteDatabase.execSQL(sql);
        } catch (Exception e) {
            Logger.error(TAG, e);
        }
    }

    private void importBookMetaCache(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource) {
        try {
            // Creation failure is only logged, and the import below still runs.
            TableUtils.createTable(connectionSource, DBBookMeta.class);
        } catch (SQLException e) {
            Logger.error(TAG, e);
        }

        BookGetter bookGetter = BookGetter.getInstance();
        {
            // Entries from the permanent metadata file go to BookGetter.updateBookMeta, and those
            // from the temporary file below go to saveBookMeta. Each is converted with
            // DBBookMeta.parseToDB and dropped if it is not valid.
            MemCacher<String, Book.BookMeta> bookMetaOrigin = new MemCacher<String, Book.BookMeta>("cache/bookinfo_permanently_cachemeta.info", Cacher.CachePolicy.LRUCache, ReaderSettings.coverWidth);
            Object[] readRecords = bookMetaOrigin.entries();
            for (int i = 0; i < readRecords.length; ++i) {
                Map.Entry<String, Book.BookMeta> item = (Map.Entry<String, Book.BookMeta>) readRecords[i];
                if (item != null && item.getValue() != null) {
                    DBBookMeta dbBookMeta = DBBookMeta.parseToDB(item.getValue());
                    if (dbBookMeta.isValid()) {
                        bookGetter.updateBookMeta(dbBookMeta.getId(), dbBookMeta);
                    }
                }
            }
        }

        {
            MemCacher<String, Book.BookMeta> bookMetaOrigin = new MemCacher<String, Book.BookMeta>("cache/bookinfo_temporarily_cachemeta.info", Cacher.CachePolicy.LRUCache, ReaderSettings.coverWidth);
            Object[] readRecords = bookMetaOrigin.entries();
            for (int i = 0; i < readRecords.length; ++i) {
                Map.Entry<String, Book.BookMeta> item = (Map.Entry<String, Book.BookMeta>) readRecords[i];
                if (item != null && item.getValue() != null) {
                    DBBookMeta dbBookMeta = DBBookMeta.parseToDB(item.getValue());
                    if (dbBookMeta.isValid()) {
                        bookGetter.saveBookMeta(dbBookMeta.getId(), dbBookMeta);
                    }
                }
            }
        }
    }

    private void addReadModeColumns(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource) {
        try {
            String sql;
            // mReadMode is added to both tables with different defaults: 0 on ReadRecord and -1 on
            // BookMeta.
            sql = "ALTER TABLE ReadRecord ADD mReadMode INTEGER default 0;";
            sqLiteDatabase.execSQL(sql);
            sql = "ALTER TABLE BookMeta ADD mReadMode INTEGER default -1;";
            sqLiteDatabase.execSQL(sql);
            sql = "ALTER TABLE BookMeta ADD mSiteBookId TEXT default '';";
            sqLiteDatabase.execSQL(sql);
        } catch (Exception e) {
            Logger.error(TAG, e);
        }
    }

    private void addAutoTransColumn(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource) {
        try {
            String sql = "ALTER TABLE ReadRecord ADD mIsAutoTrans BOOLEAN default false;";
            sqLiteDatabase.execSQL(sql);
        } catch (Exception e) {
            Logger.error(TAG, e);
        }
    }

    private void addNoticeTransColumn(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource) {
        try {
            String sql = "ALTER TABLE ReadRecord ADD mIsNoticeTrans BOOLEAN default 1;";
            sqLiteDatabase.execSQL(sql);
        } catch (Exception e) {
            Logger.error(TAG, e);
        }
    }

    private void createUserBehaviorTable(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource) {
        try {
            TableUtils.createTable(connectionSource, DBUserBehavior.class);
        } catch (SQLException e) {
            Logger.error(TAG, e);
        }
    }

    /**
     * The column additions and the HostQuality table creation are in separate try blocks, so the
     * table is still created if the ALTERs fail.
     */
    private void addHideFilterColumnsAndHostQuality(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource) {
        try {
            String sql;
            sql = "ALTER TABLE ReadRecord ADD mIsHideReadRecord BOOLEAN default 0;";
            sqLiteDatabase.execSQL(sql);
            sql = "ALTER TABLE ReadRecord ADD mIsFilterBook INTEGER default 0;";
            sqLiteDatabase.execSQL(sql);
        } catch (Exception e) {
            Logger.error(TAG, e);
        }

        try {
            TableUtils.createTable(connectionSource, DBHostQuality.class);
        } catch (SQLException e) {
            Logger.error(TAG, e);
        }
    }

    private void addRecentConnectColumn(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource) {
        try {
            // Needs the HostQuality table from the version 27 step. On a fresh database both run
            // in order within the same onUpgrade call.
            String sql = "ALTER TABLE HostQuality ADD recentConnect TEXT default '';";
            sqLiteDatabase.execSQL(sql);
        } catch (Exception e) {
            Logger.error(TAG, e);
        }
    }
}
