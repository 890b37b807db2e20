/*
 * Searches for books by keyword, then looks up each found book across sites, and lists each book
 * with up to three site entries. search normalizes the query, drops a quick repeat of the same
 * query, records it in history and calls performSearch. performSearch cancels any earlier task,
 * shows a waiting dialog and starts BookSearcher.searchNovel. Its callback may put an extra entry
 * at the front, then runs searchMetaAcrossSites, whose result becomes a new BookResultAdapter.
 * lastQuery is shared with the adapter, which uses it to highlight matches in site titles.
 */
package com.bratalia.activity.searchall;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.bratalia.R;
import com.bratalia.control.BookSearcher;
import com.bratalia.control.BookshelfController;
import com.bratalia.control.SearchHistory;
import com.bratalia.dialog.WaitingDialog;
import com.bratalia.net.PageStatistics;
import com.bratalia.net.StringUtils;
import com.bratalia.modal.Book;
import com.utils.AppUtils;
import com.utils.TimeUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import qihoo.cn.searchtrans.SiteInfoResult;

public class SearchAllResultFragment extends Fragment {

    private final String tag = "SearchAllResultFragment";

    private FragmentActivity activity;

    private ListView resultList;

    private WaitingDialog loadingDialog;
    /**
     * Holds the task from the latest searchNovel call so the next search can cancel it.
     */
    private AsyncTask searchTask;

    private String currentQuery = "";
    /**
     * Written only after performSearch returns, so by the time async results arrive it equals the
     * query they were fetched for; bindSiteResult highlights this string.
     */
    private String lastQuery = "";

    /**
     * Stores the int from TimeUtils.currentTime() at the last accepted search, and the repeat
     * check compares against it.
     */
    private int lastSearchTime = 0;

    @Override
    public void onResume(){
        super.onResume();
        PageStatistics.onPageResume(activity);
    }

    @Override
    public void onPause(){
        super.onPause();
        PageStatistics.onPagePause(activity);
    }

    @Override
    public void onCreate(Bundle b){
        super.onCreate(b);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle b){
        activity = getActivity();
        View rootView = inflater.inflate(
                R.layout.fragment_search_result_listview, container,false);

        resultList = (ListView)rootView.findViewById(R.id.listView_book);
        loadingDialog = new WaitingDialog(activity);

        return rootView;
    }

    /**
     * The history entry and timestamp are written before performSearch runs its empty-input check,
     * so an empty normalized query is still added to history and becomes lastQuery.
     */
    public void search(String s){

        currentQuery = StringUtils.normalize(s);

        int now = TimeUtils.currentTime();
        // This compares the previous normalized query with the normalized argument. A match within 3
        // units of TimeUtils.currentTime() only shows a toast.
        if(lastQuery != null && lastQuery.equals(currentQuery) &&
                TimeUtils.currentTime() - lastSearchTime < 3){
            //重复搜索
            Toast.makeText(activity, getString(R.string.err_repeat_ops),
                    Toast.LENGTH_SHORT).show();
            return;
        }
        else{
            SearchHistory.getAllInstance().addHistory(currentQuery);
            lastSearchTime = now;
            performSearch(currentQuery);
            lastQuery = currentQuery;
        }
    }

