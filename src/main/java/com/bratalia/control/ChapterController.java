/*
 * Drives chapter navigation for an open book. It asks BookGetter for the book info and chapter
 * list, picks the chapter to show, and fetches that chapter's text while prefetching the next two.
 * The chapter list, book info and read record all live in AppGlobals.userInfo, so every lookup
 * here reads that shared state. open must run first to set the book and source, and results reach
 * the UI through the ContentListener given to setListener. Callbacks that arrive after release, or
 * that belong to an earlier source choice, are dropped by checking a cancelled flag and a serial
 * counter.
 */
package com.bratalia.control;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.widget.Toast;

import com.bratalia.AppGlobals;
import com.bratalia.R;
import com.bratalia.ReaderApplication;
import com.bratalia.activity.WapChapterListPopupWindow;
import com.bratalia.modal.Book;
import com.bratalia.modal.DBReadRecord;
import com.bratalia.view.SourceListDialog;
import com.utils.AppUtils;
import com.utils.Logger;

import java.util.LinkedHashMap;
import java.util.Map;

public class ChapterController implements WapChapterListPopupWindow.ChapterListListener, SourceListDialog.SourceSelectListener
{
    private static final String TAG = ChapterController.class.getSimpleName();

    private Context mContext = null;
    /**
     * Index into the current chapter list; it changes only after a range check in
     * loadChapterAndPrefetch, or in the book info callback.
     */
    private int mChapterIndex = 0;
    private String mBookId = null;
    private String mChapterUrl = null;
    private String mSid = null;
    private DBReadRecord mReadRecord = null;
    private ContentManager.ContentListener mListener = null;
    /**
     * Set to null once book info arrives; release and a source switch cancel it if it is still
     * running.
     */
    private AsyncTask mBookLoadTask = null;
    /**
     * Set while a background save of the chapter list runs, so that a second chapter pick does not
     * start an overlapping save.
     */
    private boolean mLoadingRecord = false;
    /**
     * Maps a chapter id to its running text fetch; prefetchChapter caps it at seven entries.
     */
    private LinkedHashMap<String, AsyncTask> mPendingTasks;
    /**
     * Once true, the text and book info callbacks ignore their results; nothing in this class sets
     * it back to false.
     */
    private boolean mCancelled = false;
    /**
     * Bumped on each source switch, while BookInfoCallback copies it at creation. For example, a
     * callback made at serial 2 is ignored once a switch moves the counter to 3.
     */
    private int mSourceSerial = 0;


    public ChapterController(Context context) 
    {
    	mContext = context;
    	// The read record is captured once here; if it is null, open logs an error and skips the
    	// chapter list refresh.
    	mReadRecord = AppGlobals.userInfo.getReadRecord();
        // The third argument makes the map access-ordered, so iteration starts at the least
        // recently used fetch, which prefetchChapter evicts first.
        mPendingTasks = new LinkedHashMap<>(0, 0.75f, true);
    }

    /**
     * Sets the book and source, then refreshes the chapter list with a visible indicator; url is
     * kept as the fallback address for that fetch.
     */
    public void open(String bookId, String sid, boolean reload, String url)
    {
		mBookId = bookId;
		mSid = sid;
		getChapterMeta(getCurrentChapterIndex());
		mChapterUrl = url;

		if(mListener != null)
			mListener.showToast(mContext.getString(R.string.progress_notify_update_chapterlist));

		if(mReadRecord == null)
			Logger.error(TAG, "reader record is null");
		else
			refreshChapterList(false, reload, true);
    }

    public boolean loadChapter(int chapterIndex) {
    	
        return loadChapter(chapterIndex, false);
    }

    private boolean loadChapter(int chapterIndex, boolean forceLoad)
    {
        return loadChapterAndPrefetch(chapterIndex, forceLoad, true);
    }

