/*
 * Hosts a reading screen whose content view, pageView, is one of a vertical-scroll, no-animation,
 * web or page-turn view, or an auto-scroll or text-to-speech wrapper around one of them, always
 * shown inside pageContainer. onCreate and onNewIntent run initReader, which builds the view for
 * the saved animation type. The lifecycle callbacks then keep it in step with screen size,
 * brightness, idle timeout and orientation. Auto modes are entered by wrapping the current
 * pageView and left through applyPageMode with forceChange true. pageContainer must be non-null
 * before initReader runs, and displayHelper before onResume or a configuration change, since both
 * are used without null checks.
 */
package com.bratalia.activity.readview;

import android.content.Intent;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.widget.DrawerLayout;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import com.bratalia.R;
import com.bratalia.activity.BaseActivity;
import com.bratalia.control.ThemeManager;
import com.bratalia.net.ChapterPaginator;
import com.bratalia.net.ScreenUtils;
import com.bratalia.settings.ReadSettings;
import com.bratalia.view.AutoRefreshDialog;
import com.bratalia.view.AutoSpeakDialog;
import com.bratalia.view.AutoSpeekPageView;
import com.bratalia.view.ReadPage;
import com.bratalia.view.ReadPageView;
import com.bratalia.view.ReadPageView2;
import com.bratalia.view.PageView;
import com.bratalia.view.VerticalReadView;
import com.bratalia.view.WebReadView;
import com.bratalia.view.listener.BaseViewListener;
import com.utils.AppUtils;
import com.utils.DebugUtils;
import com.utils.IdleTimer;

/**
 * @brief 文本阅读类
 */
