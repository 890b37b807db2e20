/*
 * Keeps a single lazily built storage area whose root is a fixed folder on the SD card when one is
 * mounted, or the app's internal files dir otherwise. The plugin folder under that root is created
 * when the instance is built.
 */
package com.utils.storage;

import com.bratalia.ReaderApplication;

public class PluginStorage extends FileStorage {
    private PluginStorage() {
        if (FileUtils.isSdcardMounted()) {
            rootPath = FileUtils.getSdcardPath() + "/examplereader";
        } else {
            rootPath = ReaderApplication.getAppContext().getFilesDir().getAbsolutePath();
        }
        createDir(getPluginFolderName());
    }

    /**
     * Built by the first getInstance call, so later changes to SD card state do not move the root.
     */
    private static PluginStorage instance = null;

    public static PluginStorage getInstance() {
        if (instance == null) {
            instance = new PluginStorage();
        }
        return instance;
    }

    public final String getPluginDir() {
        return rootPath + "/" + getPluginFolderName() + "/";
    }

    public final String getPluginFolderName() {
        return "plugin";
    }

}
