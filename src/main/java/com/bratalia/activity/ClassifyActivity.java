/*
 * Hosts a search-classify fragment and a book-list content fragment in one frame layout, with one
 * shown at a time. onCreate reads the query and options from the launching Intent, finds or adds
 * both fragments, then calls search. search resets the content fragment's paging and calls
 * loadBooks, which starts a BookSearcher channel search for the fragment's current page. The
 * search callback appends the results, retitles the list and brings it forward. Load-more pulls
 * reach onRefresh, which advances the page and loads again.
 */
package com.bratalia.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.widget.Toast;

import com.bratalia.R;
import com.bratalia.control.BookSearcher;
import com.bratalia.dialog.WaitingDialog;
import com.bratalia.modal.Book;
import com.bratalia.net.StringUtils;
import com.bratalia.widget.UpdateListView;
import com.utils.AppUtils;
import com.utils.DebugUtils;
import com.utils.TimeUtils;

import java.util.List;

public class ClassifyActivity extends BaseActivity implements ClassifyContentFragment.ClassifyCallListener, UpdateListView.OnRefreshListener{

	/** 日志标记 */
	private static final String TAG = ClassifyActivity.class.getName();

	/**
	 * Created in onCreate before search runs, because loadBooks shows it and the search callbacks
	 * hide it.
	 */
	private WaitingDialog loadingDialog;

	/** 搜索词 */
	private String query = "";
	/** 类型 */
	private int type = 1;
	/** 最近一次搜索时间 */
	private int lastQueryTime = 0;

	private int tabPosition;
	private int channelPosition;
	/**
	 * The running channel search, if any; loadBooks cancels it before starting another.
	 */
	private AsyncTask searchTask;

	private SearchClassifyFragment searchFragment;
	private ClassifyContentFragment contentFragment;

	/** 当前显示的Fragment:1为搜索分类页，2为内容页 */
	private int currentFragmentIndex = 1;

	/**
	 * 打开页面
	 * @param activity-父窗口
	 * @param query-搜索词
	 * @param type-类型
	 */
	public static void start(Activity activity, String query, int type){
		// Only "query" and "type" are put here, so a page opened this way reads tabPosition and
		// channelPosition as their default of 0.
		Intent intent = new Intent(activity, ClassifyActivity.class);
        intent.putExtra("query", query);
		intent.putExtra("type", type);

		AppUtils.startActivity(activity, intent);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_classify);

		// Must run before initFragments, because the content fragment's tag is the query read
		// here.
		showShareDialog();

		initFragments(savedInstanceState);

		loadingDialog = new WaitingDialog(this);


