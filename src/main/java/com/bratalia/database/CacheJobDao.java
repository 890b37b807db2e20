/*
 * Keeps a stored queue of book caching jobs in an ORMLite table keyed by job key, with status and
 * timestamp columns. Callers add jobs with addJob, take work with getNextJob, list with getJobs
 * and remove rows with deleteJob. Rows marked DELETED stay in the table, but addJob, hasJob and
 * getJobs treat them as absent.
 */
package com.bratalia.database;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.bratalia.ReaderApplication;
import com.bratalia.modal.CacheBookJob;
import com.bratalia.modal.CacheJob;
import com.utils.NetworkUtils;
import com.utils.Logger;

import java.sql.SQLException;
import java.util.List;

public class CacheJobDao {
  private static final String TAG = CacheJobDao.class.getSimpleName();
  private RuntimeExceptionDao<CacheBookJob, String> dao = null;

  public CacheJobDao() {
    DataBaseHelper helper =
        OpenHelperManager.getHelper(ReaderApplication.getAppContext(), DataBaseHelper.class);
    dao = helper.getCacheBookJobDao();
  }

  /**
   * A RUNNING job is returned first, even with no network. Otherwise the oldest WAITING job by
   * ascending timestamp is picked, but only when the network is available. A query error is logged
   * and falls through to the next step or to null.
   */
  public CacheJob getNextJob() {
    CacheJob job = null;
    try {
      job =
          dao.queryBuilder()
              .where()
              .eq("status", CacheJob.Status.RUNNING.getValue())
              .queryForFirst();
      if (job != null) {
        return job;
      }
    } catch (Exception e) {
      Logger.logException(TAG, e);
    }

    if (!NetworkUtils.isNetworkAvailable()) {
      return null;
    }

    try {
      job =
          dao.queryBuilder()
              .orderBy("timestamp", true)
              .where()
              .eq("status", CacheJob.Status.WAITING.getValue())
              .queryForFirst();
      if (job != null) {
        return job;
      }
    } catch (SQLException e) {
      Logger.logException(TAG, e);
    }

    return null;
  }

  /**
   * Only CacheBookJob instances are stored; any other CacheJob returns true without touching the
   * table. An existing row that is not DELETED makes this return false. A DELETED row is
   * overwritten by createOrUpdate and comes back as WAITING with a refreshed timestamp.
   */
  public boolean addJob(CacheJob job) {
    if (job instanceof CacheBookJob) {
      // 已经在队列中且未被删除
      CacheBookJob dbJob = dao.queryForId(job.getKey());
      if (dbJob != null && dbJob.getStatus() != CacheJob.Status.DELETED) return false;

      job.setStatus(CacheJob.Status.WAITING);
      ((CacheBookJob) job).updateTimestamp();
      ((CacheBookJob) job).onAdded();
      dao.createOrUpdate((CacheBookJob) job);
    }

    return true;
  }

  public boolean hasJob(String bookId) {
    CacheBookJob job = dao.queryForId(bookId);
    return job != null && job.getStatus() != CacheJob.Status.DELETED;
  }

  public CacheJob getJob(String bookId) {
    return dao.queryForId(bookId);
  }

  /**
   * Returns null, not an empty list, when the query fails.
   */
  public List<CacheBookJob> getJobs() {
    try {
      return dao.queryBuilder()
          .orderBy("timestamp", true)
          .where()
          // 不显示已经删除的集合
          .ne("status", CacheJob.Status.DELETED.getValue())
          .query();
    } catch (SQLException e) {
      Logger.logException(TAG, e);
    }

    return null;
  }

  /**
   * Removes the row outright, unlike the DELETED status that addJob and hasJob check.
   */
  public void deleteJob(String bookId) {
    try {
      dao.deleteById(bookId);
    } catch (Exception e) {
      Logger.logException(TAG, e);
    }
  }
}
