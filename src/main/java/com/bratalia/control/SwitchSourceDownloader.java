/*
 * Downloads a cache job one chapter at a time from each chapter's own URL and, when that yields no
 * text, looks for the same chapter on other sources. It reuses the base class's queue, thread pool
 * and handler, and overrides fetching, parsing and batch sizing, with the batch size fixed at 1.
 * The retryCounts map limits attempts per chapter: each failed parse adds one, and fetchChapters
 * stops going to the network once a chapter reaches 3. Statistics counters are reset in startJob
 * and logged when the job finishes.
 */
package com.bratalia.control;

import android.text.TextUtils;

import com.bratalia.modal.Book;
import com.bratalia.modal.Book.ChapterList;
import com.bratalia.modal.Book.ChapterMeta;
import com.bratalia.modal.CacheDownloadJob;
import com.bratalia.net.ContentLoader;
import com.bratalia.net.HttpUtils;
import com.bratalia.view.SourceListDialog;
import com.utils.DebugUtils.Logger;
import com.utils.config.ReaderSettings;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 逐章下载，原地址获取失败时尝试换源下载
 */
public class SwitchSourceDownloader extends ChapterDownloader {

    private final static String TAG = SwitchSourceDownloader.class.getSimpleName();

    /**
     * 用于记录重试次数
     */
    private HashMap<String, Integer> retryCounts = null;

    /**
     * totalCount counts every URL fetch, downloadedCount every saved chapter, changeCount every
     * switch attempt, changeDownloadCount every fetch from another source, and changeSuccessCount
     * every switched chapter saved.
     */
    private int totalCount = 0;
    private int downloadedCount = 0;
    private int changeCount = 0;
    private int changeDownloadCount = 0;
    private int changeSuccessCount = 0;

    /**
     * 构造函数，private保证单例
     */
    private SwitchSourceDownloader() {
        // One chapter per batch, because fetchChapters and parseResponse only use metas[0].
        batchSize = 1;
        retryCounts = new HashMap<String, Integer>();
    }

    /**
     * 获取安静下载对象
     *
     * @return SwitchSourceDownloader
     */
    public static SwitchSourceDownloader getInstance() {
        return SwitchSourceHolder.instance;
    }

    /**
     * Holder
     */
    static class SwitchSourceHolder {
        static SwitchSourceDownloader instance = new SwitchSourceDownloader();
    }

    /**
     * Clears retry counts and statistics before the base class queues the job, so counts never
     * carry over between jobs.
     */
    @Override
    public void startJob(CacheDownloadJob job) {
        retryCounts.clear();
        changeDownloadCount = 0;
        downloadedCount = 0;
        changeCount = 0;
        totalCount = 0;
        changeSuccessCount = 0;
        super.startJob(job);
    }

    @Override
    protected void adjustBatchSize(ChapterDownloader.FetchResult result) {
        // Timing is ignored; the size stays at 1.
        batchSize = 1;
    }

