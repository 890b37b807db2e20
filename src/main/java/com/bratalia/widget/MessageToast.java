/*
 * Shows a toast-style message by adding an inflated view straight to the WindowManager. show posts
 * an add message at once and a remove message durationMs later. Both are handled by ToastHandler
 * on the looper of the thread that built the toast. The shown flag stops the view from being added
 * twice or removed when it is not attached. dismiss cancels pending messages and removes the view
 * at once.
 */
package com.bratalia.widget;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.TextView;

import com.bratalia.R;

public class MessageToast {
	/**
	 * Static, so it holds no outer reference; the target toast comes from msg.obj.
	 */
	private static class ToastHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			if (msg.obj == null || !(msg.obj instanceof MessageToast)) {
				return;
			}
			MessageToast toast = (MessageToast) msg.obj;
			switch (msg.what) {
			// 1001 is the add request and 1002 the remove request, both posted by show.
			case 1001: {
				if (!toast.shown) {
					toast.shown = true;
					toast.windowManager.addView(toast.view, toast.layoutParams);
				}
			}
				break;
			case 1002: {
				if (toast.shown) {
					toast.windowManager.removeView(toast.view);
					toast.shown = false;
				}
			}
				break;
			}
		}

	}

	/**
	 * The no-argument Handler binds to the current thread's Looper, so a MessageToast must be
	 * created on a thread that has one.
	 */
	private final Handler handler = new ToastHandler();

	private View view;
	private WindowManager windowManager;
	private LayoutParams layoutParams;

	private long durationMs;

	private boolean shown;

	public enum Position {
		Top, Bottom
	}

	public enum Duration {
		Short, Long
	}

	public static class ToastOptions {
		public Position position = Position.Bottom;
		public Duration duration = Duration.Short;
		public boolean focusable = false;
		public boolean system = false;
	}

	public static MessageToast make(Context context, String msg, ToastOptions options) {
		return new MessageToast(context, msg, options);
	}

	public MessageToast(Context context, String msg, ToastOptions options) {
		LayoutInflater inflate = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		view = inflate.inflate(R.layout.msg, null);
		TextView text = (TextView) view.findViewById(R.id.tv_msg);
		text.setText(msg);

		this.applyOptions(context, options);
	}

	private void applyOptions(Context context, ToastOptions options) {
		this.shown = false;

		this.windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

		// Long stays 3500 ms and Short 2000 ms before the delayed remove message fires.
		if (options.duration == Duration.Long) {
			this.durationMs = 3500;
		} else {
			this.durationMs = 2000;
		}

		this.layoutParams = new LayoutParams();

		this.layoutParams.height = LayoutParams.WRAP_CONTENT;
		this.layoutParams.width = LayoutParams.MATCH_PARENT;
		this.layoutParams.format = PixelFormat.TRANSLUCENT;
		
		this.applyPosition(options.position);

		// The system option picks TYPE_APPLICATION; otherwise the window is typed as an attached
		// dialog.
		if (options.system) {
			this.layoutParams.type = LayoutParams.TYPE_APPLICATION;
		} else {
			this.layoutParams.type = LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG;
		}

		// Flags are assigned only for non-focusable toasts. A focusable toast keeps the default
		// flags, and then only FLAG_FULLSCREEN is ORed in below.
		if (!options.focusable) {
			this.layoutParams.flags = LayoutParams.FLAG_NOT_FOCUSABLE | LayoutParams.FLAG_NOT_TOUCHABLE;
		}

		this.layoutParams.flags |= LayoutParams.FLAG_FULLSCREEN;
	}

	public void show() {
		Message msg = Message.obtain(handler, 1001);
		msg.obj = this;
		handler.sendMessage(msg);

		msg = Message.obtain(handler, 1002);
		msg.obj = this;

		handler.sendMessageDelayed(msg, this.durationMs);
	}

	public void dismiss() {
		// Clears every message on this instance's own handler, including a pending add or remove
		// from show.
		handler.removeCallbacksAndMessages(null);

		if (this.windowManager != null && this.shown) {
			// removeViewImmediate detaches the view synchronously, so shown can be cleared right
			// after.
			this.windowManager.removeViewImmediate(view);
			this.shown = false;
		}
	}

	private void applyPosition(Position position) {
		if (position == Position.Top) {
			this.layoutParams.gravity = Gravity.TOP;
		} else {
			this.layoutParams.gravity = Gravity.BOTTOM;
		}
	}
}