    /**
     * Returns true only when a text fetch for chapterIndex was started. A missing meta or a fetch
     * already pending for that chapter gives false, and an index out of range also leaves
     * mChapterIndex unchanged.
     */
    private boolean loadChapterAndPrefetch(int chapterIndex, boolean forceLoad, boolean needPrefetch)
    {
        boolean loadRes = false;
        if(getChapterList() == null)
            return loadRes;

        if(chapterIndex < 0)
        {
            showToast(mContext.getString(R.string.message_no_more_previous_page));
        }
        else if(chapterIndex >= getChapterList().mChapters.size())
        {
            // Going past the last chapter starts a silent refresh, since new chapters may exist,
            // and opens the end page.
            refreshChapterList(true, false, false);
            showToast(mContext.getString(R.string.message_no_more_next_page));
            if (mListener != null)
                mListener.onBookOpened();
        }
        else
        {
            mChapterIndex = chapterIndex;
            Book.ChapterMeta meta = getChapterMeta(mChapterIndex);

            if(meta == null)
            {
                Logger.error(TAG, "no chapter meta, chapter index=" + mChapterIndex);
            }
            else
            {

                if (mListener != null) {
                    mListener.onChapterMetaLoaded(meta);
                }

                // The read position is recorded before the text is requested, so it is saved even
                // if the fetch later fails.
                mReadRecord.updateChapter(mChapterIndex, meta.id, meta.title, meta.getSite());

                // A read mode of 1 is passed to the text fetch as the bought flag.
                boolean bought = mReadRecord.getReadMode() == 1;

                loadRes = prefetchChapter(mChapterIndex, bought, forceLoad);

                // preload the next two chapters
                if (needPrefetch) {

                    // These calls quietly do nothing when the index has no meta or is already
                    // pending; at the last chapter, for example, neither starts a fetch.
                    prefetchChapter(mChapterIndex + 1, bought, false);

                    prefetchChapter(mChapterIndex + 2, bought, false);
                }

            }
        }

        return loadRes;
    }

    public boolean nextChapter() {

        return loadChapter(mChapterIndex + 1);
    }

    public boolean previousChapter() {
    	
        return loadChapter(mChapterIndex - 1);
    }

    /**
     * forceRead reaches BookGetter as forceLoad. The call returns false if a fetch for this
     * chapter is still pending.
     */
    public boolean reloadCurrent(boolean forceRead)
    {
    	if(mListener != null)
    		mListener.showLoading();

    	final boolean rs = loadChapter(mChapterIndex, forceRead);
    	return rs;
    }
    
    public int getChapterCount()
    {
        Book.ChapterList chapterList = getChapterList();
        return (chapterList != null) ? chapterList.size() : 0;
    }

    public int getCurrentChapterIndex() {

        return mChapterIndex;
    }


    public void setListener(ContentManager.ContentListener listener) {

        this.mListener = listener;
    }

    public Book.ChapterMeta getCurrentChapterMeta()
    {
        return getChapterMeta(mChapterIndex);
    }

    private String getCurrentChapterId()
    {
        Book.ChapterMeta meta = getCurrentChapterMeta();
        return (meta != null) ? meta.id : null;
    }

    /**
     * Cancels the book info task, then copies a book-meta read mode of 1 into the read record when
     * the two differ. Finally it marks the controller cancelled, so pending callbacks stop
     * reaching the listener.
     */
    public void release()
    {
        if (!AppUtils.isTaskFinished(mBookLoadTask))
            mBookLoadTask.cancel(true);

        if (AppGlobals.userInfo.getBookMeta() != null && AppGlobals.userInfo.getReadRecord() != null) {
            int forceReadMode = AppGlobals.userInfo.getBookMeta().getReadMode();
            int currReadMode = AppGlobals.userInfo.getReadRecord().getReadMode();

            if (forceReadMode == 1
                    && forceReadMode != currReadMode) {

                Logger.info(TAG, "Read mode changed as reading, curr="+currReadMode+
                        ", force="+forceReadMode);

                AppGlobals.userInfo.getReadRecord().updateReadMode(forceReadMode);
            }
        }

        mCancelled = true;
    }
    
    //选择某一章节加载
	@Override
	public void onChapterSelected(String chapterIndex, SourceListDialog.ChapterRef chapter) {
		// A non-numeric index throws NumberFormatException; the catch logs it, and the pick is
		// ignored.
		try
		{
			final int index = Integer.parseInt(chapterIndex);
			Book.ChapterMeta meta = getChapterMeta(index);
			if(meta != null)
			{
				// The chosen ref's url and cid overwrite the stored meta, so both the fetch below
				// and the later save use the picked chapter.
				meta.url = chapter.getChapterUrl();
				meta.id = chapter.getCid();
				// The page is reset to 0 so the chapter opens at its start, and prefetching is
				// turned off for this jump.
				mReadRecord.updatePage(0);
				loadChapterAndPrefetch(index, false, false);
				
				final String bookId = mBookId;
	            final Book.ChapterList chapterList = getChapterList();
	            
	            if(!mLoadingRecord)
	            {
	            	AppUtils.executeRunnable(new Runnable()
	            		{
	            			@Override
	            			public void run() 
	            			{
	            	            mLoadingRecord = true;
	            	            BookGetter.getInstance().saveChapterList(bookId, chapterList);
	            	            mLoadingRecord = false;                  	            
	            			}
	            		});
	            }
            	
			}
		}
		catch(Exception e)
		{
			Logger.debug(TAG, e);
		}

	}
    
