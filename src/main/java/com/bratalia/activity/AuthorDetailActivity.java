/*
 * Shows an author's page: the header data arrives as intent extras written by launch, and the
 * author's books are fetched by URL and listed below. The list adapter keeps position 0 for a
 * header row built from those extras and shifts every book down by one, so clicks and item lookups
 * must use the shifted index. The fetch goes through ContentCache, clears and refills the shared
 * books list, and then notifies the adapter.
 */
package com.bratalia.activity;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.bratalia.R;
import com.bratalia.control.ContentCache;
import com.bratalia.dialog.WaitingDialog;
import com.bratalia.modal.TopListBookInfo;
import com.bratalia.net.ImageOptions;
import com.bratalia.view.TopListAdapter;
import com.bratalia.widget.ExpandableTextView;
import com.utils.AppUtils;
import com.utils.ImageLoader;
import com.utils.config.UrlConfigManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AuthorDetailActivity extends BaseActivity implements AdapterView.OnItemClickListener {
    private String head;
    private String authorName;
    private String realName;
    private String masterpiece;
    private String description;
    private WaitingDialog authorInfo = null;
    private ArrayList<TopListBookInfo> books;
    private AsyncTask loadTask;
    private AuthorBooksAdapter adapter;
    private ListView listView;
    private ImageView headImage;
    private TextView authorNameView;
    private TextView realNameView;
    private TextView masterpieceView;
    private ExpandableTextView descriptionView;
    private TextView expandView;

    /**
     * The extra keys written here must match the ones onCreate reads.
     */
    public static void launch(Context context, String head, String author, String authorReal, String masterpiece, String description){
        Intent intent = new Intent(context, AuthorDetailActivity.class);
        intent.putExtra("head",head);
        intent.putExtra("name",author);
        intent.putExtra("realName",authorReal);
        intent.putExtra("masterpiece",masterpiece);
        intent.putExtra("desc",description);
        context.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Intent intent = getIntent();
        head = intent.getStringExtra("head");
        authorName = intent.getStringExtra("name");
        realName = intent.getStringExtra("realName");
        masterpiece = intent.getStringExtra("masterpiece");
        description = intent.getStringExtra("desc");
        setContentView(R.layout.activity_author_detail);
        listView = (ListView)findViewById(R.id.listview_books);
        books = new ArrayList<TopListBookInfo>();
        adapter = new AuthorBooksAdapter(this, books);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        // Runs after the adapter is attached, because its callback clears and refills the books
        // list that the adapter shows.
        initMaskView();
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
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Shows the loading state, cancels any earlier unfinished fetch, and then asks ContentCache
     * for the book list URL built from authorName.
     */
    private void initMaskView(){
        showLoading();
        if (!AppUtils.isTaskFinished(loadTask)) {
            AppUtils.cancelTask(loadTask);
        }
        String url = UrlConfigManager.getInstance().formatUrl("AUTHOR_BOOKS_URL", authorName);
        loadTask = ContentCache.getInstance().asyncGet(url, new ContentCache.StringLoadCallback() {
            @Override
            public void onSuccess(String content) {
                hideLoading();
                try {
                    JSONObject json = new JSONObject(content);
                    // data is read before errno is checked, so a reply without it throws
                    // JSONException, which is only printed and leaves the list unchanged.
                    JSONArray data = json.getJSONArray("data");
                    if (json.getInt("errno") != 0) {
                        showToastRes(R.string.err_busy);
                    } else {
                        // Old entries are cleared, so a repeated load replaces the list instead of
                        // appending to it.
                        books.clear();
                        for(int i = 0; i < data.length(); i++) {
                            TopListBookInfo bookInfo = new TopListBookInfo();
                            bookInfo.loadJson(data.getJSONObject(i));
                            books.add(bookInfo);
                        }
                        adapter.notifyDataSetChanged();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(String message) {
                hideLoading();
                showToastRes(R.string.err_net);
            }
        }, 86400);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // id equals the list position (see getItemId), and position 0 is the header, so only ids
        // from 1 up are books; for example, tapping the first book gives id 1, and getItem(1)
        // returns books[0].
        if (id >= 1){
            BookIntroPage.launch(this,((TopListBookInfo)adapter.getItem((int)id)).id,"authordetail");
        }
    }

    /**
     * Wraps TopListAdapter with one extra row at the top: the count grows by one, and book lookups
     * shift down by one.
     */
    class AuthorBooksAdapter extends TopListAdapter {


        public AuthorBooksAdapter(Context context, List<TopListBookInfo> bookInfos){
            super(context, bookInfos);
        }

        @Override
        public long getItemId(int position){
            return position;
        }

        @Override
        public Object getItem(int position) {
            // Position 1 maps to the first book; position 0 is the header and has no book.
            return super.getItem(position - 1);
        }

        @Override
        public int getCount() {
            return super.getCount() + 1;
        }

        @Override
        public View getView(int i, View view, final ViewGroup parent){
            // The header is built only when no recycled view is passed in; because it has its own
            // view type, a recycled header view already holds the bound data.
            if (i == 0){
                if (view == null){
                    LinearLayout layout = (LinearLayout) LayoutInflater.from(AuthorDetailActivity.this).inflate(R.layout.listview_headview_author, parent,false);
                    headImage = (ImageView)layout.findViewById(R.id.img_view_head);
                    authorNameView = (TextView)layout.findViewById(R.id.text_view_author_name);
                    realNameView = (TextView) layout.findViewById(R.id.text_view_author_real_name);
                    masterpieceView = (TextView)layout.findViewById(R.id.text_view_masterpiece);
                    descriptionView = (ExpandableTextView)layout.findViewById(R.id.textview_book_description);
                    expandView = (TextView) layout.findViewById(R.id.expand_collapse_view);

                    ImageLoader.getInstance().displayImage(head, headImage, ImageOptions.headOptions);
                    authorNameView.setText(authorName);
                    realNameView.setText(realName);
                    masterpieceView.setText(masterpiece);
                    descriptionView.setText(description);
                    descriptionView.setOnStateChangeListener(new ExpandableTextView.OnStateChangeListener() {
                        @Override
                        public void onExpandStateChanged(boolean expand) {
                            if (expand) {
                                expandView.setText(getString(R.string.more_desc));
                            } else {
                                expandView.setText(getString(R.string.close_desc));
                            }
                        }
                    });

                    layout.setBackgroundResource(R.color.white);

                    view = layout;
                }
            }else{
                view = super.getView(i, view, parent);
            }
            return view;
        }

        @Override
        public int getViewTypeCount()
        {
            // Two view types keep recycled header and book rows apart, so super.getView is never
            // handed the header layout.
            return 2;
        }


        @Override
        public int getItemViewType(int position) {
            // The header is type 1 and books are type 0; ListView requires types from 0 to
            // getViewTypeCount() - 1.
            if (position == 0)
                return 1;
            else
                return 0;
        }
    }
}
