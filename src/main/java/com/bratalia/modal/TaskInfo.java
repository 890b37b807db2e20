/*
 * Plain holder for one task's name, experience reward and status, where status is STATUS_TODO (0)
 * or STATUS_DONE (1); the constructor and setters store values without checking them.
 */
package com.bratalia.modal;

public class TaskInfo {
	
	public static final int STATUS_TODO = 0;
	public static final int STATUS_DONE = 1;
	
	private String mTaskName;
	private int mTaskExp;
	private int mTaskStatus;
	
	public TaskInfo(String name, int exp, int status) {
		mTaskName = name;
		mTaskExp = exp;
		mTaskStatus = status;
	}

	public String getmTaskName() {
		return mTaskName;
	}

	public void setmTaskName(String mTaskName) {
		this.mTaskName = mTaskName;
	}

	public int getmTaskExp() {
		return mTaskExp;
	}

	public void setmTaskExp(int mTaskExp) {
		this.mTaskExp = mTaskExp;
	}

	public int getmTaskStatus() {
		return mTaskStatus;
	}

	public void setmTaskStatus(int mTaskStatus) {
		this.mTaskStatus = mTaskStatus;
	
	}
	
}
