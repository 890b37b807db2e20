/*
 * Imports local text books into the library and splits them into chapters stored through
 * LocalBookDao. The import methods run AsyncTasks that check a file or archive, extract .txt
 * entries from zip or rar archives, and save LocalBook records with parseState 2. loadChapters
 * then parses a book on a worker thread. The first pass detects the charset, stops once it has
 * read past 200,000 bytes, picks either title-based chapters or fixed 130-line bookmarks, and sets
 * parseState 1 when it stopped early, so a later call resumes from the end of the last stored
 * chapter. Chapters are written through the DAO, and the cancelled flag and the charset field are
 * shared by every load started on the same instance.
 */
package com.bratalia.localreader;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.bratalia.R;
import com.bratalia.ReaderApplication;
import com.bratalia.localreader.charset.CharsetDetector;
import com.bratalia.localreader.util.RandomAccessLineReader;
import com.bratalia.localreader.modal.LocalBook;
import com.bratalia.localreader.modal.LocalBookChapter;
import com.bratalia.modal.EBookInfo;
import com.bratalia.net.StringUtils;
import com.utils.storage.ArchiveExtractor;
import com.utils.storage.ArchiveExtractor.ExtractCallback;
import com.utils.storage.CloseUtils;
import com.utils.storage.FileUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

public class LocalBookLoader {
    //每次加载一批章节
    private final int chunkCount = 3;
    static final int RESULT_SUCCESS = 1001;
    /**
     * RESULT_REPARSE has the same value, 1001, as RESULT_SUCCESS, so the switch in loadChapters'
     * handleResult treats a successful first parse as the reparse case and calls onReparse.
     */
    static final int RESULT_REPARSE = 1001;
    static final int RESULT_ERROR = 1002;
    static final int RESULT_DONE = 1003;
    /**
     * Used as chapterSizeLimit: a first parse whose average chapter spans at least this many bytes
     * switches the book to bookmark mode.
     */
    static final int MAX_CONAINER_SIZE = 20000;
    //书签模式默认130行为一章
    private final int linesPerChapter = 130;
    //章节平均长度上限（字节）
    private final int chapterSizeLimit = MAX_CONAINER_SIZE;
    /**
     * Each parse method sets this from the book's stored charset or from detection, and it decodes
     * every line. It is instance state, so loads running at the same time on one loader share it.
     */
    private String charset = "UTF-8";
    private final String chapterTitlePrefix = ReaderApplication.getAppContext().getString(R.string.chapter_title_prefix);
    /**
     * The regular-expression source is read from resources when the loader is built, so
     * ReaderApplication's context must exist before construction; matchesChapterTitle compiles it
     * on each call.
     */
    private final String chapterTitlePattern = ReaderApplication.getAppContext().getString(R.string.chapter_title_pattern);

    /**
     * Checked once per line read. Each loadChapters call resets it, and a cancelled load reports
     * nothing to its callback.
     */
    private volatile Boolean cancelled = false;

    /**
     * Only sets the flag, so a running parse stops when it reads its next line rather than at
     * once.
     */
    public void cancel() {
        cancelled = true;
    }

    /**
     * Looks the book up by file path. On a miss it saves a new record named after the file without
     * its extension, with read position -1, and the caller gets the object that saveBook returns.
     */
    public LocalBook findOrCreateBook(File src) {
        LocalBookDao dao = LocalBookDao.getInstance();
        LocalBook book = dao.findBookByPath(src);
        if (book == null) {
            //第一次读，创建bookinfo
            book = new LocalBook();
            book.setName(getNameWithoutExtension(src));
            book.setPath(src.getAbsolutePath());
            book.setCreateTime(new Date(System.currentTimeMillis()));
            book.setReadPosition(-1);
            book = dao.saveBook(book);
        }
        return book;
    }

