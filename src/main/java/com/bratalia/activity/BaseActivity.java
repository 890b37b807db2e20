/*
 * Base screen for the app's activities. It applies the theme or a night mask and the status bar
 * colour when the layout is set, then fills `@AutoFind` fields with their views. It also provides
 * cached toasts, a single loading dialog, confirm dialogs, orientation rules and share popups.
 * `setContentView(int)` routes through `initContentView`, so any subclass that sets a layout id
 * gets this setup. `maskView` is non-null only for activities that are not a `BaseViewListener`,
 * and several helpers use that to choose dialog behaviour. `onResume` shows or hides the mask from
 * the night-theme setting, and `onDestroy` tears the mask and dialog down.
 */
package com.bratalia.activity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.support.v4.app.FragmentActivity;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Toast;

import cn.sharesdk.onekeyshare.OnekeyShare;

import com.bratalia.AppGlobals;
import com.bratalia.R;
import com.bratalia.control.ThemeManager;
import com.bratalia.dialog.DialogHelper;
import com.bratalia.dialog.ShareDialog;
import com.bratalia.dialog.WaitingDialog;
import com.bratalia.net.PageStatistics;
import com.bratalia.net.ScreenUtils;
import com.bratalia.net.StatusBarUtils;
import com.bratalia.settings.ReadSettings;
import com.bratalia.view.listener.BaseViewListener;
import com.utils.ActivityManager2;
import com.utils.AppUtils;
import com.utils.Logger;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Field;
import java.util.HashMap;

public abstract class BaseActivity extends FragmentActivity
{
    private final String       tag             = BaseActivity.class.getSimpleName();
    protected WaitingDialog    loadingDialog;
    /**
     * One toast per key, reused on repeat calls. Keys are boxed `Integer` resource ids or `String`
     * texts, so the two kinds never collide.
     */
    protected HashMap<Object, Toast> toastMap        = new HashMap<Object, Toast>();
    protected boolean          destroyed       = false;
    private View               maskView        = null;
    private Animation          showAnimation   = null;
    private Animation          hideAnimation   = null;
    private ShareDialog        popupDialog;

    @Override
    protected void onResume()
    {
        super.onResume();

        // Both mask calls do nothing when `maskView` is null, so themed activities skip this
        // safely.
        if (ReadSettings.getInstance().isNightTheme())
        {
            showMask();
        }
        else
        {
            hideMask();
        }
        PageStatistics.onResume(this);
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        PageStatistics.onPause(this);
    }

    @Override
    protected void onStop()
    {
        super.onStop();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // Set before the cleanup below, so code checking `destroyed` sees it even if that cleanup
        // throws.
        this.destroyed = true;

        if (loadingDialog != null)
            loadingDialog.dismiss();

        try
        {
            // Exceptions from removing the mask or unregistering are swallowed, so `onDestroy`
            // always finishes.
            AppUtils.removeNightMask(this, maskView);
            ActivityManager2.getInstance().removeActivity(this);
        }
        catch (Exception e)
        {
        }
    }

    public void initContentView(int layoutResId, boolean useStatusBar)
    {
        // Themed activities get a theme resource instead of a mask view; only the other branch
        // sets `maskView`.
        if (this instanceof BaseViewListener)
        {
            try
            {
                ThemeManager tm = ThemeManager
                      .getInstance();
                ThemeManager.Theme theme = tm
                      .currentTheme();

                // The theme must be set before inflation below, or the layout would be built with
                // the old theme.
                if (((BaseViewListener) this).canReload(theme))
                    setTheme(tm
                          .getThemeResId(theme));
            }
            catch (Exception e)
            {
                Logger.warn(tag, e.getMessage());
            }
        }
        else
        {
            initMaskView();
        }

        // Calls the superclass directly, because the overridden `setContentView` would recurse
        // back into this method.
        super.setContentView(layoutResId);

        if (useStatusBar && AppGlobals.getSdkVersion() >= 19)
        {
            try
            {
                // The colour is read from the `main_color` attribute of the theme now in force, so
                // a theme applied above changes the status bar too.
                final TypedValue typedValue = new TypedValue();
                getTheme().resolveAttribute(R.attr.main_color, typedValue, true);
                StatusBarUtils.setStatusBarColor(this, typedValue.resourceId);
            }
            catch (Exception e)
            {
                Logger.warn(tag, e.getMessage());
            }
        }

        // Runs after inflation so `findViewById` can find the annotated views.
        injectViews();
    }

    @Override
    public void setContentView(int layoutResId)
    {
        // Every plain layout-id call gets status-bar colouring.
        initContentView(layoutResId, true);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // The popup dialog only gets results if `showPopupDialog` has created it.
        if (popupDialog != null)
        {
            popupDialog.onActivityResult(requestCode, resultCode, data);
        }
    }

    public void injectViews()
    {
        Class<?> cls = this.getClass();
        // `getDeclaredFields` sees only fields declared on the concrete subclass, not on its
        // superclasses. Annotated fields higher up stay unset.
        Field[] fields = cls.getDeclaredFields();
        for (Field field : fields)
        {
            boolean gst = field
                  .isAnnotationPresent(AutoFind.class);
            if (gst)
            {
                int viewId = field
                      .getAnnotation(AutoFind.class)
                      .viewId();
                // The default `viewId` of -1 fails this test, so an annotation without an id is
                // ignored. A field of the wrong type makes `set` throw; that is logged and the
                // loop goes on.
                if (viewId > 0)
                {
                    field.setAccessible(true);
                    try
                    {
                        field.set(this, this.findViewById(viewId));
                    }
                    catch (Exception e)
                    {
                        Logger.error(tag, e);
                    }
                }
            }
        }
    }

