/*
 * Lets a user sign in with a phone number and an SMS code. Tapping the get-code view starts a
 * 30-second countdown that locks that view and asks SMSSDK to send a code, and tapping login
 * submits both fields through SMSSDK. Text watchers show each clear button only while its field
 * has text. SMS event handlers are registered per request and, together with the countdown, torn
 * down in onDestroy.
 */
package com.bratalia.activity;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import cn.smssdk.EventHandler;
import cn.smssdk.SMSSDK;

import com.bratalia.R;
import com.bratalia.control.UserManager;
import com.utils.Logger;

/**
 * Phone login through SMSSDK. It requests a code for the number; a submitted code that comes back
 * with result -1 is sent on to the app's login (UserManager.login), and the screen closes once
 * that login is stored.
 */
public class LoginActivity extends BaseActivity implements View.OnClickListener {
    @BaseActivity.AutoFind(viewId = R.id.btn_login)
    private TextView loginButton;
    /**
     * Set by the first code request; onDestroy then clears every SMSSDK handler rather than only
     * the submit one.
     */
    private boolean mCodeRequested = false;
    /** The latest submit's SMS handler, until its answer comes or another submit replaces it. */
    private EventHandler mSubmitHandler;
    /**
     * Counts down 30 s in 1 s ticks. While it runs, the get-code view is unclickable and shows the
     * seconds left, and onFinish restores its label, color and clickability.
     */
    private CountDownTimer mCountDownTimer = new CountDownTimer(30000, 1000) {
        @Override
        public void onTick(long millisUntilFinished) {
            LoginActivity.this.getCodeView.setClickable(false);
            // Integer division floors the seconds, so a tick with 29400 ms left shows 29s.
            LoginActivity.this.getCodeView.setText("已发送（" + (millisUntilFinished / 1000) + "s）");
            LoginActivity.this.getCodeView.setTextColor(-2368549);
        }

        @Override
        public void onFinish() {
            LoginActivity.this.getCodeView.setClickable(true);
            LoginActivity.this.getCodeView.setText(R.string.logout_get_verification);
            LoginActivity.this.getCodeView.setTextColor(LoginActivity.this.getResources().getColor(R.color.green));
        }
    };
    @BaseActivity.AutoFind(viewId = R.id.text_verification_get)
    private TextView getCodeView;
    @BaseActivity.AutoFind(viewId = R.id.edit_phone)
    private EditText phoneEdit;
    @BaseActivity.AutoFind(viewId = R.id.img_phone_clear)
    private ImageButton phoneEditClearButton;
    @BaseActivity.AutoFind(viewId = R.id.edit_verification)
    private EditText verificationEdit;
    @BaseActivity.AutoFind(viewId = R.id.img_verification_clear)
    private ImageButton verificationEditClearButton;
    private WaitingDialog waitingDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView((int) R.layout.activity_login);
        initViews();
        initListeners();
        this.waitingDialog = new WaitingDialog(this);
    }

    private void initViews() {
    }

    private void initListeners() {
        this.loginButton.setOnClickListener(this);
        this.getCodeView.setOnClickListener(this);
        this.phoneEditClearButton.setOnClickListener(this);
        this.verificationEditClearButton.setOnClickListener(this);
        this.phoneEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Visibility 8 is View.GONE and 0 is View.VISIBLE, so the clear button appears
                // only while the phone field has text.
                if (s.length() == 0) {
                    LoginActivity.this.phoneEditClearButton.setVisibility(8);
                } else {
                    LoginActivity.this.phoneEditClearButton.setVisibility(0);
                }
                Logger.debug(Logger.TAG, "mEditTextPhone onTextChanged s:" + s.length());
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        this.verificationEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The same rule applies to the code field and its clear button.
                if (s.length() == 0) {
                    LoginActivity.this.verificationEditClearButton.setVisibility(8);
                } else {
                    LoginActivity.this.verificationEditClearButton.setVisibility(0);
                }
                Logger.debug(Logger.TAG, "mEditTextPhone onTextChanged s:" + s.length());
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.img_phone_clear:
                this.phoneEdit.setText("");
                return;
            case R.id.img_verification_clear:
                this.verificationEdit.setText("");
                return;
            case R.id.text_verification_get:
                Logger.debug(Logger.TAG, "获取验证码");
                // An empty number is refused with a toast before the countdown starts. Any
                // non-empty text is sent as it is, with no format check.
                if (this.phoneEdit.getText().length() == 0) {
                    showToastRes(R.string.phone_num_not_null);
                    return;
                } else {
                    // The countdown starts before the request is made and runs whatever SMSSDK
                    // answers.
                    this.mCountDownTimer.start();
                    requestVerificationCode(this.phoneEdit.getText().toString());
                    return;
                }
            case R.id.btn_login:
                // Both fields only have to be non-empty. A submit goes out even if no code was
                // requested on this screen.
                if (this.phoneEdit.getText().length() == 0) {
                    showToastRes(R.string.phone_num_not_null);
                    return;
                } else if (this.verificationEdit.getText().length() == 0) {
                    showToastRes(R.string.verification_not_null);
                    return;
                } else {
                    submitVerificationCode(this.phoneEdit.getText().toString(), this.verificationEdit.getText().toString());
                    Logger.debug(Logger.TAG, "登录");
                    return;
                }
            default:
                return;
        }
    }

    /**
     * Registers a handler whose afterEvent has an empty body, sets mCodeRequested and asks SMSSDK
     * to send a code to the number with country code 86. Each call registers one more such
     * handler.
     */
    public void requestVerificationCode(String phoneNum) {
        SMSSDK.registerEventHandler(new EventHandler() {
            @Override
            public void afterEvent(int event, int result, Object data) {
            }
        });
        this.mCodeRequested = true;
        SMSSDK.getVerificationCode("86", phoneNum);
    }

    public void submitVerificationCode(final String phoneNum, final String code) {
        // Each submit's handler takes the one SMS submit answer that follows it and replaces an
        // earlier submit's handler still waiting. Only result == -1 goes on to the app's own
        // login, which finishes the screen once the account is stored; any other SMS result
        // leaves it open without a message.
        SMSSDK.unregisterEventHandler(mSubmitHandler);
        mSubmitHandler = new EventHandler() {
            @Override
            public void afterEvent(int event, int result, Object data) {
                // Events other than a submit answer, such as the get-code event, pass by and leave
                // this handler registered.
                if (event != SMSSDK.EVENT_SUBMIT_VERIFICATION_CODE) {
                    return;
                }
                SMSSDK.unregisterEventHandler(this);
                if (result == -1) {
                    // The same phone and code go to UserManager.login. onSuccess finishes the
                    // screen; onError shows the network-error text for NET_ERR and the generic
                    // login-failure text for every other result code.
                    UserManager.getInstance().login(phoneNum, code, new UserManager.RefreshCallback() {
                        @Override
                        public void onSuccess() {
                            LoginActivity.this.finish();
                        }

                        @Override
                        public void onError(UserManager.ResultCode aResultCode) {
                            showToastRes(aResultCode == UserManager.ResultCode.NET_ERR ? R.string.err_net : R.string.login_fail);
                        }
                    });
                }
            }
        };
        SMSSDK.registerEventHandler(mSubmitHandler);
        // The handler is registered before the submit is sent, so the answer can't arrive while no
        // listener is in place.
        SMSSDK.submitVerificationCode("86", phoneNum, code);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the countdown so that onTick and onFinish no longer touch the views of a destroyed
        // screen.
        this.mCountDownTimer.cancel();
        // Removes a submit handler that may still be waiting. The removal of all handlers below
        // follows only when a code was requested here.
        SMSSDK.unregisterEventHandler(mSubmitHandler);
        if (this.mCodeRequested) {
            SMSSDK.unregisterAllEventHandler();
        }
    }
}
