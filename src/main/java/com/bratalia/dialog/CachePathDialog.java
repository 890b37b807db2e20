/*
 * Lets the user pick one of up to two storage volumes for the app's cache, then moves the existing
 * cache there. The constructor builds the view and fills the volume rows from StorageUtils. A row
 * tap notifies the listener, closes this dialog, opens a copy progress dialog and hands
 * moveCacheTo to AppUtils.executeRunnable. moveCacheTo copies the old root directory and reports
 * progress through handler, then either switches ExternalStorage to the new root and deletes the
 * old one or reports failure. totalSize, copiedSize and lastProgress are shared between
 * moveCacheTo and its copy callback.
 */
package com.bratalia.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bratalia.R;
import com.bratalia.control.DisposableResStore;
import com.bratalia.net.StorageUtils;
import com.utils.AppUtils;
import com.utils.config.ReaderSettings;
import com.utils.Logger;
import com.utils.storage.ExternalStorage;
import com.utils.storage.FileUtils;

import java.io.File;
import java.util.List;

public class CachePathDialog extends ActivityDialog {
    public static final String TAG = CachePathDialog.class.getSimpleName();
    private Activity activity;
    private TextView remainSizeOneText;
    private TextView remainSizeTwoText;
    private TextView sdNameText;
    private LinearLayout pathOneLayout;
    private LinearLayout pathTwoLayout;
    private ImageView cancelButton;
    private TextView titleText;
    private TextView messageText;
    private ImageView indicatorOne;
    private ImageView indicatorTwo;
    private PathSelectListener listener;

    private TextView progressText;
    private ProgressBar progressBar;
    private MessageDialog copyProgressDialog;
    /**
     * Last percentage posted to the UI; starting at -1 makes the first callback post even 0%.
     */
    private int lastProgress = -1;
    private long totalSize;
    private long copiedSize;

    /**
     * Created in the constructor, so its posts run on that thread's looper; progress updates and
     * toasts from the copy task go through it.
     */
    private Handler handler;

    public CachePathDialog(Context context) {
        super(context);
        // Throws ClassCastException unless the context is an Activity; the activity is used for
        // storage queries, the progress dialog and toasts.
        this.activity = (Activity) context;
        initViews();
    }

    private void initViews() {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.dialog_cache_path_choose);
        remainSizeOneText = (TextView) findViewById(R.id.tv_remain_size_1);
        remainSizeTwoText = (TextView) findViewById(R.id.tv_remain_size_2);
        pathOneLayout = (LinearLayout) findViewById(R.id.ll_path_1);
        pathTwoLayout = (LinearLayout) findViewById(R.id.ll_path_2);
        sdNameText = (TextView) findViewById(R.id.sd_name);
        titleText = (TextView) findViewById(R.id.tv_title);
        messageText = (TextView) findViewById(R.id.tv_message);
        indicatorOne = (ImageView) findViewById(R.id.iv_indicator_1);
        indicatorTwo = (ImageView) findViewById(R.id.iv_indicator_2);
        cancelButton = (ImageView) findViewById(R.id.btn_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        updatePathList();
        handler = new Handler();
    }

