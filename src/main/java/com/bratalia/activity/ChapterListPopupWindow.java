/*
 * Popup panel over a parent view that lists the current book's chapters and reports the one the
 * user taps. Views are set up on the first showPopup; each show then either reuses the chapter
 * list held in AppGlobals.userInfo or starts a BookGetter load, whose callback stores the book
 * info, refills the shared chapters list and notifies both adapters. Two adapters read the same
 * list, one in stored order and one reversed, and the sort button swaps which one the ListView
 * uses; in both, an item's id is its index in the stored list, which is what is reported to
 * OnChapterChosenListener and compared with the read record. At most one load runs at a time:
 * syncTask is set while a load is pending and cleared in each callback.
 */
package com.bratalia.activity;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.graphics.drawable.PaintDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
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
import com.utils.DebugUtils;

import java.util.ArrayList;

public class ChapterListPopupWindow extends PopupWindow implements View.OnClickListener {
    private Context context = null;
    private ViewGroup parent = null;
    private View contentView = null;
    /**
     * Set after the first setupViews call, so views and listeners are wired only once.
     */
    private boolean initialized = false;

    private TextView sortButton = null;
    /**
     * true means the ListView shows normalAdapter (stored order); false means reversedAdapter.
     */
    private boolean sortDescending = true;
    private View divider = null;

    private TextView chapterNumText = null;
    private LineLayout newestLine = null;
    private ListView chapterListView = null;

    private ChapterListAdapter normalAdapter = null;
    private ChapterListAdapter reversedAdapter = null;

    /**
     * Set while a BookGetter load is pending; loadChapterList starts nothing new until a callback
     * clears it.
     */
    private AsyncTask syncTask = null;
    private WaitingDialog loadingDialog = null;

    private OnChapterListChangeListener listChangeListener = null;
    private OnChapterChosenListener chosenListener = null;
    private OnShowSourceList showSourceListener = null;

    private boolean animationEnabled = false;
    private AlphaAnimator showAnimation = null;
    private AlphaAnimator hideAnimation = null;

    /**
     * Mode 1 is the only one that allows local-book loading and night-theme styling.
     */
    private int displayMode = 0;
    private boolean nightMode = false;

    /**
     * Shared by both adapters and refilled in place by updateChapterList, so the adapters keep
     * seeing the same list object.
     */
    protected ArrayList<Book.ChapterMeta> chapters = null;
    /**
     * Copied from the read record at each load, 1 when there is none; getView uses it to pick
     * which BookGetter status query to call.
     */
    private int readingMode = 0;

    public interface OnChapterListChangeListener{
        public void onChapterChanged(int cidx);
    }

    public interface OnChapterChosenListener{
        public void onChapterChosen2(int cidx);
    }

    public interface OnShowSourceList{
        public void onSourceSelected(int sourceIndex);
    }

    /**
     * The layout is inflated against parent for its layout parameters but not attached to it; the
     * PopupWindow holds it.
     */
    public ChapterListPopupWindow(Context context, ViewGroup parent, int width, int height, int displayMode) {
        super(LayoutInflater.from(context).inflate(R.layout.popupwindow_chapter_list, parent, false),
                width, height);

        this.context = context;
        this.parent = parent;
        contentView = getContentView();
        initialized = false;
        this.displayMode = displayMode;

        this.setAnimationStyle(R.style.PopupAnimation);
        this.normalAdapter = new ChapterListAdapter();
        // Reverses positions but keeps ids as stored indices; e.g. with 10 chapters, position 0
        // returns chapter 9 and id 9.
        this.reversedAdapter = new ChapterListAdapter(){
            @Override
            public Object getItem(int position) {
                int count = getCount();
                return (position >= 0 && position < count) ? chapters.get(count - 1 - position) : null;
            }

            @Override
            public long getItemId(int position) {
                return getCount() - 1 - position;
            }
        };
        loadingDialog = new WaitingDialog(this.context);
        // The popup itself is the dialog's close listener; the loading_close case in onClick
        // cancels an unfinished load.
        loadingDialog.setCloseListener(this);

        this.setClippingEnabled(false);

        // set animation properties
        float alpha = 1.f;
        // View alpha is only read on Honeycomb and later; older versions assume fully opaque.
        if (AppGlobals.getSdkVersion() >= Build.VERSION_CODES.HONEYCOMB){
            alpha = parent.getAlpha();
        }
        // Fade animators are only built when the parent is more opaque than 0.3 and the context is
        // an Activity; they run over 300 ms between the parent's alpha and 0.3.
        if (alpha > 0.3f && this.context instanceof Activity){
            animationEnabled = false;

            hideAnimation = new AlphaAnimator(this, alpha, 0.3f);
            hideAnimation.setDuration(300L);
            showAnimation = new AlphaAnimator(this, 0.3f, alpha);
            showAnimation.setDuration(300L);
        }
    }

