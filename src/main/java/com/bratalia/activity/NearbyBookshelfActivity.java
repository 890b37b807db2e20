/*
 * Shows one nearby user's bookshelf: the uid, name, head image and experience arrive as intent
 * extras, the header and personal panel are filled from them at once, and the book list is fetched
 * by uid. The parsed response lives in personDetail, which BookAdapter reads for its count and
 * rows, so a successful load only needs notifyDataSetChanged. Tapping a book with an id opens its
 * intro page with "nearby" as the source label.
 */
package com.bratalia.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.bratalia.R;
import com.bratalia.control.ContentCache;
import com.bratalia.modal.Book;
import com.bratalia.modal.Nearby;
import com.bratalia.modal.PersonalInfoBase;
import com.bratalia.net.ImageOptions;
import com.bratalia.view.PersonalPanel;
import com.bratalia.widget.ScrollDeferAdapter;
import com.bratalia.widget.SimpleActionBar;
import com.utils.AppUtils;
import com.utils.ImageLoader;
import com.utils.config.UrlConfigManager;

public class NearbyBookshelfActivity extends BaseActivity {

    /**
     * Taken from the "uid" extra and used both to format the request URL and to build the cache
     * key.
     */
    private String uid = null;

    /** 个人信息面板 */
    private PersonalPanel personalPanel = null;

    /** 书架列表 */
    private ListView bookListView = null;

    /** 书架书籍列表适配器 */
    private BookAdapter bookAdapter = null;

    /** 网络请求执行线程 */
    private AsyncTask requestTask = null;

    /**
     * Filled in place by loadFromjson; until then the adapter reports the count of the empty
     * object.
     */
    private Nearby.NearbyPersonDetail personDetail = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nearby_bookshelf);
        initMaskView();
        showShareDialog();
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
        // The request is cancelled before super.onDestroy so its callback does not post toasts or
        // refresh an adapter for a destroyed activity.
        if ( !AppUtils.isTaskFinished(requestTask) ) {
            requestTask.cancel(true);
        }
        super.onDestroy();
    }

    /**
     * 初始化控件
     */
    private void initMaskView() {
        personalPanel = (PersonalPanel) findViewById(R.id.layout_personal_info);
        bookListView = (ListView) findViewById(R.id.list_view_bookshelf);
    }

    /**
     * 初始化界面并请求书架数据
     */
    private void showShareDialog() {
        Intent intent = getIntent();
        uid = intent.getStringExtra("uid");
        String name = intent.getStringExtra("name");
        // A missing name falls back to default_user_name, used both in the action bar title and in
        // the personal panel.
        if ( name == null ) {
            name = getString(R.string.default_user_name);
        }
        SimpleActionBar actionBar = (SimpleActionBar) findViewById(R.id.action_bar);
        actionBar.setText(name + "的书架");

        // A NearbyPerson serves only as a PersonalInfoBase holder, so the panel can show the user
        // from the intent extras without waiting for the network; experience defaults to 0 when
        // the extra is absent.
        PersonalInfoBase p = new Nearby.NearbyPersons.NearbyPerson();
        p.setUserName(name);
        p.setExperience(intent.getIntExtra("exp", 0));
        p.setHeadImg(intent.getStringExtra("head"));
        personalPanel.bindUser(p);

        personDetail = new Nearby.NearbyPersonDetail();
        bookAdapter = new BookAdapter();
        bookListView.setAdapter(bookAdapter);
        bookListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Book.BookMeta meta = (Book.BookMeta) bookAdapter.getItem(position);
                // Rows without metadata or a book id are ignored instead of launching an intro
                // page for nothing.
                if ( meta == null || meta.id == null ) {
                    return;
                }
                BookIntroPage.launch(NearbyBookshelfActivity.this, meta.id, "nearby");
            }
        });

        ContentCache.StringLoadCallback callback = new ContentCache.StringLoadCallback() {

            @Override
            public void onSuccess(String result) {
                // On a parse failure only a toast appears and the list keeps its previous
                // contents; network errors show a different message in onError.
                if ( !personDetail.loadFromjson(result) ) {
                    Toast.makeText(NearbyBookshelfActivity.this,
                            getString(R.string.err_load), Toast.LENGTH_LONG).show();
                } else {
                    bookAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onError(String errorMessage) {
                Toast.makeText(NearbyBookshelfActivity.this,
                        getString(R.string.err_net), Toast.LENGTH_LONG).show();
            }
        };

        // The same uid feeds both the formatted URL and buildUrl's key arguments, so books of
        // different users are requested separately.
        String url = UrlConfigManager.getInstance().formatUrl("NEARBYBOOKSHELFURL", uid);
        requestTask = ContentCache.getInstance()
                .asyncGet(AppUtils.buildUrl(url, "get_books", uid),
                        callback, 1800);
    }

    class BookAdapter extends ScrollDeferAdapter {

        @Override
        public int getCount() {
            return personDetail.getCount();
        }

        @Override
        public Object getItem(int i) {
            return personDetail.getBook(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int position, View itemView, ViewGroup viewGroup) {
            Book.BookMeta book = (Book.BookMeta) getItem(position);
            if ( null == book ) {
                return null;
            }
            BookViewHolder holder = null;
            if ( itemView == null ) {
                itemView = getLayoutInflater().inflate(R.layout.listview_item_book_list, viewGroup, false);
                holder = new BookViewHolder();
                holder.coverView = (ImageView) itemView.findViewById(R.id.image_view_book_cover);
                holder.nameView = (TextView) itemView.findViewById(R.id.text_view_book_name);
                holder.authorView = (TextView) itemView.findViewById(R.id.text_view_book_author);
                holder.descView = (TextView) itemView.findViewById(R.id.text_view_book_description);
                itemView.setTag(holder);
            } else {
                holder = (BookViewHolder) itemView.getTag();
            }

            holder.nameView.setText(book.name);
            // Status 0 shows the not-finished label and any other value the finished one; e.g.
            // author A with status 2 shows A followed by a slash and the finished string.
            holder.authorView.setText(String.format("%s/%s", book.author,
                    book.status == 0 ?
                            getString(R.string.book_status_not_finished) :
                            getString(R.string.book_status_finished)));
            // Leading and trailing whitespace is removed from the description before display.
            holder.descView.setText(book.description.trim());

            String cover = book.cover;
            ImageLoader.getInstance().displayImage(cover, holder.coverView, ImageOptions.coverOptions);
            return itemView;
        }

        private class BookViewHolder {
            ImageView coverView;
            TextView nameView;
            TextView authorView;
            TextView descView;
        }
    }
}
