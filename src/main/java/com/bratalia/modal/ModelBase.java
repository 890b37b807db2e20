/*
 * Records its creation time and reports whether a given number of seconds has passed since then.
 */
package com.bratalia.modal;

import com.utils.TimeUtils;

import java.io.Serializable;

public class ModelBase implements Serializable{
	protected static final long serialVersionUID = 1L;
	private int mCreateTimestamp = TimeUtils.now();
	
	public void setCreateTime(int time) {
		mCreateTimestamp = time;
	}

	public int getCreateTime() {
		return mCreateTimestamp;
	}
	
	/**
	 * Zero never expires; created 1000, now 1300, time 300 gives delta 300, so true.
	 */
	public boolean isExpired (int time) {
		if(time == 0) return false;
		int delta = TimeUtils.now() - mCreateTimestamp;
		return delta >= time;
	}
}
