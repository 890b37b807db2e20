/*
 * Runs the avatar change flow. A PhotoDialog bound to the host Activity or Fragment is shown, and
 * the host forwards its activity results here. A picked or captured image goes to the dialog's
 * crop step. The cropped image's URI is then stored as the user's head image in UserManager's
 * personal info and loaded into the avatar ImageView, if one was given through setAvatarView.
 */
package com.bratalia.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.ImageView;

import com.bratalia.activity.PhotoDialog;
import com.bratalia.control.UserManager;
import com.bratalia.net.ImageOptions;
import com.utils.ImageLoader;

public class AvatarPicker {

    private static final String TAG = AvatarPicker.class.getSimpleName();

    private PhotoDialog dialog;
    private Looper looper;
    private Context context;
    private ImageView avatarView;

    /**
     * A host that is neither an Activity nor a support Fragment leaves looper null. For a
     * Fragment, getActivity() must already be non-null when this runs.
     */
    public AvatarPicker(Context context, Object host) {
        this.context = context;
        avatarView = null;
        dialog = new PhotoDialog(context);
        dialog.setHost(host);
        if (host instanceof Activity) {
            looper = ((Activity)host).getMainLooper();
        }
        else if (host instanceof Fragment) {
            looper = ((Fragment)host).getActivity().getMainLooper();
        }
    }

    public void setAvatarView(ImageView view) {
        avatarView = view;
    }

    public void show() {
        dialog.show();
    }

    /**
     * Results other than RESULT_OK, such as a cancelled picker, are ignored, so the stored avatar
     * is kept.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                // 相册中选取
                case 100:
                    if (data != null) {
                        dialog.startCrop(data.getData());
                    }
                    break;
                // 拍照
                case 101:
                    // The camera result intent is not read here; the crop starts from the URI the
                    // dialog itself holds.
                    dialog.startCrop(dialog.getImageUri());
                    break;
                // 裁剪后
                case 103:
                    handleImageUri(dialog.getImageUri());
                    break;
                default:
                    break;
            }
        }
    }

    private void handleImageUri(Uri uri) {
        if (uri != null) {
            UserManager.getInstance().getPersonalInfo().setHeadImg(uri.toString());
            // Marks the head image as user-chosen once the new URI is stored.
            UserManager.getInstance().getPersonalInfo().setIsHeadImgDefault(false);
            loadHeadImage();
        }
    }

    public void loadHeadImage() {
        // Without a view, only the stored personal info changes; a later call shows it.
        if (avatarView != null) {
            ImageLoader.getInstance().displayImage(UserManager.getInstance().getPersonalInfo().getHeadImg(), avatarView, ImageOptions.headOptions);
        }
    }
}
