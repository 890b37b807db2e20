/*
 * Runs the search screen: an input box above three fragments that share one container, with one
 * shown at a time: outline (index 0), suggestions (1) or results (2). Empty text shows the
 * outline. Other text feeds the suggestion fragment and shows it. The search key, the submit
 * button or startSearch run performSearch, which validates the query and shows results.
 * currentIndex records the shown fragment and is saved so recreation re-shows it. Back either
 * clears the query to the outline or closes the screen.
 */
package com.bratalia.activity;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.bratalia.R;
import com.bratalia.net.StringUtils;
import com.utils.config.ReaderSettings;

public class SearchActivity extends BaseActivity implements View.OnClickListener, View.OnTouchListener {
    private EditText searchEdit;
    private TextView submitButton;
    private ImageButton clearButton;

    private String searchWord;
    private int searchType;
    /**
     * 0 outline, 1 suggestions, 2 results. Only the three show methods set it; handleBack and
     * onSaveInstanceState read it.
     */
    private int currentIndex = 0;

    private SearchResultFragment resultFragment;
    private SearchSuggestFragment suggestFragment;
    private SearchOutlineFragment outlineFragment;
    private int containerId;
    private ImageButton backButton;
    /**
     * Where the screen was opened from. Only FROM_COMMUNITY changes behaviour: it makes back
     * always close the screen.
     */
    private ReaderSettings.BookOpenSource searchSource;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        ActionBar.bindTitleBar(this, "搜索");
        findViews();
        initViews();
        setListeners();

        // Fragments are looked up by tag first, so after recreation the instances the fragment
        // manager restored are reused instead of being added a second time.
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        resultFragment = (SearchResultFragment) fragmentManager.findFragmentByTag("search");
        if (resultFragment == null) {
            resultFragment = new SearchResultFragment();
            fragmentTransaction.add(containerId, resultFragment, "search");
        }
        suggestFragment = (SearchSuggestFragment) fragmentManager.findFragmentByTag("suggest");
        if (suggestFragment == null) {
            suggestFragment = new SearchSuggestFragment();
            fragmentTransaction.add(containerId, suggestFragment, "suggest");
        }
        outlineFragment = (SearchOutlineFragment) fragmentManager.findFragmentByTag("outline");
        if (outlineFragment == null) {
            outlineFragment = new SearchOutlineFragment();
            fragmentTransaction.add(containerId, outlineFragment, "outline");
        }
        // On a fresh start, results and suggestions are hidden and the outline stays visible,
        // matching currentIndex 0. When restoring, this transaction is not committed, and
        // onRestoreInstanceState decides which fragment to show.
        if (savedInstanceState == null) {
            fragmentTransaction.hide(resultFragment);
            fragmentTransaction.hide(suggestFragment);
            fragmentTransaction.commit();
        }
        // A word passed in is searched in onResume, after the views and fragments exist.
        searchWord = getIntent().getStringExtra("search_word");
        searchType = getIntent().getIntExtra("search_type", 0);
        try {
            String from = getIntent().getStringExtra("search_from");
            // search_from holds an enum ordinal as a string, so "1" picks values()[1]. A missing
            // value, a non-number or an out-of-range ordinal each throw and fall back to
            // FROM_OTHER.
            searchSource = ReaderSettings.BookOpenSource.values()[Integer.parseInt(from)];
        } catch (Exception ignored) {
            searchSource = ReaderSettings.BookOpenSource.FROM_OTHER;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!TextUtils.isEmpty(searchWord)) {
            searchEdit.setText(searchWord);
            // setText first fires the text watcher, which shows suggestions; performSearch then
            // switches to results.
            performSearch(searchType);
            // Clearing the word keeps later resumes from running the same search again.
            searchWord = "";
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putInt("CurFragmentIndex", currentIndex);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Defaults to 0 when nothing was saved. Index 2 re-runs the search on whatever text the
        // box holds, with -1 keeping the results fragment's current tab.
        int index = savedInstanceState.getInt("CurFragmentIndex", 0);
        switch (index) {
            case 0:
                showOutline();
                break;
            case 1:
                showSuggestions();
                break;
            case 2:
                performSearch(-1);
                break;
            default:
                break;
        }
    }

    private void findViews() {
        searchEdit = (EditText) findViewById(R.id.searchView);
        submitButton = (TextView) findViewById(R.id.button_submit);
        clearButton = (ImageButton) findViewById(R.id.img_button_clear);
        containerId = R.id.frame_layout;
        backButton = (ImageButton) findViewById(R.id.button_back);
    }

    private void initViews() {
    }

