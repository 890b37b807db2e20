/*
 * Shows a bottom-anchored dialog listing alternative sources for a book, with a ViewPager whose
 * only page, the source list, is created when the autoClose option is set. showSourcesFor shows a
 * waiting spinner and calls loadSources, which builds a signed URL from the book id or the cached
 * name and author and fetches it through ContentCache. The fetched text is parsed by
 * SourceResponseHandler.parseSources into usable BookSource entries ordered by host quality. The
 * inner callback then stores them in the shared sources field before the handler refreshes the
 * adapter and panel and shows the dialog on the requested tab. Tapping a row other than the
 * selected one asks for confirmation, reports the source to the listener and dismisses, and
 * dismiss cancels any pending request.
 */
package com.bratalia.view;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.os.AsyncTask;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.bratalia.R;
import com.bratalia.ReaderApplication;
import com.bratalia.control.ContentCache;
import com.bratalia.control.ContentCache.LoadCallback;
import com.bratalia.control.HostQualityManager;
import com.bratalia.control.HostQualityManager.HostQuality;
import com.bratalia.control.ThemeManager;
import com.bratalia.database.BookCache;
import com.bratalia.dialog.ActivityDialog;
import com.bratalia.dialog.DialogHelper;
import com.bratalia.dialog.WaitingDialog;
import com.bratalia.modal.Book;
import com.bratalia.modal.DBBookMeta;
import com.bratalia.net.StringUtils;
import com.bratalia.net.PageStatistics;
import com.bratalia.widget.TabIndicator;
import com.utils.AppUtils;
import com.utils.TimeUtils;
import com.utils.UrlSigner;
import com.utils.config.UrlConfigManager;
import com.utils.Logger;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONObject;

import qihoo.cn.catalogtrans.CatalogTransManager;
import qihoo.cn.transrule.TransRuleManager;
import qihoo.cn.localtrans.RuleManager;
import qihoo.cn.http.WapRuleManager;

public class SourceListDialog extends ActivityDialog {

    /**
     * This spinner is shown while sources load and hidden by both handler callbacks in
     * showSourcesFor.
     */
    private WaitingDialog loadingDialog = null;

    /**
     * This is set only when a chapter meta is passed to loadSources. It becomes the URL-encoded
     * chapter title, or stays "" if encoding fails.
     */
    private String encodedTitle = null;

    private String bookId = null;
    private String site = null;
    private String cidx = null;
    private String chapterId = null;

    /**
     * This is the sid of the source in use. Its row is drawn in the layout's own colors, and
     * tapping it is ignored.
     */
    private String selectedSid = null;


    private ArrayList<ChapterRef> chapters = null;
    private ArrayList<BookSource> sources = null;

    /**
     * This holds the task returned by ContentCache.asyncGet, so that dismiss can cancel it.
     */
    private AsyncTask requestTask = null;

    private SourceSelectListener listener = null;

    private ChapterRef selectedChapter = null;
    private boolean unused = false;

    private boolean showCurrent = false;

    private Context context;

    private boolean fromReader = false;
    private int startIndex = 0;

    /**
     * construct a dialog with options
     *
     * @param context
     * @param options dialog options
     */
    public SourceListDialog(Context context, DialogOptions options) {
        // The dialog takes the theme resource currently reported by ThemeManager.
        super(context, ThemeManager.getInstance().currentThemeResId());
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        // showCurrent decides whether setupPager creates the source page. Without it, sourcePanel
        // stays null.
        showCurrent = options.autoClose;
        fromReader = options.fromSearch;

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_change_source);

        loadingDialog = new WaitingDialog(context);

        // setupPager needs both views found first, and it also reads showCurrent and context,
        // which are set above.
        viewPager = (ViewPager) this.findViewById(R.id.viewPager);
        tabIndicator = (TabIndicator) this.findViewById(R.id.tabindicator);
        setupPager();

