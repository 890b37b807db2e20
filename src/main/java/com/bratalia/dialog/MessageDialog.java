/*
 * Builds a message dialog whose title, scrolling message and up to three buttons live in a custom
 * layout. The constructor inflates that layout at once, so every setter works before show(). Each
 * button setter does three things: it fills in the button text, installs a click handler that runs
 * the caller's listener and then dismisses the dialog, and makes both that button and the shared
 * button bar visible. Buttons that are never set keep whatever visibility the layout gives them.
 */
package com.bratalia.dialog;

import android.content.Context;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.bratalia.R;

public class MessageDialog extends ActivityDialog {
    
    @SuppressWarnings("unused")
    private static final String TAG = MessageDialog.class.getName();
    
    private TextView title;
    private TextView message;
    private TextView positiveButton;
    private TextView thirdButton;
    private TextView negativeButton;
    private View buttonsBar;
    
    /**
     * Calling initViews here, rather than in onCreate, is what lets callers set text and buttons
     * right after construction.
     */
    public MessageDialog(Context context) {
        super(context, R.style.CustomDialog);
        
        initViews();
    }
    
    private void initViews() {
        // The window feature has to be requested before setContentView, which is why it comes
        // first. With the window title off, the layout supplies its own title view.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_message);
        
        title = (TextView) findViewById(R.id.title);
        
        message = (TextView) findViewById(R.id.message);
        // Lets a long message scroll inside its TextView instead of stretching the dialog.
        message.setMovementMethod(ScrollingMovementMethod.getInstance());
        
        positiveButton = (TextView) findViewById(R.id.recharge_finish);
        
        thirdButton = (TextView) findViewById(R.id.button3);
        
        negativeButton = (TextView) findViewById(R.id.button2);
        
        buttonsBar = findViewById(R.id.buttons_bar);
        
        // A transparent window background leaves only the layout's own drawing visible around the
        // content.
        getWindow().setBackgroundDrawableResource(R.color.transparent);
    }
    
    /**
     * Both setTitle overrides write into the layout's title view, because the window title bar is
     * turned off and Dialog's own title would never be seen.
     */
    @Override
    public void setTitle(int resId) {
        title.setText(resId);
    }
    
    @Override
    public void setTitle(CharSequence text) {
        title.setText(text);
    }
    
    public void setMessage(int resId) {
        message.setText(resId);
    }
    
    public void setMessage(CharSequence text) {
        message.setText(text);
    }
    
    /**
     * A null clickListener is allowed; the button then only dismisses. The caller's listener runs
     * before dismiss, so it still sees the dialog open.
     */
    public void setPositiveButton(CharSequence text, final android.view.View.OnClickListener clickListener) {
        positiveButton.setText(text);
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(clickListener != null) {
                    clickListener.onClick(v);
                }
                MessageDialog.this.dismiss();
            }
        });
        
        positiveButton.setVisibility(View.VISIBLE);
        buttonsBar.setVisibility(View.VISIBLE);
    }
    
    public void setPositiveButton(int textId, final android.view.View.OnClickListener clickListener) {
        positiveButton.setText(textId);
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(clickListener != null) {
                    clickListener.onClick(v);
                }
                MessageDialog.this.dismiss();
            }
        });
        
        positiveButton.setVisibility(View.VISIBLE);
        buttonsBar.setVisibility(View.VISIBLE);
    }
    
    /**
     * Same run-then-dismiss handler as the positive button, applied to the negative button view.
     */
    public void setNegativeButton(CharSequence text, final android.view.View.OnClickListener clickListener) {
        negativeButton.setText(text);
        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(clickListener != null) {
                    clickListener.onClick(v);
                }
                MessageDialog.this.dismiss();
            }
        });
        
        negativeButton.setVisibility(View.VISIBLE);
        buttonsBar.setVisibility(View.VISIBLE);
        buttonsBar.setVisibility(View.VISIBLE);
    }

    /**
     * Changes only the negative button's text color, to the black color resource; the other
     * buttons keep their layout colors.
     */
    public void setNegativeButtonColor() {
    	negativeButton.setTextColor(getContext().getResources().getColor(R.color.black));
    }
    
    public void setNegativeButton(int textId, final android.view.View.OnClickListener clickListener) {
        negativeButton.setText(textId);
        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(clickListener != null) {
                    clickListener.onClick(v);
                }
                MessageDialog.this.dismiss();
            }
        });
        negativeButton.setVisibility(View.VISIBLE);
        buttonsBar.setVisibility(View.VISIBLE);
    }
    
    /**
     * The neutral button uses the third button view and follows the same run-then-dismiss rule as
     * the other two.
     */
    public void setNeutralButton(int textId, final android.view.View.OnClickListener clickListener) {
        thirdButton.setText(textId);
        thirdButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(clickListener != null) {
                    clickListener.onClick(v);
                }
                MessageDialog.this.dismiss();
            }
        });
        thirdButton.setVisibility(View.VISIBLE);
        buttonsBar.setVisibility(View.VISIBLE);
    }
    
    /**
     * These overrides, like show and dismiss below, only delegate to ActivityDialog and change no
     * behavior.
     */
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
}