    private void updatePathList() {
        List<String> stroagePaths = StorageUtils.getStoragePaths(activity);
        boolean showMoveTip = false;
        // With no volumes the dialog closes itself and shows a toast, leaving both rows without
        // click handlers.
        if (stroagePaths == null || stroagePaths.size() == 0) {
            dismiss();
            Toast.makeText(getContext(), "没有找到可用的存储卡", Toast.LENGTH_SHORT).show();
            return;
        }
        // The target is the volume root plus the app package name, and this same string is
        // compared with the current root path below.
        final String path = stroagePaths.get(0) + File.separator + ReaderSettings.appPackageName;
        long remainSize = StorageUtils.getAvailableSize(stroagePaths.get(0));
        // Free bytes are shown in GiB with two decimals, e.g. 5368709120 bytes gives 5.00.
        remainSizeOneText.setText(String.format("剩余%.2fG", remainSize / (1024f * 1024f * 1024f)));
        pathOneLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener hears of the choice before the move starts, so it is told even if
                // the move later fails or targets the current root.
                if (listener != null) {
                    listener.onPathSelected(path);
                }
                dismiss();
                showCopyProgress();

                AppUtils.executeRunnable(new Runnable() {
                    @Override
                    public void run() {
                        moveCacheTo(path);
                    }
                });
            }
        });

        // Marks the row that already holds the cache; the move tip below is shown if either row
        // matches.
        if (path.equals(ExternalStorage.getInstance().getRootPath())) {
            indicatorOne.setImageResource(R.drawable.shape_orange_circle_selected);
            showMoveTip = true;
        }
        Logger.debug(TAG, "sd card 1:" + path);

        // A second volume fills the second row the same way; with only one volume, that row is
        // hidden.
        if (stroagePaths.size() > 1) {
            final String path2 = stroagePaths.get(1) + File.separator + ReaderSettings.appPackageName;
            long remainSize2 = StorageUtils.getAvailableSize(stroagePaths.get(1));
            remainSizeTwoText.setText(String.format("剩余%.2fG", remainSize2 / (1024f * 1024f * 1024f)));
            sdNameText.setText("外置SD卡" + stroagePaths.get(1));
            pathTwoLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onPathSelected(path2);
                    }
                    dismiss();
                    showCopyProgress();
                    AppUtils.executeRunnable(new Runnable() {
                        @Override
                        public void run() {
                            moveCacheTo(path2);
                        }
                    });
                }
            });

            if (path2.equals(ExternalStorage.getInstance().getRootPath())) {
                indicatorTwo.setImageResource(R.drawable.shape_orange_circle_selected);
                showMoveTip = true;
            }
            Logger.debug(TAG, "sd card 2:" + path2);
        } else {
            pathTwoLayout.setVisibility(View.GONE);

        }

        // Swaps the default title and message for the move-specific text when the cache already
        // sits on a listed volume.
        if (showMoveTip) {
            titleText.setText(R.string.move_dialog_title_2);
            messageText.setText(R.string.move_dialog_message_2);

            //display hint to user
        }
    }

    /**
     * Runs as the task submitted on a row tap; each exit path dismisses the progress dialog and
     * posts a toast through handler.
     */
    private void moveCacheTo(String path) {
        File newDir = new File(path);
        // Creates the target when absent; if that fails, the move stops before touching the old
        // directory.
        if (!newDir.exists() && !newDir.mkdirs()) {
            copyProgressDialog.dismiss();
            showToast(R.string.move_hint_3);
            return;
        }
        String oldPath = ExternalStorage.getInstance().getRootPath();
        // Picking the current root ends early, so the old directory is neither copied onto itself
        // nor deleted.
        if (oldPath.equals(path)) {
            //selected the same directory, nothing need to do
            copyProgressDialog.dismiss();
            showToast(R.string.move_hint_2);
            return;
        }

        File oldDir = new File(oldPath);
        Logger.debug("DBH", "start copyDirFileToDir oldDir:" + oldDir + ",newDir:" + newDir);

        // This total is the denominator for the percentage computed in the copy callback.
        totalSize = FileUtils.getDirSize(oldDir);
        Logger.debug("DBH", "total size:" + totalSize);

        // Reset for each move because these fields outlive one copy and the progress dialog is
        // reused.
        lastProgress = -1;
        copiedSize = 0;
        if (FileUtils.copyDir(oldDir, newDir, new FileUtils.ProgressCallback() {
            @Override
            public void onFileCopied(long size) {
                copiedSize += size;
                // Percentage of bytes copied so far, e.g. 250 of 1000 gives 25; an empty old
                // directory reports 100 to avoid dividing by zero. The multiplication is done on
                // long values, so large sizes do not overflow an int.
                final int progress = totalSize > 0 ? (int) (copiedSize * 100 / totalSize) : 100;
                Logger.debug("DBH", "finishFile size:" + size + " progress:" + progress);
                // Only a rise is posted to the UI, so there is at most one post per percent step,
                // however many small files are copied.
                if (progress > lastProgress) {
                    lastProgress = progress;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            updateProgress(progress);
                        }
                    });
                }
            }
        })) {
            Logger.debug("DBH", "finish succeed");
            copyProgressDialog.dismiss();

            showToast(R.string.move_success);
            // The root switches to the new path before the old directory is deleted, so old files
            // are removed only after a successful copy.
            ExternalStorage.getInstance().setRootPath(path);
            FileUtils.deleteDir(oldDir);
        } else {
            Logger.debug("DBH", "finish failed");
            copyProgressDialog.dismiss();

            showToast(R.string.move_failed);
            // On failure the root stays unchanged and DisposableResStore.flagBit9 is marked shown.
            DisposableResStore.getInstance().markShown(DisposableResStore.flagBit9);
        }
    }

    /**
     * Builds the progress dialog once and reuses it; each call resets it to 0% before showing.
     */
    private void showCopyProgress() {
        if (copyProgressDialog == null) {
            copyProgressDialog = new MessageDialog(activity);

            copyProgressDialog.setContentView(R.layout.dialog_cache_copy_progress);
            progressText = (TextView) copyProgressDialog.findViewById(R.id.progress_tv_ca);
            progressBar = (ProgressBar) copyProgressDialog.findViewById(R.id.progress_download_ca);
            progressText.setText("0%");
            progressBar.setProgress(0);
            copyProgressDialog.setCanceledOnTouchOutside(false);
            copyProgressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    // Back is consumed with a hint toast, and touches outside are ignored, so the
                    // user cannot close the dialog while the copy runs.
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        Toast.makeText(activity, R.string.move_hint, Toast.LENGTH_SHORT).show();
                        return true;
                    }
                    return false;
                }
            });
        }
        progressText.setText("0%");
        progressBar.setProgress(0);
        copyProgressDialog.show();
    }

    private void updateProgress(final int progress) {
        progressText.setText(progress + "%");
        progressBar.setProgress(progress);

        Logger.debug("DBH", " updateProgress progress:" + progress);
    }

    public interface PathSelectListener {
        void onPathSelected(String path);
    }

    public void setPathListener(PathSelectListener listener) {
        this.listener = listener;
    }

    /**
     * Posts through handler so that code running in the copy task can show toasts.
     */
    private void showToast(final Integer resId) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(activity, resId, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
