/*
 * Runs a search screen that switches one frame layout between an outline fragment and a result
 * fragment, with two input fields: a main field shown above the outline and a top field in the
 * search bar shown above the results. Search requests from the keyboard action, the submit buttons
 * or the public setKeywordAndSearch go through search(), which validates the keyword. It then
 * either asks the result fragment to search and shows it, or opens SearchAllWebViewActivityV2,
 * depending on the mode read from ConfigManager. fragmentIndex records which fragment is visible,
 * is saved and restored with the instance state, and decides what the back key does. A book passed
 * in the launching intent under "search_book" is searched once, on the first resume after a fresh
 * start.
 */
package com.bratalia.activity.searchall;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bratalia.R;
import com.bratalia.activity.ActionBar;
import com.bratalia.activity.BaseActivity;
import com.bratalia.control.ConfigManager;
import com.bratalia.modal.Book;
import com.bratalia.net.StringUtils;
import com.bratalia.widget.SimpleActionBar;
import com.utils.AppUtils;

/**
 * 全网搜索
 */

public class SearchAllActivityV2 extends BaseActivity implements View.OnClickListener ,View.OnTouchListener{

	@AutoFind(viewId=R.id.search_all_head)
	private View searchHead;

	@AutoFind(viewId=R.id.layout_search_bar)
	private View searchBar;

	@AutoFind(viewId=R.id.action_bar)
	private SimpleActionBar actionBar;

	@AutoFind(viewId=R.id.search_all_icon)
	private ImageView searchIcon;

	@AutoFind(viewId=R.id.search_all_text)
	private TextView searchText;

	@AutoFind(viewId=R.id.search_all_change)
	private TextView searchChange;

	@AutoFind(viewId=R.id.ad_hint)
	private TextView adHint;

	/**
	 * Main field, shown with the outline header; switchLayout copies its text to and from
	 * searchEditTop when the layout changes.
	 */
	private EditText  searchEdit;

	/**
	 * Value 1 sends searches to the result fragment; any other value opens the web view activity.
	 * Loaded and toggled in updateSearchEngine.
	 */
	private int  searchMode;

	private ImageButton clearButton;
	private TextView submitButton;

	private EditText  searchEditTop;
	private ImageButton clearButtonTop;
	private TextView submitButtonTop;

	/**
	 * 0 while the outline is shown and 2 while results are shown; saved under "CurFragmentIndex"
	 * and read by handleBack.
	 */
	private int fragmentIndex = 0;

	private SearchAllResultFragmentV2 resultFragment;

	private SearchAllOutlineFragmentV2 outlineFragment;

	/**
	 * Set in showShareDialog, which must run before the fragment transaction in onCreate uses it.
	 */
	private int frameLayoutId;

	/**
	 * Read from the intent only on a fresh start, then cleared in onResume so the search is
	 * launched once.
	 */
	private Book.BookMeta bookMeta;

	private ImageButton backButton;

	/**
	 * 创建页面
	 * Creates the Activity UI
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		/**
		 * 加载 activity_search_all_v2.xml 布局文件
		 */
		setContentView(R.layout.activity_search_all_v2);
		ActionBar.bindTitleBar(this, "全网搜索V2.0");
		// Must precede bindListeners and the fragment setup, because it looks up the views the
		// listeners attach to and sets frameLayoutId.
		showShareDialog();
		bindListeners();	// init listeners: onclick, ontextchanged, etc.

		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		// Fragments are looked up by tag first so that after recreation the instances restored by
		// the FragmentManager are reused instead of adding a second copy.
		resultFragment = (SearchAllResultFragmentV2) fragmentManager.findFragmentByTag("search");
		if (resultFragment == null) {
			resultFragment = new SearchAllResultFragmentV2();
			transaction.add(frameLayoutId, resultFragment, "search");
		}
		outlineFragment = (SearchAllOutlineFragmentV2) fragmentManager.findFragmentByTag("outline");
		if (outlineFragment == null) {
			outlineFragment = new SearchAllOutlineFragmentV2();
			transaction.add(frameLayoutId, outlineFragment, "outline");
		}

		if (savedInstanceState == null) {
			bookMeta = (Book.BookMeta) getIntent().getSerializableExtra("search_book");
		}

		// On a fresh start the result fragment is hidden so the outline shows first; after
		// recreation onRestoreInstanceState picks the visible fragment instead.
		if (savedInstanceState == null) {
			transaction.hide(resultFragment);
			transaction.commit();
		}

