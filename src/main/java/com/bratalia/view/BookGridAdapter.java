/*
 * Supplies a grid with book tiles, each showing a book's name and a cover image loaded through the
 * shared ImageLoader. Books arrive either as a ready SuggestBook list or as top-list entries that
 * are converted one by one into SuggestBook, so getView only ever deals with SuggestBook.
 */
package com.bratalia.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bratalia.R;
import com.bratalia.modal.SuggestBooks.SuggestBook;
import com.bratalia.modal.TopListBookInfo;
import com.bratalia.net.ImageOptions;
import com.utils.ImageLoader;
import com.utils.ResultDispatcher;

import java.util.ArrayList;
import java.util.List;

public class BookGridAdapter extends BaseAdapter {

    private static final String TAG = ResultDispatcher.class.getName();

    /**
     * Backing list read by getCount, getItem and getView; the first constructor stores the
     * caller's list reference as is.
     */
    private List<SuggestBook> books;
    private Context context;
    private LayoutInflater inflater;

    public BookGridAdapter(Context context, List<SuggestBook> books) {
        this.context = context;
        inflater = LayoutInflater.from(this.context);
        this.books = books;
    }

    public BookGridAdapter(Context context, List<TopListBookInfo> topListBooks, int flag) {
        this.context = context;
        inflater = LayoutInflater.from(this.context);
        setBooksFromTopList(topListBooks);
    }

    /**
     * Builds a fresh list in input order, replacing the old one; it does not notify the grid, so
     * data changed after display needs notifyDataSetChanged from the caller.
     */
    public void setBooksFromTopList(List<TopListBookInfo> topListBooks) {
        books = new ArrayList<SuggestBook>();
        for (TopListBookInfo topListBook : topListBooks) {
            SuggestBook suggestBook = new SuggestBook(topListBook);
            books.add(suggestBook);
        }
    }

    @Override
    public long getItemId(int i) {
        // The position doubles as the id, so an id only identifies a book while the list order
        // stays the same.
        return i;
    }

    @Override
    public Object getItem(int i) {
        return books.get(i);
    }

    @Override
    public int getCount() {
        return books.size();
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {

        ViewHolder holder;
        // A recycled cell already carries its ViewHolder as tag, so findViewById runs only when a
        // new cell is inflated.
        if (view == null) {
            view = inflater.inflate(R.layout.gridview_item_top_list, viewGroup, false);
            holder = new ViewHolder();
            holder.nameView = (TextView) view.findViewById(R.id.top_list_book_name_in_grid_view);
            holder.coverView = (ImageView) view.findViewById(R.id.top_list_cover_in_grid_view);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        final SuggestBook book = (SuggestBook) getItem(i);
        holder.nameView.setText(book.getName());
        final ImageLoader imageLoader = ImageLoader.getInstance();
        final String uri = book.getCover();
        // Called on every bind, recycled cells included, so the image view is handed the current
        // book's cover URI each time.
        imageLoader.displayImage(uri, holder.coverView,
                ImageOptions.coverOptions);
        return view;
    }

    private static class ViewHolder {
        TextView nameView;
        ImageView coverView;
    }
}
