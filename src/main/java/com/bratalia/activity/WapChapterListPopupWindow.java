/*
 * Shows the chapter list of the current book in a popup over the reading view, with a sort toggle,
 * a refresh button, a jump to the newest global source and a waiting dialog. Two adapters read the
 * same chapters list: descAdapter shows it in stored order and ascAdapter shows it reversed. Both
 * report the stored index as the item id, and item clicks pass that id to ChapterListListener.
 * Views are looked up lazily on the first showListAt, so setBookInfo does nothing until the popup
 * has been shown once. When the parent is opaque enough, alpha animators run on show and on
 * dismiss.
 */
package com.bratalia.activity;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.graphics.drawable.PaintDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.bratalia.AppGlobals;
import com.bratalia.R;
import com.bratalia.ReaderApplication;
import com.bratalia.control.BookGetter;
import com.bratalia.dialog.WaitingDialog;
import com.bratalia.modal.Book;
import com.bratalia.modal.DBReadRecord;
import com.bratalia.net.ScreenUtils;
import com.bratalia.net.StringUtils;
import com.bratalia.pageturn.AlphaAnimator;
import com.bratalia.settings.ReadSettings;
import com.bratalia.widget.LineLayout;
import com.utils.AppUtils;
import com.utils.DebugUtils.Logger;

import java.util.ArrayList;

public class WapChapterListPopupWindow extends PopupWindow implements View.OnClickListener
{
	private Context context = null;
	private ViewGroup parent = null;
	private View contentView = null;
	/**
	 * Set once initViews has run on the first show; later shows reuse the same views.
	 */
	private boolean initialized = false;
	private TextView sortLabel = null;
	/**
	 * True selects descAdapter; the sort button flips it.
	 */
	private boolean sortDescending = true;
	private View refreshButton = null;
	private View dividerView = null;
	private LinearLayout topBar = null;
	private TextView chapterCountText = null;
	private LineLayout newestButton = null;
	private ListView chapterListView = null;
	private ChapterListAdapter descAdapter = null;
	private ChapterListAdapter ascAdapter = null;
	private WaitingDialog waitingDialog = null;
	private ChapterListListener chapterListener = null;
	private OnShowSourceList sourceListener = null;
	/**
	 * True only when the parent alpha is above 0.3 and the context is an Activity; both animators
	 * stay null otherwise.
	 */
	private boolean animationEnabled = false;
	private AlphaAnimator showAnimator = null;
	private AlphaAnimator hideAnimator = null;
	/**
	 * Reader mode passed by the caller; mode 1 together with the night theme turns on nightMode in
	 * initViews.
	 */
	private int readerMode = 0;
	private boolean nightMode = false;

	public interface ChapterListListener
	{
		void onChapterSelected(int chapterIndex);

		void onRefresh(boolean showUpdating);
	}

	public static interface OnShowSourceList
	{
		void onSourceSelected(int sourcrPos, boolean isGlobal);
	}

	/**
	 * Adapter over the outer chapters list. Because both instances share that list, both must be
	 * notified when it changes. In this base form, position and item id both equal the stored
	 * index.
	 */
	class ChapterListAdapter extends BaseAdapter
	{

		private LayoutInflater inflater = null;

