/*
 * Holds process-wide settings as public static fields with built-in defaults; other code reads and
 * assigns them directly, and nothing here saves them. UrlConfigManager formats every URL with
 * displayLocale and sends channelName as the src query parameter, so changing either changes every
 * generated URL.
 */
package com.utils.config;

import java.util.Locale;
import java.util.Set;

public class ReaderSettings {
	/**
	 * Identifies where a book was opened from; callers pass these values, and nothing in this
	 * class reads them.
	 */
	public static enum BookOpenSource {
		FROM_OTHER, FROM_BOOKSHELF, FROM_CONTENT, FROM_SEARCH, FROM_BANGDAN, FROM_COMMUNITY, FROM_CATE
	}

	public static boolean debugMode = false;
	public static boolean crashReportEnabled = false;
	public static boolean statsEnabled = false;
	public static boolean updateCheckEnabled = false;
	public static int logLevel = 2;
	public static String channelName = "napp";
	public static Locale displayLocale = Locale.CHINA;
	public static String imageHostPattern = "p[0-9].qhimg.com/";
	public static String coverSmallPath = "dm/90_120_/";
	public static String coverThumbPath = "dm/90_120_/";
	public static String coverLargePath = "dm/180_240_/";
	public static int coverWidth = 150;
	public static boolean prefetchEnabled = false;
	public static int maxRetryCount = 10;
	public static boolean offlineCacheEnabled = false;
	public static int requestTimeoutMs = 5000;
	public static boolean adEnabled = true;
	public static boolean nightModeEnabled = false;
	public static String extraParams = "";
	public static boolean vibrateEnabled = false;
	public static boolean autoLoginEnabled = false;
	public static boolean pushEnabled = false;
	public static int threadPoolSize = 3;
	/**
	 * Starts as null rather than an empty set, so readers must check for null before use.
	 */
	public static Set<String> blockedHosts = null;
	public static boolean readerTipsEnabled = false;
	public static boolean downloadOnlyWifi = false;
	public static boolean shakeEnabled = false;
	public static int startupCounter = 0;
	public static boolean verboseEnabled = false;
	public static String appPackageName = "bratalia";
}
