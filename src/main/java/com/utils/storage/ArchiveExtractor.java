/*
 * Extracts ZIP and RAR archives into an output directory, one entry at a time. A caller-supplied
 * ExtractCallback decides which entries to skip and where each one goes. Each resolved path is
 * compared by canonical form against the output directory, and entries that would land outside it
 * are logged and skipped. Directories are created as single folders; files first get their parent
 * folders, then their bytes are copied. Errors are logged rather than thrown, and both methods
 * return 0 whatever happens.
 */
package com.utils.storage;

import com.github.junrar.Archive;
import com.github.junrar.rarfile.FileHeader;

import com.utils.Logger;
import org.apache.tools.zip.ZipEntry;
import org.apache.tools.zip.ZipFile;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.CharacterCodingException;
import java.util.Enumeration;

public class ArchiveExtractor {

    /**
     * outputDir must be the same directory that resolvePath builds on, because isWithinDir checks
     * the result against it.
     */
    public static int unzipFile(String archive, String outputDir, ExtractCallback callback) {
        try {
            ZipFile zipFile;
            // Entry names are decoded as GB2312 first. Only if a name can't be decoded that way
            // (malformed or unmappable) is the archive reopened as UTF-8.
            try {
                zipFile = new ZipFile(archive, "GB2312");
            } catch (CharacterCodingException e) {
                zipFile = new ZipFile(archive, "UTF-8");
            }
            try {
            String strPath;
            Enumeration<?> entries = zipFile.getEntries();
            InputStream in;
            BufferedOutputStream out;
            ZipEntry ze;
            byte[] buffer = new byte[1024];

            int readLen = 0;
            while (entries.hasMoreElements()) {
                ze = (ZipEntry) entries.nextElement();
                // The callback sees the raw entry name before any path is built, so skipped
                // entries are never touched on disk.
                if (callback.shouldSkip(ze.isDirectory(), ze.getName())) {
                    continue;
                }

                String zname = ze.getName();
                strPath = callback.resolvePath(outputDir, zname);
                File f = new File(strPath);
                // An entry such as "../x" resolves outside outputDir and is dropped with a
                // warning, so the rest of the archive is still extracted.
                if (!isWithinDir(outputDir, f)) {
                    Logger.warn("upZipFile", "entry outside output dir: " + zname);
                    continue;
                }
                if (ze.isDirectory()) {
                    Logger.debug("upZipFile", "ze.getName() = " + zname);
                    // mkdir creates one level only; an entry whose parents do not exist yet is not
                    // created here.
                    f.mkdir();
                    continue;
                }
                Logger.debug("upZipFile", "ze.getName() = " + zname);
                // File entries may come before their directory entries, or have none, so the
                // parent folders are made before the file is opened.
                FileUtils.ensureParentDir(strPath);
                out = new BufferedOutputStream(new FileOutputStream(f));
                try {
                    in = new BufferedInputStream(zipFile.getInputStream(ze));
                    try {
                        // Copies the entry in 1024-byte chunks; readLen is the number of bytes of
                        // buffer that are valid in each pass.
                        while ((readLen = in.read(buffer, 0, 1024)) != -1) {
                            out.write(buffer, 0, readLen);
                        }
                    } finally {
                        in.close();
                    }
                } finally {
                    out.close();
                }
            }
            } finally {
                // Runs after every entry is done or after the first failure, so the archive handle
                // is released either way.
                zipFile.close();
            }
        } catch (IOException e) {
            // The first failing entry stops the loop; files already written stay on disk and the
            // method still returns 0.
            Logger.error("upZipFile", e);
        }
        return 0;
    }

    public static int unrarFile(String archive, String outputDir, ExtractCallback callback) {
        try {
            Archive rarFile = new Archive(new File(archive));
            try {
            FileHeader entry = rarFile.nextFileHeader();
            while (entry != null) {
                // Unicode headers carry the wide name and others the plain one; both are trimmed
                // of surrounding whitespace.
                String strOutName = entry.isUnicode() ? entry.getFileNameW().trim() : entry.getFileNameString().trim();
                // RAR names use backslashes as separators, so for example "docs\a.txt" becomes
                // "docs/a.txt" before the callback or path checks see it.
                strOutName = strOutName.replaceAll("\\\\", "/");

                boolean isDirectory = entry.isDirectory();
                if (callback.shouldSkip(isDirectory, strOutName)) {
                    // Each continue must advance to the next header first, or the loop would test
                    // the same entry forever.
                    entry = rarFile.nextFileHeader();
                    continue;
                }

                String outFile = callback.resolvePath(outputDir, strOutName);
                File file = new File(outFile);
                if (!isWithinDir(outputDir, file)) {
                    Logger.warn("unrar", "entry outside output dir: " + strOutName);
                    entry = rarFile.nextFileHeader();
                    continue;
                }

                if (isDirectory) {
                    file.mkdir();
                } else {
                    FileUtils.ensureParentDir(outFile);
                    FileOutputStream out = new FileOutputStream(file);
                    try {
                        // The library writes the decompressed entry into out; out is closed even
                        // if extraction fails.
                        rarFile.extractFile(entry, out);
                    } finally {
                        out.close();
                    }
                }
                entry = rarFile.nextFileHeader();
            }
            } finally {
                rarFile.close();
            }
        } catch (Throwable t) {
            // Catches Throwable rather than only IOException, so any library failure ends the loop
            // with a log entry.
            Logger.error("unrar", t);
        }
        return 0;
    }

    private static boolean isWithinDir(String baseDir, File target) throws IOException {
        String base = new File(baseDir).getCanonicalPath();
        String path = target.getCanonicalPath();
        // The separator is added so that a sibling such as "/sd/outside" does not pass as inside
        // "/sd/out".
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        // Canonical paths fold away ".." and links: with base "/sd/out", the target "/sd/out/../x"
        // becomes "/sd/x" and is rejected, while "/sd/out/a" passes.
        return path.equals(base) || path.startsWith(prefix);
    }

    /**
     * The defaults skip nothing and place each entry at outputDir + "/" + entryName; subclasses
     * override either method.
     */
    public static class ExtractCallback {
        public boolean shouldSkip(boolean isDirectory, String entryName) {
            return false;
        }

        public String resolvePath(String outputDir, String entryName) {
            return outputDir + "/" + entryName;
        }
    }
}