		public ChapterListAdapter()
		{
			inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount()
		{
			// Zero until setBookInfo fills chapters.
			return chapters == null ? 0 : chapters.size();
		}

		@Override
		public Object getItem(int position)
		{
			if (position >= 0 && position < getCount())
				return chapters.get(position);
			return null;
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			ViewHolder holder = null;
			if (convertView == null)
			{
				convertView = inflater.inflate(R.layout.listview_item_chapter, parent, false);
				holder = new ViewHolder();
				holder.titleView = (TextView) convertView.findViewById(R.id.textview_chapter_name);
				holder.divider = (View) convertView.findViewById(R.id.divider);
				holder.tagView = (TextView) convertView.findViewById(R.id.textview_chapter_tag);
				convertView.setTag(holder);
			}
			else
			{
				holder = (ViewHolder) convertView.getTag();
			}
			Book.ChapterMeta chapter = (Book.ChapterMeta) getItem(position);
			if (chapter != null)
			{
				holder.titleView.setText(chapter.title);

				int status = 0;
				// With no read record, or a read mode other than 1, getChapterStatus is tried
				// first and getChapterState is used when it returns 0 or less; in read mode 1 only
				// getChapterState is used.
				if (AppGlobals.userInfo.getReadRecord() == null || AppGlobals.userInfo.getReadRecord().getReadMode() != 1)
				{
					status = BookGetter.getInstance().getChapterStatus(AppGlobals.userInfo.mCurBookId, chapter.id);
					if (status <= 0)
						status = BookGetter.getInstance().getChapterState(AppGlobals.userInfo.mCurBookId, chapter.id);
				}
				else
				{
					status = BookGetter.getInstance().getChapterState(AppGlobals.userInfo.mCurBookId, chapter.id);
				}
				// The tag is shown for any status below 300 except -1.
				if (status != -1 && status < 300)
				{
					holder.tagView.setVisibility(View.VISIBLE);
				}
				else
				{
					holder.tagView.setVisibility(View.GONE);
				}
				// The current chapter is matched by item id, so it is highlighted in either sort
				// order; other rows are colored by whether their status is negative and by night
				// mode.
				if (AppGlobals.userInfo.getReadRecord() != null && getItemId(position) == AppGlobals.userInfo.getReadRecord().getCidx())
					holder.titleView.setTextColor(WapChapterListPopupWindow.this.parent.getResources().getColor(R.color.orange));
				else if (status >= 0)
				{
					if (nightMode)
					{
						holder.titleView.setTextColor(WapChapterListPopupWindow.this.parent.getResources().getColor(R.color.text_brown));
					}
					else
					{
						holder.titleView.setTextColor(WapChapterListPopupWindow.this.parent.getResources().getColor(R.color.black));
					}
				}
				else
				{
					if (nightMode)
					{
						holder.titleView.setTextColor(WapChapterListPopupWindow.this.parent.getResources().getColor(R.color.night_white));
					}
					else
					{
						holder.titleView.setTextColor(WapChapterListPopupWindow.this.parent.getResources().getColor(R.color.gray));
					}
				}
				if (nightMode)
				{
					holder.divider.setBackgroundResource(R.color.black);
				}
				else
				{
					holder.divider.setBackgroundResource(R.color.divider8_color);
				}
			}

			return convertView;
		}

		public class ViewHolder
		{
			TextView titleView;
			View divider;
			TextView tagView;
		}
	}

	/**
	 * Shared backing list for both adapters; null until the first setBookInfo, then cleared and
	 * refilled in place.
	 */
	protected ArrayList<Book.ChapterMeta> chapters = null;

	public WapChapterListPopupWindow(Context context, ViewGroup parent, int width, int height, int readMode)
	{
		// The content view is inflated against parent for its layout params but not attached;
		// width and height are overwritten on every show.
		super(LayoutInflater.from(context).inflate(R.layout.popupwindow_chapter_list, parent, false), width, height);
		this.context = context;

		this.parent = parent;
		contentView = getContentView();
		initialized = false;

		this.readerMode = readMode;
		setAnimationStyle(R.style.PopupAnimation);

		descAdapter = new ChapterListAdapter();
		// Reverses the order: with 10 chapters, position 0 returns chapters[9] and reports id 9,
		// so clicks still yield the stored index.
		ascAdapter = new ChapterListAdapter()
		{

			@Override
			public Object getItem(int position)
			{
				int cnt = getCount();
				if (position >= 0 && position < cnt)
					return chapters.get(cnt - 1 - position);
				return null;

			}

			@Override
			public long getItemId(int position)
			{
				return getCount() - 1 - position;
			}

		};

		// The waiting dialog's close button is routed to this popup's onClick.
		waitingDialog = new WaitingDialog(this.context);
		waitingDialog.setCloseListener(this);

		// View.getAlpha exists from API 11; earlier versions assume full opacity.
		float srcAlpha = 1.0f;
		if (AppGlobals.getSdkVersion() >= 11)
			srcAlpha = parent.getAlpha();
		// Each animator runs for 300 ms, hideAnimator from the parent's alpha down to 0.3 and
		// showAnimator back up.
		if (srcAlpha > 0.3f && this.context instanceof Activity)
		{
			animationEnabled = true;
			hideAnimator = new AlphaAnimator(this, srcAlpha, 0.3f);
			hideAnimator.setDuration(300L);

			showAnimator = new AlphaAnimator(this, 0.3f, srcAlpha);
			showAnimator.setDuration(300L);
		}
	}

