/*
 * Builds one task row by inflating a layout and filling it from a Task: the name, a reward line,
 * and a status cell. Completed tasks only turn the reward text orange and leave the status cell as
 * inflated. Open tasks get a gray to-do label, or a done/target counter when more than one
 * completion is needed. Callers take the finished row from getView.
 */
package com.bratalia.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bratalia.R;
import com.bratalia.control.TaskManager;
import com.bratalia.database.Task;

public class TaskItemView {

    RelativeLayout itemView;
    private Context context;
    TextView statusView;
    TextView expView;

    public TaskItemView(Context context, Task task) {
        this.context = context;
        bindTask(task);
    }

    /**
     * Inflating with a null parent means the root's layout params from XML are not applied. The
     * caller has to attach the returned view.
     */
    @SuppressLint("InflateParams")
    private void bindTask(Task task) {
        itemView = (RelativeLayout) LayoutInflater.from(context).inflate(R.layout.listview_item_task, null);

        TextView nameView = (TextView) itemView.findViewById(R.id.text_view_task_name);
        nameView.setText(task.getTaskName());

        expView = (TextView) itemView.findViewById(R.id.text_view_task_exp);
        // The task id is used directly as an index into TaskManager.taskSuffixes, so it must lie
        // within that array.
        expView.setText("+" + task.getRewardExp() + "经验" + TaskManager.taskSuffixes[task.getId()]);

        statusView = (TextView) itemView.findViewById(R.id.text_view_task_status);
        bindStatus(task);
    }

    private void bindStatus(Task task) {
        Resources resources = context.getResources();
        int orangeColor = resources.getColor(R.color.orange);
        if (task.isCompleted()) {
            expView.setTextColor(orangeColor);
        } else {
            if (task.getTargetCount() <= 1) {
                statusView.setText(context.getString(R.string.task_status_todo));
                statusView.setTextColor(resources.getColor(R.color.gray));
                statusView.setBackgroundResource(R.drawable.background_border_gray);
            } else {
                // Only the completed count is orange, e.g. "2 / 5" colors just the "2". The span's
                // exclusive end keeps the appended text from picking up the color.
                SpannableStringBuilder sb = new SpannableStringBuilder(String.valueOf(task.getTodayCompleteTime()));
                ForegroundColorSpan fcs = new ForegroundColorSpan(orangeColor);
                sb.setSpan(fcs, 0, sb.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                sb.append(" / ");
                sb.append(String.valueOf(task.getTargetCount()));
                statusView.setText(sb);
                statusView.setTextColor(resources.getColor(R.color.gray));
                // A zero color makes the background transparent, so this branch has no border.
                statusView.setBackgroundColor(0);
            }
        }
    }

    public View getView() {
        return itemView;
    }
}
