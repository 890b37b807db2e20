/*
 * Wraps the app's web view and installs its own page client and chrome client in both
 * constructors. Page start and finish, load errors, progress and window-close requests are
 * forwarded to a single listener. Every forwarder checks for a null listener, so events that
 * arrive before setListener are dropped. Setting another client later replaces these forwarders,
 * and the listener then receives nothing from that client.
 */
package com.bratalia.web;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.bratalia.view.QihooWebView;

/**
 * The app's web view with its page events passed to one listener.
 */
public class NovelWebView extends QihooWebView {

	/**
	 * Page events; override the ones wanted.
	 */
	public static abstract class WebErrorListener {
		/**
		 * The page could not be reached (WebViewClient error codes).
		 */
		public void onReceivedError(int errorCode, String description, String failingUrl) {
		}

		/**
		 * The server answered the page with an HTTP error.
		 */
		public void onLoadError() {
		}

		public void onPageStarted(String url, Bitmap favicon) {
		}

		public void onPageLoaded() {
		}

		/**
		 * newProgress is the WebChromeClient load progress, from 0 to 100.
		 */
		public void onProgressChanged(int newProgress) {
		}

		/**
		 * The page asked to close its window.
		 */
		public void onClose() {
		}
	}

	private WebErrorListener listener;

	/**
	 * Same as the one-argument constructor; both constructors run init.
	 */
	public static NovelWebView create(Context context) {
		return new NovelWebView(context);
	}

	public NovelWebView(Context context) {
		super(context);
		init();
	}

	public NovelWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	/**
	 * Each forwarder calls super first, so the default WebView handling still runs before the
	 * listener is told.
	 */
	private void init() {
		setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				if (listener != null) {
					listener.onPageStarted(url, favicon);
				}
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				// Fired from onPageFinished for every page finish the client reports.
				if (listener != null) {
					listener.onPageLoaded();
				}
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
				if (listener != null) {
					listener.onReceivedError(errorCode, description, failingUrl);
				}
			}

			@Override
			public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
				super.onReceivedHttpError(view, request, errorResponse);
				// Errors for subresources such as images or scripts are ignored; only a main-frame
				// HTTP error reaches onLoadError.
				if (listener != null && request.isForMainFrame()) {
					listener.onLoadError();
				}
			}
		});
		setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				super.onProgressChanged(view, newProgress);
				if (listener != null) {
					listener.onProgressChanged(newProgress);
				}
			}

			@Override
			public void onCloseWindow(WebView window) {
				super.onCloseWindow(window);
				if (listener != null) {
					listener.onClose();
				}
			}
		});
	}

	/**
	 * Replaces any earlier listener; passing null stops forwarding.
	 */
	public void setListener(WebErrorListener listener) {
		this.listener = listener;
	}

	/**
	 * WebSettings starts with JavaScript off, so pages that need scripts must call this with true.
	 */
	public void setJSEnable(boolean enable) {
		getSettings().setJavaScriptEnabled(enable);
	}
}
