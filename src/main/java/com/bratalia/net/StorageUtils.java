package com.bratalia.net;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;

import com.bratalia.AppGlobals;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class StorageUtils {

	/**
	 * Roots of the mounted, writable storage volumes: the primary one first, then removable
	 * cards. Empty when none is mounted.
	 */
	public static List<String> getStoragePaths(Context context) {
		List<String> paths = new ArrayList<String>();
		if (AppGlobals.getSdkVersion() >= 19) {
			File[] dirs = context.getExternalFilesDirs(null);
			if (dirs != null) {
				for (File dir : dirs) {
					if (dir == null || !Environment.MEDIA_MOUNTED.equals(Environment.getStorageState(dir))) {
						continue;
					}
					// <root>/Android/data/<package>/files -> <root>
					String path = dir.getAbsolutePath();
					int index = path.indexOf("/Android/data/");
					String root = index > 0 ? path.substring(0, index) : path;
					if (new File(root).canWrite() && !paths.contains(root)) {
						paths.add(root);
					}
				}
			}
		} else if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			paths.add(Environment.getExternalStorageDirectory().getAbsolutePath());
		}
		return paths;
	}

	/**
	 * Free bytes an app may use on the volume holding path; 0 when it cannot be read.
	 */
	public static long getAvailableSize(String path) {
		try {
			StatFs stat = new StatFs(path);
			return (long) stat.getAvailableBlocks() * stat.getBlockSize();
		} catch (Exception e) {
			return 0;
		}
	}
}
