/*
 * Appends text lines to one file per key under a directory, optionally echoing them to logcat, and
 * supplies a boot-time clock in nanoseconds. Nothing is written unless enabled is true and
 * setLogDir has been given a non-empty path. log adds a timestamp and passes the line to writeLog.
 * writeLog opens each key's file once in append mode and keeps its stream in a shared map until
 * closeAll closes and clears them all.
 */
package com.norbelix.mobile.lbs.tracking;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * 日志管理
 */
public class LbsLog {

	public static String getVersion() {
		return "1.1.3";
	}

	private static String logDir;
	public static void setLogDir(String dir) {
		logDir = dir;
	}
	/**
	 * Defaults to false, so every logging method returns immediately until a caller switches it
	 * on.
	 */
	public static boolean enabled = false;

	private static Date lastDate = new Date();
	public static final SimpleDateFormat TIME_FORMAT = new SimpleDateFormat("yy-MM-dd HH:mm:ss.SSS");
	/**
	 * Holds one open stream per file name, shared by all keys. Entries are added lazily and are
	 * removed only after a write failure or by closeAll.
	 */
	private static HashMap<String, PrintStream> writers;

	static {
		writers = new HashMap<String, PrintStream>();
	}

	public static synchronized void log(String key, String content, boolean writeLogCat) {
		if (!enabled) {
			return;
		}
		if (null != logDir) {
			// Reuses the single shared Date and formatter on each call, which relies on this
			// method being synchronized.
			lastDate.setTime(System.currentTimeMillis());
			content = TIME_FORMAT.format(lastDate) + "\t" + content;
			writeLog(key, content, writeLogCat);
		}
	}

	/**
	 * Goes through log, so the line gets a timestamp. writeLogAlways writes the content without
	 * one.
	 */
	public static void logAlways(String key, String content) {
		log(key, content, true);
	}

	public static synchronized void writeLogAlways(String key, String content) {
		writeLog(key, content, true);
	}

	public static synchronized void writeLog(String key, String content, boolean writeLogCat) {
		if (!enabled) {
			return;
		}
		if (null == logDir || logDir.length() == 0) {
			return;
		}
		// A key of "gps" maps to the file "gps.txt" inside logDir.
		String fileName = key + ".txt";
		PrintStream writer = null;

		try {
			if (!writers.containsKey(fileName)) {
				writer = new PrintStream(new FileOutputStream(new File(logDir, fileName), true));
				writers.put(fileName, writer);
			} else {
				writer = writers.get(fileName);
			}
			writer.println("   " + content);
			writer.flush();
		} catch (Exception e) {
			e.printStackTrace();
			// Drops the broken stream so that the next call for this key opens the file again.
			if (writer != null) {
				writer.close();
				writers.remove(fileName);
			}
		}
		// The logcat line is still written when the file write failed.
		if (writeLogCat) {
			Log.d(key, content);
		}
	}

	public static synchronized void closeAll() {
		for (Map.Entry<String, PrintStream> writer : writers.entrySet()) {
			writer.getValue().close();
		}
		writers.clear();
	}

	/**
	 * 获取SystemClock中的开机时间（纳秒）。
	 */
	@SuppressLint("NewApi")
	public static long getElapsedNanos() {
		if (Build.VERSION.SDK_INT < 17) {
			// Before API 17 only millisecond resolution is available, so the value is scaled up by
			// nanosPerMilli.
			return SystemClock.elapsedRealtime() * nanosPerMilli;
		} else {
			return SystemClock.elapsedRealtimeNanos();
		}
	}

	public static long nanosPerMilli = 1000 * 1000;
}
