/*
 * Turns raw touch events on a PageView into page turns. A press that moves past the system touch
 * slop starts a manual turn animation, and later moves drag it. Releasing that drag flings the
 * animation to its end. A release within the slop counts as a tap, and its screen zone selects
 * previous page, next page, change source or the menu. isLongPress and ignoreTouch carry the
 * gesture state between events and are reset on UP and CANCEL. A copy of the last event is kept so
 * PageView can start animated turns from the touch point.
 */
package com.bratalia.view;

import android.graphics.Point;
import android.graphics.Rect;
import android.support.v4.view.VelocityTrackerCompat;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;

import com.bratalia.net.ScreenUtils;
import com.bratalia.pageturn.PageAnimation;

public class PageTouchHandler {
    private static final String TAG = PageTouchHandler.class.getSimpleName();

    private PageView pageView;
    /**
     * Stored squared so distance checks need no square root; a slop of 8 px gives 64.
     */
    private int touchSlopSquared;

    /**
     * True from the moment startAnimatedTurn begins a drag until UP or CANCEL; MOVE and UP branch
     * on it.
     */
    private boolean isLongPress;
    /**
     * Only one copy is held at a time, because the previous copy is recycled before a new one is
     * obtained.
     */
    private MotionEvent lastEvent;
    private int startX;
    private int startY;
    private VelocityTracker velocityTracker = null;
    private float velocityX;
    private float velocityY;
    /**
     * Set when canTurnPage hands a chapter-edge turn to the PageController, so the rest of the
     * gesture can neither turn again nor fling.
     */
    private boolean ignoreTouch;

    public PageTouchHandler(PageView view) {
        ignoreTouch = false;
        pageView = view;
        // Density-scaled distance a finger may wander before the gesture counts as a drag.
        final int TouchSlop = ViewConfiguration.get(pageView.getContext()).getScaledTouchSlop();
        touchSlopSquared = TouchSlop * TouchSlop;
    }

    /**
     * Always returns true so the view keeps receiving the rest of the gesture after DOWN.
     */
    public boolean onTouch(MotionEvent event) {
        if (lastEvent != null) {
            lastEvent.recycle();
        }
        // The framework may reuse the passed event after dispatch, so a copy is kept for
        // getLastEvent.
        lastEvent = MotionEvent.obtain(event);
        final int index = event.getActionIndex();
        final int action = event.getActionMasked();
        // Velocities below are read for this pointer only.
        final int id = event.getPointerId(index);
        final int x = (int)event.getX();
        final int y = (int)event.getY();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                if (velocityTracker == null) {
                    velocityTracker = VelocityTracker.obtain();
                } else {
                    velocityTracker.clear();
                }
                velocityTracker.addMovement(event);

                startX = x;
                startY = y;


                break;
            case MotionEvent.ACTION_MOVE:
                velocityTracker.addMovement(event);
                // Units of 1000 give pixels per second; velocityX is what the release fling later
                // uses.
                velocityTracker.computeCurrentVelocity(1000);
                velocityX = VelocityTrackerCompat.getXVelocity(velocityTracker, (int) id);
                velocityY = VelocityTrackerCompat.getYVelocity(velocityTracker, (int) id);

                // Slop is tested as a straight-line distance, matching the tap test on UP.
                boolean isMinMove = (x - startX) * (x - startX) + (y - startY) * (y - startY) >= touchSlopSquared;

                // The first MOVE past the slop starts the turn from the DOWN point, not the
                // current one; after that isLongPress is true and each MOVE drags. For example,
                // with slop 8 and a start at (100,200), a move to (105,206) gives 25+36=61<64 and
                // nothing happens, while (106,206) gives 72>=64 and starts the drag.
                if (!isLongPress && isMinMove) {
                    onDragStart(startX, startY);
                } else {
                    if (isLongPress) {
                        onDrag(x, y);
                    }
                }

                break;
            case MotionEvent.ACTION_UP:
                // The tracker is released before the fling, but velocityX still holds the value
                // from the last MOVE.
                if (velocityTracker != null) {
                    velocityTracker.recycle();
                    velocityTracker = null;
                }

                // After canTurnPage has handed the turn to the controller, the drag is not flung.
                if (isLongPress && !ignoreTouch) {
                    onLongPress(x, y);
                }
                else if(!isLongPress) {
                    // 判断滑动距离然后处理下一页之类的事件
                    int dist = (x - startX) * (x - startX) + (y - startY) * (y - startY);
                    // Only a release inside the slop is a tap; a longer move that never reached a
                    // MOVE event does nothing.
                    if (dist < touchSlopSquared) {
                        handleTapZone(event);
                    }
                }

                // Reset on every UP; CANCEL resets both flags as well.
                ignoreTouch = false;
                isLongPress = false;
                break;
            case MotionEvent.ACTION_CANCEL:
                if (velocityTracker != null) {
                    velocityTracker.recycle();
                    velocityTracker = null;
                }
                ignoreTouch = false;
                isLongPress = false;
                break;
            default:
                break;
        }


