/*
 * Base class for the app's storage areas: every relative name passed to it is resolved as rootPath
 * + "/" + name, and subclasses must set rootPath before any of these methods are used. Reads and
 * writes take the whole file as a byte array. Writes go to a temporary sibling file that is then
 * renamed into place. Most methods report failure by a null, false or -1 result and log it instead
 * of throwing. The one exception is writeFile, which throws on missing or empty input.
 */
package com.utils.storage;

import android.os.StatFs;

import com.bratalia.net.StringUtils;
import com.utils.TimeUtils;
import com.utils.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

/**
 * 文件存储类，提供简单方便的文件操作方法
 */
public class FileStorage {
    /**
     * Stays null until a subclass constructor sets it, and while null every built path starts with
     * "null/".
     */
    protected String rootPath = null;

    protected FileStorage() {
        rootPath = null;
    }

    private void logBeginRead(String filename) {
        Logger.verbose("io", "begin read:" + filename);
    }

    private void logFinishRead(String filename) {
        Logger.verbose("io", "finish read:" + filename);
    }

    private void logBeginWrite(String filename) {
        Logger.verbose("io", "begin write:" + filename);
    }

    private void logFinishWrite(String filename) {
        Logger.verbose("io", "finish write:" + filename);
    }

    public String getRootPath() {
        return rootPath;
    }

    /**
     * Returns null if filename is null or the file cannot be opened or read; the buffer is sized
     * from available() and filled with a single read.
     */
    public byte[] readFile(String filename) {
        byte[] nul = null;
        if (null != filename) {
            logBeginRead(filename);
            try {
                File file = new File(rootPath + "/" + filename);
                FileInputStream is = new FileInputStream(file);
                try {
                    nul = new byte[is.available()];
                    is.read(nul);
                } finally {
                    is.close();
                }
            } catch (Exception e) {
                Logger.warn("read sdf file fail", e.getMessage());
            }
            logFinishRead(filename);
        }
        return nul;
    }

    public boolean writeFile(String filename, byte[] data) {
        // Empty data counts as an error here and throws, rather than returning false like the
        // other failures.
        if (null == filename || null == data || data.length == 0) {
            throw new NullPointerException("write empty");
        }
        if (false == createParentDir(filename)) {
            Logger.info("create sdf file fail", filename);
            return false;
        }
        logBeginWrite(filename);
        boolean res = true;
        try {
            // The bytes first go to a file named like "book.txt-temp-1234", so the target name
            // only ever points at a fully written file once the rename succeeds.
            File file = new File(rootPath + "/" + filename + "-temp-" + TimeUtils.currentTimeMillis());
            FileOutputStream os = new FileOutputStream(file, false);
            try {
                os.write(data);
            } finally {
                os.close();
            }
            // If the rename fails, the temp file is removed so it is not left behind, and the
            // method returns false.
            if (!file.renameTo(new File(rootPath + "/" + filename))) {
                Logger.info("io", "rename fail:" + filename);
                file.delete();
                res = false;
            }
        } catch (Exception e) {
            Logger.info("io", e.getMessage());
            res = false;
        }
        logFinishWrite(filename);
        return res;
    }

    /**
     * Returns false, without deleting anything, when the path is missing or is a directory.
     */
    public boolean deleteFile(String filename) {
        File file = new File(rootPath + "/" + filename);
        if (file != null && file.exists() && !file.isDirectory()) {
            return file.delete();
        }
        return false;
    }

    /**
     * Creates all missing levels under rootPath; returns false only when an exception is thrown.
     */
    public boolean createDir(String path) {
        File dir = new File(rootPath + "/" + path);
        boolean flag = true;
        try {
            if (dir != null && !dir.exists()) {
                dir.mkdirs();
            }
        } catch (Exception e) {
            Logger.warn("create dir fail", e.getMessage());
            flag = false;
        }
        return flag;
    }

    public String getParentPath(String filename) {
        // Splits on the last File.separator: "a/b/c.txt" gives "a/b", and "c.txt" gives null.
        int index = filename.lastIndexOf(File.separator);
        return (-1 == index) ? null : filename.substring(0, index);
    }

    public boolean createParentDir(String filename) {
        String parent = getParentPath(filename);
        // A name with no parent folder needs nothing created, so it counts as success.
        return null == parent || createDir(parent);
    }

    /**
     * Children are deleted depth-first because File.delete fails on a directory that is not empty.
     */
    private void deleteRecursively(File f) {
        if (f.isDirectory()) {
            File[] list = f.listFiles();
            if (list != null) {
                for (File target : list) {
                    deleteRecursively(target);
                }
            }
        }
        // The exists check also covers the case where f was never there, so removeDir on a missing
        // path does nothing.
        if (f.exists()) {
            f.delete();
        }
    }

    public void removeDir(String dir) {
        Logger.debug("io", "remove dir:" + dir);
        if (null != dir) {
            deleteRecursively(new File(rootPath + "/" + dir));
        }
    }

    /**
     * Null or empty names report false rather than checking rootPath itself.
     */
    public boolean fileExists(String filename) {
        if (StringUtils.isEmpty((CharSequence) filename)) {
            return false;
        }

        File f = new File(rootPath + "/" + filename);
        return f.exists();
    }

    /**
     * Returns 0 for a null or empty name and -1 when the path is missing or is not a regular file.
     */
    public int getFileSize(String filename) {
        if (StringUtils.isEmpty((CharSequence) filename)) {
            return 0;
        }

        File f = new File(rootPath + "/" + filename);
        if (f.exists() && f.isFile()) {
            // Lengths above Integer.MAX_VALUE do not fit and wrap when cast to int.
            return (int)f.length();
        }

        return -1;
    }

    /**
     * StatFs reports free and total space for the file system that holds rootPath.
     */
    public StatFs getStatFs() {
        return new StatFs(rootPath);
    }
}
