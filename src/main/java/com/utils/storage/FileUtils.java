package com.utils.storage;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;
import android.webkit.MimeTypeMap;

import com.bratalia.ReaderApplication;
import com.bratalia.net.StringUtils;
import com.utils.Logger;
import com.utils.TimeUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * File helpers. Methods taking (name, dir) work on the app's private file <files>/<dir>/<name>,
 * which can be seeded from the asset of the same name.
 */
public class FileUtils {
    private static final String TAG = "FileUtils";
    private static final int BUFFER_SIZE = 8192;

    private static final Pattern DISPOSITION_EXT_NAME =
            Pattern.compile("filename\\*\\s*=\\s*[^']*'[^']*'([^;]+)", Pattern.CASE_INSENSITIVE);
    private static final Pattern DISPOSITION_NAME =
            Pattern.compile("filename\\s*=\\s*(\"([^\"]*)\"|([^;]*))", Pattern.CASE_INSENSITIVE);

    public interface ProgressCallback {
        /**
         * Called after each file is copied, with its size in bytes.
         */
        void onFileCopied(long size);
    }

    private static Context getContext() {
        return ReaderApplication.getAppContext();
    }

    // ---- private files (name, dir) ----

    public static String getPath(String name, String dir) {
        return new File(new File(getContext().getFilesDir(), dir), name).getAbsolutePath();
    }

    public static boolean exists(String name, String dir) {
        return new File(getPath(name, dir)).isFile();
    }