    /**
     * The check and extraction run on a worker thread, and results are reported from
     * onPostExecute, so callback and listener are called on the main thread. resultCode is written
     * by extractFiles and read by errorMessage after the task finishes.
     */
    public void importFile(final File src, final ImportCallback callback, final OnFilesExtractedListener listener) {
        new AsyncTask<File, String, File[]>() {
            private int resultCode = 0;

            @Override
            protected File[] doInBackground(File... files) {
                return extractFiles(files);
            }

            @Override
            protected void onPostExecute(File[] files) {
                dispatchResult(files);
            }

            protected File[] extractFiles(File... files) {
                LocalBookDao dao = LocalBookDao.getInstance();
                // Only the first argument is used, and importFile always passes src.
                File destFile = files[0];
                String fileName = destFile.getName();
                String fileAbsName = destFile.getAbsolutePath();
                // The extension test uses the absolute path. Anything other than .ebook, .zip or
                // .rar fails with -3 before the library is queried.
                if (fileAbsName.endsWith(".ebook") ||
                        fileAbsName.endsWith(".zip") ||
                        fileAbsName.endsWith(".rar")) {
                    // An archive counts as already imported if a book exists at this path or names
                    // this file as its source; both cases give -1.
                    if (dao.findBookByPath(destFile) != null ||
                            dao.hasBookFromSource(fileName)) {
                        resultCode = -1;
                        return null;
                    }

                    if (!destFile.isFile()) {
                        resultCode = -2;
                        return null;
                    }

                    List<File> result = new ArrayList<>();

                    // For other names the branch depends on FileUtils.getFileType. An empty type
                    // imports the file itself as a single book, and any type other than zip or rar
                    // gives -3.
                    String ext_name = FileUtils.getFileType(fileAbsName);
                    if ("zip".equals(ext_name) ||
                            "rar".equals(ext_name)) {
                        ExtractCallback extractCallBack = new ExtractCallback() {
                            @Override
                            public boolean shouldSkip(boolean isDir, String name) {
                                // Only non-directory .txt entries are extracted. One fixed file
                                // name is skipped, and so is any entry whose name contains ../.
                                return isDir || StringUtils.isEmpty((CharSequence) name) || !name.endsWith(".txt") || name.equals("\u8bf4\u660e.txt") || name.contains("../");
                            }

                            @Override
                            public String resolvePath(String extractFolder, String entry) {
                                // Flattens nested entries into the extraction folder by replacing
                                // each slash; for example, entry vol1/ch1.txt becomes folder +
                                // "/vol1-ch1.txt".
                                return extractFolder + "/" + entry.replace("/", "-");
                            }
                        };

                        // The extraction folder is the archive path without its extension. For
                        // example, "/x/book.ebook" gives "/x/book" and "/x/book.zip" "/x/book". The
                        // same string is passed to the extractor and then listed below, so the two
                        // must stay equal.
                        String path = fileAbsName.substring(0, fileAbsName.lastIndexOf('.'));
                        if ("zip".equals(ext_name)) {
                            ArchiveExtractor.unzipFile(destFile.getAbsolutePath(), path,
                                    extractCallBack);
                        } else if ("rar".equals(ext_name)) {
                            ArchiveExtractor.unrarFile(destFile.getAbsolutePath(), path,
                                    extractCallBack);
                        }

                        File dir = new File(path);

                        // The folder is listed instead of using the extractor's output, so any
                        // .txt file already in it is included too. The order is whatever
                        // File.listFiles returns.
                        File[] txtFiles = dir.listFiles(new FilenameFilter() {
                            @Override
                            public boolean accept(File dir, String name) {
                                return !StringUtils.isEmpty((CharSequence) name) && name.endsWith(".txt");
                            }
                        });

                        // A missing folder (null) or one with no .txt file gives -4, which
                        // errorMessage reports through its default case.
                        if (txtFiles == null || txtFiles.length == 0) {
                            resultCode = -4;
                            return null;
                        }
                        result = Arrays.asList(txtFiles);
                    } else {
                        if (StringUtils.isEmpty((CharSequence) ext_name)) {
                            result.add(destFile);
                        } else {
                            resultCode = -3;
                            return null;
                        }
                    }

                    return result.toArray(new File[result.size()]);
                } else {
                    resultCode = -3;
                    return null;
                }
            }

            // Maps each negative code to a fixed user-facing message. -4, and any code not listed,
            // falls to the default message.
            private String errorMessage() {
                switch (resultCode) {
                    case -3:    //文件格式不支持
                        return "\u6682\u65f6\u4e0d\u652f\u6301\u8fd9\u79cd\u6587\u4ef6\u7c7b\u578b";
                    case -2:    //文件不存在
                        return "\u5bfc\u5165\u7684\u5185\u5bb9\u4e0d\u5b58\u5728\u6216\u4e0d\u662f\u4e00\u4e2a\u6587\u4ef6";
                    case -1:    //已经导入过了
                        return "\u8be5\u6587\u4ef6\u5df2\u7ecf\u5bfc\u5165\u8fc7";
                    default:    //压缩文件为空
                        return "\u538b\u7f29\u6587\u4ef6\u4e2d\u6ca1\u6709\u53ef\u8bfb\u5185\u5bb9";
                }
            }

            protected void dispatchResult(File[] files) {
                // Every failure path of extractFiles returns null, so this branch is where
                // failures reach the callback.
                if (files == null || files.length == 0) {
                    if (callback != null) {
                        callback.onFailure(errorMessage());
                    }
                } else if (files.length == 1) {
                    // A single file becomes one book. Its name comes from the original src name
                    // via EBookInfo.getReadableName, its path points at the extracted or direct
                    // file, and sourceName records src's name, which the duplicate check in
                    // extractFiles looks for.
                    File destFile = files[0];
                    LocalBookDao dao = LocalBookDao.getInstance();
                    String fileAbsName = destFile.getAbsolutePath();

                    LocalBook book = new LocalBook();
                    book.setName(EBookInfo.getReadableName(src.getName()));
                    book.setPath(fileAbsName);
                    book.setCreateTime(new Date(System.currentTimeMillis()));
                    book.setReadPosition(-1);
                    book.setParseState(2);
                    book.setSourceName(src.getName());
                    dao.saveBook(book);

                    if (callback != null) {
                        callback.onSuccess();
                    }
                } else {
                    // With a listener set, the files are handed over without being saved here, and
                    // callback is not called.
                    if (listener != null) {
                        listener.onFilesExtracted(files);
                    } else {
                        // Without a listener, each file becomes its own book named after the file
                        // without its extension. All of them share the archive name as sourceName
                        // and are saved in one saveBooks call.
                        String fileName = src.getName();
                        ArrayList<LocalBook> books = new ArrayList<>();
                        for (File file : files) {
                            LocalBook lb = new LocalBook();
                            lb.setName(getNameWithoutExtension(file));
                            lb.setPath(file.getAbsolutePath());
                            lb.setCreateTime(new Date(System.currentTimeMillis()));
                            lb.setReadPosition(-1);
                            lb.setParseState(2);
                            lb.setSourceName(fileName);
                            books.add(lb);
                        }
                        LocalBookDao dao = LocalBookDao.getInstance();
                        dao.saveBooks(books);
                        if (callback != null) {
                            callback.onSuccess();
                        }
                    }
                }
            }
        }.execute(src);
    }

