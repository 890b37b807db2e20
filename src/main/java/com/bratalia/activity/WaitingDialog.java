/*
 * Shows a modal loading dialog whose appearance is delayed and whose removal is held back so that
 * it stays up for a minimum time. show() records the start time and posts a delayed SHOW_MSG.
 * hide() works out how much of the minimum time is left, then either dismisses at once or posts a
 * DISMISS_MSG. Both messages carry a Runnable that the static MessageHandler simply runs, and
 * dismiss() clears any that are still pending. The showRequested flag is shared state: it stops
 * repeated show calls from queuing a second show and lets hide tell a pending request from a
 * visible dialog.
 */
package com.bratalia.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.bratalia.AppGlobals;
import com.bratalia.R;
import com.bratalia.dialog.ActivityDialog;
import com.bratalia.net.StringUtils;
import com.bratalia.widget.FrameAnimationDrawable;
import com.utils.DebugUtils.Logger;
import com.utils.config.ReaderSettings;

/**
 *
 * a common waiting dialog, shown with animation.
 */
public class WaitingDialog extends ActivityDialog implements View.OnClickListener
{
	private TextView infoView = null;
	private View closeButton = null;
	private View.OnClickListener clickListener = null;
	private FrameAnimationDrawable loadingAnimation = null;

	/**
	 * True from the moment show() is called until hide or dismiss, so it also covers the delay
	 * before the window actually appears.
	 */
	private boolean showRequested = false;
	private boolean closeButtonVisible = true;
	private String defaultMessage = null;
	private String message = null;
	/**
	 * Uptime in ms when show() was called, not when the window appeared, so the minimum display
	 * time includes showDelay.
	 */
	private long showStartTime = 0;
	private Handler handler = null;
	/**
	 * Milliseconds between show() and the window appearing; a hide within this time removes the
	 * queued show, so nothing appears on screen.
	 */
	private int showDelay = 500;
	/**
	 * Set only when the context is an Activity; used to skip showing or dismissing once that
	 * Activity is finishing or destroyed.
	 */
	private Activity ownerActivity = null;

	/**
	 * Runs the Runnable carried in obj for both message kinds, so the real work lives in
	 * scheduleShow and scheduleDismiss. It is created with the no-argument constructor, so it
	 * posts to the looper of the thread that first schedules a message.
	 */
	private static class MessageHandler extends Handler
	{
		@Override
		public void handleMessage(Message msg)
		{
			Logger.debug(TAG, "receve msg:" + msg.what);
			switch (msg.what)
			{
			case SHOW_MSG:
			case DISMISS_MSG:
				if (msg.obj != null)
				{
					Runnable runnable = (Runnable) msg.obj;
					runnable.run();
				}
				break;
			default:
				break;
			}
		}
	}

	private final static String TAG = "WaitingDialog";
	/**
	 * Minimum time in ms, counted from the show() call, before a non-immediate hide may dismiss
	 * the dialog.
	 */
	private final static long LEAST_SHOW_TIME = 800;
	private final static int SHOW_MSG = 100;
	private final static int DISMISS_MSG = 200;

	public WaitingDialog(Context context)
	{
		super(context, R.style.CustomDialog);
		if (context instanceof Activity)
		{
			ownerActivity = (Activity) context;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.dialog_waiting);

		// 获取动画
		if (loadingAnimation == null)
			loadingAnimation = new FrameAnimationDrawable(getContext(), "loading_", 8, 100);

		// 初始化view
		initViews();
		// 默认文字
		defaultMessage = getContext().getString(R.string.label_loading);
		// setMessage may have run before creation, when defaultMessage was still null, which
		// leaves message null; here it is replaced by the loaded default text.
		if (TextUtils.isEmpty(message))
			message = defaultMessage;
		setMessage(message);

		// Back presses and outside touches do not close the dialog; the close button is the only
		// path out for the user.
		setCancelable(false);
		setCanceledOnTouchOutside(false);

		getWindow().setBackgroundDrawableResource(R.color.transparent);

		updateCloseButton();
	}

	private void initViews()
	{
		if (loadingAnimation != null)
		{
			ImageView animationView = (ImageView) findViewById(R.id.loading_animation);
			animationView.setImageDrawable(loadingAnimation);
		}
		infoView = (TextView) findViewById(R.id.loading_info);
		closeButton = findViewById(R.id.loading_close);

		closeButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View v)
	{
		if (clickListener != null)
		{
			clickListener.onClick(v);
		}
		// Closes immediately in steel mode, skipping the wait for the minimum display time.
		hideDialog(true);
	}

	/**
	 * set the message text, falling back to the default text when blank
	 *
	 * @param message
	 */
	public void setMessage(String message)
	{
		// A null or blank text falls back to defaultMessage, which stays null until onCreate; the
		// view is updated only once it exists.
		this.message = StringUtils.isBlank(message) ? defaultMessage : message;
		if (infoView != null)
			infoView.setText(this.message);
	}

