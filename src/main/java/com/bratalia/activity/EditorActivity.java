/*
 * Provides a single-field text editor that is opened for a result through start, with the title,
 * initial text, input type and maximum length passed as extras. Saving, either by the save button
 * or the keyboard Done action, runs validateInput. On success it returns the text under "data"
 * with RESULT_OK and closes. On failure it shows a toast and stays open. Cancel closes with an
 * animation and sets no result.
 */
package com.bratalia.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.bratalia.R;
import com.bratalia.net.StringUtils;
import com.utils.AppUtils;

public class EditorActivity extends BaseActivity {

    TextView titleView;
    View cancelButton;
    View saveButton;
    EditText contentEdit;
    View clearButton;

    /**
     * Zero means no length limit; validateInput checks the length only when this is nonzero.
     */
    private int maxLength = 0;

    /**
     * The code is the request code that comes back to the caller's result handler with the edited
     * text.
     */
    public static void start(Activity activity, int code, String title, String content, int inputType, int maxLength) {
        Intent intent = new Intent(activity, EditorActivity.class);
        intent.putExtra("title", title);
        intent.putExtra("content", content);
        intent.putExtra("type", inputType);
        intent.putExtra("len", maxLength);
        AppUtils.startActivityForResult(activity, intent, code);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_editor);

        // The views are looked up first because every listener set up below uses them.
        initMaskView();

        String title = getIntent().getStringExtra("title");
        String content = getIntent().getStringExtra("content");
        // Without the extra, the field behaves as plain text.
        int type = getIntent().getIntExtra("type", InputType.TYPE_CLASS_TEXT);
        maxLength = getIntent().getIntExtra("len", 0);
        titleView.setText(title);

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.finishWithAnimation(EditorActivity.this);
            }
        });
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showShareDialog();
            }
        });
        contentEdit.setInputType(type);
        contentEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The clear button shows only while there is text. The setText of the initial
                // content below fires this too, so prefilled text shows the button.
                if (s.length() == 0) {
                    clearButton.setVisibility(View.GONE);
                } else {
                    clearButton.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        contentEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only Done is consumed; other actions return false so the default handling runs.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    showShareDialog();
                    return true;
                }
                return false;
            }
        });
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                contentEdit.setText("");
            }
        });
        if (content != null) {
            contentEdit.setText(content);
            // The cursor is placed after the prefilled text.
            contentEdit.setSelection(content.length());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    void initMaskView() {
        titleView = (TextView) findViewById(R.id.actionbar_content);
        contentEdit = (EditText) findViewById(R.id.edit_text_content);
        cancelButton = findViewById(R.id.text_view_cancel);
        saveButton = findViewById(R.id.text_view_save);
        clearButton = findViewById(R.id.img_button_clear);
    }

    /**
     * The text is read and validated here and returned only when valid, so a failed check leaves
     * the editor open for correction.
     */
    void showShareDialog() {
        if (validateInput(contentEdit.getText().toString(), contentEdit.getInputType(), maxLength)) {
            Intent intent = new Intent();
            intent.putExtra("data", contentEdit.getText().toString());
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    /**
     * The checks run in order and the first failure shows its toast and returns false. Empty text
     * always fails. Length fails only with a nonzero limit, for example a limit of 10 rejects 12
     * characters. The phone check compares the class bits and the email check compares the
     * variation bits of the input type.
     */
    public boolean validateInput(CharSequence text, int type, int maxLen) {
        if (StringUtils.isEmpty(text)) {
            Toast.makeText(this, getString(R.string.err_input_empty), Toast.LENGTH_SHORT).show();
        } else if (maxLen != 0 && text.length() > maxLen) {
            Toast.makeText(this, AppUtils.format(getString(R.string.err_input_too_long, maxLen)), Toast.LENGTH_SHORT).show();
        } else if ((type & InputType.TYPE_MASK_CLASS) == InputType.TYPE_CLASS_PHONE
            && !StringUtils.isPhoneNumber(text)) {
            Toast.makeText(this, getString(R.string.err_format), Toast.LENGTH_SHORT).show();
        } else if ((type & InputType.TYPE_MASK_VARIATION) == InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
            && !StringUtils.isEmail(text)) {
            Toast.makeText(this, getString(R.string.err_format, maxLen), Toast.LENGTH_SHORT).show();
        } else {
            return true;
        }
        return false;
    }
}