    private void setListeners() {
        searchEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Clearing the box returns to the outline and hides the clear button. In that case
                // the suggestion fragment gets no update.
                if (charSequence.length() == 0) {
                    showOutline();
                    clearButton.setVisibility(View.GONE);
                    return;
                }
                // The suggestion fragment receives the text together with the results fragment's
                // current tab.
                suggestFragment.onInputChanged(charSequence.toString(), resultFragment.getCurrentTab());
                showSuggestions();
                clearButton.setVisibility(View.VISIBLE);
            }

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int i, KeyEvent keyEvent) {
                // Only the IME search action is consumed; other editor actions return false and
                // keep their default handling.
                if (i == EditorInfo.IME_ACTION_SEARCH) {
                    performSearch(-1);
                    return true;
                }
                return false;
            }
        });

        backButton.setOnClickListener(this);
        submitButton.setOnClickListener(this);
        clearButton.setOnClickListener(this);
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        // A touch anywhere on the activity first hides the soft keyboard.
        initMaskView();
        return super.onTouchEvent(motionEvent);
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        initMaskView();
        // Returning false lets the touched view still handle the event after the keyboard is
        // hidden.
        return false;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.button_submit:
                submitSearch(-1);
                break;
            case R.id.img_button_clear:
                searchEdit.setText("");
                break;
            case R.id.button_back:
                handleBack();
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            handleBack();
            // Back is reported as handled, so it never reaches the default handling and
            // handleBack alone decides.
            return true;
        }
        // Other keys keep their default handling.
        return super.onKeyDown(keyCode, event);
    }

    public void initMaskView() {
        // Acts only when softInputMode is 0 and some view has focus; that view supplies the window
        // token. Flag 2 is HIDE_NOT_ALWAYS, so a keyboard the user opened explicitly stays up, and
        // "input_method" is the input method service name.
        if (getWindow().getAttributes().softInputMode != 0 || getCurrentFocus() == null)
            return;
        ((InputMethodManager) getSystemService("input_method")).hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 2);
    }

    /**
     * Fills the box and searches. A negative type keeps the results fragment's current tab.
     */
    public void startSearch(String word, int type) {
        setSearchText(word);
        performSearch(type);
    }

    public void setSearchText(String text) {
        searchEdit.setText(text);
        // The cursor moves to the end, so further typing appends to the word.
        searchEdit.setSelection(searchEdit.getText().length());
    }

    private void submitSearch(int i) {
        // Empty text gets the content-empty toast. Non-empty text still goes through
        // performSearch's own checks.
        if (!StringUtils.isEmpty(searchEdit.getText())) {
            performSearch(i);
            return;
        }
        Toast.makeText(this, getString(R.string.err_content_empty), Toast.LENGTH_SHORT).show();
    }

    private void handleBack() {
        // Closes the screen unless results are shown and the source is not community. In that
        // case, clearing the text makes the watcher show the outline. Example: with results shown
        // from FROM_OTHER, the first back returns to the outline and the second closes.
        if (currentIndex != 2 || searchSource == ReaderSettings.BookOpenSource.FROM_COMMUNITY) {
            finish();
            return;
        }
        searchEdit.setText("");
    }

    private void performSearch(int tab) {
        // Checked in order: raw text empty, normalized text empty, normalized text over 15
        // characters. A query of 16 characters after normalizing gets the too-long toast, while 15
        // is accepted.
        String content = StringUtils.normalize(searchEdit.getText().toString());
        if (StringUtils.isEmpty(searchEdit.getText())) {
            Toast.makeText(this, R.string.search_err_empty, Toast.LENGTH_SHORT).show();
            return;
        }
        if (StringUtils.isEmpty(content)) {
            Toast.makeText(this, getString(R.string.search_err_empty), Toast.LENGTH_SHORT).show();
            return;
        }
        if (content.length() > 15) {
            Toast.makeText(this, getString(R.string.search_err_too_long), Toast.LENGTH_SHORT).show();
            return;
        }
        // This query toggles the process-wide debug flag instead of searching and leaves the shown
        // fragment as it is.
        if ("./switchdebug".equals(content)) {
            ReaderSettings.debugMode = !ReaderSettings.debugMode;
            Toast.makeText(this, ReaderSettings.debugMode ? "switched to debug" : "switched to normal", Toast.LENGTH_SHORT).show();
            return;
        }
        // A negative tab keeps the tab the results fragment already has.
        if (tab >= 0) {
            resultFragment.setCurrentTab(tab);
        }
        resultFragment.performSearch(content);
        showResults();
        // The keyboard is hidden only after results are shown.
        initMaskView();
    }

    private void showResults() {
        // Once finishing or destroyed, no transaction is started. commitAllowingStateLoss lets the
        // switch happen even after state was saved, where commit would throw, though such a switch
        // may not survive recreation.
        if (isFinishing() || destroyed) {
            return;
        }
        currentIndex = 2;
        // currentIndex is updated even when results are already visible; the transaction is built
        // only when they are not.
        if (!resultFragment.isVisible()) {
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.hide(suggestFragment);
            fragmentTransaction.hide(outlineFragment);

            fragmentTransaction.show(resultFragment);
            fragmentTransaction.commitAllowingStateLoss();
        }
    }

    private void showSuggestions() {
        if (isFinishing() || destroyed) {
            return;
        }
        // Same pattern as showResults, for the suggestions at index 1.
        currentIndex = 1;
        if (!suggestFragment.isVisible()) {
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.hide(resultFragment);
            fragmentTransaction.hide(outlineFragment);

            fragmentTransaction.show(suggestFragment);
            fragmentTransaction.commitAllowingStateLoss();
        }
    }

    private void showOutline() {
        if (isFinishing() || destroyed) {
            return;
        }
        // Same pattern for the outline at index 0, which the text watcher reaches whenever the box
        // becomes empty.
        currentIndex = 0;
        if (!outlineFragment.isVisible()) {
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.hide(resultFragment);
            fragmentTransaction.hide(suggestFragment);

            fragmentTransaction.show(outlineFragment);
            fragmentTransaction.commitAllowingStateLoss();
        }
    }

    /**
     * Maps a search type to its icon: 0 book, 1 author, 2 tag. Any other value, including
     * negatives, gets the generic search icon.
     */
    public static int iconForType(int type) {
        switch (type) {
            case 0:
                return R.drawable.ic_search_book;
            case 1:
                return R.drawable.ic_search_author;
            case 2:
                return R.drawable.ic_search_tag;
        }
        return R.drawable.ic_search;
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
    }
}
