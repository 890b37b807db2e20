/*
 * Groups static helpers used across the app: unit and file-size formatting, status bar height
 * lookup, window brightness and a night overlay, AsyncTask launching and cancelling, animated
 * activity transitions, MD5 hex digests and request signing, channel lookup, and small parsing and
 * counting routines. Two static fields hold shared state: the screen density cached by the first
 * dpToPx call, and the time of the last accepted click used by isRapidClick. buildUrl depends on
 * buildSign, which hashes app-wide values plus the caller's parameters through md5String. A view
 * returned by addNightMask is later passed to removeNightMask, which takes its parent frame off
 * the window.
 */
package com.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import com.bratalia.AppGlobals;
import com.bratalia.R;
import com.bratalia.ReaderApplication;
import com.bratalia.control.UserManager;
import com.bratalia.net.StringUtils;
import com.utils.config.ReaderSettings;
import com.utils.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.MessageDigest;
import java.text.DecimalFormat;
import java.util.Random;

public class AppUtils {
	/**
	 * The pattern "#" prints no fraction digits, so formatFileSize shows each unit value as a
	 * whole number.
	 */
	private static DecimalFormat decimalFormat = new DecimalFormat("#");
	/**
	 * Zero means not yet read; dpToPx fills it once and reuses it afterwards.
	 */
	private static float density = 0;
	
	public static String format(final String format, final Object... args) {
		// Formats with the configured display locale rather than the device default, so digits and
		// separators follow the reader settings.
		return String.format(ReaderSettings.displayLocale, format, args);
	}
	
	public static int dpToPx(float dp) {
		return dpToPx(dp, ReaderApplication.getAppContext());
	}
	
	/**
	 * Adding 0.5 before truncating rounds positive results to the nearest pixel: 10dp at density
	 * 1.5 gives 15.5, truncated to 15. Only the first call's context supplies the density; later
	 * contexts are ignored.
	 */
	public static int dpToPx(float dp, Context context) {
		if (0 == density) {
			Resources resources = context.getResources();
			DisplayMetrics dm = resources.getDisplayMetrics();
			density = dm.density;
		}
		return (int)(dp * density + 0.5f);
	}
	
	/**
	 * In the KB branch, size / 1024 is long division, so 1536 becomes 1 before formatting. The
	 * higher branches divide by a double and round with decimalFormat's default half-even mode, so
	 * 1.5 * 1024^2 bytes prints as 2MB.
	 */
	public static String formatFileSize(long size) {
		if (size < 0) {
			return "0Byte";
		} else if (size < 1024) {
			return size + "字节";
		} else if (size < Math.pow(1024, 2)) {
			return decimalFormat.format(size / 1024) + "KB";
		} else if (size < Math.pow(1024, 3)) {
			return decimalFormat.format(size / Math.pow(1024, 2)) + "MB";
		} else if (size < Math.pow(1024, 4)) {
			return decimalFormat.format(size / Math.pow(1024, 3)) + "GB";
		} else {
			return decimalFormat.format(size / Math.pow(1024, 4)) + "TB";
		}
	}
	
