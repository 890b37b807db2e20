/*
 * Hosts a NovelWebView that loads the configured "VOTE_URL" address and switches to a bundled 404
 * asset page when the view reports a load error.
 */
package com.bratalia.activity;

import android.os.Bundle;
import android.widget.FrameLayout;

import com.bratalia.R;
import com.bratalia.web.NovelWebView;
import com.utils.config.UrlConfigManager;

/**
 * 这个Activity 其实是一个打开 网页  的特殊处理     页网页不需要页面跳转参数
 */
public class VoteActivity extends BaseActivity  {
	
	private NovelWebView webView = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView( R.layout.activity_vote );

		initMaskView();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	private void initMaskView(){
		FrameLayout frameWebView = (FrameLayout)findViewById( R.id.webview );
		// The view is created and given its error listener only on the first call; on a later call
		// the existing view is first detached from its old container, because a view can have only
		// one parent.
		if( webView == null ){
			webView = NovelWebView.create( this );
			webView.setListener( new NovelWebView.WebErrorListener() {
				@Override
				public void onReceivedError(int errorCode, String description, String failingUrl) {
					// Any reported error replaces the page with the local asset rather than
					// retrying the vote URL.
					webView.loadUrl("file:///android_asset/404.html");
				}
			});
		} else{
			((FrameLayout)webView.getParent()).removeAllViews();
		}
		frameWebView.addView( webView );
		
		webView.loadUrl(UrlConfigManager.getInstance().getRawUrl("VOTE_URL"));
	}
}
