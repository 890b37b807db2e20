/*
 * Draws a 2x2 grid of cover thumbnails inside a filled, outlined rectangle. layout must run first:
 * it creates the slot arrays and cell positions, and until then draw returns early. setBitmap
 * fills slots and raises loadedCount. Slots below loadedCount are drawn as a scaled image, or as a
 * placeholder when the slot is null. Later slots are drawn as a dashed empty box with its 1-based
 * number. A construction-time requestId is stored as the ImageView tag, so isCurrent can tell
 * whether the view still belongs to this drawable.
 */
package com.bratalia.widget;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.widget.ImageView;

import com.bratalia.R;
import com.bratalia.ReaderApplication;
import com.bratalia.net.ScreenUtils;
import com.utils.AppUtils;
import com.utils.DebugUtils;
import com.utils.TimeUtils;

public class CoverGridDrawable extends Drawable {

	/**
	 * Fixed at four because layout positions exactly cells 0 to 3.
	 */
	private final int slotCount = 4;

	private Bitmap bitmaps[] = null;
	private GridCell cells[] = null;
	private int cellWidth = 0;
	private int cellHeight = 0;

	private Bitmap placeholder = null;
	private int loadedCount = 0;

	private ImageView imageView = null;
	/**
	 * Taken from TimeUtils.now() in the constructor and written into the ImageView tag by
	 * setImageView.
	 */
	private long requestId = 0;

	private class GridCell {
		float x;
		float y;

		public GridCell(float x, float y) {
			this.x = x;
			this.y = y;
		}
	}

	private Rect bounds = null;
	private Paint fillPaint = null;
	private Paint strokePaint = null;
	private Paint dashPaint = null;
	private Path path = null;
	private Paint textPaint = null;
	/**
	 * Pushes the number's baseline down so the digit sits near the cell's vertical centre.
	 */
	private float textOffset = 0;

	public CoverGridDrawable() {
		super();

		requestId = TimeUtils.now();

		int bgColor = ReaderApplication.getAppContext().getResources().getColor(R.color.bg_gray_white);
		int strokeColor = ReaderApplication.getAppContext().getResources().getColor(R.color.img_bg_color);
		fillPaint = new Paint();
		fillPaint.setColor(bgColor);
		fillPaint.setStyle(Paint.Style.FILL);
		strokePaint = new Paint();
		strokePaint.setColor(strokeColor);
		strokePaint.setStyle(Paint.Style.STROKE);

		int sepColor = ReaderApplication.getAppContext().getResources().getColor(R.color.img_bg_color);
		dashPaint = new Paint();
		dashPaint.setColor(sepColor);
		dashPaint.setStyle(Paint.Style.STROKE);
		dashPaint.setPathEffect(new DashPathEffect(new float[] { 5, 5 }, 1));
		dashPaint.setAntiAlias(true);
		dashPaint.setStrokeWidth(1);

		path = new Path();

		textPaint = new TextPaint();
		textPaint.setColor(sepColor);
		textPaint.setTextAlign(Paint.Align.CENTER);
		textPaint.setTextSize(AppUtils.dpToPx(16.0f));

		textOffset = AppUtils.dpToPx(6.0f);
	}

	/**
	 * The horizontal space left after two cells is split into three equal gaps: left, middle and
	 * right. For example, width 200 and cellWidth 60 give gw = 80 / 3 ≈ 26.67. Cell 0 then starts
	 * at x ≈ 26.67 and cell 1 at 26.67 × 2 + 60 ≈ 113.33. Rows are placed the same way.
	 */
	public void layout(int width, int height, int cellWidth, int cellHeight) {
		this.cellWidth = cellWidth;
		this.cellHeight = cellHeight;

		bitmaps = new Bitmap[slotCount];
		cells = new GridCell[slotCount];

		float gw = (width - cellWidth * 2) / 3.0f;
		float gh = (height - cellHeight * 2) / 3.0f;

		cells[0] = new GridCell(gw, gh);
		cells[1] = new GridCell(gw * 2.0f + cellWidth, gh);
		cells[2] = new GridCell(gw, gh * 2.0f + cellHeight);
		cells[3] = new GridCell(gw * 2.0f + cellWidth, gh * 2.0f + cellHeight);

		// Reset so that bitmaps set before this layout no longer count, and every slot draws as
		// empty until set again.
		loadedCount = 0;

		bounds = new Rect(0, 0, width, height);
		float density = ScreenUtils.getDensity();
		// width / density is the width in dp. A width of 240 px at density 3 is 80 dp, which
		// selects the thicker 3 dp stroke, or 9 px.
		if (width / density >= 80.0f) {
			strokePaint.setStrokeWidth(3.0f * density);
		} else {
			strokePaint.setStrokeWidth(2.0f * density);
		}
	}

