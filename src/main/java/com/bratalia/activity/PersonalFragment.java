/*
 * Shows the user's personal area: a profile panel plus menu rows that open the level screen,
 * settings and community web pages, with red dots and counts on some rows. onCreate takes the
 * login model and the avatar picker, then onCreateView inflates the layout, binds the rows and
 * wires their clicks. On each resume, onResume shows or hides rows by login state and refreshes
 * the badges. A single onClick routes the rows and the avatar by view id. Activity results are
 * passed to the avatar picker.
 */
package com.bratalia.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bratalia.R;
import com.bratalia.control.UpdateManager;
import com.bratalia.control.UserManager;
import com.bratalia.modal.PersonalInfo;
import com.bratalia.net.PageStatistics;
import com.bratalia.view.AvatarPicker;
import com.bratalia.view.PersonalPanel;
import com.bratalia.widget.LineLayout;
import com.utils.AppUtils;
import com.utils.config.UrlConfigManager;

/**
 * 个人信息入口
 *
 */
public class PersonalFragment extends Fragment implements View.OnClickListener {

	/**
	 * Fragment所属Activity.
	 */
	private Activity activity;
	/**
	 * 用户信息模型.
	 */
	private PersonalInfo personalInfo;
	/**
	 * 设置头像控制器.
	 */
	private AvatarPicker headPresenter;

	/**
	 * 点击头像相关视图
	 */
	private PersonalPanel personalPanel;

