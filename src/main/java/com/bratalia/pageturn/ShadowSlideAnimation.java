/*
 * Draws a slide turn: the current page stays in place while the next page is drawn shifted by the
 * drag distance along the slide axis, with a grey one-pixel line marking its leading edge.
 */
package com.bratalia.pageturn;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

public class ShadowSlideAnimation extends SlideAnimation {
	private final Paint shadowPaint = new Paint();
	public ShadowSlideAnimation(PageBitmaps pageBitmaps) {
		super(pageBitmaps);
	}

	@Override
	protected void drawPage(Canvas canvas) {
		canvas.drawBitmap(getCurrentBitmap(), 0, 0, shadowPaint);
		shadowPaint.setColor(Color.rgb(127, 127, 127));
		if (slideDirection.animatesHorizontally) {
			int dX = curX - startX;
			canvas.drawBitmap(getNextBitmap(), dX, 0, shadowPaint);

			// The line sits at the moving page's visible edge: dX 200 puts it at x 200, dX −200 at
			// screenWidth − 200, and no line is drawn at 0 or at a full screen.
			if (dX > 0 && dX < screenWidth) {
				canvas.drawLine(dX, 0, dX, screenHeight + 1, shadowPaint);
			} else if (dX < 0 && dX > -screenWidth) {
				canvas.drawLine(screenWidth + dX, 0, screenWidth + dX, screenHeight + 1, shadowPaint);
			}
		} else {
			int dY = curY - startY;
			canvas.drawBitmap(getNextBitmap(), 0, dY, shadowPaint);

			if (dY > 0 && dY < screenHeight) {
				canvas.drawLine(0, dY, screenWidth + 1, dY, shadowPaint);
			} else if (dY < 0 && dY > -screenHeight) {
				canvas.drawLine(0, screenHeight + dY, screenWidth + 1, dY + screenHeight, shadowPaint);
			}
		}
	}
	
}
