/*
 * Binds a shared title bar in a given activity: it finds the header by id, sets its title text,
 * and makes the left button finish the activity. If the activity has no such header, nothing
 * happens.
 */
package com.bratalia.activity;

import android.app.Activity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.bratalia.R;

/**
 * 头部标题绑定用
 */
public class ActionBar {
    public static void bindTitleBar(final Activity activity, String titleString) {
        View actionbarHeader = activity.findViewById(R.id.actionbar_head);
        if (actionbarHeader != null) {
            TextView actionbarTitle = (TextView)actionbarHeader.findViewById(R.id.actionbar_content);
            actionbarTitle.setText(titleString);
            ImageButton backBtn = (ImageButton) actionbarHeader.findViewById(R.id.actionbar_imagebutton_left);
            backBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.finish();
                }
            });
        }
    }
}
