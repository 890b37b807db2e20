/*
 * Drives a cache screen whose pager holds a novel-cache fragment and an ebook fragment, with a tab
 * strip bound to the pager and a bar showing external storage usage. onCreate inflates the layout,
 * computes the storage text and bar width, reads an optional "select" extra and opens the pager on
 * that page. Page changes go to the tab strip and also swap the action bar's image button. Page 0
 * shows a settings button that opens the novel fragment's download dialog, and page 1 hides it and
 * clears the ebook "new" flag. The tab strip is hidden when the title array has at most one entry.
 */
package com.bratalia.activity;

import android.os.Bundle;
import android.os.StatFs;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bratalia.R;
import com.bratalia.control.ConfigManager;
import com.bratalia.dialog.WaitingDialog;
import com.bratalia.net.ScreenUtils;
import com.bratalia.widget.SimpleActionBar;
import com.bratalia.widget.TabIndicator;
import com.utils.AppUtils;
import com.utils.Logger;
import com.utils.config.ReaderSettings;
import com.utils.storage.ExternalStorage;

import java.util.ArrayList;

public class CacheManagerActivityV2 extends BaseActivity {

    @AutoFind(viewId = R.id.viewPager)
    ViewPager viewPager;
    
    @AutoFind(viewId = R.id.tabindicator)
    TabIndicator tabIndicator;
    
    @AutoFind(viewId = R.id.textview_file_size)
    TextView fileSizeText;
    
    @AutoFind(viewId = R.id.view_file_size_percent)
    View fileSizePercentView;
    
    @AutoFind(viewId = R.id.actionbar)
    SimpleActionBar actionBar;

    /**
     * Created in setupPager and shared by the adapter and the action-bar click handler; index 0 is
     * the novel fragment and index 1 the ebook fragment.
     */
    private Fragment[] fragments;

    private FragmentPagerAdapter pagerAdapter;

    private String[] tabTitles;
    