    @Override
    protected boolean parseResponse(ChapterDownloader.FetchResult result, ArrayList<ChapterMeta> retryChapters) {
        boolean bResult = false;

        // Returns false without counting a retry when the job has stopped or the result has no
        // metas.
        if (this.job == null || !this.job.isContinue() || result == null ||
                result.metas == null || result.metas.length == 0) {
            return bResult;
        }

        // An empty fetch counts one retry for the chapter; handleResult then puts it back in the
        // queue.
        if (TextUtils.isEmpty(result.content) || result.metas[0] == null) {
            countRetry(result.metas[0].id);
            return bResult;
        }

        // A chapter from another source replaces its entry in the cached chapter list, which must
        // be a ChapterList.
        if (result.fromSwitchedSource) {
            if (result.switchedMeta == null || this.job.getCacheData() == null
                    || !(this.job.getCacheData() instanceof ChapterList)) {
                countRetry(result.metas[0].id);
                return bResult;
            }
            ChapterList cl = (ChapterList) this.job.getCacheData();
            int index = -1;
            // 先按cidx定位，不匹配再按ID从头找
            int startIndex = -1;
            // The chapter's cidx is tried first as a list index and is accepted only if the entry
            // there has the same cidx; a missing or non-numeric cidx gives -1 and falls through to
            // the id search.
            try {
                startIndex = Integer.parseInt(result.metas[0].cidx);
            } catch (NumberFormatException e) {
                startIndex = -1;
            }
            // 按cidx匹配
            if (startIndex < cl.size() && startIndex >= 0
                    && !TextUtils.isEmpty(cl.getChapter(startIndex).cidx)
                    && cl.getChapter(startIndex).cidx.equals(result.metas[0].cidx)) {
                index = startIndex;
            } else {
                // 通过ID匹配
                String targetId = result.metas[0].id;
                // Linear scan for the first entry with the same id.
                for (int i = 0; i < cl.size(); i++) {
                    if (cl.getChapter(i).id.equals(targetId)) {
                        index = i;
                        break;
                    }
                }
            }
            if (index < 0) {
                // 没找到，需要重试
                countRetry(result.metas[0].id);
                return bResult;
            } else {
                // 找到了，则去更新该章节信息
                changeSuccessCount++;
                // Storing the switched meta and saving the list means later reads of this chapter
                // use the new source's id and URL.
                cl.mChapters.set(index, result.switchedMeta);
                BookGetter.getInstance().saveChapterList(job.getKey(), cl);
                // 换源后的正文按新章节id保存
                BookGetter.getInstance().saveChapterContentText(result.switchedMeta.id,this.job.getKey(),result.content);
            }
        } else {
            BookGetter.getInstance().saveChapterContentText(result.metas[0].id, this.job.getKey(), result.content);
        }
        // Any chapters beyond the first are passed back in retryChapters.
        for (int i = 1; i < result.metas.length; i++) {
            retryChapters.add(result.metas[i]);
        }
        job.downloadJobPlus();
        downloadedCount++;
        bResult = true;
        return bResult;
    }

    @Override
    protected FetchResult fetchChapters(ChapterMeta[] metas) {
        FetchResult result = new FetchResult();
        result.count = metas.length;

        // Returns a result without content when the job has stopped or the chapter has no id,
        // which makes the parse count a retry.
        if (this.job == null || !this.job.isContinue() || metas.length == 0 || TextUtils
                .isEmpty(metas[0].id)) {
            return result;
        }

        // After 3 counted retries, no request is made; the empty result counts one more retry and
        // the chapter is requeued, raising failCount until the job's threshold stops dispatch.
        if (!canRetry(metas[0].id)) {
            return result;
        }

        // 默认URL获取
        result.content = fetchUrlContent(metas[0].url);
        // 换源机制
        if (!TextUtils.isEmpty(result.content)) {
            result.fromSwitchedSource = false;
            return result;
        }

        // Any empty original fetch, including a failed or thrown one, leads to a source switch
        // attempt.
        result = trySwitchSource(result, metas[0]);
        return result;
    }

    @Override
    protected boolean checkJobFinish() {
        // Logs the statistics whenever the base check returns true, which covers calls made after
        // the job has already finished.
        boolean bRes = super.checkJobFinish();
        if (bRes && job != null) {
            Logger.error(TAG,
                    String.format(ReaderSettings.displayLocale,
                            "cache job [%s] finish. total:%d realTotal:%d changeNum:%d changeDownloadNum:%d changeSucc:%d",
                            job.getKey(), totalCount, downloadedCount, changeCount, changeDownloadCount,
                            changeSuccessCount));
        }
        return bRes;
    }

