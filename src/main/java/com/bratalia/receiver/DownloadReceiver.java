/*
 * Reacts to download-completion broadcasts, but only for files saved under the app's public
 * download folder. A successful download sets a config flag saying a new ebook is available. A
 * failed one shows a toast naming the file.
 */
package com.bratalia.receiver;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.text.TextUtils;
import android.widget.Toast;

import com.bratalia.R;
import com.bratalia.control.ConfigManager;
import com.utils.storage.CloseUtils;

public class DownloadReceiver extends BroadcastReceiver {
    private String downloadDir = null;
    private String failHint = "";

    public DownloadReceiver() {
        super();
        try {
            // Any failure here leaves downloadDir null, which makes onReceive ignore every
            // broadcast.
            downloadDir = Environment.getExternalStoragePublicDirectory("/hsreader-download").getAbsolutePath();
        } catch (Throwable e) {
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (TextUtils.isEmpty(downloadDir)) {
            return ;
        }
        boolean isValidIntent = (intent != null) & (context != null);
        if (!isValidIntent) {
            return ;
        }
        if (!intent.hasExtra(DownloadManager.EXTRA_DOWNLOAD_ID)) {
            return;
        }

        DownloadManager mgr = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        if (mgr == null) {
            return;
        }
        long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);

        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(id);
        Cursor c = mgr.query(query);

        try {
            // Only the first row for the id is read. Downloads outside downloadDir are skipped,
            // and the finally block closes the cursor on that early return too.
            if (c != null && c.moveToFirst()) {
                String localFilename = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME));
                if (TextUtils.isEmpty(localFilename) || !localFilename.startsWith(downloadDir)) {
                    return;
                }
                int downloadStatus = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
                if (downloadStatus == DownloadManager.STATUS_SUCCESSFUL) {
                    ConfigManager.setEbookDownloadHasNew(true);
                } else if (downloadStatus == DownloadManager.STATUS_FAILED) {

                    if (TextUtils.isEmpty(failHint)) {
                        // The hint string is loaded once and then cached on this receiver
                        // instance.
                        failHint = context.getString(R.string.community_dowload_finish_fail);
                    }
                    // Strips the folder and its separator. With downloadDir "/sdcard/d" and the
                    // file "/sdcard/d/a.txt", substring(10) leaves "a.txt", and the hint is
                    // appended to that.
                    Toast.makeText(context, localFilename.substring(downloadDir.length() + 1) + failHint, Toast.LENGTH_SHORT).show();
                }
            }
        } finally {
            CloseUtils.closeQuietly(c);
        }

    }

}
