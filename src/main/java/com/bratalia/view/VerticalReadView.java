/*
 * Shows a chapter as a vertically scrolling list in which each row is one laid-out line from the
 * paginated ChapterPaginator.ParsedChapter, instead of flipping between pages. The current page is
 * worked out from the scroll position once scrolling stops, shown as "n/total" and reported
 * through the page-changed listener. Pulling down past the top asks the page controller for
 * prevPage(), and pulling up past the bottom asks it for nextPage2(). Row appearance, header
 * colours and the background are re-read from the shared ReadSettings on every refresh. Size and
 * font changes reflow the chapter and keep the reader at a proportionally scaled page.
 */
package com.bratalia.view;

import android.content.Context;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bratalia.R;
import com.bratalia.activity.readview.BaseReadViewActivity;
import com.bratalia.net.ChapterPaginator;
import com.bratalia.net.ScreenUtils;
import com.bratalia.settings.ReadSettings;
import com.bratalia.widget.pull.PullToRefreshBase;
import com.bratalia.widget.pull.PullToRefreshListView;
import com.utils.AppUtils;
import com.utils.DebugUtils;
import com.utils.config.ReaderSettings;

public class VerticalReadView extends FrameLayout implements View.OnClickListener, AbsListView.OnScrollListener, AdapterView.OnItemClickListener, ReadPage {
    private static final String TAG = VerticalReadView.class.getSimpleName();
    private View baseLayout;
    private PullToRefreshListView refreshList;
    private ChapterAdapter adapter;

    private TextView chapterNameView;
    private  TextView pageNumView;
    private TextView transModeView;

    /**
     * pageIdx is a zero-based page index that setCurrentPage keeps inside the chapter's page
     * range. chapterNum is stored by goToChapter and returned unchanged by getTotalChapterNum.
     */
    private int pageIdx, chapterNum;
    private ChapterPaginator.ParsedChapter chapter;

    protected MenuRequestListener menuListener;
    private BaseReadViewActivity.OnPageChangedListener pageChangedListener;
    protected PageController pageController;

    /**
     * Takes over another ReadPage's position. initViews must run first because goToChapter writes
     * to the header views, and goToChapter must run before goToPage because goToPage does nothing
     * while chapter is null.
     */
    public VerticalReadView(Context context, ReadPage previous) {
        super(context);
        initViews();
        goToChapter(previous.getCurChapter(), previous.getTotalChapterNum());
        goToPage(previous.getCurPageIdx(), ReadPage.PageTurnType.JUMP_PAGE);
    }

    public VerticalReadView(Context context) {
        super(context);
        initViews();
    }

