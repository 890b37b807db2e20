/*
 * Shows a non-cancelable loading dialog with an animation and a line of text, timed so it neither
 * flashes up for quick work nor vanishes too fast. show() only marks the dialog as wanted and
 * posts a delayed show message to a Handler. hideDialog then does one of three things: it cancels
 * that pending show, dismisses at once, or posts a delayed hide so the dialog stays up until 800
 * ms after show() was called. isShowingFlag, showTime and the pending MSG_SHOW/MSG_HIDE messages
 * are the shared state these steps coordinate, and dismiss clears the flag and both messages. Each
 * runnable skips its work when the owning activity is finishing or destroyed.
 */
package com.bratalia.dialog;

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
import com.bratalia.activity.readview.BaseReadViewActivity;
import com.bratalia.net.StringUtils;
import com.bratalia.settings.ReadSettings;
import com.bratalia.widget.FrameAnimationDrawable;
import com.utils.config.ReaderSettings;
import com.utils.Logger;

public class WaitingDialog extends ActivityDialog implements View.OnClickListener {

    private TextView loadingInfo = null;

    private View closeView = null;

    private View.OnClickListener closeListener = null;

    private FrameAnimationDrawable loadingAnimation = null;

    /**
     * True from show() until hide or dismiss. It stops repeated show() calls from posting more
     * than one pending show while the real dialog is not yet visible.
     */
    private boolean isShowingFlag = false;

    private boolean closeVisible = true;

    private String defaultInfo = null;

    private String info = null;

    /**
     * Uptime when show() was called, not when the dialog appeared; hideDialog measures its minimum
     * display time from here.
     */
    private long showTime = 0;

    private Handler handler = null;

    /**
     * Wait before the dialog actually appears; work that finishes sooner never shows it at all.
     */
    private int delayMillis = 500;
    
    /**
     * Stays null when the context is not an Activity. That turns off both the finishing/destroyed
     * checks and the night-mode styling.
     */
    private Activity activity = null;
    
    public WaitingDialog(Context context) {
        super(context, R.style.CustomDialog);

        if(context instanceof Activity) {
    		activity = (Activity) context;
    	}
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_waiting);

        if (loadingAnimation == null) {
            loadingAnimation = new FrameAnimationDrawable(getContext(),
                    "loading_", 7, 100);
        }

        initViews();
        defaultInfo = getContext().getString(R.string.label_loading);
        // info may already hold text from a setInfo call made before onCreate; only an empty value
        // falls back to the loading label.
        if (TextUtils.isEmpty(info)) {
            info = defaultInfo;
        }

        setInfo(info);
        setCancelable(false);
        setCanceledOnTouchOutside(false);
        getWindow().setBackgroundDrawableResource(R.color.transparent);

        // closeVisible is applied only here, so setCloseVisible takes effect only when it is
        // called before the dialog is first created.
        updateCloseVisibility();

