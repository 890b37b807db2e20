/*
 * Runs one background thread with its own Looper and routes typed messages from other threads to
 * handlers for task limits, community events and personal-info refresh. Each message stores its
 * MessageType ordinal in what and its payload in obj, and dispatchMessage decodes both on this
 * thread. The thread must be started before anything is sent, because until run has created the
 * Handler, sendMessageDelayed drops every message. On start it queues INIT_PERSONAL_INFO before
 * entering the loop.
 */
package com.bratalia.control;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.bratalia.database.Task;
import com.bratalia.modal.PersonalInfo;
import com.bratalia.modal.Statistic;
import com.bratalia.net.StringUtils;
import com.utils.TimeUtils;
import com.utils.config.ReaderSettings;
import com.utils.Logger;

import java.util.AbstractMap;

/**
 * 后台消息线程，用于处理与界面无关的逻辑.
 * sendMessage 用于发送消息，post 用于在该线程执行 Runnable.
 */
public class MessageThread extends Thread {

	/**
	 * The ordinals are the message codes, so reordering the constants changes which code means
	 * what; only this class encodes and decodes them.
	 */
	public enum MessageType {
		TASK_FINISH,
		INIT_PERSONAL_INFO,
		COMMUNITY_MSG,
		CHECK_PERSONAL_INFO,
		RUNNABLE
	}

	private static final String TAG = MessageThread.class.getSimpleName();
	/**
	 * Created eagerly but not started here; start must be called once before messages can be
	 * delivered.
	 */
	private static MessageThread instance = new MessageThread();
	/**
	 * Assigned inside run on this thread and null until then.
	 */
	private Handler handler = null;

	private MessageThread() {
		super(TAG);
	}

	public static MessageThread getInstance() {
		return instance;
	}

	public void sendMessage(MessageType type, Object msg) {
		sendMessageDelayed(type, msg, 0);
	}

	/**
	 * delay is in milliseconds. A null payload goes out as an empty message, which RUNNABLE,
	 * TASK_FINISH and COMMUNITY_MSG then log as an error.
	 */
	public void sendMessageDelayed(MessageType type, Object msg, int delay) {
		if (handler == null) {
			return;
		}
		if (msg == null) {
			handler.sendEmptyMessageDelayed(type.ordinal(), delay);
		} else {
			Message m = Message.obtain();
			m.what = type.ordinal();
			m.obj = msg;
			handler.sendMessageDelayed(m, delay);
		}
	}

	public void post(Runnable r) {
		postDelayed(r, 0);
	}

	public void postDelayed(Runnable r, int delay) {
		sendMessageDelayed(MessageType.RUNNABLE, r, delay);
	}

	private void dispatchMessage(Message msg) {
		Logger.debug(TAG, "handle msg:" + msg.what);
		// Ignores codes outside the enum range, such as a what value from some other sender.
		if (msg.what < 0 || msg.what >= MessageType.values().length) {
			return;
		}

		switch (MessageType.values()[msg.what]) {
		case RUNNABLE:
			if (msg.obj != null && msg.obj instanceof Runnable) {
				Runnable r = (Runnable) msg.obj;
				// Runs inline on this thread, so a long runnable delays every queued message
				// behind it.
				r.run();
			} else {
				Logger.error(TAG, "err job finish msg:" + msg.what);
			}
			break;
		case TASK_FINISH:
			if (msg.obj != null && msg.obj instanceof Integer) {
				// The Integer payload is passed to applyLimits as the task id.
				int jobId = ((Integer) msg.obj).intValue();
				TaskManager.getInstance().applyLimits(jobId);
			} else {
				Logger.error(TAG, "err job finish msg:" + msg.what);
			}
			break;
		case COMMUNITY_MSG:
			if (msg.obj != null && msg.obj instanceof AbstractMap.SimpleEntry<?, ?>) {
				// 处理社区消息
				AbstractMap.SimpleEntry<Integer, String> info = (AbstractMap.SimpleEntry<Integer, String>) msg.obj;
				handleCommunityMessage(info);
			} else {
				Logger.error(TAG, "err community msg:" + msg.what);
			}
			break;
		case CHECK_PERSONAL_INFO:
			checkLoginInfo();
			break;
		case INIT_PERSONAL_INFO:
			initPersonalInfo();
			break;
		}
	}