	/**
	 * update the visibility of the close button
	 */
	private void updateCloseButton()
	{
		if (closeButtonVisible)
		{
			closeButton.setVisibility(View.VISIBLE);
		}
		else
		{
			closeButton.setVisibility(View.GONE);
		}
	}

	@Override
	public void show()
	{
		Logger.debug(TAG, "isShowing():" + isShowing() + ",mIsShow:" + showRequested);
		// A call is ignored while a show is pending or the dialog is visible, so only one SHOW_MSG
		// is ever queued.
		if (!isShowing() && !showRequested)
		{
			showRequested = true;
			Logger.debug(TAG, "show");
			showStartTime = SystemClock.uptimeMillis();
			scheduleShow();
		}
	}

	@Override
	public void dismiss()
	{
		Logger.debug(TAG, "dismiss");
		showRequested = false;
		// Drops any queued show or delayed dismiss so that a late message cannot reopen or
		// re-close the dialog.
		if (handler != null)
		{
			if (handler.hasMessages(SHOW_MSG))
			{
				handler.removeMessages(SHOW_MSG);
			}
			if (handler.hasMessages(DISMISS_MSG))
			{
				handler.removeMessages(DISMISS_MSG);
			}
			Logger.debug(TAG, "clear msg");
		}
		// Activity.isDestroyed exists only from API 17, so older versions check isFinishing alone.
		if (ownerActivity == null || !ownerActivity.isFinishing() && (AppGlobals.getSdkVersion() < 17 || !ownerActivity.isDestroyed()))
		{
			super.dismiss();
		}
	}

	@Override
	public void hide()
	{
		hideDialog(false);
	}

	/**
	 * hide dialog
	 *
	 * @param steelMode
	 *            dismiss at once instead of waiting for the least show time
	 */
	private void hideDialog(boolean steelMode)
	{
		long delay = LEAST_SHOW_TIME;
		// A show that is still queued is cancelled; if the dialog never appeared, the else branch
		// below just clears the flag.
		if (handler != null && handler.hasMessages(SHOW_MSG))
		{
			handler.removeMessages(SHOW_MSG);
			Logger.debug(TAG, "clear msg");
		}

		if (showRequested && isShowing())
		{
			showRequested = false;
			// ensure show at least 800ms, otherwise, it will be steel
			long showTime = SystemClock.uptimeMillis();
			showTime = showTime - showStartTime;

			// Example: show() at t=0, so the window appears at 500. A hide at t=600 leaves
			// 800-600=200 ms to wait, while a hide at t=1000 gives -200 and dismisses at once.
			long steelDelay = LEAST_SHOW_TIME - showTime;
			if (steelDelay <= LEAST_SHOW_TIME)
			{
				delay = steelDelay;
			}

			Logger.debug(TAG,
					String.format(ReaderSettings.displayLocale, "from show cost:%d, steel delay:%d", showTime, delay));
			if (delay > 0 && !steelMode)
			{
				scheduleDismiss(delay);
			}
			else
			{
				dismiss();
			}
		}
		else
		{
			// Either the pending show was removed above or the dialog is not visible, so there is
			// nothing to dismiss.
			showRequested = false;
		}
	}

	private void scheduleShow()
	{
		if (handler == null)
		{
			// Created lazily, which binds the handler to the looper of the thread that calls show.
			handler = new MessageHandler();
		}
		Message message = new Message();
		message.what = SHOW_MSG;
		message.obj = new Runnable()
		{

			@Override
			public void run()
			{
				// Refuses to show from a looper other than the main one, since dialog windows must
				// be handled on the UI thread.
				if (handler == null || handler.getLooper() == Looper.getMainLooper())
				{
					if (ownerActivity == null || !ownerActivity.isFinishing() && (AppGlobals.getSdkVersion() < 17 || !ownerActivity.isDestroyed()))
					{
						// If super.show() throws, the method returns without starting the
						// animation.
						try
						{
							WaitingDialog.super.show();
						}
						catch (Exception ex)
						{
							return;
						}
						if (loadingAnimation != null)
						{
							Logger.debug(TAG, "start gif");
							loadingAnimation.start();
						}
					}
				}
				else
				{
					Logger.error(TAG, "can only run at main looper!");
				}
			}
		};
		handler.sendMessageDelayed(message, showDelay);
	}

	private void scheduleDismiss(long delay)
	{
		Logger.debug(TAG, "delay hide");
		if (handler == null)
		{
			handler = new MessageHandler();
		}
		Message message = new Message();
		message.what = DISMISS_MSG;
		message.obj = new Runnable()
		{

			@Override
			public void run()
			{
				// Stops the animation and dismisses only while the owner Activity is alive;
				// dismiss() also clears queued messages and the flag.
				if (ownerActivity == null || !ownerActivity.isFinishing() && (AppGlobals.getSdkVersion() < 17 || !ownerActivity.isDestroyed()))
				{
					if (loadingAnimation != null)
					{
						loadingAnimation.stop();
						Logger.debug(TAG, "stop gif");
					}
					if (WaitingDialog.super.isShowing())
						dismiss();
				}
			}
		};
		handler.sendMessageDelayed(message, delay);
	}
}
