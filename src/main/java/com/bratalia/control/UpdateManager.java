/*
 * Asks a remote address for the newest app version, stores the answer in shared preferences, and
 * tells registered listeners whether an update exists. loadPreferences restores the stored flags.
 * checkUpdate throttles requests and hands each reply to mRequestCallback, which parses it and
 * calls savePreferences before notifying listeners. The shouldShow methods read the resulting
 * flags, and dismissNotice clears them one key at a time.
 */
package com.bratalia.control;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.format.DateUtils;

import com.bratalia.R;
import com.bratalia.ReaderApplication;
import com.utils.AppUtils;
import com.utils.config.ConfigManager;
import com.utils.config.ReaderSettings;
import com.utils.config.UrlConfigManager;
import com.utils.Logger;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateManager {
	/**
	 * Minimum gap between prompted checks: ten minutes in debug mode, twelve hours otherwise.
	 */
	private static final long CHECK_INTERVAL = ReaderSettings.debugMode ? DateUtils.MINUTE_IN_MILLIS * 10
			: DateUtils.HOUR_IN_MILLIS * 12;
	private static UpdateManager sInstance;

	private Context mContext;
	private SharedPreferences mPrefs;

	private boolean mShowIntTab = false;
	private boolean mShowInSetting = false;
	private boolean mShowInUpdate = false;

	private long mLastRequestTime = 0;
	private NewestVersionInfo mNewestInfo; // cached newest version information
	private int mNewestVersion = 0;
	/**
	 * A value of 3 or more makes every later check go out regardless of the interval.
	 */
	private int mLastType = 0; // cached update type
	/**
	 * Set from isPrompt on each check that passes the throttle; the tab and settings notices show
	 * only while it is true.
	 */
	private boolean mEnabled = true;

	private ArrayList<UpdateListener> mListeners = new ArrayList<>();

	public interface UpdateListener {
		void onUpToDate();
		void onUpdateAvailable(NewestVersionInfo info);
		void onUpdateFailed(String reason);
	}

	private UpdateManager(Context context) {
		mContext = context;
		// The fully qualified name picks this package's ConfigManager for preferences; the
		// imported ConfigManager is used only for startSync.
		mPrefs = com.bratalia.control.ConfigManager.getPreferences();
	}

	/**
	 * Keeps the context passed on the first call.
	 */
	public static UpdateManager getInstance(Context context) {
		if (sInstance == null)
			sInstance = new UpdateManager(context);
		return sInstance;
	}

	/**
	 * The stored show flags count only when the stored newest version is above the installed
	 * version code; without package info the installed code is taken as 0.
	 */
	public void loadPreferences() {
		mNewestVersion = mPrefs.getInt("update_last_newest_version", 0);
		final int currentVersion = ReaderApplication.getPackageInfo() == null ? 0 : ReaderApplication.getPackageInfo().versionCode;
		final boolean hasNewVersion = mNewestVersion > currentVersion;
		mShowIntTab = (mPrefs.getBoolean("update_show_int_tab", false)) && hasNewVersion;
		mShowInSetting = (mPrefs.getBoolean("update_show_in_setting", false)) && hasNewVersion;
		mShowInUpdate = (mPrefs.getBoolean("update_show_in_update", false)) && hasNewVersion;
		mLastRequestTime = mPrefs.getLong("update_last_request_time", 0);
		mLastType = mPrefs.getInt("update_last_type", 0);
	}

	public void addListener(UpdateListener listener) {
		if (listener != null && !mListeners.contains(listener))
			mListeners.add(listener);
	}

	public void removeListener(UpdateListener listener) {
		if (mListeners.contains(listener))
			mListeners.remove(listener);
	}

	/**
	 * With no debug mode, a prompted check whose last type was 2 and whose last request was five
	 * hours ago is skipped. A non-prompted check goes out whenever canCheck is true. The listener
	 * is added only when a request is sent, and it stays registered until removeListener.
	 */
	public void checkUpdate(boolean isPrompt, UpdateListener listener, boolean canCheck) {
		if(!canCheck) return;
		
		if ((mLastType >= 3) || !isPrompt
			    || (System.currentTimeMillis() - mLastRequestTime >= CHECK_INTERVAL)) {
			mEnabled = isPrompt;
			if(!AppUtils.isUpdateCheckDisabled()) {
			    addListener(listener);
			    String urlCheck = UrlConfigManager.getInstance().formatUrl("UPDATE_VERSIONURL", new Object[] { AppUtils.getChannelName(mContext), ReaderApplication.getPackageInfo().versionName });
			    ContentCache.getInstance().asyncGet(urlCheck, mRequestCallback, 1);
			}
			// Prompted checks start the config sync even when the update request itself is
			// disabled.
			if(isPrompt)
			    ConfigManager.getInstance().startSync();
		}
	}

	/**
	 * Type 2 turns on the tab and settings notices, and any non-zero type turns on the
	 * update-screen notice. The request time is stamped here, so the interval counts from the last
	 * parsed reply.
	 */
	private void savePreferences() {
		mLastRequestTime = System.currentTimeMillis();
		mShowIntTab = mNewestInfo.updateType == 2;
		mShowInSetting = mShowIntTab;
		mShowInUpdate = mNewestInfo.updateType != 0;
		mLastType = mNewestInfo.updateType;

		SharedPreferences.Editor editor = mPrefs.edit();
		editor.putBoolean("update_show_int_tab", mShowIntTab);
		editor.putBoolean("update_show_in_setting", mShowInSetting);
		editor.putBoolean("update_show_in_update", mShowInUpdate);
		editor.putLong("update_last_request_time", mLastRequestTime);
		editor.putInt("update_last_newest_version", mNewestInfo.versionCode);
		editor.putInt("update_last_type", mNewestInfo.updateType);
		editor.commit();
	}

	/**
	 * Keys other than these two leave both flags unchanged.
	 */
	public void dismissNotice(String key) {
		SharedPreferences.Editor editor = mPrefs.edit();
		if ("update_show_int_tab".equals(key)) {
			mShowIntTab = false;
			editor.putBoolean("update_show_int_tab", mShowIntTab);
		} else if ("update_show_in_setting".equals(key)) {
			mShowInSetting = false;
			editor.putBoolean("update_show_in_setting", mShowInSetting);
		}
		editor.commit();
	}

	public boolean shouldShowIntTab() {
		return mShowIntTab && mEnabled;
	}

	public boolean shouldShowInSetting() {
		return mShowInSetting && mEnabled;
	}

	public boolean shouldShowInUpdate() {
		return mShowInUpdate;
	}

	public Intent putUpdateExtras(Intent intent) {
		if (mNewestInfo != null) {
			intent.putExtra("versioncode", mNewestInfo.versionCode);
			intent.putExtra("versionname", mNewestInfo.versionName);
			intent.putExtra("date", mNewestInfo.date);
			intent.putExtra("link", mNewestInfo.link);
			intent.putExtra("desc", mNewestInfo.desc);
			intent.putExtra("updatetype", mNewestInfo.updateType);
		}
		return intent;
	}
	
	private ContentCache.StringLoadCallback mRequestCallback = new ContentCache.StringLoadCallback() {

		@Override
		public void onSuccess(String data) {
			if (null == data) {
				Logger.error("requestUpdate", "success failure: null == data");
				for (UpdateListener listener : mListeners)
					listener.onUpdateFailed(mContext.getString(R.string.update_newest_fail));
			} else {
				try {
					mNewestInfo = new NewestVersionInfo();
					JSONObject json = new JSONObject(data);
					mNewestInfo.versionCode = json.optInt("versioncode", 0);
					mNewestInfo.versionName = json.optString("versionname", "1");
					mNewestInfo.date = json.optString("date", "null");
					mNewestInfo.link = json.optString("link", null);
					mNewestInfo.desc = json.optString("desc", "");
					mNewestInfo.updateType = json.optInt("updatetype", 0);
					Logger.debug("UpdateManager", "success:" + mNewestInfo);

					savePreferences();

					// A version code equal to or lower than the installed one counts as up to
					// date.
					if (mNewestInfo.versionCode <= ReaderApplication.getPackageInfo().versionCode) {
						for (UpdateListener listener : mListeners)
							listener.onUpToDate();
					} else {
						for (UpdateListener listener : mListeners)
							listener.onUpdateAvailable(mNewestInfo);
					}
				} catch (JSONException e) {
					// Bad JSON gets the same failure message as a null reply or a request error.
					for (UpdateListener listener : mListeners)
						listener.onUpdateFailed(mContext.getString(R.string.update_newest_fail));
					e.printStackTrace();
				}
			}
		}

		@Override
		public void onError(String err) {
			Logger.debug("UpdateManager", "failure:" + err);
			for (UpdateListener listener : mListeners)
				listener.onUpdateFailed(mContext.getString(R.string.update_newest_fail));
		}

	};
	
	public class NewestVersionInfo {
		public int versionCode = 0; // new version code
		public String versionName = null; // new version name
		public String date = null; // release date
		public String link = null; // download link
		public String desc = null; // description of new features
		public int updateType = 0; // update type

		@Override
		public String toString() {
			return "mNewestVersionCode:" + versionCode + ",mNewestVersionName:" + versionName + ",mNewestUpdateType:" + updateType;
		}
	}
}
