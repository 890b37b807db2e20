package com.bratalia.pageturn;

import android.graphics.Bitmap;
import android.graphics.Point;

import com.bratalia.net.ScreenUtils;
import com.bratalia.view.PageView;
import com.bratalia.view.PageView.PageTarget;

/**
 * Three page bitmaps (previous, current, next) at the content size. A slot is drawn by the
 * PageView only when it is asked for and no longer holds its page.
 */
public class PageBitmaps {
	private final PageView pageView;
	private final Bitmap[] bitmaps = new Bitmap[3];
	private final boolean[] valid = new boolean[3];
	private int width;
	private int height;

	public PageBitmaps(PageView pageView) {
		this.pageView = pageView;
	}

	public Bitmap getBitmap(PageTarget target) {
		int slot = target.ordinal();
		if (bitmaps[slot] == null) {
			if (width <= 0 || height <= 0) {
				Point size = ScreenUtils.getContentSize(pageView.getContext());
				width = size.x;
				height = size.y;
			}
			bitmaps[slot] = Bitmap.createBitmap(Math.max(1, width), Math.max(1, height), Bitmap.Config.ARGB_8888);
			valid[slot] = false;
		}
		if (!valid[slot]) {
			pageView.drawPageType(bitmaps[slot], target);
			valid[slot] = true;
		}
		return bitmaps[slot];
	}

	/**
	 * Every slot is drawn again on its next use.
	 */
	public void reset() {
		for (int i = 0; i < valid.length; i++) {
			valid[i] = false;
		}
	}

	public void recycle() {
		for (int i = 0; i < bitmaps.length; i++) {
			if (bitmaps[i] != null) {
				bitmaps[i].recycle();
				bitmaps[i] = null;
			}
			valid[i] = false;
		}
	}

	public void setSize(int w, int h) {
		if (w != width || h != height) {
			recycle();
			width = w;
			height = h;
		}
	}

	/**
	 * After a committed turn the neighbour becomes the current page. The slot that falls off is
	 * reused for the new neighbour and drawn again.
	 */
	public void shift(boolean forward) {
		int prev = PageTarget.previous.ordinal();
		int cur = PageTarget.current.ordinal();
		int next = PageTarget.next.ordinal();
		if (forward) {
			Bitmap old = bitmaps[prev];
			bitmaps[prev] = bitmaps[cur];
			valid[prev] = valid[cur];
			bitmaps[cur] = bitmaps[next];
			valid[cur] = valid[next];
			bitmaps[next] = old;
			valid[next] = false;
		} else {
			Bitmap old = bitmaps[next];
			bitmaps[next] = bitmaps[cur];
			valid[next] = valid[cur];
			bitmaps[cur] = bitmaps[prev];
			valid[cur] = valid[prev];
			bitmaps[prev] = old;
			valid[prev] = false;
		}
	}
}
