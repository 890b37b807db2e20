/*
 * Bottom-sheet grid that lists the bookshelf's folders with cover thumbnails and lets the user
 * pick one or create a new one. setBookshelf fills dirs and is the only way to show the dialog,
 * because show is overridden to do nothing. DirAdapter shows one cell per entry in dirs plus a
 * trailing plus cell. Tapping a folder reports its area to the DirSelectListener. Tapping the plus
 * cell or the new folder button opens an input dialog whose validator calls createDir, which
 * allocates an id and reports it to the same listener.
 */
package com.bratalia.dialog;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.bratalia.R;
import com.bratalia.control.BookshelfController;
import com.bratalia.control.DirectoryIdMap;
import com.bratalia.modal.Bookshelf;
import com.bratalia.net.ImageLoaderConfig;
import com.bratalia.net.ImageOptions;
import com.bratalia.net.StringUtils;
import com.bratalia.widget.CoverGridDrawable;
import com.bratalia.widget.GridView;
import com.utils.AppUtils;
import com.utils.config.ReaderSettings;

import java.util.ArrayList;
import java.util.List;

public class DirManagerDialog extends ActivityDialog implements View.OnClickListener, AdapterView.OnItemClickListener {
    private GridView dirGrid;
    private View addDirButton;
    private List<Bookshelf.DirBooks> dirs;
    private DirSelectListener dirSelectListener;
    /**
     * Validator given to every input dialog opened here: it rejects empty names and names of 20 or
     * more characters with a toast, keeping the input open, and otherwise creates the folder and
     * lets the input close.
     */
    private InputDialog.InputValidator inputListener;

    public DirManagerDialog(Context context, DirSelectListener listener) {
        super(context);
        dirSelectListener = listener;
        dirs = new ArrayList<Bookshelf.DirBooks>();
        inputListener = new InputDialog.InputValidator() {
            @Override
            public boolean validate(String input) {
                if (TextUtils.isEmpty(input)) {
                    AppUtils.showToast(getContext(), R.string.err_dir_name_is_empty);
                    return false;
                } else if (input.length() >= 20) {
                    AppUtils.showToast(getContext(), R.string.err_dir_name_too_long);
                    return false;
                } else {
                    createDir(input);
                    return true;
                }
            }
        };
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // requestWindowFeature must come before setContentView, which initViews calls next.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        initViews();
        Window window = getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        // Docks the window full width at the bottom with half dimming behind it; the transparent
        // background and BottomPopupAnimation leave the drawing of the sheet to the layout.
        params.gravity = Gravity.BOTTOM;
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        params.dimAmount = 0.5f;
        onWindowAttributesChanged(params);
        window.setBackgroundDrawableResource(R.color.transparent);
        window.setWindowAnimations(R.style.BottomPopupAnimation);
    }

    protected void initViews() {
        setContentView(R.layout.dialog_dir_manager);
        dirGrid = (GridView) findViewById(R.id.grid_view_dir_list);
        addDirButton = findViewById(R.id.tv_new_dir);
        addDirButton.setOnClickListener(this);
        dirGrid.setOnItemClickListener(this);
        dirGrid.setAdapter(new DirAdapter());
        // Three columns, so for example five folders plus the plus cell fill two rows.
        dirGrid.setNumColumns(3);

        // Tapping the layout's background area closes the sheet.
        findViewById(R.id.dialog_bg).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                if(isShowing()){
                    dismiss();
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_new_dir:
                showNewDirInput();
                break;
        }
    }

    @Override
    public void show() {
        //由setBookshelf调用
    }

    /**
     * A null bookshelf leaves the list unchanged and does not show the dialog.
     */
    public void setBookshelf(Bookshelf bookshelf) {
        if (bookshelf != null) {
            dirs.clear();
            // Entry 0 always holds the main books under area 0, even when there are none.
            dirs.add(new Bookshelf.DirBooks(0, bookshelf.getMainBooks()));
            for (int i = 0; i < bookshelf.getDirNum(); i++) {
                Bookshelf.DirBooks dir = bookshelf.getDir(i);
                // Null and empty folders are skipped, as is area 3; e.g. a shelf with four
                // folders, one empty and one in area 3, yields three entries and four grid cells.
                if (dir == null || dir.size() == 0) {
                    continue;
                }
                if (dir.getArea() == 3) {
                    continue;
                }
                dirs.add(dir);
            }

            // Calls the inherited show, because this class's own show does nothing.
            super.show();
        }
    }

    private int getDirCount() {
        return dirs == null ? 0 : dirs.size();
    }

    private Bookshelf.DirBooks getDirAt(int position) {
        return (position >= 0 && position <= dirs.size()) ? dirs.get(position) : null;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (dirSelectListener != null) {
            // The position one past the last folder is the plus cell; without a listener, no tap
            // does anything, including a tap on the plus cell.
            if (position == getDirCount()) {
                showNewDirInput();
            } else {
                Bookshelf.DirBooks dir = getDirAt(position);
                // Reports the folder's area number, not its position; the main books report 0.
                dirSelectListener.onDirSelected(dir.getArea());
            }
        }
    }

    public void showNewDirInput() {
        DialogHelper.showInputDialog(getContext(), R.string.notice_please_input_dir_name, inputListener);
    }

