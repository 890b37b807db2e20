/*
 * Shows a swipeable pager with one tab per book category from the category config, and one
 * `BookCategoryFragment` per page. `onCreate` sets the layout, looks up the pager, tab indicator
 * and action bar, and then builds the pages. If the config is null, no adapter is attached and the
 * pager stays empty.
 */
package com.bratalia.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import com.bratalia.R;
import com.bratalia.widget.SimpleActionBar;
import com.bratalia.widget.TabIndicator;
import com.utils.config.BookCategoryConfigManager;

import java.util.ArrayList;

import proto.ReaderConfig;

public class BookCategoryActivityV2 extends BaseActivity
{
    private static final String className = BookCategoryActivityV2.class.getName();

    private ViewPager viewPager;
    private TabIndicator tabIndicator;
    private FragmentPagerAdapter pagerAdapter;

    private ReaderConfig.BookCategoryConfig categoryConfig;

    /**
     * Held so the adapter hands back the same fragment instances on every `getItem` call.
     */
    private BookCategoryFragment[] categoryFragments;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_book_category_v2);

        viewPager = (ViewPager) findViewById(R.id.viewPager);
        tabIndicator = (TabIndicator) findViewById(R.id.tabindicator);
        SimpleActionBar actionBar = (SimpleActionBar) findViewById(R.id.action_bar);
        actionBar.setupBackButton();

        // Must run after the `findViewById` calls, since it uses `viewPager` and `tabIndicator`.
        initMaskView();
    }

    // Builds one fragment and tab per configured book category
    private void initMaskView()
    {
        categoryConfig = BookCategoryConfigManager.getInstance().getConfig();
        if (categoryConfig != null)
        {
            // Sized by the configured count; a count of zero yields an empty pager and no tabs.
            categoryFragments = new BookCategoryFragment[categoryConfig.getCategoryconfigsCount()];
            ArrayList<TabIndicator.TabItem> mTitle = new ArrayList<>();
            for (int i = 0; i < categoryFragments.length; i++)
            {
                mTitle.add(new TabIndicator.TabItem(categoryConfig.getCategoryconfigs(i).getName(), 0));
                categoryFragments[i] = new BookCategoryFragment();
                Bundle bundle = new Bundle();
                // A Bundle cannot hold the message object, so each category is stored as
                // serialized bytes. `BookCategoryFragment` parses them back from the same key.
                bundle.putByteArray("book_category", categoryConfig.getCategoryconfigs(i).toBuilder().build().toByteArray());
                categoryFragments[i].setArguments(bundle);
            }

            pagerAdapter = new FragmentPagerAdapter(getSupportFragmentManager())
            {
                @Override
                public int getCount()
                {
                    return categoryFragments.length;
                }

                @Override
                public Fragment getItem(int position)
                {
                    return categoryFragments[position];
                }
            };

            viewPager.setAdapter(pagerAdapter);
            tabIndicator.setViewPager(viewPager);
            tabIndicator.setTitle(mTitle);
            // The indicator both drives the pager through `setViewPager` and follows swipes as its
            // page-change listener.
            viewPager.setOnPageChangeListener(tabIndicator);
            viewPager.setCurrentItem(0);
        }
    }


    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
    }
}
