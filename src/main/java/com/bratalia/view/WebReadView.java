/*
 * Shows a chapter whose content is HTML in a WebView, with a thin progress bar over it.
 * goToChapter loads the content with the chapter title as its base URL. The request filter uses
 * the same title to decide which sub-resources may load and answers all the others with empty
 * responses. The night theme is applied by injecting or removing a style element, both after about
 * half the page has loaded and on each refresh. Scrolling to the bottom hides the menu, and
 * scrolling back up shows it again. Paging does not apply here: the whole chapter counts as one
 * page.
 */
package com.bratalia.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.bratalia.AppGlobals;
import com.bratalia.R;
import com.bratalia.activity.readview.BaseReadViewActivity;
import com.bratalia.net.ChapterPaginator;
import com.bratalia.net.ScreenUtils;
import com.bratalia.settings.ReadSettings;
import com.utils.AppUtils;
import com.utils.DebugUtils;
import com.utils.TimeUtils;

import java.net.URL;
import java.util.HashSet;

public class WebReadView extends FrameLayout implements ReadPage {
    private static final String TAG = WebReadView.class.getSimpleName();
    private QihooWebView webView;
    private ProgressBar progressBar;
    private MenuRequestListener menuListener;
    private ChapterPaginator.ParsedChapter chapter;
    private int chapterNum = 0;
    /**
     * Static, so every instance shares it. Its entries are compared with
     * AppUtils.getPenultimateSegment of a request's host, not with full host names.
     */
    private static HashSet<String> allowedHosts = new HashSet<String>();
    /**
     * Set when a page starts loading and reset to 0 when it finishes. shouldInterceptRequest uses
     * it to limit the chapter host's non-script resources to the first second of a load.
     */
    private long loadStartTime = 0;
    /**
     * Makes sure the theme script in onProgressChanged runs once per load. It is cleared on page
     * start and whenever progress drops below 50.
     */
    boolean pageFinished = false;

    static {
        allowedHosts.add("qhimg");
        allowedHosts.add("360");
        allowedHosts.add("zongheng");
        allowedHosts.add("17k");
    }

    public WebReadView(Context context) {
        super(context);
        // No web view is created in the layout editor.
        if (!isInEditMode()) {
            initWebView(context);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Calls release first so any earlier web view is removed and destroyed before a new one is
     * built. The progress bar is added after the web view so it is drawn on top, 2 dp high.
     */
    private boolean initWebView(Context context) {
        release();
        webView = new QihooWebView(context);
        addView(webView, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setProgressDrawable(context.getResources().getDrawable(R.drawable.progressbar_url_loading));
        progressBar.setIndeterminateDrawable(context.getResources().getDrawable(
                android.R.drawable.progress_indeterminate_horizontal));
        addView(progressBar, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, AppUtils.dpToPx(2, context)));
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return true;
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // Progress starts at 15 so the bar is visible at once. onProgressChanged only
                // moves it once progress passes 15.
                progressBar.setProgress(15);
                progressBar.setVisibility(View.VISIBLE);
                pageFinished = false;
                loadStartTime = TimeUtils.now();
                DebugUtils.Logger.debug("WapReadview", "page start:" + url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                progressBar.setVisibility(View.GONE);
                loadStartTime = 0;
                DebugUtils.Logger.debug("WapReadview", "page finish:" + url);
                // Reapplies the theme script and background once the document has finished.
                refresh();
            }

            @Override
            public void onLoadResource(WebView view, String url) {
                super.onLoadResource(view, url);
                DebugUtils.Logger.debug("WapReadview", "on load rs:" + url);
            }

            // Returning null lets the web view load the resource normally. An empty
            // WebResourceResponse replaces it with no content. A malformed URL throws inside a
            // try, so it ends up with an empty response.
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                // Resources of allowed hosts and scripts/styles of the chapter's host load normally; anything else gets an empty response
                try {
                    if (!TextUtils.isEmpty(url) && allowedHosts.contains(AppUtils.getPenultimateSegment(new URL(url).getHost()))) {
                        return null;
                    }
                } catch (Exception e) {
                }
                // Favicon requests and any request made more than 1000 ms after the page started
                // loading skip this branch and get the empty response at the end.
                if ((!TextUtils.isEmpty(url) && !url.contains("favicon.ico")) && (loadStartTime == 0 || (TimeUtils.now() - loadStartTime) < 1000)) {
                    try {
                        final String urlHost = AppUtils.getPenultimateSegment(new URL(url).getHost());
                        if (chapter != null && !TextUtils.isEmpty(chapter.title)) {
                            // The chapter title is parsed as a URL because goToChapter uses it as
                            // the base URL.
                            final String chapterUrlHost = AppUtils.getPenultimateSegment(new URL(chapter.title.toString()).getHost());
                            if (allowedHosts.contains(urlHost)) {
                                return null;
                            }
                            if (chapterUrlHost.equals(urlHost)) {
                                // On the chapter's own host, only URLs ending in .js or .css (with
                                // or without a query string) load. For example, a.com/x.js?v=2
                                // loads and a.com/p.png is blanked.
                                if (!url.matches("(?i).+\\.(js|css)$")
                                        && !url.matches("(?i).+\\.(js|css)\\?.*")) {
                                    DebugUtils.Logger.debug("WapReadview", "load rs:" + url);
                                    return new WebResourceResponse(null, null, null);
                                }
                                return null;
                            }
                        }
                    } catch (Exception e) {
                    }
                    DebugUtils.Logger.debug("WapReadview", "discard rs:" + url);
                    return new WebResourceResponse(null, null, null);
                }
                return new WebResourceResponse(null, null, null);
            }

        });
        webView.setWebChromeClient(new WebChromeClient() {

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // Values of 15 or less never move the bar back below the 15 set in onPageStarted.
                if (newProgress > 15) {
                    progressBar.setProgress(newProgress);
                }
                super.onProgressChanged(view, newProgress);
                if (newProgress >= 100) {
                    progressBar.setVisibility(View.GONE);
                } else {
                    progressBar.setVisibility(View.VISIBLE);
                }

                // Once progress reaches 50 the theme script runs once, so the style can be applied
                // before the load completes. If progress falls back under 50, the script can run
                // again.
                if (newProgress < 50) {
                    pageFinished = false;
                } else {
                    if (!pageFinished) {
                        pageFinished = true;
                        if (ReadSettings.getInstance().isNightTheme()) {
                            runJavascript("javascript: (function () { var css = '* {color: #4C4C4C !important; background: transparent !important }',head = document.getElementsByTagName('body')[0],style = document.getElementById('novel_adjust_mode');if (!style) {style = document.createElement('style');}style.type = 'text/css';style.id = 'novel_adjust_mode';if (style.styleSheet){style.styleSheet.cssText = css;} else {style.appendChild(document.createTextNode(css));}head.insertBefore(style, head.childNodes[0]);}());");
                        } else {
                            runJavascript("javascript: (function() {style = document.getElementById('novel_adjust_mode');if (style) {style.parentNode.removeChild(style);}}());");
                        }
                    }
                }
            }

            // All three handlers cancel the dialog and return true, so page scripts never show
            // alerts, confirms or prompts.
            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                result.cancel();
                return true;
            }

