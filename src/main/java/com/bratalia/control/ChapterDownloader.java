/*
 * Downloads the chapter text of a cache job in batches on a shared thread pool and stores each
 * chapter locally. startJob records the job as nextJob, and scheduleNext polls every 300 ms until
 * no fetch is still running; then message 400 makes it the current job, loads its pending chapters
 * and dispatches batches. Each worker fetches one batch and posts the result back as message 200,
 * so parsing, requeueing failures, batch-size tuning and further dispatch all run on the handler's
 * thread. checkJobFinish ends the job once no fetch is running or the job stops, sets the final
 * status and broadcasts it. Message 500 repeats that check every 300 ms until it succeeds.
 */
package com.bratalia.control;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import com.bratalia.ReaderApplication;
import com.bratalia.modal.Book.ChapterContent;
import com.bratalia.modal.Book.ChapterMeta;
import com.bratalia.modal.CacheDownloadJob;
import com.bratalia.modal.CacheJob;
import com.bratalia.net.HttpUtils;
import com.bratalia.net.StringUtils;
import com.utils.DebugUtils.Logger;
import com.utils.NetworkUtils;
import com.utils.TimeUtils;
import com.utils.config.UrlConfigManager;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 章节正文批量下载，按批从服务器获取并缓存
 */
public class ChapterDownloader {
	private final static String TAG = ChapterDownloader.class.getSimpleName();

