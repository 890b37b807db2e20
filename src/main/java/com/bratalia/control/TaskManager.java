/*
 * Manages the seven daily reward tasks stored in the database, pairing each stored Task with the
 * target and reward that taskLimits holds for its id. applyLimits completes a task for the
 * logged-in user, and saveTask writes changes back. toString and restore turn today's progress
 * into a compact string and back. restore ignores data from any day other than today.
 */
package com.bratalia.control;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.bratalia.ReaderApplication;
import com.bratalia.database.DataBaseHelper;
import com.bratalia.database.Task;
import com.bratalia.modal.PersonalInfo;
import com.bratalia.net.StringUtils;
import com.utils.DebugUtils;
import com.utils.TimeUtils;

import java.util.ArrayList;
import java.util.List;

import proto.MemberResult;

public class TaskManager {

    private static final String TAG = TaskManager.class.getSimpleName();

    private static TaskManager instance = null;

    //任务名称
    public static final String[] taskNames = new String[]{"每日登陆", "阅读书籍", "发帖",
                                                    "回帖", "发书评", "点赞", "分享"};
    //每日任务单位
    public static final String[] taskSuffixes = new String[]{"/天", "/章", "/篇", "/条", "/篇", "/次", "/次"};
    //任务完成 道具奖励数据 {完成条件, 道具奖励}
    public static final int[][] taskLimits = new int[][]{{1, 20}, {50, 1}, {2, 10}, {10, 2}, {2, 20}, {10, 1}, {1, 20}};

    private RuntimeExceptionDao<Task, Integer> taskDao = null;

    private TaskManager() {
        DataBaseHelper helper = OpenHelperManager.getHelper(ReaderApplication.getAppContext(), DataBaseHelper.class);
        taskDao = helper.getTaskDao();
    }

    public static TaskManager getInstance() {
        if (instance == null) {
            instance = new TaskManager();
        }
        return instance;
    }

    public List<Task> loadAll() {
        List<Task> tasks = taskDao.queryForAll();
        List<Task> ret = new ArrayList<Task>();
        for (Task task : tasks) {
            int id = task.getId();
            // Rows whose id has no entry in taskLimits are left out of the result.
            if (id < 0 || id >= taskLimits.length) {
                continue;
            }
            task.setTargetAndReward(taskLimits[id][0], taskLimits[id][1]);
            ret.add(task);
        }
        return ret;
    }

    /**
     * Does nothing for an out-of-range id, a logged-out user or an id with no stored row.
     */
    public void applyLimits(int id) {
        if (id < 0 || id >= taskLimits.length) {
            return;
        }
        PersonalInfo user = UserManager.getInstance().getPersonalInfo();
        if (!user.isLogin()) {
            return;
        }
        Task task = taskDao.queryForId(id);
        if (task == null) {
            return;
        }
        task.setTargetAndReward(taskLimits[id][0], taskLimits[id][1]);
        task.complete(user);
    }

    public void saveTask(Task task) {
        try {
            taskDao.update(task);
        } catch (Exception e) {
            DebugUtils.Logger.error("task", e);
        }
    }

    /**
     * Applies the server's copy of a task (part of the member info) to its stored row, as
     * restore does; an id without a row is skipped.
     */
    public void saveTask(MemberResult.TaskInfo info) {
        Task task = info != null ? getTask(info.getId()) : null;
        if (task == null) {
            return;
        }
        task.setCompleteTime(info.getCompleteTime());
        task.setDays(info.getDays());
        task.setLastCompleteTimestamp(info.getLastCompleteTimestamp());
        saveTask(task);
    }

    public Task getTask(int id) {
        return taskDao.queryForId(id);
    }

    @Override
    public String toString() {
        // The format is the day value, "@", then "id:completeTime:days;" for each task. For
        // example, day D with two tasks gives "D@0:1:3;1:50:2;".
        int today = TimeUtils.today();
        List<Task> tasks = loadAll();
        StringBuilder sb = new StringBuilder(String.valueOf(today));
        sb.append("@");
        for (Task task : tasks) {
            sb.append(task.getId());
            sb.append(":");
            sb.append(task.getTodayCompleteTime());
            sb.append(":");
            sb.append(task.getDays());
            sb.append(";");
        }
        return sb.toString();
    }

    public void restore(String data) {
        if (StringUtils.isEmpty(data)) {
            return;
        }
        int sepIndex = data.indexOf("@");
        if (sepIndex < 0 || sepIndex >= data.length()) {
            return;
        }
        try {
            int backupDay = Integer.parseInt(data.substring(0, sepIndex));
            // A backup from any day other than today is ignored.
            int distance = TimeUtils.daysFrom(backupDay);
            if (distance != 0) {
                return;
            }
            int index = sepIndex + 1;
            // Each pass reads one "id:completeTime:days;" entry. A malformed entry throws, which
            // ends the loop, and entries before it stay saved.
            while (index < data.length()) {
                int nextIndex = data.indexOf(":", index);
                int id = Integer.parseInt(data.substring(index, nextIndex));

                index = nextIndex + 1;
                nextIndex = data.indexOf(":", index);
                int completeTime = Integer.parseInt(data.substring(index, nextIndex));

                index = nextIndex + 1;
                nextIndex = data.indexOf(";", index);
                int days = Integer.parseInt(data.substring(index, nextIndex));
                index = nextIndex + 1;

                Task task = getTask(id);
                if (task == null) {
                    continue;
                }
                task.setCompleteTime(completeTime);
                // The backup's day becomes the task's last-complete timestamp.
                task.setLastCompleteTimestamp(backupDay);
                task.setDays(days);
                saveTask(task);
            }
        } catch (Exception e) {
            DebugUtils.Logger.error(TAG, e);
        }
    }
}