        return true;
    }

    private void onLongPress(int x, int y) {
        animateTo(x, y, pageView.getAnimationSpeed());
    }

    private void onDrag(int x, int y) {
        dragTo(x, y);
    }

    private void onDragStart(int x, int y) {
        startAnimatedTurn(x, y);
    }

    /**
     * Checks the target the animation already has; at a chapter edge canTurnPage hands the turn
     * over instead of flinging.
     */
    public void animateTo(int x, int y, int speed) {
        PageAnimation animationProvider = pageView.getAnimationProvider();
        if (canTurnPage(animationProvider.getTarget())) {
            animationProvider.fling(x, y, speed, velocityX);
            pageView.postInvalidate();
        }
    }

    /**
     * Unlike animateTo, the target is taken from the current finger position, so a drag can reach
     * a chapter edge mid-gesture.
     */
    public void dragTo(int x, int y) {
        PageAnimation animationProvider = pageView.getAnimationProvider();
        if (canTurnPage(animationProvider.getTargetAt(x, y))) {
            animationProvider.scrollTo(x, y);
            pageView.postInvalidate();
        }
    }

    /**
     * Returns true only for a turn inside the current chapter. Going next from the last page, or
     * back from page 0, stops the animation, calls nextPage2 or prevPage on the controller, sets
     * ignoreTouch and returns false. For example, in a 10-page chapter at index 9, a next target
     * is handed over. It also returns false when ignoreTouch is set or no chapter is loaded.
     */
    private boolean canTurnPage(PageView.PageTarget target) {
        if(!ignoreTouch && pageView.curChapter != null) {
            if(target == PageView.PageTarget.next && pageView.curPageIdx == pageView.curChapter.getPageCount() - 1) {
                pageView.getAnimationProvider().terminate();
                if(pageView.pageController != null) {
                    pageView.pageController.nextPage2();
                }
                ignoreTouch = true;
                return false;
            }
            else if(target == PageView.PageTarget.previous && pageView.curPageIdx == 0) {
                pageView.getAnimationProvider().terminate();
                if(pageView.pageController != null) {
                    pageView.pageController.prevPage();
                }
                ignoreTouch = true;
                return false;
            }
            else {
                return true;
            }

        }

        return false;
    }

    /**
     * A running animation is finished first, so its page commit lands before a new scroll starts
     * on the same provider.
     */
    private void startAnimatedTurn(int x, int y) {
        PageAnimation animationProvider = pageView.getAnimationProvider();
        if (animationProvider.isAnimating()) {
            PageAnimation.AnimationState prevState = animationProvider.getState();
            pageView.finishAnimation(animationProvider, prevState);
            pageView.postInvalidate();

        }
        // Setup always uses rightToLeft, whatever the drag direction.
        animationProvider.setup(PageView.SlideDirection.rightToLeft, pageView.getWidth(), pageView.getHeight());
        animationProvider.startManualScrolling(x, y);

        isLongPress = true;
        ignoreTouch = false;
    }

    /**
     * Splits the content area into zones. With w=1080 and h=1920, nextX=720, nextY=384 and
     * backX=360. The top strip (0,0)-(720,384) and the left column below it turn back through
     * prevPage. The right column (721,0)-(1080,1537) and the bottom strip from x=361 and y=1536
     * call nextPage2. A tap elsewhere, such as the centre (540,960), opens the menu.
     */
    private void handleTapZone(MotionEvent event) {
        Point p = ScreenUtils.getContentSize(pageView.getContext());
        int h = p.y;
        int w = p.x;

        int nextX = (w / 3) * 2;
        int nextY = h / 5;

        int backX = w / 3;

        Rect nextRect = new Rect(0, 0, nextX, nextY);

        Rect backRect = new Rect(0, nextY + 1, backX, h);
        Rect menuRect = new Rect(backX + 1, h - nextY, w, h);
        Rect changeSourceRect = new Rect(nextX + 1, 0, w, h - nextY + 1);

        // The renderer's battery rect is widened by 15 px on every side to enlarge the touch
        // target. When there is none, an empty rect matches no point.
        Rect batteryRect = pageView.getChangeSourceRect();
        if(batteryRect == null) {
            batteryRect = new Rect(0, 0, 0, 0);
        }
        else {
            batteryRect.left -= 15;
            batteryRect.right += 15;
            batteryRect.top -= 15;
            batteryRect.bottom += 15;
        }

        int x = (int)event.getX();
        int y = (int)event.getY();

        // Tested first, so the battery area wins wherever it overlaps another zone.
        if(batteryRect.contains(x, y)) {
            if(pageView.menuListener != null) {
                pageView.menuListener.onMenuAction(ReadPage.MenuRequestListener.MenuAction.CHANGE_SOURCE);
            }
        }
        else if(nextRect.contains(x, y) || backRect.contains(x, y)) {
            if (pageView.pageController != null) {
                pageView.pageController.prevPage();
            }
        }
        else if(menuRect.contains(x, y) || changeSourceRect.contains(x, y)) {
            if (pageView.pageController != null) {
                pageView.pageController.nextPage2();
            }
        }
        else {
            if(pageView.menuListener != null) {
                pageView.menuListener.onMenuAction(ReadPage.MenuRequestListener.MenuAction.Menu);
            }
        }

    }

    /**
     * Read by PageView.goToPage as the start point of animated turns; it is null until the first
     * touch.
     */
    public MotionEvent getLastEvent() {
        return lastEvent;
    }
}
