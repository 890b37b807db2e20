/*
 * Base dialog that refuses to show or dismiss once its Activity context is finishing, and by
 * default gives its window the attached application dialog type just before each show. Subclasses
 * inherit both guards, and setSkipWindowType turns off the window type change.
 */
package com.bratalia.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.view.WindowManager;

public class ActivityDialog extends Dialog {
    /**
     * Kept so the guards can test for a finishing Activity; a Context that is not an Activity
     * bypasses both guards.
     */
    private Context context;
    private boolean skipWindowType = false;

    public ActivityDialog(Context context) {
        super(context);
        this.context = context;
    }

    public ActivityDialog(Context context, int theme) {
        super(context, theme);
        this.context = context;
    }

    @Override
    public void show() {
        if (context instanceof Activity && ((Activity) context).isFinishing()) {
            return;
        }
        applyWindowType();
        super.show();
    }

    @Override
    public void dismiss() {
        if (context instanceof Activity && ((Activity) context).isFinishing()) {
            return;
        }
        super.dismiss();
    }

    /**
     * Runs on every show, so setSkipWindowType only takes effect if it is called before show.
     */
    protected void applyWindowType() {
        if (!skipWindowType) {
            Window window = getWindow();
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.type = WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG;
            window.setAttributes(lp);
        }
    }

    public void setSkipWindowType(boolean skipWindowType) {
        this.skipWindowType = skipWindowType;
    }
}