    //选择了某一源
	@Override
	public void onSourceSelected(SourceListDialog.BookSource source)
	{
		try
		{
			if (source != null)
			{
				Book.BookInfo bookInfo = getBookInfo();
				if (bookInfo != null && bookInfo.mChapterList != null)
				{
					String newSid = bookInfo.mChapterList.getSid();
					if (!TextUtils.isEmpty(newSid) && newSid.equals(source.getSid()))
						return;
				}

				AppUtils.cancelTask(mBookLoadTask);
				// Cancelling and bumping the serial before the refresh means only the new source's
				// reply is applied.
				mSourceSerial++;

				if (mReadRecord !=  null)
				{
					mSid = source.getSid();
					mChapterUrl = source.getUrl();

					if(mListener != null)
						mListener.showLoading();

					String bookId = mReadRecord.getId();

					// The book's cache job is deleted before the list is refetched for the new
					// source.
					CacheJobManager.getInstance().deleteJob(bookId);
					refreshChapterList(true, true, true);
				} 
			}			
		}
		catch (Exception e)
    	{
    		e.printStackTrace();
    	}
	}
    @Override
    public void onChapterSelected(int idx) 
    {
        Logger.info(TAG, "onChapterChosen("+idx+")");

        // Picking the chapter that is already current does nothing.
        if(mChapterIndex != idx)
            loadChapter(idx);
    }
    
    @Override
	public void onRefresh(boolean silent) {
	   refreshChapterList(silent, false, false);
		
	}


	/**
	 * isSilent and isSourceChange go to BookGetter. showInd becomes the callback's showError flag,
	 * which decides whether success loads the chapter text and whether errors reach the listener.
	 */
	private void refreshChapterList(boolean isSilent, boolean isSourceChange, boolean showInd)
	{

		BookInfoCallback callback = new BookInfoCallback(showInd);

		// Only the plain silent refresh, used by the past-last-chapter path and by
		// onRefresh(true), fetches from the current chapter's url. With no current meta it returns
		// without fetching.
		if(isSilent && !isSourceChange && !showInd)
		{
		    Book.ChapterMeta meta = getChapterMeta(getCurrentChapterIndex());
		    if (meta == null)
		        return;

		    mChapterUrl = meta.getUrl();
			showToast("正在更新目录...");
		}

		BookGetter.getInstance().fetchBookInfoAsync(mBookId, mSid, mChapterUrl, isSilent, isSourceChange, true, callback);
	}

    private Book.BookInfo getBookInfo()
    {
        return AppGlobals.userInfo.getBookInfo();
    }

    /**
     * Applies the fetched book info and picks the chapter to resume at.
     */
    class BookInfoCallback implements BookGetter.ResultCallback<Book.BookInfo>
    {

        private boolean showError = true;

        private final int serial = mSourceSerial;

        public BookInfoCallback(boolean showIndicator) {
            showError = showIndicator;
        }

    	@Override
    	public void onError(int err)
    	{
            Logger.debug(TAG, "BookInfoCallback failed, err="+err);
    		// Without the indicator, a failure goes no further than the debug log.
    		if(!mCancelled && showError && serial == mSourceSerial)
                mListener.onChapterContentLoaded(null, err);

    	}

    	@Override
    	public void onSuccess(Book.BookInfo content, boolean fromCache, int err) 
    	{
    		if(!mCancelled && serial == mSourceSerial)
    		{
    	    	AppGlobals.userInfo.updateBookInfo(content);


    		    if(content.isChapterListEmpty())
    		    {
    		        onError(err);
    		        return;
    		    }

    		    if(showError && err != 0)
    			{
    				Toast.makeText(mContext.getApplicationContext(), mContext.getString(R.string.err_load_newest), Toast.LENGTH_SHORT).show();
    			}

    		    // The resume index is the read record's chapter index, or 0 when that index is -1.
    		    int realChapterIndex = mReadRecord.getCidx() != -1 ? mReadRecord.getCidx() : 0;

    		    // A reading chapter from a fresh, non-cached reply wins, and it is reset to -1 so
    		    // it applies only once. Otherwise an index past the end is clamped: a saved 120
    		    // with 100 chapters becomes 99.
    		    if(content.mChapterList.getReadingChn() != -1 && !fromCache)
                {
                    realChapterIndex = content.mChapterList.getReadingChn();
                    content.mChapterList.setReadChn(-1);
                    Logger.info(TAG, "change chapter idx:" + realChapterIndex);
                }
    		    else if(realChapterIndex >= getChapterCount())
                {
                    realChapterIndex = getChapterCount() - 1;
                    Logger.info(TAG, "chapter idx roll back");
                }
    		    else
                    Logger.info(TAG, "chapter need not change");
    		    
    		    mBookLoadTask = null;

                if(mListener != null)
    		        mListener.onBookInfoLoaded(content, fromCache);

                // With the indicator on, a false result from loadChapter is reported as error 6; a
                // silent refresh only moves the index and loads no text.
                if(showError)
                {
                    if(!loadChapter(realChapterIndex))
                        onError(6);
                } else
                    mChapterIndex = realChapterIndex;

    			
    			// A book not yet on the shelf is added in area 1, and a toast appears if that add
    			// fails.
    			boolean onShelf = BookshelfController.getInstance().isOnShelf(content.mBookMeta.getId());
                boolean added = false;

                if(!onShelf)
    				added = BookshelfController.getInstance().addToShelfInArea(content.mBookMeta.getId(), 1);

                if(!added && !onShelf)
                	Toast.makeText(ReaderApplication.getAppContext(), R.string.err_bookshelf_is_full, Toast.LENGTH_SHORT).show();
    		}
    	}


    }

