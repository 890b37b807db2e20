/*
 * Draws one page of a paginated chapter into an offscreen bitmap and copies it to the screen, with
 * a status bar showing battery level and reading progress. Position is held as current chapter,
 * total chapter count and page index; navigation clamps the index and requests a redraw, and
 * onDraw reports each drawn page to the page-changed listener. Size changes and reloads reflow the
 * chapter through ChapterPaginator and remap the page index proportionally. Touches are passed to
 * TouchHandler, which calls back into the page controller and menu listener fields. A battery
 * receiver is registered on creation and unregistered through release.
 */
package com.bratalia.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.BatteryManager;
import android.view.MotionEvent;
import android.view.View;

import com.bratalia.activity.readview.BaseReadViewActivity;
import com.bratalia.net.ChapterPaginator;
import com.bratalia.net.PageRenderer;
import com.bratalia.net.ScreenUtils;
import com.utils.DebugUtils;

/**
 * 负责绘制书页。
 *
 * @see ChapterPaginator
 */
public class ReadPageView2 extends View implements ReadPage {

    private static final String LOG_TAG = ReadPageView2.class.getSimpleName();

    /** 当前显示的章节 */
    protected ChapterPaginator.ParsedChapter currentChapter = null;
    /** 全书总章节数 */
    protected int totalChapters = 0;
    /** 当前显示页数 */
    protected int currentPageIdx = 0;
    /** 当前显示页 */
    protected ChapterPaginator.Page pageSource = null;
    /** 电量、进度等状态信息及页面的绘制 */
    private PageRenderer statusBar = null;

    /** 翻页监听器 */
    private BaseReadViewActivity.OnPageChangedListener pageChangedListener;
    /** 章节解析、显示工具 */
    private ChapterPaginator chapterManager;
    private TouchHandler touchHandler;
    /** 绘制页的Bitmap */
    private Bitmap pageBitmap;
    private Canvas pageCanvas;

    protected MenuRequestListener menuRequestListener;

    protected PageController pageController;

    public ReadPageView2(final Context context) {
        super(context);
        initView();
    }

    /**
     * Takes over the position of the page view being replaced and then releases it, so the old
     * view's battery receiver is unregistered after this one has registered its own.
     */
    public ReadPageView2(final Context context, ReadPage lastPageView) {
        super(context);
        initView();
        this.currentChapter = lastPageView.getCurChapter();
        this.totalChapters = lastPageView.getTotalChapterNum();
        this.currentPageIdx = lastPageView.getCurPageIdx();
        lastPageView.release();
    }

    /** 初始化参数、初始化电池 */
    private void initView() {
        setFocusableInTouchMode(true);
        setDrawingCacheEnabled(false);

        statusBar = new PageRenderer(getContext());
        chapterManager = ChapterPaginator.getInstance(getContext());
        touchHandler = new TouchHandler(this);

        // 电池信息
        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // ACTION_BATTERY_CHANGED is sticky, so registering returns the latest battery intent at
        // once and a level is shown before the first broadcast; -1 is passed on when the extra is
        // absent.
        Intent receiver = getContext().registerReceiver(batteryReceiver, intentFilter);
        if (receiver != null) {
            int level = receiver.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            statusBar.setBatteryLevel(level);
        }
        // Runs last so a bitmap and canvas exist before the first onDraw; initBitmap replaces them
        // only when the content size changes.
        initBitmap();
    }

    /** 绘制当前页 */
    @Override
    protected void onDraw(final Canvas canvas) {
        super.onDraw(canvas);
        // With no chapter the renderer draws an empty page at 0% and the listener is not called.
        if (currentChapter == null) {
            statusBar.setPercent(0);
            statusBar.drawPage(pageCanvas, null);
            // draw bitmap canvas to screen
            canvas.drawBitmap(pageBitmap, 0, 0, chapterManager.getPaint());
        } else {
            // Progress is the share of chapters before this one plus this chapter's read fraction,
            // both over the total. Example: index 2 of 10 chapters, page index 4 of 5 pages:
            // 2*100/10 = 20 plus (5*100/5)/10 = 10, giving 30.
            statusBar.setPercent((float) (currentChapter.index * 100) / totalChapters
                    + ((float) ((currentPageIdx + 1) * 100) / currentChapter.getPageCount()) / totalChapters);
            statusBar.drawPage(pageCanvas, currentChapter.getPage(currentPageIdx));
            // draw bitmap canvas to screen
            canvas.drawBitmap(pageBitmap, 0, 0, chapterManager.getPaint());

            DebugUtils.Logger.debug(LOG_TAG, "PAGE CHANGE:" + currentPageIdx + " c:" + currentChapter.index);

            // Fires on every draw, refreshes included, so a listener can receive the same chapter
            // and page more than once.
            if (pageChangedListener != null) {
                pageChangedListener.onPageChanged(currentChapter.index, currentPageIdx);
            }
        }
    }

