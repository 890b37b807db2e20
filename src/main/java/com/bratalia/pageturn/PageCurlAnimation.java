/*
 * Renders a page turn as a curled corner. A fold line is computed from the tip of the curl
 * (touchPoint) and a screen corner on the right edge chosen by updateCorner. Each frame paints the
 * page outside the curl, the other page in the area the flap uncovers, the flap's back as a dimmed
 * mirror image, and gradient shadows along the fold and the flap's edges. During a drag,
 * setScrollPosition fixes the slide direction on the first move; on release, onPageScrolled picks
 * forward or backward, refits a parabola through the release point and sets the speed, and advance
 * then steps curX each frame, deriving curY from the parabola in curve mode 1. The draw steps
 * share pagePath, reversePath and foldAngle, so they must run in the order drawPageCurl calls
 * them.
 */
package com.bratalia.pageturn;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Region;
import android.graphics.drawable.GradientDrawable;
import android.view.ViewConfiguration;

import com.bratalia.ReaderApplication;
import com.bratalia.net.ScreenUtils;
import com.bratalia.view.PageView.PageTarget;
import com.bratalia.view.PageView.SlideDirection;
import com.utils.BitmapUtils;
import com.utils.DebugUtils;

public class PageCurlAnimation extends PageAnimation {
	/**
	 * Set by updateCorner from cornerPoint; decides on which side of each fold line the gradient
	 * strips are placed.
	 */
	boolean isCornerTop;
	/**
	 * Tip of the curled corner: curX/curY after updateTouchPoint has clamped them into the band
	 * next to the corner.
	 */
	Point touchPoint = new Point();
	Point cornerPoint = new Point();
	Point middlePoint = new Point();
	/**
	 * Where the fold line, the perpendicular bisector of touchPoint–cornerPoint, meets the
	 * corner's horizontal edge; controlPointB is where it meets the corner's vertical edge.
	 */
	Point controlPointA = new Point();
	Point controlPointB = new Point();
	/**
	 * Ends of the two fold curves on the corner's edges, pushed away from the corner by half the
	 * distance from each control point to the tip.
	 */
	Point anchorTop = new Point();
	Point anchorBottom = new Point();
	Point curveMidTop = new Point();
	Point curveMidBottom = new Point();
	/**
	 * Points about 7/8 of the way from the tip toward the control points; they bound both the
	 * uncovered quadrilateral and the flap's back.
	 */
	Point bendTop = new Point();
	Point bendBottom = new Point();
	/**
	 * Scratch path shared by drawBackPage, drawFoldShadows and drawFoldEdge; each resets it before
	 * building its own shape.
	 */
	private Path reversePath;
	/**
	 * Stays set once an UnsupportedOperationException has been caught, so later frames and speed
	 * calculations take the offscreen-bitmap path.
	 */
	private volatile boolean useFallbackDraw = false;
	private Bitmap cachedBitmap;
	/**
	 * Outline of the curled region, rebuilt in drawFrontPage and then read as a clip by the three
	 * later draw steps.
	 */
	private Path pagePath;
	/**
	 * 1: curY follows the fitted parabola and the tip is clamped near a top or bottom corner; 2:
	 * the tip sits on the bottom edge at curX.
	 */
	private int curveMode = 1;
	Paint shadowPaint;
	Matrix reflectMatrix;
	/**
	 * Row-major 3x3 values; drawFoldEdge rewrites only the four linear entries, so the translation
	 * entries stay 0 and the last row stays 0, 0, 1.
	 */
	float[] reflectMatrixValues = new float[] { 0, 0, 0, 0, 0, 0, 0, 0, 1 };

	GradientDrawable foldShadowLeft;
	GradientDrawable foldShadowRight;
	ColorMatrixColorFilter dimFilter;

	/**
	 * Set in drawBackPage and reused by drawFoldEdge in the same frame.
	 */
	float foldAngle;

	/**
	 * Distance from the tip to the corner; a quarter of it is the width of the fold strip in
	 * drawBackPage.
	 */
	float foldWidth;
	/**
	 * Multiplier applied to velocity after every advance step, so the speed compounds.
	 */
	private float speedFactor = 1.0f;

	GradientDrawable backShadowLeft;
	GradientDrawable backShadowRight;
	GradientDrawable cornerShadowLeft;
	GradientDrawable cornerShadowRight;
	GradientDrawable cornerShadowTopBottom;
	GradientDrawable cornerShadowBottomTop;
	int[] shadowColors;
	int[] foldColors;

	float diagonal;
	/**
	 * Chooses which root calcCurveX returns; set in startAnimation and onTouchDown, independently
	 * of isCornerTop.
	 */
	private boolean isTopCorner = false;
	/**
	 * Raised by updateTouchPoint when the fold leaves the screen during animation; consumed by the
	 * next advance.
	 */
	private boolean pendingFinish = false;

	/**
	 * Reset in onScrollSettled so that the next gesture's first move chooses the direction again.
	 */
	boolean hasMoved = false;
	Paint bitmapPaint = new Paint();

