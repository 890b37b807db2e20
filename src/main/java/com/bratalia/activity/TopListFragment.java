/*
 * Shows a ranking screen where each row is one top list: a title, a grid of book covers and a
 * "more" link. onCreateView builds the list with an empty adapter and reads the required "label"
 * argument. It then adds a statement footer and asks TopListLoader for the category of that label.
 * On success the callback swaps the category into the adapter and refreshes it. In rows whose list
 * type is "1", a cover tap opens an author detail page; in other rows it goes to this fragment's
 * onItemClick, which opens the book intro page. The "more" link opens BookListActivity with the
 * list's name and id, plus flags chosen by label and list type.
 */
package com.bratalia.activity;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bratalia.R;
import com.bratalia.control.TopListLoader;
import com.bratalia.net.ImageOptions;
import com.utils.ImageLoader;
import com.utils.config.UrlConfigManager;

import java.util.List;

import proto.TopListMessage;

public class TopListFragment extends Fragment implements AdapterView.OnItemClickListener {
    private View rootView = null;
    protected ListView listView = null;
	private TopListCategoryAdapter categoryAdapter = null;
	private TopListMessage.TopListCategory topListCategory = null;
	private AsyncTask loadTask = null;
	/**
	 * Default label only; onCreateView overwrites it with the "label" argument before loading, so
	 * arguments must be set or getArguments() returns null and the read throws.
	 */
	private String label="nanshengxiang";
	
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	rootView = inflater.inflate(R.layout.fragment_list, container, false);	
    	
    	listView = (ListView)rootView.findViewById(R.id.list_view);
		// topListCategory is still null on first creation, so the adapter reports zero rows until
		// the loader callback supplies a category.
		categoryAdapter = new TopListCategoryAdapter(getActivity(), topListCategory);
		listView.setAdapter(categoryAdapter);

		Bundle bundleIn=getArguments();
		label=bundleIn.getString("label");
		

		addStatementFooter();

		loadTopList();
	
