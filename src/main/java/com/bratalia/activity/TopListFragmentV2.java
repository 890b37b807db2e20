/*
 * Shows a fixed menu of genre ranking rows built from string-array resources and drawables, with a
 * search header above it. onCreateView reads the "label" argument and compares it with the first
 * two entries of R.array.toplist_title_label. The first selects the male genre titles and icons,
 * the second the female ones, and any other label gives an empty list. Each row opens
 * ClassifyActivity with its genre title in mode 2; the header opens it with an empty title in mode
 * 1. Page start and end are reported to PageStatistics from onResume and onPause.
 */
package com.bratalia.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bratalia.R;
import com.bratalia.net.PageStatistics;
import com.utils.AppUtils;

import java.util.ArrayList;
import java.util.HashMap;

public class TopListFragmentV2 extends Fragment implements AdapterView.OnItemClickListener{
    private View rootView = null;
    protected ListView listView = null;
	private TopListCategoryAdapter adapter=null;
	private Activity activity=null;

	private String label="zonghexiang";
	/**
	 * Filled in onCreateView before buildCategoryData runs, which indexes entries 0 and 1.
	 */
	private String[] titles;
	private Fragment parentFragment=null;
	/**
	 * Set only when the parent fragment implements the interface; otherwise it stays null.
	 */
	private ToplistFragmentListener listener=null;

    private String[] getMaleTitles(){
		return getResources().getStringArray(R.array.male_list_title_name);
	}
	/**
	 * buildCategoryData pairs icon i with title i of getMaleTitles, so both must keep the same
	 * order and this array must be at least as long as the title array.
	 */
	private int[] getMaleIcons(){
		return new int[]{R.drawable.ico_xuanhuan,R.drawable.ico_xianxia,R.drawable.ico_dushi,R.drawable.ico_lishi,R.drawable.ico_wangyou,
				R.drawable.ico_junshi,R.drawable.ico_kehuan,R.drawable.ico_zonghehaoping,
				R.drawable.ico_wanjie};
	}
	private String[] getFemaleTitles(){
		return getResources().getStringArray(R.array.female_list_title_name);
	}
	/**
	 * Paired by index with getFemaleTitles in the same way as the male icons, with the same length
	 * requirement.
	 */
	private int[] getFemaleIcons(){
		return new int[]{R.drawable.ico_zhongheyanqing,R.drawable.ico_xianxiaqingxuan,R.drawable.ico_badaozongcai,R.drawable.ico_danmei,R.drawable.ico_kuaichuan,
				R.drawable.ico_kongbu,R.drawable.ico_tuili,R.drawable.ico_tongren,R.drawable.ico_moshi};
	}
	
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	rootView = inflater.inflate(R.layout.fragment_list, container, false);	
		activity = getActivity();
		parentFragment = getParentFragment();
    	
    	listView = (ListView)rootView.findViewById(R.id.list_view);
		// categoryData is null at this point; getCount treats null as empty until setData below
		// supplies the rows.
		adapter = new TopListCategoryAdapter(activity, categoryData);
		listView.setAdapter(adapter);

		Bundle bundleIn=getArguments();
		label=bundleIn.getString("label");
		titles = getResources().getStringArray(R.array.toplist_title_label);

		// Must come after titles is loaded, because buildCategoryData compares the label against
		// titles[0] and titles[1].
		adapter.setData(buildCategoryData(label));
		adapter.notifyDataSetChanged();

		if( parentFragment instanceof ToplistFragmentListener ){
			listener = (ToplistFragmentListener)parentFragment;
		}

		addSearchHeader();

