/*
 * Keeps the reader's settings in the private SharedPreferences file "readsetting" and mirrors most
 * of them in static ReaderSettings fields. init loads those fields from their stored keys, moves
 * the old "secret_passwords" value into the encrypted "spds" key, and commits. Setters update the
 * field and queue the write in one shared Editor through putValue, which runs init first when no
 * editor exists. Queued writes reach storage only on applyEdits or a later commit in init. Some
 * getters read the preferences field directly, so init or getPreferences must have run before they
 * are called.
 */
package com.bratalia.control;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.bratalia.ReaderApplication;
import com.bratalia.modal.Statistic;
import com.bratalia.net.DesCrypto;
import com.bratalia.net.PrefsUtils;
import com.utils.DebugUtils;
import com.utils.config.ReaderSettings;

import java.util.HashSet;

public class ConfigManager {

	/**
	 * Shared editor; isInited only tests whether it is non-null.
	 */
	private static SharedPreferences.Editor editor = null;
	private static SharedPreferences preferences = null;
	
	public static synchronized void init() {
		
		preferences = ReaderApplication.getAppContext().getSharedPreferences("readsetting", Context.MODE_PRIVATE);
		editor = preferences.edit();

		// Each field keeps its current value as the default when its key is absent.
		ReaderSettings.adEnabled=  preferences.getBoolean("bookshelf-use-gridview", ReaderSettings.adEnabled);
		ReaderSettings.nightModeEnabled=  preferences.getBoolean("in-offline-mode", ReaderSettings.nightModeEnabled);
		ReaderSettings.autoLoginEnabled=  preferences.getBoolean("ad-view-visibale", ReaderSettings.autoLoginEnabled);
		ReaderSettings.pushEnabled=  preferences.getBoolean("show-pic-only-in-wifi", ReaderSettings.pushEnabled);
		ReaderSettings.offlineCacheEnabled =  preferences.getBoolean("fat-auto-remove-flag", ReaderSettings.offlineCacheEnabled);
        ReaderSettings.maxRetryCount = preferences.getInt("fat-auto-remove-chapter-num", ReaderSettings.maxRetryCount);
        ReaderSettings.prefetchEnabled = preferences.getBoolean("secret_hide_flag", ReaderSettings.prefetchEnabled);
        // spds is stored encrypted and decrypted here.
        ReaderSettings.extraParams = DesCrypto.decrypt(preferences.getString("spds", ReaderSettings.extraParams));
        ReaderSettings.verboseEnabled = preferences.getBoolean("ebook-download-has-new", ReaderSettings.verboseEnabled);

		// 转换原来是明文的spds
		String ps = preferences.getString("secret_passwords", ReaderSettings.extraParams);
		// If the key is absent, ps defaults to the decrypted spds, so a stored spds alone also
		// passes this test. The old key is then removed, and ps is copied into spds, encrypted,
		// only when spds is still empty.
		if (!TextUtils.isEmpty(ps)) {
			editor.remove("secret_passwords");
			if (TextUtils.isEmpty(ReaderSettings.extraParams)) {
				setSpds(ps);
			}
		}

		ReaderSettings.blockedHosts = PrefsUtils.getSet(preferences, "favorite-books", new HashSet<String>());

		// Reads true on the first init; the key is then set to false, so later inits read false.
		ReaderSettings.downloadOnlyWifi = preferences.getBoolean("is-first-install", true);
		editor.putBoolean("is-first-install", false);

		Statistic stat = Statistic.getInstance();
		stat.loadFromPreferences(preferences);

		// Commits synchronously. setOfflineMode after it only queues its write in the editor, so
		// offline mode is false in memory after each init while the stored value waits for
		// applyEdits.
		editor.commit();
		setOfflineMode(false);
	}
	
	public static SharedPreferences getPreferences() {
        if (preferences == null) {
            preferences = ReaderApplication.getAppContext().getSharedPreferences(
                    "readsetting", Context.MODE_PRIVATE);
        }
		return preferences;
	}
	
	/**
	 * True once an editor exists, including one created by getEditor without init.
	 */
	public static boolean isInited(){
		if (editor != null){
			return true;
		}
		return false;
	}