            @Override
            public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
                result.cancel();
                return true;
            }

            @Override
            public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
                result.cancel();
                return true;
            }
        });

        // Its state is kept per listener. menuHidden records the last action sent, and lastScrollY
        // holds the scroll offset at which it changed.
        webView.setOnScrollChangedListener(new QihooWebView.ScrollListener() {
            private float lastScrollY = 0;
            private boolean menuHidden = false;

            @Override
            public void onScrollChanged2(int x, int y, int oldx, int oldy) {
                // Content height is scaled by zoom so it can be compared with on-screen pixels.
                float scaledContentHeight = (webView.getContentHeight() * webView.getScale());
                float height = webView.getHeight();
                float scrollY = (height + webView.getScrollY());
                // Nothing happens when the content fits within the view plus 20 px, or when the
                // scroll keeps going in the direction that already matches the menu state: further
                // down while hidden, or above the last point while shown.
                if (scaledContentHeight <= webView.getHeight() + 20 || (menuHidden && webView.getScrollY() > lastScrollY) || (!menuHidden && webView.getScrollY() < lastScrollY)) {
                    return;
                }

                // Hide the menu once the bottom is reached, show it again when scrolling away from it
                if (scaledContentHeight <= scrollY + 20) {
                    // For example, with 2000 px of scaled content and an 800 px view, a scrollY of
                    // 1190 gives 1990, and 1990 + 20 >= 2000, so the menu is hidden.
                    if (!menuHidden) {
                        lastScrollY = webView.getScrollY();
                        menuHidden = true;
                        menuListener.onMenuAction(MenuRequestListener.MenuAction.MENU_HIDE);
                    }
                    return;
                }
                // Any scroll that did not return early and is away from the bottom shows the menu
                // again if it was hidden.
                if (menuHidden) {
                    lastScrollY = webView.getScrollY();
                    menuHidden = false;
                    menuListener.onMenuAction(MenuRequestListener.MenuAction.MENU_SHOW);
                }

            }
        });
        // Applies the current font level before any chapter is loaded.
        applyTextSize();
        return true;
    }

    @Override
    public void clearChapter() {
    }

    @Override
    public void goToChapter(ChapterPaginator.ParsedChapter newChapter, int newChapterNum) {
        if (newChapter != null) {
            chapter = newChapter;
            chapterNum = newChapterNum;
            DebugUtils.Logger.debug(TAG, "go new chapter:" + newChapter.index);
            // The content is loaded as UTF-8 HTML, with the title as its base URL, so relative
            // links resolve against it. A null chapter is ignored.
            webView.loadDataWithBaseURL(newChapter.title.toString(), newChapter.content.toString(), "text/html", "utf-8", "");
        }
    }

    @Override
    public void goToPage(int page, PageTurnType type) {
    }

    @Override
    public boolean nextPage() {
        return false;
    }

    @Override
    public boolean prevPage() {
        return false;
    }

    @Override
    public ChapterPaginator.ParsedChapter getCurChapter() {
        return chapter;
    }

    /**
     * The whole chapter counts as one page, so the index is always 0 and the total is always 1.
     */
    @Override
    public int getCurPageIdx() {
        return 0;
    }

    @Override
    public int getTotalPageNum() {
        return 1;
    }

    @Override
    public int getTotalChapterNum() {
        return chapterNum;
    }

    /**
     * Detaches the web view from its parent, stops any load, then destroys it. The field keeps the
     * destroyed instance, so the web view must not be used after this call.
     */
    @Override
    public void release() {
        if (webView != null) {
            ViewGroup parentViewGroup = ((ViewGroup) webView.getParent());
            if (parentViewGroup != null) {
                parentViewGroup.removeView(webView);
            }
            webView.stopLoading();
            webView.removeAllViews();
            webView.destroy();
        }
    }

    @Override
    public void setOnPageChangedListener(BaseReadViewActivity.OnPageChangedListener listener) {

    }


    @Override
    public void setMenuRequestListener(MenuRequestListener listener) {
        menuListener = listener;
    }

    /**
     * Night theme injects a style element that forces a fixed text colour and transparent
     * backgrounds, with the night background colour behind it. Otherwise that element is removed
     * and a brown resource colour is used.
     */
    @Override
    public void refresh() {
        if (ReadSettings.getInstance().isNightTheme()) {
            runJavascript("javascript: (function () { var css = '* {color: #4C4C4C !important; background: transparent !important }',head = document.getElementsByTagName('body')[0],style = document.getElementById('novel_adjust_mode');if (!style) {style = document.createElement('style');}style.type = 'text/css';style.id = 'novel_adjust_mode';if (style.styleSheet){style.styleSheet.cssText = css;} else {style.appendChild(document.createTextNode(css));}head.insertBefore(style, head.childNodes[0]);}());");
            webView.setBackgroundColor(ReadSettings.ReadMode.NIGHT.backgroundColor);
        } else {
            runJavascript("javascript: (function() {style = document.getElementById('novel_adjust_mode');if (style) {style.parentNode.removeChild(style);}}());");
            webView.setBackgroundColor(getResources().getColor(R.color.ui_brown));
        }
    }

    /**
     * Text size is the only setting reapplied. The HTML is not reloaded.
     */
    @Override
    public void reloadChapter() {
        if (chapter != null) {
            applyTextSize();
        }
    }

    @Override
    public void setPageController(PageController pageController) {
    }

    private void applyTextSize() {
        WebSettings s = webView.getSettings();
        if (s != null) {
            final int index = ReadSettings.getInstance().getFontSizeLevel();
            // Font level 4 maps to 100 % zoom, and each level changes it by 10. For example, level
            // 6 gives 120 and level 0 gives 60.
            int cvtVal = (index - 4) * 10 + 100;

            // Before API 14 only the coarse TextSize steps are available: levels 0 to 2 share
            // SMALLEST, and levels above 5 share LARGEST.
            if (Build.VERSION.SDK_INT >= 14) {
                s.setTextZoom(cvtVal);
            } else {
                WebSettings.TextSize sz = WebSettings.TextSize.NORMAL;
                switch (index) {
                    case 0:
                    case 1:
                    case 2:
                        sz = WebSettings.TextSize.SMALLEST;
                        break;
                    case 3:
                        sz = WebSettings.TextSize.SMALLER;
                        break;
                    case 4:
                        sz = WebSettings.TextSize.NORMAL;
                        break;
                    case 5:
                        sz = WebSettings.TextSize.LARGER;
                        break;
                    default:
                        sz = WebSettings.TextSize.LARGEST;
                        break;
                }
                s.setTextSize(sz);
            }
        }
    }

    /**
     * From SDK 19, evaluateJavascript runs the script directly. If that throws, or on older
     * versions, the javascript: URL is loaded instead.
     */
    private void runJavascript(String url) {
        DebugUtils.Logger.info(TAG, "load it");
        if (AppGlobals.getSdkVersion() >= 19) {
            try {
                webView.evaluateJavascript(url, null);
                return;
            } catch (Exception e) {
            }
        }
        webView.loadUrl(url);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        Log.e(TAG, String.format("change size w:%d h:%d to oldw:%d oldh:%d", w, h, oldw, oldh));
        Point size = ScreenUtils.getContentSize(getContext());
        int viewWidth = size.x;
        int viewHeight = size.y;
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) getLayoutParams();
        if (lp == null) {
            lp = new FrameLayout.LayoutParams(viewWidth, viewHeight);
        }
        // Width is the full content width. Height is the content height minus 125 dp.
        lp.height = viewHeight - AppUtils.dpToPx(125, getContext());
        lp.width = viewWidth;
        setLayoutParams(lp);
        refresh();
    }

    /**
     * Does nothing: sizing is handled only in onSizeChanged.
     */
    @Override
    public void updateScreenSize() {

    }
}
