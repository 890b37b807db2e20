/*
 * A custom View that shows chapter pages from ChapterPaginator one at a time. Pages are drawn
 * through a PageRenderer into PageBitmaps, and turns are animated by a slide or curl PageAnimation
 * picked from ReadSettings. Touches go to PageTouchHandler, and goToPage starts animated turns.
 * onDraw steps the animation each frame; when it ends, finishAnimation commits the new index,
 * switching to a chapter queued by goToChapter if there is one, and shifts the bitmap cache. Each
 * settled draw shows the reading percentage and reports the page to the listener. The battery
 * receiver registered at creation is removed only by release.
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
import com.bratalia.pageturn.PageAnimation;
import com.bratalia.pageturn.PageBitmaps;
import com.bratalia.pageturn.PageCurlAnimation;
import com.bratalia.pageturn.ShadowSlideAnimation;
import com.bratalia.settings.ReadSettings;
import com.utils.DebugUtils;
import com.utils.config.ReaderSettings;

public class PageView extends View implements ReadPage {

    public enum SlideDirection {
        leftToRight(true),
        rightToLeft(true),
        up(false),
        down(false);

        /**
         * Set to true for the two horizontal directions and false for up and down.
         */
        public final boolean animatesHorizontally;

        SlideDirection(boolean animatesHorizontally) {
            this.animatesHorizontally = animatesHorizontally;
        }
    }

    public enum PageTarget {
        previous,
        current,
        next;

        //next page
        public PageTarget nextTarget() {
            // Returns null for next, which has no later target.
            PageTarget nextTarget = null;
            switch (this) {
                case previous:
                    nextTarget = current;
                    break;
                case current:
                    nextTarget = next;
                    break;
                default:
                    break;
            }
            return nextTarget;
        }

        //prev page
        public PageTarget previousTarget() {
            // Returns null for previous, which has no earlier target.
            PageTarget previousTarget = null;
            switch (this) {
                case current:
                    previousTarget = previous;
                    break;
                case next:
                    previousTarget = current;
                    break;
                default:
                    break;
            }
            return previousTarget;
        }
    }

    private static final String TAG = PageView.class.getSimpleName();

    /**
     * Shared paginator that reflows chapters and supplies the paint for blitting page bitmaps.
     */
    private ChapterPaginator bookStore = null;

    protected ChapterPaginator.ParsedChapter curChapter = null;
    /**
     * A chapter handed over by goToChapter while another is shown. It supplies the neighbour page
     * in either direction until commitNextChapter makes it current.
     */
    protected ChapterPaginator.ParsedChapter nextChapter = null;
    protected int totalChapters = 0;
    protected int curPageIdx = 0;
    protected ChapterPaginator.Page curPage = null;

    // Page requested by goToPage, -1 once it has been drawn
    private int lastRequestedPage = -1;

    private PageBitmaps bitmapCache;
    private PageAnimation animationProvider;
    private PageTouchHandler touchHandler;

    public PageView(Context context) {
        super(context);
        initViews();
    }

    /**
     * Takes the chapter, count and page index from another ReadPage and then releases it, so the
     * other instance must not be used afterwards.
     */
    public PageView(Context context, ReadPage other) {
        super(context);

        initViews();

        curChapter = other.getCurChapter();
        totalChapters = other.getTotalChapterNum();
        curPageIdx = other.getCurPageIdx();

        other.release();
    }

    private void initViews() {
        setFocusableInTouchMode(true);
        setDrawingCacheEnabled(false);

        batteryView = new PageRenderer(getContext());

        bookStore = ChapterPaginator.getInstance(getContext());
        bitmapCache = new PageBitmaps(this);

        touchHandler = new PageTouchHandler(this);

        IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // ACTION_BATTERY_CHANGED is sticky, so registerReceiver returns the latest status at once
        // and gives an initial level before any broadcast arrives.
        Intent battery = getContext().registerReceiver(batteryReceiver, filter);
        if(battery != null) {
            int level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            batteryView.setBatteryLevel(level);
        }
    }

    /**
     * With no chapter, only a blank current page is drawn. Otherwise the state is read before
     * step(), so that if this step ends the animation, finishAnimation still sees the scrolling
     * state and commits the turn. A redraw is posted only while the state reports animating.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if(curChapter == null) {
            drawCurrentPage(canvas);
        }
        else {
            PageAnimation animationProvider = getAnimationProvider();
            if (animationProvider == null) {
                return;
            }
            if (animationProvider.isAnimating()) {
                PageAnimation.AnimationState state = animationProvider.getState();
                animationProvider.step();
                if (animationProvider.isAnimating()) {
                    animationProvider.draw(canvas);
                    if (animationProvider.getState().animating) {
                        postInvalidate();
                    }
                } else {
                    finishAnimation(animationProvider, state);
                    drawPageAndReport(canvas);
                }
            } else {
                drawPageAndReport(canvas);
            }
        }
    }

    /**
     * The first chapter becomes current. Any later one is queued as nextChapter and replaces one
     * not yet committed. Clears the waiting flag set by clearChapter.
     */
    @Override
    public void goToChapter(ChapterPaginator.ParsedChapter chapter, int totalChapters) {
        DebugUtils.Logger.debug(TAG, "go new chapter:" + (chapter == null ? -1 : chapter.index));
        if(curChapter == null) {
            curChapter = chapter;
        }
        else {
            nextChapter = chapter;
        }

        this.totalChapters = totalChapters;
        this.waitingForNextChapter = false;
    }

    /**
     * Records the request and finishes any running animation, so its commit happens first. For
     * PRE_PAGE and NEXT_PAGE it starts an animated turn from the last touch point, or from a fixed
     * point at a quarter or three quarters of the width. Such turns do not set curPageIdx;
     * finishAnimation moves it by one when they end, so pageIdx matters only for other types.
     * Those jump directly: they commit a queued chapter, clamp the index and clear the bitmap
     * cache.
     */
    @Override
    public void goToPage(int pageIdx, PageTurnType type) {
        if(curChapter != null) {
            DebugUtils.Logger.debug(TAG, "go page:" + pageIdx + " has new " + (nextChapter == null ? 0 : 1));
            lastRequestedPage = pageIdx;

            PageAnimation animationProvider = getAnimationProvider();
            if (animationProvider.isAnimating()) {
                PageAnimation.AnimationState state = animationProvider.getState();
                finishAnimation(animationProvider, state);
            }

            MotionEvent lastEvent = touchHandler.getLastEvent();

            switch(type) {
                case PRE_PAGE:
                    // The curl animation goes left to right for a backward turn, while the slide
                    // uses rightToLeft both ways.
                    if (animationProvider instanceof PageCurlAnimation) {
                        animationProvider.setup(PageView.SlideDirection.leftToRight, getWidth(), getHeight());
                    } else {
                        animationProvider.setup(PageView.SlideDirection.rightToLeft, getWidth(), getHeight());
                    }
                    if(lastEvent != null) {
                        animationProvider.startAnimatedScrolling(PageView.PageTarget.previous, (int) lastEvent.getX(), (int) lastEvent.getY(), 2);
                    }
                    else {
                        animationProvider.startAnimatedScrolling(PageView.PageTarget.previous, getWidth()/4, getHeight()/2 - 10, 2);
                    }
                    break;
                case NEXT_PAGE:
                    animationProvider.setup(PageView.SlideDirection.rightToLeft, getWidth(), getHeight());
                    if(lastEvent != null) {
                        animationProvider.startAnimatedScrolling(PageView.PageTarget.next, (int) lastEvent.getX(), (int) lastEvent.getY(), 2);
                    }
                    else {
                        animationProvider.startAnimatedScrolling(PageView.PageTarget.next, getWidth()*3/4, getHeight()/2 + 10, 2);
                    }
                    break;
                default:
                    commitNextChapter();
                    curPageIdx = clampPage(pageIdx);
                    bitmapCache.reset();
                    break;
            }

            postInvalidate();
        }
    }

    /**
     * Returns false only when the next index lies past the chapter end and no chapter is queued or
     * awaited. At the edge with a chapter queued or awaited, it returns true without moving. A
     * repeat of the index still awaiting its draw is dropped, so double calls start one turn.
     */
    @Override
    public boolean nextPage() {
        boolean ret = true;
        if (curChapter != null) {
            int nextPage = curPageIdx + 1;
            if(!isValidPage(nextPage)) {
                if(nextChapter == null && !waitingForNextChapter) {
                    ret = false;
                }
            }
            else {
                if (nextPage != lastRequestedPage) {
                    goToPage(nextPage, PageTurnType.NEXT_PAGE);
                }
            }
        }
        return ret;
    }

    /**
     * Mirrors nextPage for index curPageIdx-1, using the same queued-chapter and waiting checks at
     * index 0.
     */
    @Override
    public boolean prevPage() {
        boolean ret = true;
        if (curChapter != null) {
            int prevPage = curPageIdx - 1;
            if (!isValidPage(prevPage)) {
                if(nextChapter == null && !waitingForNextChapter) {
                    ret = false;
                }

            } else {
                if (prevPage != lastRequestedPage) {
                    goToPage(prevPage, PageTurnType.PRE_PAGE);
                }

            }
        }
        return ret;
    }

    @Override
    public int getCurPageIdx() {
        return curPageIdx;
    }

    @Override
    public ChapterPaginator.ParsedChapter getCurChapter() {
        return curChapter;
    }

    /**
     * A chapter must be loaded before this is called.
     */
    @Override
    public int getTotalPageNum() {
        return curChapter.getPageCount();
    }

    @Override
    public int getTotalChapterNum() {
        return totalChapters;
    }

    /**
     * Recycles the page bitmaps and stops battery updates. Call it once, as the last use of this
     * view, because unregisterReceiver throws for a receiver that is not registered.
     */
    @Override
    public void release() {
        bitmapCache.recycle();
        getContext().unregisterReceiver(batteryReceiver);
    }

    protected BaseReadViewActivity.OnPageChangedListener pageChangedListener;
    @Override
    public void setOnPageChangedListener(BaseReadViewActivity.OnPageChangedListener listener) {
        this.pageChangedListener = listener;
    }

    protected MenuRequestListener menuListener;
    @Override
    public void setMenuRequestListener(MenuRequestListener listener) {
        this.menuListener = listener;
    }

    protected PageController pageController;
    @Override
    public void setPageController(PageController listener) {
        this.pageController = listener;
    }

    /**
     * Clearing the cache forces every page bitmap to be drawn again, for example after display
     * settings change.
     */
    @Override
    public void refresh() {
        if(curChapter != null) {
            bitmapCache.reset();
            postInvalidate();
        }
    }

    /**
     * Repaginates the chapter at the current size and moves the index in proportion to the change
     * in page count.
     */
    @Override
    public void reloadChapter() {
        if(curChapter != null) {
            int oldPageCount = curChapter.getPageCount();
            ChapterPaginator store = ChapterPaginator.getInstance(getContext());
            curChapter = store.reflow(curChapter);

            curPageIdx = computePageIdx(curPageIdx, oldPageCount, curChapter.getPageCount());

            bitmapCache.reset();
            postInvalidate();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        return touchHandler.onTouch(event);
    }

    /**
     * Fixed speed passed to fling when a drag is released.
     */
    public int getAnimationSpeed() {
        return 2;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        DebugUtils.Logger.debug(TAG, String.format(ReaderSettings.displayLocale, "measure size w:%d h:%d", widthMeasureSpec, heightMeasureSpec));
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        DebugUtils.Logger.debug(TAG, "onlayout");
        super.onLayout(changed, left, top, right, bottom);

    }

    /**
     * Sizes come from ScreenUtils content size, not from the view's own bounds.
     */
    @Override
    public void updateScreenSize() {
        Point size = ScreenUtils.getContentSize(getContext());

        int w = size.x;
        int h = size.y;

        batteryView.setViewSize(w, h);
        bitmapCache.setSize(w, h);

        if(curChapter != null) {
            int oldPageCount = curChapter.getPageCount();
            curChapter = bookStore.reflow(curChapter, w, h);

            curPageIdx = computePageIdx(curPageIdx, oldPageCount, curChapter.getPageCount());

            postInvalidate();
        }
    }

    /**
     * The passed sizes are only logged; layout uses the ScreenUtils content size, as
     * updateScreenSize does, and keeps the relative page position.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        DebugUtils.Logger.debug(TAG, String.format(ReaderSettings.displayLocale, "change size w:%d h:%d to oldw:%d oldh:%d", w, h, oldw, oldh));

        Point size = ScreenUtils.getContentSize(getContext());

        w = size.x;
        h = size.y;

        batteryView.setViewSize(w, h);

        bitmapCache.setSize(w, h);

        if(curChapter != null) {
            int oldPageCount = curChapter.getPageCount();
            curChapter = bookStore.reflow(curChapter, w, h);
            curPageIdx = computePageIdx(curPageIdx, oldPageCount, curChapter.getPageCount());
            postInvalidate();
        }
    }

    /**
     * The provider is rebuilt only when the setting's type differs from the held instance, so a
     * settings change takes effect at the next call. Any other type keeps the current provider, or
     * creates a slide one if none exists yet.
     */
    protected PageAnimation getAnimationProvider() {
        ReadSettings.AnimationType animationType = ReadSettings.getInstance().getAnimationType();
        if (animationType == ReadSettings.AnimationType.Slide) {
            if (animationProvider == null || !(animationProvider instanceof ShadowSlideAnimation)) {
                animationProvider = new ShadowSlideAnimation(bitmapCache);
            }
        } else if (animationType == ReadSettings.AnimationType.Fangzhen) {
            if (animationProvider == null || !(animationProvider instanceof PageCurlAnimation)) {
                animationProvider = new PageCurlAnimation(bitmapCache);
            }
        }

        if (animationProvider == null) {
            animationProvider = new ShadowSlideAnimation(bitmapCache);
        }
        return animationProvider;
    }

    // 检查页面号是否有效
    private boolean isValidPage(int page) {
        return page >= 0 && page < curChapter.getPageCount();
    }

    /**
     * Forces the index into the chapter; with 12 pages, -3 becomes 0 and 15 becomes 11.
     */
    private int clampPage(int pageIdx) {
        if (pageIdx < 0) {
            pageIdx = 0;
        }
        else if(pageIdx >= curChapter.getPageCount()) {
            pageIdx = curChapter.getPageCount() - 1;
        }
        return pageIdx;
    }

    private void drawPageBitmap(Bitmap bitmap, ChapterPaginator.Page page) {
        if(bitmap != null) {
            Canvas canvas = new Canvas(bitmap);

            batteryView.drawPage(canvas, page);
        }
    }

    /**
     * Neighbour pages come from nextChapter when one is queued, using its last page as previous
     * and its first page as next. Otherwise they come from the adjacent index in curChapter. At a
     * chapter edge with nothing queued, the bitmap is left as it was and only a log line is
     * written.
     */
    public void drawPageType(Bitmap bitmap, PageTarget pageType) {
        if (curChapter != null) {
            DebugUtils.Logger.debug(TAG, "draw type:" + pageType + " idx:" + curPageIdx + " new :" + (nextChapter == null ? 0 : 1));
            switch (pageType) {
                case previous:
                    if(nextChapter != null) {
                        drawPageBitmap(bitmap, nextChapter.getPage(nextChapter.getPageCount() - 1));
                    }
                    else {
                        if (curPageIdx > 0) {
                            drawPageBitmap(bitmap, curChapter.getPage(curPageIdx - 1));
                        } else {
                            DebugUtils.Logger.debug(TAG, "err2!");
                        }
                    }
                    break;
                case current:
                    drawPageBitmap(bitmap, curChapter.getPage(curPageIdx));
                    break;
                case next:
                    if(nextChapter != null) {
                        drawPageBitmap(bitmap, nextChapter.getPage(0));
                    }
                    else {
                        if (curPageIdx + 1 < curChapter.getPageCount()) {
                            drawPageBitmap(bitmap, curChapter.getPage(curPageIdx + 1));
                        } else {
                            DebugUtils.Logger.debug(TAG, "err1!");
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Only the animated forward or backward scroll states commit a turn; any other state just
     * stops the animation. A next target advances the index or enters the queued chapter at page
     * 0. A previous target goes back one or enters at its last page. The cache then shifts so the
     * drawn neighbour becomes current. With 10 pages at index 9, a next target and nothing queued,
     * it returns with the index still 9 and no shift.
     */
    protected void finishAnimation(PageAnimation animationProvider, PageAnimation.AnimationState prevState) {
        if(animationProvider.isAnimating()) {
            animationProvider.terminate();
        }

        if (prevState == PageAnimation.AnimationState.AnimatedScrollingForward
                || prevState == PageAnimation.AnimationState.AnimatedScrollingBackward) {
            PageTarget target = animationProvider.getTarget();
            if (target == PageTarget.next) {
                if(nextChapter != null) {
                    commitNextChapter();
                    curPageIdx = 0;
                }
                else {
                    if (curPageIdx + 1 < curChapter.getPageCount()) {
                        curPageIdx = curPageIdx + 1;
                    }
                    else {
                        return;
                    }
                }
                bitmapCache.shift(true);
            } else if (target == PageTarget.previous) {
                if(nextChapter != null) {
                    commitNextChapter();
                    curPageIdx = curChapter.getPageCount() - 1;
                }
                else {
                    if(curPageIdx - 1 >= 0) {
                        curPageIdx = curPageIdx - 1;
                    }
                    else {
                        return;
                    }
                }
                bitmapCache.shift(false);
            }
            DebugUtils.Logger.debug(TAG, "pageidx:" + curPageIdx);
        }
    }

    /**
     * Used before any chapter exists: the renderer draws with a null page and a zero percent.
     */
    private void drawCurrentPage(Canvas canvas) {
        batteryView.setPercent(0.0f);
        Bitmap bitmap = bitmapCache.getBitmap(PageTarget.current);
        drawPageBitmap(bitmap, (ChapterPaginator.Page)null);
        canvas.drawBitmap(bitmap, 0, 0, bookStore.getPaint());
    }

    private void drawPageAndReport(Canvas canvas) {
        if(curChapter != null) {
            // The percentage is whole chapters read plus the fraction of this chapter. With
            // chapter index 4 of 10 and page index 2 of 20, it is 4*100/10 + 3*100/20/10 = 40 +
            // 1.5 = 41.5.
            float percent = (float)curChapter.index * 100 / (float)totalChapters + (float)(curPageIdx + 1) * 100 / (float)curChapter.getPageCount() / (float)totalChapters;

            batteryView.setPercent(percent);
            Bitmap bitmap = bitmapCache.getBitmap(PageTarget.current);
            drawPageType(bitmap, PageTarget.current);
            canvas.drawBitmap(bitmap, 0, 0, bookStore.getPaint());

            DebugUtils.Logger.debug(TAG, "PAGE CHANGE:" + curPageIdx + " c:" + curChapter.index);

            // Clearing the pending request here lets nextPage and prevPage accept that index again
            // once a page has actually been drawn.
            lastRequestedPage = -1;

            if(pageChangedListener != null) {
                pageChangedListener.onPageChanged(curChapter.index, curPageIdx);
            }
        }
    }

    /**
     * Leaves curChapter unchanged when nothing is queued.
     */
    private void commitNextChapter() {
        if(nextChapter != null) {
            curChapter = nextChapter;
            nextChapter = null;
        }

    }

    /**
     * Scales the index by the ratio of page counts, rounding down when the chapter shrank and up
     * when it grew. For example, index 10 of 40 becomes 7 at 30 pages (7.5 rounded down) and 13 at
     * 50 pages (12.5 rounded up). Equal counts keep the index.
     */
    private int computePageIdx(int startIdx, int oldPageCount, int newPageCount) {
        if(oldPageCount != newPageCount) {
            float calcIdx = (float)startIdx * (float) newPageCount / (float) oldPageCount;
            if(oldPageCount > newPageCount) {
                startIdx = (int)calcIdx;
            }
            else {
                startIdx = (int) Math.ceil(calcIdx);
            }
        }

        return startIdx;
    }


    /**
     * PageTouchHandler treats the renderer's battery bitmap area as the change-source button.
     */
    public Rect getChangeSourceRect() {
        return batteryView.getBitmapRect();
    }

    private PageRenderer batteryView = null;

    /**
     * Set by clearChapter and cleared by goToChapter. While it is set, nextPage and prevPage
     * report true at chapter edges.
     */
    private boolean waitingForNextChapter = false;

    @Override
    public void clearChapter() {
        this.waitingForNextChapter = true;
    }

    /**
     * A missing level extra arrives as -1 and is passed to the renderer unchanged.
     */
    private BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent != null) {
                String action = intent.getAction();
                if(Intent.ACTION_BATTERY_CHANGED.equals(action) && batteryView != null) {
                    int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                    batteryView.setBatteryLevel(level);
                }
            }
        }
    };

}
