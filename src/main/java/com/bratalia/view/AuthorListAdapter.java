/*
 * Feeds a list view of author rows, each showing a name, a head image loaded by ImageLoader and a
 * trimmed description, all read from the given list of TopListBookInfo entries. Rows are recycled
 * through a ViewHolder stored as the row's tag, so the child lookups happen once per inflated row.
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

public class AuthorListAdapter extends ScrollDeferAdapter {

	private final static String CLASS_NAME = AuthorListAdapter.class.getName();

	private Context context = null;

	private LayoutInflater inflater;

	private List<TopListBookInfo> books = null;

	/**
	 * Caches the three child views of one row so a recycled row skips findViewById.
	 */
	private static class ViewHolder {

		ImageView headImage;

		TextView nameText;

		TextView descriptionText;
	}

	public AuthorListAdapter(Context context, List<TopListBookInfo> books) {
		this.context = context;
		this.inflater = LayoutInflater.from(this.context);
		this.books = books;
		this.setPageSize(R.drawable.default_head);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so an id matches the same entry only while the list
		// order stays unchanged.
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
		ViewHolder viewHolder = null;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.listview_item_author_list,
					parent, false);
			viewHolder = new ViewHolder();
			viewHolder.headImage = (ImageView) convertView
					.findViewById(R.id.image_view_author_head);
			viewHolder.nameText = (TextView) convertView
					.findViewById(R.id.text_view_author_name);
			viewHolder.descriptionText = (TextView) convertView
					.findViewById(R.id.text_view_author_description);
			// The recycle branch below reads this tag back and casts it, so every row handed back
			// as convertView must carry this holder.
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		TopListBookInfo bookInfo = (TopListBookInfo) getItem(position);
		viewHolder.nameText.setText(bookInfo.name);
		ImageLoader.getInstance().displayImage(bookInfo.cover,
				viewHolder.headImage, ImageOptions.headOptions);
		// The description is trimmed, so it must not be null for any entry.
		viewHolder.descriptionText.setText(bookInfo.description.trim());
		return convertView;
	}
}