		return rootView;
    }

	private void addStatementFooter(){
		View footView = LayoutInflater.from(getActivity()).inflate(R.layout.layout_bottom_statement, listView, false);
		footView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(),ReaderWebActivity.class)
						.putExtra( "title", getString(R.string.statement) )
						.putExtra( "url", UrlConfigManager.getInstance().getStatementUrl() );
				startActivity(intent);
			}
		});
		listView.addFooterView( footView );
	}
	
	private void loadTopList() {
		
		// The callback writes state only on success with a non-null category, so an error or a
		// null result leaves the list showing just the footer.
		loadTask = TopListLoader.getInstance().asyncGetTopCategory(label, 0,0,new TopListLoader.CategoryCallback() {

			@Override
			public void onSuccess(TopListMessage.TopListCategory category) {
				if(category != null){
					topListCategory = category;
					// The adapter keeps its own reference, so it must be handed the new category
					// before notifyDataSetChanged, or the refresh would redraw the old data.
					categoryAdapter.setCategory(topListCategory);
					categoryAdapter.notifyDataSetChanged();
				}
				
			}

			@Override
			public void onError(String msgStr) {
			}

           
        },0);
        
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// This listener is attached to each row's grid view, not to the outer list, so parent is a
		// grid backed by BookGridAdapter and its items are BookInfo.
		TopListMessage.BookInfo book = (TopListMessage.BookInfo) parent.getItemAtPosition(position);
		
		BookIntroPage.launch(getActivity(), book.getId(), "toplist");
	}
	
	/**
	 * Maps each top list of the current category to one row; a null category yields zero rows.
	 */
	public class TopListCategoryAdapter extends BaseAdapter{
		private final String className = TopListCategoryAdapter.class.getName();
		private LayoutInflater inflater = null;
		private Context context = null;
		private TopListMessage.TopListCategory category = null;
		public TopListCategoryAdapter(Context context, TopListMessage.TopListCategory category){
			this.context = context;
			inflater = LayoutInflater.from(this.context);
			this.category = category;
		}
		
		public void setCategory(TopListMessage.TopListCategory category){
			this.category = category;
		}
		
		@Override
		public int getCount() {
			if (null == category) {
				return 0;
			}
			return category.getToplistsCount();
		}

		/**
		 * Assumes category is non-null; the list only asks for positions below getCount, which is
		 * 0 while category is null.
		 */
		public TopListMessage.TopList getTopList(int position) {
			return category.getToplistsList().get(position);
		}
		
		
		@Override
		public Object getItem(int position) {
			return getTopList(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			CategoryHolder holder = null;
			// Standard holder reuse: a new row caches its child views in the tag, and a recycled
			// row reads them back instead of calling findViewById again.
			if(convertView == null){
				convertView = inflater.inflate(R.layout.listview_item_top_list, parent, false);
				holder = new CategoryHolder();
				holder.typeName = (TextView)convertView.findViewById(R.id.top_list_text_list_type);
				holder.gridView = (GridView)convertView.findViewById(R.id.top_list_grid_view);
				holder.moreLayout = convertView.findViewById(R.id.top_list_layout_more);
				holder.moreText = (TextView)convertView.findViewById(R.id.top_list_text_view_more);
				holder.divider = convertView.findViewById(R.id.top_divider);
				convertView.setTag(holder);
			} else{
				holder = (CategoryHolder)convertView.getTag();
			}
			final TopListMessage.TopList topList = getTopList(position);
			List<TopListMessage.BookInfo> books = topList.getBooksList();
			final String listName = topList.getListname();
			final String listId = topList.getListid();
			holder.typeName.setText(listName);
			// A fresh grid adapter is set on every bind because a recycled row may still show
			// another list's books.
			holder.gridView.setAdapter(new BookGridAdapter(context, books));
			
			// List type "1" marks an author list, whose grid taps open author details built from
			// the book's fields rather than a book page.
			if ("1".equals(topList.getListtype())) {
				holder.gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						TopListMessage.BookInfo book = (TopListMessage.BookInfo) parent.getItemAtPosition(position);
						AuthorDetailActivity.launch(context, book.getCover(), book.getName(), book.getAuthor(), book.getClassify(), book.getDesc());
					}
				});
			} else {
				// Both branches set a listener on every bind, so a recycled row never keeps the
				// author-list handler from a previous position.
				holder.gridView.setOnItemClickListener(TopListFragment.this);
			}
			
			holder.moreText.setText(R.string.toplist_label_more);
			holder.moreLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(context,BookListActivity.class);
					
					Bundle bundle=new Bundle();  //传递参数
					bundle.putString("name", listName);
					bundle.putString("query", listId);
					// label is the fragment's field read at click time; for "chubanwu", the extra
					// flag marks the opened list as a publication list.
					if ("chubanwu".equals(label)) {
						bundle.putBoolean("isPublishList", true);
					}
					
					//作者排行榜
					if("1".equals(topList.getListtype())){
						bundle.putBoolean("isAuthorList", true);
					}

					// The options travel as one nested Bundle under the "bundle" extra, not as
					// top-level extras.
					intent.putExtra("bundle", bundle);
					context.startActivity(intent);
				}
			});
			return convertView;
		}
		
		private class CategoryHolder {
			TextView typeName;
			GridView gridView;
			View moreLayout;
			TextView moreText;
			View divider;
		}

	}

	/**
	 * Backs one row's cover grid; books must be non-null because getCount calls size() on it
	 * directly.
	 */
	private class BookGridAdapter extends BaseAdapter{
		private final String className = BookGridAdapter.class.getName();
		private LayoutInflater inflater = null;
		private Context context = null;
		
		private List<TopListMessage.BookInfo> books = null;
		
		public BookGridAdapter(Context context, List<TopListMessage.BookInfo> books){
			this.context = context;
			inflater = LayoutInflater.from(this.context);
			this.books = books;
			
		}
		
		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public Object getItem(int position) {
			return books.get(position);
		}

		@Override
		public int getCount() {
			return books.size();
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			BookGridHolder holder = null;
			if(convertView == null){
				convertView = inflater.inflate(R.layout.gridview_item_top_list, parent, false);
				holder = new BookGridHolder();
				holder.bookName = (TextView)convertView.findViewById(R.id.top_list_book_name_in_grid_view);
				holder.cover = (ImageView)convertView.findViewById(R.id.top_list_cover_in_grid_view);
				convertView.setTag(holder);
			} else{
				holder = (BookGridHolder)convertView.getTag();
			}
			
			
			TopListMessage.BookInfo book = (TopListMessage.BookInfo)getItem(position);
			holder.bookName.setText(book.getName());
			// Each bind requests the cover again by its URL, so a recycled cell gets its image
			// replaced rather than keeping the previous book's cover.
			ImageLoader.getInstance().displayImage(book.getCover(), holder.cover, ImageOptions.coverOptions);
			return convertView;
		}
		
		
		private class BookGridHolder {
			TextView bookName;
			ImageView cover;
		}

	}

}
