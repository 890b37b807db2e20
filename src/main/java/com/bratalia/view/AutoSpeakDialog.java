/*
 * Shows a full-width panel pinned to the bottom of the screen for controlling auto-speak. Its role
 * radio group and speed seek bar write straight into the shared ReadSettings singleton as the user
 * changes them. Showing the dialog reloads both controls from those settings and then asks the
 * listener to resume speaking. Stopping the dialog asks the listener to pause, and the exit button
 * asks it to exit before dismissing.
 */
package com.bratalia.view;

import android.app.Dialog;
import android.content.Context;
import android.media.AudioManager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.SeekBar;

import com.bratalia.R;
import com.bratalia.settings.ReadSettings;

public class AutoSpeakDialog extends Dialog{
	/**
	 * Indexed by the stored speak role, so role 0 selects the female button and role 1 the male
	 * one; this must stay in step with the mapping in the checked-change callback.
	 */
	private static final int[] roleRadioIds = {R.id.radio_role_female, R.id.radio_role_male};
	private SeekBar speedBar;
	private IRadioGroup roleGroup;

	private AutoSpeakListener listener = null;
	
	public AutoSpeakDialog(Context context) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.dialog_auto_speak);
		Window window = getWindow();
		WindowManager.LayoutParams params = window.getAttributes();
		params.width = WindowManager.LayoutParams.MATCH_PARENT;
		params.height = WindowManager.LayoutParams.WRAP_CONTENT;
		params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
		// Pushes the edited width, height and gravity to the window so the dialog spans the screen
		// at the bottom.
		onWindowAttributesChanged(params);
		window.setBackgroundDrawableResource(R.color.transparent);
		window.setWindowAnimations(R.style.BottomPopupAnimation);
		// Hardware volume keys adjust the music stream while this dialog has focus.
		window.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		setCanceledOnTouchOutside(true);
		
		roleGroup = (IRadioGroup) findViewById(R.id.radio_group_role_type);
		roleGroup.setOnCheckedChangeListener(new IRadioGroup.CheckedChangeCallback(){
			@Override
			public void onCheckedChanged2(IRadioGroup group, int checkedId) {
				// Any id other than the male button, including an unknown one, stores role 0.
				int role = 0;
				switch(checkedId) {
				case R.id.radio_role_male:
					role = 1;
					break;
				default:
					break;
				}
				ReadSettings.getInstance().setSpeakRole(role);
			}
			
		});
		int speed = ReadSettings.getInstance().getSpeakSpeed();
		speedBar = (SeekBar) findViewById(R.id.seek_bar_speed);
		speedBar.setProgress(speed);
		speedBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Only user drags are saved; the setProgress calls made from settings report
				// fromUser as false, so they never write the same value back.
				if(fromUser) {
					ReadSettings.getInstance().setSpeakSpeed(progress);
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});
		findViewById(R.id.text_view_exit).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {
				if(listener != null) {
					listener.exitAutoSpeak();
				}
				dismiss();
			}
		});
	}
	
	public void setListener(AutoSpeakListener aListener) {
		listener = aListener;
	}

	@Override
	protected void onStop() {
		if(listener != null) {
			listener.pauseAutoSpeek();
		}
	}

	@Override
	public void show() {
		// Calling show on a dialog already on screen does nothing, so resumeAutoSpeek is not sent
		// twice.
		if(!isShowing()) {
			if(speedBar != null) {
				speedBar.setProgress(ReadSettings.getInstance().getSpeakSpeed());
			}
			if(roleGroup != null) {
				roleGroup.check(roleRadioIds[ReadSettings.getInstance().getSpeakRole()]);
			}
			super.show();
			if(listener != null) {
				listener.resumeAutoSpeek();
			}
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }
	
	public interface AutoSpeakListener {
		void pauseAutoSpeek();
		void resumeAutoSpeek();
		void exitAutoSpeak();
	}
}
