package com.bratalia.net;

import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.bratalia.AppGlobals;
import com.utils.AppUtils;

public class StatusBarUtils {

	public static int getStatusBarHeight(Activity activity) {
		return AppUtils.getStatusBarHeight(activity);
	}

	/**
	 * Colors the status bar and keeps the content below it.
	 */
	public static void setColor(Activity activity, int colorResId) {
		setColor(activity, colorResId, true);
	}

	public static void setStatusBarColor(Activity activity, int colorResId) {
		setColor(activity, colorResId, true);
	}

	/**
	 * From API 21 the bar takes the color; on 19 and 20 it turns translucent. With
	 * fitSystemWindows false the content draws under the bar (a full-screen splash). Older
	 * systems are left alone.
	 */
	@TargetApi(21)
	public static void setColor(Activity activity, int colorResId, boolean fitSystemWindows) {
		int sdk = AppGlobals.getSdkVersion();
		if (sdk < 19) {
			return;
		}
		Window window = activity.getWindow();
		if (sdk >= 21) {
			window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			window.setStatusBarColor(activity.getResources().getColor(colorResId));
			if (!fitSystemWindows) {
				window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
						| View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
			}
		} else {
			window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		}
		ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
		if (content != null && content.getChildCount() > 0) {
			content.getChildAt(0).setFitsSystemWindows(fitSystemWindows);
		}
	}
}
