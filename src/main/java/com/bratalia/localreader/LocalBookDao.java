/*
 * Wraps the three ORMLite DAOs for local books, their chapters and their bookmarks behind one
 * lazily created shared instance. Chapters and bookmarks point at their book through the "bid"
 * column, so the delete methods remove the book row and then every chapter and bookmark row
 * carrying that id. Query methods build a QueryBuilder filter, run it, and return null (or false,
 * for the count check) when a SQLException is caught. The plain create, update and delete calls go
 * through RuntimeExceptionDao, so their failures escape as runtime exceptions.
 */
package com.bratalia.localreader;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.PreparedUpdate;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;
import com.bratalia.ReaderApplication;
import com.bratalia.database.DataBaseHelper;
import com.bratalia.localreader.modal.LocalBook;
import com.bratalia.localreader.modal.LocalBookChapter;
import com.bratalia.localreader.modal.LocalBookMark;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public class LocalBookDao {

    /**
     * Each DAO comes from the DataBaseHelper obtained through OpenHelperManager; all three are set
     * once in the constructor and never replaced.
     */
    private RuntimeExceptionDao<LocalBook, Integer> bookDao = null;
    private RuntimeExceptionDao<LocalBookChapter, Integer> chapterDao = null;
    private RuntimeExceptionDao<LocalBookMark, Integer> bookmarkDao = null;

    private static LocalBookDao instance = null;
    /**
     * OpenHelperManager hands back the shared helper for the application context on each of the
     * three lookups, so all three DAOs use the same database.
     */
    private LocalBookDao() {
        bookDao = OpenHelperManager.getHelper(ReaderApplication.getAppContext(), DataBaseHelper.class).getLocalBookDao();
        chapterDao = OpenHelperManager.getHelper(ReaderApplication.getAppContext(), DataBaseHelper.class).getLocalBookChapterDao();
        bookmarkDao = OpenHelperManager.getHelper(ReaderApplication.getAppContext(), DataBaseHelper.class).getLocalBookMarkDao();
    }

    /**
     * Builds the instance on the first call and returns that same object on every later call.
     */
    static public LocalBookDao getInstance() {
        if (instance == null) {
            instance = new LocalBookDao();
        }
        return instance;
    }

    /**
     * Adds the new chapters to the stored chapter count before writing them. With a count of 10
     * and 5 new chapters, the book row is updated to 15; then each chapter gets the book's id as
     * its owner and is created. The book must already have an id, since that id is copied into
     * every chapter.
     */
    public void insertChapters(final LocalBook book, final List<LocalBookChapter> chapters) {
        book.setChapterCount(book.getChapterCount() + chapters.size());
        bookDao.update(book);

        // callBatchTasks runs all the chapter creates as one batch instead of as separate
        // standalone writes.
        chapterDao.callBatchTasks(new Callable<Void>() {
            @Override
            public Void call() {
                for (LocalBookChapter chapter : chapters) {
                    chapter.setBookId(book.getId());
                    chapterDao.create(chapter);
                }

                return null;
            }
        });
    }

    /**
     * createIfNotExists only inserts a book whose id is not already stored, so books that were
     * saved before leave their rows unchanged.
     */
    public void saveBooks(final ArrayList<LocalBook> books) {
        bookDao.callBatchTasks(new Callable<Void>() {
            @Override
            public Void call() {
                for (LocalBook book : books) {
                    bookDao.createIfNotExists(book);
                }

                return null;
            }
        });
    }

    /**
     * Returns the stored row when the id already exists, otherwise the newly created book.
     */
    public LocalBook saveBook(LocalBook book) {
        return bookDao.createIfNotExists(book);
    }

    /**
     * Removes the book row first, then every chapter and bookmark whose "bid" equals id. If a
     * builder delete throws, the stack trace is printed and the deletes after it are skipped.
     */
    public void deleteBookById(int id) {
        try {
            bookDao.deleteById(id);
            DeleteBuilder<LocalBookChapter, Integer> deleteBuilder =
                    chapterDao.deleteBuilder();
            deleteBuilder.where().eq("bid", id);
            deleteBuilder.delete();


            DeleteBuilder<LocalBookMark, Integer> deleteBookmarkBuilder =
                    bookmarkDao.deleteBuilder();
            deleteBookmarkBuilder.where().eq("bid", id);
            deleteBookmarkBuilder.delete();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs the same cascade as deleteBookById, keyed by the given book's id.
     */
    public void deleteBook(LocalBook b) {
        try {
            bookDao.deleteById(b.getId());
            DeleteBuilder<LocalBookChapter, Integer> deleteBuilder =
                    chapterDao.deleteBuilder();
            deleteBuilder.where().eq("bid", b.getId());
            deleteBuilder.delete();


            DeleteBuilder<LocalBookMark, Integer> deleteBookmarkBuilder =
                    bookmarkDao.deleteBuilder();
            deleteBookmarkBuilder.where().eq("bid", b.getId());
            deleteBookmarkBuilder.delete();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Orders by lastReadTime descending, so the most recently read book comes first. With
     * hideSecret, the query keeps only rows whose isSecret is false. Returns null if the query
     * throws.
     */
    public List<LocalBook> listBooks(boolean hideSecret) {
        List<LocalBook> books = null;
        try {
            QueryBuilder<LocalBook, Integer> queryBuilder = bookDao.queryBuilder();
            queryBuilder.orderBy("lastReadTime", false);
            if (hideSecret) {
                // The isSecret filter is attached only when hideSecret is set; otherwise the query
                // has no where clause at all.
                Where<LocalBook, Integer> where = queryBuilder.where();
                where.eq("isSecret", false);
            }
            PreparedQuery<LocalBook> preparedQuery = queryBuilder.prepare();
            books = bookDao.query(preparedQuery);
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return books;
    }

    /**
     * Called only by deleteSecretBooks, to find every book marked secret.
     */
    private List<LocalBook> querySecretBooks() {
        List<LocalBook> books = null;
        try {
            QueryBuilder<LocalBook, Integer> queryBuilder = bookDao.queryBuilder();
            Where<LocalBook, Integer> where = queryBuilder.where();
            where.eq("isSecret", true);
            PreparedQuery<LocalBook> preparedQuery = queryBuilder.prepare();
            books = bookDao.query(preparedQuery);
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return books;
    }

    /**
     * Each secret book goes through deleteBook, so its chapters and bookmarks are removed too. A
     * failed query yields null and nothing is deleted.
     */
    public void deleteSecretBooks() {
        List<LocalBook> books =  querySecretBooks();
        if (books != null) {
            for (LocalBook book : books) {
                deleteBook(book);
            }
        }
    }

    /**
     * Chapters come back in ascending cidx order, which is the order the reader indexes them by.
     */
    public List<LocalBookChapter> queryChapters(int bookId) {
        List<LocalBookChapter> chapters = null;
        try {
            QueryBuilder<LocalBookChapter, Integer> queryBuilder = chapterDao.queryBuilder();
            queryBuilder.orderBy("cidx", true);
            Where<LocalBookChapter, Integer> where = queryBuilder.where();
            where.eq("bid", bookId);
            PreparedQuery<LocalBookChapter> preparedQuery = queryBuilder.prepare();
            chapters = chapterDao.query(preparedQuery);
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return chapters;
    }

    /**
     * Matches on the file's absolute path, so the stored bookPath must be absolute as well.
     * Returns the first match, or null when none matches or the query fails.
     */
    public LocalBook findBookByPath(File f) {
        List<LocalBook> books = null;

        try {
            QueryBuilder<LocalBook, Integer> queryBuilder =
                    bookDao.queryBuilder();
            Where<LocalBook, Integer> where = queryBuilder.where();
            where.eq("bookPath", f.getAbsolutePath());
            books = queryBuilder.query();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        if (books != null) {
            if (books.size() > 0) {
                return books.get(0);
            }
        }

        return null;
    }

    /**
     * Returns every book whose gsrc equals source, or null if the query throws.
     */
    public List<LocalBook> findBooksBySource(String source) {
        List<LocalBook> books = null;

        try {
            QueryBuilder<LocalBook, Integer> queryBuilder =
                    bookDao.queryBuilder();
            Where<LocalBook, Integer> where = queryBuilder.where();
            where.eq("gsrc", source);
            books = queryBuilder.query();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return books;
    }

    /**
     * Counts rows instead of loading them. A failed count leaves count at 0 and so reports false.
     */
    public boolean hasBookFromSource(String source) {
        long count = 0;

        try {
            QueryBuilder<LocalBook, Integer> queryBuilder =
                    bookDao.queryBuilder();
            Where<LocalBook, Integer> where = queryBuilder.where();
            where.eq("gsrc", source);
            count = queryBuilder.countOf();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return count > 0;
    }

    /**
     * Filters the book table on its "bid" column and returns the first match, or null.
     */
    public LocalBook findBookById(int id) {
        List<LocalBook> books = null;

        try {
            QueryBuilder<LocalBook, Integer> queryBuilder =
                    bookDao.queryBuilder();
            Where<LocalBook, Integer> where = queryBuilder.where();
            where.eq("bid", id);
            books = queryBuilder.query();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        if (books != null) {
            if (books.size() > 0) {
                return books.get(0);
            }
        }

        return null;
    }

    /**
     * Issues one UPDATE that sets isSecret on rows whose "bid" equals pid, without loading the
     * book first.
     */
    public void setSecret(int pid, boolean isSecret) {
        UpdateBuilder<LocalBook, Integer> updateBuilder =  null;
        PreparedUpdate<LocalBook> preparedUpdate = null;
        try {
            updateBuilder = bookDao.updateBuilder();
            updateBuilder.updateColumnValue("isSecret", isSecret).where().eq("bid", pid);
            preparedUpdate = updateBuilder.prepare();
            bookDao.update(preparedUpdate);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes every field of the in-memory book back to its row, matched by id.
     */
    public void updateBook(LocalBook book) {
        bookDao.update(book);
    }

    /**
     * No ordering is applied, so bookmarks come back in whatever order the database returns them.
     */
    public List<LocalBookMark> queryBookmarks(int bookId) {
        List<LocalBookMark> marks = null;
        try {
            QueryBuilder<LocalBookMark, Integer> queryBuilder = bookmarkDao.queryBuilder();
            Where<LocalBookMark, Integer> where = queryBuilder.where();
            where.eq("bid", bookId);
            PreparedQuery<LocalBookMark> preparedQuery = queryBuilder.prepare();
            marks = bookmarkDao.query(preparedQuery);
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return marks;
    }

    public void addBookmark(LocalBookMark bookmark) {
        bookmarkDao.create(bookmark);
    }

    /**
     * Deletes by id only, so the bookmark must carry the id it was stored with.
     */
    public void deleteBookmark(LocalBookMark bookmark) {
        bookmarkDao.deleteById(bookmark.getId());
    }
}