    public void setOnChapterListChangeListener(OnChapterListChangeListener listener) {
        listChangeListener = listener;
    }

    public void setOnChapterChosenListener(OnChapterChosenListener listener) {
        chosenListener = listener;
    }

    public void setOnShowSourceListener(OnShowSourceList listener){
        showSourceListener = listener;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.layout_button_sort:
                sortDescending = !sortDescending;
                updateSortButton(sortDescending);
                break;
            case R.id.img_button_refresh:
                // Refresh always bypasses the cached list.
                loadChapterList(false);
                break;
            case R.id.line_global_newest:
                if (showSourceListener != null){
                    // The latest-chapter line always reports source index 0 and closes the popup.
                    showSourceListener.onSourceSelected(0);
                }
                dismiss();
                break;
            case R.id.loading_close:
                if (!AppUtils.isTaskFinished(syncTask)){
                    syncTask.cancel(true);
                }
                break;
        }
    }

    public void show2() {
        showAnimated(true);
    }

    public void showAnimated(boolean animated) {
        showPopup(animated, true);
    }

    /**
     * loadCache false always reloads; true reuses userInfo's chapter list when it is valid and
     * only loads when it is not.
     */
    public void showPopup(boolean animated, boolean loadCache) {
        if (!initialized) {
            setupViews(loadCache);

            initialized = true;
        }

        DBReadRecord readRecord = AppGlobals.userInfo.getReadRecord();
        if (readRecord != null && readRecord.isLocalMode()) {
            // The divider is hidden for local books and shown otherwise.
            divider.setVisibility(View.GONE);
        }
        else {
            divider.setVisibility(View.VISIBLE);
        }

        if (!loadCache) {
            // not from cache
            loadChapterList(false);
        }
        else {
            // from cache
            if (!AppGlobals.userInfo.isChapterListValid()) {
                loadChapterList(true);
            }
            else {
                updateChapterList(AppGlobals.userInfo.getBookInfo());
            }
        }

        Point displaySize = ScreenUtils.getContentSize(this.context);
        // Leaves a 50 dp strip at the side and uses the full content height, recomputed on every
        // show.
        setWidth(displaySize.x - AppUtils.dpToPx(50.0F));
        setHeight(displaySize.y);

        // In full-screen reading, clipping is off so the window may extend past the normal screen
        // bounds; otherwise it is kept inside them.
        if (ReadSettings.getInstance().isFullScreen()) {
            setClippingEnabled(false);
        }
        else {
            setClippingEnabled(true);
        }
        // An exception while showing is caught and ignored, and the scroll to the reading chapter
        // is then skipped.
        try{
            showAtLocation(parent, Gravity.TOP|Gravity.START, 0, 0);
            DebugUtils.Logger.debug(ChapterListPopupWindow.class.getSimpleName(), "chapter list height:"+
                    getHeight());

            if (animationEnabled && animated) {
                showAnimation.cancel();
                hideAnimation.start();
            }


            scrollToReadingChapter();
        }catch(Exception e){

        }
    }

    /**
     * Every dismissal, including after an item tap, goes through hidePopup with animation.
     */
    @Override
    public void dismiss() {
        hidePopup(true);
    }

    public void hidePopup(boolean animated) {
        DebugUtils.Logger.debug(ChapterListPopupWindow.class.getSimpleName(), "chapter list height:"+
                getHeight());

        // The window is only closed if showing, but the loading dialog is hidden in every case.
        if (isShowing()) {
            super.dismiss();

            if (animationEnabled && animated) {
                hideAnimation.cancel();
                showAnimation.start();
            }
        }

        loadingDialog.hide();
    }

    /**
     * The latest-chapter line starts hidden; updateChapterList shows it only for a book with a
     * latest chapter name.
     */
    protected void setupViews(boolean loadCache) {
        newestLine = (LineLayout) contentView.findViewById(R.id.line_global_newest);

        newestLine.setBackgroundResource(R.drawable.clickable_chapter_newest);
        newestLine.setVisibility(View.GONE);
        newestLine.setOnClickListener(this);

        chapterNumText = (TextView) contentView.findViewById(R.id.text_view_book_chapter_num);

        sortButton = (TextView) contentView.findViewById(R.id.img_button_sort);
        contentView.findViewById(R.id.layout_button_sort).setOnClickListener(this);

        chapterListView = (ListView) contentView.findViewById(R.id.listView_chapter);
        divider = contentView.findViewById(R.id.divider_2);

        // Runs after chapterListView is found, since it also assigns the list's adapter.
        updateSortButton(sortDescending);

        loadChapterList(loadCache);

        // On chapter item clicked
        chapterListView.setOnItemClickListener(new ListView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (chosenListener != null) {
                    // The id is the stored chapter index in either sort order.
                    chosenListener.onChapterChosen2((int) id);
                }
                dismiss();
            }
        });

        // A background drawable together with focusability lets touches outside the window dismiss
        // it.
        setFocusable(true);
        setBackgroundDrawable(new PaintDrawable());

        // Night colours apply only in display mode 1 with the night theme on; nightMode then
        // drives row colours in getView.
        if (displayMode == 1
                && ReadSettings.getInstance().isNightTheme()){
            contentView.findViewById(R.id.layout_base).setBackgroundColor(
                    context.getResources().getColor(R.color.ui_black));
            newestLine.setBackgroundResource(R.drawable.clickable);
            nightMode = true;
        }
        else{
            nightMode = false;
        }
    }

    private void loadChapterList(boolean loadCache) {
        // While a load is pending, further requests are dropped, not queued.
        if (syncTask != null){
            DebugUtils.Logger.debug("ChapterListPopupWindow", "last sync still running.");
        }else{

            // A cached list that does not match the newest one is not used.
            if (loadCache && !AppGlobals.userInfo.isChapterListMatchNewest()){
                loadCache = false;
            }

            final DBReadRecord readRecord = AppGlobals.userInfo.getReadRecord();
            // Local loading needs both a local-mode record and display mode 1.
            boolean localMode = readRecord != null && readRecord.isLocalMode() &&
                    displayMode == 1;
            // Cache and local loads do not show the success toast.
            final boolean quietly = loadCache || localMode;
            readingMode = readRecord != null ? readRecord.getReadMode() : 1;

            BookGetter.ResultCallback<Book.BookInfo> callback = new BookGetter.ResultCallback<Book.BookInfo>() {
                @Override
                public void onError(int code) {
                    // Code 1 is reported as a network error; any other code as a server error.
                    if (code == 1){
                        Toast.makeText(ReaderApplication.getAppContext(), context.getString(R.string.err_net),
                                Toast.LENGTH_SHORT).show();
                    }
                    else {
                        Toast.makeText(ReaderApplication.getAppContext(),
                                context.getString(R.string.server_error), Toast.LENGTH_SHORT).show();
                    }
                    syncTask = null;

                    loadingDialog.hide();
                }

                @Override
                public void onSuccess(Book.BookInfo bookInfo, boolean cached, int source) {
                    AppGlobals.userInfo.updateBookInfo(bookInfo);

                    loadingDialog.hide();
                    syncTask = null;

                    // A missing chapter list, or a cached result from source 1, is reported as a
                    // network error and the list is not updated.
                    if (bookInfo.mChapterList == null || (cached && source == 1)){
                        Toast.makeText(ReaderApplication.getAppContext(), context.getString(R.string.err_net),
                                Toast.LENGTH_SHORT).show();
                    }
                    else if (chapterListView == null) {
                        DebugUtils.Logger.error("ChapterListPopupWindow", "list is null!");
                    }
                    else {
                        updateChapterList(AppGlobals.userInfo.getBookInfo());
                        scrollToReadingChapter();

                        TextView chapterTitleLabel = (TextView) contentView.findViewById(R.id.textView_book_chapter);
                        chapterTitleLabel.setText(bookInfo.mBookMeta.getName());

                        int chnum = bookInfo.mChapterList == null ? 0 : bookInfo.mChapterList.mChapters.size();
                        chapterNumText.setText(ReaderApplication.getAppContext().getString(R.string.chapter_list_count_label, chnum));

                        // A reading chapter carried by a fresh (non-cached) result is reported
                        // once, then reset to -1 so later callbacks do not report it again.
                        if (bookInfo.mChapterList != null && -1 != bookInfo.mChapterList.getReadingChn() && !cached) {
                            listChangeListener.onChapterChanged(bookInfo.mChapterList.getReadingChn());
                            bookInfo.mChapterList.setReadChn(-1);
                        }

                        if (bookInfo.mChapterList.mChapters.size() != 0 && !quietly) {
                            Toast.makeText(ReaderApplication.getAppContext(), R.string.message_update_chapter_list_srcc,
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            };

            // A valid cached list is applied at once by calling onSuccess directly; no dialog is
            // shown and syncTask stays null.
            if (AppGlobals.userInfo.isChapterListValid() && loadCache){
                callback.onSuccess(AppGlobals.userInfo.getBookInfo(), false, 0);
            } else {
                loadingDialog.show();
                // Loader order: local book in local mode, else cached book info, else the
                // record-based fetch.
                if (localMode) {
                    syncTask = BookGetter.getInstance().loadLocalBookAsync(AppGlobals.userInfo.mCurBookId, callback);
                } else if (loadCache) {
                    syncTask = BookGetter.getInstance().getBookInfoAsync(AppGlobals.userInfo.mCurBookId, callback);
                } else {
                    syncTask = BookGetter.getInstance().getRecordBookInfoAsync(readRecord,
                            AppGlobals.userInfo.getBookInfo(), AppGlobals.userInfo.mCurSiteBookId, callback);
                }
            }
        }
    }

    private void updateSortButton(boolean newSortDescMode) {
        if (newSortDescMode) {
            // Descending label and icon go with the stored order (normalAdapter).
            sortButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_sort_desc, 0, 0, 0);
            sortButton.setText(context.getString(R.string.com_action_sort_dec));

            chapterListView.setAdapter(normalAdapter);
        } else {
            sortButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_sort_asc, 0, 0, 0);
            sortButton.setText(context.getString(R.string.com_action_sort_asc));

            chapterListView.setAdapter(reversedAdapter);
        }
    }

    /**
     * Scrolls so the read chapter sits about four rows below the top; e.g. 50 chapters, cidx 10:
     * descending selects 10-4=6, ascending maps to 50-1-10=39 and selects 35; positions under 4
     * select 0.
     */
    private void scrollToReadingChapter() {
        DBReadRecord readRecord = AppGlobals.userInfo.getReadRecord();
        // In descending order index 0 is already at the top, so nothing is scrolled.
        if (readRecord == null || (readRecord.getCidx() == 0 && sortDescending)) { return; }

        int selectedPosition = readRecord.getCidx();

        if (!sortDescending) {
            selectedPosition = chapterListView.getCount() - 1 - selectedPosition;
        }

        if (selectedPosition < 4) {
            selectedPosition = 0;
        } else {
            selectedPosition -= 4;
        }

        chapterListView.setSelection(selectedPosition);
    }

    private void updateChapterList(Book.BookInfo bookInfo) {
        // Returns without changes on missing info or an empty chapter list, so the previous list
        // stays on screen.
        if (bookInfo == null || bookInfo.mBookMeta == null || bookInfo.isChapterListEmpty()) { return; }

        boolean isSubscribed = bookInfo.mBookMeta != null && !bookInfo.mBookMeta.getIsGlobal();

        // Only books that are not global touch the latest-chapter line; for global books its
        // visibility is left unchanged.
        if (isSubscribed) {
            final String nnc = bookInfo.mBookMeta.getGlobalLastChapter();

            if (!StringUtils.isEmpty((CharSequence) nnc)) {
                newestLine.setVisibility(View.VISIBLE);
                newestLine.setText("最新：" + nnc);
            } else {
                newestLine.setVisibility(View.GONE);
            }
        }

        // Cleared and refilled in place, then both adapters are notified, since either may be
        // attached.
        if (chapters == null) {
            chapters = new ArrayList<Book.ChapterMeta>();
        }

        chapters.clear();
        chapters.addAll(bookInfo.mChapterList.mChapters);
        if (normalAdapter != null) {
            normalAdapter.notifyDataSetChanged();
        }
        if (reversedAdapter != null) {
            reversedAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Position and id both equal the index in chapters; the reversed subclass overrides the
     * mapping.
     */
    class ChapterListAdapter extends BaseAdapter {
        private LayoutInflater inflater = null;

        public ChapterListAdapter() {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            // Rows are reused through a ViewHolder stored as the view's tag, so lookups happen
            // only on inflation.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.listview_item_chapter, parent, false);

                holder = new ViewHolder();
                holder.title = (TextView) convertView.findViewById(R.id.textview_chapter_name);
                holder.divider = convertView.findViewById(R.id.divider);
                holder.tag = (TextView) convertView.findViewById(R.id.textview_chapter_tag);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            Book.ChapterMeta tag = (Book.ChapterMeta) getItem(position);
            if (tag != null) {
                holder.title.setText(tag.title);

                // readingMode 1 asks getChapterState, any other mode asks getChapterStatus; -1 is
                // treated as no status.
                int statusCode = -1;
                if (readingMode == 1){
                    statusCode = BookGetter.getInstance().getChapterState(AppGlobals.userInfo.mCurBookId,
                            tag.id);
                }
                else {
                    statusCode = BookGetter.getInstance().getChapterStatus(AppGlobals.userInfo.mCurBookId,
                            tag.id);
                }
                // The tag label appears for status codes below 300 other than -1.
                if (statusCode != -1 && statusCode < 300) {
                    holder.tag.setVisibility(View.VISIBLE);
                } else {
                    holder.tag.setVisibility(View.GONE);
                }

                // update main text style
                if (AppGlobals.userInfo.getReadRecord() != null &&
                        getItemId(position) == AppGlobals.userInfo.getReadRecord().getCidx()) {
                    holder.title.setTextColor(ChapterListPopupWindow.this.parent.getResources().getColor(R.color.orange));
                } else if (statusCode >= 0) {
                    if (nightMode) {
                        holder.title.setTextColor(ChapterListPopupWindow.this.parent.getResources().getColor(R.color.text_brown));
                    }
                    else {
                        holder.title.setTextColor(ChapterListPopupWindow.this.parent.getResources().getColor(R.color.black));
                    }
                } else {
                    if (nightMode) {
                        holder.title.setTextColor(ChapterListPopupWindow.this.parent.getResources().getColor(R.color.night_white));
                    }
                    else {
                        holder.title.setTextColor(ChapterListPopupWindow.this.parent.getResources().getColor(R.color.gray));
                    }
                }

                if (nightMode) {
                    holder.divider.setBackgroundResource(R.color.black);
                }
                else {
                    holder.divider.setBackgroundResource(R.color.divider8_color);
                }
            }
            return convertView;
        }

        @Override
        public int getCount() {
            // With no list loaded yet, the adapter reports zero rows.
            return chapters == null ? 0 : chapters.size();
        }

        @Override
        public Object getItem(int position) {
            return (position >= 0 && position < getCount()) ? chapters.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        public class ViewHolder {
            TextView title;
            View divider;
            TextView tag;
        }
    }
}
