/*
 * Button-like view whose label sits over a background and which fills from left to right with a
 * progress drawable as progress rises from 0 to 100. Two full-size bitmaps are rendered once:
 * background plus text in textColor, and progress drawable plus text in progressTextColor. onDraw
 * copies the part right of the split point from the first and the part left of it from the second,
 * so the label changes color exactly where the fill passes.
 */
package com.bratalia.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import com.bratalia.R;
import com.bratalia.net.StringUtils;

public class ProgressButton extends View {

	private Drawable backgroundDrawable;
	private Drawable progressDrawable;
	/**
	 * Both bitmaps are created at the first draw that needs them and then reused; nothing here
	 * recreates them after a size or text change.
	 */
	private Bitmap backgroundBitmap;
	private Bitmap progressBitmap;
	private Rect backgroundRect;
	private Rect progressRect;
	private TextPaint paint;
	
	private int textColor;
	private int progressTextColor;
	private float textSize;
	
	private String text;
	private int progress = 0;

	public ProgressButton(Context context) {
		super(context);

		textSize = 0;
	}

	public ProgressButton(Context context, AttributeSet attrs) {
		super(context, attrs);

		int backgroundResourceId = 0;
		int progressResourceId = 0;
		textSize = 0;
		
		// Missing colors fall back to the fields' current value, 0, which is transparent.
		if (attrs != null) {
			TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.ProgressButton);
			backgroundResourceId = array.getResourceId(3, 0);
			progressResourceId = array.getResourceId(4, 0);
			textColor = array.getColor(1, textColor);
			progressTextColor = array.getColor(5, progressTextColor);
			textSize = array.getDimension(2, textSize);
			text = array.getString(0);
			array.recycle();
		}

		if (backgroundResourceId != 0) {
			backgroundDrawable = getResources().getDrawable(backgroundResourceId);
		}
		
		if (progressResourceId != 0) {
			progressDrawable = getResources().getDrawable(progressResourceId);
		}

		paint = new TextPaint();

	}

	/**
	 * Only redraws on an actual change; the value is not clamped, and the split point assumes 0 to
	 * 100.
	 */
	public void setProgress(int progress) {
		if (this.progress != progress) {
			this.progress = progress;
			postInvalidate();
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int intrinsicWidth = getWidth();
		int intrinsicHeight = getHeight();

		if (backgroundBitmap == null) {
			backgroundRect = new Rect();

			backgroundBitmap = Bitmap.createBitmap(getWidth(), getHeight(),
					Bitmap.Config.ARGB_8888);
			Canvas tempCanvas = new Canvas(backgroundBitmap);

			if (backgroundDrawable != null) {
				backgroundDrawable.setBounds(0, 0, intrinsicWidth, intrinsicHeight);
				backgroundDrawable.draw(tempCanvas);
			}

			drawText(tempCanvas, textColor, text);
		}

		// The progress bitmap is made only once progress first rises above 0.
		if (progress > 0 && progressBitmap == null) {
			progressRect = new Rect();

			progressBitmap = Bitmap.createBitmap(getWidth(), getHeight(),
					Bitmap.Config.ARGB_8888);
			Canvas tempCanvas = new Canvas(progressBitmap);
			if (progressDrawable != null) {
				progressDrawable.setBounds(0, 0, intrinsicWidth, intrinsicHeight);
				progressDrawable.draw(tempCanvas);
			}

			drawText(tempCanvas, progressTextColor, text);
		}

		// Background bitmap covers the part right of the progress, progress bitmap the part left of it
		int width = getWidth() * progress / 100;
		// For example, width 300 and progress 40 put the split at 120: background pixels 120 to
		// 300, progress pixels 0 to 120.
		backgroundRect.left = width;
		backgroundRect.right = intrinsicWidth;
		backgroundRect.top = 0;
		backgroundRect.bottom = intrinsicHeight;
		// Source and destination rects are the same because each bitmap matches the view's size.
		canvas.drawBitmap(backgroundBitmap, backgroundRect, backgroundRect, paint);

		if (progress > 0) {
			progressRect.left = 0;
			progressRect.right = width;
			progressRect.top = 0;
			progressRect.bottom = intrinsicHeight;
			canvas.drawBitmap(progressBitmap, progressRect, progressRect, paint);
		}

	}

	/**
	 * Centers the text: x is half the leftover width; the baseline is (height - descent - ascent)
	 * / 2, with ascent negative, e.g. height 60, ascent -20, descent 5 give 37.5.
	 */
	private void drawText(Canvas canvas, int color, String text) {
		if (StringUtils.isEmpty((CharSequence) text)) {
			return;
		} 
		paint.setTextSize(textSize);
		paint.setColor(color);
		
		int l = text.length();

		int intrinsicHeight = getHeight();
		int intrinsicWidth = getWidth();
		
		float len = paint.measureText(text);
		
		canvas.drawText(text, 0, l, (intrinsicWidth - len) / 2,
				(intrinsicHeight - paint.descent() - paint.ascent()) / 2, paint);
		
	}

}
