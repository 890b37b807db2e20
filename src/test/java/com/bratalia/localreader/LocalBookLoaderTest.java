/*
 * Tests of LocalBookLoader run under Robolectric. Each test writes a text file to the emulated
 * external storage, finds or creates its book record, runs loadChapters until the callback
 * reports, and reads the stored chapters back through LocalBookDao. The callback records only
 * reparse, error and done in the shared calls list, so load can assert exactly one outcome per
 * run. assertCovers checks that the stored chapters follow each other byte for byte. Charset
 * detection is checked directly on files of known encodings.
 */
package com.bratalia.localreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;

import com.bratalia.localreader.modal.LocalBook;
import com.bratalia.localreader.modal.LocalBookChapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * How LocalBookLoader splits a text file: title lines, fixed blocks, large files in stages, and
 * which charset it reads a file in.
 */
@RunWith(RobolectricTestRunner.class)
public class LocalBookLoaderTest {
    /**
     * Callback outcomes in arrival order, cleared at the start of each load so a test sees only
     * the calls of that run.
     */
    private final List<String> calls = new ArrayList<>();

    /**
     * Shared by every load. onPartialUpdate records nothing, so a staged parse is judged only by
     * its final reparse, error or done.
     */
    private final LocalBookLoader.LoadCallback callback = new LocalBookLoader.LoadCallback() {
        public void onPartialUpdate() {
        }

        public void onReparse() {
            calls.add("reparse");
        }

        public void onError(String msg) {
            calls.add("error");
        }

        public void onDone() {
            calls.add("done");
        }
    };

