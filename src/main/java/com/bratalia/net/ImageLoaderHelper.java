package com.bratalia.net;

import com.nostra13.universalimageloader.core.ImageLoader;

public class ImageLoaderHelper {

	/**
	 * The app's shared image loader, set up by ImageLoaderConfig on first use.
	 */
	public static ImageLoader getInstance() {
		return ImageLoaderConfig.getImageLoader();
	}
}
