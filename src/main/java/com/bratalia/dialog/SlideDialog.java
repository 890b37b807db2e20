/*
 * Abstract full-screen, undimmed dialog that gives subclasses slide-in and slide-out animations
 * and a delayed dismiss. onCreate calls the subclass's initContent, whose layout must contain
 * R.id.dialog_bars, because a tap on it hides the dialog. When exitToTopAnimation ends, the real
 * dismiss is scheduled 100 ms later through dismissHandler, and show cancels any such pending
 * dismiss.
 */
package com.bratalia.dialog;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

import com.bratalia.R;

public abstract class SlideDialog extends ActivityDialog {
    protected Animation enterFromBottomAnimation;
    protected Animation exitToBottomAnimation;
    protected Animation enterFromTopAnimation;
    protected Animation exitToTopAnimation;
    // The Handler binds to the constructing thread's Looper, the UI thread.
    private final Handler dismissHandler = new Handler();
    /**
     * Bypasses any subclass dismiss override and goes straight to ActivityDialog.dismiss, which
     * still skips a finishing Activity.
     */
    private final Runnable delayedDismiss = new Runnable() {
        @Override
        public void run() {
            SlideDialog.super.dismiss();
        }
    };

    public SlideDialog(Context context) {
        super(context, R.style.CustomDialog);
        initAnimations();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requested before initContent sets the content.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        initContent();
        Window window = getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.MATCH_PARENT;
        // Zero dimming and a transparent background leave what lies behind the dialog visible.
        params.dimAmount = 0f;
        onWindowAttributesChanged(params);
        window.setBackgroundDrawableResource(R.color.transparent);

        findViewById(R.id.dialog_bars).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                if(isShowing()){
                    // hide keeps the dialog instance alive, unlike dismiss, so show can bring it
                    // back.
                    hide();
                }
            }
        });
    }

    private void initAnimations() {
        // Starts 1.1 times the view's own height above its place, slightly beyond fully hidden,
        // and slides to rest in 150 ms.
        enterFromTopAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, -1.1f, Animation.RELATIVE_TO_SELF, 0);
        enterFromTopAnimation.setDuration(150);
        exitToTopAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, -1.0f);
        exitToTopAnimation.setDuration(150);
        exitToTopAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Leaves a 100 ms pause after the slide before the window actually goes.
                dismissDelayed(100);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        enterFromBottomAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 1, Animation.RELATIVE_TO_SELF, 0);
        enterFromBottomAnimation.setDuration(150);
        // Only the exit to top triggers a dismiss; the bottom animations have no listener.
        exitToBottomAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 1);
        exitToBottomAnimation.setDuration(150);
    }

    @Override
    public void show() {
        // A dismiss still pending from an earlier hide would close the dialog shown now.
        dismissHandler.removeCallbacks(delayedDismiss);
        super.show();
    }

    public void dismissDelayed(long milliseconds) {
        // A later call replaces a pending one.
        dismissHandler.removeCallbacks(delayedDismiss);
        dismissHandler.postDelayed(delayedDismiss, milliseconds);
    }

    protected abstract void initContent();
}