    public void createDir(String dirName) {
        // A positive id means success; -1 means the name is taken, and any other non-positive
        // value is reported as too long.
        int dirId = DirectoryIdMap.getInstance().allocateId(dirName);
        if (dirId <= 0) {
            if (dirId == -1) {
                AppUtils.showToast(getContext(), R.string.err_dir_name_is_exist);
            } else {
                AppUtils.showToast(getContext(), R.string.err_dir_name_too_long);
            }
        } else if (dirSelectListener != null) {
            dirSelectListener.onDirSelected(dirId);
        }
    }

    public interface DirSelectListener {
        void onDirSelected(int dirId);
    }

    private class DirAdapter extends BaseAdapter {
        @Override
        public Object getItem(int position) {
            return getDirBooks(position);
        }

        @Override
        public int getCount() {
            // One extra cell for the plus tile at the end.
            return getDirCount() + 1;
        }

        public Bookshelf.DirBooks getDirBooks(int position) {
            return position == getDirCount() ? null : getDirAt(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            DirViewHolder holder
                    ;
            // A recycled cell is reused only when it carries a DirViewHolder tag.
            if (convertView != null && convertView.getTag() instanceof DirViewHolder) {
                holder = (DirViewHolder) convertView.getTag();
            } else {
                convertView = getLayoutInflater().inflate(R.layout.listview_item_dir_manager, parent, false);
                holder = new DirViewHolder();
                holder.coverImage = (ImageView) convertView.findViewById(R.id.dir_cover);
                holder.dirNameText  = (TextView) convertView.findViewById(R.id.tv_dir_name);
                holder.bookCountText  = (TextView) convertView.findViewById(R.id.tv_dir_book_num);
                convertView.setTag(holder);
            }

            if (position == getDirCount()) {
                holder.coverImage.setScaleType(ImageView.ScaleType.CENTER);
                holder.coverImage.setImageDrawable(getContext().getResources().getDrawable(R.drawable.plus));
                // Drops any display task still tied to this recycled image view before it shows
                // the plus icon.
                ImageLoaderConfig.getImageLoader().cancelDisplayTask(holder.coverImage);
                holder.coverImage.setBackgroundResource(R.color.bookshelf_background);
                // INVISIBLE rather than GONE keeps the labels' space in the plus cell.
                holder.dirNameText.setVisibility(View.INVISIBLE);
                holder.bookCountText.setVisibility(View.INVISIBLE);
            } else {
                Bookshelf.DirBooks dirBooks = getDirAt(position);
                if (dirBooks == null) {
                    convertView = null;
                } else {
                    holder.dirNameText.setText(dirBooks.getDirName());
                    holder.bookCountText.setText(String.format(ReaderSettings.displayLocale, "共%d本", dirBooks.size()));
                    holder.dirNameText.setVisibility(View.VISIBLE);
                    holder.bookCountText.setVisibility(View.VISIBLE);
                    // Each folder cell gets a new drawable, laid out as a grid of covers sized
                    // from the grid dimensions.
                    final CoverGridDrawable drawable = new CoverGridDrawable();
                    Context context = getContext();
                    drawable.layout(context.getResources().getDimensionPixelSize(R.dimen.SplitImgBackgroundWidthForGrid),
                            context.getResources().getDimensionPixelSize(R.dimen.SplitImgBackgroundHeightForGrid),
                            context.getResources().getDimensionPixelSize(R.dimen.SplitImgChildWidthForGrid),
                            context.getResources().getDimensionPixelSize(R.dimen.SplitImgCHildHeightForGrid)
                    );
                    for (int i = 0; i < dirBooks.size(); i++) {
                        final BookshelfController.BookshelfItem item = dirBooks.get(i);
                        // Only the first four books supply covers.
                        if (i >= 4) {
                            break;
                        }
                        if (StringUtils.isEmpty(item.meta.getCover())) {
                            // Both branches clear the slot first, so a slot whose cover is missing
                            // or still loading draws empty.
                            drawable.setBitmap(i, null);
                        } else {
                            drawable.setBitmap(i, null);
                            // The slot index is captured for the callback, which fills that slot
                            // when its cover arrives and redraws the view.
                            final int index = i;
                            ImageLoaderConfig.getImageLoader().loadImage(item.meta.getCover(), ImageOptions.coverOptions, new ImageLoadingListener() {
                                @Override
                                public void onLoadingStarted(String imageUri, View view) {

                                }

                                @Override
                                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

                                }

                                @Override
                                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                    drawable.setBitmap(index, loadedImage);
                                    drawable.invalidateView();
                                }

                                @Override
                                public void onLoadingCancelled(String imageUri, View view) {

                                }
                            });
                        }
                    }

                    // The drawable is drawn as the background with the foreground cleared, and it
                    // keeps the view so later cover loads can invalidate it.
                    drawable.setImageView(holder.coverImage);
                    holder.coverImage.setImageDrawable(null);
                    holder.coverImage.setBackgroundDrawable(drawable);
                }
            }
            return convertView;
        }

        class DirViewHolder {
            public ImageView coverImage;
            public TextView dirNameText;
            public TextView bookCountText;
        }
    }
}
