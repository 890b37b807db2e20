package com.utils;

import android.widget.ImageView;

import com.bratalia.net.ImageLoaderConfig;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

/**
 * The app's image loader: shows network images in views through Universal Image Loader,
 * configured and initialised on first use by ImageLoaderConfig.
 */
public class ImageLoader {
    private static ImageLoader instance = null;

    public static synchronized ImageLoader getInstance() {
        if (instance == null) {
            instance = new ImageLoader();
        }
        return instance;
    }

    private ImageLoader() {
    }

    public void displayImage(String uri, ImageView imageView, DisplayImageOptions options) {
        ImageLoaderConfig.getImageLoader().displayImage(uri, imageView, options);
    }

    public void display(String uri, ImageView imageView, DisplayImageOptions options) {
        displayImage(uri, imageView, options);
    }
}
