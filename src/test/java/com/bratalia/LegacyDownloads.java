package com.bratalia;

import android.app.DownloadManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadow.api.Shadow;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The system download manager as the platform runs it for this app. Robolectric's own shadow
 * refuses every public folder outside the standard ones on a device of API 29 or later, whatever the
 * app targets; the platform refuses it only to apps that target 29 or later (scoped storage), which
 * is the rule applied here. Rows report the local file name and a modification time, as the
 * platform's rows do for apps that target API 23 or lower, newest first as the platform sorts them.
 */
public final class LegacyDownloads {

    @Implements(DownloadManager.Request.class)
    public static class Request extends ShadowDownloadManager.ShadowRequest {
        @RealObject DownloadManager.Request request;

        @Implementation
        @Override
        protected DownloadManager.Request setDestinationInExternalPublicDir(String dirType, String subPath) throws Exception {
            if (RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.Q) {
                return super.setDestinationInExternalPublicDir(dirType, subPath);
            }
            File dir = Environment.getExternalStoragePublicDirectory(dirType);
            dir.mkdirs();
            return request.setDestinationUri(Uri.fromFile(new File(dir, subPath)));
        }
    }

    @Implements(DownloadManager.class)
    public static class Manager extends ShadowDownloadManager {
        static final List<Long> ids = new ArrayList<>();

        @Implementation
        @Override
        protected long enqueue(DownloadManager.Request request) {
            long id = super.enqueue(request);
            ids.remove(Long.valueOf(id)); // ids start again after Robolectric's reset between tests
            ids.add(id);
            return id;
        }

        @Implementation
        @Override
        protected Cursor query(DownloadManager.Query query) {
            long[] filter = ((ShadowQuery) Shadow.extract(query)).getIds();
            MatrixCursor rows = new MatrixCursor(new String[] {DownloadManager.COLUMN_ID, DownloadManager.COLUMN_STATUS,
                    DownloadManager.COLUMN_LOCAL_FILENAME, DownloadManager.COLUMN_LOCAL_URI, DownloadManager.COLUMN_URI,
                    DownloadManager.COLUMN_LAST_MODIFIED_TIMESTAMP, DownloadManager.COLUMN_TOTAL_SIZE_BYTES,
                    DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR});
            for (int i = ids.size() - 1; i >= 0; i--) {
                long id = ids.get(i);
                DownloadManager.Request r = getRequest(id);
                if (r == null || filter != null && filter.length > 0 && java.util.Arrays.stream(filter).noneMatch(f -> f == id)) continue;
                ShadowRequest s = Shadow.extract(r);
                Uri local = s.getDestination();
                rows.addRow(new Object[] {id, s.getStatus(), local == null ? null : local.getPath(), local, s.getUri(),
                        System.currentTimeMillis(), s.getTotalSize(), s.getBytesSoFar()});
            }
            return rows;
        }
    }

    /** The request queued last (its shadow carries the state a test sets). */
    public static ShadowDownloadManager.ShadowRequest last() {
        DownloadManager dm = RuntimeEnvironment.getApplication().getSystemService(DownloadManager.class);
        ShadowDownloadManager shadow = Shadow.extract(dm);
        return Shadow.extract(shadow.getRequest(Manager.ids.get(Manager.ids.size() - 1)));
    }
}
