/*
 * Maps one row of the ORMLite table LocalBookMark. Each bookmark points to its book through the
 * indexed bid column and to its place through a chapter index plus an offset. It also keeps a
 * saved text snippet, a creation time and a progress fraction, so a bookmark list can be shown
 * without reading the book file.
 */
package com.bratalia.localreader.modal;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

/**
 * A bookmark in a local book: a char offset inside a chapter, a snippet of the text there, when it
 * was made and how far into the book it is (0..1).
 */
@DatabaseTable(tableName = "LocalBookMark")
public class LocalBookMark {
    /**
     * Generated by the database on insert and 0 before then. The getter exposes it so a specific
     * bookmark row can be found later.
     */
    @DatabaseField(generatedId = true, columnName = "id")
    private int id;
    /**
     * Matches LocalBook's bid column. The index speeds up loading all bookmarks of one book.
     */
    @DatabaseField(columnName = "bid", index = true)
    private int bookId;
    @DatabaseField(columnName = "chapterIndex")
    private int chapterIndex;
    /**
     * The Java field is offset but the column is named position.
     */
    @DatabaseField(columnName = "position")
    private long offset;
    @DatabaseField(columnName = "content", defaultValue = "")
    private String content = "";
    /**
     * No default, so this is null until setTimestamp is called.
     */
    @DatabaseField(columnName = "timestamp")
    private Date timestamp;
    /**
     * A fraction of the whole book from 0 to 1, not a percentage.
     */
    @DatabaseField(columnName = "progress")
    private double progress;

    public LocalBookMark() {
    }

    public int getId() {
        return id;
    }

    public void setBookId(int bookId) {
        this.bookId = bookId;
    }

    public int getChapterIndex() {
        return chapterIndex;
    }

    public void setChapterIndex(int chapterIndex) {
        this.chapterIndex = chapterIndex;
    }

    public long getOffset() {
        return offset;
    }

    public void setOffset(long offset) {
        this.offset = offset;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Date timestamp) {
        this.timestamp = timestamp;
    }

    public double getProgress() {
        return progress;
    }

    public void setProgress(double progress) {
        this.progress = progress;
    }
}
