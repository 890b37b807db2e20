/*
 * Maps one row of the ORMLite table LocalBookChapter. Each row ties a byte range of a book's file
 * to that book through bid and to its place through cidx. The indexed bid column makes it fast to
 * fetch all chapters of one book. bookId and index can be set but have no getters here.
 */
package com.bratalia.localreader.modal;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * One chapter of a local book: a byte range [offset, offset + length) of the file.
 */
@DatabaseTable(tableName = "LocalBookChapter")
public class LocalBookChapter {
    /**
     * A generated row key, separate from the chapter's position in the book.
     */
    @DatabaseField(generatedId = true, columnName = "id")
    private int id;
    /**
     * Matches LocalBook's bid column. The index speeds up queries filtered by book.
     */
    @DatabaseField(columnName = "bid", index = true)
    private int bookId;
    @DatabaseField(columnName = "cidx")
    private int index;
    /**
     * Stored in the column startOffset. It is a long so that offsets past 2 GiB still fit.
     */
    @DatabaseField(columnName = "startOffset")
    private long offset;
    @DatabaseField(columnName = "length")
    private long length;
    @DatabaseField(columnName = "title", defaultValue = "")
    private String title = "";

    public LocalBookChapter() {
    }

    public void setBookId(int bookId) {
        this.bookId = bookId;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public long getOffset() {
        return offset;
    }

    public void setOffset(long offset) {
        this.offset = offset;
    }

    public long getLength() {
        return length;
    }

    public void setLength(long length) {
        this.length = length;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
