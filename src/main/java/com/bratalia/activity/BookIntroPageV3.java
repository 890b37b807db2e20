package com.bratalia.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.bratalia.R;
import com.bratalia.adapter.BookIntroAdapter;
import com.bratalia.control.BookSearcher2;
import com.bratalia.control.BookSearcher360;
import com.bratalia.control.BookshelfController;
import com.bratalia.control.SourceFetcher;
import com.bratalia.dialog.WaitingDialog;
import com.bratalia.net.HttpUtils;
import com.bratalia.net.ImageOptions;
import com.bratalia.net.StringUtils;
import com.bratalia.modal.Book;
import com.bratalia.modal.BookSources;
import com.bratalia.widget.ExpandableListView;
import com.bratalia.widget.ExpandableTextView;
import com.bratalia.widget.RatingBar;
import com.bratalia.widget.SimpleActionBar;
import com.utils.AppUtils;
import com.utils.CacheStore;
import com.utils.ImageLoader;
import com.utils.config.UrlConfigManager;
import com.utils.Logger;

import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class BookIntroPageV3 extends BaseActivity implements View.OnClickListener {
    private static final String LOG_TAG = BookIntroPageV3.class.getSimpleName();

    @AutoFind(viewId = R.id.ratingBar)
    private RatingBar ratingBar;
    @AutoFind(viewId = R.id.layout_copyright)
    private TextView copyrightText;
    @AutoFind(viewId = R.id.text_from_search)
    private TextView fromSearchText;
    @AutoFind(viewId = R.id.text_view_more)
    private TextView viewMoreText;
    /**
     * Not annotated for auto-binding; onCreate looks it up by id after setContentView.
     */
    private RecyclerView recyclerView;
    /**
     * Kept so uploadBookInfo starts a new upload only when the previous task has finished.
     */
    private AsyncTask uploadTask;
    @AutoFind(viewId = R.id.img_view_cover)
    private ImageView coverImage;
    @AutoFind(viewId = R.id.textview_book_name)
    private TextView nameText;
    @AutoFind(viewId = R.id.textview_book_status)
    private TextView statusText;
    @AutoFind(viewId = R.id.textview_book_author)
    private TextView authorText;
    @AutoFind(viewId = R.id.lyt_score)
    private View scoreLayout;
    @AutoFind(viewId = R.id.textView_score)
    private TextView scoreText;
    /**
     * Set on each source click from the bookshelf check, and chooses how the reader is opened.
     */
    private boolean isOffline = false;
    private boolean isPaused = false;
    /**
     * Becomes true the first time initMaskView fills the header and never goes back to false.
     */
    private boolean isDetailsShown = false;
    /**
     * Tracks whether the source adapter shows all entries or only the preview; flipped by the
     * view-more click.
     */
    private boolean isExpanded = false;
    private BaseAdapter baseAdapter = null;
    private BookIntroAdapter sourceAdapter = null;
    private WaitingDialog loadingDialog = null;
    /**
     * Comes either from the intent extra or from the detail lookup. initMaskView, the source item
     * click and uploadBookInfo all read it.
     */
    private Book.BookAttribute bookAttribute = null;
    /**
     * Filled from the source lookup result; unlike searchBookId, which is the id passed in the
     * intent.
     */
    private String bookId = null;
    private String bookName = null;
    private String bookAuthor = null;
    private String searchBookId = null;
    /**
     * Defaults until onSources overwrites them; uploadBookInfo treats a value of 1 for intro or
     * image as "the source already has it".
     */
    private int sourceState = -1;
    private int sourceHasIntro = 1;
    private int sourceHasImage = 1;
    private String sourceQuery = null;
    private String sourceName = null;
    private String sourceUrl = null;
    private String sourceNote = null;

    /**
     * Puts the id in the "id" extra, which makes onCreate fetch details by id; started for a
     * result with request code 200.
     */
    public static void startById(Activity activity, String bookId) {
        Intent intent = new Intent(activity, BookIntroPageV3.class);
        intent.putExtra("id", bookId);
        AppUtils.startActivityForResult(activity, intent, 200);
    }

    /**
     * The code is stored as "type": 1 and 0 choose between two "from search" labels, and any other
     * value hides the label.
     */
    public static void startWithAttribute(Activity sourceActivity, Book.BookAttribute attribute, int code) {
        Intent intent = new Intent(sourceActivity, BookIntroPageV3.class);
        intent.putExtra("attribute", attribute);
        intent.putExtra("type", code);
        AppUtils.startActivity(sourceActivity, intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_book_intro_page_v3);
        copyrightText.setVisibility(View.VISIBLE);
        copyrightText.setText(R.string.label_loading);
        SimpleActionBar actionBar = (SimpleActionBar) findViewById(R.id.actionbar_head);
        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        actionBar.addImageButton(R.drawable.ic_bookshelf_white,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        MainActivity.openTab(BookIntroPageV3.this, 0);
                    }
                });
        actionBar.setImageBtnOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        share();
                    }
                });
        actionBar.setImageBtnResource(R.drawable.ic_share_white);
        loadingDialog = new WaitingDialog(this);
        // The two extras are checked separately, so if both are present both loading paths run.
        if (getIntent().hasExtra("id")) {
            // Only the id path shows the dialog; initMaskView or the detail lookup error closes
            // it.
            loadingDialog.show();
            searchBookId = getIntent().getStringExtra("id");
            loadBookDetail(searchBookId);
            fromSearchText.setText(getResources().getString(R.string.intro_page_from_360));
        }
        if (getIntent().hasExtra("attribute")) {
            int type = getIntent().getIntExtra("type", -1);
            bookAttribute = (Book.BookAttribute) getIntent().getSerializableExtra("attribute");
            bookName = bookAttribute.name;
            bookAuthor = bookAttribute.author;
            // The attribute path has the book data already, so the header is filled before any
            // network call.
            initMaskView();
            loadBookSources("", bookName, bookAuthor);
            if (type == 1) {
                fromSearchText.setText(getResources().getString(R.string.intro_page_from_sm));
            } else if (type == 0) {
                fromSearchText.setText(getResources().getString(R.string.intro_page_from_360));
            } else {
                fromSearchText.setVisibility(View.GONE);
            }
        }
        viewMoreText.setOnClickListener(this);
    }

    private void initMaskView() {
        if (bookAttribute != null || isDetailsShown) {
            isDetailsShown = true;
            findViewById(R.id.content).setVisibility(View.VISIBLE);
            nameText.setText(bookAttribute.name);
            authorText.setText(bookAttribute.author);
            // -1.0 means no score. For example, 8.5 shows "8.5分" and is passed to the rating bar
            // as 8.5f.
            if (bookAttribute.mark_score != -1.0) {
                scoreLayout.setVisibility(View.VISIBLE);
                scoreText.setText(bookAttribute.mark_score + "分");
                ratingBar.setStar((float) bookAttribute.mark_score);
            } else {
                scoreLayout.setVisibility(View.GONE);
            }
            // -1 hides the status label; 1 picks the finished label and any other value the
            // ongoing label.
            if (bookAttribute.status != -1) {
                statusText.setVisibility(View.VISIBLE);
                statusText.setText(bookAttribute.status == 1 ? "完结" : "连载中");
            } else {
                statusText.setVisibility(View.GONE);
            }
            ImageLoader.getInstance().displayImage(bookAttribute.cover, coverImage, ImageOptions.coverOptions);
            String description = bookAttribute.description;
            ExpandableTextView descriptionTextView = (ExpandableTextView) findViewById(R.id.textview_book_description);
            // An empty description falls back to the "no description" placeholder string.
            if (!StringUtils.isEmpty(description)) {
                descriptionTextView.setText(description);
            } else {
                descriptionTextView.setText(getString(R.string.intro_page_desc_none));
            }
            descriptionTextView.setOnStateChangeListener(new ExpandableTextView.OnStateChangeListener() {
                @Override
                public void onExpandStateChanged(boolean isExpanded) {

                }
            });
            // The text view acts as its own click listener, so taps are handled inside
            // ExpandableTextView.
            descriptionTextView.setOnClickListener(descriptionTextView);
            // On the attribute path the dialog was never shown, so dismissing it here changes
            // nothing.
            loadingDialog.dismiss();
        }
    }

    /**
     * Every call site passes an empty source, so the lookup relies on title and author.
     */
    private void loadBookSources(String source, String title, String author) {
        SourceFetcher.getInstance().fetchSources(source, title, author, new SourceFetcher.SourceCallback() {
            @Override
            public void onSources(BookSources bookSources, String query, String name) {
                // These fields must be set before showSourceList and uploadBookInfo run, because
                // the item click and the upload payload read bookId and the source flags.
                bookId = bookSources.bookId;
                sourceState = bookSources.state;
                sourceHasIntro = bookSources.hasIntro;
                sourceHasImage = bookSources.hasImg;
                showSourceList(bookSources.bookSourcesList);
                // Passes the bookName and bookAuthor fields; they are the same values that were
                // given to the source lookup.
                loadCopyright(bookName, bookAuthor);
                uploadBookInfo();
            }

            @Override
            public void onError(String error) {
                if (StringUtils.isEmpty(searchBookId)) {
                    loadCopyright(bookName, bookAuthor);
                } else {
                    loadCopyrightText(searchBookId);
                }
                copyrightText.setText(R.string.intro_page_copyright);
            }
        });
    }

    /**
     * Two-step lookup: resolve an id from name and author, then hand it to loadCopyrightText.
     */
    private void loadCopyright(String bookName, String bookAuthor) {
        BookSearcher2.getInstance().searchBookId(bookName, bookAuthor, new BookSearcher2.BookIdCallback() {
            @Override
            public void onBookId(String bookId, String query) {
                loadCopyrightText(bookId);
            }

            @Override
            public void onError(String error) {
                copyrightText.setText(R.string.intro_page_copyright);
            }
        });
    }

    private void loadCopyrightText(String bookId) {
        if (!StringUtils.isEmpty(bookId)) {
            BookSearcher2.getInstance().search(bookId, new BookSearcher2.SearchCallback() {
                @Override
                public void onResults(BookSearcher2.SearchResult searchResult, String source) {
                    if (!isPaused) {
                    }
                }

                @Override
                public void onError(String error) {
                    // Made visible again because showSourceList hides this view when sources were
                    // found.
                    copyrightText.setVisibility(View.VISIBLE);
                    copyrightText.setText(R.string.intro_page_copyright);
                }
            });
        }
    }

    /**
     * An empty id does nothing, so the waiting dialog shown in onCreate stays up.
     */
    private void loadBookDetail(String bookId) {
        if (!StringUtils.isEmpty(bookId)) {
            BookSearcher360.getInstance().search(bookId, new BookSearcher360.PageCallback() {
                @Override
                public void onResult(BookSearcher360.PageResult pageResult, String bookId) {
                    // bookAttribute must be assigned before initMaskView, which reads its fields.
                    bookAttribute = pageResult.book;
                    initMaskView();
                    bookName = bookAttribute.name;
                    bookAuthor = bookAttribute.author;
                    loadBookSources("", bookName, bookAuthor);
                }

                @Override
                public void onError(String error) {
                    // On failure, the error is shown as a toast and the source lookup never
                    // starts.
                    showToastText(error);
                    loadingDialog.dismiss();
                }
            });
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        Logger.debug(LOG_TAG, "destroy");
        super.onDestroy();
        // Dismissed on destroy so the dialog does not outlive the activity's window.
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
    }

    private void showSourceList(List<HashMap<String, String>> sourceList) {
        if (sourceList != null && sourceList.size() != 0) {
            copyrightText.setVisibility(View.GONE);
            // More than three sources shows the view-more button. For example, 5 sources show it
            // and 3 hide it.
            if (sourceList.size() > 3) {
                updateMoreButton(View.VISIBLE);
            } else {
                updateMoreButton(View.GONE);
            }
            sourceAdapter = new BookIntroAdapter(this, sourceList);
            recyclerView.setAdapter(sourceAdapter);
            // Vertical scrolling is disabled here and nested scrolling is turned off below, so the
            // list lays out in full and the enclosing page does the scrolling.
            LinearLayoutManager layoutManager = new LinearLayoutManager(BookIntroPageV3.this, LinearLayoutManager
                    .VERTICAL, false) {
                @Override
                public boolean canScrollVertically() {
                    return false;
                }
            };
            recyclerView.setLayoutManager(layoutManager);
            recyclerView.setItemAnimator(new DefaultItemAnimator());
            recyclerView.setHasFixedSize(true);
            recyclerView.setNestedScrollingEnabled(false);
            sourceAdapter.setItemListener(new BookIntroAdapter.BookIntroListener() {
                @Override
                public void onItemClick(View view, int position) {
                    // The book data is cached as JSON under "BookAttributeTemp" before the reader
                    // opens.
                    CacheStore.getInstance().put("BookAttributeTemp", bookAttribute.toJsonDate());
                    HashMap<String, String> linkedHashMap = sourceList.get(position);
                    // With no bookId from the source lookup, a click only caches the attribute and
                    // opens nothing.
                    if (!TextUtils.isEmpty(bookId)) {
                        isOffline = BookshelfController.getInstance().isOnShelf(bookId);
                        // A book not on the shelf opens the reader with this source's "sid" and
                        // true. A shelved book passes an empty sid and false. Both pass the
                        // entry's "listurl".
                        if (!isOffline) {
                            WapContentActivity.startReaderWithSource(BookIntroPageV3.this, bookId, linkedHashMap.get
                                    ("sid").toString(), true, linkedHashMap.get("listurl").toString());
                        } else {
                            WapContentActivity.startReaderWithSource(BookIntroPageV3.this, bookId, "", false,
                                    linkedHashMap.get("listurl").toString());
                        }
                    }
                }

                @Override
                public void onItemLongClick(View view, int position) {
                }
            });
        } else {
            copyrightText.setText(R.string.intro_page_copyright);
            copyrightText.setVisibility(View.VISIBLE);
            updateMoreButton(View.GONE);
        }
    }

    @Override
    public void onClick(final View view) {
        switch (view.getId()) {
            case R.id.text_view_more:
                // The two view-more states alternate: INVISIBLE only selects the "close" label, it
                // does not hide the view.
                if (!isExpanded) {
                    sourceAdapter.showAll();
                    isExpanded = true;
                    updateMoreButton(View.INVISIBLE);
                } else {
                    sourceAdapter.showPreview();
                    isExpanded = false;
                    updateMoreButton(View.VISIBLE);
                }
                break;
        }
    }

    /**
     * VISIBLE sets the "more" label and INVISIBLE the "close" label, without changing the view's
     * visibility. Any other value, such as GONE, hides the view, and later calls do not show it
     * again.
     */
    private void updateMoreButton(int visibility) {
        viewMoreText.setCompoundDrawablePadding(AppUtils.dpToPx(10.0F));
        if (visibility == View.VISIBLE) {
            viewMoreText.setText(getResources().getString(R.string.intro_page_more_novel));
        } else if (View.INVISIBLE == visibility) {
            viewMoreText.setText(getResources().getString(R.string.intro_page_close_novel));
        } else {
            viewMoreText.setVisibility(View.GONE);
        }
    }

    // Sends the status, intro and cover the source lacks to the server.
    private void uploadBookInfo() {
        // The upload runs only if the source lacks an image or an intro, or the book's status is
        // known. For example, hasImg 1, hasIntro 1 and status 0 still upload.
        if (bookAttribute != null && (1 != sourceHasImage || 1 != sourceHasIntro || -1 != bookAttribute.status)) {
            // Skips starting a second upload while one is still running.
            if (AppUtils.isTaskFinished(uploadTask)) {
                uploadTask = new AsyncTask<Object, Object, Object>() {
                    @Override
                    protected Object doInBackground(Object... arg0) {
                        JSONObject jSONObject = new JSONObject();
                        try {
                            jSONObject.put("bookid", bookId);
                            // The status is sent only when it differs from the source's state,
                            // otherwise -1. For example, status 1 against state 0 sends 1.
                            jSONObject.put("state", bookAttribute.status != sourceState ? bookAttribute.status : -1);
                            // The intro and cover fields are sent empty whenever the source
                            // already reports having them.
                            jSONObject.put("intro", sourceHasIntro != 1 ? bookAttribute.description : "");
                            jSONObject.put("imgurl", sourceHasImage != 1 ? bookAttribute.cover : "");
                            jSONObject.put("rm", Integer.valueOf(1));
                            HttpUtils.postJson(UrlConfigManager.getInstance().formatUrl("BOOK_UPLOAD_MODIFY_URL",
                                    new Object[0]), jSONObject, 3000);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        return null;
                    }
                };
                AppUtils.executeTask(uploadTask);
            }
        }
    }

    /**
     * The fragment inflates an ExpandableListView, binds listAdapter to it and keeps the toggle
     * label in step with the list's expand state.
     */
    public static class NovelResultList extends Fragment {
        private ListAdapter listAdapter;
        private ExpandableListView expandableList;
        private TextView expandCollapseView;
        private String expandText;
        private String collapseText;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            this.expandableList = (ExpandableListView) inflater.inflate(R.layout.fragment_bookintro_novel, container,
                    false);
            this.expandCollapseView = (TextView) this.expandableList.findViewById(R.id.expand_collapse_view);
            // The label starts in the expanded form before any state change arrives.
            updateExpandLabel(true);
            this.expandableList.setOnStateChangeListener(new ExpandableListView.OnStateChangeListener() {
                @Override
                public void onExpandStateChanged(boolean isExpanded) {
                    updateExpandLabel(isExpanded);
                }
            });
            this.expandableList.setAdapter(this.listAdapter);
            return this.expandableList;
        }

        /**
         * Expanded shows expandText with the expand icon; collapsed shows collapseText with the
         * collapse icon.
         */
        private void updateExpandLabel(boolean isExpanded) {
            if (isExpanded) {
                this.expandCollapseView.setText(this.expandText);
                this.expandCollapseView.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources()
                        .getDrawable(R.drawable.ic_expand), null);
                return;
            }
            this.expandCollapseView.setText(this.collapseText);
            this.expandCollapseView.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R
                    .drawable.ic_collapse), null);
        }
    }
}