    public void showToastRes(int resId)
    {
        Toast toast = toastMap.get(resId);
        if (toast == null)
        {
            toast = Toast.makeText(this, resId, Toast.LENGTH_SHORT);
            toastMap.put(resId, toast);
        }
        toast.show();
    }

    public void showToastText(String text)
    {
        Toast toast = toastMap.get(text);
        if (toast == null)
        {
            toast = Toast.makeText(this, text, Toast.LENGTH_SHORT);
            toastMap.put(text, toast);
        }
        toast.show();
    }

    protected void openActivity(Class<?> cls)
    {
        AppUtils.startActivity(this, cls);
    }

    protected void openIntent(Intent intent)
    {
        AppUtils.startActivity(this, intent);
    }

    public void showLoading()
    {
        showLoadingWithMessage(null);
    }

    protected void showLoadingWithMessage(String message)
    {
        // Created once and reused. Whether it skips the window type is fixed at creation from
        // `maskView`, so it reflects mask state at the first call.
        if (loadingDialog == null)
        {
            loadingDialog = new WaitingDialog(this);
            if (maskView == null)
                loadingDialog.setSkipWindowType(true);
        }

        loadingDialog.setInfo(message);
        loadingDialog.show();
    }

    public void hideLoading()
    {
        // Hides rather than dismisses, so the same dialog can be shown again; `onDestroy`
        // dismisses it.
        if (loadingDialog != null)
            loadingDialog.hide();
    }

    protected void showAlertText(String message, View.OnClickListener listener)
    {
        // The last argument is true exactly when this activity has no night mask view.
        DialogHelper.showConfirm(this, message, listener, maskView == null);
    }

    protected void showAlertRes(int resId, View.OnClickListener listener)
    {
        DialogHelper.showConfirmRes(this, resId, listener, maskView == null);
    }

    public void setFullScreen(boolean enable)
    {
        Window w = getWindow();
        if (!enable)
        {
            // show window statusbar
            w.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        else
        {
            // hide window statusbar
            w.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    public void updateOrientation()
    {
        ReadSettings settings = ReadSettings.getInstance();
        // With auto-rotate on and rotation locked to portrait, this gives sensor portrait, which
        // still allows upside-down portrait. With auto-rotate off, it gives the fixed portrait or
        // landscape orientation.
        if (ScreenUtils.isAutoRotateEnabled())
        {
            if (settings.isLockRotation())
            {
                if (settings.isPortrait())
                {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                }
                else
                {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                }
            }
            else
            {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            }
        }
        else
        {
            if (settings.isPortrait())
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            else
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
    }

    private void initMaskView()
    {
        maskView = AppUtils.addNightMask((Context) this);
    }

    public void showMask()
    {
        showMask(false);
    }

    public void showMask(boolean withAnimation)
    {
        if (maskView != null)
        {
            if (withAnimation)
            {
                if (showAnimation == null)
                {
                    // The fade animation is built once and reused; the view's visibility is set
                    // whether or not it animates.
                    showAnimation = new AlphaAnimation(0f, 1f);
                    showAnimation.setDuration(300);
                }

                maskView.startAnimation(showAnimation);
            }

            maskView.setVisibility(View.VISIBLE);
        }
    }

    public void hideMask()
    {
        hideMask(false);
    }

    public void hideMask(boolean withAnimation)
    {
        if (maskView != null)
        {
            if (withAnimation)
            {
                if (hideAnimation == null)
                {
                    hideAnimation = new AlphaAnimation(1f, 0f);
                    hideAnimation.setDuration(300);
                }

                maskView.startAnimation(hideAnimation);
            }

            // `INVISIBLE` keeps the mask's layout space, unlike `GONE`.
            maskView.setVisibility(View.INVISIBLE);
        }
    }

    public void share()
    {
        // 弹出分享框
        showShareDialog();
    }

    private void showShareDialog()
    {
        // A new share builder is made on every call, so settings never carry over between shares.
        OnekeyShare oks = new OnekeyShare();
        oks.disableSSOWhenAuthorize();
        // 标题
        oks.setTitle("阅读小站");
        // 标题的网络链接
        oks.setTitleUrl("https://download.example/app");
        // 分享文本
        oks.setText("阅读小站分享");
        // 图片的本地路径
        oks.setImagePath("/sdcard/test.jpg");
        // 链接
        oks.setUrl("https://download.example/app");

        // 启动分享GUI
        oks.show(this);
    }

    public void showPopupDialog(String title, String content)
    {
        if (popupDialog == null)
        {
            // Created lazily with this activity as owner; it then also receives `onActivityResult`
            // forwarding.
            popupDialog = new ShareDialog(this);
            popupDialog.setOwnerActivity(this);
        }
        popupDialog.showWithContent(title, content);
    }

    /**
     * Runtime retention is required, since `injectViews` reads the annotation by reflection.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.FIELD)
    public @interface AutoFind
    {
        public int viewId() default -1;
    }
}
