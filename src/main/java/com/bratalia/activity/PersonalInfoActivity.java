/*
 * Lets a logged-in user view and edit profile fields: name and sex are editable, the avatar is
 * changed through AvatarPicker, and there are rows for level and phone. onCreate builds the sex
 * popup and the picker, finds the views, wires the listeners, fills the fields from UserManager's
 * PersonalInfo, and creates the waiting dialog last. Name edits go out to EditorActivity and
 * return through onActivityResult with request code 200; a sex choice from the popup goes to
 * updateSex. Both updates run as UserManager tasks stored in currentTask, and their callbacks hide
 * the dialog and reload the text from UserManager.
 */
package com.bratalia.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.bratalia.R;
import com.bratalia.control.UserManager;
import com.bratalia.dialog.MessageDialog;
import com.bratalia.dialog.WaitingDialog;
import com.bratalia.modal.PersonalInfo;
import com.bratalia.net.StringUtils;
import com.bratalia.view.AvatarPicker;
import com.bratalia.widget.ActionPopup;
import com.bratalia.widget.CircleImageView;
import com.utils.AppUtils;

public class PersonalInfoActivity extends BaseActivity implements View.OnClickListener {

	@SuppressWarnings("unused")
	private static final String TAG = PersonalInfoActivity.class.getSimpleName();

	TextView nameText;
	TextView nameText2;
	TextView mailText;
	TextView phoneText;
	TextView sexText;
	TextView levelView;

	CircleImageView headImage;

	ActionPopup sexDialog;
	private WaitingDialog loadingDialog;

	View nameRow, headRow, sexRow, phoneRow, pwdRow, levelRow;
	/**
	 * Holds the most recent update task; saveName and updateSex pass it to AppUtils.cancelTask
	 * before starting a new one, so a newer edit cancels a pending one.
	 */
	private AsyncTask currentTask = null;