		// Applies the stored mode and its icon and label without toggling it.
		updateSearchEngine(false);
	}

	@Override
	protected void onResume() {
		if (bookMeta != null) {
			// setText fires the main field's TextWatcher before the web search activity is started
			// with the same name.
			searchEdit.setText(bookMeta.name);
			SearchAllWebViewActivityV2.startSearch(this, bookMeta.name);
			bookMeta = null;
		}

		super.onResume();
	}

	/**
	 * 加载创建
	 */

	private void showShareDialog() {
		searchEdit = (EditText) findViewById(R.id.searchView);
		submitButton =  (TextView) findViewById(R.id.button_submit);
		clearButton =  (ImageButton) findViewById(R.id.img_button_clear);

		searchEditTop = (EditText) findViewById(R.id.searchView_top);
		submitButtonTop =  (TextView) findViewById(R.id.button_submit_top);
		clearButtonTop =  (ImageButton) findViewById(R.id.img_button_clear_top);

		frameLayoutId = R.id.frame_layout;
		backButton = (ImageButton) this.findViewById(R.id.button_back);
	}

	/**
	 * 绑定搜索按钮监听
	 */
	private void bindListeners() {
		// Emptying the main field, through the clear button or handleBack, returns to the outline
		// and hides the clear button; any text shows it again.
		searchEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

				if (s.length() == 0) {
					showOutline();
					clearButton.setVisibility(View.GONE);
				} else {
					clearButton.setVisibility(View.VISIBLE);
					submitButton.setText(getString(R.string.search_submit));
				}
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override
			public void afterTextChanged(Editable s) {}
		});

		searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean result = false;
				// 判断actionId是否 点击了键盘的搜索键
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					search(-1);
					result = true;
				}

				return result;
			}
		});

		backButton.setOnClickListener(this);
		submitButton.setOnClickListener(this);
		clearButton.setOnClickListener(this);

		searchEditTop.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean result = false;
				// 判断actionId是否 点击了键盘的搜索键
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					// 100 makes search() read the top field; every other value reads the main
					// field.
					search(100);
					result = true;
				}

				return result;
			}
		});


		submitButtonTop.setOnClickListener(this);
		clearButtonTop.setOnClickListener(this);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putInt("CurFragmentIndex", fragmentIndex);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Missing key defaults to 0. Index 2 reruns the search from the main field to rebuild the
		// results, and other values change nothing.
		int index = savedInstanceState.getInt("CurFragmentIndex", 0);
		switch (index) {
		case 0:
			showOutline();
			break;
		case 2:
			search(-1);
		}
	}
	private void search(int from) {
		// The chosen field is trimmed before the checks. Example: "  abc  " becomes "abc", length
		// 3, and passes; a 16-character keyword hits the length limit of 15 and only shows a
		// toast.
		String keyText = from == 100?searchEditTop.getText().toString()
				: searchEdit.getText().toString();
		keyText = StringUtils.trim(keyText);
		if(StringUtils.isEmpty(searchEdit.getText())){
			Toast.makeText(this, R.string.search_err_empty, Toast.LENGTH_SHORT).show();
		}
		else if (StringUtils.isEmpty(keyText)) {
			Toast.makeText(this, getString(R.string.search_err_empty), Toast.LENGTH_SHORT).show();
		}
		else if (keyText.length() > 15) {
			Toast.makeText(this, getString(R.string.search_err_too_long), Toast.LENGTH_SHORT).show();
		} else {
				// Mode 1 searches inside the result fragment, shows it and hides the keyboard;
				// other modes open the web view activity with the keyword.
				if(searchMode == 1){//搜索跳转
				resultFragment.search(keyText);
				showResult();
				initMaskView();
			}else{//直接打开网页
				SearchAllWebViewActivityV2.startSearch(this,keyText);
			}

		}
	}

	private void showResult() {
		// Skips the fragment transaction once the activity is finishing or destroyed.
		if (isFinishing() || destroyed) {
			return;
		}

		fragmentIndex = 2;
		if (!resultFragment.isVisible()) {
			FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
			transaction.hide(outlineFragment);
			transaction.show(resultFragment);
			// commitAllowingStateLoss lets the switch happen even after the state has been saved,
			// at the cost of that switch possibly not surviving recreation.
			transaction.commitAllowingStateLoss();
		    }
			// The search bar replaces the header and the ad hint is hidden while results show.
			switchLayout(true);
			adHint.setVisibility(View.GONE);
		}

	private void showOutline() {
		if (isFinishing() || destroyed) {
			return;
		}

		fragmentIndex = 0;
		if (!outlineFragment.isVisible()) {
			FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
			transaction.hide(resultFragment);
			transaction.show(outlineFragment);
			transaction.commitAllowingStateLoss();
			}

		switchLayout(false);
		// The header and the ad hint come back together with the outline.
		adHint.setVisibility(View.VISIBLE);
		}

	@Override
	public void onClick(View view) {
		switch( view.getId() ) {
		case R.id.button_back:
			handleBack();
			break;
		case R.id.img_button_clear:
			// Clearing the main field triggers its TextWatcher, which switches back to the
			// outline.
			searchEdit.setText("");
			break;
		case R.id.button_submit:
			submitSearch(-1);
			break;
			case R.id.search_all_change:
			// Toggles the engine unless AppUtils reports a rapid repeat click, in which case only
			// a toast is shown.
			if(!AppUtils.isRapidClick()){
				updateSearchEngine(true);
			}else{
				Toast.makeText(this, R.string.search_all_change_alert, Toast.LENGTH_SHORT).show();
			}

			break;
			case R.id.img_button_clear_top:
				// The top field has no TextWatcher, so clearing it only empties the text.
				searchEditTop.setText("");
				break;
			case R.id.button_submit_top:
				submitSearch(100);
				break;
		}
	}

	/**
	 * 关键字输入判断
	 */
	public void setKeywordAndSearch(String keyword,int from) {
		// Fills the main field first, so a from value other than 100 makes search() read this
		// keyword.
		setKeyword(keyword);
		search(from);
	}

	public void setKeyword(String keyword) {
		// setText fires the TextWatcher; the selection is then moved to the end so typing
		// continues after the keyword.
		searchEdit.setText(keyword);
		// 光标到最后
		int len = searchEdit.getText().length();
		searchEdit.setSelection(len);
	}

	private void submitSearch(int from) {
		// Checks the untrimmed text, so whitespace-only input passes here and is rejected by the
		// trimmed check in search().
		if (StringUtils.isEmpty(from == 100?searchEditTop.getText():searchEdit.getText())) {
			Toast.makeText(this, getString(R.string.err_content_empty), Toast.LENGTH_SHORT).show();
		} else {
			search(from);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Both touch hooks hide the keyboard. onTouch returns false so the touched view still
		// handles the event, which lets list scrolling keep working.
		initMaskView();
		return super.onTouchEvent(event);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		initMaskView();
		return false;
	}

	// Hide the keyboard if it has focus
	public void initMaskView() {
		// Hides the keyboard only when the window's soft input mode is unspecified and some view
		// holds focus, using that view's window token.
		if (getWindow().getAttributes().softInputMode == WindowManager.LayoutParams.SOFT_INPUT_STATE_UNSPECIFIED) {
			if (getCurrentFocus() != null) {
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			}
		}
	}

	// Back button and hardware back key handler
	private void handleBack() {
		// On the result view the top field is cleared first, so when clearing the main field fires
		// the watcher and showOutline calls switchLayout, the text copied back into the main field
		// is empty.
		if (fragmentIndex == 2) {
			searchEditTop.setText("");
			searchEdit.setText("");//clear the text
		} else if (fragmentIndex == 3) {
			showResult();
		} else {
			// From the outline, back leaves the screen.
			finish();
		}
	}

	// Overriding hardware back key event
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// 直接调用 handleBack() 函数
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// The back key is consumed here, so leaving the page happens only through handleBack's
			// finish().
			handleBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private void switchLayout(boolean isSearchMode) {
		if (isSearchMode) {
			// Each branch acts only when its target view is not already visible, so repeated calls
			// do not overwrite the text being edited.
			if (searchBar.getVisibility() != View.VISIBLE) {
				searchHead.setVisibility(View.GONE);
				actionBar.setVisibility(View.GONE);
				searchBar.setVisibility(View.VISIBLE);

				searchEditTop.setText(searchEdit.getText().toString());
			}
		} else {
			if (searchHead.getVisibility() != View.VISIBLE) {
				searchHead.setVisibility(View.VISIBLE);
				actionBar.setVisibility(View.VISIBLE);
				searchBar.setVisibility(View.GONE);

				searchEdit.setText(searchEditTop.getText().toString());
			}
		}
	}
	/**
	 * 设置搜索引擎
	 */
	private void updateSearchEngine(boolean isChanged){
		// With isChanged, the stored mode is toggled and persisted: 0 becomes 1, and any other
		// value becomes 0. Example: a stored 0 turns into 1, so later searches go to the result
		// fragment.
		searchMode = ConfigManager.getSearchAllTypeV2();
		if(isChanged){
			if(searchMode == 0){
				searchMode = 1;
				ConfigManager.setSearchAllTypeV2(1);
			}else{
				searchMode = 0;
				ConfigManager.setSearchAllTypeV2(0);
			}
		}
		// The icon and the label are both chosen by whether the mode is 0.
		boolean isBd = searchMode==0;
		searchIcon.setImageResource(isBd ?R.drawable.icon_360 :R.drawable.icon_baidu);
		searchText.setText(isBd?"360搜索":"百度");

		// The engine switch is hidden whatever the mode.
		searchChange.setVisibility(View.GONE);

	}


}
