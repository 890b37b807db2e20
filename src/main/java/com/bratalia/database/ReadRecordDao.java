/*
 * Stores per-book reading records in one ORMLite table. mRecordType separates bookshelf entries
 * from read history, and mDeleteFlag marks soft deletion. Deleting a record keeps its row but
 * flags it and moves it to history, and addToBookshelf can revive it. Before a new record is
 * created, the history is capped by hard-deleting its oldest rows. Most read methods log database
 * errors and return null or 0 instead of throwing.
 */
package com.bratalia.database;

import android.text.TextUtils;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;
import com.bratalia.ReaderApplication;
import com.bratalia.control.UserManager;
import com.bratalia.modal.DBReadRecord;
import com.bratalia.settings.ReadSettings;
import com.utils.TimeUtils;
import com.utils.config.ReaderSettings;
import com.utils.Logger;

import java.sql.SQLException;
import java.util.List;

public class ReadRecordDao {
  private static final String TAG = ReadRecordDao.class.getSimpleName();
  // mRecordType: 1 = on bookshelf, 0 = read history; mDeleteFlag: 1 = deleted, 0 = not deleted
  private RuntimeExceptionDao<DBReadRecord, String> dao;

  public ReadRecordDao() {
    dao = null;
    DataBaseHelper dbHelper =
        OpenHelperManager.getHelper(ReaderApplication.getAppContext(), DataBaseHelper.class);
    dao = dbHelper.getReadRecordDao();
  }

  /**
   * Returns records holding only area_flag, one per distinct area above i among non-deleted shelf
   * rows. For example, areas 0, 2, 2, 5 with i = 0 give two records, for 2 and 5.
   */
  public List<DBReadRecord> getDistinctAreasAbove(int i) {
    List<DBReadRecord> list = null;
    try {
      Where where = dao.queryBuilder().selectColumns(new String[] {"area_flag"}).distinct().where();
      where.eq("mRecordType", 1).and().ne("mDeleteFlag", 1);
      where.and().gt("area_flag", i);
      list = where.query();
    } catch (Exception e) {
      Logger.logException(TAG, e);
    }
    return list;
  }

  /**
   * Passing -1 counts all areas. A query error leaves 0, which addToBookshelf reads as room on the
   * shelf.
   */
  public int countBookshelfRecords(int area) {
    int count = 0;
    try {
      Where where = dao.queryBuilder().where();
      where.eq("mRecordType", 1).and().ne("mDeleteFlag", 1);
      if (area != -1) {
        where.and().eq("area_flag", area);
      }
      count = (int) where.countOf();
    } catch (Exception e) {
      Logger.logException(TAG, e);
    }

    return count;
  }

  public synchronized DBReadRecord getRecord(String id) {
    try {
      DBReadRecord dbReadRecord = dao.queryForId(id);
      return dbReadRecord;
    } catch (Exception e) {
      Logger.logException(TAG, e);
    }
    return null;
  }

  /**
   * trimRecords(1) runs first to make room for one more row under the 100-row history cap. If the
   * lookup throws, the error is logged and a new record is built as if none existed.
   */
  public synchronized DBReadRecord getOrCreateRecord(String id) {
    DBReadRecord record = null;
    try {
      record = dao.queryForId(id);
    } catch (Exception e) {
      Logger.logException(TAG, e);
    }

    if (record == null) {
      trimRecords(1);
      record = new DBReadRecord(id);
      record.setReadTimestamp(TimeUtils.currentTimestamp());
      record.setIsAutoTrans(ReadSettings.getInstance().isAutoTransAllowed());
      record.save();
    }

    return record;
  }

  /**
   * Lookup errors surface as runtime exceptions from RuntimeExceptionDao. An unknown id gives
   * null, which softDeleteRecord ignores.
   */
  public synchronized void deleteRecordById(String id) {
    DBReadRecord record = dao.queryForId(id);
    softDeleteRecord(record);
  }

  public synchronized void deleteRecord(DBReadRecord dbReadRecord) {
    softDeleteRecord(dbReadRecord);
  }

  /**
   * The row is kept: it is flagged with the current user's serial, turned into history and has its
   * cache info reset. Bookshelf and history counts both skip it from then on.
   */
  private void softDeleteRecord(DBReadRecord record) {
    if (record != null) {
      record.setDeleteFlag(1, UserManager.getInstance().getUserSn());
      record.setRecordType(0);
      record.resetCacheInfo();
      record.save();
    }
  }

  public boolean addToBookshelf(String id, int readMode) {
    return addToBookshelf(id, null, 0, readMode);
  }

