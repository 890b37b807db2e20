/*
 * Declares the contract for a cacheable job: type codes, network, priority and lifecycle-status
 * enums, and a finish callback handed to a job through setFinishNotify. NetType and Status carry
 * integer codes that round-trip through getValue and their int valueOf.
 */
package com.bratalia.modal;

public interface CacheJob {
	public static int JOB_TYPE_OFFLINE = 0;
	public static int JOB_TYPE_OFFLINE_UPDATE = 1;
	public static int JOB_TYPE_WAP = 2;
	public static int JOB_TYPE_WAP_UPDATE = 3;

	public enum NetType {
		NONE(0), MOBILE(1), WIFI(2);

		int value = 0;

		NetType(int value) {
			this.value = value;
		}

		public int getValue() {
			return this.value;
		}

		/**
		 * Maps a stored code back to a NetType; any code other than 0, 1 or 2 falls back to NONE.
		 */
		public static NetType valueOf(int value) {
			switch (value) {
			case 0:
				return NONE;
			case 1:
				return MOBILE;
			case 2:
				return WIFI;
			default:
				return NONE;
			}
		}
	};

	public enum Priority {
		VERY_LOW, LOW, MEDIUM, HIGH, VERY_HIGH
	};

	public enum Status {
		RUNNING(0), WAITING(1), PAUSE(2), DELETED(3), REFRESH(4);

		int value = 0;

		Status(int value) {
			this.value = value;
		}

		public int getValue() {
			return this.value;
		}

		/**
		 * Code 1 and every unknown code both map to WAITING, so an unexpected value reads as
		 * waiting instead of failing.
		 */
		public static Status valueOf(int value) {
			switch (value) {
			case 0:
				return RUNNING;
			case 2:
				return PAUSE;
			case 3:
				return DELETED;
			case 4:
				return REFRESH;
			default:
				return WAITING;
			}
		}
	};

	public interface NotifyJobFinish {
		public void notifyJobFinish();
	}

	int getJobType();

	boolean checkValidAndSetNetType(NetType type);

	void waiting();

	void pause();

	void restart();

	void delete();

	void run();

	String getKey();

	Priority getPriority();

	Status getStatus();

	void setStatus(Status status);

	void setFinishNotify(NotifyJobFinish notify);

	public int getProgress();

}