    /**
     * 进行换源换章操作
     */
    private FetchResult trySwitchSource(FetchResult result, ChapterMeta meta) {
        changeCount++;
        job.getKey();
        meta.getSite();

        try {
            URLEncoder.encode(meta.title, "UTF-8");
        } catch (UnsupportedEncodingException e2) {
            Logger.exception("SourceListDialog", e2);
        }

        String uri = HttpUtils.fetchTextQuietly("");

        // The reply must have errno 0 and more than one entry in sites. The sites are tried in
        // order, and the first complete entry whose URL gives non-empty text wins. Its cid and URL
        // form the new meta, while cidx and title come from the original chapter.
        try {
            JSONObject jsonObject = new JSONObject(uri);
            if (jsonObject.optInt("errno", 1) == 0) {
                JSONArray jsonArray = jsonObject.optJSONArray("sites");
                if (jsonArray != null && jsonArray.length() > 1) {
                    int len = jsonArray.length();
                    for (int i = 0; i < len; i++) {
                        JSONObject obj = jsonArray.optJSONObject(i);
                        if (obj != null) {
                            SourceListDialog.ChapterRef infoItem = new SourceListDialog.ChapterRef(obj.optString("cid"), obj.optString("cidx"), obj.optString("site"), obj.optString("title"), obj.optString("url"));

                            if (infoItem.isComplete()) {
                                //相应的source存在，则进行下载
                                String url = infoItem.getChapterUrl();
                                // Only URLs whose host the rule manager knows are fetched.
                                if (!TextUtils.isEmpty(url) && qihoo.cn.localtrans.RuleManager.getInstance().hasHost(url)) {
                                    changeDownloadCount++;
                                    String content = fetchUrlContent(url);
                                    if (!TextUtils.isEmpty(content)) {
                                        result.content = content;
                                        result.fromSwitchedSource = true;
                                        Book.ChapterMeta swm = new Book.ChapterMeta();
                                        swm.id = infoItem.getCid();
                                        swm.url = infoItem.getChapterUrl();
                                        swm.cidx = meta.cidx;
                                        swm.title = meta.title;
                                        result.switchedMeta = swm;
                                        return result;
                                    }
                                }
                            }
                        }
                    }
                }

            }

        } catch (Exception e) {
            // Any exception leaves the result without content, so the parse counts a retry.
            Logger.exception("change source download", e);
        }

        return result;
    }

    /**
     * 获取url里的文本
     *
     * @param url url
     * @return 文本
     */
    private String fetchUrlContent(String url) {
        String content = null;
        // Counts every attempt, including fetches from other sources.
        totalCount++;
        try {
            ContentLoader.FetchResult result = ContentLoader.loadCompressed(url);
            content = result.text;
            // A 206 status with an empty body returns a non-empty marker string, so the caller
            // saves it as content and does not switch source.
            if (TextUtils.isEmpty(content) && result.statusCode == 206) {
                // 206
                content = "ErrCode=206";
            }
        } catch (Exception e) {
            Logger.exception(TAG, e);
            content = null;
        } catch (OutOfMemoryError e) {
            Logger.exception(TAG, e);
            System.gc();
            content = null;
        }
        return content;
    }

    private void countRetry(String id) {
        if (retryCounts != null) {
            // Locked because canRetry reads the map on pool threads while this runs on the handler
            // thread. A first failure stores 1, and after the third, canRetry returns false.
            synchronized (retryCounts) {
                Integer count = retryCounts.get(id);
                if (count == null) {
                    count = 0;
                }
                count++;
                retryCounts.put(id, count);
            }
        }
    }

    /**
     * True when the id has no entry or fewer than 3 counted retries; also false when retryCounts
     * is null.
     */
    private boolean canRetry(String id) {
        boolean bRet = false;
        if (retryCounts != null) {
            synchronized (retryCounts) {
                if (!retryCounts.containsKey(id)) {
                    bRet = true;
                } else if (retryCounts.get(id) < 3) {
                    bRet = true;
                }
            }
        }
        return bRet;
    }
}
