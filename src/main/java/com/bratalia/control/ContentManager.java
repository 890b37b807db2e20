/*
 * Drives chapter navigation for a reader screen: it loads a book's chapter list, picks the chapter
 * to show, fetches chapter content in the background and reports each step to a ContentListener.
 * Book info and the chapter list are read through AppGlobals.userInfo, and the reading position is
 * written to the shared DBReadRecord. BookInfoCallback handles list results and calls goChapter on
 * the user path. goChapter records the position and starts content tasks, whose
 * ChapterContentCallback passes a result on only while it matches the current chapter. release
 * cancels what is still running.
 */
package com.bratalia.control;

import android.content.Context;
import android.os.AsyncTask;
import android.view.View;
import android.widget.Toast;

import com.bratalia.AppGlobals;
import com.bratalia.R;
import com.bratalia.activity.ChapterListPopupWindow;
import com.bratalia.activity.ContentActivity;
import com.bratalia.dialog.MessageDialog;
import com.bratalia.modal.Book;
import com.bratalia.modal.Book.BookInfo;
import com.bratalia.modal.Book.ChapterContent;
import com.bratalia.modal.Book.ChapterList;
import com.bratalia.modal.Book.ChapterMeta;
import com.bratalia.modal.DBReadRecord;
import com.bratalia.view.SourceListDialog;
import com.utils.AppUtils;
import com.utils.config.ReaderSettings;
import com.utils.Logger;

import java.util.LinkedHashMap;
import java.util.Map;

