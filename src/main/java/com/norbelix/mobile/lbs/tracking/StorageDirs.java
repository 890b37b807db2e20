/*
 * Chooses a base directory on device storage and creates a named subdirectory under it.
 * listStorageRoots gathers the primary external storage path plus fixed mount points that exist.
 * getDirectory prefers the first root that already holds the subdirectory; otherwise
 * findWritableRoot supplies the root with the most free space, measured by getAvailableBytes. When
 * no root reports free space, findWritableRoot falls back to an app-private directory from the
 * Context, or to null without one, and getDirectory then builds the path under the filesystem
 * root.
 */
package com.norbelix.mobile.lbs.tracking;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Environment;
import android.os.StatFs;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Vector;

/**
 * 获取SD卡目录信息工具函数类
 *
 */
public class StorageDirs {

    private static String cachePath = "";

    public static String getCachePath() {
        return cachePath;
    }

    /**
     * 获取目录，不存在时创建。
     * @param context 没有可用存储时用于获取应用私有目录
     * @param dirName 目录名
     * @param minDiskSpace 传给findWritableRoot
     * @return 目录路径，以"/"结尾
     */
    public static String getDirectory(Context context, String dirName, long minDiskSpace) {
        String basePath = "";
        Vector<String> storages = listStorageRoots(context);
        // An existing subdirectory wins over free space, so files keep going to the same storage
        // across calls.
        for (String storage : storages) {
            String newPath = storage + "/" + dirName;
            File dir = new File(newPath);
            if (dir.exists()) {
                basePath = storage;
                break;
            }
        }
        if (basePath.length() == 0) {
            basePath = findWritableRoot(context, minDiskSpace);
        }

        // With root "/mnt/sdcard" and dirName "logs", this yields "/mnt/sdcard/logs/".
        basePath = ((basePath != null && basePath.length() != 0) ? basePath : "/") + "/" + dirName + "/";

        File destDir = new File(basePath);
        if (!destDir.exists()) {
            // mkdirs also creates any missing parent directories.
            destDir.mkdirs();
        }
        return basePath;
    }

    /**
     * 列出设备上的所有SD卡存储目录
     */
    private static Vector<String> listStorageRoots(Context context)
    {
        Vector<String> storages = new Vector<String>();
        // The primary storage is listed first, so it is checked first in getDirectory and keeps
        // ties in findWritableRoot.
        String major = Environment.getExternalStorageDirectory().getPath();
        if (new File(major).exists()) {
            storages.add(major);
        }
        // Each fixed path is added only if it exists and is not already in the list. The check
        // compares strings, so one storage reachable under two paths appears twice.
        if (new File("/mnt/sdcard").exists() && !storages.contains("/mnt/sdcard")) {
            storages.add("/mnt/sdcard");
        }
        if (new File("/mnt/sdcard0").exists() && !storages.contains("/mnt/sdcard0")) {
            storages.add("/mnt/sdcard0");
        }
        if (new File("/mnt/sdcard1").exists() && !storages.contains("/mnt/sdcard1")) {
            storages.add("/mnt/sdcard1");
        }
        if (new File("/mnt/sdcard2").exists() && !storages.contains("/mnt/sdcard2")) {
            storages.add("/mnt/sdcard2");
        }
        return storages;
    }

    /**
     * Return number of byte available in the filesystem at the given path.
     * @param path The absolute path to check.
     * @return long  Number of bytes available, or 0 if 'path' is invalid or on
     *               error.
     */
    @SuppressLint("NewApi")
    private static long getAvailableBytes(String path) {
        long availableBlocks = 0;
        try {
            File stats = new File(path);
            StatFs fs = new StatFs(stats.getPath());
            if (android.os.Build.VERSION.SDK_INT >= 18) {
                // On API 18 and later, StatFs.getAvailableBytes is called through reflection.
                // Older versions multiply the available block count by the block size.
                Method method = StatFs.class.getDeclaredMethod("getAvailableBytes");
                availableBlocks = (Long) method.invoke(fs);
            } else {
                long blockSize = fs.getBlockSize();
                long availableBlocksCount = fs.getAvailableBlocks();
                availableBlocks = availableBlocksCount * blockSize;
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure reports 0 bytes, so that root can never be chosen in findWritableRoot.
            availableBlocks = 0;
        }
        return availableBlocks;
    }

    /**
     * 计算并返回所有存储目录中剩余空间最大的一个的路径。
     * @param context 没有可用存储时用于获取应用私有目录
     * @param minDiskSpace 未使用
     * @return 剩余空间最大的存储目录路径。如果没有找到，返回应用私有目录（非SDcard下）；context为null时返回null
     */
    public static String findWritableRoot(Context context, long minDiskSpace)
    {
        // 扫描可用的存储目录并评估剩余空间
        Vector<String> storages = listStorageRoots(context);
        long max = 0;
        String maxPath = "";
        for (String storage : storages) {
            long available = getAvailableBytes(storage);
            // The strict comparison against a start of 0 skips roots with no free space and keeps
            // the earlier root on ties.
            if (available > max) {
                max = available;
                maxPath = storage;
            }
        }

        // 没有找到可用的存储目录时，使用应用私有目录。
        if (maxPath.length() == 0) {
            if (null != context) {
                // Used only when no root reported any free space. If getDir returns null, the
                // empty string is returned.
                File privateCache = context.getDir("mobilelbs", Context.MODE_PRIVATE);
                if (privateCache != null) {
                    maxPath = privateCache.getAbsolutePath();
                }
            } else {
                // A null Context yields null, and getDirectory then falls back to building the
                // path under "/".
                maxPath = null;
            }
        }

        return maxPath;
    }
}
