/*
 * Lists name and maxName pairs from maps in a RecyclerView, showing at most three until showAll is
 * called; showPreview goes back to the first three. displayItems is the list that is counted and
 * bound, and it points at either the full list or a three-item view of it; both switching methods
 * refresh the whole list. Clicks and long clicks go to an optional listener with the row's current
 * layout position.
 */
package com.bratalia.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bratalia.R;

import java.util.HashMap;
import java.util.List;

public class BookIntroAdapter extends RecyclerView.Adapter {

    private Context context;
    private LayoutInflater inflater;
    private List<HashMap<String,String>> displayItems;
    private List<HashMap<String,String>> previewItems;
    private List<HashMap<String,String>> allItems;
    /**
     * Preview size: a longer list shows only its first three items until showAll is called.
     */
    private final int itemLimit = 3;
    private BookIntroListener itemListener;

    public interface BookIntroListener {
        void onItemClick(View view, int position);
        void onItemLongClick(View view, int position);
    }

    public BookIntroAdapter(Context context, List<HashMap<String,String>> items){
        this.context = context;
        setAllItems(items);
        inflater = LayoutInflater.from(context);
    }

    public void setItemListener(BookIntroListener listener) {
        itemListener = listener;
    }

    @Override
    public int getItemCount() {
        return displayItems.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((BookIntroHolder)holder, position);
    }

    public void bindItem(final BookIntroHolder holder, int position){
        // Each map must contain both keys, because toString on a missing value throws.
        holder.nameView.setText(displayItems.get(position).get("name").toString());
        holder.infoView.setText(displayItems.get(position).get("maxName").toString());
        // The listener must be set before rows bind; rows bound earlier get no click handlers.
        if (itemListener != null) {
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position passed on is read from holder.getLayoutPosition() at click time, not taken from
                    // the bind-time position.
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

    public BookIntroHolder createHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.listview_item_novel_bookintro_v2, parent, false);
        BookIntroHolder vh = new BookIntroHolder(view);
        return vh;
    }

    class BookIntroHolder extends RecyclerView.ViewHolder {
        TextView infoView;
        TextView buttonView;
        TextView nameView;

        public BookIntroHolder(final View view) {
            super(view);

            infoView = (TextView)view.findViewById(R.id.textview_info);
            buttonView = (TextView)view.findViewById(R.id.layout_btn);
            nameView = (TextView)view.findViewById(R.id.textview_name);
        }

    }

    /**
     * With more than three items, previewItems is a subList view backed by the caller's list, so
     * later changes to that list show in the preview. For example, five items show items 0 to 2
     * and keep the preview for showPreview, while two items are all shown and previewItems stays
     * null.
     */
    private void setAllItems(List<HashMap<String,String>> items){
        if (items.size() == 0 || items == null) {
            allItems = items;
            displayItems = items;
        } else {
            allItems = items;
            if (items.size() <= itemLimit){
                displayItems = items;
            }else{
                previewItems = items.subList(0,itemLimit);
                displayItems = previewItems;
            }
        }
    }

    public void showAll() {
        displayItems = allItems;
        notifyDataSetChanged();
    }

    public void showPreview() {
        // previewItems is null when the list never had more than three items, so the full list is
        // used.
        displayItems = previewItems != null ? previewItems : allItems;
        notifyDataSetChanged();
    }

}