	private AvatarPicker headPresenter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_personal_info);
		// Entries come from R.array.sex_select; the selected position is the value updateSex
		// sends.
		sexDialog = new ActionPopup(this, getResources().getStringArray(R.array.sex_select));
		headPresenter = new AvatarPicker(this, this);
		// initMaskView must come first: bindListeners sets listeners on the rows it finds, and
		// showShareDialog needs the text views and the avatar view it gives to headPresenter.
		initMaskView();
		bindListeners();
		showShareDialog();
		loadingDialog = new WaitingDialog(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// sexDialog is null-checked here, but loadingDialog is dismissed without a check.
		if (sexDialog != null) {
			sexDialog.dismiss();
		}
		loadingDialog.dismiss();
	}

	void initMaskView() {
		nameRow = findViewById(R.id.layout_personal_name);
		headRow = findViewById(R.id.layout_personal_head);
		sexRow = findViewById(R.id.layout_personal_sex);
		phoneRow = findViewById(R.id.layout_personal_phone);
		pwdRow = findViewById(R.id.layout_modify_pwd);
		levelRow = findViewById(R.id.layout_personal_level);

		nameText = (TextView) findViewById(R.id.text_view_personal_name);
		nameText2 = (TextView) findViewById(R.id.text_view_personal_name2);
		mailText = (TextView) findViewById(R.id.text_view_personal_mail);
		sexText = (TextView) findViewById(R.id.text_view_personal_sex);
		phoneText = (TextView) findViewById(R.id.text_view_personal_phone);
		levelView = (TextView) findViewById(R.id.text_view_personal_level);
		headImage = (CircleImageView) findViewById(R.id.img_view_personal_head);
		// Gives the picker its target view, which must be set before showShareDialog calls
		// loadHeadImage.
		headPresenter.setAvatarView(headImage);
	}

	void showShareDialog() {
		headPresenter.loadHeadImage();
		nameText.setText(UserManager.getInstance().getPersonalInfo().getUserName());
		nameText2.setText(UserManager.getInstance().getPersonalInfo().getUserName());
		mailText.setText(UserManager.getInstance().getPersonalInfo().getMail());
		sexText.setText(UserManager.getInstance().getPersonalInfo().getSex());
		phoneText.setText(UserManager.getInstance().getPersonalInfo().getPhone());
		// The level gets a prefix: level 3 shows "Lv.3".
		levelView.setText("Lv." + UserManager.getInstance().getPersonalInfo().getLevel());
	}

	void bindListeners() {
		findViewById(R.id.actionbar_imagebutton_left).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AppUtils.finishWithAnimation(PersonalInfoActivity.this);
			}
		});
		headRow.setOnClickListener(this);
		nameRow.setOnClickListener(this);
		sexRow.setOnClickListener(this);
		phoneRow.setOnClickListener(this);
		pwdRow.setOnClickListener(this);
		levelRow.setOnClickListener(this);

		// 性别选择回调
		sexDialog.setOnItemSelectedListener(new ActionPopup.OnItemSelectedListener() {
			@Override
			public void onItemSelected(int position) {
				updateSex(position);
			}
		});
	}

	@Override
	public void onClick(View v) {
		// Every row tap checks login first; when logged out it shows a toast and closes the screen
		// instead of acting.
		PersonalInfo userInfo = UserManager.getInstance().getPersonalInfo();
		if (!userInfo.isLogin()) {
			showToastRes(R.string.notlogin);
			finish();
			return;
		}
		switch (v.getId()) {
			case R.id.layout_personal_head:
				headPresenter.show();
				break;
			case R.id.layout_personal_name:
				// The editor result comes back with request code 200, which onActivityResult
				// handles by saving the name.
				EditorActivity.start(this, 200, getString(R.string.modify_name),
						nameText.getText().toString(), 1, 14);
				break;
			case R.id.layout_personal_level:
				AppUtils.startActivity(this, PersonalLevelActivity.class);
				break;
			case R.id.layout_personal_sex:
				// The popup opens with the current sex preselected through getSexInt.
				sexDialog.show(UserManager.getInstance().getPersonalInfo().getSexInt());
				break;
			case R.id.layout_personal_phone:
				// The dialog appears only when getPhone is non-empty; with an empty phone the tap
				// does nothing.
				if (!StringUtils.isEmpty(userInfo.getPhone())) {
					MessageDialog phoneDialog = new MessageDialog(PersonalInfoActivity.this);
					phoneDialog.setTitle(getString(R.string.alert_title));
					phoneDialog.setMessage(getString(R.string.bind_phone_notify));
					phoneDialog.setPositiveButton(getString(R.string.confirm), null);
					phoneDialog.show();
				}
				break;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		PersonalInfo userInfo = UserManager.getInstance().getPersonalInfo();
		// Request code 203 skips the login check and is then ignored; any other code closes the
		// screen when logged out.
		if (requestCode != 203) {
			if (!userInfo.isLogin()) {
				showToastRes(R.string.notlogin);
				finish();
				return;
			}
		}
		switch (requestCode) {
			case 200:
				if (data != null) {
					// The new name is read from the "data" extra and trimmed; it is saved only
					// when non-empty and different, so " Tom " with a current name of "Tom" sends
					// no request.
					String newName = data.getStringExtra("data").trim();
					if (!StringUtils.isEmpty(newName)) {
						if (!newName.equals(userInfo.getUserName())) {
							saveName(userInfo, newName);
						}
					}
				}
				break;
			case 203:
				break;
			default:
				// Any request code other than 200 and 203 goes to the avatar picker.
				headPresenter.onActivityResult(requestCode, resultCode, data);
		}
	}

	private void saveName(PersonalInfo userInfo, String newName) {
		// The dialog is shown before the request starts, and each callback hides it.
		loadingDialog.show();
		AppUtils.cancelTask(currentTask);
		currentTask = UserManager.getInstance().modifyName(newName, new UserManager.RefreshCallback() {
			@Override
			public void onSuccess() {
				// If the screen is finishing when the result arrives, the callback skips all UI
				// work.
				if (isFinishing()) return;
				loadingDialog.hide();
				// The shown name is read back from UserManager rather than taken from newName, so
				// it matches whatever the manager now holds.
				nameText.setText(UserManager.getInstance().getPersonalInfo().getUserName());
				nameText2.setText(UserManager.getInstance().getPersonalInfo().getUserName());
			}
			@Override
			public void onError(UserManager.ResultCode code) {
				if (isFinishing()) return;
				loadingDialog.hide();
				showToastRes(R.string.err_modify_fail);
			}
		});
	}

	private void updateSex(int sex) {
		loadingDialog.show();
		AppUtils.cancelTask(currentTask);
		currentTask = UserManager.getInstance().modifySex(sex, new UserManager.RefreshCallback() {
			@Override
			public void onSuccess() {
				if (isFinishing()) return;
				loadingDialog.hide();
				// As with the name, the shown sex is read back from UserManager after success.
				sexText.setText(UserManager.getInstance().getPersonalInfo().getSex());
			}
			@Override
			public void onError(UserManager.ResultCode code) {
				if (isFinishing()) return;
				loadingDialog.hide();
				showToastRes(R.string.err_modify_fail);
			}
		});
	}


}
