/*
 * Turns raw touches on a ReadPageView2 into page turns and menu requests. ACTION_DOWN records the
 * start point; moving at least the system touch slop away marks the gesture as a slide, which on
 * release turns the page by horizontal direction. A release still within the slop is a tap,
 * resolved by which screen zone contains it. It calls the view's page controller and menu listener
 * fields directly.
 */
package com.bratalia.view;

import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import com.bratalia.net.ScreenUtils;

/**
 * 触摸屏响应器
 */
public class TouchHandler {

    private final static String TAG = TouchHandler.class.getSimpleName();

    private ReadPageView2 readView;
    private boolean isSliding;
    private int downX, downY;
    /**
     * Squared so it can be compared with squared distances without a square root; a slop of 8 px
     * gives 64, and a 5 by 5 px move (50) still counts as a tap.
     */
    private int touchSlopSquare;

    public TouchHandler(ReadPageView2 readView) {
        this.readView = readView;
        final ViewConfiguration vc = ViewConfiguration.get(this.readView.getContext());
        final int touchSlop = vc.getScaledTouchSlop();
        this.touchSlopSquare = touchSlop * touchSlop;
    }

    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                downX = (int) event.getX();
                downY = (int) event.getY();
                break;
            }
            case MotionEvent.ACTION_UP: {
                int x = (int) event.getX();
                int y = (int) event.getY();
                // A gesture is either a slide or a tap; both use the same straight-line slop test.
                if (isSliding) {
                    onSlideEnd(x, y);
                } else if (!isSliding
                        && ((x - downX) * (x - downX) + (y - downY) * (y - downY)
                        < touchSlopSquare)) {
                    onTap(event);
                }
                // Reset on every UP so the next gesture starts as a tap candidate.
                isSliding = false;
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                final int x = (int) event.getX();
                final int y = (int) event.getY();
                // A slide starts once the straight-line distance from the down point reaches the
                // slop, matching the tap test on UP.
                final boolean triggerAnim = (x - downX) * (x - downX) + (y - downY) * (y - downY)
                        >= touchSlopSquare;
                // 触发滑屏动作
                if (!isSliding && triggerAnim) {
                    // The first move past the slop only starts the slide; onSliding runs from the
                    // following move on.
                    isSliding = true;
                    onSlideStart(downX, downY);
                }
                // 滑屏中
                else if (isSliding) {
                    onSliding(x, y);
                    break;
                }
                break;
            }
            case MotionEvent.ACTION_CANCEL: {
                // A cancelled gesture turns no page; the next DOWN overwrites the start point.
                isSliding = false;
                break;
            }

        }
        return true;
    }

    /** 滑动结束，按滑动方向翻页 */
    private void onSlideEnd(int x, int y) {
        // Any rightward net movement, even a mostly vertical one, turns back; everything else,
        // purely vertical slides included, turns forward.
        if (x > downX) {
            readView.pageController.prevPage();
        } else {
            readView.pageController.nextPage2();
        }

    }

    private void onSliding(int x, int y) {

    }

    private void onSlideStart(int x, int y) {

    }

    /** 点击：按点击区域换源、翻页或打开菜单 */
    private void onTap(MotionEvent event) {
        final int screenHeight = ScreenUtils.getScreenHeight();
        final int screenWidth = ScreenUtils.getScreenWidth();
        // Zones are sized from the full screen via ScreenUtils, while x and y come from the view.
        // On 1080x1920: previous top (0,0)-(720,384), previous left (0,385)-(360,1920), next
        // bottom (361,1536)-(1080,1920), next right (721,0)-(1080,1537); Rect.contains excludes
        // the right and bottom edges. The uncovered centre, e.g. (540,960), opens the menu.
        final Rect prevPageTopRect = new Rect(0, 0, screenWidth / 3 * 2,
                screenHeight / 5);
        final Rect prevPageLeftRect = new Rect(0, screenHeight / 5 + 1, screenWidth / 3,
                screenHeight);

        final Rect nextPageBottomRect = new Rect(screenWidth / 3 + 1, screenHeight - screenHeight / 5,
                screenWidth, screenHeight);
        final Rect nextPageRightRect = new Rect(screenWidth / 3 * 2 + 1, 0, screenWidth,
                screenHeight - screenHeight / 5 + 1);
        Rect sourceRect = readView.getChangeSourceRect();
        // A null rect becomes empty, which contains no point; otherwise it is widened by 15 px on
        // each side for the hit test.
        if (null == sourceRect) {
            sourceRect = new Rect(0, 0, 0, 0);
        } else {
            sourceRect.left = sourceRect.left - 15;
            sourceRect.right = sourceRect.right + 15;
            sourceRect.top = sourceRect.top - 15;
            sourceRect.bottom = sourceRect.bottom + 15;
        }

        final int x = (int) event.getX();
        final int y = (int) event.getY();
        // Checks run in order, so the change-source area wins over any page zone it overlaps, and
        // previous-page zones win over next-page ones.
        if (sourceRect.contains(x, y)) {
            if (readView.menuRequestListener != null) {
                readView.menuRequestListener.onMenuAction(ReadPage.MenuRequestListener.MenuAction.CHANGE_SOURCE);
            }
        } else if (prevPageTopRect.contains(x, y)
                || prevPageLeftRect.contains(x, y)) {
            if (readView.pageController != null) {
                readView.pageController.prevPage();
            }
        } else if (nextPageBottomRect.contains(x, y)
                || nextPageRightRect.contains(x, y)) {
            if (readView.pageController != null) {
                readView.pageController.nextPage2();
            }

        } else {
            if (readView.menuRequestListener != null) {
                readView.menuRequestListener.onMenuAction(ReadPage.MenuRequestListener.MenuAction.Menu);
            }
        }
    }

}
