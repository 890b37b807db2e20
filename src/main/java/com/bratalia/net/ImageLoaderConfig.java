package com.bratalia.net;

import android.content.Context;

import com.a.a.b.d_2;
import com.a.a.b.e_2;
import com.bratalia.ReaderApplication;
import com.utils.DebugUtils;
import com.utils.storage.ExternalStorage;

import java.io.File;
import java.io.IOException;

public class ImageLoaderConfig {
	
	public static d_2 getImageLoader () {
		d_2 instance = d_2.a();
		
        if (!instance.b()) {
        	Context appContext = ReaderApplication.getAppContext();

            // The disk cache gets a size of 0 and a limit of 300 files.
            e_2 config = new e_2.a_2(appContext)
                    .b(4)
                    .a(buildDiskCache(appContext, new com.a.a.a.a.b.c_2(), 0, 300))
                    .c(5)
                    .a(com.a.a.b.a.g.FIFO)
                    .a(5)
                    .a();
            instance.a(config);
        }
        
        return instance;
	}
	
	/**
	 * Uses the picture directory from ExternalStorage, with the app's internal cache dir as the
	 * reserve.
	 */
	private static com.a.a.a.a.a_2 buildDiskCache (Context appContext, com.a.a.a.a.b.a_2 fileNameGenerator, 
			long diskCacheSize, int diskCacheFileCount) {
		
		File reserveCacheDir = appContext.getCacheDir();
		File individualCacheDir = new File(ExternalStorage.getInstance().getPicDir());
		
		// With the arguments above, this branch is taken. If it throws IOException, or both limits
		// are 0 or less, the cache falls back to the directory returned by com.a.a.c.e.a.
		if ((diskCacheSize > 0) || (diskCacheFileCount > 0)) {
            try {
                return new com.a.a.a.a.a.a.b_2(individualCacheDir, reserveCacheDir, fileNameGenerator, diskCacheSize, diskCacheFileCount);
            } catch (IOException e) {
            	DebugUtils.Logger.i("image loader", e.getMessage());
            }
        }
		
		File cacheDir = com.a.a.c.e.a(appContext);
		
		return new com.a.a.a.a.a.b_2(cacheDir, reserveCacheDir, fileNameGenerator);
	}
	
}
