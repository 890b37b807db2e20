/*
 * Fills list rows for ranked books with cover, name, an author line and a description, plus one
 * info line chosen by the sort type. Views are reused through a ViewHolder stored as the row tag.
 * Because of reuse every sort branch sets the info line's visibility, so a row never keeps another
 * row's state. setSortType and setShowAuthorOnly change only how later rows bind.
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
import com.bratalia.modal.TopListBookInfo;
import com.bratalia.net.ImageOptions;
import com.utils.AppUtils;
import com.utils.ImageLoader;
import com.utils.TimeUtils;

import java.util.List;

public class TopListAdapter extends BaseAdapter {
    private static final String TAG = TopListAdapter.class.getName();

    private Context context;

    private List<TopListBookInfo> items;
    private LayoutInflater inflater;

    /**
     * Selects the info line: 0 hides it, 1 views, 2 potential percent, 3 update time, 4
     * collections; other values hide it.
     */
    private int sortType = 0;
    /**
     * True drops the finish status from the author line, leaving author and category.
     */
    private boolean showAuthorOnly = false;
    
    public TopListAdapter(Context context, List<TopListBookInfo> items) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.items = items;
    }
    
    public void setSortType(int sortType) {
        this.sortType = sortType;
    }
    
    public void setShowAuthorOnly(boolean showAuthorOnly) {
        this.showAuthorOnly = showAuthorOnly;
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
    
    private static class ViewHolder {
        TextView nameView;
        TextView authorView;
        TextView descriptionView;
        TextView infoView;
        ImageView coverView;
    }
    
    @Override
    public View getView(int position, View contentView, ViewGroup parent) {
        ViewHolder holder;
        // Rows are inflated only when no recycled view is given; otherwise the holder comes from
        // the tag.
        if (contentView == null) {
            contentView = inflater.inflate(R.layout.listview_item_book_list, parent, false);
            holder = new ViewHolder();
            
            holder.coverView = (ImageView) contentView.findViewById(R.id.image_view_book_cover);
            holder.nameView = (TextView)contentView.findViewById(R.id.text_view_book_name);
            holder.authorView = (TextView)contentView.findViewById(R.id.text_view_book_author);
            holder.descriptionView = (TextView)contentView.findViewById(R.id.text_view_book_description);
            holder.infoView = (TextView)contentView.findViewById(R.id.text_view_book_info);
            
            contentView.setTag(holder);
            
        } else {
            holder = (ViewHolder) contentView.getTag();
        }

        TopListBookInfo book = (TopListBookInfo)getItem(position);
        holder.nameView.setText(book.name);
        ImageLoader.getInstance().display(book.cover, holder.coverView, ImageOptions.coverOptions);
        // Status 0 shows the not-finished text and any other value the finished text, e.g.
        // "author/category/finished".
        holder.authorView.setText(
                showAuthorOnly ? String.format("%s/%s", book.author, book.classify)
                        : String.format("%s/%s/%s", book.author, book.classify,
                                book.status == 0 ? context.getString(R.string.book_status_not_finished)
                                        : context.getString(R.string.book_status_finished)));
        // Surrounding whitespace is trimmed from the description before display.
        holder.descriptionView.setText(book.description.trim());
        
        switch (sortType)
        {
            case 0:
                holder.infoView.setVisibility(View.GONE);
                break;
            case 1:
                holder.infoView.setVisibility(View.VISIBLE);
                holder.infoView.setText(context.getString(R.string.book_list_sort_hot_label, String.valueOf(AppUtils.abbreviateCount(book.pvnum))));
                break;
            case 2:
                // Potential shows only for values above 0 and is followed by a percent sign; 0 or
                // less hides the line.
                if (book.future > 0)
                {
                    holder.infoView.setVisibility(View.VISIBLE);
                    holder.infoView.setText(context.getString(R.string.book_list_sort_potential_label, book.future) + "%");
                } else {
                	holder.infoView.setVisibility(View.GONE);
                }
                break;
            case 3:
                holder.infoView.setVisibility(View.VISIBLE);
                holder.infoView.setText(
                        TimeUtils.formatTime(book.updatetime, context));
                break;
            case 4:
                holder.infoView.setVisibility(View.VISIBLE);
                holder.infoView.setText(context
                        .getString(R.string.book_list_sort_collect_label,
                                String.valueOf(AppUtils
                                        .abbreviateCount(book.collect))));
                break;
            default:
                holder.infoView.setVisibility(View.GONE);
                break;
        }
        
        return contentView;
    }

}