	public void setChapterListListener(ChapterListListener chapterListener)
	{
		this.chapterListener = chapterListener;
	}

	public void setSourceListener(OnShowSourceList listener)
	{
		this.sourceListener = listener;
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
		case R.id.img_button_refresh:
			// The refresh button passes true, while the automatic refresh when the list is shown
			// passes false.
			if (chapterListener != null)
				chapterListener.onRefresh(true);
			break;
		case R.id.layout_button_sort:
			sortDescending = !sortDescending;
			updateSortOrder(sortDescending);
			break;
		case R.id.layout_book_chapter_top:
			dismiss();
			break;
		case R.id.line_global_newest:
			// Reports source position 0 with the global flag, then closes the popup.
			if (sourceListener != null)
				sourceListener.onSourceSelected(0, true);
			dismiss();
			break;
		}

	}

	public void showList()
	{
		showListAnimated(true);
	}

	public void showListAnimated(boolean animated)
	{
		showListAt(animated, true);
	}

	/**
	 * Looks up the views on the first call and asks the listener for a quiet refresh. It then
	 * sizes the popup to the content area less 50 dp of width, shows it at the top-start corner
	 * and scrolls near the current chapter.
	 */
	public void showListAt(boolean animated, boolean toCurPosition)
	{
		if (!initialized)
		{
			initViews();
			initialized = true;
		}
		refreshButton.setVisibility(View.VISIBLE);
		dividerView.setVisibility(View.VISIBLE);
		if (chapterListener != null)
			chapterListener.onRefresh(false);

		Point point = ScreenUtils.getContentSize(context);
		setWidth(point.x - AppUtils.dpToPx(50.0F));
		setHeight(point.y);

		// In full-screen reading, clipping is turned off so the popup may extend past the screen
		// bounds.
		if (ReadSettings.getInstance().isFullScreen())
			setClippingEnabled(false);
		else
			setClippingEnabled(true);

		// An exception while showing is swallowed, which also skips the animation and the scroll.
		try
		{
			showAtLocation(parent, Gravity.TOP | Gravity.START, 0, 0);
			Logger.debug("ChapterListPopupWindow", "chapter list height:" + getHeight());
			if (animationEnabled && animated)
			{
				showAnimator.start();
				// When one animator starts, the opposite one is reset; dismissList does the same
				// the other way round.
				hideAnimator.reset();
			}

			scrollToCurrentChapter();
		}
		catch (Exception e)
		{
		}

	}

	@Override
	public void dismiss()
	{
		dismissList(true);
	}

	/**
	 * Always hides the waiting dialog, even when the popup was not showing.
	 */
	public void dismissList(boolean animated)
	{
		Logger.debug("ChapterListPopupWindow", "chapter list height:" + getHeight());
		if (isShowing())
		{
			super.dismiss();
			if (animationEnabled && animated)
			{
				hideAnimator.start();
				showAnimator.reset();
			}
		}

		waitingDialog.hide();
	}