	/**
	 * Coefficients of curX = a·curY² + b·curY + c, written by calcCurveCoefficients and read by
	 * calcCurveX.
	 */
	private double curveCoefA;
	private double curveCoefB;
	private double curveCoefC;

	public PageCurlAnimation(PageBitmaps pageBitmaps) {
		super(pageBitmaps);
		shadowPaint = new Paint();
		shadowPaint.setStyle(Paint.Style.FILL);
		ColorMatrix cm = new ColorMatrix();
		// Scales each colour channel to 55% and adds 80, and scales alpha to 20%: white becomes
		// about 220, black becomes 80, and alpha 255 becomes 51, so the flap's back looks pale and
		// see-through.
		float mColorMatrix[] = new float[] { 0.55f, 0, 0, 0, 80.0f,
											0, 0.55f, 0, 0, 80.0f, 
											0, 0, 0.55f, 0, 80.0f, 
											0, 0, 0, 0.2f, 0 };
		cm.set(mColorMatrix);
		dimFilter = new ColorMatrixColorFilter(cm);
		reflectMatrix = new Matrix();
		pagePath = new Path();
		reversePath = new Path();
		initDrawables();
	}

	/**
	 * Each gradient pair uses the same colours in opposite orientations, so the dark end can lie
	 * against the fold on either side; isCornerTop selects which one of each pair is used.
	 */
	private void initDrawables() {
		{
			int[] backShadowColors = new int[] { 0X00333333, 0XB0333333 };
			backShadowRight = new GradientDrawable(GradientDrawable.Orientation.RIGHT_LEFT, backShadowColors);
			backShadowRight.setGradientType(GradientDrawable.LINEAR_GRADIENT);
			backShadowLeft = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, backShadowColors);
			backShadowLeft.setGradientType(GradientDrawable.LINEAR_GRADIENT);
		}
		{
			shadowColors = new int[] { 0XFF111111, 0X00111111 };
			foldShadowRight = new GradientDrawable(GradientDrawable.Orientation.RIGHT_LEFT, shadowColors);
			foldShadowRight.setGradientType(GradientDrawable.LINEAR_GRADIENT);
			foldShadowLeft = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, shadowColors);
			foldShadowLeft.setGradientType(GradientDrawable.LINEAR_GRADIENT);

		}
		{
			foldColors = new int[] { 0X80111111, 0X00111111 };
			cornerShadowLeft = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, foldColors);
			cornerShadowLeft.setGradientType(GradientDrawable.LINEAR_GRADIENT);
			cornerShadowRight = new GradientDrawable(GradientDrawable.Orientation.RIGHT_LEFT, foldColors);
			cornerShadowRight.setGradientType(GradientDrawable.LINEAR_GRADIENT);
			cornerShadowTopBottom = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, foldColors);
			cornerShadowTopBottom.setGradientType(GradientDrawable.LINEAR_GRADIENT);
			cornerShadowBottomTop = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, foldColors);
			cornerShadowBottomTop.setGradientType(GradientDrawable.LINEAR_GRADIENT);
		}
	
	}
	@Override
	protected void drawPage(Canvas canvas) {

		// Used as the length of the rotated gradient strips, so they reach across the screen at
		// any angle.
		diagonal = (float) Math.hypot(screenWidth, screenHeight);

		// On API 11 to 19, or after a failure, the curl is drawn into a reusable screen-sized
		// bitmap and then copied, which means the path clips are rendered by a software canvas.
		if ((android.os.Build.VERSION.SDK_INT <= 19 && android.os.Build.VERSION.SDK_INT >= 11) || useFallbackDraw) {
			// Reallocated only when it is missing or the screen size has changed; it takes its
			// config from the current page's bitmap.
			if (cachedBitmap == null || cachedBitmap.getWidth() != screenWidth || cachedBitmap.getHeight() != screenHeight) {
				cachedBitmap = Bitmap.createBitmap(screenWidth, screenHeight, getCurrentBitmap().getConfig());
			}
			Canvas offscreenCanvas = new Canvas(cachedBitmap);
			drawPageCurl(offscreenCanvas);
			canvas.drawBitmap(cachedBitmap, 0, 0, bitmapPaint);
		} else {
			try {
				drawPageCurl(canvas);
			} catch (UnsupportedOperationException e) {
				DebugUtils.Logger.error("UnsupportedOperationException", "e:" + e.getMessage());
				useFallbackDraw = true;
				drawPage(canvas);
			}
		}

	}

	private void drawPageCurl(Canvas canvas) {
		Bitmap pageBitmap, backBitmap;

		// pageBitmap fills the area outside the curl and is mirrored onto the flap; backBitmap
		// fills the area the flap uncovers.
		if (slideDirection == SlideDirection.rightToLeft) {
			pageBitmap = getNextBitmap();
			backBitmap = getCurrentBitmap();
		} else {
			pageBitmap = getCurrentBitmap();
			backBitmap = getNextBitmap();
		}

		// Fills the whole canvas with the page's average colour first, so any area that no layer
		// covers still matches the page.
		canvas.drawColor(BitmapUtils.getAverageColor(
				pageBitmap));

		updatePoints();

		// Order matters: drawFrontPage rebuilds pagePath and drawBackPage sets foldAngle, and the
		// later steps read both.
		drawFrontPage(canvas, pageBitmap, pagePath);

		drawBackPage(canvas, backBitmap);

		drawFoldShadows(canvas);

		drawFoldEdge(canvas, pageBitmap);
	}

	/**
	 * The outline runs from anchorTop along a quadratic curve bent toward controlPointA, then on
	 * straight edges through the tip, along a second curve to anchorBottom, and back through the
	 * corner.
	 */
	private void drawFrontPage(Canvas canvas, Bitmap bitmap, Path path) {
		pagePath.reset();
		pagePath.moveTo(anchorTop.x, anchorTop.y);
		pagePath.quadTo(controlPointA.x, controlPointA.y, curveMidTop.x, curveMidTop.y);

		pagePath.lineTo(touchPoint.x, touchPoint.y);
		pagePath.lineTo(curveMidBottom.x, curveMidBottom.y);
		pagePath.quadTo(controlPointB.x, controlPointB.y, anchorBottom.x, anchorBottom.y);
		pagePath.lineTo(cornerPoint.x, cornerPoint.y);
		pagePath.close();

		canvas.save();
		// XOR against the full-canvas clip keeps everything outside the curl; the path argument is
		// pagePath itself, rebuilt just above.
		canvas.clipPath(path, Region.Op.XOR);
		canvas.drawBitmap(bitmap, 0, 0, null);
		canvas.restore();
	}

	private void drawBackPage(Canvas canvas, Bitmap bitmap) {
		reversePath.reset();
		reversePath.moveTo(anchorTop.x, anchorTop.y);
		reversePath.lineTo(bendTop.x, bendTop.y);
		reversePath.lineTo(bendBottom.x, bendBottom.y);
		reversePath.lineTo(anchorBottom.x, anchorBottom.y);
		reversePath.lineTo(cornerPoint.x, cornerPoint.y);
		reversePath.close();

		// Angle of the fold line, taken from the offsets of the control points along the two
		// edges. Example: corner (1080, 0), controlPointA (674, 0), controlPointB (1080, 488)
		// gives atan2(-406, 488) ≈ -39.8°.
		foldAngle = (float) Math.toDegrees(Math.atan2(controlPointA.x - cornerPoint.x, controlPointB.y - cornerPoint.y));

		GradientDrawable drawable;
		int left;
		int right;
		// Before rotation, the strip is foldWidth/4 wide, on the right of anchorTop for a top
		// corner and on the left otherwise.
		if (isCornerTop) {
			drawable = foldShadowLeft;

			left = anchorTop.x;
			right = (int) (anchorTop.x + foldWidth / 4);

		} else {
			drawable = foldShadowRight;

			left = (int) (anchorTop.x - foldWidth / 4);
			right = anchorTop.x;
		}

		canvas.save();
		canvas.clipPath(pagePath);
		// The resulting clip is the part of the curl lying between the anchors and the bend
		// points, which is the area the flap has uncovered.
		canvas.clipPath(reversePath, Region.Op.INTERSECT);

		canvas.drawBitmap(bitmap, 0, 0, null);

		// Rotating about anchorTop lays the vertical strip along the fold line.
		canvas.rotate(foldAngle, anchorTop.x, anchorTop.y);

		drawable.setBounds(left, anchorTop.y, right, (int) (diagonal + anchorTop.y));

		drawable.draw(canvas);

		canvas.restore();

	}

	/**
	 * Draws two 25-px gradient strips on the page outside the curl, one along each flap edge that
	 * meets at the tip, each clipped to a quadrilateral next to its edge.
	 */
	public void drawFoldShadows(Canvas canvas) {
		double degree;

		if (isCornerTop) {
			// The angle shifts the edge direction by 45°; the sign of the y offset below flips for
			// bottom corners, which places the point (x, y) on the correct side of the tip.
			degree = Math.PI / 4 - Math.atan2(controlPointA.y - touchPoint.y, touchPoint.x - controlPointA.x);
		} else {
			degree = Math.PI / 4 - Math.atan2(touchPoint.y - controlPointA.y, touchPoint.x - controlPointA.x);
		}
		// 25·1.414 is close to 25·√2, the diagonal of a 25-px square, which matches the 25-px
		// width of the strips.
		double d1 = 25 * 1.414;

		double d2 = 25 * 1.414;
		float x = (float) (touchPoint.x + Math.cos(degree) * d2);
		float y;
		if (isCornerTop) {
			y = (float) (touchPoint.y + Math.sin(degree) * d1);
		} else {
			y = (float) (touchPoint.y - Math.sin(degree) * d1);
		}

		reversePath.reset();
		reversePath.moveTo(x, y);
		reversePath.lineTo(touchPoint.x, touchPoint.y);
		reversePath.lineTo(controlPointA.x, controlPointA.y);
		reversePath.lineTo(anchorTop.x, anchorTop.y);
		reversePath.close();

		GradientDrawable drawable;
		int left;
		int right;

		canvas.save();
		// XOR keeps the area outside the curl, and that area is then intersected with the
		// quadrilateral.
		canvas.clipPath(pagePath, Region.Op.XOR);
		canvas.clipPath(reversePath, Region.Op.INTERSECT);

		if (isCornerTop) {
			drawable = cornerShadowLeft;

			left = controlPointA.x;
			right = controlPointA.x + 25;
		} else {
			drawable = cornerShadowRight;

			left = (controlPointA.x - 25);
			right = controlPointA.x + 1;
		}

		// Rotates about controlPointA so that the strip, which reaches diagonal pixels upward from
		// that point, runs along the line toward the tip.
		degree = Math.atan2(touchPoint.x - controlPointA.x, controlPointA.y - touchPoint.y);
		canvas.rotate((float) Math.toDegrees(degree), controlPointA.x, controlPointA.y);

		drawable.setBounds(left, (int) (controlPointA.y - diagonal), right, controlPointA.y);
		drawable.draw(canvas);
		canvas.restore();
		// Same construction for the edge running toward controlPointB, this time with a horizontal
		// strip.
		reversePath.reset();
		reversePath.moveTo(x, y);
		reversePath.lineTo(touchPoint.x, touchPoint.y);
		reversePath.lineTo(controlPointB.x, controlPointB.y);
		reversePath.lineTo(anchorBottom.x, anchorBottom.y);
		reversePath.close();

		canvas.save();
		canvas.clipPath(pagePath, Region.Op.XOR);
		canvas.clipPath(reversePath, Region.Op.INTERSECT);

		if (isCornerTop) {
			drawable = cornerShadowTopBottom;
			left = controlPointB.y;
			right = controlPointB.y + 25;
		} else {
			drawable = cornerShadowBottomTop;
			left = controlPointB.y - 25;
			right = controlPointB.y + 1;
		}

		degree = Math.atan2(controlPointB.y - touchPoint.y, controlPointB.x - touchPoint.x);

		canvas.rotate((float) Math.toDegrees(degree), controlPointB.x, controlPointB.y);

		// When controlPointB lies above the screen, distanceC2B is measured from the bottom-left
		// corner; otherwise it is measured from the top-left corner.
		float controlB = controlPointB.y < 0 ? (float) (controlPointB.y - screenHeight) : controlPointB.y;
		int distanceC2B = (int) Math.hypot(controlPointB.x, controlB);

		// Beyond the diagonal, the strip's horizontal bounds are shifted left by distanceC2B and
		// widened by 25; otherwise the strip covers the diagonal's length to the left of
		// controlPointB.
		if (distanceC2B > diagonal) {
			drawable.setBounds(controlPointB.x - 25 - distanceC2B, left, (int) (controlPointB.x + diagonal) - distanceC2B,
					right);

		} else {
			drawable.setBounds((int) (controlPointB.x - diagonal), left, controlPointB.x, right);

		}

		drawable.draw(canvas);
		canvas.restore();
	}

	private void updatePoints() {
		// Rebuilds all curve points as well, because updateTouchPoint ends by calling
		// updateCurvePoints.
		updateTouchPoint();
	}

	/**
	 * Paints the flap's back: the front bitmap mirrored about the fold line and dimmed by
	 * dimFilter, plus a gradient strip along the fold.
	 */
	private void drawFoldEdge(Canvas canvas, Bitmap bitmap) {
		float oppositeLeg;
		float adjacentLeg;

		// Half the distance from each anchor to its control point, using integer division; the
		// smaller of the two sets the strip width. Example: anchorTop 471 and controlPointA 674
		// give 102, anchorBottom 732 and controlPointB 488 give 122, so the width is 102.
		adjacentLeg = Math.abs(((anchorTop.x + controlPointA.x) / 2) - controlPointA.x);

		oppositeLeg = Math.abs(((anchorBottom.y + controlPointB.y) / 2) - controlPointB.y);


		float foldShadowWidth = Math.min(adjacentLeg, oppositeLeg);
		reversePath.reset();
		// Polygon of the flap: the two bend points, then the two curve midpoints with the tip
		// between them.
		reversePath.moveTo(bendBottom.x, bendBottom.y);
		reversePath.lineTo(bendTop.x, bendTop.y);

		reversePath.lineTo(curveMidTop.x, curveMidTop.y);
		reversePath.lineTo(touchPoint.x, touchPoint.y);
		reversePath.lineTo(curveMidBottom.x, curveMidBottom.y);

		reversePath.close();

		GradientDrawable drawable;
		int vLeft;
		int vRight;
		if (isCornerTop) {
			vLeft = anchorTop.x - 1;
			vRight = (int) (anchorTop.x + foldShadowWidth + 1);

			drawable = backShadowLeft;

		} else {
			vLeft = (int) (anchorTop.x - foldShadowWidth - 1);
			vRight = anchorTop.x + 1;

			drawable = backShadowRight;
		}

		canvas.save();
		canvas.clipPath(pagePath);
		canvas.clipPath(reversePath, Region.Op.INTERSECT);

		shadowPaint.setColorFilter(dimFilter);

		// (f8, f9) is the unit vector from controlPointA to controlPointB, which is the direction
		// of the fold line.
		float dis = (float) Math.hypot(cornerPoint.x - controlPointA.x, controlPointB.y - cornerPoint.y);
		float f8 = (cornerPoint.x - controlPointA.x) / dis;
		float f9 = (controlPointB.y - cornerPoint.y) / dis;
		// These four entries form the reflection across a line through the origin with direction
		// (f8, f9).
		reflectMatrixValues[0] = 1 - 2 * f9 * f9;
		reflectMatrixValues[1] = 2 * f8 * f9;
		reflectMatrixValues[3] = reflectMatrixValues[1];
		reflectMatrixValues[4] = 1 - 2 * f8 * f8;
		reflectMatrix.reset();
		reflectMatrix.setValues(reflectMatrixValues);
		// preTranslate moves controlPointA to the origin before reflecting, and postTranslate
		// moves it back, so the mirror line passes through the fold.
		reflectMatrix.preTranslate(-controlPointA.x, -controlPointA.y);
		reflectMatrix.postTranslate(controlPointA.x, controlPointA.y);
		canvas.drawBitmap(bitmap, reflectMatrix, shadowPaint);

		shadowPaint.setColorFilter(null);

		// Reuses the foldAngle computed by drawBackPage in this frame.
		canvas.rotate(foldAngle, anchorTop.x, anchorTop.y);

		drawable.setBounds(vLeft, anchorTop.y, vRight, (int) (anchorTop.y + diagonal));
		drawable.draw(canvas);

		canvas.restore();
	}

	@Override
	public PageTarget getSwipeDirection(int x, int y) {
		if (slideDirection == null) {
			return PageTarget.current;
		} else if (getAnimationState() == AnimationState.ManualScrolling && !hasMoved) {
			return x > startX ? PageTarget.previous : PageTarget.next;

		} else {
			AnimationState animState = getLastState();

			switch (slideDirection) {
				case rightToLeft:
					// A finished backward animation on a right-to-left swipe keeps the current
					// page; every other right-to-left case gives the next page.
					if (getAnimationState() == AnimationState.NoScrolling && animState == AnimationState.AnimatedScrollingBackward) {
						return PageTarget.current;
					} else {
						return PageTarget.next;
					}
				case leftToRight:
					if (getAnimationState() == AnimationState.NoScrolling && animState == AnimationState.AnimatedScrollingForward) {
						return PageTarget.current;
					} else {
						return PageTarget.previous;
					}
				case up:
					// Vertical directions ignore the state and depend only on which half of the
					// screen startY lies in.
					return (startY < screenHeight / 2) ? PageTarget.previous : PageTarget.next;
				case down:
					return (startY < screenHeight / 2) ? PageTarget.next : PageTarget.previous;
			}

			return PageTarget.current;
		}
	}

	@Override
	protected void calcSpeed(int speed) {
		// The first step is a seventh of the screen width, and speed scales each later step, at
		// half strength on the direct-draw path. Example: width 1080, speed 3, direct draw gives
		// steps of 154, then about 231, then about 346.
		velocity = screenWidth / 7;

		if ((android.os.Build.VERSION.SDK_INT <= 19 && android.os.Build.VERSION.SDK_INT >= 11) || useFallbackDraw) {
			speedFactor = speed;
		} else {
			speedFactor = 0.5f * speed;
		}

		// Takes the first step immediately.
		advance();
	}

	@Override
	protected void startAnimation(Integer initialX, Integer initialY) {
		lastTouchX = cornerPoint.x;
		lastTouchY = cornerPoint.y;
		PointF pointMid = new PointF();
		PointF pointCorner = new PointF();
		if (slideDirection == SlideDirection.leftToRight) {
			startX = 0;
			curX = 0;
			curY = startY = initialY;
			curveMode = 2;
		} else {
			// Top quarter: the start lies halfway between the touch and the top-right corner, and
			// the parabola runs from (screenWidth, 0) through (0, initialY). Example: on
			// 1080×1920, a touch at (600, 300) starts at (840, 150).
			if (initialY < screenHeight / 4) {
				curX = startX = (initialX + screenWidth) / 2;
				curY = startY = initialY / 2;

				pointMid.x = screenWidth;
				pointMid.y = 0;
				pointCorner.x = 0;
				pointCorner.y = initialY;
				isTopCorner = true;

				calcCurveCoefficients(pointMid, pointCorner);
				curveMode = 1;
			} else if (initialY > (screenHeight * 3) / 4) {
				curX = startX = (initialX + screenWidth) / 2;
				curY = startY = screenHeight - (screenHeight - initialY) / 2;
				pointMid.x = screenWidth;
				pointMid.y = screenHeight;
				pointCorner.x = 0;
				pointCorner.y = initialY;
				isTopCorner = false;

				calcCurveCoefficients(pointMid, pointCorner);
				curveMode = 1;
			} else {
				curX = startX = (initialX + screenWidth) / 2;
				curY = startY = screenHeight / 2;
				curveMode = 2;
			}
		}
	}

	@Override
	protected void onTouchDown(Integer initialX, Integer initialY) {
		PointF pointMid = new PointF();
		PointF pointCorner = new PointF();
		if (curveMode == 2) {
			curX = startX = initialX;
			curY = startY = initialY;
		} else {
			curX = startX = touchPoint.x;
			curY = startY = touchPoint.y;

			isTopCorner = initialY < screenHeight / 2;

			pointMid.x = screenWidth;
			pointMid.y = isTopCorner ? 0 : screenHeight;
			pointCorner.x = initialX;
			pointCorner.y = initialY;

			calcCurveCoefficients(pointMid, pointCorner);
		}
	}

	@Override
	public void advance() {
		if (getAnimationState().animating) {
			// Finishes a turn that updateTouchPoint flagged in the previous frame; the step below
			// still runs.
			if (pendingFinish) {
				stopAnimation();
				pendingFinish = false;
			}

			// The step uses the speed from before this call; velocity is then scaled by
			// speedFactor for the next step.
			int aVelocity = (int) Math.abs(velocity);
			velocity *= speedFactor;

			int stopPos;

			// Forward moves curX left until it is a third of the width past the left edge; other
			// states move it right until it is a third past the right edge. Example: width 1080
			// stops at curX ≤ -360 or ≥ 1440.
			if (getAnimationState() == AnimationState.AnimatedScrollingForward) {
				stopPos = 0 - screenWidth / 3;
			} else {
				stopPos = screenWidth + screenWidth / 3;
			}
			if (getAnimationState() == AnimationState.AnimatedScrollingBackward) {
				curX += aVelocity;

				if (curX >= stopPos) {
					stopAnimation();
				}
			} else {
				curX -= aVelocity;

				if (curX <= stopPos) {
					stopAnimation();
				}
			}

			if (curveMode == 1) {
				curY = calcCurveX(curX);
			}
		}
	}

	@Override
	protected boolean isTurnComplete() {
		boolean result = true;
		int dY = Math.abs(curY - startY);
		int dX = Math.abs(curX - startX);
		if (slideDirection.animatesHorizontally) {
			if (dX < dY) {
				result = false;
			}
		} else {
			if (dY < dX) {
				result = false;
			}
		}
		return result;
	}

	/**
	 * Fits curX = a·(curY − p1.y)² + p1.x, a parabola with its vertex at the first point that
	 * passes through the second: a is the x gap divided by the squared y gap, b = −2a·p1.y and c =
	 * p1.x + a·p1.y². Example: (1080, 0) and (0, 200) give a = −0.027, b = 0, c = 1080.
	 */
	private void calcCurveCoefficients(PointF controlPoint1, PointF controlPoint2) {

		curveCoefA = (controlPoint2.x - controlPoint1.x) / ((controlPoint2.y - controlPoint1.y) * (controlPoint2.y - controlPoint1.y));
		curveCoefB = -2.0 * curveCoefA * controlPoint1.y;
		curveCoefC = controlPoint1.x + (curveCoefB * curveCoefB) / (4 * curveCoefA);

	}

	/**
	 * Solves a·t² + b·t + c = y with the quadratic formula and keeps the root on the screen side
	 * of the vertex: the larger root for a top corner, the smaller for a bottom one. Example: with
	 * the coefficients above, y = 540 gives t = ±141, so a top corner returns 141.
	 */
	private int calcCurveX(int y) {
		double x = Math.sqrt((y / curveCoefA) + (curveCoefB * curveCoefB) / (4 * curveCoefA * curveCoefA) - curveCoefC / curveCoefA);
		x -= curveCoefB / (curveCoefA * 2);

		double x2 = -Math.sqrt((y / curveCoefA) + (curveCoefB * curveCoefB) / (4 * curveCoefA * curveCoefA) - curveCoefC / curveCoefA);
		x2 -= curveCoefB / (curveCoefA * 2);

		return (int) (isTopCorner ? Math.max(x, x2) : Math.min(x, x2));

	}

	/**
	 * A right-to-left swipe that starts in the top or bottom quarter lifts the top-right or
	 * bottom-right corner along the parabola; every other start lifts the bottom-right corner with
	 * the tip on the bottom edge.
	 */
	private void updateCorner() {
		if ((startX == 0) && (startY == 0)) {
			curveMode = 2;
			cornerPoint.x = screenWidth;
			cornerPoint.y = screenHeight;
		} else if (slideDirection == SlideDirection.rightToLeft
				&& ((startY < screenHeight / 4) || (startY > (screenHeight * 3) / 4))) {
			curveMode = 1;
			cornerPoint.x = screenWidth;
			cornerPoint.y = (startY > screenHeight / 2) ? screenHeight : 0;
		} else {
			curveMode = 2;
			cornerPoint.x = screenWidth;
			cornerPoint.y = screenHeight;
		}

		// True for the bottom-left or top-right corner; of the corners chosen above, that is the
		// top-right one.
		isCornerTop = ((cornerPoint.x == 0) && (cornerPoint.y == screenHeight)) || ((cornerPoint.x == screenWidth) && (cornerPoint.y == 0));
	}

	private void updateTouchPoint() {
		if (curveMode == 2) {
			touchPoint.x = curX;
			touchPoint.y = screenHeight;
		} else {
			if (slideDirection.animatesHorizontally) {
				touchPoint.x = curX;
				if (cornerPoint.y == 0) {
					// Keeps the tip within the third of the screen next to its corner and at least
					// one pixel from the screen edge. Example: height 1920, top corner, curY 900
					// becomes 640 and curY 0 becomes 1.
					touchPoint.y = Math.max(1, Math.min(screenHeight / 3, curY));
				} else {
					touchPoint.y = Math.max(screenHeight * 2 / 3, Math.min(screenHeight - 1, curY));
				}
			} else {
				touchPoint.y = curY;
				if (cornerPoint.x == 0) {
					touchPoint.x = Math.max(1, Math.min(screenWidth / 2, curX));
				} else {
					touchPoint.x = Math.max(screenWidth / 2, Math.min(screenWidth - 1, curX));
				}
			}
		}
		updateCurvePoints();

		// The fold ran past the left edge: while idle, move the touch point left as long as that helps;
		// while animating, finish on the next step.
		if (anchorTop.x < -20) {
			if (!getAnimationState().animating) {
				int previousX;
				// Each pass moves the tip 20 px left and recomputes. The loop stops once
				// anchorTop.x is back at -20 or more, or after a pass that moved anchorTop further
				// left, and it keeps that pass's position.
				do {
					if (anchorTop.x >= -20) {
						return;
					}
					touchPoint.x -= 20;
					previousX = anchorTop.x;
					updateCurvePoints();
				} while (anchorTop.x >= previousX);
				return;
			}
			// During animation the frame is drawn as it is, and the next advance finishes the
			// turn.
			pendingFinish = true;
		}
	}

	/**
	 * Example with corner (1080, 0) and tip (600, 400): middle (840, 200), controlPointA (674, 0),
	 * controlPointB (1080, 488), anchorTop (471, 0), anchorBottom (1080, 732), curve midpoints
	 * (637, 200) and (840, 444), bend points (613, 50) and (1020, 538).
	 */
	private void updateCurvePoints() {

		middlePoint.x = (touchPoint.x + cornerPoint.x) / 2;
		middlePoint.y = (touchPoint.y + cornerPoint.y) / 2;

		// A tip in the corner's column would make the division by cornerPoint.x − middlePoint.x
		// below a division by zero; the 10-px shift prevents that.
		if (middlePoint.x == cornerPoint.x) {
			middlePoint.x += 10;
		}
		// For a corner off the left edge, this is where the bisector meets the corner's row: mx −
		// (cy − my)²/(cx − mx), computed in integer arithmetic.
		controlPointA.x = (cornerPoint.x == 0) ? (cornerPoint.y - middlePoint.y) * (cornerPoint.y - middlePoint.y) / (cornerPoint.x - middlePoint.x) : middlePoint.x
				- (cornerPoint.y - middlePoint.y)
				* (cornerPoint.y - middlePoint.y) / (cornerPoint.x - middlePoint.x);
		controlPointA.y = cornerPoint.y;

		controlPointB.x = cornerPoint.x;
		// The same calculation on the corner's column. When the tip lies on the corner's row, the
		// bisector is parallel to that column, and -100000 puts controlPointB far off screen
		// instead.
		controlPointB.y = (cornerPoint.y - middlePoint.y) == 0 ? -100000 : middlePoint.y - (cornerPoint.x - middlePoint.x)
				* (cornerPoint.x - middlePoint.x) / (cornerPoint.y - middlePoint.y);

		// With controlPointB at -100000, the int squares can overflow; if the sum comes out
		// negative, the root is NaN and |controlPointB.y| is used instead.
		float cornerDistance = (float) Math.sqrt((controlPointB.x - touchPoint.x)
				* (controlPointB.x - touchPoint.x) + (controlPointB.y - touchPoint.y)
				* (controlPointB.y - touchPoint.y)) / 2;

		if (Float.isNaN(cornerDistance))
		{
			cornerDistance = Math.abs(controlPointB.y);
		}

		// Negated for a top corner so that anchorBottom moves down, away from the corner;
		// controlDistance is negated for a left-edge corner for the same reason.
		if (cornerPoint.y == 0)
			cornerDistance = -cornerDistance;

		float controlDistance = (float) Math.sqrt((controlPointA.x - touchPoint.x) * (controlPointA.x - touchPoint.x) + (controlPointA.y - touchPoint.y)
				* (controlPointA.y - touchPoint.y)) / 2;

		if (cornerPoint.x == 0)
			controlDistance = -controlDistance;

		curveMidBottom.x = (touchPoint.x + cornerPoint.x) / 2;
		curveMidBottom.y = (touchPoint.y + controlPointB.y) / 2;

		anchorBottom.x = cornerPoint.x;
		anchorBottom.y = controlPointB.y - (int) cornerDistance;

		curveMidTop.x = (touchPoint.x + controlPointA.x) / 2;
		curveMidTop.y = (touchPoint.y + cornerPoint.y) / 2;

		anchorTop.x = controlPointA.x - (int) controlDistance;
		anchorTop.y = cornerPoint.y;

		// Weighted 1:7 toward the control point, then pulled back by a quarter of the matching
		// distance, since 2·distance/8 equals distance/4.
		bendTop.x = (int) (touchPoint.x + (controlPointA.x * 7) - controlDistance * 2) / 8;
		bendTop.y = (touchPoint.y + (cornerPoint.y * 7)) / 8;

		bendBottom.x = (touchPoint.x + (cornerPoint.x * 7)) / 8;
		bendBottom.y = (int) (touchPoint.y + (controlPointB.y * 7) - cornerDistance * 2) / 8;

		foldWidth = (float) Math.hypot((touchPoint.x - cornerPoint.x), (touchPoint.y - cornerPoint.y));
	}

	@Override
	protected boolean isFlingFast(Float velocity) {
		// The threshold is the platform's scaled minimum fling velocity, so it follows screen
		// density.
		return Math.abs(velocity) > ViewConfiguration.get(ReaderApplication.getAppContext()).getScaledMinimumFlingVelocity();
	}

	@Override
	public void setScrollPosition(int x, int y) {

		if (getAnimationState() == AnimationState.ManualScrolling) {
			// Compares the position before this update, so the flag stays false while curX/curY
			// still equal the start, as on the first call. That call fixes the direction (x at or
			// left of startX means rightToLeft) and lets updateCorner choose the corner.
			hasMoved = !((curX == startX && curY == startY));
			curX = x;
			curY = y;
			if (!hasMoved) {
				if (curX <= startX) {
					slideDirection = SlideDirection.rightToLeft;
				} else {
					slideDirection = SlideDirection.leftToRight;
				}
				onScrollFinished();
			}
		}
	}

	@Override
	protected AnimationState getScrollDirectionForAnimation() {
		return slideDirection == SlideDirection.rightToLeft ? AnimationState.AnimatedScrollingForward : AnimationState.AnimatedScrollingBackward;
	}

	@Override
	public void onPageScrolled(int x, int y, int scrollOffsetX, float xVel) {

		lastTouchX = x;
		lastTouchY = y;

		if (getAnimationState() == AnimationState.ManualScrolling) {
			AnimationState direction;
			AnimationState curDirection;
			if (isFlingFast(xVel)) {

				// A fast fling decides by sign alone: a positive xVel animates backward.
				if (xVel > 0) {
					direction = AnimationState.AnimatedScrollingBackward;
				} else {
					direction = AnimationState.AnimatedScrollingForward;
				}
			} else {
				int dx;
				if (slideDirection.animatesHorizontally) {
					dx = x - startX;
				} else {
					dx = y - startY;
				}
				// A slow drag must go beyond the smaller of two limits: a quarter or a third of
				// the screen along the axis, and half the density dpi. Example: a 1080×1920
				// portrait screen at 480 dpi gives min(360, 240) = 240, so dx −300 animates
				// forward.
				int dPI = ScreenUtils.getDensityDpi();
				int pageFling = (slideDirection.animatesHorizontally) ? ((screenWidth > screenHeight) ? screenWidth / 4 : screenWidth / 3)
						: ((screenHeight > screenWidth) ? screenHeight / 4 : screenHeight / 3);

				// Within the threshold the state follows the slide direction: forward for
				// rightToLeft, backward otherwise.
				if (Math.abs(dx) <= Math.min(pageFling, dPI / 2)) {
					if (slideDirection == SlideDirection.rightToLeft) {
						curDirection = AnimationState.AnimatedScrollingForward;
					} else {
						curDirection = AnimationState.AnimatedScrollingBackward;
					}
				} else {
					// Beyond the threshold only the sign of dx counts: positive means backward,
					// zero or negative means forward.
					if (dx > 0) {
						if (slideDirection == SlideDirection.rightToLeft) {
							curDirection = AnimationState.AnimatedScrollingBackward;
						} else {
							curDirection = AnimationState.AnimatedScrollingBackward;
						}
					} else {
						if (slideDirection == SlideDirection.rightToLeft) {
							curDirection = AnimationState.AnimatedScrollingForward;
						} else {
							curDirection = AnimationState.AnimatedScrollingForward;
						}
					}
				}
				direction = curDirection;
			}

			setState(direction);

			// Refits the curve through the release point before the first step is taken.
			onTouchDown(x, y);

			calcSpeed(scrollOffsetX);
		}

	}

	@Override
	protected void onScrollFinished() {
		updateCorner();
	}

	@Override
	public void onScrollSettled(int x, int y) {
		super.onScrollSettled(x, y);
		hasMoved = false;
	}
}
