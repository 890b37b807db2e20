/*
 * Keeps per-book reading data in two layers. Book metadata rows sit in two database-backed LRU
 * caches, split by the mType column into a permanent set (type 0, up to 5000 entries) and a
 * temporary set (type 1, up to 30). Chapter lists, offline chapter lists, chapter content and WAP
 * pages sit in four file caches. Content writes are accepted only for books whose metadata is
 * already in one of the metadata caches, so putBookMeta must come before putChapterList,
 * putChapterContent or putWapPage. When a metadata entry is dropped or overwritten by another
 * book, that book's files are deleted, unless a temporary entry's book is still cached, in which
 * case its metadata is promoted to the permanent set. Writes and the size and existence checks
 * synchronize on this instance.
 */
package com.bratalia.database;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.stmt.QueryBuilder;
import com.bratalia.ReaderApplication;
import com.bratalia.control.BookshelfController;
import com.bratalia.modal.Book;
import com.bratalia.modal.DBBookMeta;
import com.bratalia.net.StringUtils;
import com.utils.DebugUtils;
import com.utils.cache.Cacher;
import com.utils.cache.DbCacher;
import com.utils.cache.FileCacher;
import com.utils.cache.StringFileCacher;

import java.sql.SQLException;

public class BookCache {
    private static final String TAG = BookCache.class.getName();
    /**
     * Pages are filed under their book id, with the URL as key, so deleteFile(bookId) drops every
     * page of a book at once. The weigh override reports the string length as the entry's size.
     */
    private StringFileCacher<String> wapPageCache = new StringFileCacher<String>("cache/bookinfo_permanently_cache/wap/", 30) {
        @Override
        protected int weigh(String value) {
            return value.length();
        }
    };

    /**
     * Chapter content is keyed by site chapter id inside the book's group and weighed by the
     * memory size the content object reports.
     */
    private FileCacher<String, Book.ChapterContent> chapterContentCache = new FileCacher<String, Book.ChapterContent>("cache/bookinfo_permanently_cache/chapters/", 30) {
        @Override
        protected int weigh(Book.ChapterContent value) {
            return value.getChapterContentMemSize();
        }
    };

    /**
     * Chapter lists use the book id as key with a null group. The offline list cache below is
     * separate, so removing one list never touches the other.
     */
    private FileCacher<String, Book.ChapterList> chapterListCache = new FileCacher<String, Book.ChapterList>("cache/bookinfo_permanently_cache/list/", 10) {
        @Override
        protected int weigh(Book.ChapterList value) {
            return value.getChapterListMemSize();
        }
    };

    private FileCacher<String, Book.ChapterList> offlineChapterListCache = new FileCacher<String, Book.ChapterList>("cache/bookinfo_permanently_cache/offline_list/", 10) {
        @Override
        protected int weigh(Book.ChapterList value) {
            return value.getChapterListMemSize();
        }
    };

    private DbCacher<String, DBBookMeta> permanentBookMetaCache;
    private DbCacher<String, DBBookMeta> temporaryBookMetaCache;

