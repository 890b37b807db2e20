/*
 * Keeps the bookshelf's reading records in a lazily created ReadRecordDao and offers add, remove,
 * lookup and search operations over them, reporting additions to a remote service in background
 * tasks. A single instance from getInstance holds the store, the time of the last successful sync
 * and the one upload task that may be running. loadBookshelf starts a BookshelfLoader that may
 * first pull records from the server, merge them into the store and push local records back. It
 * then pairs each record with its book metadata, sorts them, appends local files and hands the
 * result to a BookshelfCallback on the main thread. BookshelfItem joins a record with its metadata
 * and derives an unread count and a new-chapter flag from the two.
 */
package com.bratalia.control;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.bratalia.ReaderApplication;
import com.bratalia.database.DataBaseHelper;
import com.bratalia.database.ReadRecordDao;
import com.bratalia.localreader.LocalBookDao;
import com.bratalia.localreader.modal.LocalBook;
import com.bratalia.modal.Bookshelf;
import com.bratalia.modal.DBBookMeta;
import com.bratalia.modal.DBReadRecord;
import com.bratalia.net.HttpUtils;
import com.bratalia.net.StringUtils;
import com.bratalia.settings.ReadSettings;
import com.utils.AppUtils;
import com.utils.DebugUtils;
import com.utils.TimeUtils;
import com.utils.config.ReaderSettings;
import com.utils.config.UrlConfigManager;
import com.utils.storage.CloseUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BookshelfController {
    /**
     * Set on the first getInstance call and returned unchanged after that.
     */
    private static BookshelfController instance = null;
    /**
     * Holds TimeUtils.now() from the last sync that ended without error; 0 means no such sync yet,
     * so the first load is never held back by minInterval.
     */
    private int lastSyncTime = 0;
    /**
     * The only upload that may be in flight; uploadRecords starts a new one only when
     * AppUtils.isTaskFinished reports this one done, so a request made while it runs is dropped,
     * not queued.
     */
    private AsyncTask uploadTask = null;
    /**
     * Created by ensureStore, which the constructor calls, so it is non-null once the instance
     * exists; several methods below use it without calling ensureStore again.
     */
    private ReadRecordDao store = null;

    /**
     * Private so the instance is reached only through getInstance; the store exists from this
     * point on.
     */
    private BookshelfController() {
        ensureStore();
    }

    public static BookshelfController getInstance() {
        if (instance == null) {
            instance = new BookshelfController();
        }
        return instance;
    }

    /**
     * Makes sure the store exists, then has ORMLite's OpenHelperManager return the DataBaseHelper
     * bound to the application context and calls loadDatabase on it.
     */
    public void openDatabase() {
        ensureStore();
        OpenHelperManager.getHelper(ReaderApplication.getAppContext(), DataBaseHelper.class).loadDatabase();
    }

    /**
     * The area is passed to the DAO unchanged; syncFromServer makes the same call with -1 and
     * compares the result with the number of records the server sent.
     */
    public int countByArea(int area) {
        ensureStore();
        return store.countBookshelfRecords(area);
    }

    public boolean isOnShelf(String bid) {
        ensureStore();
        return store.isOnBookshelf(bid);
    }

    /**
     * Goes through getOrCreateRecord, unlike findReadRecord below; searchBooks uses findReadRecord
     * and skips ids for which it returns null.
     */
    public DBReadRecord getReadRecord(String bid) {
        ensureStore();
        return store.getOrCreateRecord(bid);
    }

    public DBReadRecord findReadRecord(String bid) {
        ensureStore();
        return store.getRecord(bid);
    }

    /**
     * Places the book in area 1.
     */
    public boolean addToShelf(String bid) {
        return addToShelfInArea(bid, 1);
    }

    /**
     * Returns false and logs when the DAO refuses the book. Otherwise it records the id as last
     * read in ReadSettings and starts the detail request with option 0 and empty text. It returns
     * true before that background request finishes.
     */
    public boolean addToShelfInArea(String bid, int area) {
        boolean added = false;
        ensureStore();
        if (!store.addToBookshelf(bid, area)) {
            DebugUtils.Logger.info("BookshelfController", "bookshelf is full!");
        } else {
            ReadSettings.getInstance().addLastReadBookId(bid);
            fetchBookDetail(bid, area, 0, "");
            added = true;
        }
        return added;
    }

    /**
     * Uses the DAO overload that also takes the name and a fourth argument of 1. If BookGetter has
     * no valid metadata for the id, a temporary one built from name and extra is stored so the
     * book has something to show until the detail request runs. Unlike addToShelfInArea it does
     * not touch ReadSettings.
     */
    public boolean addBook(String bid, String name, String extra, int area) {
        boolean added = false;
        ensureStore();
        if (!store.addToBookshelf(bid, name, area, 1)) {
            DebugUtils.Logger.info("BookshelfController", "bookshelf is full!");
        } else {
            DBBookMeta meta = BookGetter.getInstance().getBookMeta(bid);
            if (meta == null || !meta.isValid()) {
                // keep a temporary meta until the full one is fetched
                DBBookMeta tempMeta = new DBBookMeta();
                tempMeta.updateTemp(bid, name, extra);
                BookGetter.getInstance().updateBookMeta(bid, tempMeta);
            }
            fetchBookDetail(bid, area, 0, "");
            added = true;
        }
        return added;
    }

    /**
     * For each id, removes the record, its cache job and its cached book content, one id at a
     * time. An empty list does nothing.
     */
    public void removeBooks(List<String> list) {
        ensureStore();
        for (String bid : list) {
            store.deleteRecordById(bid);
            CacheJobManager.getInstance().deleteJob(bid);
            BookGetter.getInstance().clearBookCache(bid);
        }
    }

    /**
     * Fills the unused slots with area -1, option 0, empty text and cursor 0.
     */
    private static String buildUrl(String action, String bid) {
        return buildRequestUrl(action, bid, -1, 0, "", 0);
    }

    /**
     * The arguments go to getBookShelfUrl as an Object array in the fixed order bid, area, action,
     * option, text, cursor; changing this order changes the URL it builds.
     */
    private static String buildRequestUrl(String action, String bid, int area, int option, String optionText, int cursor) {
        return UrlConfigManager.getInstance()
                .getBookShelfUrl(new Object[]{bid, Integer.valueOf(area), action, Integer.valueOf(option), optionText, Integer.valueOf(cursor)});
    }

    /**
     * Paged request with action "8" and no book id; the cursor comes from the previous page's
     * response, starting at 0.
     */
    private static String buildPageUrl(int cursor) {
        return buildRequestUrl("8", "", -1, 0, "", cursor);
    }

    /**
     * Sends action "2" for the book in the background and reads nothing from the reply except
     * whether it is null. After the request, whether it succeeded or not, the cached metadata is
     * read back, written again through updateBookMeta and BookGetter is closed; when no metadata
     * is cached, only a log line results.
     */
    private void fetchBookDetail(final String bid, int area, int option, String optionText) {
        final String url = buildRequestUrl("2", bid, area, option, optionText, 0);
        new AsyncTask<Object, Object, Object>() {
            @Override
            protected Object doInBackground(Object... params) {
                DebugUtils.Logger.info("BookshelfController", "get from" + url);
                try {
                    // A null reply and a thrown exception are both just logged, so the metadata
                    // step below still runs.
                    if (HttpUtils.fetchText(url) == null) {
                        DebugUtils.Logger.error("BookshelfController", "get fail:" + url);
                    }
                } catch (Exception exception) {
                    DebugUtils.Logger.error("BookshelfController", "get fail:" + url);
                    exception.printStackTrace();
                }
                DBBookMeta meta = BookGetter.getInstance().getBookMeta(bid);
                if (meta != null) {
                    BookGetter.getInstance().updateBookMeta(bid, meta);
                    BookGetter.getInstance().close();
                } else {
                    DebugUtils.Logger.error("BookshelfController", "get book meta from bookshelf cache fail:" + bid);
                }
                return null;
            }
        }.execute(url);
    }

    /**
     * The mode is read in BookshelfLoader's constructor: 0 skips sync, 2 uses the paged sync, 3
     * uses the paged sync and also forces an upload, any other value uses the single-request sync.
     * The returned task lets the caller cancel the load, which reports onError("cancelled").
     */
    public AsyncTask loadBookshelf(BookshelfCallback callback, int mode, boolean showSecret) {
        BookshelfLoader loader = new BookshelfLoader(callback, mode, showSecret);
        AppUtils.executeTask(loader);
        return loader;
    }

    /**
     * Does nothing when the list is empty or the previous upload has not finished. type is the
     * sync state chosen in buildBookshelf, 1 or 2 when called from there.
     */
    private void uploadRecords(final List<DBReadRecord> records, final int type) {
        if (records.size() != 0 && AppUtils.isTaskFinished(uploadTask)) {
            uploadTask = new AsyncTask<Object, Object, Object>() {
                @Override
                protected Object doInBackground(Object... params) {
                    // Each record becomes one JSON object; a record whose fields fail to serialize
                    // is skipped while the rest are still sent. Areas above 3 also carry their
                    // name from DirectoryIdMap, the map that mergeRecords fills from server data.
                    Map map = new HashMap<>();
                    JSONArray jsonArray = new JSONArray();
                    for (DBReadRecord record : records) {
                        JSONObject jsonObject = new JSONObject();
                        try {
                            jsonObject.put("readerdate", record.getReadTimestamp());
                            jsonObject.put("readchapterid", record.getCidx());
                            jsonObject.put("read_mode", record.getReadMode());
                            jsonObject.put("bid", record.getId());
                            int bookshelfArea = record.getBookshelfArea();
                            jsonObject.put("area_id", bookshelfArea);
                            if (bookshelfArea > 3) {
                                jsonObject.put("area_name", DirectoryIdMap.getInstance().getName(bookshelfArea));
                            }
                            jsonArray.put(jsonObject);
                        } catch (JSONException exception) {
                            exception.printStackTrace();
                        }
                    }
                    // All records travel together as one form field, "data", holding the array as
                    // a JSON string.
                    map.put("data", jsonArray.toString());
                    try {
                        // Action "6"; force_upload is 1 only for type 2 and 0 otherwise. The post
                        // is given 3000 as its last argument, and a failure is printed and not
                        // retried.
                        String url = BookshelfController.buildUrl("6", "");
                        // type 2 means the server holds records that were deleted locally
                        HttpUtils.postForm(type == 2 ? url + "&force_upload=1" : url + "&force_upload=0", map, 3000);
                    } catch (Exception exception) {
                        exception.printStackTrace();
                    }
                    return null;
                }
            };
            AppUtils.executeTask(uploadTask);
        }
    }

    /**
     * Each record returned by getSecretRecords is checked again with getSecret before it and its
     * book are deleted.
     */
    public void removeSecretRecords() {
        for (DBReadRecord record : store.getSecretRecords()) {
            if (record.getSecret()) {
                store.deleteRecord(record);
                BookGetter.getInstance().deleteBook(record.getId());
            }
        }
    }

    /**
     * Passes area -1 and leaves secret records out.
     */
    public List<DBReadRecord> getAllRecords() {
        return store.getBookshelfRecords(-1, false);
    }

    /**
     * Keeps only records whose cache status is 2 and for which BookGetter has metadata; every item
     * gets position 0.
     */
    public List<BookshelfItem> getBookshelfItems(boolean showSecret) {
        List<DBReadRecord> records = store.getBookshelfRecords(-1, showSecret);
        ArrayList<BookshelfItem> items = new ArrayList<>();
        for (DBReadRecord record : records) {
            if (isRecordCached(record)) {
                DBBookMeta meta = BookGetter.getInstance().getBookMeta(record.getId());
                if (meta != null) {
                    BookshelfItem item = new BookshelfItem();
                    item.record = record;
                    item.meta = meta;
                    item.position = 0;
                    items.add(item);
                }
            }
        }
        return items;
    }

    public boolean isBookCached(String bid) {
        return isRecordCached(store.getRecord(bid));
    }

    /**
     * A null record yields false instead of throwing, so isBookCached also works for ids the store
     * does not know.
     */
    public boolean isRecordCached(DBReadRecord record) {
        return record != null && record.getCacheStatus() == 2;
    }

    /**
     * Always returns true; no caller here reads the result.
     */
    private boolean ensureStore() {
        if (store == null) {
            store = new ReadRecordDao();
        }
        return true;
    }

    /**
     * Joins ReadRecord with BookMeta in raw SQL, keeping records with delete flag 0, record type 1
     * and a name matching the keyword, newest readTimestamp first. The keyword is bound as a
     * parameter wrapped in % for a substring match, while the secret filter, offset and limit are
     * put in by String.format. Example: keyword "sea", offset 20, limit 10, hideSecret true gives
     * "... like ? AND secret = 0 ORDER BY readTimestamp DESC limit 20, 10" with argument "%sea%".
     * Rows lacking a record or metadata are dropped, so a page can hold fewer than limit items.
     */
    public List<BookshelfItem> searchBooks(String keyword, long offset, long limit, boolean hideSecret) {
        List<BookshelfItem> items = new ArrayList<>();
        SQLiteDatabase readableDatabase = OpenHelperManager.getHelper(ReaderApplication.getAppContext(), DataBaseHelper.class)
                .getReadableDatabase();
        if (readableDatabase != null) {
            Cursor cursor = null;
            try {
                String[] args = {"%" + keyword + "%"};
                String secretFilter = hideSecret ? " AND secret = 0 " : " ";
                // The %1s width of 1 never pads, since both filter strings are at least one
                // character long.
                cursor = readableDatabase.rawQuery(String.format(ReaderSettings.displayLocale,
                        "SELECT record.id FROM ReadRecord as record, BookMeta as meta where record.id = meta.mId and record.mDeleteFlag == 0 and record.mRecordType == 1 and meta.mName like ? %1s ORDER BY readTimestamp DESC limit %2d, %3d",
                        secretFilter, Long.valueOf(offset), Long.valueOf(limit)), args);
                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        String bid = cursor.getString(0);
                        DBReadRecord record = findReadRecord(bid);
                        DBBookMeta meta = BookGetter.getInstance().getBookMeta(bid);
                        if (record != null && meta != null) {
                            BookshelfItem item = new BookshelfItem();
                            item.record = record;
                            item.meta = meta;
                            items.add(item);
                        }
                    }
                }
            } catch (Exception exception) {
                DebugUtils.Logger.logException("BookshelfController", exception);
            } finally {
                CloseUtils.close(cursor);
            }
        }
        return items;
    }

    public List<DBReadRecord> getRecordsByArea(int area) {
        return store.getDistinctAreasAbove(area);
    }

    public List<DBReadRecord> getRecordsPage(int offset, int limit, boolean showSecret) {
        return store.getRecentRecords(offset, limit, showSecret);
    }

    public void clearStore() {
        store.hideAllRecords();
    }

    /**
     * Raw AsyncTask: buildBookshelf runs off the main thread and notifyCallback runs on it. As an
     * inner class it reads and writes the controller's store and lastSyncTime and triggers its
     * uploads.
     */
    private class BookshelfLoader extends AsyncTask {
        private BookshelfCallback callback = null;
        /**
         * Always set to 5 by the constructor and compared with a difference of TimeUtils.now()
         * values, so it is in that method's unit.
         */
        private int minInterval = 0;
        /**
         * Never changed from -1 here; it is the area passed to getBookshelfRecords.
         */
        private int area = -1;
        private boolean showSecret = false;
        /**
         * Set by syncFromServer on any failed, malformed or unparsable reply. It blocks the upload
         * and the lastSyncTime update, and turns an empty shelf into an error rather than onEmpty.
         */
        private boolean hasError = false;
        private boolean forceDisplay = false;
        private boolean skipSync = false;
        private boolean remoteSync = false;

        @Override
        protected Object doInBackground(Object[] params) {
            return buildBookshelf(params);
        }

        @Override
        protected void onPostExecute(Object result) {
            notifyCallback((Bookshelf) result);
        }

        /**
         * Mode 1 or any value not listed leaves all three flags false, so the single-request sync
         * runs unless the last sync is too recent.
         */
        public BookshelfLoader(BookshelfCallback bookshelfCallback, int mode, boolean showSecret) {
            this.callback = bookshelfCallback;
            this.minInterval = 5;
            this.showSecret = showSecret;
            switch (mode) {
                case 0:
                    skipSync = true;
                    break;
                case 2:
                    remoteSync = true;
                    break;
                case 3:
                    remoteSync = true;
                    forceDisplay = true;
                    break;
                default:
                    break;
            }
        }

        // Returns true when the server sent a record that was deleted locally by the current user.
        private boolean mergeRecords(JSONArray jsonArray) {
            // First pass: each valid server record is set to record type 1 and undeleted. An
            // unknown id is saved as new with hasNew false and read mode 1, and its area name
            // registered for areas above 3; a local copy deleted by the current user is left
            // deleted and flagged; otherwise the local copy absorbs the server one and is saved
            // only if merge reports a change. The second pass refreshes metadata for the kept
            // indexes. Example: items 0 new, 1 deleted locally by this user, 2 already stored give
            // kept indexes [0, 2] and a return of true.
            boolean deletedLocally = false;
            if (jsonArray.length() != 0) {
                List<Integer> mergedIndexes = new ArrayList<>();
                DirectoryIdMap directoryIdMap = DirectoryIdMap.getInstance();
                int validCount = 0;
                boolean foundDeleted = false;
                for (int index = 0; index < jsonArray.length(); index++) {
                    JSONObject jsonObject = jsonArray.optJSONObject(index);
                    if (jsonObject != null) {
                        DBReadRecord record = new DBReadRecord(jsonObject);
                        if (record.isValid()) {
                            validCount++;
                            record.setRecordType(1);
                            record.setDeleteFlag(0, "");
                            DBReadRecord localRecord = BookshelfController.this.store.getRecord(record.getId());
                            if (localRecord == null) {
                                mergedIndexes.add(Integer.valueOf(index));
                                record.setHasNew(false);
                                record.setReadMode(1);
                                record.save();
                                if (record.getBookshelfArea() > 3) {
                                    directoryIdMap.putId(record.mAreaName, record.getBookshelfArea());
                                }
                            } else if (localRecord.isDeleted() && localRecord.isOperBy(UserManager.getInstance().getUserSn())) {
                                foundDeleted = true;
                            } else {
                                mergedIndexes.add(Integer.valueOf(index));
                                if (localRecord.merge(record)) {
                                    localRecord.save();
                                }
                            }
                        }
                    }
                }
                for (Integer index : mergedIndexes) {
                    // The indexes come from the loop above, so they already lie within the array.
                    if (index.intValue() >= 0 && index.intValue() <= jsonArray.length()) {
                        JSONObject jsonObject;
                        try {
                            jsonObject = jsonArray.getJSONObject(index);
                        } catch (JSONException exception) {
                            DebugUtils.Logger.logException("BookshelfController", exception);
                            continue;
                        }
                        // The id is read from the raw JSON rather than the parsed record; missing
                        // metadata starts as an empty DBBookMeta and is stored only when
                        // updateGlobal reports a change.
                        String bid = jsonObject.optString("bid", null);
                        if (bid != null && BookshelfController.this.store.isOnBookshelf(bid)) {
                            DBBookMeta meta = BookGetter.getInstance().getBookMeta(bid);
                            if (meta == null) {
                                meta = new DBBookMeta();
                            }
                            if (meta.updateGlobal(jsonObject)) {
                                BookGetter.getInstance().updateBookMeta(bid, meta);
                            }
                        }
                    } else {
                        DebugUtils.Logger.error("BookshelfController", "invalid index:" + index);
                    }
                }
                // BookGetter is closed once after the whole batch, and only if some record was
                // kept.
                if (mergedIndexes.size() > 0) {
                    BookGetter.getInstance().close();
                }
                if (foundDeleted) {
                    deletedLocally = true;
                }
            }
            return deletedLocally;
        }

        // Returns 0 when nothing needs uploading, 1 when local records are missing on the server,
        // 2 when the server holds records deleted locally.
        private int syncFromServer() {
            // With remoteSync, pages are fetched with action "8" from cursor 0, each merged as it
            // arrives and the next cursor taken from the reply, until the cursor comes back 0 or
            // absent. Without it, one action "1" request is merged. Any failure sets hasError and
            // stops further pages, but pages already merged stay saved.
            int fetchedCount = 0;
            int result = 0;
            if (remoteSync) {
                int cursor = 0;
                try {
                    do {
                        String url = BookshelfController.buildPageUrl(cursor);
                        DebugUtils.Logger.info("BookshelfController", "get from\uff1a" + url);
                        String response = HttpUtils.fetchText(url);
                        if (response == null) {
                            DebugUtils.Logger.error("BookshelfController", "get fail:" + url);
                            hasError = true;
                            break;
                        }
                        JSONObject jsonObject = new JSONObject(response);
                        // A missing errno, or one other than "0", counts as a failure; the default
                        // "1" makes a present key with no usable value fail too.
                        if (!jsonObject.has("errno") || !jsonObject.optString("errno", "1").equals("0")) {
                            DebugUtils.Logger.error("BookshelfController", "data err:" + url);
                            hasError = true;
                            break;
                        }
                        JSONArray jsonArray = jsonObject.getJSONArray("result");
                        fetchedCount += jsonArray.length();
                        if (mergeRecords(jsonArray)) {
                            result = 2;
                        }
                        cursor = jsonObject.optInt("cursor", 0);
                    } while (cursor != 0);
                } catch (Exception exception) {
                    DebugUtils.Logger.logException("BookshelfController", exception);
                    hasError = true;
                }
            } else {
                try {
                    String url = BookshelfController.buildUrl("1", "");
                    DebugUtils.Logger.info("BookshelfController", "get from\uff1a" + url);
                    String response = HttpUtils.fetchText(url);
                    if (response != null) {
                        JSONObject jsonObject = new JSONObject(response);
                        if (jsonObject.has("errno") && jsonObject.optString("errno", "1").equals("0")) {
                            JSONArray jsonArray = jsonObject.getJSONArray("result");
                            fetchedCount = jsonArray.length();
                            if (mergeRecords(jsonArray)) {
                                result = 2;
                            }
                        } else {
                            DebugUtils.Logger.error("BookshelfController", "data err:" + url);
                            hasError = true;
                        }
                    } else {
                        DebugUtils.Logger.error("BookshelfController", "get fail:" + url);
                        hasError = true;
                    }
                } catch (Exception exception) {
                    DebugUtils.Logger.logException("BookshelfController", exception);
                    hasError = true;
                    result = 0;
                }
            }
            if (!hasError) {
                // Only a clean run moves lastSyncTime, so after a failure the next load syncs
                // again regardless of minInterval.
                lastSyncTime = TimeUtils.now();
            }
            // Example: no error, no locally deleted conflict, 12 records stored locally and 10
            // received gives 1, asking for an upload. When an error occurred, result is returned
            // as it stands; the paged path can still return 2 from a page merged before the
            // failure.
            return !hasError && result == 0 && BookshelfController.this.store.countBookshelfRecords(-1) > fetchedCount ? 1 : result;
        }

        protected final Bookshelf buildBookshelf(Object... params) {
            ensureStore();
            ArrayList items = new ArrayList<>();
            int syncState;
            // && binds tighter than ||, so sync is skipped when skipSync is set or when a clean
            // sync happened less than minInterval ago; state 0 then means no upload unless
            // forceDisplay raises it.
            if (lastSyncTime != 0 && TimeUtils.now() - lastSyncTime < minInterval || skipSync) {
                syncState = 0;
            } else {
                syncState = syncFromServer();
            }
            List<DBReadRecord> records = BookshelfController.this.store.getBookshelfRecords(area, showSecret);
            if (records != null && records.size() > 0) {
                // Mode 3 turns "nothing to upload" into 1 so local records are pushed anyway, but
                // only when there are records.
                if (forceDisplay && syncState == 0) {
                    syncState = 1;
                }
                if (!hasError && syncState != 0) {
                    BookshelfController.this.uploadRecords(records, syncState);
                }
                for (int index = 0; index < records.size(); index++) {
                    BookshelfItem item = new BookshelfItem();
                    item.record = records.get(index);
                    // Null or invalid records are logged and dropped. Missing metadata becomes an
                    // empty DBBookMeta so the item still shows, and an empty record name is filled
                    // from the metadata on the object only; it reaches the database only if the
                    // read-mode step below saves the record.
                    if (item.record != null && item.record.isValid()) {
                        item.meta = BookGetter.getInstance().getBookMeta(item.record.getId());
                        if (item.meta == null) {
                            DebugUtils.Logger.warn("BookshelfController", "miss meta:" + item.record.getId());
                            item.meta = new DBBookMeta();
                        } else if (StringUtils.isEmpty((CharSequence) item.record.getName())) {
                            item.record.setName(item.meta.getName());
                        }
                        // Only records whose read mode differs from 1 are saved, so each load
                        // writes just the ones it changes.
                        if (item.record.getReadMode() != 1) {
                            item.record.setReadMode(1);
                            item.record.save();
                        }
                        items.add(item);
                    } else {
                        DebugUtils.Logger.error("BookshelfController", "record invalid!");
                    }
                }
                // most recently read first, then by name
                Collections.sort(items, new Comparator() {
                    @Override
                    public int compare(Object first, Object second) {
                        return compareItems((BookshelfItem) first, (BookshelfItem) second);
                    }

                    public int compareItems(BookshelfItem first, BookshelfItem second) {
                        // Negating the timestamp difference puts later reads first, and ties fall
                        // back to the metadata name. Example: timestamps 200 and 150 give diff 50
                        // and a result of -50, so the first item sorts ahead.
                        int diff = first.record.getReadTimestamp() - second.record.getReadTimestamp();
                        return diff == 0 ? first.meta.getName().compareTo(second.meta.getName()) : -diff;
                    }
                });
            }
            // Local books are added after the sort, so they follow every record in the list given
            // to parseFrom. Each gets an unsaved record keyed by its local id with area 3, its
            // chapter count as total, its file path as cid, read mode 0, and empty metadata.
            List<LocalBook> localBooks = LocalBookDao.getInstance().listBooks(showSecret);
            if (localBooks != null) {
                for (LocalBook localBook : localBooks) {
                    BookshelfItem item = new BookshelfItem();
                    item.record = new DBReadRecord(String.valueOf(localBook.getId()));
                    item.record.setName(localBook.getName());
                    item.record.setBookshelfArea(3);
                    item.record.setTotal(localBook.getChapterCount());
                    item.record.setCid(localBook.getPath());
                    item.record.setReadMode(0);
                    item.meta = new DBBookMeta();
                    items.add(item);
                }
            }
            Bookshelf bookshelf = new Bookshelf();
            bookshelf.parseFrom(items);
            return bookshelf;
        }

        /**
         * A null result reports "null"; an empty shelf reports "net err" after a sync failure and
         * onEmpty otherwise. An exception thrown by onLoaded is caught and reported as
         * onError("invalid book"), so one load can reach both onLoaded and onError.
         */
        protected final void notifyCallback(Bookshelf bookshelf) {
            if (bookshelf == null) {
                callback.onError("null");
            } else if (bookshelf.isEmpty()) {
                if (hasError) {
                    callback.onError("net err");
                } else {
                    callback.onEmpty();
                }
            } else {
                try {
                    callback.onLoaded(bookshelf);
                } catch (Exception exception) {
                    DebugUtils.Logger.logException("BookshelfController", exception);
                    callback.onError("invalid book");
                }
            }
        }

        @Override
        protected final void onCancelled() {
            callback.onError("cancelled");
        }
    }

    /**
     * Called on the main thread; the messages passed to onError here are "null", "net err",
     * "invalid book" and "cancelled".
     */
    public interface BookshelfCallback {
        void onEmpty();

        void onLoaded(Bookshelf data);

        void onError(String message);
    }

    /**
     * Plain holder with public fields; position is set only by getBookshelfItems, which sets it to
     * 0.
     */
    public static class BookshelfItem {
        public DBBookMeta meta;
        public DBReadRecord record;
        public int position;

        /**
         * A negative cidx counts as 0, and invalid metadata gives 0. For global metadata the count
         * is 0 when the record's cname equals the global last chapter, else getGlobalChn() - cidx
         * - 1; otherwise it is getSiteChn() - cidx - 1. Negative results become 0. Example: site
         * count 50 and cidx 47 give 2.
         */
        public int getUnreadCount() {
            int unreadCount = 0;
            int cidx;
            if (record.getCidx() > 0) {
                cidx = record.getCidx();
            } else {
                cidx = 0;
            }
            if (cidx >= 0 && meta.isValid()) {
                int remaining;
                if (meta.getIsGlobal()) {
                    String cname = record.getCname();
                    if (!StringUtils.isEmpty((CharSequence) cname) && cname.equals(meta.getGlobalLastChapter())) {
                        remaining = 0;
                    } else {
                        remaining = meta.getGlobalChn() - cidx - 1;
                    }
                } else {
                    remaining = meta.getSiteChn() - cidx - 1;
                }
                if (remaining >= 0) {
                    unreadCount = remaining;
                }
            }
            return unreadCount;
        }

        /**
         * True only when cache status is 2, the metadata is global, both chapter titles are
         * non-empty and they are equal; an empty title on either side gives false.
         */
        public boolean hasNewChapter() {
            return record.getCacheStatus() == 2 && meta.getIsGlobal()
                    && !StringUtils.isEmpty((CharSequence) record.getLastChapterTitle())
                    && !StringUtils.isEmpty((CharSequence) meta.getSiteLastChapter())
                    && meta.getSiteLastChapter().equals(record.getLastChapterTitle());
        }
    }
}