    /**
     * Saves the given files on the calling thread, building the same records as the multi-file
     * branch of importFile. There is no duplicate check and no callback.
     */
    public void importFileBatch(List<File> files, String fileName) {
        ArrayList<LocalBook> books = new ArrayList<>();
        for (File file : files) {
            LocalBook lb = new LocalBook();
            lb.setName(getNameWithoutExtension(file));
            lb.setPath(file.getAbsolutePath());
            lb.setCreateTime(new Date(System.currentTimeMillis()));
            lb.setReadPosition(-1);
            lb.setParseState(2);
            lb.setSourceName(fileName);
            books.add(lb);
        }
        LocalBookDao dao = LocalBookDao.getInstance();
        dao.saveBooks(books);
    }

    /**
     * Imports plain files without extraction. If any file is already stored under its path, the
     * batch is aborted with -1 before anything is saved, so the import is all or nothing. An empty
     * list passes an empty list to saveBooks and still reports success.
     */
    public void importNewFiles(final List<File> list, final ImportCallback callback) {
        new AsyncTask<List<File>, Integer, Integer>() {
            @Override
            protected Integer doInBackground(List<File>... params) {
                return insertNewFiles(params);
            }

            @Override
            protected void onPostExecute(Integer code) {
                handleResult(code);
            }

            protected Integer insertNewFiles(List<File>... params) {
                List<File> list = params[0];
                LocalBookDao dao = LocalBookDao.getInstance();

                ArrayList<LocalBook> books = new ArrayList<LocalBook>();
                for (File file : list) {
                    if (dao.findBookByPath(file) != null) {
                        return -1;
                    }
                    // Unlike the records from importFile, these get no sourceName.
                    LocalBook book = new LocalBook();
                    book.setName(getNameWithoutExtension(file));
                    book.setPath(file.getAbsolutePath());
                    book.setCreateTime(new Date(System.currentTimeMillis()));
                    book.setReadPosition(-1);
                    book.setParseState(2);
                    books.add(book);
                }
                dao.saveBooks(books);
                return 0;
            }

            protected void handleResult(Integer code) {
                if (callback != null) {
                    if (code == 0) {
                        callback.onSuccess();
                    } else {
                        // Failure is reported with an empty message.
                        callback.onFailure("");
                    }
                }
            }
        }.execute(list);
    }