    private Book.ChapterList getChapterList()
    {
        return AppGlobals.userInfo.getChapterList();
    }

    private Book.ChapterMeta getChapterMeta(int index)
    {
        Book.ChapterList chapters = getChapterList();
        return (chapters != null) ? chapters.getChapter(index) : null;
    }

	private void showToast(final String message)
	{
		if(mListener == null)
			Toast.makeText(mContext.getApplicationContext(), message, Toast.LENGTH_SHORT).show();
		else
	        Toast.makeText(mContext.getApplicationContext(), message, Toast.LENGTH_SHORT).show();
	}

	/**
	 * The chapter id given at creation both clears the pending entry and decides whether the text
	 * is shown.
	 */
	class ContentCallback implements BookGetter.ChapterListCallback {

		private String chapterId;
		
		ContentCallback(String cid) {
			this.chapterId = cid;
		}
		@Override
		public void onSuccess(String content, boolean fromCache, boolean fromLocal) {

			if (!mCancelled) {
				
				mPendingTasks.remove(chapterId);
				Logger.debug(TAG, "get content success:" + chapterId);

				// Text for any chapter other than the current one is a prefetch and is only
				// logged.
				if (!chapterId.equals(getCurrentChapterId())) {
					Logger.info(TAG, "download :" + chapterId);
                }
				else if(mListener != null) {
                    Book.ChapterContent chapterContent = new Book.ChapterContent();
                    Book.ChapterMeta meta = getChapterMeta(mChapterIndex);
                    if (meta != null) {
                        chapterContent.mUrl = meta.getUrl();
                        chapterContent.mTitle = meta.title;
                    }
                    chapterContent.mCid = chapterId;
                    chapterContent.mContent = content;
                    chapterContent.mType = fromLocal ? 0 : 1;
                    mListener.onChapterContentLoaded(chapterContent, 0);
				}
			}
		}

		@Override
		public void onError(int errCode) {

            if(!mCancelled) {
                // A failure is never passed on with code 0.
                if (0 == errCode)
                    errCode = 6;

                mPendingTasks.remove(chapterId);
                Logger.error(TAG, "Get content failed, error:" + errCode + ". cid:" + chapterId);
                // Only the current chapter's failure reaches the listener; failed prefetches are
                // just removed from the pending map.
                if (chapterId.equals(getCurrentChapterId()))
                    mListener.onChapterContentLoaded(null, errCode);
            }
		}

        @Override
        public void onProgress(int percentage) {

        }
    }
	
	/**
	 * Starts a fetch unless the meta is missing or the same chapter id is already pending, and
	 * returns whether a fetch was started.
	 */
	private boolean prefetchChapter(int idx, boolean bought, boolean forceLoad)
	{
        boolean res = false;

        Book.ChapterMeta meta = getChapterMeta(idx);
        if(meta != null && mPendingTasks.get(meta.id) == null)
        {
            // drop the least recently used task when the queue is full
            if(mPendingTasks.size() >= 7)
            {
                // With seven fetches pending, the oldest is cancelled and removed, so after the
                // put below the map again holds seven.
                Map.Entry<String, AsyncTask> entry = mPendingTasks.entrySet().iterator().next();
                entry.getValue().cancel(true);
                mPendingTasks.remove(entry.getKey());
            }

            AsyncTask task = BookGetter.getInstance().asyncGetChapterText(mBookId, meta.id, meta.getUrl(), bought, forceLoad,
                    new ContentCallback(meta.id));

            mPendingTasks.put(meta.id, task);
            res = true;
        }

        return res;
    }

    public void updatePage(int page)
    {
        mReadRecord.updatePage(page);
    }
}