        search(query);
	}

	/**
	 * 读取Intent中的参数
	 */
	private void showShareDialog(){

        Intent intent = getIntent();
        query = intent.getStringExtra("query");
        type = intent.getIntExtra("type", 1);
        tabPosition = intent.getIntExtra("tabPosition", 0);
        channelPosition = intent.getIntExtra("channelPosition", 0);

    }

	private ViewPager viewPager;
	private int frameLayoutId;
	FragmentManager fragmentManager;
	FragmentTransaction fragmentTransaction;

	/**
	 * 初始化Fragment
	 * */
	private void initFragments(Bundle savedInstanceState){
		viewPager =(ViewPager) findViewById(R.id.viewPager);
        frameLayoutId = R.id.frame_layout;
        fragmentManager = getSupportFragmentManager();
        fragmentTransaction = getSupportFragmentManager().beginTransaction();

		// Find or create the Fragment(s)
        searchFragment = (SearchClassifyFragment) fragmentManager.findFragmentByTag("SearchClassify");
        if(null == searchFragment)
        {
            searchFragment = new SearchClassifyFragment();
            fragmentTransaction.add(frameLayoutId, searchFragment, "SearchClassify");
        }
        // The content fragment is tagged with the query string itself, so after recreation it is
        // found only when the Intent carries the same query.
        contentFragment = (ClassifyContentFragment) fragmentManager.findFragmentByTag(query);
        if(null == contentFragment)
        {
            contentFragment = new ClassifyContentFragment();
            fragmentTransaction.add(frameLayoutId, contentFragment, query);
        }
        contentFragment.setRefreshListener(this);

        // The transaction is only committed on a fresh start; type decides which of the two
        // fragments gets hidden.
        if(savedInstanceState == null)
        {
            // type 1 starts on the search fragment; any other value starts on the content
            // fragment.
            if(1 == type)
                fragmentTransaction.hide(contentFragment);
            else
                fragmentTransaction.hide(searchFragment);

            fragmentTransaction.commit();
        }
	}

	/**
	 * 查询
	 * @param name-搜索词
	 */
	public void search(String name){

		// The normalized form is what loadBooks searches with and what the title shows, while the
		// fragment's query is set from the raw name.
		query = normalizeQuery(name);

		int t = TimeUtils.now();
		// A query equal to the fragment's current one, fewer than 3 TimeUtils.now() units after
		// the last accepted search, only shows a toast; e.g. with lastQueryTime 100, a repeat at
		// 102 is refused and one at 103 goes through.
		if (this.contentFragment.getQuery() != null
				&& contentFragment.getQuery().equals(name)
				&& TimeUtils.now() - lastQueryTime < 3) {
			//防止重复查询
			DebugUtils.Logger.log(TAG, "repeated query!");
			Toast.makeText(getApplicationContext(),
					getString(R.string.err_repeat_ops), Toast.LENGTH_SHORT)
					.show();
		} else {
			lastQueryTime = t;
			// setQuery returns paging to page 1 with no books, and refreshList redraws the emptied
			// list before the first page is requested.
			contentFragment.setQuery(name);
			contentFragment.refreshList();
			loadBooks(query, channelPosition);
		}

	}

	private String normalizeQuery(String name)
	{
		String query = name;
		if (name.equals("仙侠情缘"))
			query = "仙侠言情";
		query = StringUtils.normalize(query);
		return query;
	}

	/**
	 * 加载书籍列表
	 * @param query-搜索词
	 * @param type-频道位置
	 */
	private void loadBooks(String query, int type) {

		// An empty query returns before any earlier task is cancelled or the dialog is shown.
		if (StringUtils.isEmpty(query)) {
			return;
		}

		// 查询完成处理函数
		BookSearcher.ChannelSearchCallback callback = new BookSearcher.ChannelSearchCallback() {

			@Override
			public void onResult(List<Book.BookAttribute> bookList, int totalPage,
								 String errCode) {

				loadingDialog.hide();
                contentFragment.setLoading(false);

				boolean hasContent = false;
				if (!TextUtils.isEmpty(errCode)) {
					onError(errCode);
				} else if (null == bookList || bookList.isEmpty()) {
                    Toast.makeText(getApplicationContext(), getString(R.string.empty_book_list), Toast.LENGTH_SHORT).show();
                    contentFragment.stopRefreshing();
                    return;
				} else {
					contentFragment.addBooks(bookList, totalPage);
                    hasContent = true;

					// Once the fragment's paging is exhausted, the list is told there is no more
					// data, which ends load-more.
					if( !(contentFragment.canLoadMore()) ){
						contentFragment.stopRefreshing();
					}
				}

                contentFragment.setTitle(ClassifyActivity.this.query);
                if(hasContent)
                    refreshContent();

                showContentFragment();
			}

			@Override
			public void onError(String errCode) {
				loadingDialog.hide();
                contentFragment.setLoading(true);

				if (null != errCode) {
					// "net" shows a fixed network message, "cancelled" shows nothing, and any
					// other code is itself the toast text; a null code shows nothing.
					if (errCode.equals("net")) {
						Toast.makeText(getApplicationContext(),
								getString(R.string.err_net),
								Toast.LENGTH_SHORT).show();
					} else if (!errCode.equals("cancelled")) {
						Toast.makeText(getApplicationContext(), errCode,
								Toast.LENGTH_SHORT).show();
					}
				}

			}
		};

		if (!AppUtils.isTaskFinished(searchTask)) {
			searchTask.cancel(true);
		}

		loadingDialog.show();
		// Asks for the fragment's current page at 10 books per page; the last argument is the
		// channel position.
		searchTask = BookSearcher.searchChannel(query, callback, contentFragment.getPage(),
				10, type);
	}

	private void refreshContent(){
		contentFragment.refreshList();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {

		super.onPause();
	}

	@Override
	public void onRefresh() {
		// advancePage moves to the next page only while more can load, so the following loadBooks
		// fetches that page.
		if(contentFragment.advancePage())
            loadBooks(query, channelPosition);
		else
			contentFragment.stopRefreshing();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putInt("CurFragmentIndex", currentFragmentIndex);
		super.onSaveInstanceState(outState);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		
		savedInstanceState.getInt("CurFragmentIndex", 1);
	}

    private void showSearchFragment(){
        //check the status
        if( isFinishing() || destroyed )
            return;

        currentFragmentIndex = 1;

        if( !searchFragment.isVisible() )
        {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.hide(contentFragment);
            ft.show(searchFragment);
            // commitAllowingStateLoss lets a switch driven by a search callback commit even after
            // onSaveInstanceState, where commit would throw.
            ft.commitAllowingStateLoss();
        }
    }

    private void showContentFragment(){
        //check the status
        if( isFinishing() || destroyed )
            return;

        currentFragmentIndex = 2;

        if( !contentFragment.isVisible() )
        {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.hide(searchFragment);
            ft.show(contentFragment);
            ft.commitAllowingStateLoss();
        }
    }

    @Override
    public void onSearch(String query, int type) {
        showSearchFragment();
    }

}
