package com.bratalia.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.bratalia.TestServer;
import com.bratalia.localreader.LocalBookDao;
import com.bratalia.localreader.modal.LocalBook;
import com.bratalia.modal.Bookshelf;
import com.bratalia.modal.DBReadRecord;
import com.bratalia.net.HttpUtils;
import com.utils.TimeUtils;
import com.utils.config.UrlConfigManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Collections;
import java.util.List;

/** The rules the shelf screen rests on: sync merge and upload, areas, secret books, history size. */
@RunWith(RobolectricTestRunner.class)
public class BookshelfControllerTest {
    private final BookshelfController shelf = BookshelfController.getInstance();

    @Before
    public void setUp() throws Exception {
        TestServer.start();
    }

    /** Loads the shelf in the given mode the way the shelf tab does and waits for the callback. */
    private Bookshelf load(int mode, boolean hideSecret) throws InterruptedException {
        final Bookshelf[] result = {null};
        final boolean[] done = {false};
        shelf.loadBookshelf(new BookshelfController.BookshelfCallback() {
            public void onEmpty() {
                done[0] = true;
            }

            public void onLoaded(Bookshelf data) {
                result[0] = data;
                done[0] = true;
            }

            public void onError(String message) {
                done[0] = true;
            }
        }, mode, hideSecret);
        long deadline = System.currentTimeMillis() + 20000;
        while (!done[0] && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        assertTrue("shelf loaded", done[0]);
        return result[0];
    }

    private static String serverShelf() {
        return HttpUtils.fetchTextQuietly(UrlConfigManager.getInstance().getBookShelfUrl("", -1, "1", 0, "", 0));
    }

    private static void waitServer(boolean has, String bid) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 20000;
        while (serverShelf().contains("\"bid\":\"" + bid + "\"") != has) {
            assertTrue("server shelf " + (has ? "has " : "lacks ") + bid, System.currentTimeMillis() < deadline);
            Thread.sleep(100);
        }
    }

    @Test
    public void syncMergesServerBooksAndSettlesLocalDeletes() throws Exception {
        Thread.sleep(5100); // syncs closer than 5 s apart are skipped (the shelf lives on between tests)
        // another device of this reader put 1004 in folder 2 at chapter 3, just now
        String upload = UrlConfigManager.getInstance().getBookShelfUrl("", -1, "6", 0, "", 0) + "&force_upload=0";
        String data = "[{\"bid\":\"1004\",\"readchapterid\":2,\"readerdate\":" + TimeUtils.now()
                + ",\"read_mode\":1,\"area_id\":2}]";
        assertNotNull(HttpUtils.postForm(upload, Collections.singletonMap("data", data), 3000));
        shelf.addBook("1002", "城南旧巷", "", 0);

        // a book only browsed here (a history record) keeps its local folder
        boolean known = shelf.findReadRecord("1004") != null;
        load(1, false);
        DBReadRecord record = shelf.findReadRecord("1004");
        assertTrue(record.isOnBookshelf());
        assertEquals(known ? 0 : 2, record.getBookshelfArea());
        assertEquals(2, record.getCidx());
        assertEquals(1, record.getReadMode());
        assertEquals("大河漕运录", BookGetter.getInstance().getBookMeta("1004").getName());
        waitServer(true, "1002");

        // read further here: the local position is newer and stays
        record.updateChapter(3, "4", "第四章 停运", "");
        Thread.sleep(5100); // syncs closer than 5 s apart are skipped
        load(1, false);
        assertEquals(3, shelf.findReadRecord("1004").getCidx());

        // removed here while the server still holds it: stays removed, and the server follows
        shelf.removeBooks(Collections.singletonList("1004"));
        Thread.sleep(5100);
        load(1, false);
        assertFalse(shelf.isOnShelf("1004"));
        waitServer(false, "1004");
        waitServer(true, "1002");
    }

    @Test
    public void areasSecretBooksAndHistoryLimit() throws Exception {
        shelf.removeBooks(java.util.Arrays.asList("1001", "1003"));
        // books added from an intro page or the reader land on the main shelf
        assertTrue(shelf.addToShelfInArea("1001", 1));
        assertEquals(0, shelf.findReadRecord("1001").getBookshelfArea());

        // local books come as area 3, outside the shelf count
        LocalBook local = new LocalBook();
        local.setName("本地样书");
        local.setPath("/sdcard/book.txt");
        LocalBookDao.getInstance().saveBook(local);
        Bookshelf books = load(0, false);
        Bookshelf.DirBooks localDir = books.getDirByArea(3);
        assertEquals("本地样书", localDir.get(localDir.size() - 1).record.getName());
        assertEquals(0, localDir.get(0).record.getReadMode());
        assertEquals(shelf.countByArea(-1), books.getTotalNum());

        // secret books are left out while hidden, and removing them empties the secret shelf
        shelf.addBook("1003", "海上灯塔", "", 0);
        shelf.findReadRecord("1003").updateSecret(true);
        assertEquals(-1, load(0, true).getBookArea("1003"));
        assertEquals(0, load(0, false).getBookArea("1003"));
        shelf.removeSecretRecords();
        assertFalse(shelf.isOnShelf("1003"));

        // history keeps fewer than 100 books
        for (int i = 0; i < 120; i++) {
            shelf.getReadRecord("h" + i);
        }
        int history = 0;
        for (DBReadRecord r : shelf.getRecordsPage(0, 1000, false)) {
            if (!r.isOnBookshelf() && !r.isDeleted()) {
                history++;
            }
        }
        assertEquals(99, history);
        assertNotNull(shelf.findReadRecord("h119"));
    }
}
