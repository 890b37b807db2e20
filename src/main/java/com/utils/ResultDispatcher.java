package com.utils;

import android.os.Environment;

import java.io.File;

/**
 * Where downloaded results (books and files from the discover pages) are put: the public
 * "hsreader-download" folder, the same one DiscoverWebViewActivity hands to DownloadManager.
 * The path is looked up once and kept until reset().
 */
public class ResultDispatcher {
    private static final String DOWNLOAD_FOLDER = "/hsreader-download";

    private static String downloadDir = null;

    public static synchronized String getDownloadDir() {
        if (downloadDir == null) {
            File dir = Environment.getExternalStoragePublicDirectory(DOWNLOAD_FOLDER);
            downloadDir = dir.getAbsolutePath();
        }
        return downloadDir;
    }

    /**
     * Forgets the kept path, so the next call looks it up again (after storage changes).
     */
    public static synchronized void reset() {
        downloadDir = null;
    }
}
