/*
 * Hands out the shared Universal Image Loader instance, configuring it on first use.
 * getImageLoader initialises the singleton once from the application context, and later calls
 * return it as already set up. buildDiskCache chooses the disk cache implementation from the
 * limits it is given.
 */
package com.bratalia.net;

import android.content.Context;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.bratalia.ReaderApplication;
import com.utils.DebugUtils;
import com.utils.storage.ExternalStorage;

import java.io.File;
import java.io.IOException;

public class ImageLoaderConfig {
	
	public static ImageLoader getImageLoader () {
		ImageLoader instance = ImageLoader.getInstance();
		
        if (!instance.isInited()) {
        	Context appContext = ReaderApplication.getAppContext();

            // Five loader threads at priority 4, with tasks run in FIFO order. The memory cache
            // takes 5% of the app's maximum memory, and the disk cache gets a size of 0 with a cap
            // of 300 files. Md5FileNameGenerator names cache files by an MD5 hash of the image
            // URI.
            ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(appContext)
                    .threadPriority(4)
                    .diskCache(buildDiskCache(appContext, new com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator(), 0, 300))
                    .memoryCacheSizePercentage(5)
                    .tasksProcessingOrder(com.nostra13.universalimageloader.core.assist.QueueProcessingType.FIFO)
                    .threadPoolSize(5)
                    .build();
            instance.init(config);
        }
        
        return instance;
	}
	
	private static com.nostra13.universalimageloader.cache.disc.DiskCache buildDiskCache (Context appContext, com.nostra13.universalimageloader.cache.disc.naming.FileNameGenerator fileNameGenerator, 
			long diskCacheSize, int diskCacheFileCount) {
		
		// The app cache directory is passed as the reserve directory to whichever cache type is
		// built below.
		File reserveCacheDir = appContext.getCacheDir();
		File individualCacheDir = new File(ExternalStorage.getInstance().getPicDir());
		
		// With the arguments above, this branch is taken. If it throws IOException, or both limits
		// are 0 or less, the cache falls back to the directory returned by StorageUtils.getCacheDirectory.
		if ((diskCacheSize > 0) || (diskCacheFileCount > 0)) {
            try {
                return new com.nostra13.universalimageloader.cache.disc.impl.ext.LruDiskCache(individualCacheDir, reserveCacheDir, fileNameGenerator, diskCacheSize, diskCacheFileCount);
            } catch (IOException e) {
            	DebugUtils.Logger.i("image loader", e.getMessage());
            }
        }
		
		File cacheDir = com.nostra13.universalimageloader.utils.StorageUtils.getCacheDirectory(appContext);
		
		return new com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache(cacheDir, reserveCacheDir, fileNameGenerator);
	}
	
}
