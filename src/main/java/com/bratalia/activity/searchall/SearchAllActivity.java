/*
 * Runs a whole-network book search screen with two text fields: a main one in the search head and
 * a top one in a compact bar shown beside results. Four fragments share one container and only one
 * is visible at a time; fragmentIndex records which (0 outline, 1 suggestions, 2 results, 3
 * alternate results) and is saved across recreation. Typing in the main field switches between
 * outline and suggestions. A search either fills the in-app result fragment (search type 1) or
 * opens SearchAllWebViewActivity (type 0), with the type stored in ConfigManager. Back steps from
 * results to cleared input, from alternate results to results, and otherwise finishes.
 */
package com.bratalia.activity.searchall;

import android.content.Intent;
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
import com.bratalia.activity.SearchSuggestFragment;
import com.bratalia.control.ConfigManager;
import com.bratalia.net.StringUtils;
import com.bratalia.modal.Book;
import com.bratalia.widget.SimpleActionBar;
import com.utils.AppUtils;

import java.util.ArrayList;

import qihoo.cn.searchtrans.SiteInfoResult;

public class SearchAllActivity extends BaseActivity implements View.OnClickListener, View.OnTouchListener {
    /**
     * 0 outline, 1 suggestions, 2 results, 3 alternate results; it drives handleBack and the
     * restore step.
     */
    private int fragmentIndex = 0;
    private EditText searchView;
    private EditText searchViewTop;
    private TextView submitButton, submitButtonTop;
    private ImageButton clearButton;
    private ImageButton clearTopButton;
    private SearchAllResultFragment resultFragment;
    private SearchAllBdResultFragment bdResultFragment;
    private SearchSuggestFragment suggestFragment;
    private SearchAllOutlineFragment outlineFragment;

    @AutoFind(viewId = R.id.search_all_head)
    private View searchHead;
    @AutoFind(viewId = R.id.layout_search_bar)
    private View searchBarLayout;
    @AutoFind(viewId = R.id.action_bar)
    private SimpleActionBar actionBar;

    @AutoFind(viewId = R.id.search_all_icon)
    private ImageView searchIcon;
    @AutoFind(viewId = R.id.search_all_text)
    private TextView searchText;
    @AutoFind(viewId = R.id.search_all_change)
    private TextView changeText;

    @AutoFind(viewId = R.id.ad_hint)
    private TextView adHint;

    private int searchType = 0; // 0: 360; 1: baidu.
    /**
     * Book passed in the launch intent, held until onResume runs the search for it once.
     */
    private Book.BookMeta pendingBook;

