/*
 * Tracks the book currently being read: its id, its read record and a cached BookInfo holding the
 * meta and the chapter list. setCurReadBook clears all of this and loads the read record for the
 * new id. The meta is filled in later, lazily, from BookGetter. Updates are accepted only when
 * their id matches the current book id, so data for another book is dropped.
 */
package com.bratalia.modal;

import com.bratalia.AppGlobals;
import com.bratalia.control.BookGetter;
import com.bratalia.control.BookshelfController;
import com.bratalia.net.StringUtils;
import com.utils.DebugUtils.Logger;

public class UserInfo {
    private static final String LOG_TAG = UserInfo.class.getName();
    public String mCurBookId;
    public String mCurSiteBookId;
    public String mCurBookSource;
    private DBReadRecord mReadRecord;
    private Book.BookInfo mCurReadBook;

    public UserInfo() {
        reset();
    }

    public void setCurReadBook(String bookId) {
        reset();

        mCurBookId = bookId;
        mReadRecord = BookshelfController.getInstance().getReadRecord(mCurBookId);
    }

    /**
     * Returns null while no book is set. Otherwise it retries the bookshelf lookup on each call
     * until the lookup yields a record, logging every miss.
     */
    public DBReadRecord getReadRecord() {
        if (mCurBookId == null) {
            return null;
        }

        if (mReadRecord == null) {
            mReadRecord = BookshelfController.getInstance().getReadRecord(mCurBookId);
        }

        if (mReadRecord == null) {
            Logger.info(LOG_TAG, "get reader record failed, bookId=" + mCurBookId);
        }

        return mReadRecord;
    }

    public void reset() {
        mCurBookId = null;
        mCurSiteBookId = null;
        mCurReadBook = null;
        mReadRecord = null;
        mCurBookSource = null;
    }

    /**
     * A null meta, or one for another book, is ignored. A matching meta creates the BookInfo
     * holder if needed and replaces only its meta, keeping any chapter list.
     */
    public void updateBookMeta(DBBookMeta meta) {
        if (meta == null) {
            return;
        }

        if (meta.getId().equals(mCurBookId)) {
            if (mCurReadBook == null) {
                mCurReadBook = new Book.BookInfo();
            }
            mCurReadBook.mBookMeta = meta;
        }
    }

    /**
     * Replaces the whole cached BookInfo only when its meta id equals the current book id, and
     * reports whether it did.
     */
    public boolean updateBookInfo(Book.BookInfo info) {
        boolean result = false;

        if (info != null && (info.mBookMeta != null) && info.mBookMeta.getId().equals(mCurBookId)) {
            mCurReadBook = info;
            result = true;
        }
        return result;
    }

    public boolean isChapterListValid() {
        return (mCurReadBook != null) && (mCurReadBook.mChapterList != null) && (mCurReadBook.mChapterList.size() != 0);
    }

    public boolean isBookMetaValid() {
        return (mCurReadBook != null) && (mCurReadBook.mBookMeta != null) && (mCurReadBook.mBookMeta.getId() != null);
    }

    /**
     * When no valid meta is cached, fetches one from BookGetter for the current id. Returns null
     * if no id is set or the fetch fails.
     */
    public DBBookMeta getBookMeta() {
        if (!isBookMetaValid()) {
            if (StringUtils.isEmpty((CharSequence) mCurBookId)) {
                return null;
            }
            DBBookMeta tmpMeta = BookGetter.getInstance().getBookMeta(mCurBookId);
            if (tmpMeta == null) {
                return null;
            }

            updateBookMeta(tmpMeta);
        }

        return mCurReadBook.mBookMeta;
    }

    public Book.ChapterList getChapterList() {
        if (!isChapterListValid()) {
            return null;
        }

        return mCurReadBook.mChapterList;
    }

    public Book.BookInfo getBookInfo() {
        return mCurReadBook;
    }

    public void setBookInfo(Book.BookInfo bookInfo) {
        mCurReadBook = bookInfo;
    }

    /**
     * Returns true whenever the comparison is impossible: no chapter list, no meta, or no last
     * chapter title. Otherwise it returns whether the meta's site last chapter equals the list's
     * last title. It reads the global AppGlobals.userInfo, not this instance.
     */
    public boolean isChapterListMatchNewest() {
        return !isChapterListValid() ||
                !isBookMetaValid() ||
                AppGlobals.userInfo.mCurReadBook.mChapterList.lastChapterTitle() == null ||
                AppGlobals.userInfo.mCurReadBook.mBookMeta.getSiteLastChapter().equals(
                        AppGlobals.userInfo.mCurReadBook.mChapterList.lastChapterTitle());
    }

}