    @Override
    public void goToChapter(ChapterPaginator.ParsedChapter chapter, int chapterCount) {
        if (chapter != null)
            DebugUtils.Logger.debug(LOG_TAG, "go new chapter:" + chapter.index);

        // Only swaps the chapter; the page index is kept within the new chapter and nothing is
        // redrawn, so goToPage or refresh must follow.
        this.currentChapter = chapter;
        this.totalChapters = chapterCount;
        this.currentPageIdx = clampPageIdx(currentPageIdx);
    }

    @Override
    public void goToPage(final int pageIdx, final PageTurnType turnType) {
        if (currentChapter != null) {
            DebugUtils.Logger.debug(LOG_TAG, "go page:" + pageIdx);
            // An out-of-range index is clamped into the chapter rather than rejected; turnType is
            // not used.
            currentPageIdx = clampPageIdx(pageIdx);
            postInvalidate();
        }
    }

    @Override
    public boolean nextPage() {
        // With no chapter this reports success without moving; false means the next index lies
        // past the chapter's last page, leaving the chapter boundary to the caller.
        if (currentChapter == null)
            return true;

        final int newPage = currentPageIdx + 1;

        if (!isPageInRange(newPage))
            return false;

        goToPage(newPage, PageTurnType.NEXT_PAGE);
        return true;
    }


    @Override
    public boolean prevPage() {
        if (currentChapter == null)
            return true;
        final int newPage = currentPageIdx - 1;
        // On the first page the index -1 fails the range check, so this returns false without
        // moving.
        if (!isPageInRange(newPage))
            return false;

        goToPage(newPage, PageTurnType.PRE_PAGE);
        return true;
    }

    @Override
    public int getCurPageIdx() {
        return currentPageIdx;
    }

    @Override
    public ChapterPaginator.ParsedChapter getCurChapter() {
        return currentChapter;
    }

    @Override
    public int getTotalPageNum() {
        // Needs a current chapter to be set.
        return currentChapter.getPageCount();
    }

    @Override
    public int getTotalChapterNum() {
        return totalChapters;
    }


    @Override
    public void release() {
        // Call once per view: unregistering the same receiver a second time throws
        // IllegalArgumentException.
        getContext().unregisterReceiver(batteryReceiver);
    }


    @Override
    public void setOnPageChangedListener(
            final BaseReadViewActivity.OnPageChangedListener pageChangeListener) {
        this.pageChangedListener = pageChangeListener;
    }

    @Override
    public void setMenuRequestListener(MenuRequestListener menuRequestListener) {
        this.menuRequestListener = menuRequestListener;
    }


    @Override
    public void setPageController(final PageController turnPageTask) {
        this.pageController = turnPageTask;
    }

    /** 刷新页面，重新绘制 */
    @Override
    public void refresh() {
        if (currentChapter != null)
            postInvalidate();
    }

    /** 章节参数变化后（如字体变大），重新解析章节并重绘 */
    @Override
    public void reloadChapter() {
        if (currentChapter == null)
            return;

        // Reflows with the paginator's current settings and no explicit size, unlike the
        // size-change paths below.
        final ChapterPaginator chapterManager = ChapterPaginator.getInstance(getContext());
        // The old count is taken before reflow because remapPageIdx needs both counts.
        final int oldPageCount = currentChapter.getPageCount();
        currentChapter = chapterManager.reflow(currentChapter);
        currentPageIdx = remapPageIdx(currentPageIdx, oldPageCount, currentChapter.getPageCount());
        postInvalidate();
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        return touchHandler.onTouchEvent(event);
    }

