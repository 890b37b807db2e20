/*
 * Runs book searches in three paged lists, one per tab (name, author, tag), each a
 * SearchResultListViewFragment kept at its tab index. performSearch records the normalized keyword
 * in SearchHistory under the current tab, binds the query to that tab's list and calls
 * requestBooks. requestBooks cancels any running search and starts BookSearcher.searchNovel with a
 * callback that fills the list of the tab the request came from. Switching pages either redraws
 * results already held for the keyword or searches again, and pull-to-refresh loads the next page.
 * The first side info found after a name-tab search becomes a tappable tip on page 0.
 */
package com.bratalia.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.Toast;

import com.bratalia.R;
import com.bratalia.activity.searchall.SearchAllActivity;
import com.bratalia.control.BookSearcher;
import com.bratalia.control.BookshelfController;
import com.bratalia.control.SearchHistory;
import com.bratalia.dialog.WaitingDialog;
import com.bratalia.modal.Book;
import com.bratalia.net.PageStatistics;
import com.bratalia.net.StringUtils;
import com.bratalia.widget.TabIndicator;
import com.bratalia.widget.UpdateListView;
import com.utils.AppUtils;
import com.utils.DebugUtils;
import com.utils.TimeUtils;

import java.util.ArrayList;
import java.util.List;

public class SearchResultFragment extends Fragment implements UpdateListView.OnRefreshListener {
    private FragmentActivity activity;
    private LayoutInflater inflater;
    /**
     * Index of the visible tab and of the list that searches and refreshes act on. Only
     * setCurrentTab changes it, and only within 0 to 2.
     */
    private int currentTab = 0;
    private SearchResultListViewFragment[] listFragments;
    private TabIndicator tabIndicator;
    private ViewPager viewPager;
    /**
     * Normalized form of the last query given to performSearch. Tab switches and load-more
     * requests search for it.
     */
    private String keyword = "";
    /**
     * Value of TimeUtils.now() at the last accepted search, used by the repeat check in
     * performSearch.
     */
    private int lastSearchTime = 0;
    private AsyncTask searchTask;
    private WaitingDialog loadingDialog;
    private View tipView;
    /**
     * The callback sets it only while it is null, and performSearch clears it only for a name-tab
     * search.
     */
    private BookSearcher.NovelSearchResult.YuewenInfo lastSearchInfo;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.inflater = inflater;
        activity = getActivity();

        // Fragments from getChildFragmentManager().getFragments() whose getTag() parses to 0, 1 or
        // 2 (name, author, tag) are reused at that index. Other fragments are ignored, and any
        // empty slot gets a new instance.
        listFragments = new SearchResultListViewFragment[3];
        if (getChildFragmentManager() != null && getChildFragmentManager().getFragments() != null) {
            for (final Fragment fragment : getChildFragmentManager().getFragments()) {
                if (fragment instanceof SearchResultListViewFragment) {
                    final int portNum = AppUtils.parsePort(fragment.getTag());
                    if (portNum >= 0 && portNum <= 2) {
                        listFragments[portNum] = (SearchResultListViewFragment) fragment;
                    }
                }
            }
            for (int i = 0; i < 3; i++) {
                if (listFragments[i] == null) {
                    listFragments[i] = new SearchResultListViewFragment();
                }
            }
        } else {
            listFragments[0] = new SearchResultListViewFragment();
            listFragments[1] = new SearchResultListViewFragment();
            listFragments[2] = new SearchResultListViewFragment();
        }
        // All pages report pull-to-refresh here, and onRefresh always loads for the current tab.
        listFragments[0].setRefreshListener(this);
        listFragments[1].setRefreshListener(this);
        listFragments[2].setRefreshListener(this);

