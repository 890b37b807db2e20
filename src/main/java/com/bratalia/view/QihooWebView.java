/*
 * A WebView that applies a fixed set of settings when constructed outside the layout editor,
 * removes the search box JavaScript bridge, and reports scroll changes to an optional
 * ScrollListener. The draw overrides only delegate to the superclass.
 */
package com.bratalia.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.utils.NetworkUtils;

import java.lang.reflect.Method;

public class QihooWebView extends WebView {

	Context context;

	ScrollListener scrollListener;

	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);
	}

	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
	}

	@Override
	public void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
	}

	public QihooWebView(Context context) {
		super(context);
		this.context = context;

		// Settings are skipped in the layout editor preview.
		if (!isInEditMode()) {
			initSettings();
		}
	}

	public QihooWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;

		if (!isInEditMode()) {
			initSettings();
		}
	}

	public QihooWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;

		if (!isInEditMode()) {
			initSettings();
		}
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void initSettings() {

		WebSettings settings = getSettings();

		settings.setJavaScriptCanOpenWindowsAutomatically(true);

		settings.setJavaScriptEnabled(true);
		settings.setAppCacheEnabled(true);
		settings.setBuiltInZoomControls(false);
		settings.setSupportZoom(false);
		settings.setRenderPriority(WebSettings.RenderPriority.HIGH);
		settings.setUseWideViewPort(true);
		// Network state is read only once, at construction: when offline, cached pages are used
		// even if stale, and the mode does not follow later network changes.
		if(NetworkUtils.isNetworkAvailable()){
			settings.setCacheMode(WebSettings.LOAD_DEFAULT);
		}else{
			settings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
		}

		settings.setDefaultTextEncodingName("UTF-8");

		settings.setDomStorageEnabled(true);
		settings.setPluginState(WebSettings.PluginState.ON);
		settings.setAllowFileAccess(true);
		settings.setGeolocationEnabled(true);
		settings.setNeedInitialFocus(false);
		settings.setLoadWithOverviewMode(true);
		configureSettings(settings);
		settings.setDatabaseEnabled(true);

		settings.setAppCacheEnabled(true);


		setScrollbarFadingEnabled(true);
		setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
		setMapTrackballToArrowKeys(false);

		removeJsBridge("searchBoxJavaBridge_");
		removeSearchBoxBridge();
	}

	@SuppressLint("NewApi")
	public void removeJsBridge(String bridgeName) {
		
		// From API 11 the platform method is called directly; below that it is looked up by
		// reflection, and any exception is swallowed, so this call never throws.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			super.removeJavascriptInterface(bridgeName);
		} else {
			try {
				Class<?> cls = getClass();
				if(null != cls) {
					Method removeJavascriptInterfaceMethod = cls.getMethod("removeJavascriptInterface");
					if (removeJavascriptInterfaceMethod != null) {
						removeJavascriptInterfaceMethod.invoke(this, bridgeName);
					}
				}

			} catch (Exception e) {

			}
		}
	}

	@SuppressLint("NewApi")
	protected boolean removeSearchBoxBridge() {
		try {
			// Acts only from API 11 up to, but not including, API 17, and returns true when the
			// removal was attempted there.
			if (hasHoneycomb() && !hasJellyBeanMr1()) {
				super.removeJavascriptInterface("searchBoxJavaBridge_");
				return true;
			}
		} catch (Exception e) {

		}
		return false;
	}

	public boolean hasHoneycomb() {
		return Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB;
	}

	public static boolean hasJellyBeanMr1() {
		return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1;
	}

	private void configureSettings(WebSettings arg) {

	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {

		// The listener is called before the superclass handles the change, with the new offsets
		// first and the old ones after.
		if (scrollListener != null) {
			scrollListener.onScrollChanged2(l, t, oldl, oldt);
		}
		super.onScrollChanged(l, t, oldl, oldt);
	}

	public void setOnScrollChangedListener(ScrollListener listener) {
		scrollListener = listener;
	}

	public static interface ScrollListener {
		void onScrollChanged2(int l, int t, int oldl, int oldt);
	}

}
