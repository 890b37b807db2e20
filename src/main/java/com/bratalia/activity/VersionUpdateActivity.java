/*
 * Shows details of a newer app version passed in the launching intent and runs its download
 * through UpdateService. If the service is already running when the screen resumes, the activity
 * binds to it at once. Otherwise a tap on the update area starts the service and then binds. Once
 * bound, the binder receives a callback whose progress, success and failure calls post messages to
 * a main-thread Handler, which updates the status text. onPause clears the callback.
 */
package com.bratalia.activity;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bratalia.R;
import com.bratalia.ReaderApplication;
import com.bratalia.service.UpdateService;

public class VersionUpdateActivity extends BaseActivity implements View.OnClickListener {
	private UpdateService.UpdateBinder serviceBinder = null;
	private int versionCode = 0;
	private String versionName = null;
	private String publishDate = null;
	private String downloadLink = null;
	private String description = null;
	
	private TextView versionText = null;
	private TextView publishTimeText = null;
	private TextView descText = null;
	private LinearLayout updateLayout = null;
	private TextView updateText = null;

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch( msg.what ){
				// update process >=0
				case 1:
					// For example, a progress message carrying 42 shows "下载中...42%".
					updateText.setText("下载中..." + (Integer)msg.obj + "%");
					break;
				// completely
				case 0:
					updateText.setText("下载完成");
					break;
				// failed
				case -1:
					updateText.setText("下载失败");
					break;
				default:
					break;
			}
		}
	};

	private UpdateService.UpdateCallback downloadListener  = new UpdateService.UpdateCallback(){
		@Override
		public void onSuccess() {
			handler.sendEmptyMessage( 0 );
		}

		@Override
		public void onFailure() {
			handler.sendEmptyMessage( -1 );
		}

		@Override
		public void onProgress(int progress) {
			// obtainMessage(what, obj) boxes the int into obj, which case 1 casts back to Integer.
			Message msg = handler.obtainMessage(1,progress);
			handler.sendMessage( msg );
		}
	};

	private ServiceConnection connection = new ServiceConnection() {

		@Override
		public void onServiceDisconnected(ComponentName name) {
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// Assumes the service's onBind returns an UpdateBinder; the callback is attached only
			// once the connection exists.
			serviceBinder = (UpdateService.UpdateBinder)service;
			serviceBinder.setCallback( downloadListener );
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView( R.layout.activity_version_update );

		// Falls back to 0 when the "versioncode" extra is absent.
		versionCode = getIntent().getIntExtra("versioncode",versionCode);
		versionName = getIntent().getStringExtra("versionname");
		publishDate = getIntent().getStringExtra("date");
		downloadLink = getIntent().getStringExtra("link");
		description = getIntent().getStringExtra("desc");
		
		initMaskView();

		showShareDialog();
	}
	
	private void initMaskView(){
		versionText = (TextView)findViewById( R.id.text_view_version );
		publishTimeText = (TextView)findViewById( R.id.text_view_publish_time );
		descText = (TextView)findViewById( R.id.text_view_desc );
		descText.setMovementMethod(ScrollingMovementMethod.getInstance());
		updateLayout = (LinearLayout)findViewById( R.id.layout_update );
		updateText = (TextView)findViewById( R.id.text_view_update );
	}

	private void showShareDialog(){
		versionText.setText( "最新版本: "+versionName );
		publishTimeText.setText( "发布时间: "+publishDate );
		descText.setText( description );
	}

	@Override
	protected void onResume() {
		// Cleared on every resume so onPause never touches a binder from an earlier connection; it
		// is set again only when onServiceConnected fires.
		serviceBinder = null;
		if( ReaderApplication.isServiceRunning(UpdateService.class.getName()) ){
			bindDownloadService();
		} else{
			// The click is enabled only when no download is running; bindDownloadService removes
			// it again so repeated taps cannot start a second download.
			updateLayout.setOnClickListener( this );
			updateText.setText("更新版本");
		}
		super.onResume();
	}

	@Override
	protected void onPause() {
		// Detaching the callback stops UI updates while paused; the next resume rebinds, and
		// onServiceConnected attaches the callback again.
		if( serviceBinder != null ){
			serviceBinder.setCallback(null);
		}
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	private void startDownload(){
		Intent intent = new Intent( this, UpdateService.class );
		intent.putExtra("downloadUrl", downloadLink);
		intent.putExtra( "newestVersion", versionCode );
		// Starting the service before binding keeps the download alive independently of this
		// binding; the bind then only supplies the progress callback.
		startService( intent );
		bindDownloadService();
	}

	private void bindDownloadService(){
		updateLayout.setOnClickListener( null );
		Intent intent = new Intent( this, UpdateService.class );
		intent.putExtra( "downloadUrl", downloadLink );
		// BIND_AUTO_CREATE creates the service if it is not yet running.
		bindService( intent, connection, BIND_AUTO_CREATE );
	}

	@Override
	public void onClick(View v) {
		switch( v.getId() ){
			case R.id.layout_update:
				startDownload();
				break;
			default:
				break;
		}
	}
	
}
