/*
 * Reads one locally stored text book chapter by chapter. reloadBook loads the book, its chapters
 * and its bookmarks on a background task and then notifies the callback. After that, goToChapter
 * and its wrappers map the chapter's byte range of the file, decode it with the book's charset and
 * hand the text to the callback. A sequence number shared by all chapter loads lets only the
 * newest request deliver, and the current chapter index changes only when that load succeeds.
 * Bookmarks and reading progress are written through LocalBookDao, and the bookmark list is
 * re-read after each change.
 */
package com.bratalia.localreader;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.bratalia.R;
import com.bratalia.control.ContentManager;
import com.bratalia.localreader.modal.LocalBook;
import com.bratalia.localreader.modal.LocalBookChapter;
import com.bratalia.localreader.modal.LocalBookMark;
import com.bratalia.modal.Book;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.CharBuffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.util.Date;
import java.util.List;

public class LocalBookReader {
    private ContentManager.ContentListener callback = null;
    /**
     * Index of the chapter last loaded successfully; nextChapter and previousChapter step from it.
     */
    private int chapterIndex = 0;
    /**
     * Bumped by each new ChapterLoadTask; a finished task delivers only if its number is still the
     * latest.
     */
    private int loadSeq = 0;
    private Context context;
    private int bookId;
    private LocalBookDao dao;
    private List<LocalBookChapter> chapters;
    private LocalBook book;
    private List<LocalBookMark> bookmarks;

    public LocalBookReader(Context context) {
        this.context = context;
    }

    /**
     * Runs on BookLoadTask's background thread. When no book has the id, book becomes null and
     * chapters and bookmarks keep their old values.
     */
    private void loadBook(int bookId) {
        this.bookId = bookId;
        dao = LocalBookDao.getInstance();
        book = dao.findBookById(this.bookId);
        if (book != null) {
            chapters = dao.queryChapters(book.getId());
            bookmarks = dao.queryBookmarks(book.getId());
        }
    }

    /**
     * A stored index below 0 means there is no saved position, so reading starts at chapter 0.
     * Nothing happens before a book is loaded.
     */
    public void resumeReading() {
        if (book != null) {
            int index = book.getChapterIndex();
            if (index >= 0) {
                goToChapter(index);
            } else {
                goToChapter(0);
            }
        }
    }

    /**
     * copyFrom updates the existing book object in place, so references already handed out through
     * getBook see the fresh row.
     */
    public void reloadChapters() {
        if (book != null) {
            chapters = dao.queryChapters(book.getId());
            book.copyFrom(dao.findBookById(book.getId()));
        }
    }

    /**
     * Rejects out-of-range indexes on the calling thread with a toast and returns false. Past the
     * end, a parse state other than 0 shows a message that later chapters are not handled yet,
     * instead of the end-of-book message. A true result only means that a load was started.
     */
    public boolean goToChapter(int chapterIndex) {
        if (chapterIndex < 0) {
            showToast(context.getString(R.string.message_no_more_previous_page));
            return false;
        }

        if (chapters != null && chapterIndex >= chapters.size()) {
            if (book.getParseState() == 0) {
                showToast(context.getString(R.string.message_no_more_next_page));
            } else {
                showToast(context.getString(R.string.message_handle_next_chapters_not_done));
            }

            return false;
        }

        // The thread pool lets loads overlap; the sequence check in onPostExecute discards all but
        // the latest.
        new ChapterLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, chapterIndex);