	/**
	 * 所有的分割的按钮任务行.
	 */
	private View lineLevel;
	/**
	 * Rows that updateLoginState hides when logged out; setupClickListeners points each at this
	 * fragment's onClick.
	 */
	private LineLayout lineCollect, linePost, lineFollow, lineMessage;
	private LineLayout lineSetting;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = getActivity();
		// Created in onCreate, before any view exists, so that onClick and onActivityResult can
		// use it later; it receives both the activity and this fragment.
		headPresenter = new AvatarPicker(activity, this);
		// Kept for the fragment's lifetime; the panel click and updateLoginState call isLogin on
		// this instance rather than fetching it again.
		personalInfo = UserManager.getInstance().getPersonalInfo();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_personal, container, false);
		// bindViews must run before setupClickListeners, which dereferences the row fields it
		// fills.
		bindViews(rootView);
		setupClickListeners();
		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Runs on every resume, so returning from another screen reapplies row visibility and
		// badge counts.
		updateLoginState();
		refreshBadges();
		PageStatistics.onResume(activity);
	}

	@Override
	public void onPause() {
		super.onPause();
		PageStatistics.onPause(activity);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * 绑定视图.
	 * @param root 布局的根视图
	 */
	private void bindViews(View root) {
		personalPanel = (PersonalPanel) root.findViewById(R.id.layout_personal_info);
		lineLevel = root.findViewById(R.id.line_level);
		lineCollect = (LineLayout) root.findViewById(R.id.line_collect);
		linePost = (LineLayout) root.findViewById(R.id.line_post);
		lineFollow = (LineLayout) root.findViewById(R.id.line_follow);
		lineSetting = (LineLayout) root.findViewById(R.id.line_setting);
		lineMessage = (LineLayout) root.findViewById(R.id.line_message);
	}

	/**
	 * 设置点击监听.
	 */
	private void setupClickListeners() {
		personalPanel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A tap on the panel does nothing when logged out, and also does nothing for a
				// logged-in user when isYxChannel is true.
				if (!personalInfo.isLogin()) {
					return;
				}
				if (AppUtils.isYxChannel()) {
					return;
				}
				Intent intent = new Intent(activity, PersonalInfoActivity.class);
				AppUtils.startActivity(activity, intent);
			}
		});
		lineLevel.setOnClickListener(this);
		lineFollow.setOnClickListener(this);
		lineMessage.setOnClickListener(this);
		linePost.setOnClickListener(this);
		lineCollect.setOnClickListener(this);
		lineSetting.setOnClickListener(this);
	}

	/**
	 * 点击事件.
	 * @param view 触发点击事件的视图
	 */
	@Override
	public void onClick(View view) {
		// Each case opens one destination for its row id; ids without a case fall through and
		// nothing happens.
		switch (view.getId()) {
			// This case is reached only after updateLoginState has registered this fragment on the
			// head image, which it does only for a logged-in user.
			case R.id.img_view_personal: {
				headPresenter.show();
				break;
			}
			case R.id.line_message: {
				// Each community row formats the COMMUNITY_DETAIL_URL template with a section key
				// and a timestamp from UserManager; for messages the timestamp is the last time
				// messages were viewed.
				WebViewActivity.start(activity, UrlConfigManager.getInstance().formatUrl("COMMUNITY_DETAIL_URL",
						new Object[]{"message", Integer.valueOf(UserManager.getInstance().getLastViewMsgTimestamp())}));
				break;
			}
			case R.id.line_level: {
				AppUtils.startActivity(activity, PersonalLevelActivity.class);
				break;
			}
			case R.id.line_post: {
				WebViewActivity.start(activity, UrlConfigManager.getInstance().formatUrl("COMMUNITY_DETAIL_URL",
						new Object[]{"myPost", Integer.valueOf(UserManager.getInstance().getLastViewPostTimestamp())}));
				break;
			}
			case R.id.line_follow: {
				WebViewActivity.start(activity, UrlConfigManager.getInstance().formatUrl("COMMUNITY_DETAIL_URL",
						new Object[]{"myFollows", Integer.valueOf(UserManager.getInstance().getCurrentTime())}));
				break;
			}
			case R.id.line_collect: {
				WebViewActivity.start(activity, UrlConfigManager.getInstance().formatUrl("COMMUNITY_DETAIL_URL",
						new Object[]{"favorite", Integer.valueOf(UserManager.getInstance().getLastViewCollectTimestamp())}));
				break;
			}
			case R.id.line_setting: {
				// The settings update notice is dismissed before settings opens, so the next
				// refreshBadges can hide the dot if shouldShowInSetting then returns false.
				UpdateManager.getInstance(getActivity()).dismissNotice("update_show_in_setting");
				AppUtils.startActivity(activity, SettingActivity.class);
				break;
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Passing the result on lets the avatar picker handle results that arrive at this
		// fragment.
		headPresenter.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * 根据最新的状态显示小点红点.
	 */
	public void refreshBadges() {
		// 显示设置的小红点
		if (null != lineSetting) {
			// refreshBadges is public and may be called before onCreateView has bound the rows;
			// the null checks skip any row that is not bound yet.
			if (UpdateManager.getInstance(getActivity()).shouldShowInSetting()) {
				lineSetting.showEndIndicator();
			} else {
				lineSetting.hideEndIndicator();
			}
		}
		// 显示收藏的小红点
		if (null != lineCollect) {
			// The collect row only gets a dot; its count is never shown as text.
			if (UserManager.getInstance().getCollectNewNum() > 0) {
				lineCollect.showEndIndicator();
			} else {
				lineCollect.hideEndIndicator();
			}
		}
		// 显示我的帖子的小红点
		if (null != linePost) {
			int postNum = UserManager.getInstance().getPostNewNum();
			if (postNum > 0) {
				String postText;
				// The post count shown is capped: 3 shows "3", 12 shows "9+".
				if (postNum <= 9) {
					postText = String.valueOf(postNum);
				} else {
					postText = "9+";
				}
				linePost.setEndText(postText);
				linePost.showEndIndicator();
			} else {
				// The text is set to null when the count is zero, so an earlier count does not
				// stay on screen with the dot hidden.
				linePost.setEndText(null);
				linePost.hideEndIndicator();
			}
		}
		// 显示我的消息的小红点
		if (null != lineMessage) {
			int postMsgNum = UserManager.getInstance().getPostMsgNum();
			if (postMsgNum > 0) {
				// The message count is not capped: 25 shows "25".
				String postText = String.valueOf(postMsgNum);
				lineMessage.setEndText(postText);
				lineMessage.showEndIndicator();
			} else {
				lineMessage.setEndText(null);
				lineMessage.hideEndIndicator();
			}
		}
	}

	/**
	 * 更新登陆后的视图状态.
	 */
	public void updateLoginState() {
		// The check uses the instance taken in onCreate, while bindUser receives a fresh fetch
		// from UserManager.
		if (personalInfo.isLogin()) {
			personalPanel.bindUser(UserManager.getInstance().getPersonalInfo());
			// Registering the head image here is what makes the img_view_personal case in onClick
			// reachable.
			personalPanel.getHeadImageView().setOnClickListener(this);
			lineLevel.setVisibility(View.VISIBLE);
			lineCollect.setVisibility(View.VISIBLE);
			linePost.setVisibility(View.VISIBLE);
			lineFollow.setVisibility(View.VISIBLE);
			lineMessage.setVisibility(View.VISIBLE);
		} else {
			// lineSetting is left out of both branches, so the settings row stays reachable
			// whether or not the user is logged in.
			personalPanel.showLoggedOut();
			lineLevel.setVisibility(View.GONE);
			lineCollect.setVisibility(View.GONE);
			linePost.setVisibility(View.GONE);
			lineFollow.setVisibility(View.GONE);
			lineMessage.setVisibility(View.GONE);
		}
	}

}
