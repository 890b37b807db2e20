/*
 * Shows the saved search favorites from SearchFavorStore as a list, reloading them on each resume
 * and switching to an empty view when there are none. Tapping a row opens its stored url in the
 * web view activity. The delete button asks for confirmation before removing the entry from both
 * the store and the local list. Opening the screen marks flagBit4 as shown in DisposableResStore,
 * one of the conditions DiscoverActivity checks before lighting its more-button dot.
 */
package com.bratalia.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.bratalia.R;
import com.bratalia.control.DisposableResStore;
import com.bratalia.control.SearchFavorStore;
import com.bratalia.dialog.MessageDialog;

import java.util.List;

public class DiscoverCollectActivity extends BaseActivity {
    @AutoFind(viewId = R.id.listview)
    private ListView listView;
    @AutoFind(viewId = R.id.textview_empty)
    private View emptyView;
    /**
     * This is replaced on every resume with the store's current list. Null or empty means the
     * empty view is shown.
     */
    private List<SearchFavorStore.FavorItem> collectItems;


    @Override
    public void onResume(){
        super.onResume();
        // Reloading in onResume picks up favorites that changed while this screen was in the
        // background.
        collectItems = SearchFavorStore.getInstance().getList();
        initMaskView();
    }

    /**
     * The adapter is notified first so the rows match collectItems, then either the list or the
     * empty view is shown.
     */
    private void initMaskView(){
        ((BaseAdapter)listView.getAdapter()).notifyDataSetChanged();
        if (collectItems == null || collectItems.size() == 0){
            listView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        }else{
            listView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_discover_collect);

        // getItem and getItemId return placeholders; binding and clicks read collectItems directly
        // by position.
        listView.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                // collectItems is still null during onCreate before the first onResume, so the
                // count falls back to 0.
                return collectItems == null ? 0 : collectItems.size();
            }

            @Override
            public Object getItem(int position) {
                return null;
            }

            @Override
            public long getItemId(int position) {
                return 0;
            }

            @Override
            public View getView(final int position, View convertView, ViewGroup parent) {
                if(position<0 || position>=collectItems.size()){
                    return null;
                }

                final SearchFavorStore.FavorItem item = collectItems.get(position);

                // Rows are recycled: a view is inflated and its holder cached in the tag only
                // once, and later binds just rewrite the texts.
                if (convertView==null){
                    convertView = LayoutInflater.from(DiscoverCollectActivity.this).
                            inflate(R.layout.listview_item_discover, parent, false);

                    CollectItemViewHolder holder = new CollectItemViewHolder();
                    holder.titleView = (TextView) convertView.findViewById(R.id.title);
                    holder.subtitleView = (TextView) convertView.findViewById(R.id.subtitle);
                    holder.deleteView = convertView.findViewById(R.id.delete);
                    convertView.setTag(holder);
                }

                final CollectItemViewHolder holder = (CollectItemViewHolder) convertView.getTag();
                holder.titleView.setText(item.title);
                holder.subtitleView.setText(item.query);

                // The listener is replaced on every bind because a recycled row can show a
                // different favorite than before.
                holder.deleteView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        MessageDialog messageDialog = new MessageDialog(DiscoverCollectActivity.this);
                        messageDialog.setTitle(getString(R.string.alert_title));
                        messageDialog.setMessage(getString(R.string.discover_collect_delete_notify));
                        messageDialog.setPositiveButton(R.string.confirm, new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // The store entry is removed by its url (item.query) and the local entry by
                                // position. Both are removed so the list matches the store without
                                // reloading.
                                SearchFavorStore.getInstance().remove(item.query);
                                collectItems.remove(position);
                                // Re-running initMaskView refreshes the rows and switches to the
                                // empty view once the last favorite is deleted.
                                initMaskView();
                            }
                        });
                        messageDialog.setNegativeButton(getString(R.string.cancel), null);
                        messageDialog.show();
                    }
                });

                return convertView;
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                // Positions outside the current list are ignored.
                if(position<0 || position>=collectItems.size()){
                    return;
                }
                SearchFavorStore.FavorItem item = collectItems.get(position);
                Intent intent = new Intent(DiscoverCollectActivity.this, DiscoverWebViewActivity.class);
                // The store keys items by url (item.query); the row shows it as the subtitle
                // under the page title.
                intent.putExtra("url", item.query);
                openIntent(intent);
            }
        });

        DisposableResStore.getInstance().markShown(DisposableResStore.flagBit4);
    }

    /**
     * Holds each row's views, found once at inflation, so rebinding a recycled row skips
     * findViewById.
     */
    class CollectItemViewHolder{
        TextView titleView;
        TextView subtitleView;
        View deleteView;
    }
}
