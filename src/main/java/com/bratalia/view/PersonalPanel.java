/*
 * A frame that inflates the personal-info panel layout, keeps references to its child views, and
 * fills them either from a user's info or with a logged-out state. Every constructor goes through
 * initViews, but only the one taking PersonalInfo binds a user; the others pass null, and bindUser
 * then leaves the views as inflated. The clickable look and click handling both act on the
 * inflated root rather than on the frame itself.
 */
package com.bratalia.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bratalia.R;
import com.bratalia.modal.PersonalInfo;
import com.bratalia.modal.PersonalInfoBase;
import com.bratalia.net.ImageOptions;
import com.utils.ImageLoader;

public class PersonalPanel extends FrameLayout {
    private View panelRoot = null;

    private ImageView headImage = null;
    private ImageView borderImage = null;

    private TextView nameText = null;

    private TextView levelText = null;

    private TextView titleText = null;

    private TextView descText = null;

    public PersonalPanel(Context context) {
        super(context);
        initViews(context, null);
    }

    public PersonalPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The attributes are not passed to initViews, so this panel starts unbound like the plain
        // constructor.
        initViews(context, null);
    }

    public PersonalPanel(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews(context, null);
    }

    public PersonalPanel(Context context, PersonalInfo blogUserInfo) {
        super(context);
        initViews(context, blogUserInfo);
    }

    /**
     * Inflates without attaching and then adds the root as the frame's child; with a null
     * blogUserInfo the layout keeps its default content.
     */
    private void initViews(Context context, PersonalInfo blogUserInfo) {
        panelRoot = LayoutInflater.from(context).inflate(R.layout.panel_personal_info, this, false);
        addView(panelRoot);

        headImage = (ImageView) panelRoot.findViewById(R.id.img_view_personal);
        borderImage = (ImageView) panelRoot.findViewById(R.id.img_view_border);
        nameText = (TextView) panelRoot.findViewById(R.id.text_view_name);
        levelText = (TextView) panelRoot.findViewById(R.id.text_view_level);
        titleText = (TextView) panelRoot.findViewById(R.id.text_view_title);
        descText = (TextView) panelRoot.findViewById(R.id.text_view_desc);

        bindUser(blogUserInfo);
    }

    /**
     * Resets every field that bindUser sets, so a panel can switch back to this state after
     * showing a user.
     */
    public void showLoggedOut() {
        levelText.setVisibility(View.GONE);
        titleText.setVisibility(View.GONE);
        descText.setVisibility(View.VISIBLE);
        nameText.setText("未登录");
        descText.setText("未登录");
        headImage.setImageResource(R.drawable.icon_head_portrait_3x);
        borderImage.setVisibility(View.GONE);
    }

    public void bindUser(PersonalInfoBase blogUserInfo) {
        if (blogUserInfo != null) {
            // A null name falls back to a string resource; an empty name is shown as is.
            if (blogUserInfo.getUserName() == null) {
                nameText.setText(getResources().getString(R.string.default_user_name));
            } else {
                nameText.setText(blogUserInfo.getUserName());
            }

            descText.setVisibility(View.GONE);
            levelText.setText("LV." + String.valueOf(blogUserInfo.getLevel()));
            levelText.setVisibility(View.VISIBLE);
            titleText.setText("称号 : " + blogUserInfo.getTitle());
            titleText.setVisibility(View.VISIBLE);

            if (headImage != null) {
                ImageLoader.getInstance().display(blogUserInfo.getHeadImg(), headImage, ImageOptions.headOptions);
                // The border is shown only when its address is non-empty, which also hides a
                // border left from a previously bound user.
                if (TextUtils.isEmpty(blogUserInfo.getAvavarBorder())) {
                    borderImage.setVisibility(View.GONE);
                } else {
                    borderImage.setVisibility(View.VISIBLE);
                    ImageLoader.getInstance().display(blogUserInfo.getAvavarBorder(), borderImage, ImageOptions.plainOptions);
                }
            }
        }
    }

    @Override
    public void setClickable(boolean clickable) {
        // super is not called, so the frame's own clickable flag is untouched; only the inner
        // root's background and forward arrow change.
        if (!clickable) {
            panelRoot.setBackgroundColor(getResources().getColor(R.color.white));
            panelRoot.findViewById(R.id.imgview_forward).setVisibility(View.GONE);
        } else {
            panelRoot.setBackgroundResource(R.drawable.clickable_white);
            panelRoot.findViewById(R.id.imgview_forward).setVisibility(View.VISIBLE);
        }
    }

    public ImageView getHeadImageView() {
        return headImage;
    }

    @Override
    public void setOnClickListener(OnClickListener l) {
        // The listener is set on the inner root, not on the frame, and the panel is switched to
        // its clickable look first.
        setClickable(true);
        panelRoot.setOnClickListener(l);
    }

}