	protected void initViews()
	{
		// The newest-source button starts hidden; setBookInfo decides whether to show it.
		newestButton = (LineLayout) contentView.findViewById(R.id.line_global_newest);
		newestButton.setBackgroundResource(R.drawable.clickable_chapter_newest);
		newestButton.setVisibility(View.GONE);
		newestButton.setOnClickListener(this);

		topBar = (LinearLayout) contentView.findViewById(R.id.layout_book_chapter_top);
		chapterCountText = (TextView) contentView.findViewById(R.id.text_view_book_chapter_num);
		sortLabel = (TextView) contentView.findViewById(R.id.img_button_sort);
		contentView.findViewById(R.id.layout_button_sort).setOnClickListener(this);

		refreshButton = contentView.findViewById(R.id.img_button_refresh);
		refreshButton.setOnClickListener(this);
		topBar.setOnClickListener(this);

		chapterListView = (ListView) contentView.findViewById(R.id.listView_chapter);
		dividerView = contentView.findViewById(R.id.divider_2);

		// Must come after chapterListView and sortLabel are looked up, since it sets the adapter
		// and the sort label.
		updateSortOrder(sortDescending);

		chapterListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{

				// id is the stored chapter index from the active adapter, not the row position.
				if (chapterListener != null)
					chapterListener.onChapterSelected((int) id);
				dismiss();
			}
		});

		setFocusable(true);
		// With focus and a background drawable, the popup takes key input and closes on touches
		// outside it.
		setBackgroundDrawable(new PaintDrawable());

		// Night colors apply only in reader mode 1 with the night theme; the adapters read
		// nightMode in getView.
		if (this.readerMode == 1 && ReadSettings.getInstance().isNightTheme())
		{
			contentView.findViewById(R.id.layout_base).setBackgroundColor(context.getResources().getColor(R.color.ui_black));
			this.nightMode = true;
			newestButton.setBackgroundResource(R.drawable.clickable);
		}
		else
		{
			this.nightMode = false;
		}
	}

	private void updateSortOrder(boolean decending)
	{
		if (decending)
		{
			sortLabel.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_sort_desc, 0, 0, 0);
			sortLabel.setText(context.getString(R.string.com_action_sort_dec));

			chapterListView.setAdapter(descAdapter);
		}
		else
		{
			sortLabel.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_sort_asc, 0, 0, 0);
			sortLabel.setText(context.getString(R.string.com_action_sort_asc));

			chapterListView.setAdapter(ascAdapter);
		}
	}

	/**
	 * Scrolls so the current chapter sits four rows below the top. Example with 10 chapters and
	 * current index 7: descending selects 7-4=3, while ascending first maps to 10-1-7=2, which is
	 * under 4 and clamps to row 0. A current index of 0 leaves the list where it is.
	 */
	private void scrollToCurrentChapter()
	{
		DBReadRecord record = AppGlobals.userInfo.getReadRecord();
		if (record == null || record.getCidx() == 0)
			return;
		int currentChapterIdx = record.getCidx();

		if (!sortDescending)
			currentChapterIdx = chapterListView.getCount() - 1 - currentChapterIdx;

		if (currentChapterIdx < 4)
		{
			currentChapterIdx = 0;

		}
		else
		{
			currentChapterIdx -= 4;
		}

		chapterListView.setSelection(currentChapterIdx);
	}

	public void setBookInfo(Book.BookInfo bookInfo, boolean isUpdateList)
	{
		// Hides the waiting dialog first. A missing book or an empty chapter list gives a network
		// error toast, and the method returns early if no first show has created the views yet.
		waitingDialog.hide();
		if (bookInfo == null || bookInfo.mBookMeta == null || bookInfo.isChapterListEmpty())
		{
			Toast.makeText(ReaderApplication.getAppContext(), context.getString(R.string.err_net), Toast.LENGTH_SHORT).show();
			return;
		}
		if (chapterListView == null)
		{
			Logger.error("ChapterListPopupWindow", "list is null!");
			return;
		}
		((TextView) contentView.findViewById(R.id.textView_book_chapter)).setText(bookInfo.mBookMeta.getName());

		int count = bookInfo.mChapterList == null ? 0 : bookInfo.mChapterList.mChapters.size();
		chapterCountText.setText(ReaderApplication.getAppContext().getString(R.string.chapter_list_count_label, count));

		// The update-success toast appears only when isUpdateList is false.
		if (!bookInfo.isChapterListEmpty() && !isUpdateList)
		{
			AppUtils.showToast(ReaderApplication.getAppContext(), R.string.message_update_chapter_list_srcc);
		}

		boolean showNewestButton = false;

		// The newest-source button needs a non-global source and a non-blank global last chapter.
		if (bookInfo.mBookMeta != null && !bookInfo.mBookMeta.getIsGlobal())
		{
			showNewestButton = true;
		}
		if (showNewestButton && !StringUtils.isBlank(bookInfo.mBookMeta.getGlobalLastChapter()))
		{
			newestButton.setVisibility(View.VISIBLE);
		}
		else
		{
			newestButton.setVisibility(View.GONE);
		}

		if (chapters == null)
			chapters = new ArrayList<Book.ChapterMeta>();

		// Refilled in place so that both adapters, which read this same list, see the new data
		// once notified.
		chapters.clear();
		chapters.addAll(bookInfo.mChapterList.mChapters);
		if (descAdapter != null)
			descAdapter.notifyDataSetChanged();
		if (ascAdapter != null)
			ascAdapter.notifyDataSetChanged();

		// Scrolls again because the list contents have changed.
		scrollToCurrentChapter();
	}
}