        final View view = inflater.inflate(R.layout.fragment_search_result, container,
                false);
        // A single dialog serves every request: it is shown before each search, hidden by onResult
        // or onError and dismissed in onDestroy.
        loadingDialog = new WaitingDialog(activity);
        return view;
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final ArrayList<TabIndicator.TabItem> titles = new ArrayList<TabIndicator.TabItem>();
        // Titles are added in index order, matching listFragments.
        titles.add(new TabIndicator.TabItem(getString(R.string.book_name), 0));
        titles.add(new TabIndicator.TabItem(getString(R.string.author), 0));
        titles.add(new TabIndicator.TabItem(getString(R.string.tag), 0));
        tabIndicator = (TabIndicator) view.findViewById(R.id.tabindicator);
        viewPager = (ViewPager) view.findViewById(R.id.viewpager);
        tabIndicator.setViewPager(viewPager);
        tabIndicator.setTitle(titles);
        viewPager.setAdapter(new FragmentPagerAdapter(getChildFragmentManager()) {

            @Override
            public int getCount() {
                return listFragments.length;
            }

            @Override
            public Fragment getItem(int position) {
                return listFragments[position];
            }
        });
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int position, float positionOffset,
                    int positionOffsetPixels) {
                tabIndicator.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }

            @Override
            public void onPageSelected(int position) {
                // selectTab runs before the indicator update and may start a new search for this
                // tab.
                selectTab(position);
                tabIndicator.onPageSelected(position);
                // The tip belongs to name searches, so it appears only on page 0 and is hidden on
                // the other pages.
                if (position == 0 && lastSearchInfo != null) {
                    showSearchTip(view, lastSearchInfo);
                } else {
                    hideSearchTip();
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                tabIndicator.onPageScrollStateChanged(state);
            }
        });
        // Moves the pager to currentTab, which is 0 for a new fragment.
        viewPager.setCurrentItem(currentTab);
    }

    private void hideSearchTip() {
        // Does nothing until the stub has been inflated.
        if (tipView != null && tipView.getVisibility() == View.VISIBLE) {
            tipView.setVisibility(View.GONE);
        }
    }

    private void showSearchTip(final View view, final BookSearcher.NovelSearchResult.YuewenInfo info) {
        // A ViewStub can be inflated only once, so the inflated view is cached in tipView and
        // later calls only make it visible again.
        if (tipView == null) {
            final ViewStub stub = (ViewStub) view.findViewById(R.id.stub_search_tip);
            tipView = stub.inflate();
        } else if (tipView.getVisibility() == View.GONE) {
            tipView.setVisibility(View.VISIBLE);
        }
        // The listener is replaced on each call, so a tap opens SearchAllActivity with the latest
        // info as the "search_book" extra.
        tipView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View clicked) {
                if (info != null) {
                    final Intent intent = new Intent(activity, SearchAllActivity.class);
                    intent.putExtra("search_book", info.toBookMeta());
                    activity.startActivity(intent);
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        // The running search is cancelled and the dialog dismissed before teardown; any callback
        // that still arrives is dropped by its isAdded check.
        if (!AppUtils.isTaskFinished(searchTask)) {
            searchTask.cancel(true);
        }
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
        super.onDestroy();
    }

    private void refreshList() {
        // Only the visible tab's list is redrawn, even when the result that triggered this was for
        // another tab.
        listFragments[currentTab].refreshAdapter();
    }

    private void selectTab(int tab) {
        // Nothing happens for the tab that is already current. setCurrentTab updates currentTab
        // first, so the calls below act on the new tab's list.
        if (tab != currentTab) {
            setCurrentTab(tab);
            // getQuery holds the raw query from performSearch while keyword is normalized, so any
            // query that normalization changes fails this test and is searched again.
            if (listFragments[currentTab].getQuery() != null
                    && listFragments[currentTab].getQuery().equals(keyword)) {
                refreshList();
            } else {
                performSearch(keyword);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        PageStatistics.onPageStart(activity);
    }

    @Override
    public void onPause() {
        super.onPause();
        PageStatistics.onPageEnd(activity);
    }

    public void performSearch(String query) {
        // keyword, the normalized form, goes to history and to the request; the repeat check and
        // setQuery below use the raw query.
        keyword = StringUtils.normalize(query);
        final int now = TimeUtils.now();

        // A repeat is the same raw query on the current tab less than 3 TimeUtils units after the
        // last accepted search. For example, last at 100 and now at 102 gives 2 < 3, so only a
        // toast is shown.
        if (listFragments[currentTab].getQuery() != null
                && listFragments[currentTab].getQuery().equals(query)
                && TimeUtils.now() - lastSearchTime < 3) {
            // two queries happened too fast
            DebugUtils.Logger.debug("SearchResult", "repeated query!");
            Toast.makeText(activity, getString(R.string.err_repeat_ops),
                    Toast.LENGTH_SHORT).show();
            return;
        }

        // The history entry is typed by the tab index, 0, 1 or 2.
        SearchHistory.getInstance().addHistory(keyword, currentTab);

        lastSearchTime = now;
        // The list is bound to the new query before requestBooks reads its offset.
        listFragments[currentTab].setQuery(query);
        listFragments[currentTab].refreshAdapter();

        // Only a name-tab search clears lastSearchInfo, which lets the next result set the tip
        // again.
        if (currentTab == 0) {
            lastSearchInfo = null;
        }
        requestBooks(keyword, currentTab);
    }

    @Override
    public void onRefresh() {
        // tryLoadMore decides whether another page is wanted. If it is not, the refresh indicator
        // stops and nothing is requested.
        if (listFragments[currentTab].tryLoadMore()) {
            requestBooks(keyword, currentTab);
        } else {
            listFragments[currentTab].stopRefresh();
        }
    }

    private void requestBooks(String query, final int tab) {
        // An empty query shows a toast and sends no request, leaving any running search as it is.
        if (StringUtils.isEmpty((CharSequence) query)) {
            Toast.makeText(activity, getString(R.string.err_input_empty), Toast.LENGTH_SHORT)
                    .show();
        } else {
            BookSearcher.NovelSearchCallback callback = new BookSearcher.NovelSearchCallback() {

                @Override
                public void onResult(BookshelfController.BookshelfItem headBook, boolean hasChapters,
                        List<Book.BookMeta> list, int total,
                        BookSearcher.NovelSearchResult.YuewenInfo info, String errMsg) {
                    // When isAdded() is false the result is dropped, leaving the dialog and list
                    // untouched.
                    if (!isAdded()) {
                        return;
                    }
                    loadingDialog.hide();
                    // The head is hidden first and shown again only when the list comes back
                    // empty.
                    listFragments[tab].setHeadVisibility(View.GONE);
                    listFragments[tab].setRefreshing(false);
                    boolean updateNeeded = false;

                    // The head book goes to the tab the request was for, which can differ from
                    // currentTab by the time the result arrives.
                    if (headBook != null) {
                        listFragments[tab].setHeadSource(headBook, hasChapters);
                        updateNeeded = true;
                    }
                    // Only the first non-null info after a clear is kept, because a null info
                    // leaves the field null. Later results from any tab leave it unchanged.
                    if (lastSearchInfo == null) {
                        lastSearchInfo = info;
                        if (info != null) {
                            // The tip is shown only when the pager is on the first page. getView()
                            // supplies the view searched for the stub.
                            if (viewPager.getCurrentItem() == 0) {
                                showSearchTip(getView(), info);
                            }
                        } else {
                            // A null info hides the tip only while both the pager and currentTab
                            // are on the name tab.
                            if (viewPager.getCurrentItem() == 0 && currentTab == 0) {
                                hideSearchTip();
                            }
                        }
                    }
                    if (!TextUtils.isEmpty(errMsg)) {
                        // the list is still refreshed when a head book arrived
                        onError(errMsg);
                    } else {
                        // A null or empty page returns early, so refreshList below is not reached
                        // on this path even when a head book was set.
                        if (list == null || list.isEmpty()) {
                            Toast.makeText(activity, getString(R.string.empty_book_list),
                                    Toast.LENGTH_SHORT).show();
                            listFragments[tab].setHeadVisibility(View.VISIBLE);
                            listFragments[tab].stopRefresh();
                            return;
                        } else {
                            listFragments[tab].addBooks(list, total);
                            // Once hasMoreResults turns false, the tab stops its refresh
                            // indicator.
                            if (!listFragments[tab].hasMoreResults()) {
                                listFragments[tab].stopRefresh();
                            }
                            updateNeeded = true;
                        }
                    }
                    if (updateNeeded) {
                        refreshList();
                    }
                }

                @Override
                public void onError(String errMsg) {
                    if (!isAdded()) {
                        return;
                    }
                    loadingDialog.hide();
                    listFragments[tab].setRefreshing(true);
                    if (errMsg != null) {
                        // "net" maps to R.string.err_net, "cancelled" shows nothing, and any other
                        // text is shown as it is; a null message shows no toast.
                        if (errMsg.equals("net")) {
                            Toast.makeText(activity, getString(R.string.err_net),
                                    Toast.LENGTH_SHORT).show();
                        } else if (!errMsg.equals("cancelled")) {
                            Toast.makeText(activity, errMsg, Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            };
            // Only one search runs at a time: an unfinished earlier task is cancelled before the
            // new one starts.
            if (!AppUtils.isTaskFinished(searchTask)) {
                searchTask.cancel(true);
            }
            loadingDialog.show();
            // The offset comes from the current list, so onRefresh fetches the next page of 10
            // after the books already added; searchNovel counts pages from 0.
            searchTask = BookSearcher.searchNovel(query, callback,
                    listFragments[currentTab].getOffset() / 10, 10,
                    tab);
        }
    }

    public int getCurrentTab() {
        return currentTab;
    }

    public void setCurrentTab(int currentTab) {
        // Out-of-range or unchanged values are ignored; otherwise the pager is moved to match.
        if (currentTab >= 0 && currentTab <= 2 && currentTab != this.currentTab) {
            this.currentTab = currentTab;
            viewPager.setCurrentItem(this.currentTab);
        }
    }

}
