package com.bratalia.net;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.bratalia.ReaderApplication;

public class MarketLauncher {
	
	/**
	 * Returns true only when startActivity returned normally. An empty pkg returns false without
	 * starting anything. Any Throwable, such as no activity handling the intent, is swallowed into
	 * false.
	 */
	public static boolean openMarketPage(Context context, String pkg, String marketPkg) {
		boolean result = false;
        try {
        	if (!TextUtils.isEmpty(pkg)) {
        		Uri uri = Uri.parse("market://details?id=" + pkg);
        		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        		
        		// With marketPkg set, only that store app may handle the intent.
        		if (!TextUtils.isEmpty(marketPkg)) {
        			intent.setPackage(marketPkg);
        		}
                // NEW_TASK is needed because the intent may be started from the application
                // context, which is not an Activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                if (context != null) {
                	context.startActivity(intent);
                } else {
                	ReaderApplication.getAppContext().startActivity(intent);
                }
                result = true;
        	}
        } catch (Throwable e) {
        }
        
        return result;
	}
	
}
