package com.bratalia.net;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

public class BitmapUtils {

	private static final int THUMB_SIZE = 150;
	private static final int THUMB_MAX_BYTES = 32 * 1024;

	/**
	 * A share thumbnail: the bitmap scaled to at most 150 px a side and JPEG-compressed, lowering
	 * the quality until it fits in 32 KiB. Null gives null.
	 */
	public static byte[] toThumbData(Bitmap bitmap) {
		if (bitmap == null) {
			return null;
		}
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		float scale = Math.min(1f, (float) THUMB_SIZE / Math.max(width, height));
		Bitmap thumb = Bitmap.createScaledBitmap(bitmap, Math.max(1, (int) (width * scale)),
				Math.max(1, (int) (height * scale)), true);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int quality = 90;
		thumb.compress(Bitmap.CompressFormat.JPEG, quality, out);
		while (out.size() > THUMB_MAX_BYTES && quality > 10) {
			quality -= 10;
			out.reset();
			thumb.compress(Bitmap.CompressFormat.JPEG, quality, out);
		}
		if (thumb != bitmap) {
			thumb.recycle();
		}
		return out.toByteArray();
	}
}
