package com.bratalia.pageturn;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.ViewConfiguration;

import com.bratalia.ReaderApplication;
import com.bratalia.view.PageView.PageTarget;
import com.bratalia.view.PageView.SlideDirection;

/**
 * Base of the page-turn animations. PageView and PageTouchHandler drive it through the public
 * calls; each public call runs one hook that the subclasses fill in.
 */
public abstract class PageAnimation {

	public enum AnimationState {
		NoScrolling(false),
		ManualScrolling(false),
		AnimatedScrollingForward(true),
		AnimatedScrollingBackward(true);

		/**
		 * True while the animation moves by itself, so PageView keeps redrawing.
		 */
		public final boolean animating;

		AnimationState(boolean animating) {
			this.animating = animating;
		}
	}

	private final PageBitmaps pageBitmaps;

	private AnimationState state = AnimationState.NoScrolling;
	private AnimationState lastState = AnimationState.NoScrolling;

	protected int screenWidth;
	protected int screenHeight;
	protected int startX;
	protected int startY;
	protected int curX;
	protected int curY;
	protected int lastTouchX;
	protected int lastTouchY;
	protected float velocity;
	protected SlideDirection slideDirection;

	PageAnimation(PageBitmaps pageBitmaps) {
		this.pageBitmaps = pageBitmaps;
	}

	public boolean isAnimating() {
		return state != AnimationState.NoScrolling;
	}

	public AnimationState getState() {
		return getAnimationState();
	}

	public void step() {
		advance();
	}

	public void draw(Canvas canvas) {
		drawPage(canvas);
	}

	public void terminate() {
		stopAnimation();
	}

	/**
	 * After a stop this still gives the page the turn settled on. A turn that went back to where
	 * it started settles on the current page.
	 */
	public PageTarget getTarget() {
		if (state == AnimationState.NoScrolling && lastState == AnimationState.AnimatedScrollingBackward
				&& slideDirection != null && getScrollOffset() == 0) {
			return PageTarget.current;
		}
		return getSwipeDirection(curX, curY);
	}

	public PageTarget getTargetAt(int x, int y) {
		return getSwipeDirection(x, y);
	}

	public void setup(SlideDirection direction, int width, int height) {
		slideDirection = direction;
		screenWidth = width;
		screenHeight = height;
	}

	public void startManualScrolling(int x, int y) {
		setState(AnimationState.ManualScrolling);
		onTouchDown(x, y);
	}

	public void scrollTo(int x, int y) {
		setScrollPosition(x, y);
	}

	public void fling(int x, int y, int speed, float velocityX) {
		onPageScrolled(x, y, speed, velocityX);
	}

	/**
	 * Turns to target with no drag: x and y are the start point, speed the growth of each step.
	 */
	public void startAnimatedScrolling(PageTarget target, int x, int y, int speed) {
		if (target == PageTarget.current) {
			return;
		}
		setState(getScrollDirectionForAnimation());
		// The sign says where the page moves; the edge it starts from follows from it.
		velocity = target == PageTarget.next ? -baseVelocity() : baseVelocity();
		startAnimation(x, y);
		onScrollFinished();
		calcSpeed(speed);
	}

	protected AnimationState getAnimationState() {
		return state;
	}

	/**
	 * The state before the last stop.
	 */
	protected AnimationState getLastState() {
		return lastState;
	}

	protected void setState(AnimationState newState) {
		state = newState;
	}

	protected void stopAnimation() {
		lastState = state;
		state = AnimationState.NoScrolling;
		onScrollSettled(curX, curY);
	}

	protected int getScrollOffset() {
		if (slideDirection == null || slideDirection.animatesHorizontally) {
			return curX - startX;
		}
		return curY - startY;
	}

	/**
	 * The page being turned to.
	 */
	protected Bitmap getCurrentBitmap() {
		return pageBitmaps.getBitmap(getTarget());
	}

	/**
	 * The page on screen when the turn began.
	 */
	protected Bitmap getNextBitmap() {
		return pageBitmaps.getBitmap(PageTarget.current);
	}

	protected void onScrollSettled(int x, int y) {
		lastTouchX = x;
		lastTouchY = y;
	}

	private float baseVelocity() {
		int size = (slideDirection == null || slideDirection.animatesHorizontally) ? screenWidth : screenHeight;
		return Math.max(1, size / 15);
	}

	protected abstract void drawPage(Canvas canvas);

	public abstract PageTarget getSwipeDirection(int x, int y);

	/**
	 * null for x and y starts the turn at the edge.
	 */
	protected abstract void startAnimation(Integer initialX, Integer initialY);

	protected abstract boolean isTurnComplete();

	protected abstract void calcSpeed(int speed);

	public abstract void advance();

	protected void onTouchDown(Integer initialX, Integer initialY) {
		curX = startX = initialX;
		curY = startY = initialY;
	}

	protected boolean isFlingFast(Float velocity) {
		return Math.abs(velocity) > ViewConfiguration.get(ReaderApplication.getAppContext()).getScaledMinimumFlingVelocity();
	}

	public void setScrollPosition(int x, int y) {
		if (state == AnimationState.ManualScrolling) {
			curX = x;
			curY = y;
		}
	}

	/**
	 * Forward plays a turn to its end; Backward takes the page back.
	 */
	protected AnimationState getScrollDirectionForAnimation() {
		return AnimationState.AnimatedScrollingForward;
	}

	/**
	 * On release of a drag: a fling along the drag, or a drag past a quarter of the page,
	 * completes the turn; anything else takes the page back.
	 */
	public void onPageScrolled(int x, int y, int speed, float xVel) {
		lastTouchX = x;
		lastTouchY = y;
		if (state == AnimationState.ManualScrolling) {
			setScrollPosition(x, y);
			int offset = getScrollOffset();
			boolean horizontal = slideDirection == null || slideDirection.animatesHorizontally;
			boolean complete;
			if (horizontal && isFlingFast(xVel)) {
				complete = offset != 0 && (xVel < 0) == (offset < 0);
			} else {
				complete = Math.abs(offset) > (horizontal ? screenWidth : screenHeight) / 4;
			}
			setState(complete ? AnimationState.AnimatedScrollingForward : AnimationState.AnimatedScrollingBackward);
			// Completing moves away from the start, going back moves toward it.
			velocity = ((offset < 0) == complete) ? -baseVelocity() : baseVelocity();
			calcSpeed(speed);
		}
	}

	/**
	 * Runs once the direction of a turn is known; subclasses set up their geometry here.
	 */
	protected void onScrollFinished() {
	}
}