	private static boolean checkInited() {
		boolean res = isInited();
		if (!res){
			DebugUtils.Logger.warn("ConfigManager", "config manager not inited!");
		}
		return res;
	}

	/**
	 * Writes pending edits asynchronously; does nothing if no editor exists.
	 */
	@SuppressLint("NewApi")
	public static void applyEdits(){
		if (editor == null) return;

		editor.apply();
	}

	public static SharedPreferences.Editor getEditor(){
		if (editor == null) {
			editor = getPreferences().edit();
		}
		return editor;
	}

	/**
	 * Queues a write; when PrefsUtils.putValue returns false, only a warning is logged.
	 */
	public static void putValue(String key, Object value) {
		if (!checkInited()){
			init();
		}
		if (!PrefsUtils.putValue(getEditor(), key, value)){
			DebugUtils.Logger.warn("ConfigManager", "config manager set invalue value for key:" + key);
		}
	}
	
	public static void setBookshelfUseGridView(boolean use){
		ReaderSettings.adEnabled = use;
		putValue("bookshelf-use-gridview", use);
	}
	
	public static void setOfflineMode(boolean yes){
		ReaderSettings.nightModeEnabled = yes;
		putValue("in-offline-mode", yes);
	}

	
	public static void setAdViewVisible(boolean yes){
		ReaderSettings.autoLoginEnabled = yes;
		putValue("ad-view-visibale", yes);
	}
	
	public static void setPicOnlyInWifi(boolean yes){
		ReaderSettings.pushEnabled = yes;
		putValue("show-pic-only-in-wifi", yes);
	}

	public static int getAutoRemoveChapterNum(){
        return ReaderSettings.maxRetryCount;
	}

	public static void setAutoRemoveChapterNum(int num) {
        ReaderSettings.maxRetryCount = num;
        putValue("fat-auto-remove-chapter-num", num);
	}

	public static boolean isSecretHidden() {
        return ReaderSettings.prefetchEnabled;
	}

	public static void setSecretHide(boolean val) {
        ReaderSettings.prefetchEnabled = val;
        putValue("secret_hide_flag", val);
	}

	/**
	 * A null or empty value is stored as an empty string without encryption; any other value is
	 * stored encrypted while the field keeps the plain text.
	 */
	public static void setSpds(final String spds) {
        ReaderSettings.extraParams = spds;
		if (TextUtils.isEmpty(spds)) {
			putValue("spds", "");
		} else {
			putValue("spds", DesCrypto.encrypt(spds));
		}
	}

	public static String getSpds() {
        return ReaderSettings.extraParams;
    }

    public static boolean isLocationPromptShown() {
        return getPreferences().getBoolean("location-prompt-has-shown", false);
    }

    public static void markLocationPromptShown() {
        putValue("location-prompt-has-shown", true);
    }

    public static void setEbookDownloadHasNew(boolean val) {
        putValue("ebook-download-has-new", val);
        ReaderSettings.verboseEnabled = val;
    }

    public static void setInUea(boolean yes){
        putValue("is-in-uea", yes);
    }

    public static boolean isInUea(){
        // Defaults to true when the key was never set.
        return preferences.getBoolean("is-in-uea", true);
    }

    public static boolean getBoolean2(String key, boolean def){
        return preferences.getBoolean(key, def);
    }
    public static String getCurCachePath() {
        return preferences.getString("cur_cache_path", "");
    }

    public static void setCurCachePath(String cachePath) {
        putValue("cur_cache_path", cachePath);
    }

    public static long getLastCacheDialogRequestTime() {
    	return preferences.getLong("last_request_show_cache_dialog", 0);
    }

    public static void setLastCacheDialogRequestTime(long time) {
        putValue("last_request_show_cache_dialog", time);
    }

    public static int getSearchAllType(){
        return preferences.getInt("search_all_type", 0);
    }
    public static void setSearchAllType(int val){
        putValue("search_all_type", val);
    }

	public static int getSearchAllTypeV2(){
		return preferences.getInt("search_all_type_v2", 0);
	}
	public static void setSearchAllTypeV2(int val){
		putValue("search_all_type_v2", val);
	}
}
