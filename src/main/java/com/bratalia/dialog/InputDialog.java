/*
 * Single-line text prompt dialog with a title, a hint, confirm and cancel buttons and a close
 * icon. One InputValidator, set by setConfirmButton, gates both the confirm button and the
 * keyboard's done action: the dialog closes only when the validator is absent or returns true.
 * setConfirmButton and setCancelButton each reveal their button and the buttons bar, so the bar
 * stays as the layout leaves it until one of them is called.
 */
package com.bratalia.dialog;

import android.content.Context;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.bratalia.R;

public class InputDialog extends ActivityDialog {
    private static final String TAG = MessageDialog.class.getName();

    private TextView titleText;
    private EditText inputEdit;
    private TextView confirmButton;
    private TextView neutralButton;
    private TextView cancelButton;
    private View buttonsBar;
    private InputValidator validator;

    public InputDialog(Context context) {
        super(context, R.style.CustomDialog);
        initViews(context);
    }

    private void initViews(Context context) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_input);

        titleText = (TextView) findViewById(R.id.title);
        inputEdit = (EditText) findViewById(R.id.message);
        inputEdit.setMovementMethod(ScrollingMovementMethod.getInstance());
        inputEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Done is always consumed; empty text is ignored there without calling the
                // validator, while the confirm button passes empty text on to it.
                if(actionId == EditorInfo.IME_ACTION_DONE){
                    if (TextUtils.isEmpty(inputEdit.getText().toString())) {
                        //do nothing
                    } else if (validator == null || validator.validate(inputEdit.getText().toString())) {
                        dismiss();
                    }
                    return true;
                }
                return false;
            }
        });
        confirmButton = (TextView) findViewById(R.id.recharge_finish);

        neutralButton = (TextView) findViewById(R.id.button3);
        cancelButton = (TextView) findViewById(R.id.button2);
        buttonsBar = findViewById(R.id.buttons_bar);

        // Transparent window background, so only the layout's own shape shows.
        getWindow().setBackgroundDrawableResource(R.color.transparent);

        // The close icon skips both the validator and the cancel listener.
        findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        inputEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Keeps the soft keyboard shown whenever the field gains focus.
                if(hasFocus){
                    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                }
            }
        });
    }

    @Override
    public void setTitle(int resId) {
        titleText.setText(resId);
    }

    @Override
    public void setTitle(CharSequence title) {
        titleText.setText(title);
    }

    public void setHintText(int resId) {
        inputEdit.setHint(resId);
    }

    /**
     * Replaces any previous validator, which the done action also reads.
     */
    public void setConfirmButton(int resId, final InputValidator listener) {
        confirmButton.setText(resId);
        this.validator = listener;
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the field rather than the parameter, so the button and the done action
                // always use the same current validator.
                if (validator == null || validator.validate(inputEdit.getText().toString())) {
                    dismiss();
                }
            }
        });
        confirmButton.setVisibility(View.VISIBLE);
        buttonsBar.setVisibility(View.VISIBLE);
    }

    public void setCancelButton(int resId, final View.OnClickListener listener) {
        cancelButton.setText(resId);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener runs before the dismiss; a null listener just dismisses.
                if (listener != null) {
                    listener.onClick(v);
                }
                dismiss();
            }
        });
        cancelButton.setVisibility(View.VISIBLE);
        buttonsBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
    }

    @Override
    public void show() {
        super.show();
    }

    @Override
    public void dismiss() {
        super.dismiss();
    }

    /**
     * Return true to let the dialog close; returning false keeps it open, for example after
     * showing an error.
     */
    public interface InputValidator {
        boolean validate(String input);
    }
}
