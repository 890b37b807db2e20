/*
 * Receives download progress and finish broadcasts, checks their action and book id, and hands
 * them to the subclass's onProgress or onFinish. Subclasses register with getIntentFilter and can
 * override acceptBookId to limit which books they hear about.
 */
package com.bratalia.control;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.bratalia.modal.CacheJob;
import com.bratalia.net.StringUtils;

public abstract class DownloadReceiver extends BroadcastReceiver {
    public static String ACTION_PROGRESS = "DOWNLOAD_PROGRESS";
    public static String ACTION_FINISH = "DOWNLOAD_FINISH";
    public static String EXTRA_PROGRESS = "DOWNLOAD_PROGRESS";
    public static String EXTRA_BOOK_ID = "DOWNLOAD_BOOKID";
    public static String EXTRA_RESULT = "DOWNLOAD_RESULT";
    public static String EXTRA_STATUS = "DOWNLOAD_STATUS";

    /**
     * Built on the first call and then shared by every receiver.
     */
    private static IntentFilter sFilter = null;

    public static IntentFilter getIntentFilter()
    {
        if(sFilter == null)
        {
            sFilter = new IntentFilter();
            sFilter.addAction(ACTION_PROGRESS);
            sFilter.addAction(ACTION_FINISH);
        }

        return sFilter;
    }

    /**
     * Broadcasts with no action or no book id extra are dropped, and actions other than the two
     * handled are ignored.
     */
    @Override
    public final void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();

        if(StringUtils.isEmpty(action))
            return;
        
        if(!intent.hasExtra(EXTRA_BOOK_ID))
            return;
        
        String bookId = intent.getStringExtra(EXTRA_BOOK_ID);

        if(!acceptBookId(bookId))
            return;

        if(action.equals(ACTION_PROGRESS))
        {
            onProgress(bookId, intent.getIntExtra(EXTRA_PROGRESS, 0));
        }
        else if(action.equals(ACTION_FINISH))
        {
            // A missing status extra falls back to PAUSE, and a missing result extra to false.
            onFinish(bookId, intent.getBooleanExtra(EXTRA_RESULT, false),
                    CacheJob.Status.valueOf(intent.getIntExtra(EXTRA_STATUS, CacheJob.Status.PAUSE.getValue())));
        }
    }

    /**
     * By default every book id is accepted.
     */
    public boolean acceptBookId(String bookId)
    {
        return true;
    }

    public abstract void onProgress(String bookId, int progress);
    public abstract void onFinish(String bookId, boolean success, CacheJob.Status status);

}