    @Override
    public void updateScreenSize() {

        // 重设页码
        final Point contentSize = ScreenUtils.getContentSize(getContext());
        final int height = contentSize.y;
        final int width = contentSize.x;
        // The status bar and bitmap are resized even with no chapter, so a chapter set later is
        // drawn at the new size.
        statusBar.setViewSize(width, height);
        initBitmap();
        if (currentChapter == null)
            return;
        final int oldPageCount = currentChapter.getPageCount();
        currentChapter = chapterManager.reflow(currentChapter, width, height);
        currentPageIdx = remapPageIdx(currentPageIdx, oldPageCount, currentChapter.getPageCount());
        postInvalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        DebugUtils.Logger.debug(LOG_TAG, String.format("change size w:%d h:%d to oldw:%d oldh:%d", w, h, oldw, oldh));
        // Uses the content size from ScreenUtils rather than w and h, matching what
        // updateScreenSize and initBitmap use.
        final Point contentSize = ScreenUtils.getContentSize(getContext());
        final int height = contentSize.y;
        final int width = contentSize.x;
        statusBar.setViewSize(width, height);
        initBitmap();
        if (currentChapter == null)
            return;
        final int oldPageCount = currentChapter.getPageCount();
        currentChapter = chapterManager.reflow(currentChapter, width, height);
        currentPageIdx = remapPageIdx(currentPageIdx, oldPageCount, currentChapter.getPageCount());
        postInvalidate();
    }

    private boolean isPageInRange(final int pageIdx) {
        // Also false when no chapter is set.
        return currentChapter != null && pageIdx >= 0 && pageIdx < currentChapter.getPageCount();
    }

    private int clampPageIdx(int pageIdx) {
        // With no chapter the index resets to 0; a chapter with 0 pages yields -1 from the last
        // branch.
        if (currentChapter == null)
            pageIdx = 0;
        else if (pageIdx < 0)
            pageIdx = 0;
        else if (pageIdx >= currentChapter.getPageCount())
            pageIdx = currentChapter.getPageCount() - 1;
        return pageIdx;
    }

    /**
     * 重新映射页码。改变窗口尺寸（屏幕翻转等）或重新解析章节后，通常需要通过本方法重新计算当前页的实际页码。
     */
    private int remapPageIdx(int pageIdx, final int oldPageCount, final int newPageCount) {
        // Scales the index by the new-to-old page count ratio: shrinking floors, growing rounds
        // up. Page 4 of 10 reflowed to 6 gives 2.4, so 2; page 1 of 6 reflowed to 10 gives 1.67,
        // so 2. For an in-range index both branches stay below the new count; equal counts leave
        // it unchanged.
        if (oldPageCount != newPageCount) {
            final float offset = (float) pageIdx * newPageCount / oldPageCount;
            if (oldPageCount > newPageCount) {
                pageIdx = (int) offset;
            } else {
                pageIdx = (int) Math.ceil(offset);
            }
        }
        return pageIdx;
    }

    /**
     * 电池状态栏信息的广播监听器
     */
    private BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
        // Set by a field initializer, so it exists before the constructor body calls initView to
        // register it.
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null)
                return;
            String action = intent.getAction();
            if (!Intent.ACTION_BATTERY_CHANGED.equals(action))
                return;
            if (statusBar != null) {
                // Same "level" key as BatteryManager.EXTRA_LEVEL; -1 when the extra is absent.
                int level = intent.getIntExtra("level", -1);
                statusBar.setBatteryLevel(level);
            }

        }
    };


    public Rect getChangeSourceRect() {
        // TouchHandler widens this rect for its change-source hit test and treats null as no area.
        return statusBar.getBitmapRect();
    }

    private void initBitmap() {
        final Point contentSize = ScreenUtils.getContentSize(getContext());
        int width = contentSize.x;
        int height = contentSize.y;

        // An RGB_565 bitmap at content size; a same-size one is reused, a different one is
        // recycled before replacement, and pageCanvas is rebuilt whenever the bitmap is.
        if (pageBitmap != null) {
            if (pageBitmap.getWidth() != width || pageBitmap.getHeight() != height) {
                pageBitmap.recycle();
                pageBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
                pageCanvas = new Canvas(pageBitmap);
            }
        } else {
            pageBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
            pageCanvas = new Canvas(pageBitmap);
        }
    }

    @Override
    public void clearChapter() {
        // Only the chapter is cleared; page index and total stay, and refresh skips drawing while
        // no chapter is set.
        this.currentChapter = null;
    }
}