  /**
   * A row already on the shelf returns true unchanged. A full shelf, counted across all areas
   * against ReaderSettings.coverWidth, returns false before any field changes. A blank name keeps
   * the stored one.
   */
  public synchronized boolean addToBookshelf(String id, String name, int area, int readMode) {
    DBReadRecord record = dao.queryForId(id);
    if (record != null) {
      if (record.isOnBookshelf()) return true;
    } else {
      record = new DBReadRecord(id);
    }

    if (countBookshelfRecords(-1) >= ReaderSettings.coverWidth) return false;

    if (!TextUtils.isEmpty(name)) {
      record.setName(name);
    }
    record.setReadTimestamp(TimeUtils.currentTimestamp());
    record.setRecordType(1);
    record.setBookshelfArea(area);
    record.setDeleteFlag(0, "");
    record.setIsAutoCache(false);
    record.setIsAutoTrans(ReadSettings.getInstance().isAutoTransAllowed());
    record.setLocalMode(false);
    record.setSecret(false);
    record.setRecommended(false);
    record.setReadMode(readMode);
    record.save();
    return true;
  }

  public boolean isOnBookshelf(String bookId) {
    DBReadRecord record = dao.queryForId(bookId);
    return record == null ? false : record.isOnBookshelf();
  }

  /**
   * An area of -1 skips the area filter, and hideSecret adds secret = false. Returns null on
   * failure.
   */
  public List<DBReadRecord> getBookshelfRecords(int area, boolean hideSecret) {
    List<DBReadRecord> recordList = null;
    try {
      Where where = dao.queryBuilder().where();
      where
          .eq("mRecordType", 1)
          .and()
          .eq("mDeleteFlag", 0);

      if (area != -1) {
        where.and().eq("area_flag", area);
      }
      if (hideSecret) {
        where.and().eq("secret", false);
      }

      recordList = where.query();
    } catch (Exception e) {
      Logger.logException(TAG, e);
    }
    return recordList;
  }

  /**
   * Pages through records that are not hidden, newest read first, whatever their type or delete
   * flag. Offset 20 with size 10 returns the 21st to 30th most recent.
   */
  public List<DBReadRecord> getRecentRecords(int offset, int size, boolean hideSecret) {
    List<DBReadRecord> recordList = null;
    try {
      Where where =
          dao.queryBuilder()
              .orderBy("readTimestamp", false)
              .offset(Long.valueOf(offset))
              .limit(Long.valueOf(size))
              .where();
      where.eq("mIsHideReadRecord", false);
      if (hideSecret) {
        where.and().eq("secret", false);
      }

      recordList = where.query();
    } catch (Exception e) {
      Logger.logException(TAG, e);
    }
    return recordList;
  }

  /**
   * The update has no where clause, so it flags every row. The rows are kept and only drop out of
   * getRecentRecords.
   */
  public void hideAllRecords() {
    try {
      UpdateBuilder<DBReadRecord, String> updateBuilder =
          dao.updateBuilder().updateColumnValue("mIsHideReadRecord", true);
      dao.updateRaw(updateBuilder.prepareStatementString());
    } catch (Exception e) {
      Logger.logException(TAG, e);
    }
  }

  public List<DBReadRecord> getSecretRecords() {
    List<DBReadRecord> recordList = null;

    try {
      Where where =
          dao.queryBuilder()
              .where()
              .eq("mRecordType", 1)
              .and()
              .eq("mDeleteFlag", 0)
              .and()
              .eq("secret", true);
      recordList = where.query();
    } catch (Exception e) {
      Logger.logException(TAG, e);
    }

    return recordList;
  }

  // 历史记录达到 100 条时删除最旧的记录
  private void trimRecords(int extra) {
    // With 99 non-deleted history rows and extra = 1, the sum reaches 100, so the oldest row by
    // readTimestamp is deleted outright, leaving 98. Only ids are selected because delete needs
    // nothing else. A SQLException is printed, not rethrown.
    if (countHistoryRecords() + extra >= 100) {
      try {
        List<DBReadRecord> records =
            dao.queryBuilder()
                .selectColumns(new String[] {"id"})
                .orderBy("readTimestamp", true)
                .limit(Long.valueOf(extra))
                .where()
                .eq("mRecordType", 0)
                .and()
                .ne("mDeleteFlag", 1)
                .query();
        dao.delete(records);
      } catch (SQLException e) {
        e.printStackTrace();
      }
    }
  }

  private int countHistoryRecords() {
    int count = 0;
    try {
      Where where =
          dao.queryBuilder()
              .where()
              .eq("mRecordType", 0)
              .and()
              .ne("mDeleteFlag", 1);
      count = (int) where.countOf();
    } catch (Exception e) {
      Logger.logException(TAG, e);
    }

    return count;
  }
}