	/**
	 * When the visible frame's top is zero or less, the height comes from the platform's internal
	 * dimension class through reflection. Any reflection failure is printed, and the non-positive
	 * frame top is returned.
	 */
	public static int getStatusBarHeight(Activity context) {
		Rect frame = new Rect();
		context.getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
		int statusBarHeight = frame.top;
		if (statusBarHeight <= 0) {
			try {
				// The field holds a resource id; its string form is parsed and then converted to
				// pixels with the activity's resources.
				Class<?> c = Class.forName("com.android.internal.R$dimen");
				Object obj = c.newInstance();
				Field field = c.getField("status_bar_height");
				int x = Integer.parseInt(field.get(obj).toString());
				statusBarHeight = context.getResources().getDimensionPixelSize(x);
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (InstantiationException e) {
				e.printStackTrace();
			} catch (NumberFormatException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (SecurityException e) {
				e.printStackTrace();
			} catch (NoSuchFieldException e) {
				e.printStackTrace();
			}
		}
		return statusBarHeight;
	}
	
	/**
	 * For a context that is not an activity, the frame stays empty with top 0, so the reflective
	 * lookup always runs.
	 */
	public static int getStatusBarHeight(Context item) {
		Rect frame = new Rect();
		if (item instanceof Activity) {
			((Activity)item).getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
		} else if (item instanceof FragmentActivity) {
			((FragmentActivity)item).getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
		}
		int statusBarHeight = frame.top;
		if (statusBarHeight <= 0) {
			try {
				Class<?> c = Class.forName("com.android.internal.R$dimen");
				Object obj = c.newInstance();
				Field field = c.getField("status_bar_height");
				int x = Integer.parseInt(field.get(obj).toString());
				statusBarHeight = item.getResources().getDimensionPixelSize(x);
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (InstantiationException e) {
				e.printStackTrace();
			} catch (NumberFormatException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (SecurityException e) {
				e.printStackTrace();
			} catch (NoSuchFieldException e) {
				e.printStackTrace();
			}
		}
		return statusBarHeight;
	}
	
	public static void resetBrightness(Activity activity)
	{
 	 	float brightness;
 	 	WindowManager.LayoutParams wl;
	 	
	 	// -1 lets the window follow the system brightness
	 	brightness = -1;
	 	wl = activity.getWindow().getAttributes();
	 	wl.screenBrightness = brightness;
        activity.getWindow().setAttributes(wl);
	}

	/**
	 * Maps 0..255 onto 0.05..1.0 by scaling value/255 by 0.95 and adding 0.05. For example, 0
	 * gives 0.05, 128 gives about 0.527 and 255 gives 1.0. Negative values leave the window
	 * unchanged, and values above 255 are clamped to 1.
	 */
	public static void setBrightness(Activity activity, int value) {
	 	WindowManager.LayoutParams wl = null;
		if (value >= 0) {
			wl = activity.getWindow().getAttributes();
			wl.screenBrightness = Float.valueOf(value) / 255 * 0.95f;
			wl.screenBrightness += 0.05f;
			if (wl.screenBrightness > 1) {
				wl.screenBrightness = 1f;
			}
	        activity.getWindow().setAttributes(wl);			
		}
		return;
	}
	
	/**
	 * A null task, a cancelled task or any status other than RUNNING counts as finished. A PENDING
	 * task that was created but never executed is therefore also treated as finished.
	 */
	public static boolean isTaskFinished(AsyncTask<?, ?, ?> task) {
		return task == null || task.isCancelled() || AsyncTask.Status.RUNNING != task.getStatus();
	}
	
	/**
	 * Interrupts the worker if it is running. Because isTaskFinished treats PENDING as finished, a
	 * task that has not started is left alone.
	 */
	public static void cancelTask(AsyncTask<?, ?, ?> task) {
		if (!isTaskFinished(task)) {
			task.cancel(true);
		}
	}

	/**
	 * From API 11 the task runs on the shared thread pool, so tasks run in parallel instead of
	 * through the serial default; older versions use execute(). A null task is ignored.
	 */
	public static void executeTask(AsyncTask<?, ?, ?> task) {
		if (task != null) {
			if (AppGlobals.getSdkVersion() >= 11) {
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} else {
				task.execute();
			}
		}
	}
	
	/**
	 * Same version split as executeTask. A null runnable is ignored.
	 */
	public static void executeRunnable(Runnable r) {
		if (r != null) {
			if (AppGlobals.getSdkVersion() >= 11) {
				AsyncTask.THREAD_POOL_EXECUTOR.execute(r);
			} else {
				AsyncTask.execute(r);
			}
		}
	}

	/**
	 * Forward navigation uses the push-right-in and push-left-out pair, and finishWithAnimation
	 * uses the mirrored pair. overridePendingTransition has to come right after startActivity or
	 * finish to affect that transition.
	 */
	public static void startActivity(Activity activity, Class<?> cls) {
		activity.startActivity(new Intent(activity, cls));
		activity.overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);
	}

	public static void startActivity(Activity activity, Intent intent) {
		activity.startActivity(intent);
		activity.overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);
	}

	public static void startActivityForResult(Activity activity, Intent intent, int request) {
		activity.startActivityForResult(intent, request);
		activity.overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);
	}

	public static void finishWithAnimation(Activity activity) {
		activity.finish();
		activity.overridePendingTransition(R.anim.push_left_in, R.anim.push_right_out);
	}
	
	public static String fileMd5(String path) {
		return fileMd5(path, 0);
	}

	/**
	 * Hashes the file from byte offset skip to the end in 1 KB reads and returns 32 lowercase hex
	 * characters. A missing path, a directory or any exception gives an empty string.
	 */
	public static String fileMd5(String path, int skip) {
		final File inputFile = new File(path);
		int bufferSize = 1024;
		byte[] buffer = new byte[bufferSize];
		if (inputFile.isFile()) {
			try {
				MessageDigest outputStream = MessageDigest.getInstance("MD5");
				FileInputStream inputStream = new FileInputStream(inputFile);
				try {
				int readBytes = 0;
				if (skip != 0) {
					inputStream.skip(skip);
				}
				do {
					readBytes = inputStream.read(buffer, 0, bufferSize);
					if (-1 == readBytes)
						break;
					outputStream.update(buffer, 0, readBytes);
				} while (true);
				} finally {
					// Closing in finally releases the stream even when a read throws; the outer
					// catch then logs the error and returns empty.
					inputStream.close();
				}
				byte[] digest = outputStream.digest();
				StringBuffer sb = new StringBuffer("");
				for (int i = 0; i < digest.length; i++) {
					// Java bytes are signed, so adding 256 maps -128..-1 to 128..255. Values below
					// 16 get a leading zero so each byte yields exactly two digits, for example
					// 0x0a becomes "0a".
					int b = digest[i];
					if (b < 0) {
						b += 256;
					}
					if (b < 16) {
						sb.append("0");
					}
					sb.append(Integer.toHexString(b));
				}
				return sb.toString();
			} catch (Exception e) {
				Logger.error("utils", e);
				return "";
			}
		} else
			return "";
	}

	/**
	 * Uses the same hex encoding as fileMd5 on an in-memory array. On failure it returns null,
	 * whereas fileMd5 returns an empty string.
	 */
	public static String md5(byte[] in) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			md.update(in);
			byte[] digest = md.digest();
			StringBuffer sb = new StringBuffer("");
			for (int i = 0; i < digest.length; i++) {
				int b = digest[i];
				if (b < 0) {
					b += 256;
				}
				if (b < 16) {
					sb.append("0");
				}
				sb.append(Integer.toHexString(b));
			}
			return sb.toString();
		} catch (Exception e) {
			return null;
		}
	}

	public static String base64Encode(String src) {
		// Converts the string with the platform default charset; NO_WRAP keeps the output on a
		// single line.
		return Base64.encodeToString(src.getBytes(), Base64.NO_WRAP);
	}

	public static String md5String(String src) {
		return md5(src.getBytes());
	}

	/**
	 * The hashed text is the literal prefix "UTF-8", then the channel name, version code and
	 * device serial, then each parameter's string form in order, with no separators. Only the
	 * concatenated text matters, so ("ab","c") signs the same as ("a","bc"), while reordering
	 * parameters changes the sign.
	 */
	public static String buildSign(Object... params) {
		int limit = params.length;
		StringBuilder buffer = new StringBuilder("UTF-8");
		buffer.append(ReaderSettings.channelName);
		buffer.append(ReaderApplication.getPackageInfo().versionCode);
		buffer.append(UserManager.getDeviceSn());
		for (int i = 0; i < limit; ++i) {
			buffer.append(params[i]);
		}
		return md5String(buffer.toString());
	}
	
	/**
	 * Appends the from and tk parameters after an ampersand, so base must already carry a query
	 * string. The sign covers params, not base.
	 */
	public static String buildUrl(String base, Object... params) {
		String sign = buildSign(params);
		String url = String.format(ReaderSettings.displayLocale, "%s&from=%s&tk=%s", base, ReaderSettings.channelName, sign);
		return url;
	}
	
	public static void showToast(Context context, CharSequence msg) {
		Toast toast = Toast.makeText(context, msg, Toast.LENGTH_SHORT);
		toast.show();
	}
	
	public static void showToast(Context context, int msg) {
		Toast toast = Toast.makeText(context, msg, Toast.LENGTH_SHORT);
		toast.show();
	}
	
	/**
	 * Reads DC_CHANNEL from the manifest meta-data. An empty value, the unreplaced placeholder
	 * text or a missing package all fall back to the configured channel name.
	 */
	public static String getChannelName(Context context) {
		String channel = null;
		try {
			PackageManager packageManager = context.getPackageManager();
			ApplicationInfo applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			Bundle data = applicationInfo.metaData;
			channel = data.getString("DC_CHANNEL");
			if (StringUtils.isEmpty((CharSequence) channel) || channel.equals("${DC_CHANNEL}")) {
				channel = ReaderSettings.channelName;
			}
		} catch (PackageManager.NameNotFoundException e) {
			channel = ReaderSettings.channelName;
		}
		return channel;
	}

	/**
	 * On API 21 and later this returns the full ordered ABI list; older versions return the
	 * primary and secondary ABI.
	 */
	public static String[] getCpuAbis() {
		if (AppGlobals.getSdkVersion() >= 21) {
			return Build.SUPPORTED_ABIS;
		} else {
			return new String[] { Build.CPU_ABI, Build.CPU_ABI2 };
		}
	}
	
	/**
	 * Parses the text after the last colon, so "host:8080" gives 8080. Empty input, a colon at
	 * index 0 or at the end, or a non-numeric tail such as "a:b" gives -1.
	 */
	public static int parsePort(String address) {
		int port = -1;
		if (!(TextUtils.isEmpty(address))) {
			int position = address.lastIndexOf(":");
			if (position > 0 && (position + 1) < address.length()) {
				try {
					port = Integer.parseInt(address.substring(position + 1));
				} catch (Exception e) {
				}
			}
		}
		return port;
	}
	
	/**
	 * Each band divides by its own step and adds a base: 50 gives 5, 500 gives 500/50+10 = 20,
	 * 5000 gives 40, 50000 gives 60, 500000 gives 80, and 3000000 gives 3+90 = 93. The two lowest
	 * bands use >, so exactly 1000 gives 30 and exactly 100 gives 10.
	 */
	public static int abbreviateCount(int count) {
		int segmentUp = 0;
		if (count >= 1000000) {
			segmentUp = 90;
			count = count / 1000000;
		} else if (count >= 100000) {
			segmentUp = 70;
			count = count / 50000;
		} else if (count >= 10000) {
			segmentUp = 50;
			count = count / 5000;
		} else if (count > 1000) {
			segmentUp = 30;
			count = count / 500;
		} else if (count > 100) {
			segmentUp = 10;
			count = count / 50;
		} else {
			count = count / 10;
		}
		count = count + segmentUp;
		return count;
	}
	
	/**
	 * Returns null for a malformed URL, after printing the stack trace.
	 */
	public static String getHost2(String url) {
		URL u;
		String domain = null;
		try {
			u = new URL(url);
			domain = u.getHost();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		return domain;
	}
	
	/**
	 * 提取域名的倒数第二段子串
	 */
	public static String getPenultimateSegment(String domain) {
		int lastSegmentIndex = domain.lastIndexOf(".");
		if (lastSegmentIndex > 0) {
			String subdomain = domain.substring(0, lastSegmentIndex);
			lastSegmentIndex = subdomain.lastIndexOf(".");
			if (lastSegmentIndex > 0) {
				domain = subdomain.substring(lastSegmentIndex + 1);
			}
		}
		return domain;
	}
	
	/**
	 * Adds a full-screen frame holding one tinted view to the window manager and returns the inner
	 * view. The caller keeps that view so removeNightMask can find and remove the frame through
	 * its parent.
	 */
	public static View addNightMask(Context context) {
		WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);  
		FrameLayout coverView = new FrameLayout(context);
		View view = new View(context);
		coverView.addView(view);
		WindowManager.LayoutParams params = new WindowManager.LayoutParams(
		           WindowManager.LayoutParams.TYPE_APPLICATION, 0x04000018, PixelFormat.TRANSPARENT);
		 params.x = 0;  
		 params.y = 0;     
		 params.width = WindowManager.LayoutParams.MATCH_PARENT;
		 params.height = WindowManager.LayoutParams.MATCH_PARENT;  
		  view.setBackgroundResource(R.color.night_mask);
		  wm.addView(coverView, params);
		return view;		
	}
	
	/**
	 * Removes the wrapping frame rather than the view itself, using the window manager of the
	 * given context. A null view or a view without a parent is ignored.
	 */
	public static void removeNightMask(Context context, View view) {
		if (null != view) {
			View coverView = (View)view.getParent();  
			if (null != coverView) {
				WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
				wm.removeViewImmediate(coverView);
			}
		}
	}
	
	/**
	 * The app's own update check is off on the channel whose screens hide every update entry
	 * (SettingActivity, PersonalFragment); on every other channel it runs.
	 */
	public static boolean isUpdateCheckDisabled() {
		return isYxChannel();
	}
	
	/**
	 * Reads the manifest through getChannelName on every call, with no caching.
	 */
	public static boolean isYxChannel() {
		String channel = getChannelName(ReaderApplication.getAppContext());
		return channel.equals("napp_yx");
	}
	
	/**
	 * Does nothing for a null image or a zero id. The padding of 6, 4, 6 and 8 (left, top, right,
	 * bottom) is in raw pixels, not dp.
	 */
	public static void setImageBackground(ImageView image, int bgResId) {
		if ((null != image) && (0 != bgResId)) {
			image.setBackgroundResource(bgResId);
			image.setPadding(6, 4, 6, 8);
		}
	}
	
	/**
	 * This timestamp is shared by every caller, so a click on one control can block a click on
	 * another within the window.
	 */
	private static long lastClickTime = 0;
	
	/**
	 * Only an accepted click moves the timestamp. For example, clicks at 0, 1000 and 2000 ms are
	 * accepted, rejected and accepted, because the one at 1000 does not reset the clock.
	 */
	public static boolean isRapidClick() {
		boolean rapidClick = false;
		long currentTime = System.currentTimeMillis();
		if ((currentTime - lastClickTime) > 1500) {
			lastClickTime = System.currentTimeMillis();
		} else {
			rapidClick = true;
		}
		return rapidClick;
	}
	
	/**
	 * Draws times distinct values from left..right inclusive. Each picked slot is overwritten with
	 * the last live entry and the live range shrinks, so no value repeats. For 1..5, picking index
	 * 2 returns 3 and leaves 1,2,5,4 live. Returns null when the range is empty or times exceeds
	 * its size.
	 */
	public static int[] pickRandomInts(int left, int right, int times) {
		if (right >= left && times <= right-left+1) {
			int inputSize = right - left + 1;
			int[] input = new int[inputSize];
			for (int i = left; i < left + inputSize; ++i) {
				input[i-left] = i;
			}
	
			int[] output = new int[times];
			Random random = new Random();
			for (int i = 0; i < output.length; ++i) {
				// The remainder of a negative nextInt is negative, so abs keeps the index within
				// 0..inputSize-1.
				int index = Math.abs(random.nextInt() % inputSize);
				output[i] = input[index];
				input[index] = input[inputSize - 1];
				inputSize--;
			}
			return output;
		}
		return null;
	}
}
