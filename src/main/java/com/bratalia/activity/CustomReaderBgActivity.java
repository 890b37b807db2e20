/*
 * Lets the user build a custom reading background from an image (step 1) and a background and text
 * color (steps 2 and 3), with live previews. colorParams holds all color state: indexes 0–2
 * describe the background and 3–4 the text. It is loaded from ReadSettings at start, rewritten
 * from the seek bars, and turned into colors by BitmapUtils. The image comes from PhotoDialog
 * through onActivityResult. Saving stores colorParams and the bitmap, then finishes with
 * RESULT_OK. currentStep records the open step so tapping it again does nothing; resetPanel and
 * dismissing the photo dialog set it back to 0.
 */
package com.bratalia.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bratalia.R;
import com.bratalia.dialog.WaitingDialog;
import com.bratalia.settings.ReadSettings;
import com.utils.AppUtils;
import com.utils.BitmapUtils;
import com.utils.storage.FileUtils;

public class CustomReaderBgActivity extends BaseActivity implements View.OnClickListener {
    @AutoFind(viewId = R.id.ll_step_1)
    private View stepOneView;

    @AutoFind(viewId = R.id.ll_step_2)
    private View stepTwoView;

    @AutoFind(viewId = R.id.ll_step_3)
    private View stepThreeView;

    @AutoFind(viewId = R.id.ll_bg_bm)
    private View bgBitmapView;

    @AutoFind(viewId = R.id.ll_bg_color)
    private View bgColorView;

    @AutoFind(viewId = R.id.ll_color_picker)
    private View colorPickerView;

    @AutoFind(viewId = R.id.sb_color)
    private SeekBar colorSeekBar;

    @AutoFind(viewId = R.id.sb_saturation)
    private SeekBar saturationSeekBar;

    @AutoFind(viewId = R.id.sb_alpha)
    private SeekBar alphaSeekBar;

    @AutoFind(viewId = R.id.custom_tv_title)
    private TextView titleTextView;

    @AutoFind(viewId = R.id.custom_tv_text)
    private TextView sampleTextView;

    @AutoFind(viewId = R.id.custom_tv_divider)
    private View dividerView;

    @AutoFind(viewId = R.id.mask_sb_saturation)
    private View saturationBar;

    @AutoFind(viewId = R.id.mask_sb_alpha)
    private View alphaBar;

    @AutoFind(viewId = R.id.iv_indicator_1)
    private ImageView indicator1;

    @AutoFind(viewId = R.id.iv_indicator_2)
    private ImageView indicator2;

    @AutoFind(viewId = R.id.tv_save)
    private View saveButton;

    @AutoFind(viewId = R.id.tv_default)
    private View defaultButton;

    @AutoFind(viewId = R.id.root)
    private View rootView;

    /**
     * The bitmap that saveSettings writes. If decoding failed it is null, and only the colors are
     * saved.
     */
    private Bitmap bgBitmap = null;
    private int bgColor;
    private boolean bgColorMode;
    /**
     * 0 means no step is open, so any step can be selected.
     */
    private int currentStep;

