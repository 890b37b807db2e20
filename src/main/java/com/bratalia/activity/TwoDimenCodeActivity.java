package com.bratalia.activity;

import android.os.Bundle;
import android.widget.ImageView;

import com.bratalia.R;
import com.bratalia.widget.SimpleActionBar;

/**
 * Shows the QR code that leads to the app's download page, for another phone to scan.
 */
public class TwoDimenCodeActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_two_dimen_code);
        SimpleActionBar actionBar = (SimpleActionBar) findViewById(R.id.action_bar);
        actionBar.setText(getString(R.string.two_dimen_code_display));
        ImageView codeView = (ImageView) findViewById(R.id.image_view_two_dimen_code);
        codeView.setImageResource(R.drawable.two_dimen_code);
    }
}
