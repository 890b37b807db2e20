/*
 * Shows a second version of the personal area: a profile panel plus rows for the cache manager,
 * local book import, reading records, bookshelf sync and settings. The lifecycle matches the first
 * fragment: onCreate takes the avatar picker and login model, onCreateView binds and wires the
 * views, and onResume reapplies login visibility and the settings dot. Unlike the first fragment,
 * tapping the panel while logged out opens the login screen. Bookshelf sync is handed to a
 * PersonalFragmentV2Listener rather than handled here.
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
import com.bratalia.localreader.LocalBookBrowseActivity;
import com.bratalia.modal.PersonalInfo;
import com.bratalia.net.PageStatistics;
import com.bratalia.view.AvatarPicker;
import com.bratalia.view.PersonalPanel;
import com.bratalia.widget.LineLayout;
import com.utils.AppUtils;

/**
 * Implements OnClickListener so that one onClick handles the rows and the head image.
 */
public class PersonalFragmentV2 extends Fragment implements View.OnClickListener {

	private Activity activity;
	private AvatarPicker headPresenter;
	private PersonalInfo personalInfo;
	/**
	 * Receives bookshelf sync taps; onClick checks it for null before calling it.
	 */
	private PersonalFragmentV2Listener listener;

	/**
	 * 点击头像相关视图
	 */
	private PersonalPanel personalPanel;

	/**
	 * 所有的分割的按钮任务行.
	 */
	private LineLayout lineCache, lineImportLocal, lineSyncBookshelf,
			lineActivity, lineSecret, lineSetting, lineReadRecord;

	/**
	 * Only calls through; the activity reference is read in onCreate instead.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.activity = getActivity();
		headPresenter = new AvatarPicker(activity, this);
		// Kept for the fragment's lifetime; updateLoginState and the panel click both call isLogin
		// on this instance.
		personalInfo = UserManager.getInstance().getPersonalInfo();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_personal_v2, container, false);
		bindViews(rootView);
		// setupListeners dereferences the fields that bindViews fills, so the order matters.
		setupListeners();
		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		updateLoginState();
		// Only the settings row has a badge in this version.
		refreshSettingBadge();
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

	// 绑定视图
	private void bindViews(View root) {

		// 个人信息
		personalPanel = (PersonalPanel) root.findViewById(R.id.layout_personal_info);

		lineCache = (LineLayout) root.findViewById(R.id.line_cache);
		lineImportLocal = (LineLayout) root.findViewById(R.id.line_import_local);
		lineActivity = (LineLayout) root.findViewById(R.id.line_activity);
		lineSecret = (LineLayout) root.findViewById(R.id.line_secret);
		lineReadRecord = (LineLayout) root.findViewById(R.id.line_read_record);
		lineSyncBookshelf = (LineLayout) root.findViewById(R.id.line_sync_bookshelf);
		lineSetting = (LineLayout) root.findViewById(R.id.line_setting);
	}

	// 设置监听
	private void setupListeners() {

		// 个人信息
		personalPanel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Logged in opens the profile screen unless isYxChannel is true; logged out opens
				// the login screen.
				if (personalInfo.isLogin()) {
					if (!AppUtils.isYxChannel()) {
						Intent intent = new Intent(activity, PersonalInfoActivity.class);
						AppUtils.startActivity(activity, intent);
					}
				} else {
					AppUtils.startActivity(activity, LoginActivity.class);
					// startActivity returns before any login completes, so this call reflects the
					// state at tap time; the onResume call on return picks up the outcome.
					updateLoginState();
				}
			}
		});

		lineCache.setOnClickListener(this);
		lineImportLocal.setOnClickListener(this);
		lineActivity.setOnClickListener(this);
		lineSecret.setOnClickListener(this);
		lineReadRecord.setOnClickListener(this);
		lineSyncBookshelf.setOnClickListener(this);
		lineSetting.setOnClickListener(this);
	}

	/**
	 * 事件分发
	 * @param view 被点击的视图
	 */
	@Override
	public void onClick(View view) {
		switch (view.getId()) {

			// 个人信息
			case R.id.img_view_personal: {
				// Reached only after updateLoginState has set this fragment as the head image's
				// click listener for a logged-in user.
				headPresenter.show();
				break;
			}

			case R.id.line_setting: {
				// Dismissing the update notice first lets refreshSettingBadge hide the dot on the
				// next resume.
				UpdateManager.getInstance(getActivity()).dismissNotice("update_show_in_setting");
				AppUtils.startActivity(activity, SettingActivity.class);
				break;
			}
			case R.id.line_cache: {
				AppUtils.startActivity(getActivity(), CacheManagerActivityV2.class);
				break;
			}
			case R.id.line_import_local: {
				AppUtils.startActivity(activity, LocalBookBrowseActivity.class);
				break;
			}
			case R.id.line_read_record: {
				AppUtils.startActivity(getActivity(), ReadRecordActivity.class);
				break;
			}
			case R.id.line_sync_bookshelf: {
				// With no listener registered, the tap is ignored.
				if (null != listener) {
					listener.onSyncRequested();
				}
				break;
			}
			default: { break; }
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		headPresenter.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * 根据最新的状态显示小点红点.
	 */
	public void refreshSettingBadge() {
		if (null != lineSetting) {
			if (UpdateManager.getInstance(getActivity()).shouldShowInSetting()) {
				lineSetting.showEndIndicator();
			} else {
				lineSetting.hideEndIndicator();
			}
		}
	}

	/**
	 * 更新登陆后的视图状态.
	 */
	public void updateLoginState() {
		if (personalInfo.isLogin()) {
			personalPanel.bindUser(UserManager.getInstance().getPersonalInfo());
			personalPanel.getHeadImageView().setOnClickListener(this);
			// When logged in, the sync and secret rows stay hidden and every other row is shown.
			lineSyncBookshelf.setVisibility(View.GONE);
			lineActivity.setVisibility(View.VISIBLE);
			lineSetting.setVisibility(View.VISIBLE);
			lineReadRecord.setVisibility(View.VISIBLE);
			lineCache.setVisibility(View.VISIBLE);
			lineImportLocal.setVisibility(View.VISIBLE);
			lineSecret.setVisibility(View.GONE);
		} else {
			personalPanel.showLoggedOut();
			lineImportLocal.setVisibility(View.GONE);
			lineSyncBookshelf.setVisibility(View.GONE);
			lineActivity.setVisibility(View.GONE);
			lineReadRecord.setVisibility(View.GONE);
			lineCache.setVisibility(View.GONE);
			lineSecret.setVisibility(View.GONE);
			// When logged out, settings is the only row left visible.
			lineSetting.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * 同步书架监听
	 */
	public interface PersonalFragmentV2Listener {

		/**
		 * 同步书架点击
		 */
		void onSyncRequested();
	}

}