    /**
     * A null book returns at once, without any callback.
     */
    public void loadChapters(final LocalBook book, final LoadCallback callback) {
        if (book == null) {
            return;
        }
        cancelled = false;
        new AsyncTask<LocalBook, Integer, Integer>() {
            @Override
            protected Integer doInBackground(LocalBook... params) {
                return loadChaptersInBackground(params);
            }

            @Override
            protected void onPostExecute(Integer code) {
                handleResult(code);
            }

            protected Integer loadChaptersInBackground(LocalBook... params) {
                LocalBook book = params[0];
                File file = new File(book.getPath());
                LocalBookDao dao = LocalBookDao.getInstance();

                // A book that is neither partial nor empty is left as it is and reported through
                // onDone. A successful resume also keeps this code.
                int resultCode = RESULT_DONE;

                //上次只解析了一部分，从最后一章的末尾继续解析
                if (book.getParseState() == 1) {
                    // The resume point is the end of the last stored chapter. An oversized first
                    // parse drops its last, unfinished entry, so this offset lands on that entry's
                    // start. With no stored chapters it is 0.
                    long start = 0;
                    List<LocalBookChapter> chapters = dao.queryChapters(book.getId());
                    if (chapters != null && chapters.size() > 0) {
                        LocalBookChapter lastChapter = chapters.get(chapters.size() - 1);
                        start = lastChapter.getOffset() + lastChapter.getLength();
                    }
                    // parseTextChapters sets displayMode 0 for title chapters and 1 for bookmarks,
                    // so the resume continues with the same kind.
                    if (book.getDisplayMode() == 0) {
                        boolean success = parseTextFromOffset(file, dao, book, callback, start);
                        if (!success) {
                            resultCode = RESULT_ERROR;
                        }
                    } else {
                        boolean success = parseBookmarksFromOffset(file, dao, book, callback, start);
                        if (!success) {
                            resultCode = RESULT_ERROR;
                        }
                    }
                } else {
                    // Only a book with no chapters gets a first parse. A true result maps to
                    // RESULT_SUCCESS, which the handler treats as reparse.
                    if (book.getChapterCount() == 0) {
                        boolean reParse = parseTextChapters(file, dao, book, callback);
                        if (reParse) {
                            resultCode = RESULT_SUCCESS;
                        } else {
                            resultCode = RESULT_ERROR;
                        }
                    } else {
                        resultCode = RESULT_DONE;
                    }
                }
                return resultCode;
            }

            protected void handleResult(Integer code) {
                // A cancelled parse returns false and becomes RESULT_ERROR, but this check keeps
                // it from reaching onError, and nothing else is reported either.
                if (callback != null && !cancelled) {
                    switch (code) {
                        case RESULT_ERROR:
                            callback.onError("");
                            break;
                        case RESULT_REPARSE:
                            callback.onReparse();
                            break;
                        case RESULT_DONE:
                            callback.onDone();
                            break;
                    }
                }
            }
        }.execute(book);
    }

