/*
 * Reads screen metrics and orientation from the application context's resources, plus the system
 * auto-rotate setting. Each call reads fresh values; nothing is cached here.
 */
package com.bratalia.net;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.provider.Settings;

import com.bratalia.ReaderApplication;
import com.bratalia.settings.ReadSettings;
import com.utils.AppUtils;

public class ScreenUtils {
	/**
	 * 返回 px值
	 * @param dpVal dp值
	 * @return px值
	 */
	public static int dpToPx(float dpVal) {
		final float scale = ReaderApplication.getAppContext().getResources().getDisplayMetrics().density;
		// Rounds half away from zero, since the int cast truncates toward zero. At density 1.5, 3
		// dp gives 4.5 + 0.5 = 5 px and -3 dp gives -4.5 - 0.5 = -5 px.
		return (int) (dpVal * scale + 0.5F * (dpVal >= 0 ? 1 : -1));
	}
	
	public static float getDensity() {
		return ReaderApplication.getAppContext().getResources().getDisplayMetrics().density;
	}
	
	public static int getDensityDpi() {
		return ReaderApplication.getAppContext().getResources().getDisplayMetrics().densityDpi;
	}
	
	/**
	 * The larger of width and height in pixels, whatever the current orientation.
	 */
	public static int getLongerSide() {  
        int result = 0;
        int width = ReaderApplication.getAppContext().getResources().getDisplayMetrics().widthPixels;
        int height = ReaderApplication.getAppContext().getResources().getDisplayMetrics().heightPixels;
        
        result = (width > height) ? width : height;
        return result;
    }
	
	public static int getScreenWidth() {
		return ReaderApplication.getAppContext().getResources().getDisplayMetrics().widthPixels;
	}
	
	public static int getScreenHeight() {
		return ReaderApplication.getAppContext().getResources().getDisplayMetrics().heightPixels;
	}
	
	/**
	 * Width is always the full screen width, while height drops the status bar unless full screen
	 * is on. For example, 1920 high with a 72 px bar gives 1848. context is used only for the
	 * status bar height.
	 */
	public static Point getContentSize(Context context) {
		Point size = new Point();

		int width = ReaderApplication.getAppContext().getResources().getDisplayMetrics().widthPixels;
        int height = ReaderApplication.getAppContext().getResources().getDisplayMetrics().heightPixels;
        
        if (ReadSettings.getInstance().isFullScreen()) {
        	size.x = width;
			size.y = height;
        } else {
        	int statusBarHeight = AppUtils.getStatusBarHeight(context);
			size.x = width;
			size.y = height - statusBarHeight;
        }
        
        return size;
	}
	
	/**
	 * Compares pixel sizes, so a square screen counts as not landscape. isPortrait uses the
	 * configuration orientation instead, so the two need not be exact opposites.
	 */
	public static boolean isLandscape() {
		return (ReaderApplication.getAppContext().getResources().getDisplayMetrics().widthPixels >
				ReaderApplication.getAppContext().getResources().getDisplayMetrics().heightPixels);
	}
	
	public static boolean isPortrait() {
		return ReaderApplication.getAppContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
	}
	
	/**
	 * Only a setting value of 1 counts as enabled; a missing setting is logged and treated as off.
	 */
	public static boolean isAutoRotateEnabled() {
		int autoRotate = 0;
		boolean autoRotateEnabled = true;
		
		try {
			autoRotate = Settings.System.getInt(ReaderApplication.getAppContext().getContentResolver(), 
					Settings.System.ACCELEROMETER_ROTATION);
		} catch (Settings.SettingNotFoundException e) {
			e.printStackTrace();
			autoRotate = 0;
		}
		
		autoRotateEnabled = (autoRotate == 1) ? true : false;
		
		return autoRotateEnabled;
	}
	
}