        return true;
    }

    public void setCallback(ContentManager.ContentListener callback) {
        this.callback = callback;
    }

    public boolean nextChapter() {
        return goToChapter(chapterIndex + 1);
    }

    public boolean previousChapter() {

        return goToChapter(chapterIndex - 1);
    }

    public int getCurrentChapterIndex() {
        return chapterIndex;
    }

    public int getChapterCount() {
        return chapters.size();
    }

    private void showToast(String msg) {
        Toast.makeText(context.getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
    }

    public List<LocalBookChapter> getChapters() {
        return chapters;
    }

    public LocalBookChapter getCurrentChapter() {
        return chapters.get(chapterIndex);
    }

    public List<LocalBookMark> getBookmarks() {
        return bookmarks;
    }

    /**
     * Skips the load when the target is already the current chapter.
     */
    public void jumpToChapter(int chapterIndex) {
        if (this.chapterIndex != chapterIndex) {
            goToChapter(chapterIndex);
        }

    }

    public void removeBookmark(LocalBookMark bookmark) {
        dao.deleteBookmark(bookmark);
        bookmarks = dao.queryBookmarks(book.getId());
    }

    /**
     * The bookmark records the current chapter, the position inside it as offset and the percent
     * as progress. The list is then re-read so getBookmarks includes the new bookmark.
     */
    public void addBookmark(int progress, String title, double percent) {
        LocalBookMark bookmark = new LocalBookMark();
        bookmark.setBookId(book.getId());
        bookmark.setChapterIndex(chapterIndex);
        bookmark.setOffset((long) progress);
        bookmark.setContent(title);
        bookmark.setTimestamp(new Date());
        bookmark.setProgress(percent);
        dao.addBookmark(bookmark);
        bookmarks = dao.queryBookmarks(book.getId());
    }

    public LocalBook getBook() {
        return book;
    }

    /**
     * Stores the given index, position and percent on the book and writes the whole row.
     */
    public void saveProgress(int index, int pos, double precent) {
        book.setChapterIndex(index);
        book.setReadPosition(pos);
        book.setReadPercent(precent);
        dao.updateBook(book);
    }

    public void updateLastReadTime() {
        book.setLastReadTime(new Date(System.currentTimeMillis()));
        dao.updateBook(book);
    }

    /**
     * callback must be set before this call, since onPostExecute calls it without a null check.
     */
    public void reloadBook(int bookId) {
        this.bookId = bookId;
        new BookLoadTask().execute();
    }

    private class ChapterLoadTask extends AsyncTask<Integer, Void, Book.ChapterContent> {
        /**
         * Assigned when the task object is created on the caller's thread. With three quick
         * requests the tasks get 1, 2 and 3, and only the third may deliver.
         */
        private final int seq = ++loadSeq;
        /**
         * Stays -1 unless the chapter bytes were mapped, so a failed load leaves chapterIndex
         * unchanged.
         */
        private int loadedIndex = -1;



        @Override
        protected Book.ChapterContent doInBackground(Integer... integers) {
            return loadChapterContent(integers);
        }

        @Override
        protected void onPostExecute(Book.ChapterContent result) {
            if (seq != loadSeq) {
                return;
            }
            if (loadedIndex >= 0) {
                chapterIndex = loadedIndex;
            }
            deliverContent(result);
        }

        /**
         * Returns null when no book or chapters are loaded, the file is gone, the index is past
         * the end, the read throws, or no callback is set.
         */
        protected Book.ChapterContent loadChapterContent(Integer... integers) {
            Book.ChapterContent content = null;

            if (book != null && chapters != null) {
                File f = new File(book.getPath());

                if (!f.exists()) {
                    return null;
                }

                int index = integers[0];

                try {
                    if (index < chapters.size()) {
                        // The chapter's offset is the mapping's start position, and its length is
                        // the number of bytes mapped.
                        long from = chapters.get(index).getOffset();
                        long to = chapters.get(index).getLength();

                        // UTF-16 text must be mapped on an even byte boundary
                        if (book.getCharset().contains("UTF-16")) {
                            // For example, an offset of 7 and a length of 101 become 6 and 100, so
                            // whole two-byte units are kept.
                            if (from % 2 != 0) {
                                from -= 1;
                            }

                            if (to % 2 != 0) {
                                to -= 1;
                            }
                        }

                        RandomAccessFile file = new RandomAccessFile(book.getPath(), "r");
                        MappedByteBuffer buffer;
                        try {
                            // A mapping stays valid after its file is closed, so closing right
                            // away does not affect the decode below.
                            buffer = file.getChannel().map(FileChannel.MapMode.READ_ONLY, from, to);
                        } finally {
                            file.close();
                        }

                        if (buffer != null) {
                            CharBuffer charBuffer = Charset.forName(book.getCharset()).decode(buffer);
                            loadedIndex = index;
                            if (callback != null) {
                                content = new Book.ChapterContent();
                                content.mCid = String.valueOf(index);
                                content.mTitle = chapters.get(index).getTitle();
                                content.mContent = charBuffer.toString();
                            }
                        }
                    }

                    // Reached whenever the file exists, even if the index was past the end, and
                    // writes the read time from this background thread.
                    updateLastReadTime();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            return content;
        }

        /**
         * A null result still reaches onChapterContentLoaded, after a read-failure message.
         */
        protected void deliverContent(Book.ChapterContent result) {
            if (callback == null) {
                return;
            }
            if (result == null) {
                callback.showToastText(context.getString(R.string.message_read_fail));
            }

            callback.onChapterContentLoaded(result, 0);
        }
    }

    /**
     * Loads the book data on a background thread, then signals the callback with null and true
     * once the fields are set.
     */
    private class BookLoadTask extends AsyncTask<Integer, Void, Void> {

        @Override
        protected Void doInBackground(Integer... integers) {
            loadBook(bookId);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            callback.onBookInfoLoaded(null, true);
        }
    }
}
