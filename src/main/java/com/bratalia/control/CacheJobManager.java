/*
 * Runs cached book downloads one at a time on a looper thread, with jobs stored in CacheJobDao and
 * picked by its getNextJob. run() must be executed on its own thread, because it builds the
 * Handler; until then scheduleNext posts nothing. Each poll takes the next stored job. If there is
 * none, or its network rule fails, it polls again after 500 ms; otherwise it runs the job, whose
 * finish callback (notifyJobFinish) schedules the next poll at once. The caller-facing methods
 * add, restart, pause or delete stored jobs, locking on the manager while they compare against the
 * running job, and the current network type decides which jobs may start.
 */
package com.bratalia.control;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.Toast;

import com.bratalia.R;
import com.bratalia.ReaderApplication;
import com.bratalia.database.CacheJobDao;
import com.bratalia.dialog.MessageDialog;
import com.bratalia.modal.CacheBookJob;
import com.bratalia.modal.CacheJob;
import com.utils.DebugUtils;
import com.utils.NetworkUtils;

import java.util.List;

/**
 * 中心cache job 调度者， 单一job
 */
public class CacheJobManager implements Runnable, CacheJob.NotifyJobFinish{
	private static final String logTag = CacheJobManager.class.getSimpleName();
	private static CacheJobManager instance = null;
	private Handler handler = null;
	private CacheJob runningJob = null;
	/**
	 * Starts as NONE; getInstance sets it from the device on the first call and setNetType updates
	 * it later.
	 */
	private CacheJob.NetType netType = CacheJob.NetType.NONE;

	private CacheJobDao database = new CacheJobDao();

	private CacheJobManager(){
	}

	/**
	 * Lazily creates the single instance and maps NetworkUtils' type: TYPE_WIFI gives WIFI, -1
	 * gives NONE, and any other value gives MOBILE.
	 */
	public static CacheJobManager getInstance(){
		if (instance == null){
			instance = new CacheJobManager();
			int t = NetworkUtils.getNetworkType();
			CacheJob.NetType type = CacheJob.NetType.NONE;
			if (t == ConnectivityManager.TYPE_WIFI) type = CacheJob.NetType.WIFI;
			else if (t != -1) type = CacheJob.NetType.MOBILE;
			CacheJobManager.instance.setNetType(type);
		}
		return instance;
	}

	public CacheJob.NetType getNetType() {
		return netType;
	}

	public boolean hasJob(String key){
        return database.hasJob(key);
	}

	public CacheJob getJob(String key){
		return database.getJob(key);
	}

	public boolean addJob(CacheJob job){
		return database.addJob(job);
	}

