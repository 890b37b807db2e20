/*
 * Builds zip and RAR archives on the fly in a folder on Robolectric's external storage and feeds
 * them to ArchiveExtractor.unzipFile and LocalBookLoader.importFile. The zip helper uses Apache
 * Ant's ZipOutputStream so entry names can be written in a chosen charset with the UTF-8 flag off,
 * leaving the reader to tell GBK from UTF-8 itself. The RAR helper writes every header byte by
 * hand through block and le. importFile collects the loader's three outcomes into one shared list
 * while running the main looper until something arrives.
 */
package com.utils.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;

import com.bratalia.localreader.LocalBookDao;
import com.bratalia.localreader.LocalBookLoader;
import com.bratalia.localreader.modal.LocalBook;

import org.apache.tools.zip.ZipEntry;
import org.apache.tools.zip.ZipOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.CRC32;

/**
 * Archives: zip entry names in GB2312 or UTF-8, entries that would land outside the target
 * folder, and importing .zip, .rar and .ebook files as local books.
 */
@RunWith(RobolectricTestRunner.class)
public class ArchiveExtractorTest {
    /**
     * Both tests share this folder, so the escape checks look here, one level above each output
     * folder.
     */
    private final File dir = new File(Environment.getExternalStorageDirectory(), "archives");
    /**
     * Reused by every importFile call and cleared at its start; callers must check it before the
     * next import.
     */
    private final List<String> results = new ArrayList<>();

    /** A zip whose entry names are written in the given charset, without the UTF-8 flag. */
    private File zip(String name, String nameCharset, String... entries) throws Exception {
        dir.mkdirs();
        File f = new File(dir, name);
        try (ZipOutputStream out = new ZipOutputStream(f)) {
            out.setEncoding(nameCharset);
            // Without the language encoding flag the entry carries no marker of which charset its
            // name uses.
            out.setUseLanguageEncodingFlag(false);
            for (String entry : entries) {
                out.putNextEntry(new ZipEntry(entry));
                // Each entry holds a chapter heading line plus its own name, encoded in GBK
                // whatever the name charset.
                out.write(("第一章\n" + entry + "\n").getBytes("GBK"));
                out.closeEntry();
            }
        }
        return f;
    }