    public BookCache() {
        // Both metadata caches read the same BookMeta table and differ only in the mType filter;
        // rows are ordered by mLastModifyTime ascending. If building the where clause throws, the
        // error is only logged and the cacher is still built on that builder.
        QueryBuilder<DBBookMeta, String> permanentQueryBuilder = OpenHelperManager.getHelper(ReaderApplication.getAppContext(),
                DataBaseHelper.class).getBookMetaDao().queryBuilder();
        try {
            permanentQueryBuilder.orderBy("mLastModifyTime", true).where().eq("mType", 0);
        } catch (SQLException e) {
            DebugUtils.Logger.error(TAG, e);
        }
        permanentBookMetaCache = new DbCacher<String, DBBookMeta>(permanentQueryBuilder,
                Cacher.CachePolicy.LRUCache, 5000) {

            @Override
            protected void onEntryReplaced(String key, DBBookMeta oldValue, DBBookMeta newValue) {
                // A null newValue, or metadata carrying a different id, wipes the book's online
                // and offline lists, chapter content and WAP pages. Overwriting with metadata for
                // the same book leaves its files in place.
                if (newValue == null || !(newValue.getId().equals(oldValue.getId()))) {
                    chapterListCache.remove(key, null);
                    offlineChapterListCache.remove(key, null);
                    chapterContentCache.deleteFile(key);
                    wapPageCache.deleteFile(key);
                }
            }
        };

        QueryBuilder<DBBookMeta, String> temporaryQueryBuilder = OpenHelperManager.getHelper(ReaderApplication.getAppContext(),
                DataBaseHelper.class).getBookMetaDao().queryBuilder();
        try {
            temporaryQueryBuilder.orderBy("mLastModifyTime", true).where().eq("mType", 1);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        temporaryBookMetaCache = new DbCacher<String, DBBookMeta>(temporaryQueryBuilder,
                Cacher.CachePolicy.LRUCache, 30) {

            @Override
            protected void onEntryReplaced(String key, DBBookMeta oldValue, DBBookMeta newValue) {
                // A temporary entry that leaves keeps its files when isBookCached still holds,
                // that is, when the book has permanent metadata or is on the shelf. Instead of
                // deleting, the old metadata is re-typed to 0 and moved into the permanent cache.
                if (newValue == null || !(newValue.getId().equals(oldValue.getId()))) {
                    // 未缓存。
                    if (!isBookCached(key)) {
                        chapterListCache.remove(key, null);
                        offlineChapterListCache.remove(key, null);
                        chapterContentCache.deleteFile(key);
                        wapPageCache.deleteFile(key);
                    } else {
                        // 添加元信息。
                        oldValue.setType(0);
                        permanentBookMetaCache.put2(key, oldValue);
                    }
                }
            }
        };
    }

    public void prepare() {
    }

    public Book.ChapterContent getChapterContent(String bookId, String siteChapterId) {
        return chapterContentCache.getCached(siteChapterId, bookId);
    }

    public String getWapPage(String bookId, String url) {
        return wapPageCache.getCached(url, bookId);
    }

    public DBBookMeta getBookMeta(String bookId) {
        // Permanent metadata is checked first, so a book present in both caches returns its
        // permanent entry. Null means neither cache has it.
        DBBookMeta ret = (DBBookMeta) permanentBookMetaCache.get(bookId);
        if (ret == null) {
            ret = (DBBookMeta) temporaryBookMetaCache.get(bookId);
            if (ret == null) {
                ret = null;
            }
        }
        return ret;
    }

    public Book.ChapterList getChapterList(String bookId) {
        return chapterListCache.getCached(bookId, null);
    }

    public Book.ChapterList getOfflineChapterList(String bookId) {
        return offlineChapterListCache.getCached(bookId, null);
    }

    public boolean hasOfflineChapterList(String bookId) {
        return offlineChapterListCache.exists(bookId, null);
    }

    /**
     * Clears the only-newest flag before storing, like putChapterList. Unlike the other put
     * methods, it does not require the book's metadata to be known.
     */
    public void putOfflineChapterList(String bookId, Book.ChapterList chapterList) {
        chapterList.setOnlyNewest(false);
        offlineChapterListCache.putCached(bookId, null, chapterList);
    }

    /**
     * A book already in the permanent cache stays permanent. Any other book is stored as
     * temporary, where it competes for the 30 temporary slots.
     */
    public void putBookMeta(String bookId, DBBookMeta bookMeta) {
        synchronized (this) {
            if (permanentBookMetaCache.contains(bookId)) {
                bookMeta.setType(0);
                permanentBookMetaCache.put2(bookId, bookMeta);
            } else {
                bookMeta.setType(1);
                temporaryBookMetaCache.put2(bookId, bookMeta);
            }
        }
    }

    /**
     * These checks take the same instance lock as the put methods, so they run strictly before or
     * after any put made through this class.
     */
    public synchronized boolean hasChapterContent(String bookId, String siteChapterId) {
        return chapterContentCache.exists(siteChapterId, bookId);
    }

    public synchronized int getChapterContentSize(String bookId, String siteChapterId) {
        return chapterContentCache.getSize(siteChapterId, bookId);
    }

    public synchronized boolean hasWapPage(String bookId, String url) {
        return wapPageCache.exists(url, bookId);
    }

    public synchronized int getWapPageSize(String bookId, String url) {
        return wapPageCache.getSize(url, bookId);
    }

    /**
     * Forces type 0 whatever the book's previous set was. The temporary cache is not touched here,
     * and getBookMeta will prefer this permanent entry.
     */
    public void putPermanentBookMeta(String bookId, DBBookMeta bookMeta) {
        synchronized (this) {
            bookMeta.setType(0);
            permanentBookMetaCache.put2(bookId, bookMeta);
        }
    }

    public void putChapterList(String bookId, Book.ChapterList chapterList) {
        // Null or empty ids, null lists and empty lists are ignored silently, before the lock is
        // taken.
        if (StringUtils.isEmpty((CharSequence) bookId) || chapterList == null || chapterList.size() == 0) {
            return;
        }
        synchronized (this) {
            chapterList.setOnlyNewest(false);
            // Lists for books without known metadata are dropped with only a warning, so the
            // metadata has to be stored first.
            if (permanentBookMetaCache.contains(bookId) || temporaryBookMetaCache.contains(bookId)) {
                chapterListCache.putCached(bookId, null, chapterList);
            } else {
                DebugUtils.Logger.warn("BookDataBase", "add unknown book list");
            }
        }
    }

    public void putWapPage(String url, String bookId, String wapPage) {
        synchronized (this) {
            if (permanentBookMetaCache.contains(bookId) || temporaryBookMetaCache.contains(bookId)) {
                wapPageCache.putCached(url, bookId, wapPage);
            } else {
                DebugUtils.Logger.warn("BookDataBase", "add unknown content");
            }
        }
    }

    public void putChapterContent(String siteChapterId, String bookId, Book.ChapterContent chapterContent) {
        synchronized (this) {
            if (permanentBookMetaCache.contains(bookId) || temporaryBookMetaCache.contains(bookId)) {
                chapterContentCache.putCached(siteChapterId, bookId, chapterContent);
            } else {
                DebugUtils.Logger.warn("BookDataBase", "add unknown content");
            }
        }
    }

    /**
     * Same membership check as putWapPage, but writes through the cacher's put instead of
     * putCached.
     */
    public void putWapPageWithKey(String url, String bookId, String wapPage) {
        synchronized (this) {
            if (permanentBookMetaCache.contains(bookId) || temporaryBookMetaCache.contains(bookId)) {
                wapPageCache.put(url, bookId, wapPage);
            } else {
                DebugUtils.Logger.warn("BookDataBase", "add unknown content");
            }
        }
    }

    /**
     * Same membership check as putChapterContent, but writes through the cacher's put instead of
     * putCached.
     */
    public void putChapterContentWithKey(String siteChapterId, String bookId, Book.ChapterContent chapterContent) {
        synchronized (this) {
            if (permanentBookMetaCache.contains(bookId) || temporaryBookMetaCache.contains(bookId)) {
                chapterContentCache.put(siteChapterId, bookId, chapterContent);
            } else {
                DebugUtils.Logger.warn("BookDataBase", "add unknown content");
            }
        }
    }

    /**
     * Removes the online chapter list and all of the book's chapter content and WAP page files.
     * The offline list and the metadata stay.
     */
    public void removeChapterList(String bookId) {
        chapterListCache.remove(bookId, null);
        chapterContentCache.deleteFile(bookId);
        wapPageCache.deleteFile(bookId);
    }

    /**
     * Offline counterpart of removeChapterList: drops the offline list and the same content and
     * page files, keeping the online list and the metadata.
     */
    public void removeOfflineBookCache(String bookId) {
        offlineChapterListCache.remove(bookId, null);
        chapterContentCache.deleteFile(bookId);
        wapPageCache.deleteFile(bookId);
    }

    public void moveToTemporary(String bookId) {
        // The metadata is read before removal so it can be reinserted as type 1 with the global
        // flag set. If the permanent cache had no entry, nothing is added to the temporary cache.
        DBBookMeta bookMeta = (DBBookMeta) permanentBookMetaCache.get(bookId);
        permanentBookMetaCache.remove(bookId);
        if (bookMeta != null) {
            bookMeta.setType(1);
            bookMeta.setIsGlobal(true);
            temporaryBookMetaCache.put2(bookId, bookMeta);
        }
    }

    /**
     * The temporary cache's replacement hook uses this to choose between deleting and promoting a
     * book's data. Shelf membership counts even without permanent metadata.
     */
    public boolean isBookCached(String bookId) {
        return permanentBookMetaCache.contains(bookId)
                || BookshelfController.getInstance().isOnShelf(bookId);
    }
}
