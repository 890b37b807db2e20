/*
 * Draws five gray star outlines and fills them in orange from the left by clipping, for a score
 * clamped to 0..10. setStar stores the score and asks for a redraw. onMeasure picks a height and a
 * width of five stars, and onDraw rebuilds one shared Path per star with buildStar.
 */
package com.bratalia.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.bratalia.R;

/**
 * Five stars filled in proportion to a score out of 10 (8.5 fills four and a quarter stars).
 */
public class RatingBar extends View {
	private static final int STAR_COUNT = 5;
	private static final float MAX_SCORE = 10f;

	private final Paint emptyPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint fullPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Path star = new Path();
	private float score = 0;

	public RatingBar(Context context) {
		this(context, null);
	}

	public RatingBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		emptyPaint.setColor(getResources().getColor(R.color.gray));
		fullPaint.setColor(getResources().getColor(R.color.orange));
	}

	public void setStar(float score) {
		// Clamping example: -2 becomes 0 and 12 becomes 10.
		this.score = Math.max(0, Math.min(MAX_SCORE, score));
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int height = MeasureSpec.getSize(heightMeasureSpec);
		if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED || height == 0) {
			// An unspecified or zero height falls back to 14 dp, converted with the screen
			// density.
			height = (int) (14 * getResources().getDisplayMetrics().density);
		}
		int width = resolveSize(height * STAR_COUNT, widthMeasureSpec);
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Each star is a square whose side is the smaller of the height and a fifth of the width,
		// so a wide bar keeps its stars square and packed at the left.
		float size = Math.min(getHeight(), getWidth() / (float) STAR_COUNT);
		float filled = score / MAX_SCORE * STAR_COUNT;
		for (int i = 0; i < STAR_COUNT; i++) {
			buildStar(size * i + size / 2, getHeight() / 2f, size / 2);
			canvas.drawPath(star, emptyPaint);
			// The share of star i to fill: score 8.5 gives filled 4.25, so stars 0 to 3 get 1 and
			// star 4 gets 0.25.
			float part = Math.max(0, Math.min(1, filled - i));
			if (part > 0) {
				canvas.save();
				canvas.clipRect(size * i, 0, size * i + size * part, getHeight());
				canvas.drawPath(star, fullPaint);
				canvas.restore();
			}
		}
	}

	private void buildStar(float cx, float cy, float radius) {
		star.reset();
		// Ten points, 36 degrees apart and starting straight up, alternate between the outer
		// radius at even k and 0.4 of it at odd k.
		float inner = radius * 0.4f;
		for (int k = 0; k < 10; k++) {
			double angle = Math.PI / 5 * k - Math.PI / 2;
			float r = (k % 2 == 0) ? radius : inner;
			float x = cx + (float) (r * Math.cos(angle));
			float y = cy + (float) (r * Math.sin(angle));
			if (k == 0) {
				star.moveTo(x, y);
			} else {
				star.lineTo(x, y);
			}
		}
		star.close();
	}
}