		return rootView;
    }

	@Override
	public void onResume() {
		super.onResume();
		PageStatistics.onPageStart(activity);
	}

	@Override
	public void onPause() {
		super.onPause();
		PageStatistics.onPageEnd(activity);
	}

	private ArrayList<HashMap<String,Object>> categoryData=null;
	private ArrayList<HashMap<String,Object>> buildCategoryData(String title){
		ArrayList<HashMap<String,Object>> categoryData=new ArrayList<HashMap<String,Object>>();
		HashMap<String,Object> map=new HashMap<String,Object>();
		// Each row is a map with keys "mHeadView" (drawable id) and "mName" (title), exactly the
		// keys getView reads back.
		if( title.equals(titles[0]) ){
			String[] datas = getMaleTitles();
			int[] ints = getMaleIcons();
			for( int i=0; i<datas.length; i++ ){
				map=new HashMap<String,Object>();
				map.put("mHeadView", ints[i]);
				map.put("mName", datas[i]);
				categoryData.add(map);
			}
		}else if( title.equals(titles[1])){
			String[] datas = getFemaleTitles();
			int[] ints = getFemaleIcons();
			for( int i=0; i<datas.length; i++ ){
				map=new HashMap<String,Object>();
				map.put("mHeadView", ints[i]);
				map.put("mName", datas[i]);
				categoryData.add(map);
			}
		}
		return categoryData;
	}

	private void addSearchHeader(){
		View header = LayoutInflater.from(getActivity()).inflate(R.layout.layout_classify_search, listView, false);
		// Adds 15dp side padding and 10dp bottom padding, converted to pixels for the current
		// screen density.
		header.setPadding( AppUtils.dpToPx(15.0F),0,AppUtils.dpToPx(15.0F),AppUtils.dpToPx(10.0F));
		header.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Mode 1 with an empty title, as opposed to mode 2 with a genre title used by the
				// rows.
				ClassifyActivity.start( getActivity(), "", 1);
			}
		});
		listView.addHeaderView( header );
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	}
	
	public class TopListCategoryAdapter extends BaseAdapter{
		private final String className = TopListCategoryAdapter.class.getName();
		private LayoutInflater inflater = null;
		private Context context = null;
		private ArrayList<HashMap<String,Object>> data;
		public TopListCategoryAdapter(Context context, ArrayList<HashMap<String,Object>> data){
			this.context = context;
			inflater = LayoutInflater.from(this.context);
			this.data = data;
		}
		
		public void setData(ArrayList<HashMap<String,Object>> data){
			this.data = data;
		}
		
		@Override
		public int getCount() {
			return data==null ? 0 : data.size();
		}

		@Override
		public Object getItem(int position) {
			return data.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			final CategoryHolder holder;
			if(convertView == null){
				// Inflates through the fragment's activity rather than the adapter's own inflater
				// field, so getActivity() must be non-null while rows are bound.
				convertView = getActivity().getLayoutInflater().inflate(R.layout.listview_item_top_list_v2, parent, false);
				holder = new CategoryHolder();
				holder.headImage=(ImageView)convertView.findViewById(R.id.img_view_head);
				holder.nameText=(TextView)convertView.findViewById(R.id.textview_name);
				convertView.setTag(holder);
			} else{
				holder = (CategoryHolder)convertView.getTag();
			}
			final String title=data.get(position).get("mName").toString();
			// Titles longer than two characters get only 排行榜 appended; a two-character title gets
			// 小说排行榜, so a title "AB" shows as "AB小说排行榜".
			holder.nameText.setText( title.length()>2 ? title+"排行榜" : title+"小说排行榜" );
			// The map value must be an Integer drawable id; the cast unboxes it, and a missing key
			// would throw a NullPointerException.
			holder.headImage.setImageResource((Integer) data.get(position).get("mHeadView"));

			// Clicks are handled on the row view itself, capturing this row's title, so the list's
			// item-click callback plays no part.
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ClassifyActivity.start( getActivity(), title, 2);
				}
			});
			return convertView;
		}
		
		private class CategoryHolder {
			ImageView headImage;
			TextView nameText;
		}

	}

	/**
	 * Declares no methods; the fragment only checks whether its parent implements it.
	 */
	public interface ToplistFragmentListener{
	}

}