    /**
     * Continues title-based chapter parsing from byte offset startAt to the end of the file,
     * numbering new chapters from the book's current chapter count and decoding lines with the
     * charset stored on the book.
     */
    private boolean parseTextFromOffset(File file, LocalBookDao dao, LocalBook book, LoadCallback callback, long startAt) {
        List<LocalBookChapter> chapters = new ArrayList<LocalBookChapter>();
        RandomAccessLineReader reader = null;
        try {
            reader = new RandomAccessLineReader(file, "r");
            reader.seek(startAt);
            long lineNo = 0;
            // pointer keeps the start offset and never moves, so pointer == chapterStart holds
            // only while the first line is handled. chapterStart is the offset where the current
            // line began.
            long pointer = reader.getFilePointer();
            long start = 0;
            charset = book.getCharset();
            int index = book.getChapterCount();
            long chapterStart = pointer;
            boolean found = false;
            String line = "";
            while ((line = reader.readBufferedLine()) != null) {
                if (cancelled) {
                    return false;
                }
                // The line is turned back into bytes through ISO-8859-1, which maps chars 0 to 255
                // one to one, and then decoded with the book's charset. An unknown charset name
                // throws UnsupportedEncodingException and fails the parse.
                line = new String(line.getBytes("ISO-8859-1"), charset);
                lineNo++;
                //第一行非空内容作为章节标题
                if ((pointer == chapterStart || !found) && !TextUtils.isEmpty(line.trim())) {
                    LocalBookChapter chapter = new LocalBookChapter();
                    chapter.setOffset(chapterStart);
                    chapter.setTitle(line.trim());
                    chapter.setIndex(index++);
                    chapters.add(chapter);
                    found = true;
                    // start records the line number of the latest title, for the gap rule below.
                    start = lineNo;
                }

                if (found && pointer != chapterStart && matchesChapterTitle(line) && lineNo - start > 3) {
                    LocalBookChapter chapter = new LocalBookChapter();
                    chapter.setOffset(chapterStart);
                    chapter.setTitle(line.trim());
                    chapter.setIndex(index++);
                    chapters.add(chapter);
                    if (chapters.size() > 1) {
                        LocalBookChapter lastChapter = chapters.get(chapters.size() - 2);
                        // The previous chapter ends where this title line begins, so chapter
                        // lengths are byte spans that follow one another without gaps.
                        lastChapter.setLength(chapterStart - lastChapter.getOffset());
                    }
                    start = lineNo;
                }
                // This must come after both checks, so that they see the offset of the line just
                // read and not the next one.
                chapterStart = reader.getFilePointer();

                // At six pending chapters, the first five, all with lengths set, are inserted. The
                // sixth becomes the only entry and still gets its length from the next title or
                // from the file end.
                if (chapters.size() == chunkCount + 3) {
                    dao.insertChapters(book, chapters.subList(0, chunkCount + 2));
                    List<LocalBookChapter> tmpList = new ArrayList<LocalBookChapter>();
                    tmpList.add(chapters.get(chunkCount + 2));
                    chapters = tmpList;
                    callback.onPartialUpdate();
                }
            }
            // The last chapter runs to the end of the file. parseState 0 then marks the book as
            // fully parsed before the remaining chapters are inserted.
            if (chapters.size() > 0) {
                LocalBookChapter lastChapter = chapters.get(chapters.size() - 1);
                lastChapter.setLength(file.length() - lastChapter.getOffset());
            }
            book.setParseState(0);
            dao.insertChapters(book, chapters);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return false;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            CloseUtils.closeQuietly(reader);
        }
        // Cancellation and IO errors return false.
        return true;
    }

    /**
     * Bookmark counterpart of parseTextFromOffset. From startAt it cuts the file into runs of
     * lines titled from bookmark_auto_title with a 1-based number; lines are only counted, never
     * decoded.
     */
    private boolean parseBookmarksFromOffset(File file, LocalBookDao dao, LocalBook book, LoadCallback callback, long startAt) {
        List<LocalBookChapter> chapters = new ArrayList<LocalBookChapter>();
        RandomAccessLineReader reader = null;
        try {
            reader = new RandomAccessLineReader(file, "r");
            reader.seek(startAt);
            long pointer = reader.getFilePointer();
            charset = book.getCharset();
            int index = book.getChapterCount();
            long start = pointer;
            int count = 0;
            while (reader.readBufferedLine() != null) {
                if (cancelled) {
                    return false;
                }
                count++;
                // True only on the first line read, so a bookmark always opens at startAt, even if
                // that line is blank.
                if (pointer == start) {
                    LocalBookChapter chapter = new LocalBookChapter();
                    chapter.setOffset(start);
                    chapter.setTitle(ReaderApplication.getAppContext().getString(R.string.bookmark_auto_title, index + 1));
                    chapter.setIndex(index++);
                    chapters.add(chapter);
                }
                // The 130th counted line starts the next bookmark at its own offset, and count
                // restarts from zero. So the first bookmark holds 129 lines and each later one
                // 130.
                if (count >= linesPerChapter) {
                    LocalBookChapter chapter = new LocalBookChapter();
                    chapter.setOffset(start);
                    chapter.setTitle(ReaderApplication.getAppContext().getString(R.string.bookmark_auto_title, index + 1));
                    chapter.setIndex(index++);
                    chapters.add(chapter);
                    if (chapters.size() > 1) {
                        LocalBookChapter lastChapter = chapters.get(chapters.size() - 2);
                        lastChapter.setLength(start - lastChapter.getOffset());
                    }
                    count = 0;
                }
                start = reader.getFilePointer();

                // The same six-entry batching as in parseTextFromOffset.
                if (chapters.size() == chunkCount + 3) {
                    dao.insertChapters(book, chapters.subList(0, chunkCount + 2));
                    List<LocalBookChapter> tmpList = new ArrayList<LocalBookChapter>();
                    tmpList.add(chapters.get(chunkCount + 2));
                    chapters = tmpList;
                    callback.onPartialUpdate();
                }
            }
            if (chapters.size() > 0) {
                LocalBookChapter lastChapter = chapters.get(chapters.size() - 1);
                lastChapter.setLength(file.length() - lastChapter.getOffset());
            }
            book.setParseState(0);
            dao.insertChapters(book, chapters);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return false;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            CloseUtils.closeQuietly(reader);
        }
        return true;
    }