    /**
     * Returns null when the file is missing or cannot be read.
     */
    public static byte[] readBytes(String name, String dir) {
        File file = new File(getPath(name, dir));
        if (!file.isFile()) {
            return null;
        }
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            return readAll(in);
        } catch (IOException e) {
            Logger.error(TAG, e);
            return null;
        } finally {
            CloseUtils.closeQuietly(in);
        }
    }

    /**
     * Writes to a temporary file first and renames it, so the file never holds half the data.
     */
    public static boolean writeBytes(String name, String dir, byte[] data) {
        if (data == null) {
            return false;
        }
        File file = new File(getPath(name, dir));
        ensureParentDir(file.getAbsolutePath());
        File temp = new File(file.getAbsolutePath() + "-temp-" + TimeUtils.currentTimeMillis());
        OutputStream out = null;
        try {
            out = new FileOutputStream(temp);
            out.write(data);
            out.close();
            out = null;
            if (!temp.renameTo(file)) {
                file.delete();
                return temp.renameTo(file);
            }
            return true;
        } catch (IOException e) {
            Logger.error(TAG, e);
            temp.delete();
            return false;
        } finally {
            CloseUtils.closeQuietly(out);
        }
    }

    /**
     * Creates the file from the asset of the same name, or empty when there is no such asset.
     */
    public static boolean createFile(String name, String dir) {
        File file = new File(getPath(name, dir));
        if (copyAsset(name, file)) {
            return true;
        }
        ensureParentDir(file.getAbsolutePath());
        try {
            return file.exists() || file.createNewFile();
        } catch (IOException e) {
            Logger.error(TAG, e);
            return false;
        }
    }

    /**
     * Copies the asset of the same name over the file, replacing what is there.
     */
    public static boolean refreshFile(String name, String dir) {
        return copyAsset(name, new File(getPath(name, dir)));
    }

    /**
     * Copies the asset of the same name only when the file does not exist yet.
     */
    public static boolean copyAssetFile(String name, String dir) {
        File file = new File(getPath(name, dir));
        if (file.exists()) {
            return true;
        }
        return copyAsset(name, file);
    }

    public static boolean saveBitmap(String name, String dir, Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (bitmap == null || !bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)) {
            return false;
        }
        return writeBytes(name, dir, out.toByteArray());
    }

    // ---- assets ----

    /**
     * The UTF-8 text of an asset, or "" when it cannot be read.
     */
    public static String readText(String assetName) {
        InputStream in = null;
        try {
            in = getContext().getAssets().open(assetName);
            return new String(readAll(in), "UTF-8");
        } catch (IOException e) {
            Logger.error(TAG, "read asset fail:" + assetName, e);
            return "";
        } finally {
            CloseUtils.closeQuietly(in);
        }
    }

    private static boolean copyAsset(String assetName, File dest) {
        InputStream in = null;
        try {
            in = getContext().getAssets().open(assetName);
        } catch (IOException e) {
            Logger.info(TAG, "no asset:" + assetName);
            return false;
        }
        try {
            return copyStream(in, dest);
        } finally {
            CloseUtils.closeQuietly(in);
        }
    }

    // ---- files and folders ----

    public static boolean copyFile(String from, String to) {
        File source = new File(from);
        if (!source.isFile()) {
            return false;
        }
        InputStream in = null;
        try {
            in = new FileInputStream(source);
            return copyStream(in, new File(to));
        } catch (IOException e) {
            Logger.error(TAG, e);
            return false;
        } finally {
            CloseUtils.closeQuietly(in);
        }
    }

    /**
     * Copies the folder's contents into the target folder, creating it. Returns false at the first
     * file that fails.
     */
    public static boolean copyDir(File from, File to, ProgressCallback callback) {
        if (!from.isDirectory()) {
            return false;
        }
        if (!to.isDirectory() && !to.mkdirs()) {
            return false;
        }
        File[] children = from.listFiles();
        if (children == null) {
            return false;
        }
        for (File child : children) {
            File target = new File(to, child.getName());
            if (child.isDirectory()) {
                if (!copyDir(child, target, callback)) {
                    return false;
                }
            } else {
                InputStream in = null;
                try {
                    in = new FileInputStream(child);
                    if (!copyStream(in, target)) {
                        return false;
                    }
                } catch (IOException e) {
                    Logger.error(TAG, e);
                    return false;
                } finally {
                    CloseUtils.closeQuietly(in);
                }
                if (callback != null) {
                    callback.onFileCopied(child.length());
                }
            }
        }
        return true;
    }

    private static boolean copyStream(InputStream in, File dest) {
        ensureParentDir(dest.getAbsolutePath());
        OutputStream out = null;
        try {
            out = new FileOutputStream(dest);
            byte[] buffer = new byte[BUFFER_SIZE];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            out.flush();
            return true;
        } catch (IOException e) {
            Logger.error(TAG, e);
            return false;
        } finally {
            CloseUtils.closeQuietly(out);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[BUFFER_SIZE];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    public static boolean deleteFile(File file) {
        return file != null && file.isFile() && file.delete();
    }

    /**
     * Deletes the folder with everything in it.
     */
    public static boolean deleteDirectory(File dir) {
        if (dir == null || !dir.exists()) {
            return false;
        }
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                if (child.isDirectory()) {
                    deleteDirectory(child);
                } else {
                    child.delete();
                }
            }
        }
        return dir.delete();
    }

    public static boolean deleteDir(File dir) {
        return deleteDirectory(dir);
    }

    /**
     * Total bytes of all files below the folder.
     */
    public static long getDirectorySize(File dir) {
        long size = 0;
        File[] children = (dir == null) ? null : dir.listFiles();
        if (children != null) {
            for (File child : children) {
                size += child.isDirectory() ? getDirectorySize(child) : child.length();
            }
        }
        return size;
    }

    public static long getDirSize(File dir) {
        return getDirectorySize(dir);
    }

    public static void ensureParentDir(String path) {
        File parent = new File(path).getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
    }

    /**
     * True for an existing writable folder, or one that could be created.
     */
    public static boolean isWritableDir(String path) {
        File dir = new File(path);
        if (dir.exists()) {
            return dir.isDirectory() && dir.canWrite();
        }
        return dir.mkdirs();
    }

    public static boolean isSdcardMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static String getSdcardPath() {
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    // ---- names and types ----

    /**
     * The archive type of a file by its first bytes, whatever its name ends in (a downloaded
     * ".ebook" holds a zip, a rar or plain text): "zip", "rar", or "" for anything else and for a
     * file that can't be read.
     */
    public static String getFileType(String path) {
        byte[] head = new byte[4];
        int n = 0;
        InputStream in = null;
        try {
            in = new FileInputStream(path);
            n = in.read(head);
        } catch (IOException e) {
            return "";
        } finally {
            CloseUtils.closeQuietly(in);
        }
        if (n == 4 && head[0] == 'P' && head[1] == 'K' && head[2] == 3 && head[3] == 4) {
            return "zip";
        }
        if (n == 4 && head[0] == 'R' && head[1] == 'a' && head[2] == 'r' && head[3] == '!') {
            return "rar";
        }
        return "";
    }

    /**
     * The extension without the dot, lower case, or "" when there is none. "a/b.TXT" gives "txt".
     */
    private static String getExtension(String fileName) {
        if (fileName == null) {
            return "";
        }
        String name = new File(fileName).getName();
        int dot = name.lastIndexOf('.');
        if (dot < 0 || dot == name.length() - 1) {
            return "";
        }
        return name.substring(dot + 1).toLowerCase(Locale.US);
    }

    public static boolean hasExtension(String fileName) {
        return !StringUtils.isEmpty((CharSequence) getExtension(fileName));
    }

    /**
     * The last path segment of the URL, without query or fragment, still URL-encoded. "" when the
     * URL ends in "/".
     */
    public static String getFileNameFromUrl(String url) {
        if (url == null) {
            return "";
        }
        String path = url;
        int cut = path.indexOf('#');
        if (cut >= 0) {
            path = path.substring(0, cut);
        }
        cut = path.indexOf('?');
        if (cut >= 0) {
            path = path.substring(0, cut);
        }
        return path.substring(path.lastIndexOf('/') + 1);
    }

    public static String fileNameFromUrl(String url) {
        return getFileNameFromUrl(url);
    }

    /**
     * The file name of a Content-Disposition header, as sent (a filename* value stays
     * percent-encoded). Null when the header names none.
     */
    public static String getFileNameFromDisposition(String contentDisposition) {
        if (contentDisposition == null) {
            return null;
        }
        Matcher m = DISPOSITION_EXT_NAME.matcher(contentDisposition);
        if (m.find()) {
            return m.group(1).trim();
        }
        m = DISPOSITION_NAME.matcher(contentDisposition);
        if (m.find()) {
            String name = (m.group(2) != null) ? m.group(2) : m.group(3);
            return name.trim();
        }
        return null;
    }

    public static String fileNameFromDisposition(String contentDisposition) {
        return getFileNameFromDisposition(contentDisposition);
    }

    public static String getFileNameFromContentDisposition(String contentDisposition) {
        return getFileNameFromDisposition(contentDisposition);
    }

    /**
     * By the file's extension; never null.
     */
    public static String getMimeType(File file) {
        String ext = getExtension(file.getName());
        if ("txt".equals(ext)) {
            return "text/plain";
        } else if ("ebook".equals(ext)) {
            return "ebook";
        } else if ("zip".equals(ext)) {
            return "application/zip";
        } else if ("rar".equals(ext)) {
            return "application/x-rar-compressed";
        }
        String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
        return (mime == null) ? "application/octet-stream" : mime;
    }

    /**
     * A short label for a MIME type, such as "text" (the label the lists test for) or "ZIP".
     */
    public static String getTypeName(String mimeType) {
        if (mimeType == null) {
            return "未知";
        } else if ("text/plain".equals(mimeType)) {
            return "text";
        } else if ("ebook".equals(mimeType)) {
            return "EBOOK";
        } else if ("application/zip".equals(mimeType)) {
            return "ZIP";
        } else if ("application/x-rar-compressed".equals(mimeType)) {
            return "RAR";
        }
        String ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
        return (ext == null) ? "未知" : ext.toUpperCase(Locale.US);
    }
}