    /**
     * Megabyte figures set by initMaskView; both remain 0 if reading the storage stats fails.
     */
    private int usedSize = 0;
    private int totalSize = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cache_manager);
        // Called after setContentView since it writes into the layout's size text and bar views.
        initMaskView();
        int ebook = 0;
        // Accepts the extra as an Integer or a numeric String and keeps page 0 for any other type;
        // a non-numeric string makes parseInt throw NumberFormatException.
        if (getIntent().hasExtra("select")) {
            Object select = getIntent().getExtras().get("select");
            if (select instanceof Integer) {
                ebook = (Integer) select;
            } else if (select instanceof String) {
                ebook = Integer.parseInt((String) select);
            }
        }

        setupPager(ebook);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-reads ReaderSettings.verboseEnabled on every resume to set the badge on tab 1.
        tabIndicator.setTabHasNew(1, ReaderSettings.verboseEnabled);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismisses the inherited loading dialog so its window does not outlive the activity.
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    private void setupPager(int select) {
        ArrayList<TabIndicator.TabItem> tabs = new ArrayList<TabIndicator.TabItem>();

        tabTitles = getResources().getStringArray(R.array.cache_manager_tabs);

        for (int i = 0; i < tabTitles.length; i++) {
            tabs.add(new TabIndicator.TabItem(tabTitles[i], 0));
        }
        
        fragments = new Fragment[tabTitles.length];
        fragments[0] = new CacheNovelManagerFragment();

        fragments[1] = new CacheEbookManagerFragment();

        // Returns the prebuilt fragments; FragmentPagerAdapter asks getItem only for positions the
        // fragment manager does not already hold.
        pagerAdapter = new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public int getCount() {
                return fragments.length;
            }

            @Override
            public Fragment getItem(int position) {
                return fragments[position];
            }
        };

        viewPager.setAdapter(pagerAdapter);
        tabIndicator.setViewPager(viewPager);
        tabIndicator.setTitle(tabs);

        // Out-of-range pages fall back to the first, e.g. select -1 becomes 0.
        if (select < 0 || select >= tabTitles.length) {
            select = 0;
        }

        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
                tabIndicator.onPageScrolled(arg0, arg1, arg2);                
            }

            @Override
            public void onPageSelected(int arg0) {
                // Page 1 drops the settings button and page 0 brings it back, so it appears only
                // on the novel tab.
                if (arg0 == 1) {
                    // when click e book
                    ConfigManager.setEbookDownloadHasNew(false);
                    tabIndicator.setTabHasNew(1, false);
                    actionBar.hideImageBtn();
                } else if (arg0 == 0) {
                    // click cache novel
                    showShareDialog();
                }
                tabIndicator.onPageSelected(arg0);
                
            }

            @Override
            public void onPageScrollStateChanged(int arg0) {
                tabIndicator.onPageScrollStateChanged(arg0);
                
            }
        });
        viewPager.setCurrentItem(select);
        
        // Installs the settings button directly when starting on page 0, instead of waiting for
        // the page-change listener.
        if (select == 0) {
            showShareDialog();
        }
        
        // With a single page there is nothing to switch between, so the tab strip is removed from
        // layout.
        if (tabTitles.length <= 1) {
            tabIndicator.setVisibility(View.GONE);
        }
    }
    
    private void showShareDialog() {
        actionBar.setImageBtnResource(R.drawable.icon_setting);
        actionBar.setImageBtnOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Skips taps that arrive while the activity is finishing; the type check limits
                // the call to the novel fragment in slot 0.
                if (!isFinishing()) {
                    Fragment f = fragments[0];
                    if (f instanceof CacheNovelManagerFragment) {
                        ((CacheNovelManagerFragment)f).showDownloadDialog(true);
                    }
                }
            }
        });
    }

    // Shows used / total storage in MB and sizes the usage bar accordingly.
    protected void initMaskView() {
        // Casting to long before multiplying keeps the byte counts from overflowing int; if
        // IllegalArgumentException is thrown, both sizes are reset to 0.
        try {
            StatFs stat = ExternalStorage.getInstance().getStatFs();
            long blocks = (long) stat.getBlockSize() * stat.getBlockCount() / (1024 * 1024);
            long free = (long) stat.getBlockSize() * stat.getAvailableBlocks() / (1024 * 1024);
            totalSize = (int) blocks;
            usedSize = totalSize - (int) free;
        } catch (IllegalArgumentException e) {
            totalSize = 0;
            usedSize = 0;
            Logger.error("cache manager activity", e);
        }

        // Used storage above 1024 MB switches to GB rounded to two places, and the total is whole
        // GB by integer division: 4096-byte blocks with 8,000,000 total and 2,000,000 available
        // give 31250 MB total, 7812 MB free and 23438 MB used, shown as 22.89GB and 30.
        String used = (usedSize > 1024 ? (Math.round(usedSize * 100.0f / 1024f) / 100.0f) + "GB" : usedSize + "MB");
        fileSizeText.setText(AppUtils.format(getString(R.string.cache_manager_file_size), new Object[]{used, totalSize / 1024}));
        ViewGroup.LayoutParams params;
        // Width is the used share of the screen, e.g. 1080 * 23438 / 31250 = 810 px; a zero total
        // gives -1, which is MATCH_PARENT.
        int width = totalSize != 0 ? ScreenUtils.getScreenWidth() * usedSize / totalSize : -1;
        if ((params = fileSizePercentView.getLayoutParams()) == null) {
            params = new ViewGroup.LayoutParams(width, -1);
        } else {
            params.width = width;
        }

        fileSizePercentView.setLayoutParams(params);

    }

    @Override
    public void showLoading() {
        // Builds the dialog only on the first call and shows the same instance afterwards.
        if (loadingDialog == null) {
            loadingDialog = new WaitingDialog(this);
            loadingDialog.setCloseVisible(false);
            loadingDialog.setInfo(getString(R.string.cache_manager_delete));
        }
        loadingDialog.show();
    }


}
