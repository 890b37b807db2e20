package com.bratalia.net;

import android.content.Context;

import com.qihoo.sdk.report.ReportConstantsHolder;
import com.qihoo.sdk.report.event.EventPoster;
import com.qihoo.sdk.report.model.EventInfo;
import com.qihoo.sdk.report.timer.UploadTimer;

import java.util.HashMap;

/**
 * Page-time statistics over the report library: every page shown gives one event of type
 * "activity" (screens) or "page" (fragments) keyed by the class name, with the shown time in
 * milliseconds as value. Events are queued and uploaded by the library.
 */
public class PageStatistics {

	private static final HashMap<String, Long> startTimes = new HashMap<String, Long>();

	/**
	 * Starts the upload timer for one tick: it fetches the control config and uploads what
	 * earlier runs left queued.
	 */
	public static void init(Context context) {
		UploadTimer.getInstance(context).start(1);
	}

	public static void onResume(Context context) {
		start(context, "activity");
	}

	public static void onPause(Context context) {
		end(context, "activity");
	}

	public static void onPageStart(Context context) {
		start(context, "page");
	}

	public static void onPageEnd(Context context) {
		end(context, "page");
	}

	public static void onPageResume(Context context) {
		onPageStart(context);
	}

	public static void onPagePause(Context context) {
		onPageEnd(context);
	}

	public static void startPage(Context context) {
		onPageStart(context);
	}

	public static void endPage(Context context) {
		onPageEnd(context);
	}

	/**
	 * A single event with the given id, such as a button press.
	 */
	public static void onEvent(Context context, String eventId) {
		post(context, eventId, "", "event");
	}

	private static void start(Context context, String type) {
		if (context == null) {
			return;
		}
		synchronized (startTimes) {
			startTimes.put(type + ":" + context.getClass().getName(), System.currentTimeMillis());
		}
	}

	private static void end(Context context, String type) {
		if (context == null) {
			return;
		}
		String name = context.getClass().getName();
		Long start;
		synchronized (startTimes) {
			start = startTimes.remove(type + ":" + name);
		}
		if (start != null) {
			post(context, name, String.valueOf(System.currentTimeMillis() - start), type);
		}
	}

	private static void post(Context context, String key, String value, String type) {
		HashMap<String, String> extras = new HashMap<String, String>();
		extras.put("type", type);
		EventInfo info = new EventInfo(key, value, extras, 0, null);
		EventPoster.postEventInfo2(null, context.getApplicationContext(), info,
				ReportConstantsHolder.ReportCallback.L5);
	}
}