    private PhotoDialog photoDialog;
    // pos 0 - 2 : 背景色， 3 - 4 : 文字色
    private int[] colorParams = new int[] { 180, 190, 76, 180, 10 };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_custom_reader_bg);

        showShareDialog();
        initMaskView();

    }

    private void initMaskView() {
        // Stored values overwrite the defaults. Exactly five entries are copied, so a stored array
        // needs at least five. Both apply calls pass true so that colorParams is used as is
        // instead of reading seek bars that have not been set yet.
        int[] progress = ReadSettings.getInstance().getCustomProgress();
        if (progress != null)
            System.arraycopy(progress, 0, colorParams, 0, 5);

        applyBgColor(true);
        applyTextColor(true);

        // A previously saved custom image takes priority over the bundled default.
        if (FileUtils.exists("read_bg.bitmap", "config"))
        {
            bgBitmap = BitmapFactory.decodeFile(FileUtils.getPath("read_bg.bitmap", "config"));
        }
        else
        {
            bgBitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.read_bg_custom_default);
        }
        if (bgBitmap != null)
            bgBitmapView.setBackgroundDrawable(new BitmapDrawable(bgBitmap));
    }

    private void showShareDialog() {
        colorPickerView.setVisibility(View.GONE);

        stepOneView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectStep(1);
            }
        });

        stepTwoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectStep(2);
            }
        });

        stepThreeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectStep(3);
            }
        });
        saveButton.setOnClickListener(this);
        defaultButton.setOnClickListener(this);
        rootView.setOnClickListener(this);
    }

    private void saveSettings() {
        final WaitingDialog waitingDialog = new WaitingDialog(this);
        waitingDialog.show();
        // The dialog is dismissed and the activity finished only after the colors and bitmap have
        // been written within this runnable.
        AppUtils.executeRunnable(new Runnable() {

            @Override
            public void run() {
                ReadSettings.getInstance().setCustomProgress(colorParams);
                if (bgBitmap!=null)
                    FileUtils.saveBitmap("read_bg.bitmap", "config", bgBitmap);
                waitingDialog.dismiss();
                setResult(RESULT_OK);
                finish();
            }
        });
    }

    private void selectStep(int step) {
        // Re-tapping the open step is ignored. hideColorPanel clears every step's selected state
        // before the new one is marked.
        if (currentStep != step) {
            hideColorPanel();
            if (step == 1) {
                stepOneView.setSelected(true);
                photoDialog = new PhotoDialog(this);
                photoDialog.show();
                // Resetting currentStep on dismiss lets step 1 be opened again; otherwise the
                // equality check above would block it.
                photoDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        hideColorPanel();
                        // 取消选择
                        currentStep = 0;
                    }
                });
                indicator1.setVisibility(View.INVISIBLE);
                indicator2.setVisibility(View.INVISIBLE);
            } else if (step == 2) {
                stepTwoView.setSelected(true);
                bgColorMode = true;
                showColorPanel();
            } else if (step == 3) {
                stepThreeView.setSelected(true);
                bgColorMode = false;
                showColorPanel();
            }
            currentStep = step;
        }
    }

    private void showColorPanel() {
        colorPickerView.setVisibility(View.VISIBLE);
        // The alpha row appears only for the background color.
        colorPickerView.findViewById(R.id.ll_sb_alpha).setVisibility(bgColorMode ? View.VISIBLE : View.GONE);
        // 初始化进度条
        updatingProgress = true;
        colorSeekBar.setProgress(bgColorMode ? colorParams[0] : colorParams[3]);
        saturationSeekBar.setProgress(bgColorMode ? colorParams[1] : colorParams[4]);
        if (bgColorMode) {
            alphaSeekBar.setProgress(colorParams[2]);
            applyBgColor(false);
            indicator1.setVisibility(View.VISIBLE);
            indicator2.setVisibility(View.INVISIBLE);
        } else {
            applyTextColor(false);
            indicator1.setVisibility(View.INVISIBLE);
            indicator2.setVisibility(View.VISIBLE);
        }
        updatingProgress = false;
        // One listener serves all three bars and reads bgColorMode at each change, so it follows
        // whichever step is open.
        SeekBar.OnSeekBarChangeListener listener = new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {
                if (!updatingProgress)
                    if (bgColorMode)
                        applyBgColor(false);
                    else
                        applyTextColor(false);
            }
        };
        colorSeekBar.setOnSeekBarChangeListener(listener);
        saturationSeekBar.setOnSeekBarChangeListener(listener);
        alphaSeekBar.setOnSeekBarChangeListener(listener);
    }

    private void applyTextColor(boolean readProgress) {
        // true means use colorParams as they stand; false first copies the current seek bar
        // positions into slots 3 and 4.
        if (!readProgress) {
            colorParams[3] = colorSeekBar.getProgress();
            colorParams[4] = saturationSeekBar.getProgress();
        }
        float hsv = colorParams[3];
        int textColor = BitmapUtils.createTextColor(colorParams);
        sampleTextView.setTextColor(textColor);
        titleTextView.setTextColor(textColor);
        dividerView.setBackgroundColor(textColor);
        applyPreviewColor(hsv);
    }

    private void applyBgColor(boolean readProgress) {
        if (!readProgress) {
            colorParams[0] = colorSeekBar.getProgress();
            colorParams[1] = saturationSeekBar.getProgress();
            colorParams[2] = alphaSeekBar.getProgress();
        }
        float hsv = colorParams[0];
        bgColor = BitmapUtils.createBgColor(colorParams);
        bgColorView.setBackgroundColor(bgColor);
        applyPreviewColor(hsv);
    }

    /**
     * Tints the saturation and alpha bars with the pure color for this value at full saturation
     * and brightness. A value of 360 or more becomes 0, so progress 360 previews the same as 0.
     */
    private void applyPreviewColor(float hsv) {
        if (hsv >= 360)
            hsv = 0;
        int[] rgb = BitmapUtils.hsvToRgb(hsv, 1, 1);
        int c = Color.rgb(rgb[0], rgb[1], rgb[2]);
        saturationBar.setBackgroundColor(c);
        alphaBar.setBackgroundColor(c);
    }

    private void hideColorPanel() {
        colorPickerView.setVisibility(View.GONE);
        stepOneView.setSelected(false);
        stepTwoView.setSelected(false);
        stepThreeView.setSelected(false);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Codes 100 and 101 both pass an image URI to startCrop: 100 takes it from the returned
        // data, 101 from the dialog's getImageUri. Code 103 loads the bitmap at getImageUri and
        // closes the step. Results other than RESULT_OK are ignored.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 100:
                    if (data != null) {
                        Uri uri = data.getData();
                        photoDialog.startCrop(uri);
                    }
                    break;
                case 101:
                    photoDialog.startCrop(photoDialog.getImageUri());
                    break;
                case 103:
                    hideColorPanel();
                    // 取消选择
                    currentStep = 0;

                    Bitmap img = null;
                    // If loading fails or returns null, the previous bgBitmap and preview stay in
                    // place.
                    try {
                        img = MediaStore.Images.Media.getBitmap(this.getContentResolver(), photoDialog.getImageUri());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (img != null) {
                        bgBitmapView.setBackgroundDrawable(new BitmapDrawable(img));
                        bgBitmap = img;
                    }
                    break;
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_save:
                saveSettings();
                break;
            case R.id.tv_default:
                // A fresh array with the defaults, applied with true so the seek bars are not
                // read.
                colorParams = new int[] { 180, 190, 76, 180, 10 };

                applyBgColor(true);
                applyTextColor(true);
                bgBitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.read_bg_custom_default);
                if (bgBitmap != null)
                    bgBitmapView.setBackgroundDrawable(new BitmapDrawable(bgBitmap));
                resetPanel();
                break;
            // A tap on the background area closes any open panel.
            case R.id.root:
                resetPanel();
                break;
        }
    }

    private void resetPanel() {
        colorPickerView.setVisibility(View.GONE);
        indicator1.setVisibility(View.INVISIBLE);
        indicator2.setVisibility(View.INVISIBLE);
        stepTwoView.setSelected(false);
        stepOneView.setSelected(false);
        stepThreeView.setSelected(false);
        currentStep = 0;
    }

    /**
     * Set only inside showColorPanel while it positions the seek bars; the shared listener ignores
     * changes while it is true.
     */
    private volatile boolean updatingProgress;
}
