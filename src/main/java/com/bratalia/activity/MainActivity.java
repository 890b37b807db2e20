/*
 * Main screen with three pages in a ViewPager, bookshelf, discovery and personal, whose scrolling
 * drives a TabIndicator, plus a sliding drawer driven through MenuItemsController. Other screens
 * reach it through openTab and openBook: these act directly when given this activity, and
 * otherwise start it with tab and book extras that onNewIntent reads. onResume keeps the shelf
 * fragment reference and its panels current, checks for updates and refreshes the personal-tab
 * marker. That marker is also refreshed by update type 2 and by the REFRESH_ACTION broadcast that
 * refreshIndicator sends. Window insets size two status-bar views.
 */
package com.bratalia.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.bratalia.R;
import com.bratalia.ReaderApplication;
import com.bratalia.activity.searchall.SearchAllActivity;
import com.bratalia.control.MessageThread;
import com.bratalia.control.ReportManager;
import com.bratalia.control.UpdateManager;
import com.bratalia.control.UserManager;
import com.bratalia.dialog.MessageDialog;
import com.bratalia.net.StatusBarUtils;
import com.bratalia.net.StringUtils;
import com.bratalia.service.MainService;
import com.bratalia.view.MenuItemsController;
import com.bratalia.widget.ControlledViewPager;
import com.bratalia.widget.FitSystemWindowsRLayout;
import com.bratalia.widget.TabIndicator;
import com.bratalia.widget.slidingmenu.SlidingMenu;
import com.pgyersdk.update.PgyUpdateManager;
import com.utils.AppUtils;
import com.utils.CacheStore;
import com.utils.config.ReaderSettings;
import com.utils.Logger;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends BaseActivity implements View.OnClickListener, BookShelfFragmentV2.BookShelfFragmentListener, FitSystemWindowsRLayout.OnFitSystemWindowsListener {
    /**
     * The same field is read by refreshIndicator and by the receiver's filter, so sender and
     * receiver always use one action string.
     */
    public static String REFRESH_ACTION = "REFRESH_INDICATOR";
    /**
     * tabHidden, tabIcons and tabTitles are parallel arrays indexed by tab position, and all three
     * follow the page order that getItem builds.
     */
    private static final boolean[] tabHidden = {false, false, false};
    private static final int[] tabIcons = {R.drawable.ic_tab_bookshelf, R.drawable.ic_tab_discovery, R.drawable.ic_tab_personal};
    private static final int[] tabTitles = {R.string.main_tab_bookshelf_name, R.string.main_tab_find_name, R.string.main_tab_person_name};
    private BookShelfFragmentV2 bookShelfFragment;
    private ViewGroup dirPanel = null;
    private MenuItemsController drawerController = null;
    private ViewGroup editPanel = null;
    /**
     * Time of the last back press that showed the quit toast. It is 0 until then, so the first
     * press always shows the toast.
     */
    private long lastBackPressTime;
    private FragmentPagerAdapter pagerAdapter;
    /**
     * Forwards every scroll event to tabIndicator, so the indicator follows swipes as well as
     * taps.
     */
    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrollStateChanged(int state) {
            MainActivity.this.tabIndicator.onPageScrollStateChanged(state);
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            MainActivity.this.tabIndicator.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }

        @Override
        public void onPageSelected(int position) {
            MainActivity.this.tabIndicator.onPageSelected(position);
            if (MainActivity.this.drawerController != null) {
                // The drawer gets touch mode 1 on the shelf page and 2 on every other page;
                // onResume repeats this for the current page.
                MainActivity.this.drawerController.setTouchModeAbove(position == 0 ? 1 : 2);
            }
            switch (position) {
                case 0:
                default:
                    return;
            }
        }
    };
    private RefreshIndicatorReceiver refreshReceiver = null;
    private View statusBarBehindView = null;
    private View statusBarView = null;
    private TabIndicator tabIndicator;
    private UpdateManager.UpdateListener updateListener = new UpdateManager.UpdateListener() {
        @Override
        public void onUpdateAvailable(UpdateManager.NewestVersionInfo info) {
            // Only types 2, 3 and 4 react. Type 3 shows the dialog with forced false, type 4 with
            // forced true, type 2 only refreshes the personal-tab marker, and any other type is
            // ignored.
            if (info.updateType == 3) {
                MainActivity.this.showUpdateDialog(info.desc, false);
            } else if (info.updateType == 2) {
                MainActivity.this.refreshPersonalFragment();
            } else if (info.updateType == 4) {
                MainActivity.this.showUpdateDialog(info.desc, true);
            }
        }

        @Override
        public void onUpToDate() {
        }

        @Override
        public void onUpdateFailed(String message) {
        }
    };
    private boolean updateDialogShown = false;
    private ControlledViewPager viewPager;

    /**
     * When context is already this activity the pager switches directly. Otherwise a new intent
     * carrying the tab index is started.
     */
    public static void openTab(Context context, int tabIndex) {
        if (context instanceof MainActivity) {
            ((MainActivity) context).selectTab(tabIndex);
            return;
        }
        Intent intent = new Intent(context, MainActivity.class);
        intent.putExtra("tabindex", tabIndex);
        // The extras are read only in onNewIntent; onCreate ignores them and always shows page 0.
        intent.setFlags(67108864);
        context.startActivity(intent);
    }

    public static void openBook(Context context, String bookId) {
        // Book requests always go to page 0, the shelf.
        if (context instanceof MainActivity) {
            ((MainActivity) context).openTabWithBook(0, bookId);
            return;
        }
        Intent intent = new Intent(context, MainActivity.class);
        intent.putExtra("tabindex", 0);
        intent.putExtra("bookid", bookId);
        intent.setFlags(67108864);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initContentView(R.layout.activity_main, false);
        // drawerController and pagerAdapter are built before the pager gets its adapter. getItem
        // reads editPanel and dirPanel as they stand, and onResume passes them to the shelf again
        // once they are found.
        this.drawerController = new MenuItemsController((SlidingMenu) findViewById(R.id.sliding_menu));
        initPagerAdapter();
        StatusBarUtils.setColor(this, R.color.transparent, false);
        ((FitSystemWindowsRLayout) findViewById(R.id.main_layout)).setFitsListener(this);
        this.viewPager = (ControlledViewPager) findViewById(R.id.viewPager);
        this.viewPager.setAdapter(this.pagerAdapter);
        this.tabIndicator = (TabIndicator) findViewById(R.id.tabindicator);
        this.tabIndicator.setViewPager(this.viewPager);
        // buildTabs returns one entry per tab that is not hidden, so the titles line up with the
        // adapter's three pages only while no tab is hidden.
        this.tabIndicator.setTitle(buildTabs());
        this.viewPager.setOnPageChangeListener(this.pageChangeListener);
        this.viewPager.setCurrentItem(0);
        this.editPanel = (ViewGroup) findViewById(R.id.edit_pannnel);
        this.dirPanel = (ViewGroup) findViewById(R.id.dir_pannel);
        this.statusBarView = findViewById(R.id.view_status);
        this.statusBarBehindView = findViewById(R.id.view_status_behind);
        // The discovery tab, index 1, shows its new marker according to
        // DiscoveryFragment.isLocationSupported().
        this.tabIndicator.setTabHasNew(1, DiscoveryFragment.isLocationSupported());
        ReportManager.getInstance().report();
        // The Pgyer update check is registered here, in addition to the app's own UpdateManager
        // check in onResume.
        PgyUpdateManager.setIsForced(true);
        PgyUpdateManager.register(this);
        this.refreshReceiver = new RefreshIndicatorReceiver();
        // Registered here and unregistered in onDestroy, so the broadcast reaches this activity
        // for its whole lifetime, including while it is paused.
        registerReceiver(this.refreshReceiver, this.refreshReceiver.createRefreshFilter());
    }

    private void initPagerAdapter() {
        this.pagerAdapter = new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public int getCount() {
                return 3;
            }

            @Override
            public Fragment getItem(int position) {
                Fragment instance;
                switch (position) {
                    case 0:
                        BookShelfFragmentV2 shelfFragment = new BookShelfFragmentV2();
                        instance = shelfFragment;
                        shelfFragment.setContainers(MainActivity.this.editPanel, MainActivity.this.dirPanel, MainActivity.this.drawerController);
                        // Only the first shelf instance built is kept here; onResume overwrites it
                        // with the one found in getSupportFragmentManager().getFragments().
                        if (MainActivity.this.bookShelfFragment == null) {
                            MainActivity.this.bookShelfFragment = shelfFragment;
                            break;
                        }
                        break;
                    case 1:
                        instance = new DiscoveryFragmentV2();
                        break;
                    case 2:
                        instance = new PersonalFragmentV2();
                        break;
                    case 3:
                        instance = new PersonalFragmentV2();
                        break;
                    default:
                        instance = null;
                        break;
                }
                return instance;
            }
        };
    }

    private ArrayList<TabIndicator.TabItem> buildTabs() {
        ArrayList<TabIndicator.TabItem> result = new ArrayList<>();
        // Every tabHidden entry is false, so the loop adds all three tabs whatever
        // ReaderSettings.statsEnabled holds.
        for (int i = 0; i < tabHidden.length; i++) {
            // Hidden tabs are only shown when the settings flag is on
            if (ReaderSettings.statsEnabled || !tabHidden[i]) {
                result.add(new TabIndicator.TabItem(tabTitles[i], tabIcons[i]));
            }
        }
        return result;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (this.refreshReceiver != null) {
            unregisterReceiver(this.refreshReceiver);
        }
        // Clears the "BookAttributeTemp" entry from CacheStore when this screen is destroyed.
        CacheStore.getInstance().remove("BookAttributeTemp");
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.actionbar_imagebutton_search:
                AppUtils.startActivity(this, SearchAllActivity.class);
                return;
            default:
                Logger.warn("MainActivity", "unknown click");
                return;
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A missing tabindex falls back to page 0, and a missing bookid gives null, which only
        // switches the page.
        openTabWithBook(intent.getIntExtra("tabindex", 0), intent.getStringExtra("bookid"));
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Called on every start; for a service that is already running, this only delivers another
        // start request.
        startService(new Intent(this, MainService.class));
    }

    @Override
    protected void onResume() {
        Logger.info("MainActivity", "on resume");
        super.onResume();
        // Takes the first BookShelfFragmentV2 the fragment manager holds, so the reload and the
        // containers go to the attached instance. If none is found, the reference kept by getItem
        // stays in use.
        List fragments = getSupportFragmentManager().getFragments();
        if (fragments != null) {
            int i = 0;
            while (true) {
                if (i >= fragments.size()) {
                    break;
                } else if (fragments.get(i) instanceof BookShelfFragmentV2) {
                    this.bookShelfFragment = (BookShelfFragmentV2) fragments.get(i);
                    break;
                } else {
                    i++;
                }
            }
        }
        if (this.bookShelfFragment != null) {
            this.bookShelfFragment.requestReload();
            this.bookShelfFragment.setContainers(this.editPanel, this.dirPanel, this.drawerController);
        }
        if (this.drawerController != null && this.drawerController.isSlidingOpen()) {
            this.drawerController.onOpen();
        }
        if (!(this.viewPager == null || this.drawerController == null)) {
            this.drawerController.setTouchModeAbove(this.viewPager.getCurrentItem() == 0 ? 1 : 2);
        }
        UserManager.getInstance().refreshNotifications();
        // The listener is attached again on each resume and removed in onPause, so update results
        // are handled only while the screen is in front. The last argument stays true until an
        // update dialog has been shown.
        UpdateManager.getInstance(this).checkUpdate(true, this.updateListener, !this.updateDialogShown);
        // The personal tab, index 2, is marked new when either UpdateManager or UserManager asks
        // for it; refreshPersonalFragment computes the same value.
        this.tabIndicator.setTabHasNew(2, UpdateManager.getInstance(this).shouldShowIntTab() || UserManager.getInstance().isNeedIndicatorOnMainPage());
        MessageThread.getInstance().sendMessage(MessageThread.MessageType.CHECK_PERSONAL_INFO, null);
    }

    @Override
    protected void onPause() {
        super.onPause();
        UpdateManager.getInstance(this).removeListener(this.updateListener);
    }

    @Override
    public void onBackPressed() {
        // On page 0, the shelf fragment handles back first if it exists. Only when it returns
        // false do the cases below run: an open drawer gets setSecondaryEnabled(true), the channel
        // case finishes at once, and otherwise two presses are needed.
        if (this.viewPager == null || this.viewPager.getCurrentItem() != 0 || this.bookShelfFragment == null || !this.bookShelfFragment.handleBackPressed()) {
            if (this.drawerController != null && this.drawerController.isSlidingOpen()) {
                this.drawerController.setSecondaryEnabled(true);
            } else if (AppUtils.isYxChannel()) {
                finish();
            } else {
                long current = System.currentTimeMillis();
                // Example: after a toast at 9000 ms, a press at 10000 ms (gap 1000) finishes, and
                // so does a gap of exactly 2000. A press at 11500 ms (gap 2500) shows the toast
                // again and restarts the window. Length 0 is Toast.LENGTH_SHORT.
                if (current - this.lastBackPressTime > 2000) {
                    Toast.makeText(this, R.string.system_quit_hint, 0).show();
                    this.lastBackPressTime = current;
                    return;
                }
                finish();
            }
        }
    }

    /**
     * Recomputes the personal-tab marker, then asks the first PersonalFragmentV2 in the fragment
     * manager, if there is one, to refresh its settings badge.
     */
    private void refreshPersonalFragment() {
        this.tabIndicator.setTabHasNew(2, UpdateManager.getInstance(this).shouldShowIntTab() || UserManager.getInstance().isNeedIndicatorOnMainPage());
        PersonalFragmentV2 personalFragement = null;
        List fragments = getSupportFragmentManager().getFragments();
        if (fragments != null) {
            int i = 0;
            while (true) {
                if (i >= fragments.size()) {
                    break;
                } else if (fragments.get(i) instanceof PersonalFragmentV2) {
                    personalFragement = (PersonalFragmentV2) fragments.get(i);
                    break;
                } else {
                    i++;
                }
            }
        }
        if (personalFragement != null) {
            personalFragement.refreshSettingBadge();
        }
    }

    private void showUpdateDialog(String message, final boolean forced) {
        // The dialog appears at most once per activity instance; the flag is set right after
        // show().
        if (!this.updateDialogShown) {
            MessageDialog dialog = new MessageDialog(this);
            dialog.setTitle(R.string.update_dialog_title);
            dialog.setMessage(message);
            dialog.setPositiveButton(R.string.system_ok, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppUtils.startActivity(MainActivity.this, UpdateManager.getInstance(MainActivity.this).putUpdateExtras(new Intent(MainActivity.this, VersionUpdateActivity.class)));
                    // With forced false, confirming opens the update screen and also closes this
                    // one; with forced true, this screen stays open.
                    if (!forced) {
                        MainActivity.this.finish();
                    }
                }
            });
            // forced true gives a cancel button and cancel on outside touch, and closing the
            // dialog leaves the screen open. forced false gives no cancel button and ignores
            // outside touches, and any dismissal, including the one after confirming, finishes
            // this activity.
            dialog.setCanceledOnTouchOutside(forced);
            if (forced) {
                dialog.setNegativeButton(R.string.system_cancel, null);
            } else {
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        MainActivity.this.finish();
                    }
                });
            }
            dialog.show();
            this.updateDialogShown = true;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Logger.info("MainActivity", "onConfigurationChanged()");
        super.onConfigurationChanged(newConfig);
    }

    private void selectTab(int tabIndex) {
        // Skips setCurrentItem when that page is already showing.
        if (this.viewPager.getCurrentItem() != tabIndex) {
            this.viewPager.setCurrentItem(tabIndex);
        }
    }

    private void openTabWithBook(int tabIndex, String bookId) {
        // Switches pages with smooth scrolling turned off.
        this.viewPager.setCurrentItem(tabIndex, false);
        // A null or empty bookId only switches the page. Otherwise the id goes to the first
        // BookShelfFragmentV2 in getSupportFragmentManager().getFragments() and is dropped when none is there.
        if (!TextUtils.isEmpty(bookId)) {
            List fragments = getSupportFragmentManager().getFragments();
            if (fragments != null) {
                for (int i = 0; i < fragments.size(); i++) {
                    if (fragments.get(i) instanceof BookShelfFragmentV2) {
                        ((BookShelfFragmentV2) fragments.get(i)).setPendingMessage(bookId);
                        return;
                    }
                }
            }
        }
    }

    @Override
    public void onAddBookRequested() {
        // A request to add a book moves to page 1, discovery.
        this.viewPager.setCurrentItem(1);
    }

    private class RefreshIndicatorReceiver extends BroadcastReceiver {
        private RefreshIndicatorReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The action is checked again even though the filter admits only REFRESH_ACTION; an
            // empty or different action is ignored.
            if (!StringUtils.isEmpty((CharSequence) action) && action.equals(MainActivity.REFRESH_ACTION)) {
                MainActivity.this.refreshPersonalFragment();
            }
        }

        public IntentFilter createRefreshFilter() {
            IntentFilter filter = new IntentFilter();
            filter.addAction(MainActivity.REFRESH_ACTION);
            return filter;
        }
    }

    /**
     * Any component can call this. It sends REFRESH_ACTION from the application context, and each
     * registered MainActivity then refreshes its personal-tab marker.
     */
    public static void refreshIndicator() {
        ReaderApplication.getAppContext().sendBroadcast(new Intent(REFRESH_ACTION));
    }

    public void setScrollable(boolean scrollable) {
        if (this.viewPager != null) {
            // viewPager is null until onCreate finds it, so earlier calls are ignored.
            this.viewPager.setScrollble(scrollable);
        }
    }

    @Override
    public boolean onFitSystemWindows(Rect mRect) {
        if (this.statusBarView != null) {
            ViewGroup.LayoutParams lp = this.statusBarView.getLayoutParams();
            if (lp != null) {
                lp.height = mRect.top;
                this.statusBarView.setLayoutParams(lp);
            }
        }
        if (this.statusBarBehindView != null) {
            ViewGroup.LayoutParams lp2 = this.statusBarBehindView.getLayoutParams();
            if (lp2 != null) {
                lp2.height = mRect.top;
                this.statusBarBehindView.setLayoutParams(lp2);
            }
        }
        return true;
    }
}
