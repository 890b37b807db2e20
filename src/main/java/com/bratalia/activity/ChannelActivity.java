/*
 * Shows one group of book genres, male or female as picked by the "tabPosition" extra, as a tabbed
 * pager with one ClassifyContentFragment per genre title, opening on the tab from
 * "channelPosition". onCreate reads the title arrays, builds the fragments and the pager, then
 * queries the starting tab. Tab selection and pull-to-refresh both lead to loadBooks, which
 * cancels any unfinished search and starts BookSearcher.searchChannel; the callback fills the
 * fragment whose index was captured when the request began. currentTab, currentChannel and
 * lastQueryTime are shared by these paths, so currentTab must already point at the right page
 * before a query runs.
 */
package com.bratalia.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.TypedValue;
import android.widget.Toast;

import com.astuetz.PagerSlidingTabStrip;
import com.bratalia.R;
import com.bratalia.control.BookSearcher;
import com.bratalia.dialog.WaitingDialog;
import com.bratalia.modal.Book;
import com.bratalia.net.StringUtils;
import com.bratalia.widget.SimpleActionBar;
import com.bratalia.widget.UpdateListView;
import com.utils.AppUtils;
import com.utils.DebugUtils;
import com.utils.TimeUtils;

import java.util.List;

public class ChannelActivity extends BaseActivity implements UpdateListView.OnRefreshListener{
    private static final String TAG = ChannelActivity.class.getName() ;

    /** Male channel title name*/
    private String[] maleTitles ;

    /** Female channel title name*/
    private String[] femaleTitles ;

    /** All channel title name*/
    private String[] topTitles ;

    private ViewPager viewPager ;

    private PagerSlidingTabStrip tabStrip ;

    private MyPagerAdapter pagerAdapter ;

    /** 0 for male channels, 1 for female channels*/
    private int tabType ;

    /**
     * Index of the selected page; it also indexes fragments and the active title array.
     */
    private int currentTab ;

    /**
     * API channel name of the last query, reused by onRefresh to fetch further pages of the same
     * channel.
     */
    private String currentChannel = "" ;

    /**
     * Time of the last accepted query, in TimeUtils.now() units; compared in queryChannel to
     * reject quick repeats.
     */
    private int lastQueryTime = 0 ;

    /**
     * One fragment per title, in title order; the pager adapter hands these same instances out in
     * getItem.
     */
    private ClassifyContentFragment[] fragments ;

    /**
     * The single search in flight; loadBooks cancels it if unfinished before starting another.
     */
    private AsyncTask loadTask ;

    private WaitingDialog loadingDialog ;

    /**
     * Throws if index is outside the active title array.
     */
    private String getTitleAt(int index) {
        return showShareDialog()[index] ;
    }

    /**
     * tabType 0 selects the male titles; any other value selects the female titles.
     */
    private String[] showShareDialog() {
        return tabType == 0 ? maleTitles : femaleTitles ;
    }

    /**
     * A negative index or the tab already shown is ignored, so re-selecting a page does not move
     * the pager.
     */
    public void setCurrentTab(int index){
        if (index < 0 || index > femaleTitles.length || index == currentTab ){
            return ;
        }
        currentTab = index ;
        viewPager.setCurrentItem(currentTab);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_channel);

        // loadTitles must run first because initViews reads tabType, currentTab and the titles;
        // the dialog must exist before queryChannel, since loadBooks shows it.
        loadTitles();
        initViews();
        loadingDialog = new WaitingDialog(this) ;

