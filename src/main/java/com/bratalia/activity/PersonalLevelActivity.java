/*
 * Shows the user's level page: avatar, name, level, experience against the next level's target, a
 * progress bar, the title, privilege rows and a filtered task list. Fields tagged with @AutoFind
 * carry their view ids and are used only after setContentView in onCreate. initMaskView fills the
 * header and privilege rows from UserManager's PersonalInfo, then showShareDialog rebuilds the
 * task list from TaskManager, keeping only the task ids listed in VISIBLE_TASK_TYPES.
 */
package com.bratalia.activity;

import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bratalia.R;
import com.bratalia.control.LimitConfig;
import com.bratalia.control.TaskManager;
import com.bratalia.control.UserManager;
import com.bratalia.database.Task;
import com.bratalia.modal.PersonalInfo;
import com.bratalia.net.ImageOptions;
import com.bratalia.view.TaskItemView;
import com.utils.ImageLoader;

import java.util.Arrays;
import java.util.List;

public class PersonalLevelActivity extends BaseActivity {

	@AutoFind(viewId = R.id.img_view_personal)
	private ImageView avatarView;
	@AutoFind(viewId = R.id.text_view_name)
	private TextView nameView;
	@AutoFind(viewId = R.id.text_view_level)
	private TextView levelView;
	@AutoFind(viewId = R.id.text_view_exp)
	private TextView expView;
	@AutoFind(viewId = R.id.progress_level)
	private ProgressBar levelProgress;
	@AutoFind(viewId = R.id.text_view_title)
	private TextView titleView;

	@AutoFind(viewId = R.id.layout_task)
	private ViewGroup taskContainer;

	@AutoFind(viewId = R.id.text_view_power_post)
	private TextView postPowerView;
	@AutoFind(viewId = R.id.text_view_power_post_request)
	private TextView postRequestView;
	@AutoFind(viewId = R.id.text_view_power_bookshelf_capacity_name)
	private TextView bookshelfCapacityNameView;
	@AutoFind(viewId = R.id.text_view_power_bookshelf_capacity)
	private TextView bookshelfCapacityView;

	/**
	 * 需要显示的任务类型, 须保持升序以供二分查找
	 */
	private static final int[] VISIBLE_TASK_TYPES = {
			0, 1, 6
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_personal_level);
		initMaskView();
	}

	private void initMaskView() {
		findViewById(R.id.text_view_desc).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The description text opens PersonalLevelDescActivity.
				openActivity(PersonalLevelDescActivity.class);
			}
		});
		PersonalInfo personalInfo = UserManager.getInstance().getPersonalInfo();
		ImageLoader.getInstance().display(personalInfo.getHeadImg(), avatarView, ImageOptions.headOptions);
		nameView.setText(personalInfo.getUserName());
		int exp = personalInfo.getExperience();
		int nextExp = personalInfo.getNextLevelExp();
		levelView.setText("LV." + personalInfo.getLevel());
		// The span is applied before " / " and the target are appended, so only the current value
		// is orange: exp 40 and target 100 give "40 / 100" with "40" coloured.
		SpannableStringBuilder spsb = new SpannableStringBuilder(String.valueOf(exp));
		spsb.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.orange)),
				0, spsb.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
		spsb.append(" / ");
		spsb.append(String.valueOf(nextExp));
		expView.setText(spsb);

		// Progress is a percentage truncated by the int cast: 40 of 100 gives 40, and 1 of 3 gives
		// 33.
		levelProgress.setProgress((int)((float)exp / (float)nextExp * 100));
		titleView.setText("称号 : " + personalInfo.getTitle());

		int grayColor = getResources().getColor(R.color.gray);
		int orangeColor = getResources().getColor(R.color.orange);
		// Below level 2, both posting rows turn gray and show the lock text; from level 2 up they
		// keep the layout's values.
		if (personalInfo.getLevel() < 2) {
			postPowerView.setTextColor(grayColor);
			postPowerView.setText(R.string.personal_power_lock);
			// 发帖
			postRequestView.setTextColor(grayColor);
			postRequestView.setText(getString(R.string.personal_power_lock));
		}
		// The added capacity comes from LimitConfig.getLevelStep applied to the valid level, which
		// may differ from the displayed level.
		int additionCount = LimitConfig.getLevelStep(personalInfo.getValidLevel());
		bookshelfCapacityNameView.setText("每级书架容量+5");
		bookshelfCapacityView.setText("已增加" + additionCount + "本");
		bookshelfCapacityView.setTextColor(orangeColor);

		showShareDialog();
	}

	/**
	 * 显示任务列表
	 */
	private void showShareDialog() {
		// Clearing the container first keeps repeated calls from adding duplicate rows.
		taskContainer.removeAllViews();
		List<Task> taskList = TaskManager.getInstance().loadAll();
		// Arrays.binarySearch returns a non-negative index only on a match and needs
		// VISIBLE_TASK_TYPES in ascending order; a task with id 6 is shown and one with id 2 is
		// skipped.
		for (int i = 0; i < taskList.size(); i++) {
			Task task = taskList.get(i);
			// 部分任务直接隐去, 不需要显示给用户
			if (Arrays.binarySearch(VISIBLE_TASK_TYPES, task.getId()) >= 0) {
				taskContainer.addView(new TaskItemView(this, task).getView());
			}
		}
	}

}
