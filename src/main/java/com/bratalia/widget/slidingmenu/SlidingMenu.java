/*
 * Slides the last child sideways with translationX to uncover the first child, up to four fifths
 * of the width. menuShowing holds the target state, and setMenuVisible keeps the menu child
 * invisible whenever the content ends at 0. On a down event, interception records the start X and
 * the content offset. A horizontal move past the slop takes over the gesture, and onTouchEvent
 * makes the content follow the finger. On release it snaps open or shut by the half-way rule.
 */
package com.bratalia.widget.slidingmenu;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * Side menu behind the content. The first child is the menu, the last the content; dragging the
 * content to the right (or showMenu) uncovers the menu, showContent covers it again.
 */
public class SlidingMenu extends FrameLayout {

	/** Drags start only near the left edge of the content. */
	public static final int TOUCHMODE_MARGIN = 0;
	/** Drags start anywhere on the content. */
	public static final int TOUCHMODE_FULLSCREEN = 1;
	/** The content cannot be dragged. */
	public static final int TOUCHMODE_NONE = 2;

	public interface OnOpenListener {
		void onOpen();
	}

	private final int touchSlop;
	/**
	 * 48 dp in px; in margin mode a drag with the menu closed starts only if the down X is within
	 * this distance of the left.
	 */
	private final int edgeWidth;
	private int touchModeAbove = TOUCHMODE_MARGIN;
	private boolean slidingEnabled = true;
	private boolean menuShowing = false;
	private OnOpenListener openListener;

	private float downX;
	private float downOffset;
	private boolean dragging = false;

	public SlidingMenu(Context context) {
		this(context, null);
	}

	public SlidingMenu(Context context, AttributeSet attrs) {
		super(context, attrs);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		edgeWidth = (int) (48 * getResources().getDisplayMetrics().density);
	}

	public void setOnOpenListener(OnOpenListener listener) {
		openListener = listener;
	}

	public void setTouchModeAbove(int mode) {
		touchModeAbove = mode;
	}

	public void setSlidingEnabled(boolean enabled) {
		slidingEnabled = enabled;
	}

	public boolean isMenuShowing() {
		return menuShowing;
	}

	/**
	 * The listener fires only when going from closed to open, and it fires as the slide begins,
	 * not when it ends.
	 */
	public void showMenu(boolean animate) {
		boolean wasShowing = menuShowing;
		menuShowing = true;
		moveContent(getMenuWidth(), animate);
		if (!wasShowing && openListener != null) {
			openListener.onOpen();
		}
	}

	public void showContent(boolean animate) {
		menuShowing = false;
		moveContent(0, animate);
	}

	/** The menu is hidden while the content covers it. */
	private void setMenuVisible(boolean visible) {
		// Needs two or more children; with one there is no separate menu to hide.
		if (getChildCount() > 1) {
			getChildAt(0).setVisibility(visible ? VISIBLE : INVISIBLE);
		}
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		setMenuVisible(menuShowing);
	}

	private View getContent() {
		return getChildCount() > 1 ? getChildAt(getChildCount() - 1) : null;
	}

	private int getMenuWidth() {
		// For a width of 1080 px this gives 864 px.
		return getWidth() * 4 / 5;
	}

	private void moveContent(float x, boolean animate) {
		View content = getContent();
		if (content == null) {
			return;
		}
		// The menu is made visible before the content moves away. Hiding waits until the content
		// is back at 0, so the menu is never blank while uncovered.
		if (menuShowing) {
			setMenuVisible(true);
		}
		if (animate) {
			content.animate().translationX(x).setDuration(250).withEndAction(new Runnable() {
				@Override
				public void run() {
					// menuShowing is read when the animation ends, so a state change during the
					// slide still gives the right visibility.
					setMenuVisible(menuShowing);
				}
			}).start();
		} else {
			content.setTranslationX(x);
			setMenuVisible(menuShowing);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		View content = getContent();
		if (!slidingEnabled || content == null) {
			return false;
		}
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				downX = event.getX();
				downOffset = content.getTranslationX();
				dragging = false;
				// A tap on the uncovered part of the content closes the menu.
				return menuShowing && downX > downOffset;
			case MotionEvent.ACTION_MOVE:
				// With the menu closed, NONE blocks every drag and MARGIN blocks drags that
				// started beyond edgeWidth. With the menu open, any drag may close it.
				if (!menuShowing && (touchModeAbove == TOUCHMODE_NONE
						|| (touchModeAbove == TOUCHMODE_MARGIN && downX > edgeWidth))) {
					return false;
				}
				// Only horizontal travel counts, in either direction.
				dragging = Math.abs(event.getX() - downX) > touchSlop;
				return dragging;
			default:
				return false;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		View content = getContent();
		if (!slidingEnabled || content == null) {
			return super.onTouchEvent(event);
		}
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_MOVE:
				if (!menuShowing && (touchModeAbove == TOUCHMODE_NONE
						|| (touchModeAbove == TOUCHMODE_MARGIN && downX > edgeWidth))) {
					return true;
				}
				// The offset at touch-down plus finger travel, kept within 0..menuWidth. With the
				// menu open at 864 and the finger moved 300 px left, x is 564.
				float x = Math.max(0, Math.min(getMenuWidth(), downOffset + event.getX() - downX));
				setMenuVisible(true);
				content.setTranslationX(x);
				dragging = true;
				return true;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				// A tap without a drag closes the menu. Otherwise the nearer end wins: 564 is at
				// least 432, so it stays open.
				if (!dragging || content.getTranslationX() < getMenuWidth() / 2f) {
					showContent(true);
				} else {
					showMenu(true);
				}
				dragging = false;
				return true;
			default:
				return true;
		}
	}
}
