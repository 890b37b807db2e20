/*
 * Static shortcuts that build a MessageDialog, InputDialog or ShareDialog with the shared alert
 * title and confirm/cancel labels, apply the window type choice and show the dialog at once. Each
 * overload without skipWindowType passes false, so those dialogs get the attached dialog window
 * type from ActivityDialog.
 */
package com.bratalia.dialog;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.bratalia.R;

public class DialogHelper {

    public static void showConfirm(Context context, String message, View.OnClickListener listener) {
        showConfirm(context, message, listener, false);
    }

    public static void showConfirm(Context context, String message, View.OnClickListener listener, boolean skipWindowType) {
        MessageDialog dialog = new MessageDialog(context);
        dialog.setTitle(R.string.alert_title);
        dialog.setMessage(message);
        // The caller's listener runs on confirm; the negative button is given no listener of its
        // own.
        dialog.setPositiveButton(R.string.confirm, listener);
        dialog.setNegativeButton(R.string.cancel, null);
        dialog.setSkipWindowType(skipWindowType);
        dialog.show();
    }

    public static void showConfirmRes(Context context, int resId, View.OnClickListener listener) {
        showConfirmRes(context, resId, listener, false);
    }

    public static void showConfirmRes(Context context, int resId, View.OnClickListener listener, boolean skipWindowType) {
        MessageDialog dialog = new MessageDialog(context);
        dialog.setTitle(R.string.alert_title);
        dialog.setMessage(resId);
        dialog.setPositiveButton(R.string.confirm, listener);
        dialog.setNegativeButton(R.string.cancel, null);
        dialog.setSkipWindowType(skipWindowType);
        dialog.show();
    }

    public static void showInputDialog(Context context, int hintResId, InputDialog.InputValidator validator) {
        showInputDialog(context, hintResId, validator, false);
    }

    public static void showInputDialog(Context context, int hintResId, InputDialog.InputValidator validator, boolean skipWindowType) {
        InputDialog dialog = new InputDialog(context);
        dialog.setTitle(R.string.alert_title);
        dialog.setHintText(hintResId);
        // The validator decides whether confirm closes the dialog, since InputDialog dismisses
        // only when it returns true or is null.
        dialog.setConfirmButton(R.string.confirm, validator);
        dialog.setCancelButton(R.string.cancel,(View.OnClickListener) null);
        dialog.setSkipWindowType(skipWindowType);
        dialog.show();
    }

    /**
     * Shows a ShareDialog owned by the activity and leaves its window type unchanged.
     */
    public static void showLoading(Activity activity) {
        ShareDialog dialog = new ShareDialog(activity);
        dialog.setOwnerActivity(activity);
        dialog.setSkipWindowType(true);
        dialog.show();
    }
}
