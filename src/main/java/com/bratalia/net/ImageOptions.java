/*
 * Three display option sets, built once when the class loads and shared by all users. The cover
 * set shows loading_img while loading and no_cover otherwise. The head set shows default_head in
 * every state. The plain set shows no placeholder.
 */
package com.bratalia.net;

import android.graphics.Bitmap;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.bratalia.R;

public class ImageOptions {
	
	/**
	 * All three cache in memory and on disk and decode as RGB_565, which uses 2 bytes per pixel
	 * and has no alpha.
	 */
	public static DisplayImageOptions coverOptions = null;
	public static DisplayImageOptions headOptions = null;
	public static DisplayImageOptions plainOptions = null;
    
    static {
    	coverOptions = new DisplayImageOptions.Builder()
		.showImageOnLoading(R.drawable.loading_img)
		.showImageForEmptyUri(R.drawable.no_cover)
		.showImageOnFail(R.drawable.no_cover)
		.cacheInMemory(true)
		.cacheOnDisk(true)
		.bitmapConfig(Bitmap.Config.RGB_565)
		.build();
    	
    	headOptions = new DisplayImageOptions.Builder()
		.showImageOnLoading(R.drawable.default_head)
		.showImageForEmptyUri(R.drawable.default_head)
		.showImageOnFail(R.drawable.default_head)
		.cacheInMemory(true)
		.cacheOnDisk(true)
		.bitmapConfig(Bitmap.Config.RGB_565)
		.build();
    	
    	// A resource id of 0 means no image is shown while loading, for an empty URI or on
    	// failure.
    	plainOptions = new DisplayImageOptions.Builder()
		.showImageOnLoading(0)
		.showImageForEmptyUri(0)
		.showImageOnFail(0)
		.cacheInMemory(true)
		.cacheOnDisk(true)
		.bitmapConfig(Bitmap.Config.RGB_565)
		.build();
    }
    
}