    private static File write(String name, byte[] data) throws Exception {
        // mkdirs runs on every call because the folder may not exist yet; a file of the same name
        // is overwritten.
        File dir = new File(Environment.getExternalStorageDirectory(), "loader");
        dir.mkdirs();
        File f = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(data);
        }
        return f;
    }

    /** Runs one loadChapters to its callback and gives the stored chapters. */
    private List<LocalBookChapter> load(LocalBook book, String expected) throws Exception {
        calls.clear();
        new LocalBookLoader().loadChapters(book, callback);
        // Parsing reports through the main looper, so the loop advances the looper 20 ms at a time
        // and sleeps between steps so background work can go on. It gives up after 20 seconds of
        // real time.
        long deadline = System.currentTimeMillis() + 20000;
        while (calls.isEmpty() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(10);
        }
        // Exactly one call is allowed, and it must be the expected one; two outcomes arriving
        // together fail here.
        assertEquals(List.of(expected), calls);
        return LocalBookDao.getInstance().queryChapters(book.getId());
    }

    /** Chapters follow each other without a gap and end at the end of the file. */
    private static void assertCovers(File f, List<LocalBookChapter> chapters) {
        // Counting starts at the first chapter's offset rather than zero, because bytes before the
        // first title belong to no chapter. Each next chapter must begin exactly where the
        // previous one ends.
        long at = chapters.get(0).getOffset();
        for (LocalBookChapter c : chapters) {
            assertEquals(at, c.getOffset());
            at += c.getLength();
        }
        // The last chapter must end at the file length, so no trailing text is left out.
        assertEquals(f.length(), at);
    }

    @Test
    public void titleLinesMakeChapters() throws Exception {
        String text = "\r\n书名\r\n简介\r\n简介\r\n简介\r\n"
                + "第一章 出山\r\n正文\r\n正文\r\n"
                + "第2章 下山\r\n正文\r\n"       // three lines after the last title: not a chapter
                + "正文\r\n正文\r\n他说第3章不算\r\n"  // a title must open the line
                + "  第十二章 过江\r\n正文\r\n正文\r\n正文\r\n正文\r\n"
                + "第１３回 夜归\r\n正文\r\n";
        // The text is written in GBK, so the loader has to detect a charset other than UTF-8
        // before it can match titles.
        File f = write("titles.txt", text.getBytes("GBK"));
        LocalBook book = new LocalBookLoader().findOrCreateBook(f);
        List<LocalBookChapter> chapters = load(book, "reparse");
        List<String> titles = new ArrayList<>();
        for (LocalBookChapter c : chapters) {
            titles.add(c.getTitle());
        }
        assertEquals(List.of("书名", "第一章 出山", "第十二章 过江", "第１３回 夜归"), titles);
        // The leading CRLF is two bytes, so the first chapter starts at offset 2 and the blank
        // line belongs to no chapter.
        assertEquals(2, chapters.get(0).getOffset());
        assertCovers(f, chapters);
        book = LocalBookDao.getInstance().findBookById(book.getId());
        // Titles were found, so display mode is 0 and parse state is 0; the block test expects
        // mode 1 and the staged test expects state 1.
        assertEquals(0, book.getDisplayMode());
        assertEquals(0, book.getParseState());
        // a second load finds the chapters stored and reads nothing again
        assertEquals(4, load(book, "done").size());
    }

    @Test
    public void textWithoutTitlesIsCutIntoBlocks() throws Exception {
        StringBuilder sb = new StringBuilder();
        // The test writes 300 ASCII lines of about 80 bytes each and no title anywhere.
        for (int i = 0; i < 300; i++) {
            sb.append("line ").append(i).append(" ----------------------------------------------------------------------\n");
        }
        File f = write("blocks.txt", sb.toString().getBytes(StandardCharsets.US_ASCII));
        LocalBook book = new LocalBookLoader().findOrCreateBook(f);
        List<LocalBookChapter> blocks = load(book, "reparse");
        // Without titles the text is cut into three fixed blocks, each named with 第N节.
        assertEquals(3, blocks.size());
        assertEquals("第1节", blocks.get(0).getTitle());
        assertEquals("第3节", blocks.get(2).getTitle());
        // indexOf gives a byte offset here only because the text is ASCII. The second block starts
        // exactly at the start of a line.
        assertEquals(sb.indexOf("line 129 "), blocks.get(1).getOffset());
        assertCovers(f, blocks);
        assertEquals(1, LocalBookDao.getInstance().findBookById(book.getId()).getDisplayMode());
    }

    @Test
    public void largeFileIsParsedInStages() throws Exception {
        StringBuilder sb = new StringBuilder();
        // The test writes 80 chapters of 80 lines each in UTF-8.
        for (int c = 1; c <= 80; c++) {
            sb.append("第").append(c).append("章\n");
            for (int l = 0; l < 80; l++) {
                sb.append("　　这是第").append(c).append("章的第").append(l).append("行正文。\n");
            }
        }
        File f = write("large.txt", sb.toString().getBytes(StandardCharsets.UTF_8));
        // The file must be over 250000 bytes, which the staged-parse checks below rely on.
        assertTrue(f.length() > 250000);
        LocalBook book = new LocalBookLoader().findOrCreateBook(f);
        // The first load stores only part of the chapters, strictly between 10 and 80, and reports
        // reparse; parse state 1 is left on the book.
        int first = load(book, "reparse").size();
        assertTrue(first > 10 && first < 80);
        assertEquals(1, LocalBookDao.getInstance().findBookById(book.getId()).getParseState());
        // the next load goes on from the end of the stored chapters
        List<LocalBookChapter> all = load(book, "done");
        // The second load reports done with all 80 chapters, still contiguous. The book gets parse
        // state 0 and a chapter count of 80.
        assertEquals(80, all.size());
        assertEquals("第80章", all.get(79).getTitle());
        assertCovers(f, all);
        book = LocalBookDao.getInstance().findBookById(book.getId());
        assertEquals(0, book.getParseState());
        assertEquals(80, book.getChapterCount());
    }

    @Test
    public void missingFileIsReportedAsAnError() throws Exception {
        File f = write("gone.txt", "第一章 出山\n正文\n".getBytes(StandardCharsets.UTF_8));
        LocalBook book = new LocalBookLoader().findOrCreateBook(f);
        // The book record is made while the file exists, and the file is deleted before any parse.
        assertTrue(f.delete());
        // the file went away before the first parse: an error, not a book without chapters
        assertTrue(load(book, "error").isEmpty());
    }

    @Test
    public void charsetIsDetected() throws Exception {
        String text = "第一章 风起\n天下大势，分久必合，合久必分。周末七国分争，并入于秦。\n";
        LocalBookLoader loader = new LocalBookLoader();
        // GBK bytes are reported as GB18030, which contains GBK. Plain ASCII is reported as UTF-8.
        assertEquals("GB18030", loader.detectFileCharset(write("gbk.txt", text.getBytes("GBK"))));
        assertEquals("UTF-8", loader.detectFileCharset(write("utf8.txt", text.getBytes(StandardCharsets.UTF_8))));
        assertEquals("UTF-8", loader.detectFileCharset(write("ascii.txt", "Chapter 1\nplain text\n".getBytes(StandardCharsets.US_ASCII))));
        byte[] le = text.getBytes(StandardCharsets.UTF_16LE);
        // The byte order mark FF FE is added by hand, because getBytes with UTF_16LE writes none;
        // detection reports UTF-16LE from it.
        byte[] bom = new byte[le.length + 2];
        bom[0] = (byte) 0xff;
        bom[1] = (byte) 0xfe;
        System.arraycopy(le, 0, bom, 2, le.length);
        assertEquals("UTF-16LE", loader.detectFileCharset(write("utf16.txt", bom)));
    }
}
