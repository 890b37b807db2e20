/*
 * Checks whether the system download provider package is enabled, and opens that package's
 * settings screen, falling back to the general app management list if the first screen cannot be
 * started.
 */
package com.bratalia.control;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

import com.utils.Logger;

public class DownloadManagerHelper {
	/**
	 * 检查下载管理是否可用
	 */
	public static boolean isDownloadManagerEnabled(Context ctx) {
		try {
			int state = ctx.getPackageManager().getApplicationEnabledSetting("com.android.providers.downloads");
			// Every disabled state, including disabled by the user and disabled until used, counts
			// as unusable; enabled and default count as usable.
			return (state != PackageManager.COMPONENT_ENABLED_STATE_DISABLED
					&& state != PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER
					&& state != PackageManager.COMPONENT_ENABLED_STATE_DISABLED_UNTIL_USED);
		} catch (Exception e) {
		}
		// A failed lookup, such as an unknown package, is treated as enabled.
		return true;
	}
	
	/**
	 * 打开下载管理设置
	 */
	public static void openDownloadManagerSettings(Context ctx) {
		try {
			Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
	        intent.setData(Uri.parse("package:com.android.providers.downloads"));
	        ctx.startActivity(intent);
		} catch (Exception e) {
			Logger.error("DownloadManagerWrapper", e);
			ctx.startActivity(new Intent(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS));
		}
	}
}