    /**
     * Set in initViews, which is why onCreate calls initViews before initFragments.
     */
    private int fragmentContainerId;
    private ImageButton backButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_all);
        ActionBar.bindTitleBar(this, getString(R.string.search_whole_network));
        initViews();
        initListeners();
        initFragments(savedInstanceState);
        updateSearchType(false);
    }

    private void initFragments(Bundle savedInstanceState) {
        FragmentManager manager = getSupportFragmentManager();
        // Fragments are looked up by tag first, so after recreation the existing instances are
        // reused instead of being added a second time.
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // 第一个参数是添加Fragment所依附的Activity的main布局中的Id
        resultFragment = (SearchAllResultFragment)manager.findFragmentByTag("search");
        if (resultFragment == null) {
            resultFragment = new SearchAllResultFragment();
            transaction.add(fragmentContainerId, resultFragment, "search");
        }

        suggestFragment = (SearchSuggestFragment)manager.findFragmentByTag("suggest");
        if (suggestFragment == null) {
            suggestFragment = new SearchSuggestFragment();
            transaction.add(fragmentContainerId, suggestFragment, "suggest");
        }

        outlineFragment = (SearchAllOutlineFragment) manager.findFragmentByTag("outline");
        if (outlineFragment == null) {
            outlineFragment = new SearchAllOutlineFragment();
            transaction.add(fragmentContainerId, outlineFragment, "outline");
        }

        bdResultFragment = (SearchAllBdResultFragment)manager.findFragmentByTag("bd");
        if (bdResultFragment == null) {
            bdResultFragment = new SearchAllBdResultFragment();
            transaction.add(fragmentContainerId, bdResultFragment, "bd");
        }

        Intent intent = getIntent();
        // Read only on a fresh start, so recreating the activity does not run the intent's search
        // again.
        if (savedInstanceState == null) {
            pendingBook = (Book.BookMeta)intent.getSerializableExtra("search_book");
        }

        if (savedInstanceState == null) {
            // On a fresh start only the outline fragment stays visible; the transaction is
            // committed only in this branch.
            transaction.hide(resultFragment);
            transaction.hide(suggestFragment);
            transaction.hide(bdResultFragment);
            transaction.commit();
        }
    }

    @Override
    protected void onResume() {
        // Setting the text fires the main field's watcher, which shows the suggestions page before
        // the search below. The book is cleared afterwards, so later resumes do not repeat the
        // search.
        if (pendingBook != null) {
            searchView.setText(pendingBook.name);
            if (searchType == 1) {
                showBdResults(pendingBook, null);
            } else {
                SearchAllWebViewActivity.launchSearch(this, pendingBook.name);
            }
            pendingBook = null;
        }
        super.onResume();
    }

    private void initViews() {
        searchView = (EditText) findViewById(R.id.searchView);
        submitButton = (TextView) findViewById(R.id.button_submit);
        clearButton = (ImageButton) findViewById(R.id.img_button_clear);

        searchViewTop     = (EditText)findViewById(R.id.searchView_top);
        submitButtonTop   = (TextView)findViewById(R.id.button_submit_top);
        clearTopButton    = (ImageButton)findViewById(R.id.img_button_clear_top);
        fragmentContainerId = R.id.frame_layout;
        backButton = (ImageButton) findViewById(R.id.button_back);
    }

    private void initListeners() {
        // switch between outline and suggestions as the input changes
        searchView.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // An empty field returns to the outline page and hides the clear button; any other
                // text is passed to the suggestion fragment before that page is shown.
                if (s.length() == 0) {
                    showOutlinePage();
                    clearButton.setVisibility(View.GONE);
                } else {
                    suggestFragment.onInputChanged(s.toString(), 0);
                    showSuggestPage();
                    clearButton.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // add search view listener
        searchView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    // -1 means the main field's text is searched; the top field's listener below
                    // passes 100 instead.
                    startSearch(-1);
                    handled = true;
                }
                return handled;
            }
        });
        backButton.setOnClickListener(this);
        submitButton.setOnClickListener(this);
        clearButton.setOnClickListener(this);

        searchViewTop.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    startSearch(100);
                    handled = true;
                }
                return handled;
            }
        });
        submitButtonTop.setOnClickListener(this);
        clearTopButton.setOnClickListener(this);
        changeText.setOnClickListener(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putInt("CurFragmentIndex", fragmentIndex);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Puts back the page saved as fragmentIndex; index 2 runs the search again from the main
        // field's text, and index 3 has no case here, so no page switch happens for it.
        int index = savedInstanceState.getInt("CurFragmentIndex", 0);
        switch (index) {
            case 0:
                showOutlinePage();
                break;
            case 1:
                showSuggestPage();
                break;
            case 2:
                startSearch(-1);
                break;
        }
    }

    // type 100 searches with the top search bar's text, any other value with the main search view's
    private void startSearch(int type) {
        // Validation runs in order: empty main field, then empty trimmed text, then more than 15
        // characters, so a 16-character query only shows the too-long toast.
        String trim = type == 100 ?
                searchViewTop.getText().toString() : searchView.getText().toString();
        String text = StringUtils.trim(trim);

        if (StringUtils.isEmpty(searchView.getText())) {
            Toast.makeText(this, R.string.search_err_empty, Toast.LENGTH_SHORT).show();
        } else if (StringUtils.isEmpty(text)) {
            Toast.makeText(this, getString(R.string.search_err_empty),
                    Toast.LENGTH_SHORT).show();
        } else if (text.length() > 15) {
            Toast.makeText(this, getString(R.string.search_err_too_long),
                    Toast.LENGTH_SHORT).show();
        } else {
            // Type 1 searches in the result fragment and stays here; any other type hands the text
            // to the web search activity.
            if (searchType == 1) {
                resultFragment.search(text);
                showResultPage();
                hideKeyboard();
            } else {
                SearchAllWebViewActivity.launchSearch(this, text);
            }
        }
    }

    private void showResultPage() {
        // Skipped once the activity is finishing or destroyed. commitAllowingStateLoss lets the
        // switch happen even after the state has been saved, when a plain commit would throw.
        if (isFinishing() || destroyed) {
            return;
        }

        fragmentIndex = 2;
        // The transaction runs only if the page is not already visible, but the search bar and ad
        // hint are updated on every call.
        if (!resultFragment.isVisible()) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.hide(suggestFragment);
            transaction.hide(outlineFragment);
            transaction.hide(bdResultFragment);
            transaction.show(resultFragment);
            transaction.commitAllowingStateLoss();
        }
        setSearchBarVisible(true);
        adHint.setVisibility(View.GONE);
    }

    private void showSuggestPage() {
        if (isFinishing() || destroyed) {
            return;
        }

        fragmentIndex = 1;
        if (!suggestFragment.isVisible()) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.hide(resultFragment);
            transaction.hide(outlineFragment);
            transaction.hide(bdResultFragment);
            transaction.show(suggestFragment);
            transaction.commitAllowingStateLoss();
        }
        setSearchBarVisible(false);
        adHint.setVisibility(View.VISIBLE);

    }

    private void showOutlinePage() {
        if (isFinishing() || destroyed) {
            return;
        }

        fragmentIndex = 0;
        if (!outlineFragment.isVisible()) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.hide(resultFragment);
            transaction.hide(suggestFragment);
            transaction.hide(bdResultFragment);
            transaction.show(outlineFragment);
            transaction.commitAllowingStateLoss();
        }
        setSearchBarVisible(false);
        adHint.setVisibility(View.VISIBLE);
    }

    public void showBdResults(Book.BookMeta meta, ArrayList<SiteInfoResult> results) {
        if (isFinishing() || destroyed) {
            return;
        }

        // results may be null, as when onResume opens this page for a pending book; the fragment
        // is given the values either way.
        fragmentIndex = 3;
        if (!bdResultFragment.isVisible()) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.hide(resultFragment);
            transaction.hide(suggestFragment);
            transaction.hide(outlineFragment);
            transaction.show(bdResultFragment);
            transaction.commitAllowingStateLoss();
        }
        bdResultFragment.showResults(meta, results);
        setSearchBarVisible(true);
        adHint.setVisibility(View.GONE);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_submit:
                submitSearch(-1);
                break;
            case R.id.img_button_clear:
                searchView.setText("");
                break;
            case R.id.button_back: {
                handleBack();
                break;
            }
            case R.id.search_all_change:
                // Switching the search type is refused with a toast when AppUtils reports a rapid
                // click.
                if (!AppUtils.isRapidClick()) {
                    updateSearchType(true);
                } else {
                    Toast.makeText(this, R.string.search_all_change_alert, Toast.LENGTH_SHORT).show();
                }
                break;

            case R.id.button_submit_top:
                submitSearch(100);
                break;
            case R.id.img_button_clear_top:
                searchViewTop.setText("");
                break;
        }
    }

    public void onSuggestionSelected(String suggestion, int part) {
        // Setting the keyword fires the main field's watcher, which moves to the suggestions page
        // before the search starts.
        setKeyword(suggestion);
        startSearch(part);
    }

    public void setKeyword(String keyword) {
        searchView.setText(keyword);
        // Moves the cursor to the end of the new text.
        searchView.setSelection(searchView.getText().length());
    }

    private void submitSearch(int type) {
        // Checks the field that matches type, the top one for 100, before startSearch runs its own
        // checks.
        if (StringUtils.isEmpty(type == 100 ?
                searchViewTop.getText() : searchView.getText())) {
            Toast.makeText(this, getString(R.string.err_content_empty), Toast.LENGTH_SHORT).show();
        } else {
            startSearch(type);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        hideKeyboard();
        return super.onTouchEvent(event);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        hideKeyboard();
        // Returning false hides the keyboard without consuming the touch, so normal touch handling
        // still runs.
        return false;
    }

    public void hideKeyboard() {
        // The keyboard is hidden only when the window's soft input mode is unspecified and some
        // view has focus to supply a window token.
        if (getWindow().getAttributes().softInputMode == WindowManager.LayoutParams.SOFT_INPUT_STATE_UNSPECIFIED) {
            if (getCurrentFocus() != null) {
                ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
    }

    private void handleBack() {
        if (fragmentIndex == 2) {
            // Clearing the main field makes its watcher show the outline page, so back from
            // results returns to the start.
            searchViewTop.setText("");
            searchView.setText("");
        } else if (fragmentIndex == 3) {
            showResultPage();
        } else {
            finish();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            handleBack();
            return true;
        }
        // Other keys keep their default handling.
        return super.onKeyDown(keyCode, event);
    }

    private void setSearchBarVisible(boolean visible) {
        if (visible) {
            // The guards make this a no-op when the wanted layout is already shown. The visibility
            // is also changed before setText, so when the watcher calls a show method, which calls
            // back here, the guard stops the repeat.
            if (searchBarLayout.getVisibility() != View.VISIBLE) {
                searchHead.setVisibility(View.GONE);
                actionBar.setVisibility(View.GONE);
                searchBarLayout.setVisibility(View.VISIBLE);

                // Text is copied between the two fields on each switch, so the visible field
                // always carries the current query.
                searchViewTop.setText(searchView.getText().toString());
            }
        } else {
            if (searchHead.getVisibility() != View.VISIBLE) {
                searchHead.setVisibility(View.VISIBLE);
                actionBar.setVisibility(View.VISIBLE);
                searchBarLayout.setVisibility(View.GONE);

                searchView.setText(searchViewTop.getText().toString());
            }
        }
    }

    private void updateSearchType(boolean change) {
        searchType = ConfigManager.getSearchAllType();
        if (change) {
            // A change flips 0 to 1 and any other value to 0, then stores the new type.
            if (searchType == 0) {
                searchType = 1;
                ConfigManager.setSearchAllType(searchType);
            } else {
                searchType = 0;
                ConfigManager.setSearchAllType(searchType);
            }
        }
        // Icon and labels treat type 0 as the first engine and any other value as the second.
        boolean is360 = (searchType == 0);

        searchIcon.setImageResource(is360 ? R.drawable.icon_360 : R.drawable.icon_baidu);
        searchText.setText(is360 ? "360搜索" : "百度");
        changeText.setText(is360 ? "切换百度" : "切换360");
    }
}
