/*
 * Shows a popup with two swipeable pages, a chapter list and a bookmark list, over the reading
 * view, built from the reader passed to the constructor. The list views and adapters are created
 * only on the first showWindow, and every later show reloads the reader's bookmarks, reapplies the
 * chapter sort order and scrolls near the current chapter. Tapping a chapter or bookmark reports
 * it to the registered listener and closes the popup. Long-pressing a bookmark opens a one-item
 * menu that deletes it from both the reader and the shown list.
 */
package com.bratalia.localreader;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.PaintDrawable;
import android.os.Build;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.bratalia.AppGlobals;
import com.bratalia.R;
import com.bratalia.localreader.modal.LocalBookChapter;
import com.bratalia.localreader.modal.LocalBookMark;
import com.bratalia.pageturn.AlphaAnimator;
import com.bratalia.settings.ReadSettings;
import com.bratalia.widget.ActionPopup;
import com.bratalia.widget.TabIndicator;
import com.utils.AppUtils;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class ChapterBookmarkPopup extends PopupWindow {

    /**
     * Callback for selections; onChapterSelected receives the chapter's original index even when
     * the list is shown in reverse.
     */
    public static interface ChapterBookmarkListener {
        void onChapterSelected(int index);

        void onBookmarkSelected(LocalBookMark mark);
    }

    /**
     * Titles are in the same order as the pages added in initViews: chapters first, bookmarks
     * second.
     */
    private static int[] tabTitles = {R.string.chapter_title, R.string.bookmark_title};
    private Context context = null;
    private ViewGroup parent = null;
    private View contentView = null;
    private View emptyView;
    private ListView chapterListView;
    private ListView bookmarkListView;
    /**
     * Guards initViews so views are built once; view fields and adapters stay null until the first
     * showWindow.
     */
    private boolean initialized = false;
    private ViewPager contentPager;
    private TabIndicator tabIndicator;
    private ChapterPagerAdapter pagerAdapter;
    private List<View> pageViews;
    private BookmarkAdapter bookmarkAdapter;
    private TextView chapterTitleView;
    private TextView chapterCountView;
    private ActionPopup actionMenu;
    /**
     * Set only in the constructor; when false, fadeIn and fadeOut are never created.
     */
    private boolean animationEnabled = false;
    private AlphaAnimator fadeIn = null;
    private AlphaAnimator fadeOut = null;
    private boolean nightMode = false;
    /**
     * Read by both chapter adapters and the bookmark rows; may be null, which
     * ChapterAdapter.getCount treats as an empty list.
     */
    List<LocalBookChapter> chapters;
    /**
     * Replaced on every showWindow; BookmarkAdapter reads this field on each call, so a
     * reassignment takes effect after notifyDataSetChanged.
     */
    private List<LocalBookMark> bookmarks;
    /**
     * Position of the last long-pressed bookmark, read when the delete menu item is chosen.
     */
    private int selectedBookmarkIndex;
    private ChapterBookmarkListener selectListener;
    private LocalBookReader bookData;
    private SimpleDateFormat dateFormat;
    private DecimalFormat percentFormat;
    private TextView sortButton;
    /**
     * Kept across shows, so the popup reopens in the order last chosen with the sort button.
     */
    boolean sortReversed = false;
    private ChapterAdapter chapterAdapter;
    private ChapterAdapter reversedChapterAdapter;

    /**
     * Forwards every pager event to the tab indicator so its highlight follows swipes.
     */
    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset,
                                   int positionOffsetPixels) {
            tabIndicator.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }

        @Override
        public void onPageSelected(int position) {
            tabIndicator.onPageSelected(position);
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            tabIndicator.onPageScrollStateChanged(state);
        }
    };

    public ChapterBookmarkPopup(Context ctx, ViewGroup parentView, int width, int height, LocalBookReader bookData) {
        // Inflates with parentView only as the source of layout parameters; the popup's content
        // view is not attached to it.
        super(LayoutInflater.from(ctx).inflate(R.layout.localbook_chapter_bookmark_window, parentView, false), width, height);
        this.context = ctx;
        this.parent = parentView;
        this.contentView = getContentView();
        this.bookData = bookData;
        this.chapters = this.bookData.getChapters();
        bookmarks = new ArrayList<LocalBookMark>();
        dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        percentFormat = new DecimalFormat("#0.00");

        setAnimationStyle(R.style.PopupAnimation);
        setClippingEnabled(false);

        // View.getAlpha exists only from Honeycomb on; older versions treat the parent as fully
        // opaque.
        float alpha = AppGlobals.getSdkVersion() >= Build.VERSION_CODES.HONEYCOMB ? parentView.getAlpha() : 1;
        // Fades run only when the parent is more visible than 0.3: fadeOut goes from the parent's
        // alpha down to 0.3 and fadeIn goes back up, each over 300 ms.
        if (alpha > 0.3f && ctx instanceof Activity) {
            animationEnabled = true;
            fadeOut = new AlphaAnimator(this, alpha, 0.3f);
            fadeOut.setDuration(300);
            fadeIn = new AlphaAnimator(this, 0.3f, alpha);
            fadeIn.setDuration(300);
        }
    }

    public void show() {
        showWindow(true);
    }

    /**
     * Views must be initialized before the bookmark adapter and list are touched below, so
     * initViews runs first on the first call.
     */
    public void showWindow(boolean animation) {
        if (!initialized) {
            initViews();
            initialized = true;
        }

        // Recomputed on every show so it follows the current display width; a 1080 px screen at
        // density 3 gives 1080 - 150 = 930 px.
        setWidth(context.getResources().getDisplayMetrics().widthPixels - AppUtils.dpToPx(50));
        showAtLocation(parent, Gravity.TOP | Gravity.START, 0, 0);

        if (animationEnabled && animation) {
            // Cancelling any running fadeOut stops it from fighting the fade-in.
            fadeIn.start();
            fadeOut.cancel();
        }

        // A null list from the reader becomes an empty one so BookmarkAdapter.getCount never sees
        // null.
        bookmarks = this.bookData.getBookmarks();
        if (bookmarks == null) {
            bookmarks = new ArrayList<LocalBookMark>();
        }
        bookmarkAdapter.notifyDataSetChanged();
        refreshSelection();
    }

    /**
     * Rebinds the chapter list, scrolls it near the current chapter and toggles the bookmark empty
     * state.
     */
    private void refreshSelection() {
        // Setting the adapter again makes the list rebuild its rows, so the current-chapter
        // highlight matches the reader's position.
        applySortOrder(sortReversed);

        int selectedIndex = this.bookData.getCurrentChapterIndex();
        if (sortReversed) {
            // Mirrors the index for the reversed adapter: with 100 chapters and current index 10,
            // the row is 89, and the scroll target becomes 85.
            selectedIndex = chapterListView.getCount() - 1 - selectedIndex;
        }
        // keep a few chapters above the current one in view
        if (selectedIndex < 4) {
            selectedIndex = 0;
        } else {
            selectedIndex -= 4;
        }
        chapterListView.setSelection(selectedIndex);

        // Either the list or the empty view is shown, never both.
        boolean empty = bookmarks == null || bookmarks.size() == 0;
        bookmarkListView.setVisibility(empty ? View.GONE : View.VISIBLE);
        emptyView.setVisibility(empty ? View.VISIBLE : View.GONE);
    }

    /**
     * Runs once; the page views are created before the pager adapter that holds them, and the tab
     * indicator is bound to the pager before it receives titles.
     */
    private void initViews() {
        // Night mode is read only here, so a theme change after the first show does not recolor
        // the popup.
        nightMode = ReadSettings.getInstance().isNightTheme();
        pageViews = new ArrayList<View>();
        pageViews.add(createChapterView());
        pageViews.add(createBookmarkView());
        pagerAdapter = new ChapterPagerAdapter(pageViews);
        contentPager = (ViewPager) contentView.findViewById(R.id.content_vPager);
        contentPager.setAdapter(pagerAdapter);
        tabIndicator = (TabIndicator) contentView.findViewById(R.id.tabindicator);
        tabIndicator.setViewPager(contentPager);
        tabIndicator.setTitle(createTabTitles());
        contentPager.setOnPageChangeListener(pageChangeListener);

        chapterTitleView = (TextView) contentView.findViewById(R.id.textView_book_chapter);
        chapterCountView = (TextView) contentView.findViewById(R.id.text_view_book_chapter_num);

        if (bookData.getBook() != null) {
            chapterTitleView.setText(bookData.getBook().getName());
        }

        // Shows 0 when the reader has no chapter list.
        chapterCountView.setText(context.getString(R.string.chapter_list_count_label, chapters == null ? 0 : chapters.size()));

        if (nightMode) {
            contentView.findViewById(R.id.layout_base).setBackgroundColor(context.getResources().getColor(R.color.ui_black));
            contentView.findViewById(R.id.divider1).setBackgroundColor(context.getResources().getColor(R.color.ui_black));
            contentView.findViewById(R.id.divider2).setBackgroundColor(context.getResources().getColor(R.color.ui_black));
        }

        // Makes the popup focusable so it takes key input while shown.
        setFocusable(true);
        setBackgroundDrawable(new PaintDrawable());
    }

    /**
     * The chapter list gets no adapter here; applySortOrder, called from refreshSelection,
     * supplies one.
     */
    private View createChapterView() {
        View view = LayoutInflater.from(context).inflate(R.layout.localbook_chapter_list_view, null);
        chapterListView = (ListView) view.findViewById(R.id.listview);
        sortButton = (TextView) view.findViewById(R.id.img_button_sort);
        view.findViewById(R.id.layout_button_sort).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flips the order and swaps adapters at once, without waiting for the next show.
                sortReversed = !sortReversed;
                applySortOrder(sortReversed);
            }
        });

        chapterAdapter = new ChapterAdapter();
        // lists chapters last to first; item ids stay the original chapter indexes
        reversedChapterAdapter = new ChapterAdapter() {
            @Override
            public Object getItem(int position) {
                // Maps positions end to front: with 5 chapters, position 0 returns chapter 4 and
                // gets id 4, so ids always equal the real chapter index.
                int count = getCount();
                if (position >= 0 && position < count) {
                    return chapters.get(count - 1 - position);
                } else {
                    return null;
                }
            }

            @Override
            public long getItemId(int position) {
                return getCount() - 1 - position;
            }
        };

        chapterListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The item id is the chapter index in both adapters, so the listener gets the same
                // value whichever order is shown; without a listener the popup stays open.
                if (selectListener != null) {
                    selectListener.onChapterSelected((int) l);
                    dismiss();
                }
            }
        });

        if (nightMode) {
            view.findViewById(R.id.divider_btn).setBackgroundColor(context.getResources().getColor(R.color.ui_black));
        }
        return view;
    }

    private View createBookmarkView() {
        View view = LayoutInflater.from(context).inflate(R.layout.localbook_bookmark_list_view, null);
        bookmarkListView = (ListView) view.findViewById(R.id.listview);
        emptyView = view.findViewById(R.id.empty_view);
        bookmarkAdapter = new BookmarkAdapter();
        bookmarkListView.setAdapter(bookmarkAdapter);
        bookmarkListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The position maps straight into bookmarks because BookmarkAdapter lists that
                // same field in order.
                selectListener.onBookmarkSelected(bookmarks.get(i));
                dismiss();
            }
        });
        bookmarkListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
                selectedBookmarkIndex = i;
                showDeleteMenu();
                // Returning true consumes the long press so the item click does not also fire.
                return true;
            }
        });

        return view;
    }

    /**
     * Switches the sort button's icon and text together with the adapter, so the button always
     * matches the order being shown.
     */
    final void applySortOrder(boolean reversed) {
        if (!reversed) {
            sortButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_sort_desc, 0, 0, 0);
            sortButton.setText(context.getString(R.string.com_action_sort_dec));
            this.chapterListView.setAdapter(chapterAdapter);
        } else {
            sortButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_sort_asc, 0, 0, 0);
            sortButton.setText(context.getString(R.string.com_action_sort_asc));
            this.chapterListView.setAdapter(reversedChapterAdapter);
        }
    }

    /**
     * The menu is built once and reused; its only entry, position 0, deletes the long-pressed
     * bookmark.
     */
    private void showDeleteMenu() {
        if (actionMenu == null) {
            String[] content = new String[]{context.getString(R.string.bookmark_delete)};
            actionMenu = new ActionPopup(context, content);
            actionMenu.setOnItemSelectedListener(new ActionPopup.OnItemSelectedListener() {
                @Override
                public void onItemSelected(int position) {
                    switch (position) {
                        case 0:
                            actionMenu.dismiss();
                            // The bookmark is fetched before it is removed from the local list, so
                            // the reader and the list drop the same entry.
                            bookData.removeBookmark(bookmarks.get(selectedBookmarkIndex));
                            bookmarks.remove(selectedBookmarkIndex);
                            bookmarkAdapter.notifyDataSetChanged();
                            // Switches to the empty view at once instead of waiting for the next
                            // refreshSelection.
                            if (bookmarks.size() == 0) {
                                bookmarkListView.setVisibility(View.GONE);
                                emptyView.setVisibility(View.VISIBLE);
                            }
                            break;
                    }
                }
            });
        }
        actionMenu.show(0);
    }

    /**
     * Builds one tab item per title resource, each with 0 as its second value.
     */
    private ArrayList<TabIndicator.TabItem> createTabTitles() {
        ArrayList<TabIndicator.TabItem> tabs = new ArrayList<TabIndicator.TabItem>();
        TabIndicator.TabItem item;
        for (int i = 0; i < tabTitles.length; i++) {
            item = new TabIndicator.TabItem(tabTitles[i], 0);
            tabs.add(item);
        }
        return tabs;
    }

    public void setSelectListener(ChapterBookmarkListener listener) {
        this.selectListener = listener;
    }

    /**
     * Serves the two fixed page views; instantiateItem returns the view itself, which is why
     * isViewFromObject compares by identity.
     */
    private class ChapterPagerAdapter extends PagerAdapter {
        public List<View> pageViews;

        public ChapterPagerAdapter(List<View> pageViews) {
            this.pageViews = pageViews;
        }

        @Override
        public int getCount() {
            return pageViews.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            return view == o;
        }

        @Override
        public Object instantiateItem(View container, int position) {
            ((ViewPager) container).addView(pageViews.get(position), 0);
            return pageViews.get(position);
        }
    }

    /**
     * Shows the outer bookmarks field, so it follows any reassignment after a notify.
     */
    private class BookmarkAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return bookmarks.size();
        }

        @Override
        public Object getItem(int i) {
            return bookmarks.get(i);
        }

        @Override
        public long getItemId(int i) {
            // All ids are 0; the click handlers work by position instead.
            return 0;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // Lookups run once per inflated row and are cached in the tag; recycled rows reuse
            // them.
            if (view == null) {
                view = LayoutInflater.from(context).inflate(R.layout.localbook_bookmark_item, viewGroup, false);
                BookmarkViewHolder holder = new BookmarkViewHolder();
                holder.chapterTitle = (TextView) view.findViewById(R.id.chapter_title);
                holder.content = (TextView) view.findViewById(R.id.content);
                holder.timestamp = (TextView) view.findViewById(R.id.timestamp);
                holder.progress = (TextView) view.findViewById(R.id.progress);
                holder.divider = view.findViewById(R.id.divider);
                view.setTag(holder);
            }
            BookmarkViewHolder holder = (BookmarkViewHolder) view.getTag();

            LocalBookMark bookmark = bookmarks.get(i);
            // The bookmark's chapter index selects the title from the chapter list.
            holder.chapterTitle.setText(chapters.get(bookmark.getChapterIndex()).getTitle());
            holder.content.setText(bookmark.getContent().trim());
            holder.timestamp.setText(dateFormat.format(bookmark.getTimestamp()));
            // Progress is a fraction scaled to percent: 0.4567 becomes "45.67", is placed into the
            // format string, and "%" is appended.
            holder.progress.setText(context.getString(R.string.bookmark_progress, percentFormat.format(100.0 * bookmark.getProgress())) + "%");

            if (nightMode) {
                holder.chapterTitle.setTextColor(parent.getResources().getColor(R.color.text_brown));
                holder.content.setTextColor(parent.getResources().getColor(R.color.text_brown));
                holder.divider.setBackgroundResource(R.color.black);
            } else {
                holder.chapterTitle.setTextColor(parent.getResources().getColor(R.color.text_dark_gray_color));
                holder.content.setTextColor(parent.getResources().getColor(R.color.text_dark_gray_color));
                holder.divider.setBackgroundResource(R.color.divider6_color);
            }

            return view;
        }

        class BookmarkViewHolder {
            TextView chapterTitle;
            TextView content;
            TextView timestamp;
            TextView progress;
            View divider;
        }
    }

    /**
     * Lists chapters front to back, with each item id equal to its position and so to its chapter
     * index.
     */
    class ChapterAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return chapters == null ? 0 : chapters.size();
        }

        @Override
        public Object getItem(int i) {
            return chapters.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            if (view == null) {
                view = LayoutInflater.from(context).inflate(R.layout.localbook_listview_item_chapter, viewGroup, false);
                ChapterViewHolder holder = new ChapterViewHolder();
                holder.chapterName = (TextView) view.findViewById(R.id.textview_chapter_name);
                holder.divider = view.findViewById(R.id.divider);
                view.setTag(holder);
            }
            ChapterViewHolder viewHolder = (ChapterViewHolder) view.getTag();
            LocalBookChapter chapter = (LocalBookChapter) getItem(i);
            viewHolder.chapterName.setText(chapter.getTitle());
            // Comparing with the item id instead of the position keeps the highlight right in
            // reverse order: with 5 chapters and current index 1, reversed row 3 has id 5 - 1 - 3
            // = 1.
            if (bookData.getCurrentChapterIndex() == getItemId(i)) {
                viewHolder.chapterName.setTextColor(parent.getResources().getColor(R.color.orange));
            } else if (nightMode) {
                viewHolder.chapterName.setTextColor(parent.getResources().getColor(R.color.text_brown));
            } else {
                viewHolder.chapterName.setTextColor(parent.getResources().getColor(R.color.black));
            }

            if (nightMode) {
                viewHolder.divider.setBackgroundResource(R.color.black);
            } else {
                viewHolder.divider.setBackgroundResource(R.color.divider6_color);
            }

            return view;
        }

        class ChapterViewHolder {
            TextView chapterName;
            View divider;
        }
    }

}