	/**
	 * A null context returns at once. With no network only a toast is shown. On mobile the job is
	 * added only after the user confirms, and then with ignoreWifi true; on wifi it is added at
	 * once with ignoreWifi false.
	 */
	public void requestDownload(final Context context, final String bookId, final int start, final int end, final int srcType, final JobProgressListener listener) {

		if(context == null) {
			return;
		}

		if(netType == CacheJob.NetType.NONE) {
			Toast.makeText(ReaderApplication.getAppContext(), context.getString(R.string.network_error_and_refresh), Toast.LENGTH_SHORT).show();
		}
		else if(netType == CacheJob.NetType.MOBILE) {
			MessageDialog dlg = new MessageDialog(context);
			dlg.setTitle(context.getString(R.string.alert_title));
			dlg.setMessage(context.getString(R.string.cache_manager_wifi_notify));
			dlg.setPositiveButton(context.getString(R.string.confirm), new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					enqueueBookJob(context, bookId, start, end, true, srcType, listener);
				}
			});
			dlg.setNegativeButton(context.getString(R.string.cancel), null);
			dlg.show();
		}
		else {
			enqueueBookJob(context, bookId, start, end, false, srcType, listener);
		}
	}

	/**
	 * Same add-or-reuse logic as enqueueBookJob but with no UI. The downloaded count is applied
	 * only to a newly created job, not to an existing one.
	 */
	public void addOrUpdateBookJob(final String bookId, int start, int end, int downloaded, boolean ignoreWifi, int srcType) {
		CacheBookJob job = CacheBookJob.createCacheDownloadJob(bookId, start, ignoreWifi, srcType);
		// Total is the span from start to end, e.g. start 10 and end 50 give 40; an end at or
		// before start gives 0.
		job.setTotal(end > start ? end - start : 0);
		job.setDownloaded(downloaded);

		// A false result from addJob is treated as a job with this book id already existing; that
		// job is reloaded, given a total if it had none, and restarted.
		if(!addJob(job)) {
			job = (CacheBookJob)database.getJob(bookId);
			if(job != null) {
				if (job.getTotal() == 0) {
					job.setTotal(end > start ? end - start : 0);
				}
				job.setIsIgnoreNet(ignoreWifi);
				restartJob(job);
			}
		}
	}

	private void enqueueBookJob(final Context context, final String bookId, int start, int end, boolean ignoreWifi, int srcType, final JobProgressListener listener) {
		CacheBookJob job = CacheBookJob.createCacheDownloadJob(bookId, start, ignoreWifi, srcType);
		job.setTotal(end > start ? end - start : 0);

		// When the job already exists, a waiting toast is shown and the stored job replaces the
		// new one, so the listener reports the stored job's progress and status.
		if(!addJob(job)){
			Toast.makeText(ReaderApplication.getAppContext(), context.getString(R.string.download_book_waiting), Toast.LENGTH_SHORT).show();
			CacheBookJob existing = (CacheBookJob)database.getJob(bookId);
			if(existing != null) {
				if (existing.getTotal() == 0) {
					existing.setTotal(end > start ? end - start : 0);
				}
                existing.setIsIgnoreNet(ignoreWifi);
				restartJob(existing);
				job = existing;
			}
		}
		else {
			Toast.makeText(ReaderApplication.getAppContext(), context.getString(R.string.download_book_added), Toast.LENGTH_SHORT).show();
		}

		if(listener != null) {
			listener.onProgress(job.getProgress(), job.getStatus());
		}
    }

	/**
	 * Pauses the given object and also the running job when it has the same key; the two are
	 * matched by key, not by reference.
	 */
	public boolean pauseJob(CacheJob job){
		job.pause();
		synchronized (this) {
			if (runningJob != null && runningJob.getKey().equals(job.getKey())) {
				runningJob.setStatus(CacheJob.Status.PAUSE);
			}
		}
		return true;
	}

	/**
	 * A running job is only marked DELETED and its database row is not removed here; any other job
	 * is removed from the database directly.
	 */
	public boolean deleteJob(String key){
		synchronized (this) {
			if (runningJob != null && runningJob.getKey().equals(key)) {
				runningJob.setStatus(CacheJob.Status.DELETED);
			} else {
				database.deleteJob(key);
			}
		}
		return true;
	}

	/**
	 * Restarts the job unless it is the running job and already RUNNING, so a download in progress
	 * is not restarted. Always returns true.
	 */
	public boolean restartJob(CacheJob job){

		synchronized (this) {
			if (runningJob == null || !runningJob.getKey().equals(job.getKey()) || runningJob.getStatus() != CacheJob.Status.RUNNING) {
				job.restart();
			}
		}
		return true;
	}

	/**
	 * If the job fails the check against the current network type, the user is asked; on confirm
	 * the job is set to ignore the network rule and restarted. On cancel the listener is never
	 * called. The return value is always true and does not report the outcome.
	 */
	public boolean downloadWithNetCheck(Context context, final CacheBookJob job, final JobResultListener listener) {
		if(!job.checkValidAndSetNetType(CacheJobManager.getInstance().getNetType())) {
			MessageDialog dlg = new MessageDialog(context);
			dlg.setTitle(context.getString(R.string.alert_title));
			dlg.setMessage(context.getString(R.string.cache_manager_wifi_notify));
			dlg.setPositiveButton(context.getString(R.string.confirm), new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					job.setIsIgnoreNet(true);
					listener.onResult(restartJob(job));
				}
			});
			dlg.setNegativeButton(context.getString(R.string.cancel), null);
			dlg.show();
		} else {
			listener.onResult(restartJob(job));
		}

		return true;
	}

	public void setNetType(CacheJob.NetType netType) {
		DebugUtils.Logger.debug(logTag, "net changed:" + netType.getValue());
		this.netType = netType;
		// The running job is checked against the new type as well.
		synchronized (this) {
			if (runningJob != null) {
				runningJob.checkValidAndSetNetType(this.netType);
			}
		}
	}

	public List<CacheBookJob> getAllJobs() {
		return database.getJobs();
	}

	/**
	 * Posts message 10, the poll for the next job; before run() has created the handler this does
	 * nothing.
	 */
	private void scheduleNext(long delayMillSecond) {
		if (handler != null){
			handler.sendEmptyMessageDelayed(10, delayMillSecond);
		}
	}

	@Override
	public void run() {
		// Prepares a Looper on the calling thread if needed; Looper.loop() below then blocks this
		// thread while the looper runs, so run() needs a thread of its own.
		if (Looper.myLooper() == null){
			Looper.prepare();
		}
		if (handler == null){
			handler = new Handler(){
				@Override
				public void handleMessage(Message msg) {
					if (msg.what == 10){
                        synchronized (CacheJobManager.this) {
                            // Takes the next job under the manager lock so that pause, delete and
                            // restart compare against a consistent runningJob.
                            runningJob = database.getNextJob();
                        }

						if (runningJob == null){
							scheduleNext(500);
						} else {
                            //如果job不在runnign状态， 并且网络条件不匹配， 继续等待
							if (runningJob.getStatus() != CacheJob.Status.RUNNING){
								// A job that is already RUNNING skips this check; a failing one is
								// marked waiting before the next poll.
								if (!runningJob.checkValidAndSetNetType(netType)){
									runningJob.waiting();
									scheduleNext(500);
									return;
								}
							}
							DebugUtils.Logger.debug(logTag, "start a job");
							// Registers this manager so that the job's finish calls
							// notifyJobFinish; the job's run() is called on the looper thread.
							runningJob.setFinishNotify(CacheJobManager.this);
							runningJob.run();
						}
					}
				}
			};
		}
		scheduleNext(0);
		Looper.loop();
	}

	@Override
	public void notifyJobFinish() {
		if (runningJob != null) {
             DebugUtils.Logger.debug(logTag, "job finish:" + runningJob.getKey());
		}
		scheduleNext(0);
	}

	public interface JobResultListener {
		void onResult(boolean success);
	}

	/**
	 * Called once, right after a job is queued or reused, with that job's progress and status.
	 */
	public interface JobProgressListener {
		void onProgress(int progress, CacheJob.Status status);
	}
}
