/*
 * Runs the discovery search screen. It stacks a result fragment under an input fragment in one
 * frame and switches between them with hide/show transactions. onCreate builds or recovers both
 * fragments and reads the launch extras. onResume refreshes the more-button dot and, once per
 * fresh start, jumps straight to results for a query passed in the intent. The more button opens a
 * popup built on first use, whose checked marks mirror the flags computed in onResume. Back steps
 * from results to input to closing, unless a launch source was given.
 */
package com.bratalia.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import com.bratalia.R;
import com.bratalia.control.DisposableResStore;
import com.bratalia.control.SearchFavorStore;
import com.bratalia.net.StringUtils;
import com.bratalia.view.ItemSelectDialog;
import com.bratalia.widget.SimpleActionBar;
import com.utils.AppUtils;

public class DiscoverActivity extends BaseActivity {
    /**
     * The order matches the positions handled in the popup listener: index 0 opens the collection
     * screen and index 1 the download cache screen.
     */
    private static final int[] menuItems = {
            R.string.discover_more_collect,
            R.string.discover_more_download
    };

    private DiscoverInputFragment inputFragment;
    private DiscoverResultFragment resultFragment;
    @AutoFind(viewId = R.id.searchView)
    private View searchView;
    @AutoFind(viewId = R.id.main_layout)
    private View mainLayout;
    @AutoFind(viewId = R.id.actionbar_head)
    private SimpleActionBar actionBar;

    private ItemSelectDialog moreMenu = null;
    /**
     * hasCollection and hasDownloads are recomputed on every resume and drive both the action-bar
     * dot and the popup's checked marks.
     */
    private boolean hasCollection = false;
    private boolean hasDownloads = false;
    private String fromSource = null; // 搜索来源,用以调整back键行为
    /**
     * -1 means no pending jump. onCreate sets it from the intent (default 0) on a fresh start, and onResume resets
     * it to -1 after acting on value 1.
     */
    private int discoveryPage = -1;

