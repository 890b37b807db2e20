/*
 * Hosts a web view that loads a URL taken from the launching intent, shows load progress, and
 * turns web-page downloads into system DownloadManager requests. A download begins in
 * DownloadStartListener, which derives and cleans a file name and asks for confirmation.
 * downloadWithUniqueName then picks a name that does not clash inside the public download
 * directory, and startDownload enqueues the request and records its id and name.
 * DownloadCompleteReceiver is registered in onCreate and unregistered in onDestroy; it matches
 * completion broadcasts against that recorded id. currentUrl is shared by the page callbacks and
 * the browser button and holds the last page started, other than the local error page.
 */
package com.bratalia.activity;

import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnticipateOvershootInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.webkit.DownloadListener;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bratalia.R;
import com.bratalia.control.DownloadManagerHelper;
import com.bratalia.dialog.MessageDialog;
import com.bratalia.net.StringUtils;
import com.bratalia.view.QihooWebView;
import com.utils.NetworkUtils;
import com.utils.config.ReaderSettings;
import com.utils.Logger;
import com.utils.storage.CloseUtils;
import com.utils.storage.FileUtils;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class CommunityWebViewActivity extends BaseActivity {

    @AutoFind(viewId = R.id.webview)
    private QihooWebView webView;

    @AutoFind(viewId = R.id.actionbar_imagebutton_left)
    private View backButton;
    
    @AutoFind(viewId = R.id.tv_title)
    private TextView titleView;

    @AutoFind(viewId = R.id.progress_bar)
    private ProgressBar progressBar;
    
    @AutoFind(viewId = R.id.button_browser)
    private View browserButton;
    
    @AutoFind(viewId = R.id.button_download)
    private View downloadButton;
    
    @AutoFind(viewId = R.id.imgview_anim)
    private View animImage;

    private DownloadManager downloadManager;
    /**
     * Set from the intent and from onPageStarted; the browser button opens this address.
     */
    private String currentUrl;
    private String downloadFileName = "";
    /**
     * Only the most recently enqueued id is kept, so a completion broadcast for an earlier
     * download started here no longer matches once a newer one is queued.
     */
    private long downloadId;
    private ScaleAnimation scaleAnimation;
    /**
     * Set true in onAnimationStart and false in onAnimationEnd; while true, playDownloadAnimation
     * returns without starting a new animation.
     */
    private boolean animating = false;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_community_webview);

        downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
        this.downloadReceiver = new DownloadCompleteReceiver();
        // Registered before any download can be enqueued so no completion broadcast is missed;
        // onDestroy unregisters it.
        this.registerReceiver(this.downloadReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (!StringUtils.isEmpty(url) && !url.equals("about:blank")
                        && url.startsWith("http") && !url.endsWith(".apk")) {
                    view.loadUrl(url);
                }
                return true;
            }

            @Override
            public void onReceivedError(WebView view, int errorCode,
                    String description, String failingUrl) {
                // Only a connection failure swaps in the bundled 404 page. For every error the
                // progress bar is hidden.
                if (errorCode == WebViewClient.ERROR_CONNECT) {
                    view.loadUrl("file:///android_asset/404.html");
                }
                showShareDialog();
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
            	// The local 404 page is skipped so that currentUrl keeps the address that failed,
            	// and the browser button still opens the real page.
            	if(!StringUtils.isEmpty(url) && !url.equals("file:///android_asset/404.html")) {
            		currentUrl = url;
            	}
                initMaskView();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                showShareDialog();
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView webView, int progress) {
                progressBar.setProgress(progress);
            }

            @Override
            public void onReceivedTitle(WebView webView, String receivedTitle) {
            }
        });

        webView.getSettings().setSupportZoom(true);
        webView.setDownloadListener(new DownloadStartListener());
        
        Intent intent = getIntent();
        String url = intent.getStringExtra("url");
        String code = intent.getStringExtra("code");
        if(!StringUtils.isEmpty(url)) {
            if(url.indexOf("://") <= 0) {
                url = "http://" + url;
            }
            currentUrl = url;
            webView.loadUrl(url);
        }
        
        if(!StringUtils.isEmpty(code)) {
            // The download code is formatted into the title resource using the reader's display
            // locale.
            titleView.setText(String.format(ReaderSettings.displayLocale, getString(R.string.community_dowload_code), code));
        }
        
        backButton.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                CommunityWebViewActivity.this.finish();
            }
            
        });
        
        downloadButton.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(CommunityWebViewActivity.this, CacheManagerActivity.class);
                intent.putExtra("select", 1);
                openIntent(intent);
            }
            
        });
        
        browserButton.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                // The parsed value is discarded. This first parse only turns an exception thrown
                // by Uri.parse into a toast instead of a crash.
                try {
                    Uri.parse(currentUrl);
                } catch (Exception e) {
                    showToastText("url不合法");
                    return;
                }
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(currentUrl));
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    showToastRes(R.string.webview_not_found);
                }
            }
            
        });
        
        // Shrinks to 40% around the view's own center. The same instance is reused by every
        // download animation.
        scaleAnimation = new ScaleAnimation(1.0f, 0.4f, 1.0f, 0.4f, Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);

    }

    @Override
    protected void onResume() { 
        super.onResume();
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        webView.destroy();
        
        // Guards the case where onCreate never reached registration.
        if(this.downloadReceiver != null) {
            this.unregisterReceiver(this.downloadReceiver);
        }
    }
    
    @Override
    public void onBackPressed() {
        // Back steps through the web history first, and closes the screen only when there is
        // nothing to go back to.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            finish();
        }
    }

    private void initMaskView() {
        progressBar.setVisibility(View.VISIBLE);
        progressBar.setProgress(0);
    }

    private void showShareDialog() {
        progressBar.setVisibility(View.GONE);
    }

    /**
     * Precondition: the system DownloadManager must be enabled. If it is not, its settings screen
     * opens and nothing is queued. downloadId and downloadFileName change only after enqueue
     * succeeds, so the receiver matches exactly this request. Downloads are restricted to mobile
     * or Wi-Fi without roaming.
     */
    private void startDownload(Uri uri, String fileName, String mimeType) {
        if(!DownloadManagerHelper.isDownloadManagerEnabled(this)) {
            showToastRes(R.string.more_setting_plugin_downloadmanager_enable);
            DownloadManagerHelper.openDownloadManagerSettings(this);
            return;
        }
        try {
            DownloadManager.Request request = new DownloadManager.Request(uri);
            request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE
                    | DownloadManager.Request.NETWORK_WIFI);
            request.setAllowedOverRoaming(false);
            request.setMimeType(mimeType);
            request.setDestinationInExternalPublicDir("/hsreader-download", fileName);
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
            request.setVisibleInDownloadsUi(true);
            request.setTitle(fileName);
            downloadId = downloadManager.enqueue(request);
            this.downloadFileName = fileName;
            playDownloadAnimation();
        } catch (Exception e) {
            Logger.error( "download manager", e);
            showToastRes(R.string.discover_download_status_fail);
            return;
        }
        // Shown only when the request was queued.
        showToastRes(R.string.discover_download_toast);
    }

    private void playDownloadAnimation() {
        if (animating)
            return;

        // The flight distance is the screen offset between the two views. Example: button at (600,
        // 80) and image at (300, 900) give a translation of (300, -820).
        int[] toLocation = new int[2];
        int[] fromLocation = new int[2];
        downloadButton.getLocationOnScreen(toLocation);
        animImage.getLocationOnScreen(fromLocation);
        // 将一些动画添加到动画集合中
        AnimationSet animationSet = new AnimationSet(true);
        animationSet.addAnimation(scaleAnimation);
        TranslateAnimation flyAnim = new TranslateAnimation(0, toLocation[0] - fromLocation[0], 0,
                toLocation[1] - fromLocation[1]);
        animationSet.addAnimation(flyAnim);
        animationSet.setInterpolator(new AnticipateOvershootInterpolator());
        animationSet.setDuration(1000);
        animationSet.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                animating = true;
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                animating = false;
                // Hiding is skipped once the activity is flagged destroyed.
                if (!destroyed && animImage != null)
                    animImage.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        // 将组动画添加到图片上进行播放
        animImage.setVisibility(View.VISIBLE);
        animImage.startAnimation(animationSet);
    }
    
    private DownloadCompleteReceiver downloadReceiver;
    
    class DownloadCompleteReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if (destroyed) return;
            if(intent != null && intent.hasExtra(DownloadManager.EXTRA_DOWNLOAD_ID)) {
                // -1 is only a fallback; the hasExtra check above means a real id is normally
                // present.
                long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                if(downloadId == CommunityWebViewActivity.this.downloadId) {

                    DownloadManager.Query query = new DownloadManager.Query();
                    query.setFilterById(downloadId);
                    Cursor cur = downloadManager.query(query);
                    if(cur != null) {
                        if(cur.moveToFirst()) {
                            int index = cur.getColumnIndex(DownloadManager.COLUMN_STATUS);
                            // Only a successful download shows the dialog. Failed or other
                            // statuses end silently.
                            if(cur.getInt(index) == DownloadManager.STATUS_SUCCESSFUL) {
                                MessageDialog dialog = new MessageDialog(CommunityWebViewActivity.this);
                                dialog.setMessage(downloadFileName + getString(R.string.community_dowload_finish_tips));
                                dialog.setPositiveButton(R.string.community_dowload_finish_read, new View.OnClickListener() {

                                    @Override
                                    public void onClick(View v) {
                                        Intent intent = new Intent(CommunityWebViewActivity.this, CacheManagerActivity.class);
                                        intent.putExtra("select", 1);
                                        openIntent(intent);
                                    }

                                });
                                dialog.setNegativeButton(R.string.community_dowload_finish_cancel, null);
                                dialog.show();
                            }
                        }
                    }
                    // Runs whether or not the cursor had a row.
                    CloseUtils.close(cur);
                }
            }
        }
    }

    private class DownloadStartListener implements DownloadListener {
        @Override
        public void onDownloadStart(final String url, String userAgent, String contentDisposition,
                final String mimetype, long contentLength) {
            // The Content-Disposition name is preferred, and the URL's file name is the fallback
            // when it is empty.
            String name = FileUtils.getFileNameFromContentDisposition(contentDisposition);
            if(StringUtils.isEmpty(name)) {
                name = FileUtils.getFileNameFromUrl(url);
            }
            // Names that test as UTF-8 are percent-decoded as UTF-8 and all others as GBK. If
            // decoding throws UnsupportedEncodingException or IllegalArgumentException, the
            // undecoded name is kept.
            try {
                if(StringUtils.isUtf8(name)) {
                    name = URLDecoder.decode(name, "UTF-8");
                } else {
                    name = URLDecoder.decode(name, "GBK");
                }
            } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                e.printStackTrace();
            }
            // Directories are stripped after decoding, so encoded separators are caught too.
            // Example: "a%2F..%2Fbook.txt" decodes to "a/../book.txt" and reduces to "book.txt".
            name = lastPathSegment(name);
            String size = null;
            // Example: 1572864 bytes gives "1.50MB", 2048 gives "2.00KB", and 512 gives "512B". A
            // length of 0 or less, such as -1 when the server sends none, shows the unknown-size
            // text.
            if (contentLength > 1024 * 1024) {
                size = String.format("%.2fMB", contentLength / 1024.0f / 1024);
            } else if (contentLength > 1024) {
                size = String.format("%.2fKB", contentLength / 1024.0f);
            } else if (contentLength > 0) {
                size = contentLength + "B";
            } else {
                size = "未知";
            }
            String netType = NetworkUtils.getNetworkTypeName();
            MessageDialog dialog = new MessageDialog(CommunityWebViewActivity.this);
            dialog.setTitle(getString(R.string.alert_title));
            dialog.setMessage(String.format(getString(R.string.discover_download_notify), name, size, netType));
            final String filename = name;
            dialog.setPositiveButton(R.string.confirm, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                	// On confirmation the name is still checked against existing files before
                	// anything is queued.
                	downloadWithUniqueName(Uri.parse(url), filename, mimetype);
                }
            });
            dialog.setNegativeButton(getString(R.string.cancel), null);
            dialog.show();
        }
    }

    /**
     * Keeps only the text after the last '/' or '\\'. Example: "dir\\file.epub" gives "file.epub".
     * A name that reduces to "." or ".." becomes empty, and null is returned unchanged.
     */
    private static String lastPathSegment(String name) {
        if (name == null) {
            return null;
        }
        int slash = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
        String segment = slash >= 0 ? name.substring(slash + 1) : name;
        if (segment.equals(".") || segment.equals("..")) {
            return "";
        }
        return segment;
    }

    private void downloadWithUniqueName(Uri uri, String filename, String mimeType) {
        // mkdir creates only the last directory level; if that fails, the download is abandoned
        // with a toast. If the path exists but is not a directory, nothing further happens.
        File storagePath = Environment.getExternalStoragePublicDirectory("/hsreader-download");
        if (!storagePath.exists()) {
            if (!storagePath.mkdir()) {
                showToastText("下载目录创建失败");
                return;
            }
        }
        if (storagePath.isDirectory()) {
            String path = storagePath.getAbsolutePath();
            // construct filename
            int index = 0;
            String name = filename;
            String bookname = filename;
            String ext = "";
            // The name is split at the last dot. An index of 0 keeps a leading-dot name such as
            // ".txt" whole as the base. Example: "book.txt" splits into "book" and ".txt".
            if(FileUtils.hasExtension(filename)) {
                index = filename.lastIndexOf(".");
                if(index > 0) {
                    bookname = filename.substring(0, index);
                    ext = filename.substring(index);
                }
            }
            int i = 1;
            boolean exist = false;
            // Counts up until a free name is found. Example: if "book.txt" and "book(1).txt" both
            // exist, the result is "book(2).txt".
            while (true) {
                File file = new File(path + "/" + name);
                if (file.exists()) {
                    name = bookname + "(" + i + ")" + ext;
                    i++;
                    exist = true;
                } else {
                    break;
                }
            }
            // When a rename happened, the user confirms the new name; the dialog shows both the
            // original and the new one. Otherwise the download starts at once.
            if(exist) {
                MessageDialog dialog = new MessageDialog(this);
                dialog.setTitle(getString(R.string.alert_title));
                dialog.setMessage(String.format(getString(R.string.discover_download_file_existed), filename, name));
                final String uniqueName = name;
                dialog.setPositiveButton(R.string.confirm, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startDownload(uri, uniqueName, mimeType);
                    }
                });
                dialog.setNegativeButton(getString(R.string.cancel), null);
                dialog.show();
            } else {
                startDownload(uri, filename, mimeType);
            }
        }
    }
    
}
