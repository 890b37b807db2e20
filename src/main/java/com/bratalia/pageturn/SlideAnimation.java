/*
 * Moves pages in a straight slide. startAnimation fixes the start, calcSpeed sets a per-step speed
 * multiplier and takes the first step, and advance moves curX or curY by velocity until the scroll
 * offset passes the cutoff, then clamps the position and stops.
 */
package com.bratalia.pageturn;

import com.bratalia.view.PageView.PageTarget;

abstract class SlideAnimation extends PageAnimation {

	private float speedDecay;

	SlideAnimation(PageBitmaps pageBitmaps) {
		super(pageBitmaps);
	}
	
	@Override
	public PageTarget getSwipeDirection(int x, int y) {
		if (slideDirection == null) {
			return PageTarget.current;
		}else {
			switch (slideDirection) {
				case rightToLeft:
					return startX < x ? PageTarget.previous : PageTarget.next;
				case leftToRight:
					return startX < x ? PageTarget.next : PageTarget.previous;
				case up:
					return startY < y ? PageTarget.previous : PageTarget.next;
				case down:
					return startY < y ? PageTarget.next : PageTarget.previous;
			}
			return PageTarget.current;
		}
	}

	@Override
	protected void startAnimation(Integer initialX, Integer initialY) {
		// Without a touch position, the start is the edge the page leaves from: the far edge when
		// velocity is negative, otherwise 0.
		if (initialX == null || initialY == null) {
			if (slideDirection.animatesHorizontally) {
				initialX = velocity < 0 ? screenWidth : 0;
				initialY = 0;
			} else {
				initialX = 0;
				initialY = velocity < 0 ? screenHeight : 0;
			}
		}
		curX = startX = initialX;
		curY = startY = initialY;
	}

	@Override
	protected boolean isTurnComplete() {
		return true;
	}

	@Override
	protected void calcSpeed(int xOffset) {
		// Equals 1.5^(xOffset/4): xOffset 0 keeps the speed constant, 4 multiplies it by 1.5 each
		// step, and −4 by about 0.67.
		speedDecay = (float) Math.pow(1.5, 0.25 * xOffset);
		advance();
	}

	@Override
	public void advance() {
		if (getAnimationState().animating) {
			switch (slideDirection) {
				case rightToLeft:
					curX += (int) velocity;
					break;
				case leftToRight:
					curX -= (int) velocity;
					break;
				case up:
					curY += (int) velocity;
					break;
				case down:
					curY -= (int) velocity;
					break;
				default:
					break;
			}
			int cutoff;
			// Forward turns stop a full screen along the axis from the start, other turns at the
			// start itself, and the position is clamped exactly there before stopping.
			if (getAnimationState() == AnimationState.AnimatedScrollingForward) {
				cutoff = (slideDirection.animatesHorizontally ? screenWidth : screenHeight);
			} else {
				cutoff = 0;
			}
			if (velocity > 0) {
				if (getScrollOffset() >= cutoff) {
					if (slideDirection.animatesHorizontally) {
						curX = startX + cutoff;
					} else {
						curY = startY + cutoff;
					}
					stopAnimation();
					return;
				}
			} else {
				if (getScrollOffset() <= -cutoff) {
					if (slideDirection.animatesHorizontally) {
						curX = startX - cutoff;
					} else {
						curY = startY - cutoff;
					}
					stopAnimation();
					return;
				}
			}
			velocity *= speedDecay;
		}
	}
}
