/*
 * Binds grid cells for ranked books, each showing a cover image and a name. Cells are reused
 * through a ViewHolder kept as the view tag, and images load through the shared ImageLoader with
 * cover options.
 */
package com.bratalia.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bratalia.R;
import com.bratalia.modal.TopListBookInfo;
import com.bratalia.net.ImageOptions;
import com.bratalia.widget.ScrollDeferAdapter;
import com.utils.ImageLoader;

import java.util.List;

public class TopListGridAdapter extends ScrollDeferAdapter {
    private static final String TAG = TopListGridAdapter.class.getName();

    private List<TopListBookInfo> items;
    private LayoutInflater inflater;

    public TopListGridAdapter(Context context, List<TopListBookInfo> items) {
        this.inflater = LayoutInflater.from(context);
        this.items = items;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public View getView(int position, View contentView, ViewGroup parent) {
        ViewHolder holder;
        // A fresh cell is inflated only when none is given for reuse; reused cells read their
        // holder from the tag and are rebound below.
        if(contentView == null) {
            contentView = inflater.inflate(R.layout.gridview_item_top_list, parent, false);
            holder = new ViewHolder();
            holder.nameView = (TextView) contentView.findViewById(R.id.top_list_book_name_in_grid_view);
            holder.coverView = (ImageView) contentView.findViewById(R.id.top_list_cover_in_grid_view);

            contentView.setTag(holder);
        } else {
            holder = (ViewHolder) contentView.getTag();
        }

        TopListBookInfo item = (TopListBookInfo) getItem(position);
        holder.nameView.setText(item.name);
        ImageLoader.getInstance().display(item.cover, holder.coverView, ImageOptions.coverOptions);
        return contentView;
    }

    private static class ViewHolder {
        ImageView coverView;
        TextView nameView;
    }
}