    /**
     * First parse of a book. It detects the charset, then builds title chapters and 130-line
     * bookmarks side by side in one pass, with indexes from 0. It stores one of the two lists
     * along with displayMode, parseState and charset, in a single insert at the end without
     * onPartialUpdate.
     */
    private boolean parseTextChapters(File file, LocalBookDao dao, LocalBook book, LoadCallback callback) {
        List<LocalBookChapter> chapters = new ArrayList<LocalBookChapter>();
        List<LocalBookChapter> bookmarks = new ArrayList<LocalBookChapter>();
        RandomAccessLineReader reader = null;
        try {
            long lineNo = 0;
            reader = new RandomAccessLineReader(file, "r");
            int count = 0;
            long pointer = reader.getFilePointer();
            long start = 0;
            // The detected name decodes every line and is saved on the book at the end.
            charset = detectFileCharset(file);
            reader.seek(0);
            boolean overSize = false;
            long chapterStart = pointer;
            boolean found = false;
            String line = "";
            while ((line = reader.readBufferedLine()) != null) {
                if (cancelled) {
                    // The false return ends the load; a cancelled load reports nothing.
                    return false;
                }
                // overSize is set after the line that crossed the limit, so the next line is read
                // but discarded here. The resume parse reads it again from the stored offsets.
                if (overSize) {
                    break;
                }
                line = new String(line.getBytes("ISO-8859-1"), charset);
                lineNo++;
                count++;
                //第一行非空内容同时作为章节和书签的开头
                if ((pointer == chapterStart || !found) && !TextUtils.isEmpty(line.trim())) {
                    LocalBookChapter chapter = new LocalBookChapter();
                    chapter.setOffset(chapterStart);
                    chapter.setTitle(line.trim());
                    chapter.setIndex(chapters.size());
                    chapters.add(chapter);
                    chapter = new LocalBookChapter();
                    chapter.setOffset(chapterStart);
                    chapter.setTitle(ReaderApplication.getAppContext().getString(R.string.bookmark_auto_title, bookmarks.size() + 1));
                    chapter.setIndex(bookmarks.size());
                    bookmarks.add(chapter);
                    found = true;
                    start = lineNo;
                }

                if (found && pointer != chapterStart && matchesChapterTitle(line) && lineNo - start > 3) {
                    LocalBookChapter chapter = new LocalBookChapter();
                    chapter.setOffset(chapterStart);
                    chapter.setTitle(line.trim());
                    chapter.setIndex(chapters.size());
                    chapters.add(chapter);
                    if (chapters.size() > 1) {
                        LocalBookChapter lastChapter = chapters.get(chapters.size() - 2);
                        lastChapter.setLength(chapterStart - lastChapter.getOffset());
                    }
                    start = lineNo;
                }

                // count runs from the first line read, blank lines included. The first bookmark
                // therefore spans up to 129 lines and later ones 130.
                if (count >= linesPerChapter) {
                    LocalBookChapter chapter = new LocalBookChapter();
                    chapter.setOffset(chapterStart);
                    chapter.setTitle(ReaderApplication.getAppContext().getString(R.string.bookmark_auto_title, bookmarks.size() + 1));
                    chapter.setIndex(bookmarks.size());
                    bookmarks.add(chapter);
                    if (bookmarks.size() > 1) {
                        LocalBookChapter lastChapter = bookmarks.get(bookmarks.size() - 2);
                        lastChapter.setLength(chapterStart - lastChapter.getOffset());
                    }
                    count = 0;
                }
                chapterStart = reader.getFilePointer();

                //大文件先只解析开头部分
                if (chapterStart >= 200000L) {
                    overSize = true;
                }
            }
            reader.close();
            // When parsing stopped early, the last chapter and the last bookmark have no length
            // yet, so both are dropped. The previous entry's offset plus length then equals the
            // dropped entry's offset, and that is where the resume starts.
            if (overSize) {
                if (chapters.size() > 0) {
                    chapters.remove(chapters.size() - 1);
                }
                if (bookmarks.size() > 0) {
                    bookmarks.remove(bookmarks.size() - 1);
                }
            } else {
                if (chapters.size() > 0) {
                    LocalBookChapter lastChapter = chapters.get(chapters.size() - 1);
                    lastChapter.setLength(file.length() - lastChapter.getOffset());
                }

                if (bookmarks.size() > 0) {
                    LocalBookChapter lastChapter = bookmarks.get(bookmarks.size() - 1);
                    lastChapter.setLength(file.length() - lastChapter.getOffset());
                }

                // For a complete parse, the average below uses the whole file size instead of the
                // stop offset.
                chapterStart = file.length();
            }

            //平均块字数超过设定值，采用书签模式
            if (chapters.size() <= 0 || chapterStart / chapters.size() >= chapterSizeLimit) {
                book.setDisplayMode(1);
                chapters = bookmarks;
            } else {
                book.setDisplayMode(0);
            }
            // The value 1 makes the next loadChapters call resume from the end of the last stored
            // entry.
            book.setParseState(overSize ? 1 : 0);
            book.setCharset(charset);
            dao.insertChapters(book, chapters);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return false;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            CloseUtils.closeQuietly(reader);
        }
        return true;
    }