    // 线程池参数
    private static final BlockingQueue<Runnable> taskQueue = new LinkedBlockingQueue<Runnable>(512);
    /**
     * Names workers "BookDownloadJob #1", "#2" and so on, and runs them at a priority three steps
     * above the minimum.
     */
    private static final ThreadFactory threadFactory = new ThreadFactory() {
        private final AtomicInteger threadCount = new AtomicInteger(1);

        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "BookDownloadJob #" + threadCount.getAndIncrement());
            thread.setPriority(Thread.MIN_PRIORITY + 3);
            return thread;
        }
    };

    /**
     * Core and maximum sizes are equal, so the pool never grows past its core size; with 4
     * processors both are 4 * 2 + 1 = 9.
     */
    private static final int cpuCount = Runtime.getRuntime().availableProcessors();
    private static final int corePoolSize = cpuCount * 2 + 1;
    private static final int maxPoolSize = cpuCount * 2 + 1;

    // 超过最大线程数丢弃最早加入的
    private static final ThreadPoolExecutor executor = new ThreadPoolExecutor(corePoolSize, maxPoolSize, 5,
            TimeUnit.MICROSECONDS, taskQueue,
            threadFactory, new ThreadPoolExecutor.DiscardOldestPolicy());

    /**
     * 下载任务
     */
    protected CacheDownloadJob job = null;

    /**
     * 等待启动的任务，上一任务的线程全部返回后才成为当前任务
     */
    private CacheDownloadJob nextJob = null;

    /**
     * 等待下载章节列表
     */
    private LinkedList<ChapterMeta> pendingChapters = null;

    /**
     * 已提交到线程池的章节数
     */
    private int submittedCount = 0;

    /**
     * 失败的数量，超过任务阈值后不再分发
     */
    private int failCount = 0;

    /**
     * 任务是否已经被终止
     */
    private boolean finished = false;

    /**
     * 批量获取的批大小
     */
    protected int batchSize = 16;

    /**
     * handler
     */
    private DownloadHandler handler = null;

    /**
     * 当前执行中的线程数
     */
    private final AtomicInteger runningCount = new AtomicInteger(0);

    /**
     * Holder
     */
    static class DownloaderHolder {
        /**
         * Created on the first getInstance call, so the Handler built in the constructor binds to
         * that calling thread's Looper, and all handler messages run there.
         */
        static ChapterDownloader instance = new ChapterDownloader();
    }

    protected ChapterDownloader() {
        handler = new DownloadHandler();
    }

    public static ChapterDownloader getInstance() {
        return DownloaderHolder.instance;
    }

    /**
     * batchSize is not reset, so a new job starts with the size the previous job tuned.
     */
    private void reset() {
        pendingChapters = null;
        failCount = 0;
        finished = false;
    }

    private void sendProgressBroadcast() {
        sendProgressBroadcast(job);
    }

    /**
     * Sends the job key and its current progress to DownloadReceiver listeners.
     */
    private void sendProgressBroadcast(CacheDownloadJob target) {
        Intent intent = new Intent(DownloadReceiver.ACTION_PROGRESS);
        intent.putExtra(DownloadReceiver.EXTRA_BOOK_ID, target.getKey());
        intent.putExtra(DownloadReceiver.EXTRA_PROGRESS, target.getProgress());
        ReaderApplication.getAppContext().sendBroadcast(intent);
    }

    /**
     * 开始下载任务
     *
     * @param job 任务对象
     */
    public void startJob(CacheDownloadJob job) {
        // A null job is ignored; a later call before the job starts replaces nextJob, so only the
        // last one becomes current.
        if (job != null) {
            this.nextJob = job;
            sendProgressBroadcast(job);
            scheduleNext();
        }
    }

    private void scheduleNext() {
        // While earlier fetches are still in flight, message 300 calls this again after 300 ms;
        // once none remain, message 400 starts the job.
        if (runningCount.get() > 0) {
            handler.sendEmptyMessageDelayed(300, 300);
        } else
            handler.sendEmptyMessage(400);
    }

    /**
     * Reschedules itself only while the job is unfinished and checkJobFinish reports that fetches
     * are still running.
     */
    private void scheduleFinishCheck() {
        if (!finished)
            if (!this.checkJobFinish())
                handler.sendEmptyMessageDelayed(500, 300);
    }

    private void startPreparedJob() {
        this.job = this.nextJob;
        this.reset();
        // Message 400 is sent only when no fetch was running, so this check normally finishes the
        // job at once.
        if (!this.job.prepare()) {
            this.checkJobFinish();
            return;
        }
        // 获取pendingChapters
        this.pendingChapters = job.getIds();
        if (this.pendingChapters == null || this.pendingChapters.size() == 0) {
            this.checkJobFinish();
            return;
        }

        this.sendProgressBroadcast();
        // Periodic finish checks start before the first dispatch and keep running until the job is
        // marked finished.
        handler.sendEmptyMessageDelayed(500, 300);
        continueDispatch();
    }

    /**
     * 是否完成全部下载
     *
     * @return true 完成所有或停止业务, false 其它
     */
    protected boolean checkJobFinish() {
        // Returns true when the job is already finished or finishes in this call, and false only
        // while fetches are running and the job still continues.
        boolean bcontinue = true;
        if (!finished) {
            Logger.debug(TAG, "check is job finish");
            // 所有下载线程都完成了，或任务不再继续，则结束该任务
            if (runningCount.get() <= 0 || !job.isContinue()) {
                Logger.debug(TAG, "job finish");
                boolean result = false;
                int broadCast = CacheJob.Status.DELETED.getValue();
                // Counts as success only when the job is still RUNNING and no chapter is left to
                // fetch; failed chapters are put back into pendingChapters, so any leftover
                // prevents success.
                if (this.job.getStatus() == CacheJob.Status.RUNNING && this.pendingChapters != null
                        && this.pendingChapters.size() == 0) {
                    this.job.deleteJob();
                    // For job types 0 and 1, the book's read record is also switched to local
                    // mode.
                    if (job.getJobType() == 0 || job.getJobType() == 1) {
                        // 更新本地书籍标识
                        BookshelfController.getInstance().getReadRecord(job.getKey()).updateLocalMode(true);
                    }
                    result = true;
                } else if (this.job.getStatus() == CacheJob.Status.DELETED) {
                    this.job.deleteJob();
                } else if (this.job.getStatus() == CacheJob.Status.PAUSE) {
                    this.job.setStatus(CacheJob.Status.PAUSE);
                    broadCast = CacheJob.Status.PAUSE.getValue();
                } else if (!this.job.checkValidAndSetNetType(NetworkUtils.getNetType())) {
                    this.job.setStatus(CacheJob.Status.WAITING);
                    broadCast = CacheJob.Status.WAITING.getValue();
                } else {
                    this.job.setStatus(CacheJob.Status.REFRESH);
                    broadCast = CacheJob.Status.REFRESH.getValue();
                }

                Intent finishIntent = new Intent(DownloadReceiver.ACTION_FINISH);
                finishIntent.putExtra(DownloadReceiver.EXTRA_BOOK_ID, job.getKey());
                finishIntent.putExtra(DownloadReceiver.EXTRA_RESULT, result);
                finishIntent.putExtra(DownloadReceiver.EXTRA_STATUS, broadCast);
                ReaderApplication.getAppContext().sendBroadcast(finishIntent);
                if (result || broadCast != CacheJob.Status.REFRESH.getValue()) {
                }

                // Setting finished makes handleResult, dispatchBatches and scheduleFinishCheck do
                // nothing until the next job resets it.
                job.finish();
                finished = true;
            } else {
                bcontinue = false;
            }
        }
        return bcontinue;
    }

    /**
     * 根据获取结果继续发送下载任务
     *
     * @param result 获取结果
     */
    private void handleResult(FetchResult result) {
        // Results that arrive after the job finished are dropped.
        if (!finished) {
            ArrayList<ChapterMeta> retryChapters = new ArrayList<ChapterMeta>();
            boolean success = false;
            try {
                success = parseResponse(result, retryChapters);
            } catch (JSONException e) {
                Logger.exception(TAG, e);
            }
            // When parsing fails, only the chapters listed in retryChapters are requeued if there
            // are any, otherwise the whole batch is. For a 16-chapter batch with 2 empty chapters,
            // failCount grows by 2; after a JSON error it grows by 16.
            if (!success) {
                // 将没获取到的放回去
                if (retryChapters.size() != 0) {
                    for (ChapterMeta meta : retryChapters) {
                        this.pendingChapters.offer(meta);
                    }
                    failCount += retryChapters.size();
                } else {
                    for (ChapterMeta meta : result.metas) {
                        this.pendingChapters.offer(meta);
                    }
                    failCount += result.metas.length;
                }

            } else {
                sendProgressBroadcast();
            }
            // Runs for every result, successful or not, so slow failures also shrink the next
            // batch.
            adjustBatchSize(result);
        }
    }

    /**
     * 分发任务
     */
    private void continueDispatch() {
        // If nothing could be dispatched, the job may already be done, so finishing is checked at
        // once.
        if (!this.dispatchBatches())
            checkJobFinish();
    }

    /**
     * The runnable runs on a pool thread and hands its result back through message 200, so no job
     * state is changed off the handler thread except through fetchChapters.
     */
    private void submitBatch(final ChapterMeta[] metas) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // 获取章节内容
                long startTime = TimeUtils.currentTimeMillis();
                FetchResult result = fetchChapters(metas);
                result.metas = metas;
                result.elapsedMs = (int) (TimeUtils.currentTimeMillis() - startTime);
                // 发消息
                Message message = new Message();
                message.what = 200;
                message.obj = result;
                handler.sendMessage(message);
            }
        };
        // The counter is raised before the task is queued, so a finish check in between cannot see
        // zero running fetches.
        runningCount.getAndIncrement();
        // Counts chapters, not batches.
        submittedCount += metas.length;
        // When the 512-slot queue is full, the oldest waiting task is dropped without running.
        executor.execute(runnable);
    }

    private boolean dispatchBatches() {
        boolean res = false;
        // 没有task或者失败数不超过阈值时继续
        if (this.submittedCount == 0 || this.failCount <= job.getThreshold()) {
            while (!finished && this.pendingChapters.size() > 0 && job.isContinue()) {
                // Each batch takes up to batchSize chapters from the head of the queue; with 20
                // pending and batchSize 16, the batches are 16 and then 4.
                int realBatch = this.pendingChapters.size() > this.batchSize ? this.batchSize : this
                        .pendingChapters.size();
                final ChapterMeta[] metas = new ChapterMeta[realBatch];
                for (int i = 0; i < realBatch; ++i) {
                    metas[i] = this.pendingChapters.pop();
                }
                if (metas.length != 0) {
                    this.submitBatch(metas);
                    res = true;
                }
                // Stops once in-flight fetches reach corePoolSize; each finished fetch's message
                // 200 calls this again to refill the freed slot.
                if (this.runningCount.get() >= corePoolSize) {
                    break;
                }
            }
        } else {
            Logger.debug(TAG, "task finish fail:" + failCount);
        }
        return res;
    }

    /**
     * 将批量章节正文的请求返回解析
     *
     * @param result        获取结果
     * @param retryChapters 需要重新获取的章节
     */
    protected boolean parseResponse(FetchResult result, ArrayList<ChapterMeta> retryChapters)
            throws JSONException {
        // Returns true only when the job continues, the body parses, errno is absent or "0" and
        // data has a chapter array, with no empty chapter that carries a cid.
        boolean bResult = false;
        if (job.isContinue() && result != null && result.content != null) {
            JSONObject objRes = null;
            try {
                objRes = new JSONObject(result.content);
            } catch (Exception e) {
                Logger.exception(TAG, e);
                return bResult;
            }
            if (objRes.has("data") && (!objRes.has("errno") || objRes.getString("errno").equals("0"))
                    && job.isContinue()) {
                JSONObject objData = objRes.optJSONObject("data");
                if (objData != null) {
                    int errCode = objData.optInt("err_code");
                    // When err_code is 19 or 12, chapters with empty content are saved like any
                    // other instead of being marked for retry.
                    boolean isCpt = (errCode == 19 || errCode == 12);
                    if (job.isContinue()) {
                        JSONArray arr = objData.optJSONArray("chapter");
                        if (arr != null) {
                            bResult = true;
                            for (int i = 0; i < arr.length(); ++i) {
                                ChapterContent chapterContent = new ChapterContent();
                                chapterContent.loadJson(arr.getJSONObject(i));
                                // An empty chapter that has a cid marks the whole parse as failed
                                // and puts its matching metas into retryChapters; one without a
                                // cid is skipped silently.
                                if (!isCpt && StringUtils.isEmpty(chapterContent.getContent())) {
                                    Logger.debug(TAG, "get content size 0");
                                    // cpt不可以添加
                                    if (!StringUtils.isEmpty(chapterContent.mCid)) {
                                        bResult = false;
                                        for (ChapterMeta meta : result.metas) {
                                            if (chapterContent.mCid.equals(meta.id)) {
                                                retryChapters.add(meta);
                                            }
                                        }
                                        Logger.debug(TAG, "get content size 0 : " + chapterContent.mCid);
                                    }
                                    continue;
                                }
                                // Each saved chapter advances the job's downloaded count by one.
                                BookGetter.getInstance().saveChapterContent(chapterContent.mCid, job.getKey(),
                                        chapterContent);
                                job.downloadJobPlus();
                            }
                        }
                    }
                }
            }
        }

        return bResult;
    }

    /**
     * 根据返回时耗情况，调整batchSize使之成为任务分发的最佳批大小
     *
     * @param result 获取结果
     */
    protected void adjustBatchSize(FetchResult result) {
        // Above 8 s the size halves with a floor of 1; below 3 s it doubles with a cap of 32;
        // between the two it stays. From 16, a 9000 ms reply gives 8 and a 2000 ms reply gives 32.
        if (result.elapsedMs > 8000) {
            batchSize = (batchSize / 2) > 1 ? (batchSize / 2) : 1;
        } else if (result.elapsedMs < 3000) {
            // 倍增法调整
            batchSize = (batchSize * 2) >= 32 ? 32 : (batchSize * 2);
        }
    }

    protected FetchResult fetchChapters(ChapterMeta[] metas) {
        FetchResult result = new FetchResult();

        // metas and elapsedMs are filled in by submitBatch after this returns.
        result.count = metas.length;
        // 获取章节内容
        String[] ids = new String[metas.length];
        for (int i = 0; i < result.count; ++i) {
            ids[i] = metas[i].id;
        }
        String content = "";
        // All ids of the batch go into one request, joined by commas into the CHAPTERCONTENTURL
        // template with the job key.
        String idsJoin = StringUtils.join(ids, ",");
        String url = UrlConfigManager.getInstance().formatUrl("CHAPTERCONTENTURL",
                job.getKey(), idsJoin);
        // The call is given a 10000 ms limit; if it throws, content stays null and the batch is
        // treated as failed.
        try {
            content = HttpUtils.fetchTextWithOptions(url, true, 10000);
            if (StringUtils.isEmpty(content)) {
            }
            result.content = content;
        } catch (Exception e) {
            Logger.exception(TAG, e);
        }

        return result;
    }

    /**
     * Dispatches on msg.what: 100 and 500 check finishing, 200 takes a fetch result, 300 retries
     * scheduling, and 400 starts the prepared job.
     */
    class DownloadHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 100:
                    checkJobFinish();
                    break;
                case 200:
                    FetchResult result = (FetchResult) msg.obj;
                    if (result != null)
                        handleResult(result);
                    // The count is lowered before redispatch so that the corePoolSize cap sees
                    // this slot as free, and the finish check follows dispatch so that it sees any
                    // new fetches.
                    runningCount.getAndDecrement();
                    dispatchBatches();
                    checkJobFinish();
                    break;
                case 300:
                    scheduleNext();
                    break;
                case 400:
                    startPreparedJob();
                    break;
                case 500:
                    scheduleFinishCheck();
                    break;
            }
        }
    }

    /**
     * The two switched-source fields are set only by a subclass fetch; the base parse ignores
     * them.
     */
    class FetchResult {
        public boolean fromSwitchedSource = false;
        public ChapterMeta switchedMeta = null;
        public String content;
        public ChapterMeta[] metas;
        public int count;
        public int elapsedMs;
    }
}