    /*******************************************************************************
     **********************************create & init********************************
     *******************************************************************************/
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_discover);

        // 首先显示input fragment
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // Fragments are looked up by tag first, so that after recreation the instances the
        // FragmentManager restored are reused instead of duplicated.
        resultFragment = (DiscoverResultFragment) fragmentManager.findFragmentByTag("result");
        if (resultFragment == null) {
            resultFragment = new DiscoverResultFragment();
        }
        inputFragment = (DiscoverInputFragment) fragmentManager.findFragmentByTag("input");
        if (inputFragment==null){
            inputFragment = new DiscoverInputFragment();
        }
        // Only a fresh start adds the fragments. Result is added before input so input sits on
        // top, and showInput then hides result.
        if (savedInstanceState == null) {
            transaction.add(R.id.frame_layout, resultFragment, "result");
            transaction.add(R.id.frame_layout, inputFragment, "input");
            transaction.commit();
            showInput(String.valueOf(""));
        }

        searchView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showInput(String.valueOf(""));
            }
        });

        actionBar.setMoreBtnOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showShareDialog();
            }
        });

        Intent intent = getIntent();
        // On a restored instance the value is -1, so the automatic jump in onResume is not
        // replayed after a rotation or process restore.
        discoveryPage = savedInstanceState == null ? intent.getIntExtra("discovery_page", 0) : -1;
        fromSource = intent.getStringExtra("discovery_from");
    }

    @Override
    public void onResume(){
        super.onResume();

        // 检查并设置提示
        DisposableResStore resStore = DisposableResStore.getInstance();
        // The flag must still be available and the matching data must exist. For example, an
        // available collection flag with an empty favorites store leaves hasCollection false.
        hasCollection = resStore.isAvailable(DisposableResStore.flagBit4)
                && SearchFavorStore.getInstance().size() > 0;
        hasDownloads = resStore.isAvailable(DisposableResStore.flagBit5)
                && !CacheEbookManagerFragment.isDownloadDirEmpty();
        actionBar.setMoreBtnDotVisible(hasCollection || hasDownloads);

        // 根据参数动作自动跳转
        if (discoveryPage == 1){
            Intent intent = getIntent();
            String query = intent.getStringExtra("discovery_query");
            setInputMode(3);
            if (!StringUtils.isEmpty(query)){
                showResult(query);
            }
            discoveryPage = -1;
        }
    }


    /*******************************************************************************
     **********************************actions**************************************
     *******************************************************************************/
    public void showInput(String query){
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.hide(resultFragment);
        transaction.show(inputFragment);
        transaction.commit();
        // Both showInput and showResult hide the main layout, so the frame holding the two
        // fragments becomes the visible content.
        mainLayout.setVisibility(View.GONE);
        inputFragment.setInputText(query);
    }

    public void showResult(String query){
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.hide(inputFragment);
        transaction.show(resultFragment);
        transaction.commit();
        mainLayout.setVisibility(View.GONE);
        // The query is trimmed here, so callers must pass a non-null string; for " abc " the
        // result fragment receives "abc".
        resultFragment.setQuery(query.trim());
    }

    public String getSearchFormat(){
        if (inputFragment==null){
            return "";
        }
        return inputFragment.getSearchFormat();
    }

    public String formatQuery(String query){
        // Unlike getSearchFormat, this has no null check on the fragment, so it relies on onCreate
        // having run.
        return inputFragment.stripTypeTag(query);
    }

    public void setInputMode(int type){
        if (inputFragment!=null){
            inputFragment.setSearchType(type);
        }
    }


    /*******************************************************************************
     **********************************dialogs***************************************
     *******************************************************************************/
    private void showShareDialog() {
        // The dialog is built and positioned once and then reused; later calls only show it and
        // refresh its checks.
        if (moreMenu == null) {
            moreMenu = new ItemSelectDialog(this, menuItems);
            WindowManager.LayoutParams params = moreMenu.getWindow().getAttributes();
            params.width = AppUtils.dpToPx(150.0F);
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;
            params.gravity = Gravity.END | Gravity.TOP;
            params.x = AppUtils.dpToPx(0.0F); //left or right
            // The popup is anchored at the top end just below the action bar, raised 4dp so it
            // overlaps the bar slightly. Clearing the dim flag keeps the screen behind undimmed.
            params.y = getResources().getDimensionPixelSize(R.dimen.actionbar_height) - AppUtils.dpToPx(4.0F); //top or bottom
            params.flags &= (~WindowManager.LayoutParams.FLAG_DIM_BEHIND);

            moreMenu.setItemSelectListener(new ItemSelectDialog.ItemSelectListener() {
                @Override
                public void onItemSelected(int position) {
                    switch (position) {
                        case 0:
                            openActivity(DiscoverCollectActivity.class);
                            break;

                        case 1:
                            Intent intent = new Intent(DiscoverActivity.this, CacheManagerActivity.class);
                            intent.putExtra("select", 1);
                            openIntent(intent);
                            break;
                    }
                }
            });
        }
        moreMenu.show();
        // The checks are set after show on every call, so they reflect the values from the most
        // recent onResume.
        moreMenu.setItemChecked(0, hasCollection);
        moreMenu.setItemChecked(1, hasDownloads);
    }

    @Override
    public void onBackPressed() {
        // Any non-empty launch source makes back close the screen at once. Otherwise a visible
        // result fragment re-runs the current query, a visible input fragment closes its search,
        // and with neither visible the activity finishes.
        if (!StringUtils.isEmpty(fromSource)){
            finish();
        }
        else if (resultFragment != null && resultFragment.isVisible()) {
            resultFragment.searchCurrentQuery();
        } else if (inputFragment != null && inputFragment.isVisible()) {
            inputFragment.closeSearch();
        }else{
            finish();
        }
    }
}
