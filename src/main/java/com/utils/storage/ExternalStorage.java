/*
 * Chooses and keeps the app's external storage root, built lazily on the first getInstance call.
 * The constructor first tries the cache path saved in ConfigManager. If that is empty or not
 * writable, it falls back in turn to a channel-specific folder, the app's external files dir, a
 * folder on the SD card, or internal storage. setRootPath saves any new root back to
 * ConfigManager, so later runs take the first branch. The pic and plugin folders are created only
 * in the fallback branch.
 */
package com.utils.storage;

import android.os.Environment;
import android.text.TextUtils;

import com.bratalia.AppGlobals;
import com.bratalia.ReaderApplication;
import com.bratalia.control.ConfigManager;
import com.bratalia.control.DisposableResStore;
import com.bratalia.net.StorageUtils;
import com.utils.AppUtils;
import com.utils.config.ReaderSettings;
import com.utils.Logger;

import java.io.File;
import java.util.List;

public class ExternalStorage extends FileStorage {
    private ExternalStorage() {

        String path = ConfigManager.getCurCachePath();
        // A saved path is used only if it is non-empty and a writable directory; otherwise the
        // fallbacks below are tried.
        if (TextUtils.isEmpty(path)==false && FileUtils.isWritableDir(path)){
            rootPath = path;
            Logger.info("InnerSDFile", "mSDPath:" + rootPath);
        } else {
            if (FileUtils.isSdcardMounted()) {
                if (AppUtils.isYxChannel()) {
                    rootPath = Environment.getExternalStorageDirectory().getPath() + "/Android/data/com.example.gameunion";
                    DisposableResStore.getInstance().markShown(DisposableResStore.flagBit9);
                } else if (AppGlobals.getSdkVersion() >= 8) {
                    // getExternalFilesDir exists only from API level 8, which is why the version
                    // check comes first; it returns null when storage cannot be used.
                    File dir = ReaderApplication.getAppContext().getExternalFilesDir(null);
                    if(dir == null) {
                        rootPath = FileUtils.getSdcardPath() + "/reader";
                    } else {
                        rootPath = dir.getAbsolutePath();
                        // This may replace the root just chosen, and save it to ConfigManager,
                        // before the folders below are created.
                        restoreSavedPath();
                    }
                } else {
                    rootPath = FileUtils.getSdcardPath() + "/reader";
                }
            } else {
                rootPath = ReaderApplication.getAppContext().getFilesDir().getAbsolutePath();
                DisposableResStore.getInstance().markShown(DisposableResStore.flagBit9);
            }
            // These run against whichever root was chosen last, including one set by
            // restoreSavedPath.
            createDir("pic");
            createDir(getPluginFolderName());
        }
    }

    private void restoreSavedPath() {
        // The root is replaced only when ReaderSettings.downloadOnlyWifi is true and StorageUtils
        // reports at least one storage path, for example "<first path>/<appPackageName>".
        if(ReaderSettings.downloadOnlyWifi) {
            List<String> list = StorageUtils.getStoragePaths(ReaderApplication.getAppContext());
            if(list != null && list.size() > 0) {
                String savedPath = list.get(0) + File.separator + ReaderSettings.appPackageName;
                setRootPath(savedPath);
            }
        }
    }

    /**
     * Set by the first getInstance call and never cleared, so the root chosen then lasts for the
     * life of the process.
     */
    private static ExternalStorage instance = null;

    public static ExternalStorage getInstance() {
        if (instance == null) {
            instance = new ExternalStorage();
        }
        return instance;
    }

    public String getPicDir() {
        return rootPath + "/pic";
    }

    /**
     * Folder for downloaded files such as update packages; it is created on demand.
     */
    public String getDownloadDir() {
        // Creating the folder on every call means callers can write into it straight away, even if
        // it was deleted since.
        createDir("download");
        return rootPath + "/download";
    }

    public final String getPluginFolderName() {
        return "plugin";
    }

    /**
     * The trailing slash lets callers append a file name directly.
     */
    public final String getPluginDir() {
        return rootPath + "/" + getPluginFolderName() + "/";
    }

    public void setRootPath(String path) {
        rootPath = path;
        // Saving the path makes the next construction pick it up through the first branch of the
        // constructor.
        ConfigManager.setCurCachePath(path);
        DisposableResStore.getInstance().markShown(DisposableResStore.flagBit9);
    }
}
