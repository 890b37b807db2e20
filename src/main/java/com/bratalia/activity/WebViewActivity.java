/*
 * Hosts a NovelWebView page opened either by a url extra or by a share intent. For ACTION_SEND the
 * target is the configured COMMUNITY_SHARE_URL and the shared clip text becomes a POST body;
 * otherwise the url extra is loaded with a GET. The web view's listener drives the error view, the
 * progress bar and a waiting dialog. Back presses walk the web history before leaving the
 * activity.
 */
package com.bratalia.activity;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;

import com.bratalia.R;
import com.bratalia.dialog.WaitingDialog;
import com.bratalia.net.StringUtils;
import com.bratalia.web.NovelWebView;
import com.bratalia.widget.ErrorView;
import com.utils.AppUtils;
import com.utils.DebugUtils;
import com.utils.config.UrlConfigManager;

public class WebViewActivity extends BaseActivity
{
	private static final String TAG = WebViewActivity.class.getSimpleName();

	private String url = "";
	private NovelWebView webView = null;
	private ErrorView errorView = null;
	private WaitingDialog loadingDialog = null;
	private ProgressBar progressBar = null;
	private boolean pageLoaded = false;
	/** 以post方式加载的内容 */
	private byte[] postData = null;

	/**
	 * Passes the URL as the url extra that showShareDialog reads.
	 */
	public static void start(Activity activity,String url)
	{
		Intent intent = new Intent(activity,WebViewActivity.class);
        intent.putExtra("url",url);
        AppUtils.startActivity(activity,intent);
	}

	@Override
    public void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        // Replaces the stored intent first so that showShareDialog reads the new action and
        // extras, then rebuilds the views and reloads.
        setIntent(intent);
        showShareDialog();
    }

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		DebugUtils.Logger.debug(TAG, "create");
		setContentView(R.layout.activity_web_view);
		showShareDialog();
	}

	/**
	 * Runs on every create and every new intent: it builds a fresh error view, wires the web
	 * listener, derives url and postData from the current intent and loads the page.
	 */
	private void showShareDialog()
	{
		errorView = new ErrorView(this);
		errorView.setText("加载失败");
		errorView.setRefreshButtonListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                loadContent();
            }
        });
		errorView.setBackButtonVisibility(true);
		errorView.setBackButtonLisntener(new View.OnClickListener()
        {
			@Override
			public void onClick(View v)
			{
				WebViewActivity.this.onBackPressed();
			}
		});
		webView = (NovelWebView) findViewById(R.id.web_view);
		webView.setListener(new NovelWebView.WebErrorListener()
        {
			@Override
			public void onReceivedError(int errorCode, String description, String failingUrl)
			{
				DebugUtils.Logger.debug(TAG, "load fail:" + url + " description:" + description);
				// -6 and -2 are WebViewClient.ERROR_CONNECT and ERROR_HOST_LOOKUP and are treated
				// as network failures; other codes show the server error text.
				if (errorCode == -6 || errorCode == -2)
				{
					errorView.setText(getString(R.string.network_error_and_refresh));
				}
				else
				{
					errorView.setText(getString(R.string.server_error));
				}
				setErrorVisible(true);
				hideLoadingDialog();
			}

			@Override
			public void onPageLoaded()
			{
				setErrorVisible(false);

				progressBar.setProgress(100);
				hideLoadingDialog();

				pageLoaded = true;
			}

			@Override
			public void onProgressChanged(int newProgress)
			{
				progressBar.setProgress(newProgress);
			}

			@Override
			public void onPageStarted(String url, Bitmap favicon)
			{
				DebugUtils.Logger.debug(TAG, "load url:" + url);
				// Tracks the page now loading so that a refresh from the error view retries that
				// page rather than the first URL.
				WebViewActivity.this.url = url;
				showLoadingDialog();

				pageLoaded = false;
			}

           @Override
           public void onClose()
           {
               finish();
           }
       });
		progressBar = (ProgressBar) findViewById(R.id.progress_bar);
		progressBar.setVisibility(View.GONE);
		// Cleared on each pass so that a later non-share intent is not posted with an old body.
		postData = null;
		try
		{
			Intent intent = getIntent();
			if (Intent.ACTION_SEND.equals(intent.getAction()))
			{
			    url = UrlConfigManager.getInstance().getRawUrl("COMMUNITY_SHARE_URL");
			    try
                {
				    ClipData clipData = intent.getClipData();
				    if (clipData != null)
				    {
	                    // The body is the UTF-8 bytes of the clip items' text. On any failure
	                    // postData stays null and the page is loaded with a plain GET.
	                    StringBuilder text = new StringBuilder();
	                    for (int i = 0; i < clipData.getItemCount(); i++)
	                    {
	                        text.append(clipData.getItemAt(i).coerceToText(this));
	                    }
	                    postData = text.toString().getBytes("UTF-8");
				    }
                }
				catch (Throwable ex)
				{
                }
			}
			else
			{
			    // Without the extra, url keeps its earlier value; on first creation that value is
			    // empty and loadContent does nothing.
			    if (getIntent().hasExtra("url"))
			    {
			        url = getIntent().getStringExtra("url");
			    }
			}
		}
		catch (Exception e)
		{
		}

		loadContent();
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();

		// The dialog is dismissed and the web view destroyed here, since both are bound to this
		// activity's window and lifetime.
		if (loadingDialog != null)
			loadingDialog.dismiss();

		if (webView != null)
			webView.destroy();
	}

	private void loadContent()
	{
	    if (!StringUtils.isBlank(url))
		{
		    // A non-empty share body is posted; otherwise a GET is issued.
		    if (postData != null && postData.length > 0)
		    {
		        webView.postUrl(url, postData);
		    }
		    else
		    {
                webView.loadUrl(url);
		    }
		}
	}

	private void setErrorVisible(boolean visible)
	{
		if (visible)
		{
			webView.setVisibility(View.GONE);
			errorView.showError();
		}
		else
		{
			webView.setVisibility(View.VISIBLE);
			errorView.hideError();
		}
	}

	private void showLoadingDialog()
	{
		if (loadingDialog == null)
		{
			// Created once and reused across page loads.
			loadingDialog = new WaitingDialog(this);
			loadingDialog.setDelay(1000);
		}
		loadingDialog.show();
	}

	private void hideLoadingDialog()
	{
		if (loadingDialog != null)
			loadingDialog.hide();
	}

	@Override
	public void onBackPressed()
	{
		// Back first steps through the web history; the activity closes only when there is nothing
		// left to go back to.
		if (webView != null && webView.canGoBack())
		{
			webView.goBack();
		}
		else
		{
			super.onBackPressed();
		}
	}
}
