/*
 * Shows one about text chosen by the "title" extra: the title is compared with four string
 * resources, and the matching body string is rendered as HTML. For the user-experience title it
 * also shows a checkbox bound to ConfigManager's Uea flag and writes each change back at once. The
 * views are found before the text is chosen, because the second step uses them.
 */
package com.bratalia.activity;

import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bratalia.R;
import com.bratalia.control.ConfigManager;
import com.bratalia.widget.SimpleActionBar;

public class AboutContentActivity extends BaseActivity {

    private SimpleActionBar actionBar;
    private TextView contentView;
    private RelativeLayout experienceLayout;
    private CheckBox checkBox;
    private String title;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_content);
        // The caller must supply this extra, because the equals calls below are made on it.
        title = getIntent().getStringExtra("title");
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

    protected void initMaskView() {
        actionBar = (SimpleActionBar) findViewById(R.id.action_bar_about_content);
        contentView = (TextView) findViewById(R.id.textview_content);
        experienceLayout = (RelativeLayout) findViewById(R.id.layout_about_experience);
        checkBox = (CheckBox) findViewById(R.id.check_box);
    }

    protected void showShareDialog() {
        actionBar.setText(title);
        // Resource id of the body text, picked by comparing title with the same strings
        // AboutActivity puts on its rows.
        int text = 0;
        if (title.equals(getString(R.string.licence))) {
            text = R.string.licence_content;
        } else if (title.equals(getString(R.string.privacy))) {
            text = R.string.privacy_content;
        } else if (title.equals(getString(R.string.obligee))) {
            text = R.string.obligee_content;
        } else if (title.equals(getString(R.string.user_experience))) {
            text = R.string.user_experience_content;
            // Only this page shows the checkbox area, and the box starts with the currently stored
            // choice.
            experienceLayout.setVisibility(View.VISIBLE);
            checkBox.setChecked(ConfigManager.isInUea());
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    ConfigManager.setInUea(isChecked);
                    // isInUea reads the preferences, so the choice is written through at once
                    ConfigManager.applyEdits();
                }
            });
        }
        // The chosen string is parsed as HTML, so tags in it are rendered rather than shown
        // literally.
        contentView.setText(Html.fromHtml(getString(text)));
    }
}