	@Override
	public void run() {
		if (Looper.myLooper() == null) {
			// Looper.prepare throws if this thread already has a Looper, hence the check.
			Looper.prepare();
		}

		if (handler == null) {
			// The no-argument Handler binds to the current thread's Looper, which is why it is
			// created here on this thread rather than in the constructor.
			handler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					MessageThread.this.dispatchMessage(msg);
				}
			};
		}
		// Queued before the loop starts, so it is the first message handled.
		sendMessage(MessageType.INIT_PERSONAL_INFO, null);
		Looper.loop();
	}

	/**
	 * 处理社区消息
	 * @param info 消息类型与附带的值
	 */
	private void handleCommunityMessage(AbstractMap.SimpleEntry<Integer, String> info) {
		String id = null;
		// Keys 1 to 6 apply a task limit and record a statistic, with 3/4 and 5/6 sharing one
		// action; 7 to 9 store the parsed value as a notify count and commit; 100 to 122 only
		// choose an id; any other key does nothing.
		int key = info.getKey().intValue();
		switch (key) {
		case 1:
			TaskManager.getInstance().applyLimits(2);
			Statistic.getInstance().addStatisticItem("static-item-publish");
			id = "community001";
			break;
		case 2:
			TaskManager.getInstance().applyLimits(4);
			Statistic.getInstance().addStatisticItem("static-item-publish");
			id = "community002";
			break;
		case 3:
		case 4:
			id = key == 3
					?"community003":"community004";
			TaskManager.getInstance().applyLimits(3);
			Statistic.getInstance().addStatisticItem("static-item-reply");
			break;
		case 5:
		case 6:
			id = key == 5
					?"community005":"community006";
			TaskManager.getInstance().applyLimits(5);
			Statistic.getInstance().addStatisticItem("static-item-favor");
			break;
		case 7:
			try {
				// A value that is not an integer is swallowed, skipping both the save and the
				// commit.
				UserManager.getInstance().savePostNotify(0, Integer.parseInt(info.getValue()));
				UserManager.getInstance().commit();
				id = "community009";
			} catch (Exception e) {}
			break;
		case 8:
			try {
				UserManager.getInstance().saveCollectNotify(0, Integer.parseInt(info.getValue()));
				UserManager.getInstance().commit();
				id = "community010";
			} catch (Exception e) {}
			break;
		case 9:
			try {
				UserManager.getInstance().saveMsgNotify(0, Integer.parseInt(info.getValue()));
				UserManager.getInstance().commit();
				id = "community011";
			} catch (Exception e) {}
			break;
		case 100:
			id = "ad001";
			break;
		case 101:
			id = "ad002";
			break;
		case 102:
			id = "ad003";
			break;
		case 110:
			id = "ad004";
			break;
		case 111:
			id = "ad005";
			break;
		case 112:
			id = "ad006";
			break;
		case 120:
			id = "ad007";
			break;
		case 121:
			id = "ad008";
			break;
		case 122:
			id = "ad009";
			break;
		}
		if (!StringUtils.isEmpty(id)) {
		}
	}

	/**
	 * 登录用户: 完成每日登录任务并刷新个人信息
	 */
	private void initPersonalInfo() {
		if (UserManager.getInstance().getPersonalInfo().isLogin()) {
			TaskManager.getInstance().applyLimits(0);
			UserManager.getInstance().refreshPersonalInfo(null);
		}
	}

	/**
	 * 检查登录用户的个人信息
	 */
	private void checkLoginInfo() {
		PersonalInfo info = UserManager.getInstance().getPersonalInfo();
		if (info.isLogin()) {
			Task task = TaskManager.getInstance().getTask(0);
			// If task 0 was last completed on an earlier day (daysSince not 0), INIT_PERSONAL_INFO
			// is queued behind the current message; a missing task skips this.
			if (task != null && TimeUtils.daysSince(task.getLastCompleteTimestamp()) != 0) {
				sendMessage(MessageType.INIT_PERSONAL_INFO, null);
			}

			// Runs on every check for a logged-in user, even when no refresh was queued.
			ReaderSettings.coverWidth = LimitConfig.getLimitForLevel(info.getValidLevel());
		}
	}
}
