/*
 * Installs an app update. onStartCommand takes the download URL and the target version code from
 * the intent. If a downloaded new.apk already passes isApkNewer it is installed; otherwise the
 * file is downloaded through DownloadManagerCore. When the download finishes, onDone checks the
 * file again, notifies any callback set through the binder, and posts a result to resultHandler,
 * which shows a toast and opens the installer on success. The service stops itself after an
 * immediate install or once the download reports done.
 */
package com.bratalia.service;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Binder;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.widget.Toast;

import com.bratalia.R;
import com.bratalia.ReaderApplication;
import com.bratalia.control.DownloadManagerCore;
import com.utils.DebugUtils.Logger;
import com.utils.storage.ExternalStorage;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;

public class UpdateService extends Service {
    private String downloadUrl = null;
    private int newestVersion = 0;
    private int currentVersion = 0;
    private File apkFile = null;
    private UpdateCallback callback = null;
    // 用户界面的结果响应
    @SuppressLint("HandlerLeak")
    private Handler resultHandler= new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // A what of 0 means the checked APK is ready and triggers the installer. A what of -1
            // covers both a failed download and a file that fails the checks.
            switch (msg.what) {
                case 0:
                    Toast.makeText(getApplicationContext(), R.string.download_success, Toast.LENGTH_LONG).show();
                    installApk(apkFile);
                    break;
                case -1:
                    Toast.makeText(getApplicationContext(), R.string.download_fail_apk_file, Toast.LENGTH_LONG).show();
                    break;
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return new UpdateBinder();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null) {
            // With no intent there is no URL or version to work with, so the service stops and
            // asks not to be restarted.
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        currentVersion = ReaderApplication.getPackageInfo().versionCode;
        downloadUrl = intent.getStringExtra("downloadUrl");
        // Without a newestVersion extra, the target is the installed version code, so any
        // same-package, same-signature APK at least that new is accepted.
        newestVersion = intent.getIntExtra("newestVersion", currentVersion);
        apkFile = new File(ExternalStorage.getInstance().getDownloadDir(), "new.apk");

        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)
                && apkFile.exists() && apkFile.isFile() && isApkNewer(apkFile.getPath(), newestVersion)) {
            installApk(apkFile);
            stopSelf();
        } else {
            //启动后台下载
            DownloadManagerCore.getInstance().startSingleTask("package update",
                    new DownloadManagerCore.DownloadItem(downloadUrl, apkFile.getAbsolutePath()),downloadListener);
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Accepts the archive only if it parses, its version code is at least version, its package
     * name matches this app, and its signatures match. For example, version 42 accepts code 42 or
     * 43 but rejects 41. Any exception gives false.
     */
    public boolean isApkNewer(String apkPath, int version) {
        boolean result = true;
        try {
            PackageManager pm =getPackageManager();
            PackageInfo info = pm.getPackageArchiveInfo(apkPath,
                    PackageManager.GET_ACTIVITIES | PackageManager.GET_SIGNATURES);
            Logger.debug("update service","exist"+info.versionName + ":"+ info.versionCode + "vs" + version);
            if (info == null) {
                result = false;
            } else if (info.versionCode < version) {
                result = false;
            } else if (!getPackageName().equals(info.packageName) || !hasOwnSignatures(pm, info)) {
                result = false;
            }
        } catch (Exception e) {
            result = false;
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Requires equal, nonzero lengths, then compares the installed and archive signatures as sets,
     * so their order does not matter. A missing array on either side fails the check.
     */
    private boolean hasOwnSignatures(PackageManager pm, PackageInfo archiveInfo) throws PackageManager.NameNotFoundException {
        Signature[] own = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES).signatures;
        Signature[] archive = archiveInfo.signatures;
        if (own == null || archive == null || own.length == 0 || own.length != archive.length) {
            return false;
        }
        return new HashSet<>(Arrays.asList(own)).equals(new HashSet<>(Arrays.asList(archive)));
    }

    public void installApk(File apkFile) {
        Uri uri = Uri.fromFile(apkFile);
        Intent in = new Intent(Intent.ACTION_VIEW);
        // NEW_TASK is needed because a service has no activity task to launch the installer into.
        in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        in.setDataAndType(uri, "application/vnd.android.package-archive");
        startActivity(in);
    }

    private DownloadManagerCore.DownloadCallback downloadListener = new DownloadManagerCore.DownloadCallback() {

        @Override
        public void onProgress(int indx) {
            // Progress goes only to the binder's callback. Failures and counts are not reported
            // here; the outcome comes through onDone.
            if (callback != null) callback.onProgress(indx);
        }

        @Override
        public void onFailed(int reason, String message) {

        }

        @Override
        public void onCountReport(int count, int done) {

        }

        @Override
        public void onDone(boolean succ) {
            // The toast and the installer launch are posted to resultHandler, which runs them on
            // the thread that created the service.
            Message msg = resultHandler.obtainMessage();
            if (succ && apkFile.exists() && apkFile.isFile() && isApkNewer(apkFile.getPath(), newestVersion)){
                msg.what = 0;
                if (callback != null) callback.onSuccess();
            }
            else{
                msg.what = -1;
                if (callback != null) callback.onFailure();
            }
            resultHandler.sendMessage(msg);
            stopSelf();
        }
    };

    public class UpdateBinder extends Binder{
        /**
         * Lets a bound client receive progress and result events; setting null stops them.
         */
        public void setCallback(UpdateCallback callback){
            UpdateService.this.callback = callback;
        }
    }

    public interface UpdateCallback{
        void onSuccess();
        void onProgress(int percent);
        void onFailure();
    }
}