    /**
     * find() accepts a match anywhere in the line, not only at its start.
     */
    private boolean matchesChapterTitle(String line) {
        return !TextUtils.isEmpty(line) && (Pattern.compile(chapterTitlePattern).matcher(line)).find();
    }

    /**
     * Cuts at the last dot only when it is not the first character: book.v2.txt gives book.v2,
     * while .txt and README stay as they are.
     */
    private String getNameWithoutExtension(File src) {
        String fileName = src.getName();
        int index = 0;
        if ((index = fileName.lastIndexOf(".")) > 0) {
            fileName = fileName.substring(0, index);
        }
        return fileName;
    }

    /**
     * Returns the first candidate from CharsetDetector. It returns UTF-8 when there is no
     * candidate or any exception is thrown.
     */
    public String detectFileCharset(File f) {
        String charset = "UTF-8";
        try {
            BufferedInputStream in = new BufferedInputStream(new FileInputStream(f));
            CharsetDetector cd = new CharsetDetector();
            String[] encoding = cd.detect(in);
            if (encoding != null && encoding.length > 0) {
                charset = encoding[0];
            }
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return charset;
    }

    /**
     * onPartialUpdate may be called from the worker thread during parsing. The other calls come
     * from onPostExecute.
     */
    public interface LoadCallback {
        /**
         * Called after each batch of chapters has been inserted during a resume parse.
         */
        void onPartialUpdate();

        /**
         * Called after a successful first parse, since RESULT_SUCCESS shares its value with
         * RESULT_REPARSE.
         */
        void onReparse();

        /**
         * loadChapters always passes an empty message.
         */
        void onError(String msg);

        /**
         * Called after a finished resume, or when the book already had chapters and nothing was
         * parsed.
         */
        void onDone();
    }

    public interface ImportCallback {
        void onSuccess();

        /**
         * importFile passes a message chosen by resultCode, and importNewFiles passes an empty
         * string.
         */
        void onFailure(String msg);
    }

    public interface OnFilesExtractedListener {
        /**
         * Called on the main thread with two or more files; importFile saves none of them itself.
         */
        void onFilesExtracted(File[] files);
    }
}