        applyTheme();
    }
    
    // Night-mode backgrounds only apply when shown over the reader.
    public void applyTheme() {
    	if(activity instanceof BaseReadViewActivity) {
    		boolean isNight = ReadSettings.getInstance().isNightTheme();
            
            if(baseLayout != null) {
                baseLayout.setBackgroundResource(isNight ? R.drawable.loading_bg_night : R.drawable.loading_bg);
            }
            
            if(closeView != null) {
                closeView.setBackgroundResource(isNight ? R.drawable.button_night : R.drawable.button);
            }
    	}
    }

    private void initViews() {
        if (loadingAnimation != null) {
            ((ImageView) findViewById(R.id.loading_animation))
                    .setImageDrawable(loadingAnimation);
        }
        loadingInfo = (TextView) findViewById(R.id.loading_info);
        closeView = findViewById(R.id.loading_close);
        closeView.setOnClickListener(this);
        baseLayout = findViewById(R.id.layout_base);
    }

    public void setCloseListener(View.OnClickListener listener) {
        closeListener = listener;
    }

	/**
	 * A close tap runs the caller's listener and then hides without waiting out the minimum
	 * display time.
	 */
	@Override
	public void onClick(View view) {
		if (closeListener != null) {
			closeListener.onClick(view);
		}

		hideDialog(true);
	}

    public void setInfo(String info) {
        // Before onCreate, defaultInfo is still null, so empty text stores null until onCreate
        // substitutes the loading label.
        this.info = StringUtils.isEmpty((CharSequence) info) ? defaultInfo : info;
        if (loadingInfo != null) {
            loadingInfo.setText(this.info);
        }
    }

    public void setCloseVisible(boolean show) {
        closeVisible = show;
    }

    private void updateCloseVisibility() {
        if (closeVisible) {
            closeView.setVisibility(View.VISIBLE);
        } else {
            closeView.setVisibility(View.GONE);
        }
    }

    @Override
    public void show() {
        Logger.debug("WaitingDialog", "isShowing():"+isShowing()+",mIsShow:"+isShowingFlag);
        if (isShowing())
            return;

        // Covers the gap between show() and the delayed real show, when isShowing() is still
        // false.
        if (isShowingFlag)
            return;

        isShowingFlag = true;

        Logger.debug("WaitingDialog", "show");
        showTime = SystemClock.uptimeMillis();
        showDelayed();
    }

    @Override
    public void dismiss() {
        Logger.debug("WaitingDialog", "dismiss");
        isShowingFlag = false;
        if(handler != null) {
            if(handler.hasMessages(MSG_SHOW))
            {
                handler.removeMessages(MSG_SHOW);
            }
            if(handler.hasMessages(MSG_HIDE))
            {
                handler.removeMessages(MSG_HIDE);
            }
            Logger.debug("WaitingDialog", "clear msg");
        }
        // Dismissing is skipped once the activity is finishing or destroyed. isDestroyed exists
        // only from API 17, so older versions check finishing alone.
        if(activity == null || !activity.isFinishing() && (AppGlobals.getSdkVersion() < 17 || !activity.isDestroyed())) {
        	super.dismiss();
        }
    }

    @Override
    public void hide() {
        hideDialog(false);
    }

    private void hideDialog(boolean isCancel) {

        // steel is the minimum span, in ms, between the show() call and the hide.
        long steel = 800;

        if (handler != null && handler.hasMessages(MSG_SHOW)) {
            handler.removeMessages(MSG_SHOW);
            Logger.debug("WaitingDialog", "clear msg");
        }

        // If the real show has not happened yet, isShowing() is false. The pending show was just
        // removed above, so clearing the flag is all that remains.
        if (isShowingFlag && isShowing()) {
            isShowingFlag = false;
        }

        else {
            isShowingFlag = false;
            return;
        }

        long now = SystemClock.uptimeMillis();
        // Example: a hide 600 ms after show() gives delay 800 - 600 = 200, so dismiss runs 800 ms
        // after show(). A hide after 1000 ms gives -200 and dismisses now. The clamp matters only
        // if now were earlier than showTime.
        long delay = steel - (now - showTime);
        if (delay > steel) {
            delay = steel;
        }
        Logger.debug("WaitingDialog",
                String.format(ReaderSettings.displayLocale, "from show cost:%d, steel delay:%d", now - showTime, delay));
        // A close-button cancel always dismisses at once, whatever the remaining delay.
        if (delay > 0 && !isCancel) {
            delayHide(delay);
        } else {
            dismiss();
        }
    }

    private void showDelayed() {
        if (handler == null) {
            // A Handler built with no arguments binds to the calling thread's looper; the runnable
            // below refuses to run unless that is the main looper.
            handler = new WaitingHandler();
        }
        Message message = new Message();
        message.what = MSG_SHOW;
        message.obj = new Runnable() {

            @Override
            public void run() {

                if(handler != null && handler.getLooper() != Looper.getMainLooper()) {
                    Logger.warn("WaitingDialog", "can only run at main looper!");
                    return;                    
                }
                
                if(activity != null && (activity.isFinishing() || (AppGlobals.getSdkVersion() >= 17 && activity.isDestroyed()))) {
                	return;
                }
                
                // If show throws, isShowingFlag stays true, and later show() calls return early
                // until hide() or dismiss() runs.
                try {
                	WaitingDialog.super.show();
                }catch(Exception e) {
                	return;
                }

                // The animation starts only after the window is actually shown, and it is stopped
                // again by the delayed hide.
                if (loadingAnimation != null) {
                    Logger.debug("WaitingDialog", "start gif");
                    loadingAnimation.start();
                }

            }

        };
        handler.sendMessageDelayed(message, delayMillis);
    }

    private void delayHide(long delay) {
        Logger.debug("WaitingDialog", "delay hide");
        if (handler == null) {
            handler = new WaitingHandler();
        }

        Message message = new Message();
        message.what = MSG_HIDE;
        message.obj = new Runnable() {

            @Override
            public void run() {

            	if(activity != null && (activity.isFinishing() || (AppGlobals.getSdkVersion() >= 17 && activity.isDestroyed()))) {
                	return;
                }
            	
                if (loadingAnimation != null) {
                    loadingAnimation.stop();
                    Logger.debug("WaitingDialog", "stop gif");
                }

                // Checks the real Dialog state, so a dialog already dismissed elsewhere is not
                // dismissed again.
                if (WaitingDialog.super.isShowing())
                {
                    dismiss();
                }
            }

        };
        handler.sendMessageDelayed(message, delay);
    }

    private View baseLayout;

    public void setDelay(int delayMillis) {
        this.delayMillis = delayMillis;
    }

    private static final int MSG_SHOW = 100;

    private static final int MSG_HIDE = 200;

    /**
     * Static, so the handler holds no implicit reference to the dialog. Each message carries its
     * work as a Runnable in obj, and both message types simply run it.
     */
    private static class WaitingHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            Logger.debug("WaitingDialog", "receve msg:" + msg.what);
            switch (msg.what) {

            case MSG_SHOW:
            case MSG_HIDE:
                if (msg.obj != null) {
                    Runnable run = (Runnable) msg.obj;
                    run.run();
                }
                break;
            }
        }

    }
}