    /** A RAR 4 archive with stored (uncompressed) entries; names in ASCII with '\' separators. */
    private File rar(String name, String... entries) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The fixed opening bytes of the archive, written before any header block.
        out.write(new byte[] {0x52, 0x61, 0x72, 0x21, 0x1a, 0x07, 0x00});
        // An archive header whose body is six zero bytes.
        block(out, 0x73, 0, new byte[6]);
        for (String entry : entries) {
            byte[] data = ("chapter\n" + entry + "\n").getBytes(StandardCharsets.US_ASCII);
            byte[] fileName = entry.getBytes(StandardCharsets.US_ASCII);
            CRC32 crc = new CRC32();
            crc.update(data);
            ByteArrayOutputStream h = new ByteArrayOutputStream();
            // Packed and unpacked sizes are equal because the data is stored uncompressed and
            // written straight after this header.
            le(h, data.length, 4);                // packed size
            le(h, data.length, 4);                // unpacked size
            h.write(0);                           // host OS
            le(h, crc.getValue(), 4);
            le(h, 0x21, 4);                       // DOS time
            h.write(20);                          // version to extract
            h.write(0x30);                        // method: store
            le(h, fileName.length, 2);
            le(h, 0x20, 4);                       // attributes
            h.write(fileName);
            // For "a.txt" the body is 4+4+1+4+4+1+1+2+4+5 = 30 bytes, so block records a header
            // size of 37.
            block(out, 0x74, 0x8000, h.toByteArray());
            out.write(data);
        }
        // The closing block has no body; its size field holds just the 7 fixed bytes.
        block(out, 0x7b, 0x4000, new byte[0]);
        dir.mkdirs();
        File f = new File(dir, name);
        try (FileOutputStream file = new FileOutputStream(f)) {
            file.write(out.toByteArray());
        }
        return f;
    }

    /**
     * Frames a header as 2 checksum bytes, a type byte, 2 flag bytes and 2 size bytes, then the
     * body; the size counts all of them, hence rest.length + 7.
     */
    private static void block(ByteArrayOutputStream out, int type, int flags, byte[] rest) throws Exception {
        ByteArrayOutputStream h = new ByteArrayOutputStream();
        h.write(type);
        le(h, flags, 2);
        le(h, rest.length + 7, 2);
        h.write(rest);
        CRC32 crc = new CRC32();
        crc.update(h.toByteArray());
        // The checksum covers type through body, so it is computed over the finished buffer and
        // written ahead of it, keeping only the low 16 bits of the CRC32.
        le(out, crc.getValue() & 0xffff, 2);
        out.write(h.toByteArray());
    }

    /**
     * Writes the lowest byte first: le(out, 0x1234, 2) writes 0x34 then 0x12; bytes above the
     * count are dropped.
     */
    private static void le(ByteArrayOutputStream out, long value, int bytes) {
        for (int i = 0; i < bytes; i++) {
            out.write((int) (value >> (8 * i)) & 0xff);
        }
    }

    /** Imports through LocalBookLoader and gives what it reported. */
    private List<String> importFile(File archive) throws Exception {
        results.clear();
        new LocalBookLoader().importFile(archive, new LocalBookLoader.ImportCallback() {
            public void onSuccess() {
                results.add("ok");
            }

            public void onFailure(String msg) {
                results.add(msg);
            }
        }, files -> {
            for (File f : files) {
                results.add(f.getName());
            }
            results.sort(null);
        });
        // Waits up to 20 seconds, running main-looper tasks in 20 ms steps; on timeout the list
        // comes back empty and the caller's assertion fails.
        long deadline = System.currentTimeMillis() + 20000;
        while (results.isEmpty() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(10);
        }
        return results;
    }

    @Test
    public void zipNamesInEitherCharsetAndNothingOutside() throws Exception {
        for (String charset : new String[] {"GBK", "UTF-8"}) {
            File out = new File(dir, "out-" + charset);
            // Both climbing entries resolve to dir itself: "卷一/../../up.txt" steps back out of 卷一
            // and then out of the out-charset folder.
            ArchiveExtractor.unzipFile(zip("names-" + charset + ".zip", charset,
                    "第一卷.txt", "卷一/第一章.txt", "../escape.txt", "卷一/../../up.txt").getAbsolutePath(),
                    out.getAbsolutePath(), new ArchiveExtractor.ExtractCallback());
            // Names must come out intact in both charsets, including the nested folder.
            assertTrue(charset, new File(out, "第一卷.txt").isFile());
            assertTrue(charset, new File(out, "卷一/第一章.txt").isFile());
        }
        assertFalse(new File(dir, "escape.txt").exists());
        assertFalse(new File(dir, "up.txt").exists());
    }

    @Test
    public void archivesImportAsBooks() throws Exception {
        // several texts: the caller gets them to choose from; nested names are flattened, other
        // files and the notes file are left out
        assertEquals(Arrays.asList("卷一-第一章.txt", "第二章.txt"), importFile(zip("book1.zip", "GBK",
                "卷一/第一章.txt", "第二章.txt", "说明.txt", "cover.jpg", "../escape.txt")));
        // Backslash separators are flattened the same way as '/', and the .nfo file and the
        // escaping entry are left out.
        assertEquals(Arrays.asList("a.txt", "vol1-b.txt"), importFile(rar("book2.rar",
                "a.txt", "vol1\\b.txt", "..\\escape.txt", "note.nfo")));
        assertFalse(new File(dir, "escape.txt").exists());

        // one text in a downloaded .ebook (a zip inside): a book named after the download
        File ebook = zip("一本书12345678901234567.ebook", "UTF-8", "正文.txt");
        assertEquals(List.of("ok"), importFile(ebook));
        List<LocalBook> books = LocalBookDao.getInstance().findBooksBySource(ebook.getName());
        assertEquals(1, books.size());
        assertEquals("一本书", books.get(0).getName());
        assertTrue(new File(books.get(0).getPath()).isFile());
        // Importing the same file again is refused with a failure message instead of ok.
        assertEquals(List.of("\u8be5\u6587\u4ef6\u5df2\u7ecf\u5bfc\u5165\u8fc7"), importFile(ebook));

        // an .ebook that holds plain text is the book itself
        File plain = new File(dir, "纯文本12345678901234567.ebook");
        try (FileOutputStream out = new FileOutputStream(plain)) {
            out.write("第一章\n正文\n".getBytes("GBK"));
        }
        assertEquals(List.of("ok"), importFile(plain));
        // No extraction here: the stored path is the .ebook file itself.
        assertEquals(plain.getAbsolutePath(), LocalBookDao.getInstance().findBooksBySource(plain.getName()).get(0).getPath());

        // nothing readable inside
        assertEquals(List.of("\u538b\u7f29\u6587\u4ef6\u4e2d\u6ca1\u6709\u53ef\u8bfb\u5185\u5bb9"),
                importFile(zip("pictures.zip", "GBK", "a.jpg")));
    }
}
