/*
 * Shows the about screen with five rows, each given a string title and this activity as its click
 * listener. Four rows open AboutContentActivity and pass their own title string as the "title"
 * extra, which that screen uses to choose the text to show; the fifth row opens
 * TwoDimenCodeActivity with no extras. onCreate must find the rows before giving them text,
 * because the second step uses the fields the first one fills.
 */
package com.bratalia.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.bratalia.R;
import com.bratalia.net.StatusBarUtils;
import com.bratalia.widget.LineLayout;

public class AboutActivity extends BaseActivity implements View.OnClickListener{

    private LineLayout licenceLayout;
    private LineLayout privacyLayout;
    private LineLayout obligeeLayout;
    private LineLayout experienceLayout;
    private LineLayout twoDimenLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        // The status bar is colored with R.color.orange once the content view exists.
        StatusBarUtils.setColor(this, R.color.orange);
        initMaskView();
        showShareDialog();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Looks up the five LineLayout rows by id; every id must exist in activity_about, or the next
     * step works on null fields.
     */
    protected void initMaskView(){
        licenceLayout = (LineLayout) findViewById(R.id.linelayout_licence);
        privacyLayout = (LineLayout) findViewById(R.id.linelayout_privacy);
        obligeeLayout = (LineLayout) findViewById(R.id.linelayout_obligee);
        experienceLayout = (LineLayout) findViewById(R.id.linelayout_experience);
        twoDimenLayout = (LineLayout) findViewById(R.id.linelayout_2dimencode);
    }

    /**
     * Shows no dialog: it sets each row's text from string resources and registers this activity
     * for row clicks.
     */
    protected void showShareDialog() {
        licenceLayout.setText(getString(R.string.licence));
        licenceLayout.setOnClickListener(this);

        privacyLayout.setText(getString(R.string.privacy));
        privacyLayout.setOnClickListener(this);

        obligeeLayout.setText(getString(R.string.obligee));
        obligeeLayout.setOnClickListener(this);

        experienceLayout.setText(getString(R.string.user_experience));
        experienceLayout.setOnClickListener(this);

        twoDimenLayout.setText(getString(R.string.two_dimen_code_display));
        twoDimenLayout.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Rows are told apart by view id, and each passes the same localized string shown on the
        // row, which AboutContentActivity compares with its own string resources.
        switch (v.getId()){
            case R.id.linelayout_licence:
                Intent intent_licence = new Intent(this,AboutContentActivity.class);
                intent_licence.putExtra("title",getString(R.string.licence));
                startActivity(intent_licence);
                break;
            case R.id.linelayout_privacy:
                Intent intent_privacy = new Intent(this,AboutContentActivity.class);
                intent_privacy.putExtra("title",getString(R.string.privacy));
                startActivity(intent_privacy);
                break;
            case R.id.linelayout_obligee:
                Intent intent_obligee = new Intent(this,AboutContentActivity.class);
                intent_obligee.putExtra("title",getString(R.string.obligee));
                startActivity(intent_obligee);
                break;
            case R.id.linelayout_experience:
                Intent intent_experience = new Intent(this,AboutContentActivity.class);
                intent_experience.putExtra("title",getString(R.string.user_experience));
                startActivity(intent_experience);
                break;
            case R.id.linelayout_2dimencode:
                // This row opens its own screen and passes no title.
                Intent intent_2dimencode = new Intent(this, TwoDimenCodeActivity.class);
                startActivity(intent_2dimencode);
                break;
        }
    }
}
