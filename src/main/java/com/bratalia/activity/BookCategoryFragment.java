/*
 * Shows one book category as a list of second-level categories. Each row has a title and a grid of
 * item buttons, and tapping an item opens `BookTagsListActivity` for it. The category arrives as
 * serialized bytes under the `book_category` argument and is parsed in `onCreateView`. Missing
 * arguments or a parse failure leave `category` null, and the list is then empty. The fragment
 * itself is the click listener for every row's grid.
 */
package com.bratalia.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.bratalia.R;

import java.util.List;

import proto.ReaderConfig;
import proto.ReaderConfig.BookCategory;
import proto.ReaderConfig.BookCategorySecond;
import proto.ReaderConfig.CategoryItem;

public class BookCategoryFragment extends Fragment implements AdapterView.OnItemClickListener
{
    private View rootView = null;

    private ReaderConfig.BookCategory category;

    protected ListView listView = null;

    private BookCategoryAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        rootView = inflater.inflate(R.layout.fragment_list, container, false);
        listView = (ListView) rootView.findViewById(R.id.list_view);
        Bundle b = getArguments();
        if (b != null)
        {
            try
            {
                category = ReaderConfig.BookCategory.parseFrom(b.getByteArray("book_category"));
            }
            catch (Exception e)
            {
            }
        }

        // A null category gives the adapter a count of 0.
        adapter = new BookCategoryAdapter(getActivity(), category);
        listView.setAdapter(adapter);

        return rootView;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View item, int position, long rowid)
    {
        // `parent` is a row's `GridView`, whose adapter is a `CategoryItemAdapter`, so the item at
        // `position` is a `CategoryItem`.
        CategoryItem list = (CategoryItem) parent.getItemAtPosition(position);
        Intent intent = new Intent(getActivity(), BookTagsListActivity.class);
        // The item name goes out as both the query and the title, and the whole item follows as
        // serialized bytes under `item`.
        intent.putExtra("query", list.getItemname());
        intent.putExtra("name", list.getItemname());
        intent.putExtra("item", list.toBuilder().build().toByteArray());
        startActivity(intent);
    }

    private class CategoryItemAdapter extends BaseAdapter
    {
        List<CategoryItem> items;

        public CategoryItemAdapter(List<CategoryItem> itemList)
        {
            this.items = itemList;
        }

        @Override
        public int getCount()
        {
            // A null list counts as empty, so the grid shows nothing rather than failing.
            return items == null ? 0 : items.size();
        }

        @Override
        public Object getItem(int position)
        {
            return getItemAt(position);
        }

        public CategoryItem getItemAt(int pos)
        {
            return items == null ? null : items.get(pos);
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            View view = convertView;

            if(null == view){
                view = LayoutInflater.from(getActivity()).inflate(R.layout.gridview_item_category, null);
            }
            TextView textView = (TextView) view.findViewById(R.id.category_grid_view_button);
            // Recycled views are rebound every call, so a reused cell never keeps an old name.
            textView.setText(items.get(position).getItemname());

            return view;
        }
    }

    public class BookCategoryAdapter extends BaseAdapter
    {

        private BookCategory category;
        private Context context;
        private LayoutInflater inflater;


        public BookCategoryAdapter(Context context, BookCategory category)
        {
            this.context = context;
            this.inflater = LayoutInflater.from(this.context);
            this.category = category;
        }

        @Override
        public int getCount()
        {
            return category == null ? 0 : category.getSecondcategoryCount();
        }

        @Override
        public Object getItem(int position)
        {
            return getSecondCategory(position);
        }

        public BookCategorySecond getSecondCategory(int position)
        {
            return category.getSecondcategoryList().get(position);
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            View view = convertView;

            // The holder caches the view lookups. It is stored as the tag on first inflation and
            // read back on reuse.
            ViewHolder holder = null;
            if (null == view)
            {
                view = inflater.inflate(R.layout.listview_item_category_list, parent, false);
                holder = new ViewHolder();
                holder.textView = (TextView) view.findViewById(R.id.category_list_text_list_type);
                holder.gridView = (GridView) view.findViewById(R.id.category_list_grid_view);
                holder.divider = view.findViewById(R.id.top_divider);
                view.setTag(holder);
            }
            else
            {
                holder = (ViewHolder) view.getTag();
            }

            BookCategorySecond second = getSecondCategory(position);

            holder.textView.setText(second.getName());
            // A fresh grid adapter is set on each bind, because a recycled row may have shown
            // another second-level category.
            holder.gridView.setAdapter(new CategoryItemAdapter(second.getCategoryitemsList()));
            holder.gridView.setOnItemClickListener(BookCategoryFragment.this);
            return view;
        }

        private class ViewHolder
        {
            TextView textView;
            GridView gridView;
            View divider;
        }
    }
}