    /**
     * Shows a toast and returns for empty input; otherwise it replaces any running search, hides
     * the old results behind the waiting dialog and starts a new search.
     */
    private void performSearch(String query){

        if(StringUtils.isEmpty(query)){
            Toast.makeText(activity, getString(R.string.err_input_empty),
                    Toast.LENGTH_SHORT).show();
            return;
        }

        BookSearcher.NovelSearchCallback callback =
                new BookSearcher.NovelSearchCallback() {

                    @Override
                    public void onResult(BookshelfController.BookshelfItem disableChannels,
                           boolean aggregationEnabled, final List<Book.BookMeta> bookMetas,
                           int keyType, BookSearcher.NovelSearchResult.YuewenInfo yuewenInfo,
                           String errMsg) {
                        // Results can arrive after the fragment is detached, and getString or the
                        // toasts below would then fail, so those results are dropped.
                        if(!isAdded()){
                            return;
                        }

                        boolean success = false;

                        // An error message routes to this callback's own onError, which hides the
                        // dialog and shows a toast; success stays false, so no site lookup
                        // happens.
                        if(!TextUtils.isEmpty(errMsg)){
                            onError(errMsg);
                        }
                        else if(bookMetas != null &&
                                yuewenInfo != null && yuewenInfo.isValid()){
                            // Inserting at index 0 makes the extra entry the first row in the
                            // results.
                            bookMetas.add(0, yuewenInfo.toBookMeta());
                            success = true;
                        }
                        else if(bookMetas != null && !bookMetas.isEmpty()){
                            success = true;
                        }
                        else{
                            // No error, no valid extra entry and no books: the dialog is hidden
                            // here because this path never reaches the site lookup that would hide
                            // it.
                            loadingDialog.hide();
                            Toast.makeText(activity, getString(R.string.empty_book_list),
                                    Toast.LENGTH_SHORT).show();
                            return;
                        }

                        if(success){

                            BookSearcher.searchMetaAcrossSites(activity, bookMetas,
                                    new BookSearcher.MetaSearchCallback() {

                                        @Override
                                        public void onResult(final BookSearcher.MetaSearchResult results) {

                                            // The list and adapter are touched only inside
                                            // runOnUiThread, because this callback may not run on
                                            // the main thread.
                                            loadingDialog.hide();

                                            activity.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // Each completed search installs a new adapter
                                                    // rather than updating the old one, so the list
                                                    // always shows only the latest result set.
                                                    resultList.setAdapter(new BookResultAdapter(results));

                                                    resultList.setVisibility(View.VISIBLE);
                                                }
                                            });
                                        }

                                        @Override
                                        public void onError(final String errMsg) {

                                            loadingDialog.hide();

                                            activity.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    if(isAdded()){
                                                        Toast.makeText(activity,
                                                                getString(R.string.err_net),
                                                                Toast.LENGTH_SHORT).show();
                                                    }

                                                }
                                            });
                                        }
                                    });
                        }
                    }

                    @Override
                    public void onError(String errMsg) {
                        if(!isAdded()){
                            return;
                        }

                        loadingDialog.hide();

                        // "net" maps to the generic network-error string, "cancelled" is shown
                        // nowhere, and any other text is shown as is; a null message only hides
                        // the dialog.
                        if(errMsg != null){
                            if(errMsg.equals("net")){
                                Toast.makeText(activity, getString(R.string.err_net),
                                        Toast.LENGTH_SHORT).show();
                            }
                            else if(!errMsg.equals("cancelled")){
                                Toast.makeText(activity, errMsg,
                                        Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                };

        // The previous task is cancelled only when AppUtils reports it as not finished, so a new
        // search replaces any search still running.
        if(!AppUtils.isTaskFinished(searchTask)){
            searchTask.cancel(true);
        }

        loadingDialog.show();
        resultList.setVisibility(View.GONE);
        searchTask = BookSearcher.searchNovel(query, callback, 0,
                5, 0);
    }

    /**
     * books and siteResults are read at the same position, so each book's site list must sit at
     * that book's index in siteResults.
     */
    class BookResultAdapter extends BaseAdapter{

        BookSearcher.MetaSearchResult results;

        public BookResultAdapter(BookSearcher.MetaSearchResult results){
            this.results = results;
        }
        @Override
        public int getCount(){
            return results.books.size();
        }

        /**
         * Returns the position itself, not the book; callers wanting the BookMeta must read
         * results.books.
         */
        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            final Book.BookMeta meta = results.books.get(position);
            final ArrayList<SiteInfoResult> siteResult = results.siteResults.get(position);

            BookViewHolder holder;
            // A standard holder pattern: the view lookups run once per inflated row and are reused
            // through the view's tag.
            View view = convertView;
            if (view == null) {
                view = LayoutInflater.from(getActivity()).inflate(R.layout.listview_item_search_all, parent, false);
                holder = new BookViewHolder(view);
                view.setTag(holder);
            } else {
                holder = (BookViewHolder) view.getTag();
            }
            holder.nameView.setText(meta.name);
            holder.authorView.setText(" | " + meta.author);

            bindItem(meta, siteResult, holder);
            // "More" hands the book and its full site list to the host, so this button requires
            // the host to be a SearchAllActivity.
            holder.moreButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((SearchAllActivity)activity).showBdResults(meta, siteResult);
                }
            });

            return view;
        }

        /**
         * All three site slots are hidden first because a recycled row may still show slots from
         * an earlier book; bindSiteResult shows only the slots it fills.
         */
        private void   bindItem(Book.BookMeta meta, ArrayList<SiteInfoResult> siteResult, BookViewHolder holder){
            holder.site1Layout.setVisibility(View.GONE);
            holder.site2Layout.setVisibility(View.GONE);
            holder.site3Layout.setVisibility(View.GONE);
            try {
                // The sort works in place on the list held by results, so the new order persists
                // for later binds. Blocked hosts score 0 and others 1, which puts blocked hosts
                // first: compare(unblocked, blocked) gives 1 - 0 = 1. Collections.sort is stable,
                // so equal entries keep their order.
                Collections.sort(siteResult, new Comparator() {
                    @Override
                    public int compare(Object o, Object t1) {
                        return compareSiteResults((SiteInfoResult) o, (SiteInfoResult) t1);
                    }
                    public int compareSiteResults(SiteInfoResult ras, SiteInfoResult rbs) {
                        boolean as = ras.isHostBlocked();
                        boolean bs = rbs.isHostBlocked();
                        return (as ? 0 : 1) - (bs ? 0 : 1);
                    }
                });
                // With fewer than three entries, get throws IndexOutOfBoundsException; the empty
                // catch stops at that point. For example, with two entries slots one and two are
                // shown and slot three stays hidden.
                bindSiteResult(siteResult.get(0), holder.siteName1, holder.siteDesc1, meta);
                bindSiteResult(siteResult.get(1), holder.siteName2, holder.siteDesc2, meta);
                bindSiteResult(siteResult.get(2), holder.siteName3, holder.siteDesc3, meta);
            } catch (Exception e) {
            }
        }

        /**
         * Makes the slot's parent row visible and clickable, then fills in the title and host.
         * Every visual property is set on both branches so a recycled slot holds nothing from its
         * previous site.
         */
        private void bindSiteResult(final SiteInfoResult site, TextView siteName, TextView siteDesc, final Book.BookMeta meta) {
            ((View)siteName.getParent()).setVisibility(View.VISIBLE);
            ((View)siteName.getParent()).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SearchAllWebViewActivity.launchBookPage(activity,site.jumpUrl,site.host, meta);
                }
            });
            // Each returned index is used as the start of a match that is lastQuery.length()
            // characters long. For example, index 3 with a two-character query colors characters 3
            // and 4.
            ArrayList<Integer> indexes = StringUtils.indexesOf(site.title, lastQuery);
            if (indexes.isEmpty()) {
                siteName.setText(site.title);
            } else {
                SpannableStringBuilder sb = new SpannableStringBuilder(site.title);
                for (int i = 0; i < indexes.size(); i++) {
                    int start = indexes.get(i);
                    sb.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.bd_red)),
                            start, start + lastQuery.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                }
                siteName.setText(sb);
            }
            // Blocked hosts get an end drawable; the else branch clears it so a recycled slot does
            // not keep the icon.
            if (site.isHostBlocked()) {
                siteDesc.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.ic_shuidi_blue), null);
            } else {
                siteDesc.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            }
            siteDesc.setText(site.host);
        }


        /**
         * Holds the name and author views, the "more" button, and three parallel site slots
         * (layout, name, description), numbered one to three to match bindItem's order.
         */
        private class BookViewHolder {
            TextView nameView;
            TextView authorView;
            LinearLayout moreButton;
            LinearLayout site1Layout, site2Layout, site3Layout;
            TextView siteName1, siteName2, siteName3;
            TextView siteDesc1, siteDesc2, siteDesc3;

            public BookViewHolder(View view) {
                nameView = (TextView) view.findViewById(R.id.textview_book_name);
                authorView = (TextView) view.findViewById(R.id.textview_book_author);
                moreButton = (LinearLayout) view.findViewById(R.id.tv_more);
                site1Layout = (LinearLayout) view.findViewById(R.id.item_ll_1);
                site2Layout = (LinearLayout) view.findViewById(R.id.item_ll_2);
                site3Layout = (LinearLayout) view.findViewById(R.id.item_ll_3);
                siteName1 = (TextView) view.findViewById(R.id.item_name_1);
                siteName2 = (TextView) view.findViewById(R.id.item_name_2);
                siteName3 = (TextView) view.findViewById(R.id.item_name_3);
                siteDesc1 = (TextView) view.findViewById(R.id.item_desc_1);
                siteDesc2 = (TextView) view.findViewById(R.id.item_desc_2);
                siteDesc3 = (TextView) view.findViewById(R.id.item_desc_3);
            }
        }
    }
}