        // These attributes make the window full width and content height, pinned to the bottom
        // center, with no background and a bottom popup animation.
        Window window = getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
        onWindowAttributesChanged(params);
        window.setBackgroundDrawable(null);
        window.setWindowAnimations(R.style.BottomPopupAnimation);
        this.setCanceledOnTouchOutside(true);
        setSkipWindowType(true);

    }

    public SourceListDialog(Context context) {
        this(context, new DialogOptions());
    }

    /**
     * These are plain option flags read once by the constructor. The defaults are used by the
     * one-argument constructor.
     */
    public static class DialogOptions {
        public boolean showHeader = true;

        public boolean autoClose = true;

        public boolean fromSearch = false;
    }

    private PagerAdapter pagerAdapter;

    private LayoutInflater inflater;

    private ViewPager viewPager;
    private TabIndicator tabIndicator;

    private ArrayList<SourceListPanel> pages;

    private SourceListPanel sourcePanel;

    /**
     * Each page is a SourceListPanel view, and the tab titles are built alongside in the same
     * order. The adapter's count is read live from the pages list.
     */
    private void setupPager() {
        pages = new ArrayList<SourceListPanel>();
        ArrayList<TabIndicator.TabItem> tabs = new ArrayList<TabIndicator.TabItem>();
        if (showCurrent) {
            sourcePanel = new SourceListPanel(context);
            pages.add(sourcePanel);
            tabs.add(new TabIndicator.TabItem(context.getString(R.string.change_list_title), 0));
            setupSourceList();
        }
        pagerAdapter = new PagerAdapter() {
            @Override
            public int getCount() {
                return pages.size();
            }

            // The page view itself is returned as the key, so isViewFromObject can match it by
            // identity.
            @Override
            public Object instantiateItem(View arg0, int index) {
                ((ViewPager) arg0).addView(pages.get(index), 0);
                return pages.get(index);
            }

            @Override
            public void destroyItem(View container, int position, Object view) {
                ((ViewPager) container).removeView(pages.get(position));
            }

            @Override
            public boolean isViewFromObject(View arg0, Object arg1) {
                return arg0 == arg1;
            }
        };

        viewPager.setAdapter(pagerAdapter);
        tabIndicator.setViewPager(viewPager);
        tabIndicator.setTitle(tabs);
        viewPager.setOnPageChangeListener(tabIndicator);

        viewPager.setCurrentItem(0);
    }

    private BaseAdapter unusedAdapter = null;
    private BaseAdapter sourceAdapter = null;

    private void setupSourceList() {
        // The adapter reads the shared sources field at bind time. After loadSources replaces that
        // list, calling notifyDataSetChanged is enough to redraw.
        sourceAdapter = new BaseAdapter() {
            // This holder caches the row's text views and the colors they were inflated with, so a
            // selected row can get its layout colors back after reuse.
            class ViewHolder {
                TextView title;
                TextView site;
                TextView info;
                ColorStateList titleColors;
                ColorStateList siteColors;
                ColorStateList infoColors;
            }

            @Override
            public Object getItem(int position) {
                return getSource(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            public BookSource getSource(int position) {
                return sources.get(position);
            }

            @Override
            public int getCount() {
                return sources == null ? 0 : sources.size();
            }

            @Override
            public View getView(int position, View contentView, ViewGroup arg2) {
                BookSource source = getSource(position);
                // The ViewHolder is created only when a row is first inflated. Recycled rows reuse
                // the tagged holder.
                if (contentView == null) {
                    contentView = inflater.inflate(R.layout.listview_item_changesource_list, arg2, false);
                    ViewHolder holder = new ViewHolder();
                    holder.title = (TextView) contentView.findViewById(R.id.textview_title);
                    holder.site = (TextView) contentView.findViewById(R.id.textview_site);
                    holder.info = (TextView) contentView.findViewById(R.id.textview_info);
                    holder.titleColors = holder.title.getTextColors();
                    holder.siteColors = holder.site.getTextColors();
                    holder.infoColors = holder.info.getTextColors();
                    contentView.setTag(holder);
                }
                ViewHolder holder = (ViewHolder) contentView.getTag();
                holder.site.setText(source.displayName());
                holder.title.setText(context.getString(R.string.book_source_title, source.getLastChapter()));
                holder.info.setText(source.formatUpdateTime(context));
                // Both branches set all three colors because rows are recycled. Without the else,
                // a row reused for the selected source would keep the gray and brown colors of its
                // previous source.
                if (selectedSid == null || !selectedSid.equals(source.getSid())) {
                    holder.title.setTextColor(context.getResources().getColor(R.color.text_brown));
                    holder.site.setTextColor(context.getResources().getColor(R.color.gray));
                    holder.info.setTextColor(context.getResources().getColor(R.color.gray));
                } else {
                    holder.title.setTextColor(holder.titleColors);
                    holder.site.setTextColor(holder.siteColors);
                    holder.info.setTextColor(holder.infoColors);
                }
                return contentView;
            }
        };

        sourcePanel.setAdapter(sourceAdapter);
        // The list has a header view, and the header-wrapping adapter reports id -1 for that row.
        // That is why the click handler checks id against the list range rather than trusting the
        // position.
        sourcePanel.setItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, final long id) {
                // Taps on the header row, on ids out of range, or on the already selected source
                // do nothing.
                if (id < sources.size() && id >= 0 && (selectedSid == null || !(selectedSid.equals(sources.get((int) id).getSid())))) {
                    // Nothing changes until the user confirms. Confirming stores the new sid,
                    // records a statistics event, notifies the listener if one is set, and closes
                    // the dialog either way.
                    showNotice(R.string.change_source_notice, new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            selectedSid = sources.get((int) id).getSid();
                            if (listener != null) {
                                PageStatistics.onEvent(getContext(), "huanyuan002");
                                listener.onSourceSelected(sources.get((int) id));
                            }
                            dismiss();
                        }
                    });
                }
            }
        });
    }

    public void setSelectListener(SourceSelectListener listener) {
        this.listener = listener;
    }

    /**
     * The result is one less than the size of chapters, e.g. 5 chapters give 4. It is 0 when the
     * list is null or holds one entry or fewer.
     */
    public int getChapterCount() {
        int numOfChapter = 0;
        if (chapters != null && chapters.size() > 1) {
            numOfChapter = chapters.size() - 1;
        }
        return numOfChapter;
    }

    /**
     * This returns true only when both ids are non-empty and equal, the meta's cidx matches the
     * stored cidx, and chapters has been set.
     */
    public boolean isCurrentChapter(String bookId, Book.ChapterMeta meta) {
        if (!StringUtils.isEmpty(this.bookId) && this.bookId.equals(bookId)) {
            if (meta != null && !StringUtils.isEmpty(cidx) && cidx.equals(meta.cidx)) {
                return chapters != null;
            }
        }
        return false;
    }

    /**
     * This returns true only when a listener exists and the position is within chapters.
     * selectedChapter is still updated when no listener is set.
     */
    public boolean selectChapter(int chapterPosition) {
        if (chapters == null) {
            return false;
        } else if (chapterPosition < chapters.size() && chapterPosition >= 0) {
            selectedChapter = chapters.get(chapterPosition);

            if (listener != null) {
                listener.onChapterSelected(cidx, selectedChapter);
                return true;
            }
        }

        return false;
    }

    /**
     * Only a null bookId returns false. Otherwise the request is started and true is returned, and
     * the result arrives later through handler, which must be non-null because it is configured
     * unconditionally below.
     */
    public boolean loadSources(String bookId, String selectedSource, Book.ChapterMeta selectedChapterMeta, int sortMode, int startIndex, final SourceResponseHandler handler) {
        if (bookId == null) {
            return false;
        }

        this.bookId = bookId;
        this.selectedSid = selectedSource;
        this.startIndex = startIndex;

        // Chapter fields are overwritten only when a meta is given. With a null meta, values from
        // an earlier call remain.
        if (selectedChapterMeta != null) {
            cidx = selectedChapterMeta.cidx;
            chapterId = selectedChapterMeta.id;
            site = selectedChapterMeta.getSite();
            encodedTitle = "";

            try {
                encodedTitle = URLEncoder.encode(selectedChapterMeta.title, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                Logger.error("SourceListDialog", e);
            }
        }
        // Book ids longer than 12 characters are looked up by cached name and author. All other
        // ids are sent by id, e.g. a 10-character id gives the arguments {bookId, "", "", 1}.
        BookCache cache = new BookCache();
        DBBookMeta bookMeta = cache.getBookMeta(this.bookId);
        String changeSourceUrl = null;
        String urlKey = "CHANGE_SOURCE_URL";
        if (this.bookId.length() > 12 && bookMeta.getName() != null && bookMeta.getAuthor() != null) {
            changeSourceUrl = UrlSigner.sign(UrlConfigManager.getInstance().formatUrl(urlKey,
                    new Object[]{"", bookMeta.getName(), bookMeta.getAuthor(), 1}));
        } else {
            changeSourceUrl = UrlSigner.sign(UrlConfigManager.getInstance().formatUrl(urlKey,
                    new Object[]{bookId, "", "", 1}));
        }
        final String url = changeSourceUrl;
        // This callback is the layer between ContentCache and the caller's handler: it parses with
        // the handler's parser, keeps the list in the sources field, and forwards the outcome.
        LoadCallback<ArrayList[]> myhandler = new LoadCallback<ArrayList[]>() {

            @Override
            public ArrayList[] convert(String input) {
                return parse(input);
            }

            @Override
            public void onSuccess(ArrayList[] result) {
                // A null or empty result array goes through onError(null). The caller then sees
                // the no-more-sources message rather than the network one.
                if (result != null && result.length >= 1) {
                    if (9 == 8 || 9 == 9) {
                        sources = result[0];
                        // A list with one or fewer entries is stored as null, which the adapter
                        // shows as zero rows.
                        if (sources == null || sources.size() <= 1) {
                            sources = null;
                        }
                    }
                    if (handler != null) {
                        handler.onSuccess(result);
                    }
                } else {
                    onError(null);
                }
            }

            @Override
            public void onError(String msg) {
                if (9 == 8 || 9 == 9) {
                    sources = null;
                }
                if (handler != null) {
                    handler.onError(msg);
                }
                //remove cache when error
                ContentCache.getInstance().remove(url);
            }

            public ArrayList[] parse(String data) {
                ArrayList[] results = null;
                if (handler != null) {
                    results = handler.parseSources(data);
                }
                return results;
            }
        };
        // The type is set after the callback is built but before the fetch starts, so parsing sees
        // type 9 and takes the source-list branch.
        handler.setSourceType(9);
        handler.setSortMode(sortMode);
        // This call returns at once. The 300 is passed on to ContentCache unchanged.
        requestTask = ContentCache.getInstance().asyncGet(url, myhandler, 300);
        return true;
    }

    public void showSourcesAt(String bookId, String selectedSid, Book.ChapterMeta meta, int tab) {
        // This uses sort mode 0, so results are ordered by quality. Tab 0 gets start index 1 and
        // any other tab gets 0.
        showSourcesFor(bookId, selectedSid, meta, tab, 0, tab == 0 ? 1 : 0);
    }

    /**
     * Nothing happens when bookId is null. Both callbacks hide the spinner and then call showAt,
     * so the dialog appears whether loading succeeds or fails.
     */
    public void showSourcesFor(String bookId, String selectedSid, Book.ChapterMeta meta, final int tab, int sortMode, int startIndex) {
        if (bookId != null) {
            SourceResponseHandler handler = new SourceResponseHandler() {

                @Override
                public void onSuccess(ArrayList[] result) {
                    // The handler's sourceType is 9 at this point because loadSources sets it.
                    // Every callback therefore updates the source panel.
                    if (sourceType == 8 || sourceType == 9) {
                        sourceAdapter.notifyDataSetChanged();
                        if (sources == null || sources.size() <= 1) {
                            sourcePanel.showMessage(getContext().getResources().getString(R.string.change_source_no_more));
                        } else {
                            sourcePanel.showList();
                        }
                    }
                    loadingDialog.hide();
                    showAt(tab);
                }

                @Override
                public void onError(String err) {
                    loadingDialog.hide();
                    if (sourceType == 8 || sourceType == 9) {
                        sourceAdapter.notifyDataSetChanged();
                        // Only the error text "neterr" gives the network-error message. A null,
                        // empty or any other text gives the no-more-sources message.
                        if (StringUtils.isEmpty(err) || !err.equals("neterr")) {
                            sourcePanel.showMessage(getContext().getResources().getString(R.string.change_source_no_more));
                        } else {
                            sourcePanel.showMessage(getContext().getResources().getString(R.string.network_error_and_refresh));
                        }
                    }
                    showAt(tab);
                }
            };
            loadingDialog.show();
            // If loadSources refuses, the dialog is shown at once with whatever the panel holds,
            // and the spinner is hidden.
            if (!loadSources(bookId, selectedSid, meta, sortMode, startIndex, handler)) {
                show();
                loadingDialog.hide();
            }
        }
    }

    /**
     * This returns without showing when the context is an Activity that is finishing, so no dialog
     * window is attached to an activity that is going away. A negative tab shows the dialog
     * without changing the page.
     */
    public void showAt(int tab) {
        if (context != null) {
            if (context instanceof Activity) {
                if (((Activity) context).isFinishing()) {
                    return;
                }
            }
            if (tab >= 0 && viewPager != null) {
                viewPager.setCurrentItem(tab);
            }
            super.show();
        }
    }

    /**
     * The window is closed first, then the pending request is cancelled. This runs for every
     * dismissal, including the one after a source is chosen.
     */
    @Override
    public void dismiss() {
        super.dismiss();
        AppUtils.cancelTask(requestTask);
    }

    public void setChangeListener(SourceSelectListener listener) {
        this.listener = listener;
    }


    /**
     * The panel stacks the list and an empty-message TextView in a FrameLayout, and only one of
     * them is visible at a time. showMessage and showList switch between them.
     */
    class SourceListPanel extends FrameLayout {
        ListView list;
        TextView emptyView;
        private TextView header;
        private boolean headerShown;

        public SourceListPanel(Context context) {
            super(context);
            list = new ListView(context);
            list.setDivider(null);
            emptyView = new TextView(context);
            emptyView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            emptyView.setGravity(Gravity.CENTER);
            emptyView.setVisibility(View.GONE);
            emptyView.setTextColor(getResources().getColor(R.color.text_brown));
            addView(list);
            addView(emptyView);

            // The count header starts hidden and is only shown by showList when the adapter has
            // rows.
            header = new TextView(getContext());
            int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
            header.setPadding(padding, (int) (padding * 1.8), padding, padding);
            header.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            header.setTextColor(getResources().getColor(R.color.gray));
            header.setVisibility(View.GONE);
            // The header is added here in the constructor, which comes before setAdapter in
            // setupSourceList. That order matters because some Android versions reject
            // addHeaderView after an adapter is set.
            list.addHeaderView(header);
        }

        public void showMessage(String s) {
            emptyView.setText(s);
            list.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        }

        public void showList() {
            list.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);

            if (list.getAdapter() != null && list.getAdapter().getCount() > 0) {
                // getAdapter returns the header-wrapping adapter, whose count includes the header.
                // For example, 3 sources plus 1 header give 4, and 3 is shown.
                header.setText(String.format(context.getString(R.string.source_list_dialog_head), list.getAdapter().getCount() - list.getHeaderViewsCount()));
                header.setVisibility(View.VISIBLE);
                headerShown = true;
            }
        }

        public void setAdapter(ListAdapter adapter) {
            list.setAdapter(adapter);
        }

        public void setItemClickListener(AdapterView.OnItemClickListener onItemClickListener) {
            list.setOnItemClickListener(onItemClickListener);
        }
    }

    void showNotice(int resid, View.OnClickListener listener) {
        DialogHelper.showConfirmRes(getContext(), resid, listener, true);
    }

    /**
     * Fields are filled by one of the two full constructors or by fromJson after the empty
     * constructor. hostQuality starts as unknown and is looked up only when a URL is present.
     */
    public static class BookSource {
        private String bookId;

        private int chapterCount;

        private String lastChapter;

        private String siteName;

        private String sid;

        private String url;

        private int updateTime;

        public HostQuality hostQuality;

        /**
         * This constructor leaves bookId null. The other one is the one parseSources uses.
         */
        public BookSource(String siteName, String sid, String url, String lastChapter, int chapterCount, int updateTime) {
            this.chapterCount = chapterCount;
            this.lastChapter = lastChapter;
            this.siteName = siteName;
            this.sid = sid;
            this.url = url;
            this.updateTime = updateTime;
            hostQuality = HostQuality.HOST_QUALITY_UNKOWN;
            if (!TextUtils.isEmpty(url)) {
                hostQuality = HostQualityManager.getInstance().getQuality(WapRuleManager.getInstance().prefixForHost(url));
            }
        }

        public BookSource(String bookId, String siteName, String sid, String url, String lastChapter, int chapterCount, int updateTime) {
            this.bookId = bookId;
            this.chapterCount = chapterCount;
            this.lastChapter = lastChapter;
            this.siteName = siteName;
            this.sid = sid;
            this.url = url;
            this.updateTime = updateTime;
            hostQuality = HostQuality.HOST_QUALITY_UNKOWN;
            if (!TextUtils.isEmpty(url)) {
                hostQuality = HostQualityManager.getInstance().getQuality(WapRuleManager.getInstance().prefixForHost(url));
            }
        }

        public BookSource() {
        }

        /**
         * optString and optInt give "" and 0 for missing keys, so absent fields never throw.
         */
        public void fromJson(JSONObject object) {
            siteName = object.optString("site_name");
            sid = object.optString("sid");
            url = object.optString("site");
            lastChapter = object.optString("last_chapter_title");
            // The "latest" key is used only when "last_chapter_title" is missing or empty.
            if (TextUtils.isEmpty(lastChapter)) {
                lastChapter = object.optString("latest");
            }
            chapterCount = object.optInt("chapter_count");
            updateTime = object.optInt("update_time");
            hostQuality = HostQuality.HOST_QUALITY_UNKOWN;
            if (!TextUtils.isEmpty(url)) {
                hostQuality = HostQualityManager.getInstance().getQuality(WapRuleManager.getInstance().prefixForHost(url));
            }
        }

        /**
         * The rank maps NICE to -1, BAD to 1 and anything else to 0. parseSources sorts ascending
         * by this value, so good hosts come first.
         */
        public int qualityRank() {
            int rank = 0;
            switch (hostQuality) {
                case HOST_QUALITY_BAD:
                    rank = 1;
                    break;
                case HOST_QUALITY_NICE:
                    rank = -1;
                    break;
                default:
                    break;
            }
            return rank;
        }

        /**
         * A source counts as usable only when its host is known to the catalog, content and
         * translation rule managers. A URL that cannot be parsed gives false.
         */
        public boolean isUsable() {
            boolean isUseful = false;
            try {
                // the host needs catalog, content and translation rules
                if (CatalogTransManager.getInstance().hasSite(new URL(url).getHost())
                        && RuleManager.getInstance().isKnownSite(new URL(url).getHost())
                        && TransRuleManager.getInstance().isRuledHost(new URL(url).getHost()) && url != null) {
                    isUseful = true;
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }

            return isUseful;
        }

        /**
         * The stored time is passed to TimeUtils.formatTime to make the text shown under each row.
         */
        public String formatUpdateTime(Context ctx) {
            return TimeUtils.formatTime(this.updateTime, ctx);
        }

        /**
         * An empty or null site name is shown as the best_source string from the application's
         * resources.
         */
        public String displayName() {
            if (StringUtils.isEmpty(siteName)) {
                return ReaderApplication.getAppContext().getResources().getString(R.string.best_source);
            }
            return siteName;
        }

        public String getLastChapter() {
            return lastChapter;
        }

        public String getUrl() {
            return url;
        }

        public String getSid() {
            return this.sid;
        }

    }

    /**
     * Holds one chapter's location on one site. Its quality is looked up from the URL at
     * construction and is left unknown when the URL is empty.
     */
    public static class ChapterRef {

        private String cid;

        private String cidx;

        private HostQuality quality;

        private String site;

        private String title;

        private String url;

        public ChapterRef(String cid, String cidx, String site, String title, String url) {
            this.cid = cid;
            this.cidx = cidx;
            this.url = url;
            this.site = site;
            this.title = title;
            quality = HostQuality.HOST_QUALITY_UNKOWN;
            if (!TextUtils.isEmpty(url)) {
                quality = HostQualityManager.getInstance().getQualityForUrl(url);
            }
        }

        private boolean isNotEmpty(String text) {
            return text != null && text.length() != 0;
        }

        // 判断章节信息是否完整
        public boolean isComplete() {
            return isNotEmpty(cid) && isNotEmpty(cidx) && isNotEmpty(url) && isNotEmpty(site) && isNotEmpty(title);
        }

        public String getCid() {
            return cid;
        }

        public String getChapterUrl() {
            return url;
        }

        @Override
        public String toString() {
            return "mCid:" + cid + ",mCidx:" + cidx + ",mUrl:" + url + ",mSite:" + site + ",mTitle:" + title;
        }
    }

    public interface SourceSelectListener {
        public void onSourceSelected(BookSource source);

        /**
         * selectChapter passes the dialog's stored cidx as the first argument.
         */
        public void onChapterSelected(String book_id, ChapterRef ref);
    }

    /**
     * This handler parses the fetched JSON and receives the final success or error calls. The
     * sourceType and sortMode values must be set before a response arrives, because parseSources
     * reads both.
     */
    public static abstract class SourceResponseHandler implements LoadCallback<ArrayList[]> {
        /**
         * Types 8 and 9 both parse the source list. With type 8, a result holding fewer than two
         * sources becomes null.
         */
        protected int sourceType = 9;

        public void setSourceType(int st) {
            sourceType = st;
        }

        /**
         * Mode 1 keeps the server's order. Any other value sorts by quality rank.
         */
        private int sortMode = 0;

        @Override
        public ArrayList[] convert(String input) {
            return parseSources(input);
        }

        public void setSortMode(int mode) {
            this.sortMode = mode;
        }

        /**
         * A missing errCode counts as success. Any other code, a parse failure, or a missing data
         * object, which throws inside the try, gives null.
         */
        public final ArrayList[] parseSources(String response) {
            ArrayList[] result = new ArrayList[1];
            try {
                JSONObject obj = new JSONObject(response);
                if (obj.optString("errCode", "000000").equals("000000")) {
                    if (sourceType == 8 || sourceType == 9) {
                        String book_id = obj.optJSONObject("data").optString("bookid");
                        JSONArray sourceArray = obj.optJSONObject("data").optJSONArray("source");
                        // A source array with one entry or fewer leaves result[0] null. With type
                        // 9 this returns a one-element array holding null.
                        if (sourceArray != null && sourceArray.length() > 1) {
                            int count = sourceArray.length();
                            ArrayList<BookSource> sources = new ArrayList<BookSource>(sourceArray.length());
                            for (int i = 0; i < count; i++) {
                                JSONObject o = sourceArray.optJSONObject(i);
                                if (o != null) {
                                    BookSource source = new BookSource(book_id, o.optString("name"), o.optString("sid"), o.optString("listurl"), o.optString("maxName"), o.optInt("maxIndex", 0), o.optInt("updateTime"));
                                    // Unusable entries are dropped before sorting, so the list can
                                    // end up shorter than the JSON array.
                                    if (source.isUsable()) {
                                        sources.add(source);
                                    }
                                }
                            }
                            // Collections.sort is stable, so sources of equal rank keep the
                            // server's order. For example, [BAD, NICE, unknown] becomes [NICE,
                            // unknown, BAD].
                            if (sortMode != 1) {
                                Collections.sort(sources, new Comparator<BookSource>() {
                                    @Override
                                    public int compare(BookSource lhs, BookSource rhs) {
                                        return lhs.qualityRank() - rhs.qualityRank();
                                    }
                                });
                            }
                            result[0] = sources;
                        }
                    }
                    if (sourceType == 8 && (result[0] == null || result[0].size() <= 1)) {
                        result = null;
                    }
                } else {
                    result = null;
                }
            } catch (Exception e) {
                Logger.error("SourceListDialog", e);
                result = null;
            }

            return result;
        }
    }
}
