/*
 * ORMLite entity for a repeatable task. It tracks how many times the task was completed today and
 * a streak of consecutive days, awarding experience on each completion up to a daily target. The
 * target and reward are not database fields, so setTargetAndReward must be called after loading,
 * or the defaults of 1 and 0 apply.
 */
package com.bratalia.database;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.bratalia.control.TaskManager;
import com.bratalia.modal.PersonalInfo;
import com.utils.TimeUtils;

@DatabaseTable(tableName = "Task")
public class Task {
    @DatabaseField(id = true)
    private int id;
    @DatabaseField(defaultValue = "")
    private String taskName = "";
    @DatabaseField(defaultValue = "0")
    private int lastCompleteTimestamp = 0;
    @DatabaseField(defaultValue = "0")
    private int completeTime = 0; // today
    @DatabaseField(defaultValue = "1")
    private int days = 1;
    private int targetCount = 1;
    private int rewardExp = 0; // 获得预计的经验值.

    public void setTargetAndReward(int targetCount, int rewardExp) {
        this.targetCount = targetCount;
        this.rewardExp = rewardExp;
    }

    public void complete(PersonalInfo personalInfo) {
        boolean needToSave = false;
        // Days elapsed since the last completion drive the reset: 1 extends the streak, and 2 or
        // more restarts it at 1. Example: days is 3, the task was last done yesterday and 2 of 2
        // were done. The count resets to 0 and days becomes 4, then the count goes to 1 and the
        // reward is added.
        int todayCount = getElapsedDays();
        if (todayCount > 0) { // not today.
            if (completeTime != 0) {
                completeTime = 0;
                needToSave = true;
            }

            if (todayCount == 1) {
                days += 1;
                needToSave = true;
            } else if (days != 1) {
                days = 1;
                needToSave = true;
            }
        }

        // Completions beyond the target change nothing and award nothing. The task is saved only
        // if some field changed.
        if (completeTime + 1 <= targetCount) {
            completeTime += 1;
            lastCompleteTimestamp = TimeUtils.now();
            needToSave = true;
            personalInfo.addExperience(getRewardExp());
        }

        if (needToSave) {
            TaskManager.getInstance().saveTask(this);
        }
    }

    /**
     * A count from an earlier day reads as 0, without touching the stored value.
     */
    public int getTodayCompleteTime() {
        return getElapsedDays() == 0? this.completeTime: 0;
    }

    public int getTargetCount() {
        return targetCount;
    }

    public int getLastCompleteTimestamp() {
        return lastCompleteTimestamp;
    }

    public int getRewardExp() {
        return rewardExp;
    }

    public int getDays() {
        return days;
    }

    public boolean isCompleted() {
        return getElapsedDays() == 0 && completeTime >= targetCount;
    }

    public String getTaskName() {
        return taskName;
    }

    public int getId() {
        return id;
    }

    public void setCompleteTime(int completeTime) {
        this.completeTime = completeTime;
    }

    public void setDays(int days) {
        this.days = days;
    }

    public void setLastCompleteTimestamp(int lastCompleteTimestamp) {
        this.lastCompleteTimestamp = lastCompleteTimestamp;
    }

    private int getElapsedDays() {
        return TimeUtils.daysSince(lastCompleteTimestamp);
    }
}
