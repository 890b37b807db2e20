/*
 * Drives a bookshelf screen: it adapts a Bookshelf model into a main list or grid made of an
 * optional ad row, a capacity row, directory tiles, book tiles and an add-book footer, plus a
 * second adapter for the books of one opened directory. Clicks open readers or directories. Long
 * clicks enter an edit mode in which taps toggle entries in a shared BookshelfSelectBooks map. The
 * edit panel's buttons run EditTask subclasses that apply deletes, secret flags or moves off the
 * UI thread. Afterwards each task updates the in-memory shelf and leaves edit mode. Both adapters
 * read the same bookshelf, columnMode, dirPosition and selection state, so refresh() must run
 * after any of them changes.
 */
package com.bratalia.bookshelf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.bratalia.R;
import com.bratalia.activity.BookIntroPage;
import com.bratalia.activity.ContentActivity;
import com.bratalia.activity.WapContentActivity;
import com.bratalia.control.BookshelfController;
import com.bratalia.control.BookshelfController.BookshelfItem;
import com.bratalia.control.ConfigManager;
import com.bratalia.dialog.DialogHelper;
import com.bratalia.dialog.DirManagerDialog;
import com.bratalia.dialog.WaitingDialog;
import com.bratalia.localreader.LocalBookDao;
import com.bratalia.localreader.LocalBookReaderActivity;
import com.bratalia.modal.Bookshelf;
import com.bratalia.modal.Bookshelf.DIR_TYPE;
import com.bratalia.modal.Bookshelf.DirBooks;
import com.bratalia.modal.Bookshelf.Position;
import com.bratalia.modal.BookshelfSelectBooks;
import com.bratalia.net.ImageLoaderHelper;
import com.bratalia.net.ImageOptions;
import com.bratalia.net.StringUtils;
import com.bratalia.web.NovelWebView;
import com.bratalia.widget.BaseSelectDialog;
import com.bratalia.widget.CoverGridDrawable;
import com.bratalia.widget.GridView;
import com.bratalia.widget.YoungSelectDialog;
import com.bratalia.widget.pull.PullToRefreshListGridView;
import com.utils.AppUtils;
import com.utils.ImageLoader;
import com.utils.TimeUtils;
import com.utils.config.ReaderSettings;
import com.utils.Logger;
import com.utils.storage.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Also serves as the click, item-click, long-click and directory-chooser listener for every widget
 * it binds, so onClick dispatches on view ids and the item handlers branch on whether a directory
 * is open.
 */
public class BookshelfView implements View.OnClickListener, AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener, DirManagerDialog.DirSelectListener {
    /**
     * Kind of cell at a main-adapter position, as worked out by getItemType from the header
     * layout.
     */
    public enum ItemType {
        POSITION_AD_VIEW, POSITION_CAPACITY, POSITION_DIR, POSITION_BOOK, POSITION_FOOTER
    }

    /**
     * Callbacks to the host when edit mode starts or ends, and when a delete leaves the shelf
     * empty.
     */
    public interface EditModeListener {

        /**
         * Called from enterEditMode after the panels are shown and the adapters refreshed.
         */
        void onEditStart();

        /**
         * Called at the end of exitEditMode on every call, even when edit mode was already off.
         */
        void onEditExit();

        /**
         * Called after a delete task removes books and bookshelf.isEmpty() reports true.
         */
        void onBookshelfEmpty();
    }

    /**
     * Receives taps on the add-book footer cell; the tap is ignored while in edit mode.
     */
    public interface FooterClickListener {
        void onFooterClick();
    }

    /**
     * Main-shelf adapter; positions run ad slots, capacity slots, directory tiles, then main
     * books, then one footer cell, all counted by the outer class's header helpers.
     */
    public class BookshelfAdapter extends BaseAdapter {
        /**
         * Caches the child views of one inflated book or directory cell; it is stored as the
         * cell's tag so recycled views skip the findViewById calls.
         */
        private class ViewHolder {

            TextView title;

            ImageView cover;

            /**
             * Only set for the one-column list layout (columnMode 2); the grid layout leaves it
             * null, which is why every write to it checks columnMode first.
             */
            TextView chapterText;

            /**
             * Shows either a "new" mark, an unread count or, in edit mode, the number of selected
             * books in a directory.
             */
            TextView badgeText;

            ImageView wapLinkIcon;

            View secretFlag;
            
            View localFlag;

            ImageView selectIcon;

            /**
             * Shown on books and directories of area 1 when the unread count reaches the
             * auto-remove threshold.
             */
            ImageView fatIcon;

        }

        /**
         * Built from the outer context when the adapter is constructed; used for every inflated
         * cell.
         */
        protected LayoutInflater inflater = LayoutInflater.from(context);

        /**
         * Delegates to the outer class so DirBookAdapter can override it and treat every position
         * as a book.
         */
        protected ItemType getItemType(int position) {
            return BookshelfView.this.getItemType(position);
        }

        /**
         * Maps an adapter position to a main-shelf book by subtracting the header count; the last
         * position is the footer and yields null. With 3 header cells, position 3 maps to main
         * book 0.
         */
        protected BookshelfItem getBookAt(int position) {
            BookshelfItem item = null;
            if (bookshelf != null && position >= 0) {
                int headerCount = getHeaderCount();
                if (position >= headerCount && position < (getCount() - 1)) {
                    item = bookshelf.getMainBooks().get(position - headerCount);

                }
            }
            return item;
        }

        /**
         * Directory tiles sit at the end of the header block, after the ad and capacity slots. The
         * index is therefore position minus (headerCount - dirNum). With 1 capacity slot and 2
         * dirs, position 1 gives dir 0 and position 2 gives dir 1. Earlier header positions go
         * negative and yield null.
         */
        private DirBooks getDirAt(int position) {
            DirBooks books = null;
            if (bookshelf != null && position >= 0) {
                int headerCount = getHeaderCount();
                if (position < headerCount) {
                    int dirNum = bookshelf.getDirNum();
                    int dirIndex = position - (headerCount - dirNum);
                    if (dirIndex >= 0 && dirIndex < dirNum) {
                        books = bookshelf.getDir(dirIndex);
                    }
                }
            }
            return books;
        }

