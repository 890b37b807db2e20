/*
 * Shows a code-built menu with three rows and, on a tap, closes itself and hands a gallery-pick or
 * camera-capture Intent to the host. startCrop is called separately and sends a crop Intent
 * through the same host. getImageUri is the one file that both the camera and the crop write to,
 * so each new capture or crop overwrites the last picture. The host starts as the constructor's
 * context. It must be switched with setHost before a row is tapped if a support Fragment is to
 * receive onActivityResult.
 */
package com.bratalia.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bratalia.R;
import com.utils.AppUtils;

import java.io.File;

/**
 * Asks where a picture comes from (gallery or camera) and starts that screen; startCrop then
 * crops the picture into getImageUri. Results come back to the host with the request codes
 * 100 (gallery), 101 (camera) and 103 (crop).
 */
public class PhotoDialog extends Dialog implements View.OnClickListener {
    public static final int REQUEST_GALLERY = 100;
    public static final int REQUEST_CAMERA = 101;
    public static final int REQUEST_CROP = 103;

    private final Context context;
    private Object host;
    private final TextView galleryView;
    private final TextView cameraView;
    private final TextView cancelView;

    public PhotoDialog(Context context) {
        super(context);
        this.context = context;
        // With an Activity context and no setHost call, results go to that Activity.
        this.host = context;
        // Android requires window features to be requested before setContentView, so this call
        // must stay above the layout code.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackgroundResource(R.color.white);
        // The rows appear top to bottom in the order they are added; onClick tells them apart by
        // these references.
        galleryView = addItem(layout, R.string.photo_from_gallery);
        cameraView = addItem(layout, R.string.photo_from_camera);
        cancelView = addItem(layout, R.string.cancel);
        setContentView(layout);
    }

    /**
     * Builds one full-width, wrap-height row that uses this dialog as its click listener, so
     * onClick sees every tap.
     */
    private TextView addItem(LinearLayout layout, int textRes) {
        TextView item = new TextView(context);
        item.setText(textRes);
        item.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        item.setTextColor(context.getResources().getColor(R.color.normal_text_color));
        int padding = AppUtils.dpToPx(16.0f);
        item.setPadding(padding, padding, padding, padding);
        item.setBackgroundResource(R.drawable.clickable);
        item.setOnClickListener(this);
        layout.addView(item, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        return item;
    }

    /**
     * The Activity or support Fragment that receives the results.
     */
    public void setHost(Object host) {
        this.host = host;
    }

    /**
     * Where the camera writes its picture and the crop its result.
     */
    public Uri getImageUri() {
        // getExternalCacheDir returns null when shared storage is unavailable; the internal cache
        // directory is used instead.
        File dir = context.getExternalCacheDir();
        if (dir == null) {
            dir = context.getCacheDir();
        }
        // The fixed name means every call points at the same file, as long as the same directory
        // was chosen.
        return Uri.fromFile(new File(dir, "photo.jpg"));
    }

    @Override
    public void onClick(View v) {
        // Dismissing first closes the dialog for every row. The cancel row matches neither branch
        // below, so dismissing is all it does.
        dismiss();
        if (v == galleryView) {
            Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            intent.setType("image/*");
            startForResult(intent, REQUEST_GALLERY);
        } else if (v == cameraView) {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // The camera app writes the full picture to getImageUri instead of returning it in the
            // result.
            intent.putExtra(MediaStore.EXTRA_OUTPUT, getImageUri());
            startForResult(intent, REQUEST_CAMERA);
        }
    }

    /**
     * Crops the picture at source to a square into getImageUri.
     */
    public void startCrop(Uri source) {
        // This action is not a public platform constant. If no installed app handles it,
        // startForResult shows the no-app toast instead.
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(source, "image/*");
        intent.putExtra("crop", "true");
        // An aspect of 1:1 and an output of 300 by 300 px give a square result.
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", 300);
        intent.putExtra("outputY", 300);
        // With return-data false the result stays out of the returned Intent and is written only
        // to the EXTRA_OUTPUT file.
        intent.putExtra("return-data", false);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, getImageUri());
        startForResult(intent, REQUEST_CROP);
    }

    /**
     * Fragment is checked before Activity. If host is neither, for example a non-Activity context
     * with no setHost call, nothing starts and no message appears.
     */
    private void startForResult(Intent intent, int requestCode) {
        try {
            if (host instanceof Fragment) {
                ((Fragment) host).startActivityForResult(intent, requestCode);
            } else if (host instanceof Activity) {
                ((Activity) host).startActivityForResult(intent, requestCode);
            }
        } catch (ActivityNotFoundException e) {
            // Thrown when no installed app can handle the Intent.
            Toast.makeText(context, R.string.photo_no_app, Toast.LENGTH_SHORT).show();
        }
    }
}
