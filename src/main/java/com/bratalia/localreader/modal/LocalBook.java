/*
 * Maps one row of the ORMLite table LocalBook. Several Java field names differ from their column
 * names: id is bid, path is bookPath, parseState is importStatus, displayMode is chapterType and
 * sourceName is gsrc. Queries must therefore use the column names. For most fields the Java
 * initializer and the column's defaultValue hold the same value. That way an object built in code
 * and a row inserted without that column agree.
 */
package com.bratalia.localreader.modal;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

/**
 * An imported text file. parseState: 0 fully split into chapters, 1 partly split (the next load
 * resumes), 2 imported and not yet split. displayMode: 0 chapters from title lines, 1 blocks of
 * lines. A negative readPosition means no saved page.
 */
@DatabaseTable(tableName = "LocalBook")
public class LocalBook {
    /**
     * The database assigns this when the row is created; until then it is 0. LocalBookChapter and
     * LocalBookMark point back to it through their own bid columns.
     */
    @DatabaseField(generatedId = true, columnName = "bid")
    private int id;
    @DatabaseField(columnName = "name", defaultValue = "")
    private String name = "";
    @DatabaseField(columnName = "bookPath", defaultValue = "")
    private String path = "";
    /**
     * No default here or in the column, so this stays null until setCreateTime is called.
     */
    @DatabaseField(columnName = "createTime")
    private Date createTime;
    @DatabaseField(columnName = "lastReadTime")
    private Date lastReadTime;
    /**
     * Read together with readPosition to find where reading stopped.
     */
    @DatabaseField(columnName = "chapterIndex", defaultValue = "0")
    private int chapterIndex = 0;
    @DatabaseField(columnName = "readPosition", defaultValue = "-1")
    private int readPosition = -1;
    @DatabaseField(columnName = "readPercent", defaultValue = "0")
    private double readPercent = 0;
    @DatabaseField(columnName = "chapterCount", defaultValue = "0")
    private int chapterCount = 0;
    /**
     * Holds a charset name used to decode the file. UTF-8 is used when none was stored.
     */
    @DatabaseField(columnName = "charset", defaultValue = "UTF-8")
    private String charset = "UTF-8";
    @DatabaseField(columnName = "isSecret", defaultValue = "false")
    private boolean isSecret = false;
    /**
     * Stored in the column importStatus.
     */
    @DatabaseField(columnName = "importStatus", defaultValue = "0")
    private int parseState = 0;
    /**
     * Stored in the column chapterType.
     */
    @DatabaseField(columnName = "chapterType", defaultValue = "0")
    private int displayMode = 0;
    /**
     * Stored in the column gsrc.
     */
    @DatabaseField(columnName = "gsrc", defaultValue = "")
    private String sourceName = "";

    /**
     * ORMLite builds rows through this no-argument constructor.
     */
    public LocalBook() {
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    public void setLastReadTime(Date lastReadTime) {
        this.lastReadTime = lastReadTime;
    }

    public int getChapterIndex() {
        return chapterIndex;
    }

    public void setChapterIndex(int chapterIndex) {
        this.chapterIndex = chapterIndex;
    }

    public int getReadPosition() {
        return readPosition;
    }

    public void setReadPosition(int readPosition) {
        this.readPosition = readPosition;
    }

    public void setReadPercent(double readPercent) {
        this.readPercent = readPercent;
    }

    public int getChapterCount() {
        return chapterCount;
    }

    public void setChapterCount(int chapterCount) {
        this.chapterCount = chapterCount;
    }

    public String getCharset() {
        return charset;
    }

    public void setCharset(String charset) {
        this.charset = charset;
    }

    public int getParseState() {
        return parseState;
    }

    public void setParseState(int parseState) {
        this.parseState = parseState;
    }

    public int getDisplayMode() {
        return displayMode;
    }

    public void setDisplayMode(int displayMode) {
        this.displayMode = displayMode;
    }

    public void setSourceName(String sourceName) {
        this.sourceName = sourceName;
    }

    /**
     * Takes every field of other, the same book read again from the database. A null other
     * changes nothing.
     */
    public void copyFrom(LocalBook other) {
        if (other == null) {
            return;
        }
        // The id is copied as well, so afterwards this object refers to the same row as other.
        id = other.id;
        name = other.name;
        path = other.path;
        // Only the references are copied, so both objects then share the same Date instances.
        createTime = other.createTime;
        lastReadTime = other.lastReadTime;
        chapterIndex = other.chapterIndex;
        readPosition = other.readPosition;
        readPercent = other.readPercent;
        chapterCount = other.chapterCount;
        charset = other.charset;
        isSecret = other.isSecret;
        parseState = other.parseState;
        displayMode = other.displayMode;
        sourceName = other.sourceName;
    }
}