public abstract class BaseReadViewActivity extends BaseActivity implements
        BaseViewListener, AutoRefreshDialog.AutoRefreshListener,
        AutoSpeakDialog.AutoSpeakListener, ReadPage.MenuRequestListener,
        ReadPage.PageController {
    protected static final String TAG = BaseReadViewActivity.class
            .getSimpleName();
    protected DrawerLayout drawerLayout;
    /**
     * Restarted with the screen-off setting on resume, on each page change and on each key
     * release, and stopped in onPause.
     */
    private IdleTimer idleTimer;
    private AutoRefreshDialog autoRefreshDialog = null;
    private AutoSpeakDialog autoSpeekDialog = null;
    /**
     * Non-null only while the guide overlay is attached to rootView; the back key and a tap on the
     * overlay both detach it and clear this field.
     */
    private ImageView clickGuideView = null;
    protected boolean clickGuideShown = false;
    protected ViewGroup rootView;
    /**
     * Replaced rather than changed when the mode switches: the wrapping constructors receive the
     * previous view, except the web view, which starts fresh.
     */
    protected com.bratalia.view.ReadPage pageView; // 实际显示内容的view
    protected FrameLayout pageContainer;
    protected DisplayMetrics displayMetrics;
    protected ChapterPaginator displayHelper;
    protected PageJumpType pendingJumpType;
    protected int pageIndex;

    protected abstract void initMaskView();

    /**
     * applyTheme reloads the chapter only when this returns true.
     */
    protected abstract boolean isChapterLoaded();

    protected abstract void loadChapter();

    protected abstract void handleConfigChange(Configuration newConfig);

    public abstract void reloadContent();

    protected abstract void onPageChanged(int chapterIndex, int pageIndex);

    /**
     * Order matters: metrics are read before the view is built, and applyPageMode is forced so the
     * view always matches the saved animation type. Nulling the dialogs makes onMenuAction build
     * new ones on their next use.
     */
    private void initReader() {
        displayMetrics = getResources().getDisplayMetrics();
        initMaskView();
        applyPageMode(true, getPageMode());
        if (ReadSettings.getInstance().isSystemBrightness()) {
            AppUtils.resetBrightness(this);
        } else {
            AppUtils.setBrightness(this, ReadSettings.getInstance()
                    .getBrightness());
        }
        showClickGuide();
        autoRefreshDialog = null;
        autoSpeekDialog = null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created before initReader because the page-change listener installed there calls
        // resetIdleTimer.
        idleTimer = new IdleTimer(getApplicationContext(), getClass().getName());
        initReader();
        // 监听系统的方向改变
        getContentResolver().registerContentObserver(
                Settings.System.getUriFor(Settings.System.ACCELEROMETER_ROTATION), false,
                rotationObserver);
    }

    /**
     * @brief 监听方向改变
     */
    private ContentObserver rotationObserver = new ContentObserver(new Handler()) {
        // Fires when the accelerometer-rotation system setting changes; the Handler created with
        // this field delivers it on the looper of the thread that constructs the activity.
        @Override
        public void onChange(boolean selfChange) {
            // 系统方向改变通知
            updateOrientation();
        };
    };

    /**
     * Coming back to the foreground stops the speech foreground service that onStop started, so
     * speech can go on while the screen is hidden.
     */
    @Override
    protected void onStart() {
        super.onStart();
        if (pageView instanceof AutoSpeekPageView) {
            ((AutoSpeekPageView) pageView).stopForegroundService();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (pageView != null && pageView instanceof AutoSpeekPageView) {
            ((AutoSpeekPageView) pageView).startForegroundService();
        }
    }

    protected ReadSettings.AnimationType getPageMode() {
        return ReadSettings.getInstance().getAnimationType();
    }

    /**
     * Re-reads the metrics and reapplies the page mode without force, so an active auto mode
     * survives. Auto-scroll, paused in onPause, restarts unless its settings dialog is showing.
     * The drawer is then sized to the content height, with new layout params if it had none.
     */
    @Override
    protected void onResume() {
        super.onResume();
        resetIdleTimer();
        showStartupToast();
        displayMetrics = getResources().getDisplayMetrics();
        displayHelper.updateViewSize(this);
        applyPageMode(false, getPageMode());
        updateOrientation();
        if (pageView != null) {
            if (pageView instanceof ReadPageView) {
                if (autoRefreshDialog == null || !autoRefreshDialog.isShowing())
                    onDialogStopped();
            }
            pageView.updateScreenSize();
        }
        if (drawerLayout != null) {
            ViewGroup.LayoutParams param = drawerLayout.getLayoutParams();
            Point size = ScreenUtils.getContentSize(this);
            if (param != null) {
                param.height = size.y;
            } else {
                param = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, size.y);
            }
            drawerLayout.setLayoutParams(param);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A reused activity receives a new intent, so the reader is rebuilt as on a fresh create.
        initReader();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Auto-scroll is paused through the same path a dialog uses, and onResume restarts it.
        idleTimer.stop();
        if (pageView != null && pageView instanceof ReadPageView) {
            onDialogShown();
        }
    }

    @Override
    protected void onDestroy() {
        // Undoes what the activity set up: the view's resources, both dialogs, and the observer
        // registered in onCreate.
        super.onDestroy();
        if (pageView != null) {
            pageView.release();
        }
        if (autoRefreshDialog != null) {
            autoRefreshDialog.dismiss();
        }
        if (autoSpeekDialog != null) {
            autoSpeekDialog.dismiss();
        }
        if (rotationObserver != null) {
            getContentResolver().unregisterContentObserver(rotationObserver);
        }
        if (loadingDialog != null) {
            loadingDialog = null;
        }
    }

    @Override
    public boolean canReload(ThemeManager.Theme newTheme) {
        return true;
    }

    /**
     * Rebuilds the reader from scratch, then reloads the chapter only if one was loaded, resizes
     * the drawer and rethemes the loading dialog; it always reports success.
     */
    public boolean applyTheme(ThemeManager.Theme theme) {
        initReader();
        if (isChapterLoaded())
            loadChapter();
        autoRefreshDialog = null;
        autoSpeekDialog = null;
        if (drawerLayout != null) {
            ViewGroup.LayoutParams param = drawerLayout.getLayoutParams();
            Point size = ScreenUtils.getContentSize(this);
            if (param != null) {
                param.height = size.y;
            } else {
                param = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, size.y);
            }
            drawerLayout.setLayoutParams(param);
        }
        if (loadingDialog != null)
            loadingDialog.applyTheme();
        return true;
    }

    /**
     * With no view yet, it creates one for the mode, e.g. Shangxia gives VerticalReadView.
     * Otherwise it converts only when forced or outside auto mode, so onResume during auto-scroll
     * keeps the ReadPageView. A view that already has the right type is kept as is. After any
     * change the listeners are reattached, and the view is moved into pageContainer and refreshed.
     */
    protected void applyPageMode(boolean forceChange, ReadSettings.AnimationType mode) {
        if (pageView == null) {
            switch (mode) {
            case Shangxia:
                pageView = new VerticalReadView(this);
                break;
            case None:
                pageView = new ReadPageView2(this);
                break;
            case WebView:
                pageView = new WebReadView(this);
                break;
            default:
                pageView = new PageView(this);
                break;
            }
        } else {
            if (forceChange || !isAutoMode()) {
                switch (mode) {
                case Shangxia:
                    if (!(pageView instanceof VerticalReadView)) {
                        pageView = new VerticalReadView(this, pageView);
                    }
                    break;
                case WebView:
                    if (!(pageView instanceof WebReadView)) {
                        pageView.release();
                        pageView = new WebReadView(this);
                    }
                    break;
                case None:
                    if (!(pageView instanceof ReadPageView2)) {
                        pageView = new ReadPageView2(this, pageView);
                    }
                    break;
                default:
                    if (!(pageView instanceof PageView)) {
                        pageView = new PageView(this, pageView);
                    }
                    break;
                }
            }
        }

        pageView.setMenuRequestListener(this);
        // The page-change callback resets the idle timer before it hands the indexes to the
        // subclass.
        pageView.setOnPageChangedListener(new OnPageChangedListener() {
            @Override
            public void onPageChanged(int chapterIndex, int pageIndex) {
                resetIdleTimer();
                BaseReadViewActivity.this.onPageChanged(chapterIndex, pageIndex);
            }
        });
        pageView.setPageController(this);
        // A view can have only one parent and addView throws if it is still attached;
        // removeAllViews here clears every child of that parent, not just this view.
        if (((View) pageView).getParent() != null) {
            ((ViewGroup) ((View) pageView).getParent()).removeAllViews();
        }
        pageContainer.removeAllViews();
        pageContainer.addView((View) pageView);
        pageView.refresh();
    }

    /**
     * Leaves whichever auto mode is active and does nothing in normal reading.
     */
    protected void exitAutoMode() {
        if (pageView != null) {
            if (pageView instanceof ReadPageView) {
                onExitClicked();
            } else if (pageView instanceof AutoSpeekPageView) {
                exitAutoSpeak();
            }
        }
    }

    /**
     * Auto mode means auto-scroll (ReadPageView) or speech (AutoSpeekPageView).
     */
    protected boolean isAutoMode() {
        return pageView != null
                && (pageView instanceof ReadPageView || pageView instanceof AutoSpeekPageView);
    }

    @Override
    public void pauseAutoSpeek() {
        if (pageView != null && pageView instanceof AutoSpeekPageView) {
            ((AutoSpeekPageView) pageView).onConfigChanged();
        }
    }

    @Override
    public void resumeAutoSpeek() {
        if (pageView != null && pageView instanceof AutoSpeekPageView) {
            ((AutoSpeekPageView) pageView).pauseSpeech();
        }
    }

    /**
     * Requires a current chapter. Once the wrapper is set, isAutoMode is true, so the unforced
     * applyPageMode only reattaches listeners and installs the wrapper in the container.
     */
    public void enterAutoSpeek() {
        if (pageView != null && !(pageView instanceof AutoSpeekPageView)) {
            if (pageView.getCurChapter() != null) {
                pageView = new AutoSpeekPageView(this, pageView);
                applyPageMode(false, getPageMode());
                showToastRes(R.string.enter_auto_speek);
            }
        }
    }

    @Override
    public void exitAutoSpeak() {
        // forceChange is needed here: without it, applyPageMode would see auto mode and keep the
        // speech wrapper.
        if (pageView != null && pageView instanceof AutoSpeekPageView) {
            applyPageMode(true, getPageMode());
            if (autoSpeekDialog != null && autoSpeekDialog.isShowing()) {
                autoSpeekDialog.dismiss();
            }
            showToastRes(R.string.exit_auto_speek);
        }
    }

    /**
     * Also used by onResume to restart scrolling, paired with onDialogShown from onPause.
     */
    @Override
    public void onDialogStopped() {
        if (pageView != null && pageView instanceof ReadPageView) {
            ((ReadPageView) pageView).startScroll();
        }
    }

    @Override
    public void onDialogShown() {
        if (pageView != null && pageView instanceof ReadPageView) {
            ((ReadPageView) pageView).stopScroll();
        }
    }

    public void enterAutoRefresh() {
        // Unlike speech, auto-scroll does not require a current chapter.
        if (pageView != null && !(pageView instanceof ReadPageView)) {
            pageView = new ReadPageView(this, pageView);
            applyPageMode(false, getPageMode());
            showToastRes(R.string.enter_auto_refresh);
        }
    }

    @Override
    public void onExitClicked() {
        if (pageView != null && pageView instanceof ReadPageView) {
            applyPageMode(true, getPageMode());
            if (autoRefreshDialog != null && autoRefreshDialog.isShowing()) {
                autoRefreshDialog.dismiss();
            }
            showToastRes(R.string.exit_auto_refresh);
        }
    }

    /**
     * Minutes become milliseconds, e.g. 5 becomes 300000; the long literal keeps large values from
     * overflowing int. Zero or negative uses the timer's default start.
     */
    protected void resetIdleTimer() {
        int mins = ReadSettings.getInstance().getScreenOffMinutes();
        if (mins > 0) {
            idleTimer.start(mins * 60000L);
        } else {
            idleTimer.start();
        }
    }

    /** 调整字体 */
    protected void adjustFontSize(boolean isUp) {
        // The level stays between 0 and 11: at 11 an increase returns unchanged, and 5 goes to 6.
        // reloadChapter then lays the chapter out again with the new size.
        int curLevel = ReadSettings.getInstance().getFontSizeLevel();
        if ((isUp && curLevel == 11) || (!isUp && curLevel == 0)) {
            return;
        }
        int newLevel = isUp ? curLevel + 1 : curLevel - 1;
        ReadSettings.getInstance().setFontSizeLevel(newLevel);
        pageView.reloadChapter();
    }

    /** 调整间距 */
    protected void adjustLineSpacing(boolean isLarge) {
        // Same scheme as font size, with levels 0 to 4.
        int curLevel = ReadSettings.getInstance().getFontPaddingLevel();
        if ((isLarge && curLevel == 4) || (!isLarge && curLevel == 0)) {
            return;
        }
        int newLevel = isLarge ? curLevel + 1 : curLevel - 1;
        ReadSettings.getInstance().setFontPaddingLevel(newLevel);
		pageView.reloadChapter();
    }

    /**
     * Volume keys turn pages only when the setting is on and no auto mode is active; otherwise
     * they fall to the system.
     */
    protected boolean isVolumeKeyPaging() {
        return (pageView == null || !isAutoMode())
                && ReadSettings.getInstance().isUseVolumeKey();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        DebugUtils.Logger.d(TAG, "onKeyDown");
        // Back is handled in priority order: close the guide, else leave the auto mode, else
        // finish. Handled keys return true so the system takes no action of its own.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (clickGuideView != null) {
                rootView.removeView(clickGuideView);
                clickGuideView = null;
                clickGuideShown = false;
                onGuideDismissed();
            } else if (isAutoMode()) {
                if (pageView instanceof ReadPageView) {
                    onExitClicked();
                } else if (pageView instanceof AutoSpeekPageView) {
                    exitAutoSpeak();
                }
            } else {
                finish();
            }
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN
                && isVolumeKeyPaging()) {
            nextPage2();
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP && isVolumeKeyPaging()) {
        	prevPage();
        } else {
            return super.onKeyDown(keyCode, event);
        }
        return true;
    }
    
    // 音量键翻页时拦截按键抬起事件
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Volume key releases that paired with a page turn are consumed without calling super. A
        // volume-down release when paging is off falls through to the volume-up check, which is
        // the same test and also fails, and so reaches the default case.
        boolean retval = true;
        resetIdleTimer();
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                if (isVolumeKeyPaging())
                    break;
            case KeyEvent.KEYCODE_VOLUME_UP:
                if (isVolumeKeyPaging())
                    break;
            default:
                retval = super.onKeyUp(keyCode, event);
        }
        return retval;
    }

    /**
     * Final so subclasses react through handleConfigChange, which runs after the metrics and view
     * size are updated.
     */
    @Override
    public final void onConfigurationChanged(Configuration newConfig) {
        DebugUtils.Logger.d(TAG, "onConfigurationChanged()");
        super.onConfigurationChanged(newConfig);
        if (drawerLayout != null) {
            ViewGroup.LayoutParams param = drawerLayout.getLayoutParams();
            Point size = ScreenUtils.getContentSize(this);
            if (param != null) {
                param.height = size.y;
            } else {
                param = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, size.y);
            }
            drawerLayout.setLayoutParams(param);
        }
        displayMetrics = getResources().getDisplayMetrics();
        displayHelper.updateViewSize(this);
        handleConfigChange(newConfig);

        // auto mode 直接退出
        if (pageView instanceof VerticalReadView || pageView instanceof WebReadView) {
            pageView.updateScreenSize();
        } else if (pageView instanceof ReadPageView) {
            onExitClicked();
        } else if (pageView instanceof AutoSpeekPageView) {
            exitAutoSpeak();
        }

        // With system auto-rotate on, the current orientation is stored as the portrait
        // preference.
        if (ScreenUtils.isAutoRotateEnabled()) {
            ReadSettings.getInstance().setPortrait(ScreenUtils.isPortrait());
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Low-profile mode is reapplied on each focus gain, and only when the drawer exists.
        if (hasFocus && drawerLayout != null && android.os.Build.VERSION.SDK_INT >= 11) {
            drawerLayout.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
        }
    }

    protected void showStartupToast() {
        showToastRes(ReadSettings.getInstance().getStartupToastResId());
    }

    /**
     * One Toast per resource id is cached in toastMap, so repeated calls show the same toast again
     * instead of creating another.
     */
    @Override
    public void showToastRes(int resId) {
        Toast toast;
        if ((toast = toastMap.get(resId)) == null) {
            toast = Toast.makeText(getApplicationContext(), resId, Toast.LENGTH_SHORT);
            toastMap.put(resId, toast);
        }
        toast.show();
    }

    @Override
    public void showToastText(String text) {
        // Same caching as showToastRes, keyed by the text itself.
        Toast toast;
        if ((toast = toastMap.get(text)) == null) {
            toast = Toast.makeText(getApplicationContext(), text, Toast.LENGTH_SHORT);
            toastMap.put(text, toast);
        }
        toast.show();
    }

    /*--------------------------------------------------------
     * 自定义阅读引导信息
     * ------------------------------------------------------*/
    private void showClickGuide() {
        // Shown at most once: it is skipped when the setting is off or the screen is landscape. In
        // landscape the setting stays on, so the guide still appears later in portrait. The -1
        // sizes make the overlay fill rootView.
        if (!ReadSettings.getInstance().isShowReadGuide()
                || getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            return;
        }
        
        clickGuideShown = true;
        clickGuideView = new ImageView(this);
        clickGuideView.setImageResource(R.drawable.novel_click_guide);
        clickGuideView.setBackgroundColor(getResources().getColor(R.color.translucent));
        clickGuideView.setScaleType(ImageView.ScaleType.FIT_XY);
        clickGuideView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rootView.removeView(v);
                clickGuideView = null;
                clickGuideShown = false;
                onGuideDismissed();
            }
        });
        rootView.addView(clickGuideView, new WindowManager.LayoutParams(-1, -1));
        ReadSettings.getInstance().setShowReadGuide(false);
    }

    /**
     * Hook run after the guide is closed by a tap or the back key.
     */
    protected void onGuideDismissed() {
    }

    public void onBookOpened() {
    }

    /**
     * Hook that EndPage calls after the user switches book source.
     */
    public void onSourceChanged() {

    }

    public enum PageJumpType {
        GO_TO_CHAPTER_LIST, GO_TO_ANOTHER_SOURCE, FIRST_LOAD, GO_TO_LAST_CHAPTER, GO_TO_NEXT_CHAPTER, GO_TO_LAST_PAGE, GO_TO_NEXT_PAGE, GO_TO_BOOKMARK
    }

    public interface OnPageChangedListener {
        void onPageChanged(int chapterIndex, int pageIndex);
    }

    /**
     * Each dialog is created on first use, and the action toggles it between shown and dismissed.
     * Returning false lets the caller handle actions not covered here.
     */
    @Override
    public boolean onMenuAction(MenuAction action) {
        switch (action) {
            case AUTO_REFRESH:
                if (autoRefreshDialog == null) {
                    autoRefreshDialog = new AutoRefreshDialog(this);
                    autoRefreshDialog.setListener(this);
                }
                if (autoRefreshDialog.isShowing()) {
                    autoRefreshDialog.dismiss();
                } else {
                    autoRefreshDialog.show();
                }
                break;

            case AUTO_SPEEK:
                if (autoSpeekDialog == null) {
                    autoSpeekDialog = new AutoSpeakDialog(this);
                    autoSpeekDialog.setListener(this);
                }
                if (autoSpeekDialog.isShowing()) {
                    autoSpeekDialog.dismiss();
                } else {
                    autoSpeekDialog.show();
                }
                break;

            case EXIT_AUTO_SPEEK:
                exitAutoSpeak();
                break;

            default:
                return false;
        }
        return true;
    }

    protected void checkReadTheme() {
        ReadSettings.ReadMode mode = ReadSettings.getInstance().getReadMode();
        if (mode == ReadSettings.ReadMode.SAFE_EYE ||
                mode == ReadSettings.ReadMode.LIGHT  ||
                mode == ReadSettings.ReadMode.SOFT   ||
                mode == ReadSettings.ReadMode.CLEAN  ||
                mode != ReadSettings.ReadMode.CUSTOM) {
        }
    }
}