	/**
	 * Needs layout to have run, because bitmaps is null before then and the assignment below would
	 * throw a NullPointerException.
	 */
	public void setBitmap(int index, Bitmap bitmap) {
		DebugUtils.Logger.log("test", "set map:"+index);
		if (index < 0 || index >= slotCount) {
			return;
		}

		bitmaps[index] = bitmap;
		// loadedCount becomes the highest index set plus one. Setting index 2 first makes it 3, so
		// slots 0 and 1, still null, draw the placeholder.
		if (index >= loadedCount) {
			loadedCount = index + 1;
		}
	}

	@Override
	public void draw(Canvas canvas) {
		if (bounds == null) {
			return;
		}

		canvas.drawRect(bounds, fillPaint);
		canvas.drawRect(bounds, strokePaint);

		for (int i = 0; i < slotCount; i++) {
			if (i < loadedCount) {
				if (bitmaps[i] != null) {
					// Each slot is scaled to exactly cellWidth × cellHeight on every draw, without
					// filtering.
					Bitmap bitmap = Bitmap.createScaledBitmap(bitmaps[i], cellWidth, cellHeight, false);
					canvas.drawBitmap(bitmap, cells[i].x, cells[i].y, null);

				}
				else {
					// The no_cover resource is loaded on first need and cached for later draws.
					if (placeholder == null) {
						placeholder = ((BitmapDrawable) ReaderApplication.getAppContext().getResources()
								.getDrawable(R.drawable.no_cover)).getBitmap();
					}
					if (placeholder != null) {
						Bitmap bitmap = Bitmap.createScaledBitmap(placeholder, cellWidth, cellHeight, false);
						canvas.drawBitmap(bitmap, cells[i].x, cells[i].y, null);
					}
				}
			} else {
				// The four dashed edges of an empty slot are added one by one to the shared path.
				float left = cells[i].x;
				float top = cells[i].y;
				path.moveTo(left, top);
				path.lineTo(left + cellWidth, top);
				canvas.drawPath(path, dashPaint);

				path.moveTo(left, top + cellHeight);
				path.lineTo(left + cellWidth, top + cellHeight);
				canvas.drawPath(path, dashPaint);

				path.moveTo(left, top);
				path.lineTo(left, top + cellHeight);
				canvas.drawPath(path, dashPaint);

				path.moveTo(left + cellWidth, top);
				path.lineTo(left + cellWidth, top + cellHeight);
				canvas.drawPath(path, dashPaint);

				// The slot number is 1-based and is centred horizontally because textPaint uses
				// Align.CENTER.
				canvas.drawText(String.valueOf(i + 1), left + cellWidth / 2, top + cellHeight / 2 + textOffset, textPaint);
			}
		}
	}

	@Override
	public void setAlpha(int alpha) {
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
	}

	@Override
	public int getOpacity() {
		return 0;
	}

	/**
	 * Marks the view with this drawable's requestId. A later drawable bound to the same view
	 * replaces the tag, and that makes isCurrent return false here.
	 */
	public void setImageView(ImageView imageView) {
		this.imageView = imageView;
		this.imageView.setTag(requestId);
	}

	/**
	 * Returns true when no view is set or the tag is not a Long; otherwise it returns true only if
	 * the tag still matches requestId.
	 */
	public boolean isCurrent() {
		if (imageView != null) {
			if ((imageView.getTag() instanceof Long)) {
				return (requestId == (Long) imageView.getTag());
			}
		}

		return true;
	}

	/**
	 * postInvalidate queues a redraw, so it may be called off the UI thread.
	 */
	public void invalidateView() {
		if (imageView != null) {
			imageView.postInvalidate();
		}
	}

}
