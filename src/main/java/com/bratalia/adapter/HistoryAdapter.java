/*
 * Shows a list of string tags in a RecyclerView and passes clicks and long clicks on a row to an
 * optional listener, together with the row's current position. The list starts empty. setTags
 * replaces it only with a non-empty list, clearTags empties the list currently held, and getTag
 * reads a tag by position.
 */
package com.bratalia.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bratalia.R;

import java.util.ArrayList;
import java.util.List;

public class HistoryAdapter extends RecyclerView.Adapter {

    private Context context;
    private LayoutInflater inflater;
    private List<String> tags;
    private final int itemLimit = 3;
    private TagListener itemListener;

    public interface TagListener {
        void onItemClick(View view, int position);
        void onItemLongClick(View view, int position);
    }

    public HistoryAdapter(Context context){
        this.context = context;
        inflater = LayoutInflater.from(context);
        // Starts with an empty list, so getItemCount and clearTags work before any setTags call.
        tags = new ArrayList<String>();
    }

    public void setItemListener(TagListener listener) {
        itemListener = listener;
    }

    @Override
    public int getItemCount() {
        return tags.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((TagHolder)holder, position);
    }

    public void bindItem(final TagHolder holder, int position){
        holder.tagView.setText(tags.get(position).toString());
        // The listener must be set before rows bind; rows bound earlier get no click handlers.
        if (itemListener != null) {
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position comes from holder.getLayoutPosition() when the click happens.
                    final int position = holder.getLayoutPosition();
                    itemListener.onItemClick(holder.itemView, position);
                }
            });
            holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    final int position = holder.getLayoutPosition();
                    itemListener.onItemLongClick(holder.itemView, position);
                    // Returning false leaves the long press unconsumed, so the normal click can
                    // still follow it.
                    return false;
                }
            });
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    public TagHolder createHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.recyclerview_item_history, parent, false);
        TagHolder vh = new TagHolder(view);
        return vh;
    }

    class TagHolder extends RecyclerView.ViewHolder {
        TextView tagView;

        public TagHolder(final View view) {
            super(view);

            tagView = (TextView)view.findViewById(R.id.tv_tag);
        }

    }

    /**
     * An empty list is ignored and the old tags stay, so clearTags is the way to empty the list;
     * the given list is kept rather than copied, so later changes by the caller show up here.
     */
    public void setTags(List<String> tags){
        if (tags.size() == 0 || tags == null) {
        } else {
            this.tags = tags;
            notifyDataSetChanged();
        }
    }

    /**
     * Clears the held list in place; after setTags, this is the caller's own list object.
     */
    public void clearTags() {
        this.tags.clear();
        notifyDataSetChanged();
    }

    public String getTag(int position) {
        // Returns an empty string when there are no tags; otherwise the position must be in range,
        // or get throws IndexOutOfBoundsException.
        if (tags.size() == 0 || tags == null) {
            return "";
        } else {
            return tags.get(position);
        }
    }

}
