package com.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;

import com.utils.storage.FileUtils;

/**
 * Bitmap and colour helpers.
 *
 * The custom reading colours are kept as five ints (see CustomReaderBgActivity): 0 background
 * hue (0-360), 1 background saturation (0-255), 2 background overlay alpha (0-255), 3 text hue
 * (0-360), 4 text saturation (0-255).
 */
public class BitmapUtils {
    /** Brightness of the custom text colour, dark enough to read on a light page. */
    private static final float TEXT_VALUE = 0.25f;
    /** Side of the page bitmap made when no background image is saved; it is stretched. */
    private static final int PLAIN_PAGE_SIZE = 16;

    private static float hue(int value) {
        return (value >= 360 || value < 0) ? 0 : value;
    }

    private static float unit(int value) {
        return Math.max(0, Math.min(255, value)) / 255f;
    }

    /**
     * Returns {r, g, b}, each 0-255, for a hue in degrees and saturation and value from 0 to 1.
     */
    public static int[] hsvToRgb(float h, float s, float v) {
        int color = Color.HSVToColor(new float[] { h, s, v });
        return new int[] { Color.red(color), Color.green(color), Color.blue(color) };
    }

    /**
     * The background tint: the hue at the chosen saturation, with the chosen alpha, laid over the
     * page image.
     */
    public static int createBgColor(int[] params) {
        return Color.HSVToColor((int) (unit(params[2]) * 255),
                new float[] { hue(params[0]), unit(params[1]), 1f });
    }

    public static int createTextColor(int[] params) {
        return Color.HSVToColor(new float[] { hue(params[3]), unit(params[4]), TEXT_VALUE });
    }

    /**
     * The text colour of the custom reading mode.
     */
    public static int toColor(int[] params) {
        return createTextColor(params);
    }

    /**
     * The page of the custom reading mode: the saved background image (config/read_bg.bitmap) or
     * plain white, with the background tint drawn over it.
     */
    public static Bitmap toBitmap(int[] params) {
        Bitmap page = null;
        if (FileUtils.exists("read_bg.bitmap", "config")) {
            Bitmap saved = BitmapFactory.decodeFile(FileUtils.getPath("read_bg.bitmap", "config"));
            if (saved != null) {
                page = saved.copy(Bitmap.Config.ARGB_8888, true);
                saved.recycle();
            }
        }
        if (page == null) {
            page = Bitmap.createBitmap(PLAIN_PAGE_SIZE, PLAIN_PAGE_SIZE, Bitmap.Config.ARGB_8888);
            page.eraseColor(Color.WHITE);
        }
        if (params != null && params.length >= 3) {
            new Canvas(page).drawColor(createBgColor(params));
        }
        return page;
    }

    /**
     * Mean colour of the bitmap, sampled on a grid of at most 32 x 32 pixels. Null gives white.
     */
    public static int getAverageColor(Bitmap bitmap) {
        if (bitmap == null || bitmap.isRecycled() || bitmap.getWidth() == 0 || bitmap.getHeight() == 0) {
            return Color.WHITE;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int stepX = Math.max(1, width / 32);
        int stepY = Math.max(1, height / 32);
        long r = 0, g = 0, b = 0;
        int count = 0;
        for (int y = 0; y < height; y += stepY) {
            for (int x = 0; x < width; x += stepX) {
                int c = bitmap.getPixel(x, y);
                r += Color.red(c);
                g += Color.green(c);
                b += Color.blue(c);
                count++;
            }
        }
        return Color.rgb((int) (r / count), (int) (g / count), (int) (b / count));
    }
}