        @Override
        public int getCount() {
            // Header cells plus the single footer cell, plus main books once a shelf is set; with
            // no shelf it is still headers + 1.
            int count = 0;
            count = getHeaderCount() + 1;
            if (bookshelf != null) {
                count += bookshelf.getMainBooksSize();
            }
            return count;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Type 1 marks the non-book cells (position 0, and the capacity slot when an ad takes
         * position 0), so the ad web view and the capacity view are never passed back as
         * convertView for book cells.
         */
        @Override
        public int getItemViewType(int position) {
            return position == 0 || (position == getCapacitySlots() && isAdShowing()) ? 1 : 0;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        /**
         * Reuses the holder stored on a recycled view, or inflates the layout for the current
         * columnMode and fills a new holder. In both cases every flag and badge is hidden first,
         * so a recycled cell does not keep another item's marks.
         */
        private View inflateItemView(View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            if (convertView != null && convertView.getTag() != null) {
                holder = (ViewHolder) convertView.getTag();
            } else {
                holder = new ViewHolder();
                View view;
                if (columnMode == 2) {
                    view = inflater.inflate(R.layout.listview_bookshelf_item, parent, false);
                    holder.chapterText = (TextView) view.findViewById(R.id.book_newest_chapter);
                } else {
                    view = inflater.inflate(R.layout.gridview_bookshelf_item, parent, false);
                }
                view.setTag(holder);
                holder.title = (TextView) view.findViewById(R.id.shelf_book_name_text);
                holder.cover = (ImageView) view.findViewById(R.id.shelf_book_cover_image);
                holder.badgeText = (TextView) view.findViewById(R.id.to_read_chapter_num);
                holder.wapLinkIcon = (ImageView) view.findViewById(R.id.image_view_wap_link);
                holder.secretFlag = view.findViewById(R.id.secret_flag);
                holder.localFlag = view.findViewById(R.id.local_flag);
                holder.selectIcon = (ImageView) view.findViewById(R.id.img_view_select);
                holder.fatIcon = (ImageView) view.findViewById(R.id.img_view_fat);
                convertView = view;
            }

            if (holder != null) {
                holder.badgeText.setVisibility(View.GONE);
                holder.wapLinkIcon.setVisibility(View.GONE);
                holder.secretFlag.setVisibility(View.GONE);
                holder.localFlag.setVisibility(View.GONE);
                holder.selectIcon.setVisibility(View.GONE);
                holder.fatIcon.setVisibility(View.GONE);
            }

            return convertView;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ItemType type = getItemType(position);
            View resultView = null;
            // ad view
            if (type == ItemType.POSITION_AD_VIEW) {
                // The single ad web view instance is returned as is; it is never inflated or
                // recycled here.
                resultView = adWebView;
            } else if (type == ItemType.POSITION_CAPACITY) {
                // The capacity row is inflated once, kept in a field and reused; only its text is
                // rewritten on each call.
                if (capacityView == null) {
                    capacityView = LayoutInflater.from(context).inflate(
                            R.layout.layout_bookshelf_capacity, parent, false);
                    capacityText = (TextView) capacityView.findViewById(R.id.tv_capacity);
                }
                // Book count from getTotalNum, or 0 when no shelf is set yet.
                int size = bookshelf == null ? 0 : bookshelf.getTotalNum();
                int maxnum = ReaderSettings.coverWidth;
                capacityText.setText(String.format(capacityFormat, size, maxnum));
                resultView = capacityView;
            } else {
                resultView = inflateItemView(convertView, parent);
                ViewHolder holder = (ViewHolder) resultView.getTag();
                if (holder != null) {
                    // initialize holder
                    holder.cover.setScaleType(ImageView.ScaleType.FIT_XY);
                    switch (type) {
                        case POSITION_DIR:
                            // Null for header positions before the first directory. In that case
                            // the cell gets no content.
                            DirBooks dir = getDirAt(position);
                            if (dir == null) {
                                resultView = null;
                            } else {
                                holder.title.setText(dir.getDirName());
                                // Composite cover made of up to four child thumbnails, sized from
                                // list or grid dimensions depending on columnMode.
                                final CoverGridDrawable drawable = new CoverGridDrawable();
                                if (columnMode == 2) {
                                    drawable
                                            .layout(
                                                    context
                                                            .getResources()
                                                            .getDimensionPixelSize(
                                                                    R.dimen.SplitImgBackgroundWidthForList),
                                                    context
                                                            .getResources()
                                                            .getDimensionPixelSize(
                                                                    R.dimen.SplitImgBackgroundHeightForList),
                                                    context
                                                            .getResources()
                                                            .getDimensionPixelSize(
                                                                    R.dimen.SplitImgChildWidthForList),
                                                    context
                                                            .getResources()
                                                            .getDimensionPixelSize(
                                                                    R.dimen.SplitImgCHildHeightForList));
                                } else {
                                    drawable
                                            .layout(
                                                    context
                                                            .getResources()
                                                            .getDimensionPixelSize(
                                                                    R.dimen.SplitImgBackgroundWidthForGrid),
                                                    context
                                                            .getResources()
                                                            .getDimensionPixelSize(
                                                                    R.dimen.SplitImgBackgroundHeightForGrid),
                                                    context
                                                            .getResources()
                                                            .getDimensionPixelSize(
                                                                    R.dimen.SplitImgChildWidthForGrid),
                                                    context
                                                            .getResources()
                                                            .getDimensionPixelSize(
                                                                    R.dimen.SplitImgCHildHeightForGrid));
                                }
                                for (int i = 0; i < dir.size(); i++) {
                                    BookshelfItem item = dir.get(i);
                                    // Only the first four books fill the composite; each slot
                                    // starts empty and is filled asynchronously.
                                    if (i < 4) {
                                        if (StringUtils.isEmpty((CharSequence) item.meta.getCover())) {
                                            drawable.setBitmap(i, null);
                                        } else {
                                            drawable.setBitmap(i, null);
                                            // Copied into a final local because the anonymous
                                            // listener cannot capture the changing loop variable.
                                            final int slot = i;
                                            ImageLoaderHelper.getInstance().loadImage(item.meta.getCover(),
                                                    ImageOptions.coverOptions, new com.nostra13.universalimageloader.core.listener.ImageLoadingListener() {

                                                        @Override
                                                        public void onLoadingStarted(String arg0, View arg1) {
                                                        }

                                                        @Override
                                                        public void onLoadingFailed(String arg0, View arg1,
                                                                com.nostra13.universalimageloader.core.assist.FailReason arg2) {
                                                        }

                                                        @Override
                                                        public void onLoadingComplete(String arg0, View arg1,
                                                                Bitmap arg2) {
                                                            // The loaded bitmap is applied only when
                                                            // drawable.isCurrent() returns true; otherwise the
                                                            // result is dropped.
                                                            if (drawable.isCurrent()) {
                                                                drawable.setBitmap(slot, arg2);
                                                                drawable.invalidateView();
                                                            }
                                                        }

                                                        @Override
                                                        public void onLoadingCancelled(String arg0, View arg1) {
                                                        }
                                                    });
                                        }
                                    }
                                }
                                // The composite is set as the background and the foreground image
                                // is cleared, so a previous book cover does not draw over it.
                                drawable.setImageView(holder.cover);
                                holder.cover.setImageDrawable(null);
                                holder.cover.setBackgroundDrawable(drawable);
                                if (columnMode == 2) {
                                    holder.chapterText.setText(String.format(
                                            ReaderSettings.displayLocale, "共%d本", dir.size()));
                                }
                                // Outside edit mode a directory with updates shows the fat icon
                                // for area 1 and a "new" badge otherwise. In edit mode the badge
                                // instead shows how many books of that directory's area are
                                // selected, and stays hidden at zero.
                                if (!isEditMode()) {
                                    if (dir.getUpdateNum() > 0) {
                                        if (dir.getArea() == 1) {
                                            holder.fatIcon.setVisibility(View.VISIBLE);
                                        } else {
                                            holder.badgeText.setVisibility(View.VISIBLE);
                                            holder.badgeText.setText("新");
                                        }
                                    }
                                } else {
                                    if (selectedBooks != null) {
                                        int selectedNum = selectedBooks
                                                .getSelectNum(dir.getArea());
                                        if (selectedNum > 0) {
                                            holder.badgeText.setVisibility(View.VISIBLE);
                                            holder.badgeText.setText(String.valueOf(selectedNum));
                                        }
                                    }
                                }
                            }
                            break;

                        case POSITION_FOOTER:
                            // The footer shows a centered plus icon; a pending cover load for this
                            // recycled ImageView is cancelled so it cannot later overwrite the
                            // icon.
                            holder.cover.setScaleType(ImageView.ScaleType.CENTER);
                            holder.cover.setImageDrawable(context.getResources().getDrawable(
                                    R.drawable.plus));
                            ImageLoaderHelper.getInstance().cancelDisplayTask(holder.cover);
                            holder.cover.setBackgroundResource(R.color.bookshelf_background);
                            holder.badgeText.setVisibility(View.GONE);
                            holder.secretFlag.setVisibility(View.GONE);
                            // Only the list layout has room for the add-book caption and detail
                            // text; the grid footer has an empty title.
                            if (columnMode == 2) {
                                holder.title.setText(R.string.bookshelf_operator_btn_add_new);
                                holder.chapterText
                                        .setText(R.string.bookshelf_operator_btn_add_new_detail);
                            } else {
                                holder.title.setText("");
                            }
                            break;

                        default:
                            // A book cell; the record id length picks the title. A non-empty name
                            // with an id of up to 12 characters is shown as is, with 13 or more it
                            // gets the "(旧)" suffix, and with an empty name a placeholder string
                            // is shown.
                            BookshelfItem item = getBookAt(position);
                            if (!StringUtils.isEmpty((CharSequence) item.record.getName())
                                    && 12 >= item.record.getId().length()) {
                                holder.title.setText(item.record.getName());
                            } else if (!StringUtils.isEmpty((CharSequence) item.record.getName())
                                    && 12 < item.record.getId().length()) {

                                holder.title.setText(item.record.getName() + "(旧)");
                            } else {
                                holder.title.setText(R.string.bookshelf_book_was_filter);
                            }
                            ImageLoader.getInstance().displayImage(item.meta.getCover(), holder.cover,
                                    ImageOptions.coverOptions);
                            AppUtils.setImageBackground(holder.cover, R.drawable.book_cover);
                            if (columnMode == 2) {
                                StringBuilder builder = new StringBuilder();
                                // List-mode detail line: area 3 books get no detail; others get an
                                // optional unread prefix for area 1, an age label, then the newest
                                // chapter title.
                                if (item.record.getBookshelfArea() == 3){
                                    holder.chapterText.setText("");
                                }else{
                                    if (item.record.getBookshelfArea() == 1) {
                                        int nUnread = item.getUnreadCount();
                                        // Negative unread counts are clamped so the label never
                                        // shows a negative number.
                                        if (nUnread < 0)
                                            nUnread = 0;
                                        builder.append(context.getString(R.string.bookshelf_yangfei_item_desc_text_start)
                                                + nUnread+context.getString(R.string.bookshelf_yangfei_item_desc_text_ned));
                                        builder.append(" ");
                                    }
                                    // The age label is skipped when no update timestamp is stored
                                    // (0).
                                    if (item.record.getUpdateTimestamp() != 0) {
                                        // Days since the last update choose one of the 13
                                        // time_span labels. Days 0 to 6 map directly to indexes 0
                                        // to 6. Then come buckets under 30, 60, 90, 180 and 365
                                        // days, and index 12 for a year or more. For example 45
                                        // days gives index 8.
                                        int days = TimeUtils.daysSince(item.record
                                                .getUpdateTimestamp());
                                        if (days == 0) {
                                            builder.append(timeSpanLabels[0]);
                                        } else if (days == 1) {
                                            builder.append(timeSpanLabels[1]);
                                        } else if (days == 2) {
                                            builder.append(timeSpanLabels[2]);
                                        } else if (days == 3) {
                                            builder.append(timeSpanLabels[3]);
                                        } else if (days == 4) {
                                            builder.append(timeSpanLabels[4]);
                                        } else if (days == 5) {
                                            builder.append(timeSpanLabels[5]);
                                        } else if (days == 6) {
                                            builder.append(timeSpanLabels[6]);
                                        } else if (days < 30) {
                                            builder.append(timeSpanLabels[7]);
                                        } else if (days < 60) {
                                            builder.append(timeSpanLabels[8]);
                                        } else if (days < 90) {
                                            builder.append(timeSpanLabels[9]);
                                        } else if (days < 180) {
                                            builder.append(timeSpanLabels[10]);
                                        } else if (days < 365) {
                                            builder.append(timeSpanLabels[11]);
                                        } else {
                                            builder.append(timeSpanLabels[12]);
                                        }
                                    }
                                    builder.append(" ");
                                    builder.append(context
                                            .getString(R.string.newest_chapter_tag));
                                    // Prefers the global latest chapter and falls back to the
                                    // site's latest chapter when the global one is empty.
                                    if (!TextUtils
                                            .isEmpty(item.meta.getGlobalLastChapter())) {
                                        builder.append(item.meta
                                                .getGlobalLastChapter());
                                    } else {
                                        builder.append(item.meta.getSiteLastChapter());
                                    }
                                    holder.chapterText.setText(builder
                                            .toString());
                                }

                            }
                            holder.badgeText.setVisibility(View.GONE);
                            // Badges only outside edit mode, and never for recommended books or
                            // books whose meta status is 1. Area 1 books show the fat icon once
                            // unread chapters reach the configured auto-remove count. Other books
                            // show "新" when flagged new, else an unread count only between 1 and
                            // 20.
                            if (!isEditMode() && !item.record.isRecommended()
                                    && item.meta.getStatus() != 1) {
                                if (item.record.getBookshelfArea() == 1) {
                                    if (item.getUnreadCount() >= ConfigManager
                                            .getAutoRemoveChapterNum()) {
                                        holder.fatIcon.setVisibility(View.VISIBLE);
                                    }
                                } else {
                                    if (item.record.isHasNew()) {
                                        holder.badgeText.setVisibility(View.VISIBLE);
                                        holder.badgeText.setText("新");
                                    } else if (item.meta.getStatus() != 1) {
                                        int catCount = item.getUnreadCount();
                                        if (catCount > 0 && catCount <= 20) {
                                            holder.badgeText.setVisibility(View.VISIBLE);
                                            holder.badgeText.setText(String.valueOf(catCount));
                                        }
                                    }
                                }

                            }
                            Logger.debug("bookshelf",
                                    item.record.getName() + " chn:" + item.meta.getGlobalChn()
                                            + " cidx:" + item.record.getCidx() + " status:"
                                            + item.record.getCacheStatus() + " size:"
                                            + item.record.getCacheSize());
                            // Marks books whose chapters the controller reports as cached.
                            if (BookshelfController.getInstance().isRecordCached(item.record)) {
                                holder.localFlag.setVisibility(View.VISIBLE);
                            }
                            if (item.record.getSecret()) {
                                holder.secretFlag.setVisibility(View.VISIBLE);
                            }
                            // In edit mode every book shows a checkbox whose state comes from
                            // whether its record id is a key in selectedBooks.
                            if (editMode) {
                                holder.selectIcon.setVisibility(View.VISIBLE);
                                if (selectedBooks.containsKey(item.record.getId())) {
                                    holder.selectIcon
                                            .setImageResource(R.drawable.ic_checkbox_checked);
                                } else {
                                    holder.selectIcon
                                            .setImageResource(R.drawable.ic_checkbox_uncheck_white);
                                }
                            }
                            break;
                    }

                } else {
                    resultView = null;
                }
            }

            return resultView;
        }

    }

    /**
     * Adapter for the dir panel grid; it lists only the books of the directory at dirPosition,
     * with no headers or footer, and reuses the parent's cell rendering.
     */
    public class DirBookAdapter extends BookshelfAdapter {

        @Override
        public int getCount() {
            int count = 0;
            // Empty while on the main shelf, so the hidden dir grid renders nothing.
            if (dirType != DIR_TYPE.DIR_TYPE_MAIN && bookshelf != null) {
                DirBooks dir = bookshelf.getDir(dirPosition);
                if (dir != null) {
                    count = dir.size();
                }
            }
            return count;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getItemViewType(int position) {
            return 0;
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }

        /**
         * Every cell is a book, so getView always takes the book branch and uses getBookAt below.
         */
        @Override
        protected ItemType getItemType(int arg0) {
            return ItemType.POSITION_BOOK;
        }

        /**
         * Indexes straight into the open directory; positions outside 0..getCount()-1 yield null.
         */
        @Override
        protected BookshelfItem getBookAt(int position) {
            BookshelfItem item = null;
            if (bookshelf != null && position >= 0 && position < getCount()) {
                DirBooks dir = bookshelf.getDir(dirPosition);
                if (dir != null) {
                    item = dir.get(position);
                }
            }
            return item;
        }

    }

    /**
     * Base for edit-panel operations: the waiting dialog is shown on the UI thread, the work runs
     * in the background, then the in-memory update runs and edit mode is left. Subclasses override
     * only the hooks they need.
     */
    abstract class EditTask extends AsyncTask<Object, Object, Object> {

        @Override
        protected final void onPreExecute() {
            waitingDialog.show();
        }

        /**
         * Splits the selection by area. Area 3 entries are local files: the bid is parsed into an
         * int id and the cid is taken as the file path. A bid that fails to parse drops both id
         * and path but still adds the book to localItems. All other entries go to the remote id
         * and item lists. The hooks then run in order: ids, files, updates.
         */
        @Override
        protected final Object doInBackground(Object... arg0) {
            if (selectedBooks != null) {
                Position[] positions = new Position[selectedBooks.size()];
                positions = selectedBooks.getAll().values().toArray(positions);
                ArrayList<String> bids = new ArrayList<String>();
                ArrayList<Integer> ids = new ArrayList<Integer>();
                ArrayList<String> localFiles = new ArrayList<String>();
                ArrayList<BookshelfItem> items = new ArrayList<BookshelfItem>();
                ArrayList<BookshelfItem> localItems = new ArrayList<BookshelfItem>();
                for (Position position : positions) {
                    if (position != null) {
                        if (position.getArea() == 3) {
                            try {
                                ids.add(Integer.parseInt(position.getBid()));
                                localFiles.add(position.getCid());
                            } catch (Exception e) {
                            }
                            localItems.add(position.getBook());
                        } else {
                            bids.add(position.getBid());
                            items.add(position.getBook());
                        }
                    }
                }
                handleBookIds(bids, ids);
                handleLocalFiles(localFiles);
                handleBookUpdates(items, localItems);
            }
            return null;
        }

        /**
         * onTaskFinished runs before exitEditMode because exitEditMode refreshes the adapters, so
         * the in-memory changes must already be applied for the redraw to show them.
         */
        @Override
        protected final void onPostExecute(Object result) {
            waitingDialog.hide();
            onTaskFinished();
            exitEditMode();
        }

        /**
         * Runs on the background thread; the default does nothing.
         */
        protected void handleBookIds(List<String> bookIds, List<Integer> localBookIds) {
        }

        protected void handleLocalFiles(List<String> files) {

        }

        protected void handleBookUpdates(List<BookshelfItem> books, List<BookshelfItem> localBooks) {

        }

        /**
         * A cancelled task skips onTaskFinished, so the in-memory shelf is left unchanged, but
         * edit mode is still exited.
         */
        @Override
        protected void onCancelled() {
            waitingDialog.hide();
            exitEditMode();
        }

        /**
         * Runs on the UI thread after the background hooks, and is where subclasses change the
         * in-memory bookshelf.
         */
        protected abstract void onTaskFinished();
    }

    Context context;

    private PullToRefreshListGridView bookListView;

    private ViewGroup editPanel;

    /**
     * Overlay that holds the open directory's header and grid; clicks on the panel itself close
     * the directory.
     */
    ViewGroup dirPanel;

    private ViewGroup editHeadPanel;

    private TextView deleteNumText;

    private View deleteView;

    private View moveView;

    private TextView selectAllText;

    private View secretView;

    private View unsecretView;

    private TextView editHeadTitle;

    private View editHeadCancel;

    private TextView dirNameText;

    private TextView dirDescText;

    private View dirSettingView;

    private GridView dirGridView;

    private EditModeListener editListener;

    private FooterClickListener footerListener;

    /**
     * Shared model read by both adapters; null until setBookshelf is called, and every reader
     * checks for that.
     */
    Bookshelf bookshelf;

    /**
     * Selected books keyed by record id, each with its Position (dir index, index in list, area);
     * cleared on entering edit mode, not on leaving it.
     */
    BookshelfSelectBooks selectedBooks;

    private DirManagerDialog dirManagerDialog;

    private boolean editMode = false;

    /**
     * DIR_TYPE_MAIN while the main shelf is shown; otherwise the kind of the open directory,
     * chosen from its area in openDir.
     */
    private DIR_TYPE dirType = DIR_TYPE.DIR_TYPE_MAIN;

    /**
     * Index of the open directory in the bookshelf's directory list.
     */
    private int dirPosition = 0;

    /**
     * Area of the directory when opened; refresh closes the panel if the dir at dirPosition later
     * reports a different area.
     */
    private int dirArea = 0;

    protected Animation showEditAnim;

    protected Animation hideEditAnim;

    protected Animation showDirAnim;

    protected Animation hideDirAnim;

    private WaitingDialog waitingDialog;

    /**
     * Last started EditTask; it is cancelled before a new one starts and on release.
     */
    private AsyncTask currentTask;

    private String[] timeSpanLabels = null;

    /**
     * Cleared by hideAd after a load error; nothing in this class sets it back to true, so one
     * failure stops ads for this view.
     */
    private boolean adEnabled = true;

    private NovelWebView adWebView;

    /**
     * Set only by the web view's page-loaded callback; the ad slots are counted only once it is
     * true.
     */
    private boolean adLoaded;

    private View capacityView;

    private TextView capacityText;

    private String capacityFormat;

    /**
     * Choices for the unread-chapter threshold at which books are marked fat, shown in the fat
     * settings dialog.
     */
    private int[] fatSpanOptions = new int[] {
            10, 20, 50, 100, 500
    };

    private YoungSelectDialog fatSettingDialog;

    /**
     * 0 until setupAdapters runs, then 1 for a three-column grid or 2 for a one-column list; it
     * decides cell layout, ad and capacity slot counts, and which text is shown.
     */
    private int columnMode = 0;

    /**
     * Binds the panels and listeners, loads the time labels, and builds the animations, the
     * selection map, the directory chooser and the waiting dialog. setupAdapters must still be
     * called before the list shows any cells.
     */
    public BookshelfView(Context context, PullToRefreshListGridView listView, ViewGroup editPanel,
            ViewGroup dirPanel, ViewGroup editPanelHead) {
        this.context = context;
        bookListView = listView;
        editHeadPanel = editPanelHead;
        bindPanels(editPanel, dirPanel);
        bookListView.setOnItemClickListener(this);
        ((GridView) bookListView.getRefreshableView()).setOnItemLongClickListener(this);
        timeSpanLabels = context.getResources().getStringArray(R.array.time_span);
        selectedBooks = new BookshelfSelectBooks();
        dirManagerDialog = new DirManagerDialog(this.context, this);
        // Slides a panel up from one full panel height below its place; hideEditAnim is the
        // reverse, ending one height lower.
        showEditAnim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 1.0f,
                Animation.RELATIVE_TO_SELF, 0.0f);
        showEditAnim.setDuration(150);
        hideEditAnim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 1.0f);
        hideEditAnim.setDuration(150);
        showDirAnim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 1.0f,
                Animation.RELATIVE_TO_SELF, 0.0f);
        showDirAnim.setDuration(150);
        // The panel background stays transparent while sliding and becomes translucent only at the
        // end, so the dimmed backdrop does not slide in with the panel.
        showDirAnim.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
                if (BookshelfView.this.dirPanel != null) {
                    BookshelfView.this.dirPanel.setBackgroundResource(R.color.transparent);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (BookshelfView.this.dirPanel != null) {
                    BookshelfView.this.dirPanel.setBackgroundResource(R.color.translucent);
                }
            }
        });
        hideDirAnim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 1.0f);
        hideDirAnim.setDuration(150);
        hideDirAnim.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
                if (BookshelfView.this.dirPanel != null) {
                    BookshelfView.this.dirPanel.setBackgroundColor(Color.TRANSPARENT);
                }

            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
            }
        });

        waitingDialog = new WaitingDialog(this.context);
        waitingDialog.setInfo("正在处理中...");
        waitingDialog.setCloseVisible(false);
        capacityFormat = this.context.getString(R.string.bookshelf_capacity);
    }

    /**
     * Can be called again to attach new panels; the init methods look the child views up again and
     * re-register this object as their listener.
     */
    public void bindPanels(ViewGroup editPanel, ViewGroup dirPanel) {
        this.editPanel = editPanel;
        this.dirPanel = dirPanel;
        initEditPanel();
        initDirPanel();
    }

    public void setEditListener(EditModeListener editListener) {
        this.editListener = editListener;
    }

    public void setFooterListener(FooterClickListener listener) {
        this.footerListener = listener;
    }

    /**
     * Dismisses both dialogs and cancels any running edit task; intended for when the host screen
     * goes away.
     */
    public void release() {
        if (waitingDialog != null) {
            waitingDialog.dismiss();
        }

        if (dirManagerDialog != null) {
            dirManagerDialog.dismiss();
        }

        AppUtils.cancelTask(currentTask);
    }

    public boolean isEditMode() {
        return editMode;
    }

    public boolean isInDir() {
        return dirType != DIR_TYPE.DIR_TYPE_MAIN;
    }

    /**
     * Replaces the model and redraws both adapters; refresh may also close an open directory that
     * no longer matches.
     */
    public void setBookshelf(Bookshelf bookshelf) {
        this.bookshelf = bookshelf;
        refresh();
    }

    /**
     * The column mode follows ReaderSettings.adEnabled: true gives a three-column grid (mode 1),
     * false a one-column list (mode 2). Fresh adapters are then installed on both the main list
     * and the dir grid.
     */
    public void setupAdapters() {
        columnMode = ReaderSettings.adEnabled ? 1 : 2;
        if (columnMode == 1) {
            bookListView.setNumColumns(3);
            if (dirGridView != null) {
                dirGridView.setNumColumns(3);
            }

        } else {
            bookListView.setNumColumns(1);
            if (dirGridView != null) {
                dirGridView.setNumColumns(1);
            }
        }
        bookListView.setAdapter(new BookshelfAdapter());
        if (dirGridView != null) {
            dirGridView.setAdapter(new DirBookAdapter());
        }
    }

    /**
     * Notifies both adapters, unwrapping a HeaderViewListAdapter when the list has added headers.
     * If a directory is open but its index now holds no dir, an empty dir or a dir of another
     * area, the panel is closed, for example after its last book was deleted or moved.
     */
    public void refresh() {
        if (bookListView != null) {
            ListAdapter listAdapter = bookListView.getAdpter();
            if (listAdapter instanceof BaseAdapter) {
                ((BaseAdapter) listAdapter).notifyDataSetChanged();
            } else if (listAdapter instanceof HeaderViewListAdapter) {
                BaseAdapter adapter = (BaseAdapter) ((HeaderViewListAdapter) listAdapter)
                        .getWrappedAdapter();
                adapter.notifyDataSetChanged();
            }
        }
        if (dirGridView != null) {
            ListAdapter listAdapter = dirGridView.getAdapter();
            if (listAdapter instanceof BaseAdapter) {
                ((BaseAdapter) listAdapter).notifyDataSetChanged();
            } else if (listAdapter instanceof HeaderViewListAdapter) {
                BaseAdapter adapter = (BaseAdapter) ((HeaderViewListAdapter) listAdapter)
                        .getWrappedAdapter();
                adapter.notifyDataSetChanged();
            }
        }
        if (dirType != DIR_TYPE.DIR_TYPE_MAIN && dirPanel != null
                && dirPanel.getVisibility() == View.VISIBLE) {
            if (bookshelf == null || bookshelf.getDir(dirPosition) == null
                    || bookshelf.getDir(dirPosition).size() == 0
                    || bookshelf.getDir(dirPosition).getArea() != dirArea) {
                closeDir();
            }
        }
    }

    /**
     * True only when the ad web view has not been created yet, and auto-login and ads are enabled.
     */
    public boolean shouldShowAd() {
        return ReaderSettings.autoLoginEnabled && adEnabled && adWebView == null;
    }

    /**
     * The ad counts as showing only after its page has loaded, so until then no ad slots are
     * reserved and position 0 is the capacity row.
     */
    public boolean isAdShowing() {
        return ReaderSettings.autoLoginEnabled && adEnabled
                && adWebView != null
                && adLoaded;
    }

    /**
     * Creates the web view once. A loaded page sets adLoaded and refreshes so ad slots appear;
     * either error callback drops the view through hideAd.
     */
    public void showAd() {
        if (adWebView == null) {
            adLoaded = false;
            adWebView = NovelWebView.create(context);
            adWebView.setListener(new NovelWebView.WebErrorListener() {

                @Override
                public void onReceivedError(int errorCode, String description, String failingUrl) {
                    hideAd();
                }

                @Override
                public void onPageLoaded() {
                    adLoaded = true;
                    refresh();
                }

                @Override
                public void onLoadError() {
                    hideAd();
                }
            });
            adWebView.loadUrl("");
            adWebView.setClickable(true);
            adWebView.setFocusable(true);
        }
    }

    /**
     * Drops the view and disables ads, then refreshes so the ad slots leave the header count.
     */
    private void hideAd() {
        if (adWebView != null) {
            adWebView = null;
            adEnabled = false;
            refresh();
        }
    }

    /**
     * An empty shelf shows no directory tiles even if directories exist.
     */
    private int getDirCount() {
        return bookshelf == null || bookshelf.isEmpty() ? 0 : bookshelf.getDirNum();
    }

    /**
     * The ad fills a whole row: 3 slots in the grid, 1 in the list.
     */
    private int getAdCount() {
        return isAdShowing() ? (columnMode == 1 ? 3 : 1) : 0;
    }

    /**
     * Cells before the first main book. Grid with ad and 2 dirs: 3 + 3 + 2 = 8. List without ad
     * and 2 dirs: 1 + 0 + 2 = 3.
     */
    private int getHeaderCount() {
        return getDirCount() + getAdCount() + getCapacitySlots();
    }

    /**
     * The capacity row also fills a whole row. Mode 0, before setupAdapters, counts as 1 slot.
     */
    private int getCapacitySlots() {

        return columnMode == 1 ? 3 : 1;
    }

    /**
     * List mode without ad and 2 dirs: header 3, so position 0 is capacity, 1 and 2 are dirs and 3
     * onward are books. With 5 books the footer is at 3 + 5 = 8. With an ad, position 0 is the ad
     * and the capacity row starts at getCapacitySlots(). Every other header position counts as a
     * directory, even when getDirAt finds none for it.
     */
    private ItemType getItemType(int position) {
        int headerCount = getHeaderCount();
        if (position < headerCount) {
            if (position == 0) {
                return isAdShowing() ? ItemType.POSITION_AD_VIEW
                        : ItemType.POSITION_CAPACITY;
            } else if (position == getCapacitySlots() && isAdShowing()) {
                return ItemType.POSITION_CAPACITY;
            } else {
                return ItemType.POSITION_DIR;
            }
        } else {
            if (position == headerCount + (bookshelf != null ? bookshelf.getMainBooksSize() : 0)) {
                return ItemType.POSITION_FOOTER;
            } else {
                return ItemType.POSITION_BOOK;
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, final View view, final int position, long id) {
        // The item id is used as the position, matching getItemId in both adapters, and drives the
        // type lookup.
        if (id >= 0) {
            if (dirType == DIR_TYPE.DIR_TYPE_MAIN) {
                ItemType type = getItemType((int) id);
                switch (type) {
                    case POSITION_DIR:
                        if (bookshelf != null) {
                            // The dir index is id minus ad and capacity slots. In list mode
                            // without ad, id 2 opens dir 1.
                            int dirPosition = (int) id - getAdCount() - getCapacitySlots();
                            openDir(dirPosition);
                        }
                        break;

                    case POSITION_FOOTER:
                        if (!isEditMode() && footerListener != null) {
                            footerListener.onFooterClick();
                        }
                        break;

                    case POSITION_BOOK:
                        if (bookshelf != null) {
                            // In list mode with header 3, id 3 is main book 0.
                            int bookIndex = (int) id - getHeaderCount();
                            if (bookIndex < bookshelf.getMainBooksSize() && bookIndex >= 0) {
                                BookshelfItem item = bookshelf.getMainBooks().get(bookIndex);
                                if (item != null) {
                                    onBookClicked(view, item, bookIndex);
                                }
                            }
                        }
                        break;
                    default:
                        break;
                }
            } else {
                // In the dir panel the id indexes directly into the open directory's books.
                DirBooks dir = bookshelf.getDir(dirPosition);
                if (dir != null) {
                    BookshelfItem item = dir.get((int) id);
                    if (item != null) {
                        onBookClicked(view, item, (int) id);
                    }
                }
            }

        }
    }

    /**
     * A long press enters edit mode. On a book it also selects that book: onBookClicked then sees
     * editMode set and toggles the selection, which enterEditMode has just cleared. Returning true
     * consumes the press.
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        if (id >= 0) {
            if (dirType == DIR_TYPE.DIR_TYPE_MAIN) {
                ItemType type = getItemType((int) id);
                // Non-book cells (ad, capacity, directory, footer) only start edit mode.
                if (type != ItemType.POSITION_BOOK) {
                    enterEditMode();
                } else {
                    int bookIndex = (int) id - getHeaderCount();
                    if (bookIndex >= bookshelf.getMainBooksSize() || bookIndex < 0) {
                        return false;
                    }
                    BookshelfItem item = bookshelf.getMainBooks().get(bookIndex);
                    if (item != null) {
                        enterEditMode();
                        onBookClicked(view, item, bookIndex);
                    }
                }
            } else {
                DirBooks dir = bookshelf.getDir(dirPosition);
                if (dir == null) {
                    return false;
                }
                BookshelfItem item = dir.get((int) id);
                if (item != null) {
                    enterEditMode();
                    onBookClicked(view, item, (int) id);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Dispatches taps from the edit panel, edit head, dir panel and its setting icon, which all
     * register this object as their listener.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.dir_pannel:
                closeDir();
                break;
            case R.id.tv_edit_head_cancel:
                exitEditMode();
                break;
            case R.id.tv_secret:
                setSecret(true);
                break;
            case R.id.img_view_setting:
                showFatSetting();
                break;
            case R.id.tv_select_all:
                selectAll();
                break;
            case R.id.tv_move:
                moveSelected();
                break;
            case R.id.tv_delete:
                deleteSelected();
                break;
            case R.id.tv_unsecret:
                setSecret(false);
                break;
            default:
                break;
        }
    }

    /**
     * Outside edit mode the book is opened according to the current directory type. Inside edit
     * mode the tap toggles its selection and updates that cell's checkbox in place.
     */
    private void onBookClicked(View view, BookshelfItem item, int position) {
        if (item == null) {
            return;
        }
        if (!editMode) {
            // Local books: the record id is parsed as the local database id and the cid holds the
            // file path. A missing file deletes the database row, removes the book from the shelf
            // as an area 3 entry and shows a toast; otherwise the local reader opens when the id
            // parsed to a positive number.
            if (dirType == DIR_TYPE.DIR_TYPE_LOCAL) {
                int bid = 0;
                try {
                    bid = Integer.parseInt(item.record.getId());
                } catch (Throwable t) {
                }
                if (!new File(item.record.getCid()).exists()) {
                    LocalBookDao.getInstance().deleteBookById(bid);
                    HashMap<String, Position> books = new HashMap<String, Position>();
                    Position position2 = new Position(item, dirPosition, position, 3);
                    books.put(item.record.getId(), position2);
                    bookshelf.remove(books);
                    Toast.makeText(
                            context,
                            "<" + item.record.getName() + ">"
                                    + context.getString(R.string.message_file_not_exists),
                            Toast.LENGTH_SHORT).show();
                    refresh();
                } else {
                    if (bid > 0) {
                        LocalBookReaderActivity.startReader(context, bid);
                    }
                }
            } else if (dirType == DIR_TYPE.DIR_TYPE_CJ && context instanceof Activity) {
                BookIntroPage.launch((Activity) context, item.record.getId(), "bookshelf");
            } else {
                // Read mode 0 uses the native content reader; any other mode opens the web reader
                // with the site book id.
                if (item.record.getReadMode() == 0) {
                    ContentActivity.launch(context, item.record.getId());
                } else {
                    WapContentActivity.startReader(context, item.record.getId(), item.meta.getSiteBookId(), false);
                }
            }

        } else {
            String bid = item.record.getId();
            BookshelfAdapter.ViewHolder holder = null;
            if (view.getTag() instanceof BookshelfAdapter.ViewHolder) {
                holder = (BookshelfAdapter.ViewHolder) view.getTag();
            }
            if (selectedBooks.containsKey(bid)) {
                selectedBooks.remove(bid);
                holder.selectIcon.setImageResource(R.drawable.ic_checkbox_uncheck_white);
            } else {
                // Main-shelf selections use dir -1 and area 0; inside a directory they carry
                // dirPosition and that dir's area, which EditTask uses to tell local files from
                // other books.
                int area = 0;
                int dirPos = -1;
                if (dirType != DIR_TYPE.DIR_TYPE_MAIN) {
                    dirPos = dirPosition;
                    area = bookshelf.getDir(dirPos).getArea();
                }
                selectedBooks.put(item.record.getId(), new Position(item, dirPos, position, area));
                holder.selectIcon.setImageResource(R.drawable.ic_checkbox_checked);
            }
            refreshEditHead();
        }
    }

    /**
     * Looks up the dir panel's grid and header views and wires them to this object. The grid's
     * column count uses the same rule as setupAdapters.
     */
    private void initDirPanel() {
        if (dirPanel != null) {
            dirPanel.setOnClickListener(this);
            dirGridView = (GridView) dirPanel.findViewById(R.id.grid_view_dir_book_list);
            dirGridView.setOnItemClickListener(this);
            dirGridView.setOnItemLongClickListener(this);
            if (dirGridView != null) {
                dirGridView.setNumColumns(ReaderSettings.adEnabled ? 3 : 1);
                dirGridView.setAdapter(new DirBookAdapter());
            }
            dirNameText = (TextView) dirPanel.findViewById(R.id.tv_dirname);
            dirDescText = (TextView) dirPanel.findViewById(R.id.tv_desc);
            dirSettingView = dirPanel.findViewById(R.id.img_view_setting);
            dirSettingView.setOnClickListener(this);
        }
    }

    /**
     * Both panels are made clickable and every action view is wired to onClick. Views are looked
     * up only when their panel is non-null.
     */
    private void initEditPanel() {
        if (editPanel != null) {
            editPanel.setClickable(true);
            selectAllText = (TextView) editPanel.findViewById(R.id.tv_select_all);
            selectAllText.setOnClickListener(this);
            deleteView = editPanel.findViewById(R.id.tv_delete);
            deleteView.setOnClickListener(this);
            deleteNumText = (TextView) editPanel.findViewById(R.id.tv_delete_num);
            moveView = editPanel.findViewById(R.id.tv_move);
            moveView.setOnClickListener(this);
            secretView = editPanel.findViewById(R.id.tv_secret);
            secretView.setOnClickListener(this);
            unsecretView = editPanel.findViewById(R.id.tv_unsecret);
            unsecretView.setOnClickListener(this);
        }
        if (editHeadPanel != null) {
            editHeadPanel.setClickable(true);
            editHeadTitle = (TextView) editHeadPanel.findViewById(R.id.tv_edit_head_title);
            editHeadCancel = editHeadPanel.findViewById(R.id.tv_edit_head_cancel);
            editHeadCancel.setOnClickListener(this);
        }
    }

    /**
     * Does nothing outside edit mode or without a head panel. With no selection every action is
     * disabled and the counter shows 0. Otherwise they are enabled and the counter is capped at
     * 99, so 150 selected shows 99. The select-all label flips to "select none" when the current
     * area is fully selected.
     */
    public void refreshEditHead() {
        if(editHeadTitle==null||!this.isEditMode())return;
        int selected = getSelectedCount();
        final int NUM_MAX = 99;
        if (selected == 0) {
            moveView.setEnabled(false);
            unsecretView.setEnabled(false);
            secretView.setEnabled(false);
            deleteView.setEnabled(false);
            deleteNumText.setText(String.valueOf(0));
        } else {
            moveView.setEnabled(true);
            unsecretView.setEnabled(true);
            secretView.setEnabled(true);
            deleteView.setEnabled(true);
            deleteNumText.setText(String.valueOf(selected <= NUM_MAX ? selected : NUM_MAX));
        }
        if (selectAllText != null) {
            if (isAllSelected()) {
                selectAllText.setText(R.string.btn_select_none);
                selectAllText.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.icon_all_2x, 0,
                        0);
            } else {
                selectAllText.setText(R.string.btn_select_all);
                selectAllText.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.icon_all_2x, 0,
                        0);
            }
        }
    }

    public int getSelectedCount() {
        return selectedBooks == null ? 0 : selectedBooks.size();
    }

    /**
     * Runs only when not already editing and an edit panel exists. The old selection is cleared
     * before editing starts, the panel slides in only if hidden, and ad scripts are paused. A
     * refresh then shows the checkboxes.
     */
    public void enterEditMode() {
        if (!isEditMode() && editPanel != null) {
            selectedBooks.clear();
            editMode = true;
            if (editPanel.getVisibility() != View.VISIBLE) {
                editPanel.setVisibility(View.VISIBLE);
                editPanel.startAnimation(showEditAnim);
            }
            if (editHeadPanel != null) {
                editHeadPanel.setVisibility(View.VISIBLE);
                refreshEditHead();
            }
            if (isAdShowing()) {
                adWebView.setJSEnable(false);
            }
            refresh();

            if (editListener != null) {
                editListener.onEditStart();
            }
        }
    }

    /**
     * Leaves the selection in place; it is cleared by the next enterEditMode. Ad scripts are
     * resumed and any open directory chooser is dismissed.
     */
    public void exitEditMode() {
        editMode = false;
        if (editPanel != null && editPanel.getVisibility() == View.VISIBLE) {
            editPanel.setVisibility(View.GONE);
            editPanel.startAnimation(hideEditAnim);
        }
        if (editHeadPanel != null) {
            editHeadPanel.setVisibility(View.GONE);
        }
        if (isAdShowing()) {
            adWebView.setJSEnable(true);
        }

        if (dirManagerDialog != null) {
            dirManagerDialog.dismiss();
        }

        refresh();

        if (editListener != null) {
            editListener.onEditExit();
        }
    }

    /**
     * Area 0 is the main shelf and is never opened as a directory. Area 1 maps to the fat type, 2
     * to CJ, 3 to local, and any other area to a normal directory. The setting icon appears only
     * for area 1, since it edits the fat threshold.
     */
    public void openDir(int position) {
        if (dirPanel != null && bookshelf != null && position >= 0
                && position < bookshelf.getDirNum()) {
            DirBooks dir = bookshelf.getDir(position);
            if (dir != null) {
                int area = dir.getArea();
                if (area == 0) {
                    return;
                }else if (area == 1) {
                    dirType = DIR_TYPE.DIR_TYPE_FAT;
                } else if (area == 3) {
                    dirType = DIR_TYPE.DIR_TYPE_LOCAL;
                } else if (area == 2) {
                    dirType = DIR_TYPE.DIR_TYPE_CJ;
                } else {
                    dirType = DIR_TYPE.DIR_TYPE_NORMAL;
                }
                dirPosition = position;
                dirArea = area;
                if (dirPanel.getVisibility() != View.VISIBLE) {
                    dirPanel.setVisibility(View.VISIBLE);
                    dirPanel.startAnimation(showDirAnim);
                }
                dirNameText.setText(dir.getDirName());
                String desc = dir.getDirDesc();
                if (!TextUtils.isEmpty(desc)) {
                    dirDescText.setText(desc);
                    dirDescText.setVisibility(View.VISIBLE);
                } else {
                    dirDescText.setVisibility(View.GONE);
                }
                if (area == 1) {
                    dirSettingView.setVisibility(View.VISIBLE);
                } else {
                    dirSettingView.setVisibility(View.GONE);
                }
                // The select-all state depends on the current area, so the edit head is recomputed
                // when the directory changes.
                refreshEditHead();
                refresh();
            }
        }
    }

    /**
     * Returns to the main shelf, hiding the panel with its animation if it is still showing, then
     * recomputes the edit head for area 0.
     */
    public void closeDir() {
        dirType = DIR_TYPE.DIR_TYPE_MAIN;
        if (dirPanel.getVisibility() != View.GONE) {
            dirPanel.setVisibility(View.GONE);
            dirPanel.startAnimation(hideDirAnim);
        }
        refreshEditHead();
        refresh();
    }

    /**
     * Toggles selection for the current area only: a full area is cleared by area number (0 for
     * the main shelf) and selections in other areas are kept. Otherwise every book in the area is
     * added.
     */
    private void selectAll() {
        if (editMode && bookshelf != null) {
            if (isAllSelected()) {
                if (dirType != DIR_TYPE.DIR_TYPE_MAIN) {
                    selectedBooks.clear(dirArea);
                } else {
                    selectedBooks.clear(0);
                }
                refreshEditHead();
                refresh();
            } else {
                if (dirType == DIR_TYPE.DIR_TYPE_MAIN) {
                    selectBooks(bookshelf.getMainBooks(), -1, 0);
                } else {
                    DirBooks dir = bookshelf.getDir(dirPosition);
                    if (dir != null) {
                        selectBooks(dir.getBooks(), dirPosition, dir.getArea());
                    }
                }
                refreshEditHead();
                refresh();
            }
        }
    }

    /**
     * Adds or overwrites each book keyed by record id; the list index becomes the Position index,
     * and dirPosition is -1 for the main shelf.
     */
    private void selectBooks(List<BookshelfItem> items, int dirPosition, int area) {
        if (items == null || items.size() == 0) {
            return;
        }
        for (int i = 0; i < items.size(); i++) {
            BookshelfItem item = items.get(i);
            selectedBooks.put(item.record.getId(), new Position(item, dirPosition, i, area));
        }
    }

    /**
     * Compares the number of books in the current area with the number selected in that area. An
     * empty main shelf with nothing selected counts as all selected (0 == 0).
     */
    private boolean isAllSelected() {
        boolean isAllSelected = false;
        if (bookshelf != null && selectedBooks != null) {
            if (dirType == DIR_TYPE.DIR_TYPE_MAIN) {
                isAllSelected = bookshelf.getMainBooksSize() == selectedBooks.getSelectNum(0);
            } else {
                isAllSelected = (bookshelf.getDirByArea(dirArea) != null && bookshelf
                        .getDirByArea(dirArea).size() == selectedBooks
                        .getSelectNum(dirArea));
            }
        }
        return isAllSelected;
    }

    /**
     * Asks for confirmation, then replaces any running task with a delete task. That task removes
     * database rows and files in the background and drops the books from the in-memory shelf
     * afterwards.
     */
    private void deleteSelected() {
        if (selectedBooks != null && selectedBooks.size() != 0) {
            DialogHelper.showConfirm(context, "确定删除已选中的书籍及源文件?", new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    AppUtils.cancelTask(currentTask);
                    currentTask = new EditTask() {

                        @Override
                        protected void handleLocalFiles(List<String> files) {
                            // A file whose parent folder has a sibling flag file named after the
                            // folder plus ".ebook" is deleted with its whole folder and the flag.
                            // For /a/b/c.txt the check is /a/b.ebook. Without the flag only the
                            // file is deleted.
                            if (files != null && files.size() > 0) {
                                for (String path : files) {
                                    File file = new File(path);
                                    if (file.exists()) {
                                        File dir = file.getParentFile();
                                        File flags = new File(dir.getAbsolutePath() + ".ebook");
                                        if (flags.exists()) {
                                            FileUtils.deleteFile(flags);
                                            FileUtils.deleteDir(dir);
                                        } else {
                                            FileUtils.deleteFile(file);
                                        }
                                    }
                                }
                            }
                        }

                        @Override
                        protected void handleBookIds(List<String> bookIds,
                                List<Integer> localBookIds) {
                            // Non-local ids go to the controller in one call; local ids are
                            // deleted one at a time from the local database.
                            if (bookIds.size() > 0) {
                                BookshelfController.getInstance().removeBooks(bookIds);
                            }
                            for (Integer id : localBookIds) {
                                LocalBookDao.getInstance().deleteBookById(id);
                            }
                        }

                        @Override
                        protected void onTaskFinished() {
                            if (bookshelf != null && selectedBooks != null) {
                                bookshelf.remove(selectedBooks.getAll());
                                if (bookshelf.isEmpty() && editListener != null) {
                                    editListener.onBookshelfEmpty();
                                }
                            }
                        }
                    };
                    AppUtils.executeTask(currentTask);
                }
            });
        }
    }

    /**
     * Only hands the current bookshelf to the directory chooser; the chosen directory comes back
     * through onDirSelected, since this object is the chooser's listener.
     */
    private void moveSelected() {
        if (selectedBooks != null && selectedBooks.size() != 0) {
            if (dirManagerDialog != null) {
                dirManagerDialog.setBookshelf(bookshelf);
            }
        }
    }

    /**
     * Sets or clears the secret flag on every selected book whose flag differs. Non-local records
     * use updateSecret. Local books are changed in the database first, and their in-memory flag
     * changes only if that call did not throw.
     */
    private void setSecret(final boolean secret) {
        if (selectedBooks != null && selectedBooks.size() != 0) {
            AppUtils.cancelTask(currentTask);
            currentTask = new EditTask() {

                @Override
                protected void handleBookUpdates(List<BookshelfItem> books,
                        List<BookshelfItem> localBooks) {
                    for (BookshelfItem item : books) {
                        if (item.record != null && item.record.getSecret() != secret) {
                            item.record.updateSecret(secret);
                        }
                    }
                    for (BookshelfItem item : localBooks) {
                        if (item.record != null && item.record.getSecret() != secret) {
                            try {
                                LocalBookDao.getInstance().setSecret(
                                        Integer.parseInt(item.record.getId()), secret);
                                item.record.setSecret(secret);
                            } catch (Exception e) {
                            }
                        }
                    }
                }

                // When secret books are hidden and the task marked books secret, they are removed
                // from the visible shelf, and a toast appears if any were removed.
                @Override
                protected void onTaskFinished() {
                    if (bookshelf != null && selectedBooks != null && ConfigManager.isSecretHidden()
                            && secret) {
                        int size = bookshelf.remove(selectedBooks.getAll());
                        if (size > 0) {
                            AppUtils.showToast(context, "私密模式下，私密书籍已经被隐藏了");
                        }
                    }
                }
            };
            AppUtils.executeTask(currentTask);
        }
    }

    /**
     * Moves the selection into the chosen area. Only non-local records are updated in the
     * background. If bookshelf.move moves fewer books than were selected, a toast says local books
     * cannot be moved.
     */
    @Override
    public void onDirSelected(final int area) {
        if (selectedBooks != null && selectedBooks.size() != 0) {
            AppUtils.cancelTask(currentTask);
            currentTask = new EditTask() {

                @Override
                protected void handleBookUpdates(List<BookshelfItem> books,
                        List<BookshelfItem> localBooks) {
                    for (BookshelfItem item : books) {
                        if (item.record != null && item.record.getBookshelfArea() != area) {
                            item.record.updateBookshelfArea(area);
                        }
                    }
                }

                @Override
                protected void onTaskFinished() {
                    if (bookshelf != null
                            && selectedBooks != null
                            && bookshelf.move(selectedBooks.getAll(), area) < selectedBooks.size()) {
                        AppUtils.showToast(context, "本地电子书不能移动到其它目录");
                    }
                }
            };
            AppUtils.executeTask(currentTask);
        }
    }

    /**
     * Builds the dialog once, with one label per threshold option formatted from fat_setting_msg.
     * A choice stores the new threshold, selects it in the dialog, recounts the fat directory and
     * redraws the fat icons. On every show the dialog preselects the stored value.
     */
    private void showFatSetting() {
        if (fatSettingDialog == null) {
            String[] texts = new String[fatSpanOptions.length];
            String rsp = context.getString(R.string.fat_setting_msg);
            for (int i = 0; i < fatSpanOptions.length; i++) {
                texts[i] = String.format(ReaderSettings.displayLocale, rsp, fatSpanOptions[i]);
            }
            fatSettingDialog = new YoungSelectDialog(context,
                    context.getString(R.string.fat_setting_title), texts, 0);
            fatSettingDialog.setListener(new BaseSelectDialog.OnItemSelectedListener() {

                @Override
                public void onItemSelected(int position) {
                    if (position >= 0 && position < fatSpanOptions.length) {
                        ConfigManager.setAutoRemoveChapterNum(fatSpanOptions[position]);
                        updateFatSetting();
                        recalcFatNum();
                        refresh();
                    }
                }
            });
        }
        fatSettingDialog.show();
        updateFatSetting();
    }

    /**
     * Selects the first option not below the stored value: a stored 30 selects index 2 (50), and a
     * stored 20 selects index 1.
     */
    private void updateFatSetting() {
        int value = ConfigManager.getAutoRemoveChapterNum();
        int position;
        // first option that is not below the current value
        for (position = 0; position < fatSpanOptions.length && value > fatSpanOptions[position]; position++) {
        }
        if (fatSettingDialog != null) {
            fatSettingDialog.selectItem(position);
        }
    }

    /**
     * Only the area 1 directory keeps a fat count, so only it is recounted after the threshold
     * changes.
     */
    private void recalcFatNum() {
        DirBooks fatDir = bookshelf.getDirByArea(1);
        if (fatDir != null) {
            fatDir.calcFatNum();
        }
    }

    /**
     * A book in area 0 is scrolled to its main index plus the header count; with header 3, main
     * index 4 becomes list position 7. A book in a directory opens that directory and scrolls the
     * dir grid to its index there.
     */
    public void jumpToBook(String bookId) {
        if (bookshelf != null && !TextUtils.isEmpty(bookId)) {
            Position pos = bookshelf.findBook(bookId);
            if (pos != null) {
                if (pos.getArea() == 0) {
                    bookListView.setSelection(pos.getPos() + getHeaderCount());
                } else {
                    openDir(pos.getDirNo());
                    if (dirGridView != null) {
                        dirGridView.setSelection(pos.getPos());
                    }
                }
            }
        }
    }

}