        queryChannel(getTitleAt(currentTab));
    }

    private void loadTitles() {
        final Intent intent = getIntent();
        // Both extras default to 0, giving the first group and its first tab.
        tabType = intent.getIntExtra("tabPosition", 0);
        currentTab = intent.getIntExtra("channelPosition", 0);

        // load titles
        maleTitles = getResources().getStringArray(R.array.male_list_title_name);
        femaleTitles = getResources().getStringArray(R.array.female_list_title_name);
        topTitles = getResources().getStringArray(R.array.toplist_title_name);
    }

    private void initViews() {
        tabStrip = (PagerSlidingTabStrip) findViewById(R.id.tabs);
        viewPager = (ViewPager) findViewById(R.id.viewPager);

        SimpleActionBar bar = (SimpleActionBar)findViewById(R.id.action_bar);
        // topTitles is indexed by group, so the bar shows the group's name.
        bar.setText(topTitles[tabType]);

        final String[] titles = showShareDialog() ;
        // The fragment array is filled before the adapter is created, because getItem returns
        // entries from it.
        fragments = new ClassifyContentFragment[titles.length] ;
        for (int i=0; i<titles.length; i++ ){
            fragments[i] = new ClassifyContentFragment() ;
            Bundle bundle = new Bundle() ;
            // The key "lable" is what the fragment receives its title under.
            bundle.putString("lable", titles[i]);
            fragments[i].setArguments(bundle);
            fragments[i].setRefreshListener(this);
        }

        pagerAdapter = new MyPagerAdapter(this.getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        // The start page is set before the tab strip is bound, so the strip opens on that tab.
        viewPager.setCurrentItem(currentTab);

        tabStrip.setViewPager(viewPager);
        tabStrip.setTextSize((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,
                14, getResources().getDisplayMetrics()));

        //listener
        tabStrip.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float offset, int offsetPixels) {
            }
            @Override
            public void onPageSelected(int position) {
                // Only selection is acted on; scroll events are ignored.
                onTabSelected(position);
            }
            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    /**
     * query the channel books of this classify
     * @param genre, stands for the name of this channel
     */
    public void queryChannel(String genre) {
        // currentChannel is updated even when the query below is rejected as a repeat.
        currentChannel = toApiChannel(genre);

        final int qt = TimeUtils.now() ;
        // A repeat is the same display title the fragment already holds, less than 3 time units
        // after the last accepted query; e.g. accepted at 100, same genre at 102 only shows a
        // toast, at 103 it loads again.
        if (fragments[currentTab].getQuery() != null && fragments[currentTab].getQuery().equals(genre)
            && TimeUtils.now()-lastQueryTime < 3) {
            DebugUtils.Logger.debug(TAG, "repeated query!");
            Toast.makeText(this.getApplicationContext(), getString(R.string.err_repeat_ops),
                    Toast.LENGTH_SHORT).show();
        }
        else {
            // The timestamp captured before the check is stored, and only for accepted queries.
            lastQueryTime = qt ;
            // The fragment keeps the display title, not the API name, because onTabSelected
            // compares it with getTitleAt.
            fragments[currentTab].setQuery(genre);
            fragments[currentTab].refreshList();

            loadBooks(currentChannel, currentTab);
        }
    }

    private String toApiChannel(String genre) {
        // One genre name is swapped for another; BookSearcher encodes the name it sends. Every
        // other name is used unchanged.
        return genre.equals("仙侠情缘")?"仙侠言情":genre ;
    }

    /**
     * search books by channel(or classify)
     *
     * @param genre channel name
     * @param index
     */
    private void loadBooks(final String genre, final int index) {
        // genre here is the API's channel name, not the display title.
        if (StringUtils.isEmpty((CharSequence)genre)) {
            // An empty channel name only shows a toast; no task or dialog is started.
            Toast.makeText(this, getString(R.string.err_input_empty), Toast.LENGTH_SHORT)
                    .show();
        }
        else {
            // The callback captures index, so results land in the fragment that asked even if the
            // user has since switched tabs.
            final BookSearcher.ChannelSearchCallback clbk = new BookSearcher.ChannelSearchCallback() {
                @Override
                public void onResult(List<Book.BookAttribute> result, int page, String query) {
                    loadingDialog.hide();
                    fragments[index].setLoading(false);

                    boolean chRefreshed = false;

                    // A non-empty third argument is handled as error text and passed to onError.
                    if (!TextUtils.isEmpty(query)) {
                        onError(query);
                    }
                    else if (result == null || result.isEmpty()) {
                        Toast.makeText(getApplicationContext(), getString(R.string.empty_book_list),
                                Toast.LENGTH_SHORT).show();
                        // No books: the list is left as is and the refresh indicator stops.
                        fragments[index].stopRefreshing();
                    } else {
                        fragments[index].addBooks(result, page);
                        chRefreshed = true;
                        // Once the fragment reports no further pages, the refresh indicator is
                        // stopped after adding this page.
                        if (!fragments[index].canLoadMore()) {
                            fragments[index].stopRefreshing();
                        }
                    }

                    if (chRefreshed) {
                        fragments[index].refreshList();
                    }
                }

                @Override
                public void onError(String errInfo) {
                    loadingDialog.hide();
                    fragments[index].setLoading(true);

                    if (errInfo != null){
                        // "net" shows the generic network message, "cancelled" (such as a task
                        // cancelled by a newer load) shows nothing, and any other text is shown as
                        // given.
                        if (errInfo.equals("net")) {
                            Toast.makeText(getApplicationContext(), getString(R.string.err_net),
                                    Toast.LENGTH_SHORT).show();
                        }
                        else if (!errInfo.equals("cancelled")){
                            Toast.makeText(getApplicationContext(), errInfo, Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            } ;
            // Only one search runs at a time; an unfinished one is cancelled before the next
            // starts.
            if (!AppUtils.isTaskFinished(loadTask)){
                loadTask.cancel(true);
            }
            loadingDialog.show();

            // Requests 10 books for the fragment's current page; the index is passed through with
            // the request.
            loadTask = BookSearcher.searchChannel(genre, clbk, fragments[index].getPage(), 10, index);
        }
    }

    private void reloadFragment() {
        fragments[currentTab].refreshList();
    }

    /**
     * If the fragment already holds this title's results, the list is only redrawn and
     * currentChannel restored so a later onRefresh pages the right channel; otherwise a fresh
     * query runs.
     */
    private void onTabSelected(int position) {
        if (position != currentTab) {
            setCurrentTab(position);
            if (fragments[currentTab].getQuery() != null && fragments[currentTab].getQuery().equals(getTitleAt(currentTab))) {
                currentChannel = toApiChannel(getTitleAt(currentTab));
                reloadFragment();
            }
            else {
                queryChannel(getTitleAt(currentTab));
            }
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // The task is cancelled before the dialog is dismissed, so callbacks are not left running
        // against a destroyed screen.
        AppUtils.cancelTask(loadTask);
        loadingDialog.dismiss();
        super.onDestroy();
    }

    @Override
    public void onRefresh() {
        // advancePage returning false means there is no further page, so only the indicator is
        // stopped.
        if (fragments[currentTab].advancePage()){
            loadBooks(currentChannel, currentTab);
        }
        else {
            fragments[currentTab].stopRefreshing();
        }
    }


    public class MyPagerAdapter extends FragmentPagerAdapter {

        /**
         * Captured once when the adapter is built, so the page count stays fixed for its life.
         */
        private final String[] titles = showShareDialog() ;

        MyPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Titles of two characters or fewer get a fixed suffix appended; a tabType other than
            // 0 or 1 gives no title.
            return tabType == 0 ? (maleTitles[position].length() <=2 ? maleTitles[position]+"小说":maleTitles[position])
                    : tabType == 1 ? (femaleTitles[position].length() <= 2 ? femaleTitles[position]+"小说":femaleTitles[position]) : null;
        }

        @Override
        public int getCount() {
            return titles.length;
        }

        @Override
        public Fragment getItem(int position) {
            return fragments[position];
        }

    }
}