public class ContentManager implements ChapterListPopupWindow.OnChapterChosenListener,
		ChapterListPopupWindow.OnChapterListChangeListener, SourceListDialog.SourceSelectListener {
	private static final String TAG = "ContentManager";
	Context context = null;
	/**
	 * Index of the chapter on screen; finished content tasks are compared against its chapter id.
	 */
	int chapterIndex = 0;
	private String bookId = null;
	private DBReadRecord readRecord = null;
	ContentListener view = null;
	private boolean released = false;
	/**
	 * Set while a background chapter-list save runs, guarded by this object's monitor.
	 */
	private boolean chapterSwitching = false;
	/**
	 * Latest book-info or chapter-list request; refreshNewestChapters, onSourceSelected and
	 * release cancel it.
	 */
	private AsyncTask<?, ?, ?> pendingTask = null;
	/**
	 * Running content tasks keyed by chapter id, so one chapter is never fetched twice at once.
	 */
	private LinkedHashMap<String, AsyncTask<?, ?, ?>> contentTasks;

	public interface ContentListener {
		public void onBookInfoLoaded(BookInfo bookInfo, boolean fromDisk);

		public void onChapterContentLoaded(Book.ChapterContent content, int err);

		public void onChapterMetaLoaded(Book.ChapterMeta meta);

		public void showToastText(String msg);

		public void showToast(String msg);

		public void showLoading();

		public void hideLoading();

		public void onBookOpened();
	}
	
	public ContentManager(Context ctx) {
		this.context = ctx;
		// The true flag orders entries by access, so the first entry is the least recently put or
		// read; cacheChapter evicts from that end.
		contentTasks = new LinkedHashMap<String, AsyncTask<?, ?, ?>>(0, 0.75f, true);
		readRecord = AppGlobals.userInfo.getReadRecord();
	}

	/**
	 * userRequested true means the user is waiting: errors reach the view and success opens the
	 * target chapter. False only updates chapterIndex quietly.
	 */
	class BookInfoCallback implements BookGetter.ResultCallback<BookInfo> {
		private boolean userRequested = true;

		public BookInfoCallback(boolean userRequested) {
			this.userRequested = userRequested;
		}

		@Override
		public void onError(int err) {
			Logger.e(TAG, "BookInfoCallback failed, err=" + err);
			// A failed local load falls back to the online list. Local mode is switched off before
			// the retry, so a second failure takes the other branches instead of looping.
			if (readRecord.isLocalMode()) {
				Logger.e(TAG, "Offline chapter list has lost, request web chapter list");
				showMessage(context.getString(R.string.in_local_mode_fail));
				readRecord.updateLocalMode(false);
				pendingTask = BookGetter.getInstance().getRecordBookInfoAsync(readRecord, getBookInfo(), new BookInfoCallback(true));
			} else if (userRequested) {
				view.onChapterContentLoaded(null, err);
			}
		}

		@Override
		public void onSuccess(BookInfo info, boolean fromDisk, int err) {
			// update last info
			AppGlobals.userInfo.updateBookInfo(info);

			if (info.isChapterListEmpty()) {
				// chapter list is empty, this is a big error
				onError(err);
			} else {
				if (userRequested && err != 0) {
					showMessage(context.getString(R.string.err_load_newest));
				}
				// Target is the record's index unless it is -1. A reading chapter sent with a
				// fresh result overrides it; otherwise it is clamped to the last chapter. Example:
				// record index 120 with 100 chapters gives 99.
				int targetIndex = 0;
				if (readRecord.getCidx() != -1) {
					targetIndex = readRecord.getCidx();
				}
				if (info.mChapterList.getReadingChn() != -1 && !fromDisk) { // force
																			// switch
																			// chapter
					targetIndex = info.mChapterList.getReadingChn();
					// Cleared so the server's jump is applied only once.
					info.mChapterList.setReadChn(-1); // clear it
					Logger.d(TAG, "change chapter idx:" + targetIndex);
				} else if (targetIndex >= getChapterCount()) {
					// getChapterCount reads the list held by AppGlobals.userInfo, not the one in
					// info.
					targetIndex = getChapterCount() - 1;
					Logger.d(TAG, "chapter idx roll back");
				} else {
					Logger.d(TAG, "chapter need not change");
				}
				pendingTask = null;
				if (view != null) {
					view.onBookInfoLoaded(info, fromDisk);
					if (userRequested) {
						view.showToast(context.getString(R.string.progress_notify_get_content));
					}
				}
				if (userRequested) {
					goChapter(targetIndex);
				} else { // no userRequestd, only update chapter idx, don't show / notify anything
					chapterIndex = targetIndex;
				}
			}
		}
	}

	/**
	 * The progress toast is shown before the record check, so with no read record it appears but
	 * nothing is requested.
	 */
	public void loadChapterList(String bookId) {
		this.bookId = bookId;
		if (view != null) {
			view.showToast(context.getString(R.string.progress_notify_update_chapterlist));
		}
		if (readRecord == null) {
			Logger.w(TAG, "reader record is null");
			return;
		}
		BookInfoCallback callback = new BookInfoCallback(true);
		// Local mode loads by book id alone; online mode sends the record and current book info.
		if (readRecord.isLocalMode()) {
			pendingTask = BookGetter.getInstance().loadLocalBookAsync(bookId, callback);
		} else {
			pendingTask = BookGetter.getInstance().getRecordBookInfoAsync(readRecord, getBookInfo(), callback);
		}
	}

	/**
	 * goChapter handles out-of-range indexes: before the first chapter it shows a message, and
	 * past the last one it refreshes or offers update mode.
	 */
	public boolean nextChapter() {
		return this.goChapter(chapterIndex + 1);
	}

	public boolean previousChapter() {
		return this.goChapter(chapterIndex - 1);
	}

	public boolean reloadCurrentChapter() {
		return this.goChapter(chapterIndex);
	}

	public int getChapterCount() {
		ChapterList chapters = getChapterList();
		return chapters != null ? chapters.size() : 0;
	}

	public int getChapterIndex() {
		return chapterIndex;
	}

	public void setView(ContentListener view) {
		this.view = view;
	}

	public ChapterMeta getCurrentChapterMeta() {
		return getChapterMeta(chapterIndex);
	}

	public void setReadPage(int np) {
		readRecord.updatePage(np);
	}

	/**
	 * Cancels the pending list request if it is still running and each content task not yet
	 * cancelled, then empties the map and marks the instance released.
	 */
	public void release() {
		if (!AppUtils.isTaskFinished(pendingTask)) {
			pendingTask.cancel(true);
		}
		for (Map.Entry<String, AsyncTask<?, ?, ?>> task : contentTasks.entrySet()) {
			if (task.getValue() != null && !task.getValue().isCancelled()) {
				task.getValue().cancel(true);
			}
		}
		contentTasks.clear();
		released = true;
	}

	/**
	 * DEFAULT opens a chapter normally, CACHE_MORE marks a prefetch, and CHANGE_SOURCE reloads
	 * after a new source is picked, toasting on success.
	 */
	enum ChapterLoadMode {
		DEFAULT, CACHE_MORE, CHANGE_SOURCE
	}

	/**
	 * It removes its map entry on both success and error. It reports only if its chapter id still
	 * matches the current chapter, so prefetched or outdated results are not shown.
	 */
	private class ChapterContentCallback implements
			BookGetter.ResultCallback<Book.ChapterContent> {
		private String cid = "";
		private ChapterLoadMode loadMode;

		public ChapterContentCallback(String cid, ChapterLoadMode caller) {
			this.cid = cid;
			this.loadMode = caller;
		}

		@Override
		public void onError(int err) {
			contentTasks.remove(cid);
			Logger.w(TAG, "Get content failed, error:" + err + ". cid:" + cid
					+ " err:" + err);

			if (cid.equals(getChapterId(chapterIndex))) {
				view.onChapterContentLoaded(null, err);
			}
		}

		@Override
		public void onSuccess(ChapterContent content, boolean fromDisk, int err) {
			contentTasks.remove(cid);
			Logger.e(TAG, "get content success:" + cid);
			if (!cid.equals(getChapterId(chapterIndex))) {
				Logger.d(TAG, "download :" + cid);
			} else {
				if (view != null) {
					ChapterMeta meta = getChapterMeta(chapterIndex);
					if (meta != null) {
						// The title comes from the list's meta, not from the fetched content.
						content.mTitle = meta.title;
					}
					content.mCid = cid;
					if (loadMode == ChapterLoadMode.CHANGE_SOURCE) {
						view.showToastText(context.getString(R.string.message_change_source_success));
					}
					view.onChapterContentLoaded(content, 0);
				}
			}
		}
	}

	/**
	 * Starts a content task unless the chapter has no meta or a task for its id is already mapped.
	 * At five tasks the least recently used one is cancelled and dropped first, so no more than
	 * five are kept.
	 */
	private void cacheChapter(int index, ChapterLoadMode loadMode) {
		ChapterMeta meta = getChapterMeta(index);
		if (meta != null
				&& contentTasks.get(meta.id) == null) {
			if (contentTasks.size() >= 5) {
				Map.Entry<String, AsyncTask<?, ?, ?>> it = contentTasks.entrySet().iterator().next();
				it.getValue().cancel(true);
				contentTasks.remove(it.getKey());
			}
			AsyncTask<?, ?, ?> task = BookGetter.getInstance().asyncGetChapterContent(bookId,
					meta.id, index, new ChapterContentCallback(meta.id, loadMode));
			contentTasks.put(meta.id, task);
		}
	}

	/**
	 * Confirming turns local mode off and points the record at the next index with empty id, title
	 * and site. It then casts context to ContentActivity, so it must be one.
	 */
	private void showUpdateModeDialog() {
		MessageDialog dialog = new MessageDialog(context);
		dialog.setMessage("本地缓存已经阅读完，是否进入追新模式继续阅读？");
		dialog.setTitle("提示");
		dialog.setPositiveButton(context.getString(R.string.confirm), new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				readRecord.updateLocalMode(false);
				readRecord.updateChapter(chapterIndex + 1, "", "", "");
				showMessage(context.getString(R.string.in_update_mode));
				((ContentActivity)context).showShareDialog();
			}

		});
		dialog.setNegativeButton(context.getString(R.string.cancel), null);
		dialog.show();
	}

	public boolean goChapter(int chapterIdx) {
		return goChapterWithMode(chapterIdx, ChapterLoadMode.DEFAULT);
	}
	
	/**
	 * Returns true only when the chapter was opened; out-of-range indexes leave chapterIndex
	 * unchanged. On success it notifies the meta, saves the position to the record, then fetches
	 * content in read mode 0. Other modes report null content with code 0 at once.
	 */
	public boolean goChapterWithMode(int chapterIdx, ChapterLoadMode loadMode) {
		Logger.e(TAG,
				String.format(ReaderSettings.displayLocale, "goChapter(%d)",
						chapterIdx));
		if (getChapterList() == null) {
			return false;
		}

		if (chapterIdx < 0) { // to be head
			showMessage(context.getString(R.string.message_no_more_previous_page));
			return false;
		} else if (chapterIdx >= getChapterList().mChapters.size()) {
			if (!readRecord.isLocalMode()) {
				refreshNewestChapters();
			} else { // no more to read
				showUpdateModeDialog();
			}
			return false;
		}

		chapterIndex = chapterIdx;

		ChapterMeta meta = getChapterMeta(chapterIndex);
		if (meta != null) {
			if (view != null) {
				view.onChapterMetaLoaded(meta);
			}

			readRecord.updateChapter(chapterIndex, meta.id, meta.title,
					meta.getSite());
			if (readRecord.getReadMode() == 0) {
				cacheChapter(chapterIndex, loadMode);

				// Online normal loads also prefetch the next four chapters, five tasks in all,
				// matching the map's limit. Example: opening 7 queues 7 through 11; an index whose
				// meta is null is skipped.
				if (!readRecord.isLocalMode() && loadMode != ChapterLoadMode.CHANGE_SOURCE) {
					cacheChapter(chapterIndex + 1, ChapterLoadMode.CACHE_MORE);
					cacheChapter(chapterIndex + 2, ChapterLoadMode.CACHE_MORE);
					cacheChapter(chapterIndex + 3, ChapterLoadMode.CACHE_MORE);
					cacheChapter(chapterIndex + 4, ChapterLoadMode.CACHE_MORE);
				}
			} else {
				view.onChapterContentLoaded(null, 0);
			}
			return true;
		}

		return false;
	}

	private BookInfo getBookInfo() {
		return AppGlobals.userInfo.getBookInfo();
	}

	private ChapterList getChapterList() {
		return AppGlobals.userInfo.getChapterList();
	}

	/**
	 * Returns null while no chapter list is loaded.
	 */
	private ChapterMeta getChapterMeta(int i) {
		ChapterList chapts = getChapterList();
		return chapts != null ? chapts.getChapter(i) : null;
	}

	private String getChapterId(int i) {
		ChapterMeta meta = getChapterMeta(i);
		return meta != null ? meta.id : null;
	}

	/**
	 * Without a listener it falls back to a short Toast on the application context.
	 */
	private void showMessage(String msg) {
		if (view == null) {
			Toast.makeText(context.getApplicationContext(), msg,
					Toast.LENGTH_SHORT).show();
		} else {
			view.showToastText(msg);
		}
	}

	/**
	 * Switches one chapter to another source. chapterId is parsed as the chapter index, and the
	 * meta's url and id are replaced with the chosen reference before reloading from page 0. A
	 * non-numeric id throws NumberFormatException, which is only logged.
	 */
	@Override
	public void onChapterSelected(String chapterId, SourceListDialog.ChapterRef ref) {
		try {
			int chapterIndex = Integer.parseInt(chapterId);
			ChapterMeta meta = getChapterMeta(chapterIndex);
			if (meta != null) {
				meta.url = ref.getChapterUrl();
				meta.id = ref.getCid();
				readRecord.updatePage(0);
				goChapterWithMode(chapterIndex, ChapterLoadMode.CHANGE_SOURCE);
				// Id, list and mode are captured now so the background save uses this call's
				// values. Local mode caches the list; otherwise it is saved.
				final String id = bookId;
				final ChapterList chapers = getChapterList();
				final boolean localMode = readRecord.isLocalMode();
				// Every change queues a save; saves run one at a time, and chapterSwitching is set
				// while one is running.
				AppUtils.executeRunnable(new Runnable() {
					@Override
					public void run() {
						synchronized (ContentManager.this) {
							chapterSwitching = true;
							if (localMode) {
								BookGetter.getInstance().cacheChapterList(id, chapers);
							} else {
								BookGetter.getInstance().saveChapterList(id, chapers);
							}
							chapterSwitching = false;
						}
					}
				});
			}
		} catch (Exception e) {
			Logger.e(TAG, e);
		}
	}

	/**
	 * Reached past the last chapter online; returns false only when there is no chapter info. If
	 * the meta is valid, global and the list already matches the newest, the view is told the book
	 * is open without a request. Otherwise the newest list is fetched with a quiet callback.
	 */
	private boolean refreshNewestChapters() {
		BookInfo info = getBookInfo();
		if (info == null || info.isChapterListEmpty()) {
			Logger.w(TAG, "no chapter info while force refresh!");
			showMessage(context.getString(R.string.message_no_more_next_page));
			return false;
		}

		if (AppGlobals.userInfo.isBookMetaValid() && AppGlobals.userInfo.getBookMeta().getIsGlobal()
				&& AppGlobals.userInfo.isChapterListMatchNewest()) {
			if (view != null) {
				view.onBookOpened();
			}
		} else {
			if (view != null) {
				view.showLoading();
			}
			AppUtils.cancelTask(pendingTask);
			pendingTask = BookGetter.getInstance().fetchChapterListAsync(readRecord, info,
					new BookInfoCallback(false) {
						@Override
						public void onSuccess(BookInfo info, boolean fromDisk, int err) {
							// A nonzero code counts as failure. The quiet base handling sets
							// chapterIndex to its target, then any new chapters move reading one
							// step on. Example: index 99 of 100 and a new list of 103 gives
							// goChapter(100).
							if (err != 0) { // update failed, treate
											// as error
								onError(err);
							} else {
								super.onSuccess(info, fromDisk, err);
								if (chapterIndex + 1 < getChapterCount()) {
									goChapter(chapterIndex + 1);
								} else {
									if (view != null) {
										view.hideLoading();
										view.onBookOpened();
									}
								}
							}
						}

						@Override
						public void onError(int err) {
							// Code 1 shows the network message and 7 shows nothing; any other code
							// shows the server message.
							if (view != null) {
								view.hideLoading();
								if (err == 1) {
									view.showToastText(context.getString(R.string.err_net_load_newest_chapter));
								} else if (err != 7) {
									view.showToastText(context.getString(R.string.err_server_load_newest_chapter));
								}
							}
						}
					});
		}
		return true;
	}

	@Override
	public void onChapterChosen2(int chapterIdx) {
		Logger.d(TAG, "onChapterChosen(" + chapterIdx + ")");
		// Choosing the chapter already shown does not reload it.
		if (chapterIndex != chapterIdx) {
			goChapter(chapterIdx);
		}
	}

	@Override
	public void onChapterChanged(int chapterIdx) {
		Logger.d(TAG, "onChapterListChanged()");

		// -1 keeps the current index, only clamped to the new chapter count.
		if (chapterIdx != -1) { // supposed always success
			chapterIndex = chapterIdx;
		} else if (chapterIndex >= getChapterCount()) { // rollback
			chapterIndex = getChapterCount() - 1;
			Logger.w(TAG, "chapter roll back!");
		}
	}

	@Override
	public void onSourceSelected(SourceListDialog.BookSource src) {
		if (src == null) {
			return;
		}
		BookInfo info = getBookInfo();
		if (info == null || info.mBookMeta == null || info.mBookMeta.getSiteBookId().equals(src.getSid())) { // invalid bookinfo or source id, ignore
			return;
		}
		AppUtils.cancelTask(pendingTask);
		if (readRecord == null) {
			return;
		}
		String lastChapId = "", lastChapIndex = "", site = info.mBookMeta.getSiteSite();
		if (!info.isChapterListEmpty()) {
			lastChapId = info.mChapterList.getLastChapterURLId();
			lastChapIndex = info.mChapterList.getLastChapterIndex();
		}
		if (view != null) {
			view.showLoading();
		}

		final String id = readRecord.getId();
		CacheJobManager.getInstance().deleteJob(id);
		pendingTask = BookGetter.getInstance().asyncGetBookInfo(id, lastChapId, lastChapIndex,
				String.valueOf(readRecord.getCidx()), readRecord.getCname(), site, "", src.getSid(),
				new BookInfoCallback(true) {
					@Override
					public void onSuccess(BookInfo info, boolean fromDisk, int err) {
						// Local book state is reset only when the new source gave a non-empty list
						// without error. Base handling then opens the target chapter.
						if (info != null && !info.isChapterListEmpty() && err == 0) {
							// 重置缓存状态
							BookGetter.getInstance().resetLocalBook(id);
						}
						super.onSuccess(info, fromDisk, err);
					}
				}, false, readRecord.getReadMode());
	}

}
