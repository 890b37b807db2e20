/*
 * Shows suggestions for the text the user is typing, fetched asynchronously for each keyword. Two
 * suggestion lists form a double buffer: the adapter always shows suggestions[activeIndex], and
 * SuggestLoadCallback fills the other list and switches activeIndex to it only when it received
 * items. onInputChanged normalizes the input, clears the shown list when the keyword no longer
 * extends the last one, records lastKeyword and starts a request. Tapping a row either opens the
 * book directly or passes the word to the host SearchActivity or SearchAllActivity.
 */
package com.bratalia.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bratalia.R;
import com.bratalia.activity.searchall.SearchAllActivity;
import com.bratalia.control.ContentCache;
import com.bratalia.control.SearchHistory;
import com.bratalia.net.PageStatistics;
import com.bratalia.net.StringUtils;
import com.utils.AppUtils;
import com.utils.config.UrlConfigManager;

import java.util.ArrayList;

public class SearchSuggestFragment extends Fragment
        implements AdapterView.OnItemClickListener {
    private ListView listView;

    /**
     * Left package-private so SuggestLoadCallback can write into these buffers and switch
     * activeIndex.
     */
    ArrayList<Suggestion>[] suggestions;
    /**
     * Two request slots used in turn through counter.
     */
    private AsyncTask[] tasks;           //box for tasks

    int activeIndex;
    /**
     * Last non-empty normalized keyword that was requested; the callback discards responses whose
     * keyword it no longer contains.
     */
    String lastKeyword;
    /**
     * While false, onInputChanged still clears stale results but starts no request. onItemClick
     * turns it off around its calls to the host.
     */
    private boolean enabled;

    FragmentActivity host;
    private int counter;
    private LayoutInflater inflater;

    private static int bookIconRes = R.drawable.ic_search_book;
    private static int authorIconRes = R.drawable.ic_search_author;
    private ForegroundColorSpan highlightSpan = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both buffers and the task slots are created here, so onInputChanged must not run before
        // onCreate.
        tasks = new AsyncTask[2];

        suggestions = new ArrayList[2];
        suggestions[0] = new ArrayList<Suggestion>();
        suggestions[1] = new ArrayList<Suggestion>();

        activeIndex = 0;
        counter = 0;
        highlightSpan = new ForegroundColorSpan(getResources().getColor(R.color.orange));

        host = getActivity();
        enabled = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                  ViewGroup container, Bundle savedInstanceState) {

        this.inflater = inflater;

        View view = inflater.inflate(R.layout.fragment_search_suggest, container, false);
        listView = (ListView) view.findViewById(R.id.listview_suggest);

        SuggestAdapter adapter = new SuggestAdapter();
        listView.setAdapter(adapter);
        bindListener();

        return view;
    }

    private void bindListener() {
        listView.setOnItemClickListener(this);
    }

    final void notifyChanged() {
        // Needs onCreateView to have run, since listView is dereferenced directly.
        BaseAdapter adapter = (BaseAdapter) listView.getAdapter();
        adapter.notifyDataSetChanged();
    }

    public void onInputChanged(String keyword, int source) {

        keyword = StringUtils.normalize(keyword);

        if (lastKeyword != null) {
            // Example: with lastKeyword "harr", input "har" clears the shown list, while "harry"
            // keeps it until new results arrive.
            if (!keyword.contains(lastKeyword)) {
                suggestions[activeIndex].clear();
                notifyChanged();
            }
        }

        // Empty input, or input while disabled, leaves lastKeyword unchanged and sends nothing.
        if (!StringUtils.isEmpty((CharSequence) keyword) && enabled) {
            lastKeyword = keyword;
            requestSuggestions(keyword);
        }

    }

    /**
     * Requests alternate over the two task slots; a request still running in the reused slot is
     * cancelled. The callback fills the inactive buffer.
     */
    private void requestSuggestions(String keyword) {
        SuggestLoadCallback callback = new SuggestLoadCallback();
        callback.fragment = this;
        callback.keyword = keyword;
        // Alternates 0, 1, 0, and so on, so each request reuses the slot used two requests
        // earlier.
        counter = (counter + 1) % tasks.length;
        if (!AppUtils.isTaskFinished(tasks[counter])) {
            tasks[counter].cancel(true);
        }
        // Builds the URL from the SEARCH_SUGGEST_URL template with the encoded keyword and keeps
        // the returned task so it can be cancelled later.
        tasks[counter] = ContentCache.getInstance().asyncGet(UrlConfigManager.getInstance()
                .formatUrl("SEARCH_SUGGEST_URL", StringUtils.encode(keyword)), callback, 300);
    }

    /**
     * Index of the buffer that is not shown, which the callback fills.
     */
    final int nextIndex() {
        return (activeIndex + 1) % 2;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * A missing category counts as a name search.
     */
    private boolean isNameType(String category) {
        return category == null || category.equals("name");
    }

    @Override
    public void onResume() {
        super.onResume();
        PageStatistics.onPageResume(host);
    }

    @Override
    public void onPause() {
        super.onPause();
        PageStatistics.onPagePause(host);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // Bounds-checked against the shown buffer, which may have changed since the row was drawn.
        if (suggestions[activeIndex].size() > position) {
            Suggestion suggestion = suggestions[activeIndex].get(position);

            setEnabled(false);

            // Direct suggestions open the intro page with source "search-direct". Otherwise the
            // history stores the normalized word while the host receives the raw word; type is 0
            // for names and 1 for other categories, and SearchAllActivity always gets 0.
            if (suggestion.direct) {
                BookIntroPage.launch(host, suggestion.id, "search-direct");
            } else if (host instanceof SearchActivity) {
                int type = isNameType(suggestion.category) ? 0 : 1;
                SearchHistory.getInstance().addHistory(StringUtils.normalize(suggestion.word), type, true);
                ((SearchActivity) host).startSearch(suggestion.word, type);
            } else if (host instanceof SearchAllActivity) {
                SearchHistory.getInstance().addHistory(StringUtils.normalize(suggestion.word), 0, true);
                ((SearchAllActivity) host).onSuggestionSelected(suggestion.word, 0);
            }
            setEnabled(true);

        }
    }

    class Suggestion {
        String word = null;
        String id = null;
        String category = null;
        boolean direct = false;
    }

    private class SuggestAdapter extends BaseAdapter {


        /**
         * Maps "author" to 1, "tag" to 2 and anything else, null included, to 0, then asks
         * SearchActivity for that icon.
         */
        private int iconForCategory(String category) {

            int type = 0;
            if ("author".equals(category)) {
                type = 1;
            } else if ("tag".equals(category)) {
                type = 2;
            }
            return SearchActivity.iconForType(type);
        }

        @Override
        public int getCount() {
            return suggestions[activeIndex].size();
        }

        @Override
        public Object getItem(int position) {
            return getSuggestion(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            Suggestion suggestion = getSuggestion(position);

            View view;

            SuggestHolder holder;

            if (convertView == null) {
                view = inflater.inflate(R.layout.listview_item_search_suggest, parent, false);

                holder = new SuggestHolder();
                holder.textView = (TextView) view.findViewById(R.id.suggest_text);
                holder.iconView = (ImageView) view.findViewById(R.id.suggest_icon_left);
                holder.directButton = view.findViewById(R.id.imgview_read_direct);
                holder.addButton = view.findViewById(R.id.imgview_add);
                view.setTag(holder);
            } else {
                view = convertView;
                holder = (SuggestHolder) view.getTag();
            }

            //hide direct button
            holder.directButton.setVisibility(View.INVISIBLE);

            // The first headLength characters of the word are colored with highlightSpan; zero
            // means plain text.
            int headLength = StringUtils.matchedPrefixLength(suggestion.word, lastKeyword);

            if (headLength == 0) {
                holder.textView.setText(suggestion.word);
            } else {

                if (headLength == lastKeyword.length()
                        && (headLength == suggestion.word.length())
                        && isNameType(suggestion.category)
                        && (suggestion.id != null)) {
                }

                SpannableStringBuilder sb = new SpannableStringBuilder(suggestion.word);
                sb.setSpan(highlightSpan, 0, headLength, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

                holder.textView.setText(sb);
            }
            holder.iconView.setImageResource(iconForCategory(suggestion.category));
            // Copied into a final local so the listener can use it; the add button puts this word
            // into the host's input field.
            final String content = suggestion.word;

            holder.addButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (host instanceof SearchActivity) {
                        ((SearchActivity) host).setSearchText(content);
                    } else if (host instanceof SearchAllActivity) {
                        ((SearchAllActivity) host).setKeyword(content);
                    }
                }
            });


            return view;
        }

        class SuggestHolder {
            TextView textView;
            ImageView iconView;
            View directButton;
            View addButton;
        }

        /**
         * Reads the shown buffer; the position must be below its size.
         */
        public Suggestion getSuggestion(int position) {
            Suggestion suggestion = suggestions[activeIndex].get(position);
            return suggestion;
        }
    }


}
