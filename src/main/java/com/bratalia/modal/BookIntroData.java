package com.bratalia.modal;

import com.bratalia.view.SourceListDialog;

import java.util.ArrayList;

/**
 * What the book intro page shows: the meta, the filter state, the likes, the sources and the
 * e-books of a book. mFilterType -1 marks data built from the local meta alone.
 */
public class BookIntroData {
	public DBBookMeta mBookMeta = null;
	public boolean mIsFilter = false;
	public int mFilterType = 0;
	public int mLikeNum = 0;
	public boolean mIsLiked = false;
	public ArrayList<SourceListDialog.BookSource> mSources = null;
	public int mEBookTotal = 0;
	public ArrayList<EBookInfo> mEBooks = null;
}