    /**
     * Inflates the layout into this frame and looks up the list and the three header views before
     * applyColorMode, which needs baseLayout.
     */
    private void initViews() {
        LayoutInflater.from(getContext()).inflate(R.layout.view_vertical_reader_view, this, true);
        baseLayout = findViewById(R.id.layout_base);
        refreshList = (PullToRefreshListView) findViewById(R.id.lv_vertical_novel);
        // Each pull posts its runnable 100 ms later instead of calling the controller inside the
        // listener callback.
        refreshList.setOnRefreshListener(new PullToRefreshBase.OnPullRefreshListener<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                postDelayed(prevRunnable, 100);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                postDelayed(nextRunnable, 100);
            }
        });
        // BOTH enables the pull gesture at the top and at the bottom of the list, so both
        // callbacks above can fire.
        refreshList.setMode(PullToRefreshBase.Mode.BOTH);
        adapter = new ChapterAdapter();
        refreshList.setAdapter(adapter);
        refreshList.setOnItemClickListener(this);
        refreshList.setOnScrollListener(this);
        // Taps on the frame outside the list rows reach onClick, which falls through to the
        // general menu action.
        setOnClickListener(this);

        chapterNameView = (TextView)findViewById(R.id.tv_vertical_chapter_name);
        pageNumView = (TextView)findViewById(R.id.tv_vertical_novel_page);
        transModeView = (TextView)findViewById(R.id.tv_vertical_trans_mode);
        applyColorMode();
    }

    /**
     * Ends the refresh state so the pull indicator collapses, then asks the controller, if one is
     * set, to move forward. The controller is the only way this view leaves a chapter.
     */
    private Runnable nextRunnable = new Runnable() {
        @Override
        public void run() {
            refreshList.onRefreshComplete();
            if (pageController != null) {
                pageController.nextPage2();
            }
        }
    };

    private Runnable prevRunnable = new Runnable() {
        @Override
        public void run() {
            refreshList.onRefreshComplete();
            if (pageController != null) {
                pageController.prevPage();
            }
        }
    };

    /**
     * SOFT uses a fixed drawable, CUSTOM wraps the bitmap from ReadSettings, and every other mode,
     * NIGHT included, uses the mode's plain backgroundColor.
     */
    private void applyColorMode() {
        ReadSettings.ReadMode curColorMode = getCurColorMode();
        if (curColorMode == ReadSettings.ReadMode.SOFT) {
            baseLayout.setBackgroundDrawable(ContextCompat.getDrawable(getContext(), R.drawable.default_content_bg));
        } else  if (curColorMode == ReadSettings.ReadMode.CUSTOM) {
            baseLayout.setBackgroundDrawable(new BitmapDrawable(ReadSettings.getInstance().getProgressBitmap()));
        } else {
            baseLayout.setBackgroundColor(getCurColorMode().backgroundColor);
        }
    }
    /**
     * A null chapter is ignored, so the previous chapter and its page stay in place. Otherwise the
     * title header is updated, and refresh rebinds the list so it shows the new chapter's lines.
     */
    @Override
    public void goToChapter(ChapterPaginator.ParsedChapter newChapter, int newChapterNum) {
        if (newChapter != null) {
            chapter = newChapter;
            chapterNum = newChapterNum;
            chapterNameView.setText(chapter.title);
            refresh();
        }
    }

    /**
     * The type argument is not used. setCurrentPage clamps the requested page first, and the range
     * check then guards against an empty chapter, where clamping leaves pageIdx out of range. The
     * list then scrolls so the page's first line is at the top, because list positions are line
     * indexes.
     */
    @Override
    public void goToPage(int page, PageTurnType type) {
        if (chapter != null) {
            setCurrentPage(page);
            if (pageIdx >= 0 && pageIdx < chapter.getPageCount()) {
                final ChapterPaginator.Page pageObj = chapter.getPage(pageIdx);
                final int lineIdx = pageObj.startLine;
                refreshList.setSelection(lineIdx);
            }
        }
    }

    /**
     * Always returns false. Turning pages inside a chapter happens only by scrolling, and moving
     * between chapters goes through the pull gestures and the page controller.
     */
    @Override
    public boolean nextPage() {
        return false;
    }

    @Override
    public boolean prevPage() {
        return false;
    }

    @Override
    public int getCurPageIdx() {
        return pageIdx;
    }

    @Override
    public ChapterPaginator.ParsedChapter getCurChapter() {
        return chapter;
    }

    /**
     * Reads the count straight from the current chapter, so it needs goToChapter to have set one.
     */
    @Override
    public int getTotalPageNum() {
        return chapter.getPageCount();
    }

    @Override
    public int getTotalChapterNum() {
        return chapterNum;
    }

    @Override
    public void clearChapter() {

    }

    @Override
    public void release() {
    }

    @Override
    public void setOnPageChangedListener(BaseReadViewActivity.OnPageChangedListener listener) {
        pageChangedListener = listener;
    }

    @Override
    public void setMenuRequestListener(MenuRequestListener listener) {
        this.menuListener = listener;
    }

    /**
     * The three header views share one hint colour. In CUSTOM mode that colour comes from
     * getProgressType, otherwise from the mode's hintColor.
     */
    @Override
    public void refresh() {
        ReadSettings.ReadMode mode = getCurColorMode();
        final int progressColor;
        if (mode == ReadSettings.ReadMode.CUSTOM) {
            progressColor = ReadSettings.getInstance().getProgressType();
        } else {
            progressColor = mode.hintColor;
        }
        chapterNameView.setTextColor(progressColor);
        pageNumView.setTextColor(progressColor);
        transModeView.setTextColor(progressColor);
        // The trans-mode label is visible only while ReadSettings reports a pending sync.
        if (ReadSettings.getInstance().isPendingSync()) {
            transModeView.setVisibility(View.VISIBLE);
        } else {
            transModeView.setVisibility(View.GONE);
        }
        // Rebinding every visible row is what applies new font size, spacing and text colour,
        // because getView reads them from ReadSettings on each bind.
        adapter.notifyDataSetChanged();
        applyColorMode();
    }

    /**
     * Reflows the chapter with the current settings, then keeps the reader at the same relative
     * position. For example, page 4 of 10 becomes page 3 if the chapter now has 8 pages.
     */
    @Override
    public void reloadChapter() {
        if (chapter != null && chapter != null) {
            int oldPageNum = chapter.getPageCount();
            chapter = ChapterPaginator.getInstance(getContext()).reflow(chapter);
            int newPageIdx = scaledPageIndex(pageIdx, oldPageNum, chapter.getPageCount());
            goToPage(newPageIdx, chapter.getPageCount() > oldPageNum ? PageTurnType.NEXT_PAGE : PageTurnType.PRE_PAGE);
            refresh();
        }
    }

    @Override
    public void setPageController(PageController pageController) {
        this.pageController = pageController;
    }

    /**
     * The w and h arguments are only logged. The frame is always sized to the content size from
     * ScreenUtils, and a new params object is made only if none is attached yet.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        DebugUtils.Logger.debug(TAG, String.format("change size w:%d h:%d to oldw:%d oldh:%d", w, h, oldw, oldh));
        Point size = ScreenUtils.getContentSize(getContext());
        int viewWidth = size.x;
        int viewHeight = size.y;
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)getLayoutParams();
        if (lp == null) {
            lp = new FrameLayout.LayoutParams(viewWidth, viewHeight);
        }
        lp.height = viewHeight;
        lp.width = viewWidth;
        setLayoutParams(lp);
        refresh();
    }

    /**
     * Acts only once the view has layout params. It then resizes the frame and reflows the chapter
     * to the new width and height, scaling the page index as reloadChapter does.
     */
    @Override
    public void updateScreenSize() {
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)getLayoutParams();
        if (lp != null) {
            Point size = ScreenUtils.getContentSize(getContext());
            int viewWidth = size.x;
            int viewHeight = size.y;
            lp.height = viewHeight;
            lp.width = viewWidth;
            setLayoutParams(lp);
            if (chapter != null) {
                int oldPageNum = chapter.getPageCount();
                chapter = ChapterPaginator.getInstance(getContext()).reflow(chapter, viewWidth, viewHeight);
                int newPageIdx = scaledPageIndex(pageIdx, oldPageNum, chapter.getPageCount());
                goToPage(newPageIdx, chapter.getPageCount() > oldPageNum ? PageTurnType.NEXT_PAGE : PageTurnType.PRE_PAGE);
                refresh();
            }
        }
    }

    /**
     * The night theme overrides whatever read mode is stored, so every colour lookup in this class
     * goes through here.
     */
    private ReadSettings.ReadMode getCurColorMode() {
        if (ReadSettings.getInstance().isNightTheme()) {
            return  ReadSettings.ReadMode.NIGHT;
        } else {
            return ReadSettings.getInstance().getReadMode();
        }
    }

    /**
     * Any tap on a line row opens the general menu.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (menuListener != null) {
            menuListener.onMenuAction(MenuRequestListener.MenuAction.Menu);
        }
    }

    /**
     * The source-change icon is set up only on the first title row in getView. Any other clicked
     * view, including this frame itself, opens the general menu.
     */
    @Override
    public void onClick(View v) {
        if (menuListener != null) {
            if (v.getId() == R.id.source_change) {
                menuListener.onMenuAction(MenuRequestListener.MenuAction.CHANGE_SOURCE);
            } else {
                menuListener.onMenuAction(MenuRequestListener.MenuAction.Menu);
            }
        }
    }

    /**
     * The page is recalculated only when scrolling comes to rest. Fling and touch-scroll states
     * are ignored, so the page label does not change while the list is moving.
     */
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        switch (scrollState) {
            case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                if (view.getFirstVisiblePosition() == 0) {
                    setCurrentPage(0);
                } else {
                    int pos = view.getLastVisiblePosition();
                    ChapterPaginator.Line line = adapter.getLine(pos);
                    final int pageNo = line.page.pageIndex;
                    setCurrentPage(pageNo);
                }
                break;
            case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
                break;
            case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                break;
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }

    /**
     * Clamps the index to 0..pageCount-1, updates the field and notifies the listener only when
     * the index really changes, and always rewrites the label as 1-based.
     */
    private void setCurrentPage(int pageIdx) {
        if (chapter != null) {
            if (pageIdx < 0) {
                pageIdx = 0;
            } else if (pageIdx >= chapter.getPageCount()) {
                pageIdx = chapter.getPageCount() - 1;
            }
            // The >= 0 test matters for a chapter with no pages, where the upper clamp gives -1.
            // In that case the stored index is left as it was.
            if (pageIdx >= 0 && pageIdx != this.pageIdx) {
                DebugUtils.Logger.debug(TAG, "go to page:" + this.pageIdx);
                this.pageIdx = pageIdx;
                if (pageChangedListener != null) {
                    pageChangedListener.onPageChanged(chapter.index, this.pageIdx);
                }
            }

            pageNumView.setText(AppUtils.format("%d/%d", this.pageIdx + 1, chapter.getPageCount()));
        }
    }

    /**
     * Scales proportionally, rounding toward the start when pages shrink and toward the end when
     * they grow. For example, index 5 of 10 pages to 8 pages gives 5*8/10 = 4.0, so 4. Index 3 of
     * 10 pages to 12 pages gives 3.6, which rounds up to 4.
     */
    private int scaledPageIndex(int pageIndex, int oldPageNum, int newPageNum) {
        int newIdx = pageIndex;
        if (oldPageNum != newPageNum) {
            float tmpIdx = ((float) pageIndex) * newPageNum / oldPageNum;
            if (oldPageNum > newPageNum) {
                // floor if we removed some pages
                newIdx = (int)tmpIdx;
            } else {
                // ceil if we added some pages
                newIdx = (int)Math.ceil(tmpIdx);
            }
        }
        return newIdx;
    }

    /**
     * Presents the chapter's lines array as list rows, one row per line. It reads the outer view's
     * chapter field directly, so a new chapter shows up after notifyDataSetChanged.
     */
    public class ChapterAdapter extends BaseAdapter {
        @Override
        public Object getItem(int position) {
            return getLine(position);
        }

        @Override
        public int getCount() {
            return chapter == null ? 0 : chapter.lines.length;
        }

        /**
         * A position past the end is clamped to the last line. This keeps the scroll handler from
         * going out of bounds when the last visible position runs beyond the lines array.
         */
        public ChapterPaginator.Line getLine(int position) {
            int pos = position >= getCount() ? getCount() - 1 : position;
            return chapter.lines[pos];
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        /**
         * Rows are recycled, so height, margins, background, text and the icon's visibility and
         * listener are all reset on every bind. Otherwise a reused title or underline row would
         * carry its old look into a text row.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Positions outside the lines array get no row view.
            if (position >= getCount() || position < 0) {
                return null;
            }
            ChapterPaginator.Line line = getLine(position);
            ViewGroup.MarginLayoutParams lp;
            TextView textView;
            View view = null;
            if (convertView == null) {
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.listview_item_vertical_reader_view, parent, false);
            } else {
                view = convertView;
            }
            textView = (TextView) view.findViewById(R.id.text_view_line);
            ImageView sourceChange = (ImageView) view.findViewById(R.id.source_change);
            lp = (ViewGroup.MarginLayoutParams) textView.getLayoutParams();
            if (lp == null) {
                lp = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            }
            lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            lp.topMargin = 0;
            lp.bottomMargin = 0;
            ReadSettings.ReadMode mode = getCurColorMode();
            int textColor;
            if (mode != ReadSettings.ReadMode.CUSTOM) {
                textColor = getCurColorMode().textColor;
            } else {
                textColor = ReadSettings.getInstance().getProgressType();
            }
            textView.setTextColor(textColor);
            // Row and text backgrounds are made transparent so the background set by
            // applyColorMode shows through.
            view.setBackgroundColor(0);
            textView.setBackgroundColor(0);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, ReadSettings.getInstance().getFontPixelSize());
            textView.setLineSpacing(ReadSettings.getInstance().getLineSpacingAdd(), ReadSettings.getInstance().getLineSpacingMultiplier());
            switch (line.type) {
                // The underline row has no text. It is drawn as a 4 px bar in the text colour,
                // with margins of descent minus 2 above and below.
                case TITLE_UNDER_LINE:
                    textView.setText("");
                    if (mode != ReadSettings.ReadMode.CUSTOM) {
                        textColor = getCurColorMode().textColor;
                    } else {
                        textColor = ReadSettings.getInstance().getProgressType();
                    }
                    textView.setBackgroundColor(textColor);
                    lp.height = 4;
                    lp.topMargin = line.descent - 2;
                    lp.bottomMargin = line.descent - 2;

                    sourceChange.setVisibility(View.GONE);
                    sourceChange.setOnClickListener(null);
                    break;
                // PARAGRAPH_END adds the paragraph spacing as a bottom margin and then
                // deliberately falls through to the default case, which sets the top padding and
                // the line text shared with plain lines.
                case PARAGRAPH_END:
                    lp.bottomMargin = ReadSettings.getInstance().getParagraphSpacing();
                default:
                    lp.topMargin = ReadSettings.getInstance().getFontPaddingPixels();
                    textView.setText(chapter.content.subSequence(line.startOffset, line.endOffset));
                    sourceChange.setVisibility(View.GONE);
                    sourceChange.setOnClickListener(null);
                    break;
                // Only the title at row 0 gets the 160 px top margin, and it gets the
                // source-change icon only when ReaderSettings.statsEnabled is set. The icon's
                // image follows the night theme, and clicks on it go to onClick.
                case TITLE_LINE:
                    textView.setText(chapter.content.subSequence(line.startOffset, line.endOffset));
                    if (position == 0) {
                        lp.topMargin = 160;
                        if (ReaderSettings.statsEnabled) {

                            sourceChange.setImageResource(ReadSettings.getInstance().isNightTheme() ? R.drawable.content_source_change_white : R.drawable.content_source_change);
                            sourceChange.setVisibility(View.VISIBLE);
                            sourceChange.setOnClickListener(VerticalReadView.this);
                        } else {
                            sourceChange.setVisibility(View.GONE);
                            sourceChange.setOnClickListener(null);
                        }
                    } else {
                        sourceChange.setVisibility(View.GONE);
                        sourceChange.setOnClickListener(null);
                    }
                    break;
            }
            textView.setLayoutParams(lp);
            return view;
        }
    }
}
