/*
 * Process-wide singleton, created on the first getInstance call, that keeps a ring of recent
 * network events and a map of named counters. Request results and network-type changes are pushed
 * under a lock on the ring, and toArray copies the ring out under the same lock. Counters are
 * loaded from preferences and bumped by addStatisticItem, which also writes them through
 * ConfigManager's editor. Two keys are instead counted live from the bookshelf.
 */
package com.bratalia.modal;

import android.content.SharedPreferences;

import com.bratalia.control.BookshelfController;
import com.bratalia.control.ConfigManager;
import com.bratalia.net.CircularBuffer;
import com.utils.TimeUtils;

import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpResponse;

public class Statistic {
	
	public static final String STATIS_ITEM_REPLY_NUM = "static-item-reply";
	public static final String STATIS_ITEM_PUBLISH_NUM = "static-item-publish";
	public static final String STATIS_ITEM_FAVOR_NUM = "static-item-favor";

	private static Statistic gIntstance = null;
	
	public static class NetRequestInfo {
		public String requestUrl;
		public int statuCode;
		public int time;
		public NetRequestInfo(String url, int code, int t) {
			requestUrl = url;
			statuCode = code;
			time = t;
		}
	}
	private CircularBuffer<NetRequestInfo> mNetRequestInfos = new CircularBuffer<NetRequestInfo>(100);
	private HashMap<String, Integer> mStatisInfo = new HashMap<String, Integer>();
	
	public static Statistic getInstance() {
		if (gIntstance == null) {
			gIntstance = new Statistic();
		}
		return gIntstance;
	}
	
	public void loadFromPreferences(SharedPreferences prefs) {
		mStatisInfo.put(STATIS_ITEM_REPLY_NUM, prefs.getInt(STATIS_ITEM_REPLY_NUM, 0));
		mStatisInfo.put(STATIS_ITEM_PUBLISH_NUM, prefs.getInt(STATIS_ITEM_PUBLISH_NUM, 0));
		mStatisInfo.put(STATIS_ITEM_FAVOR_NUM, prefs.getInt(STATIS_ITEM_FAVOR_NUM, 0));
	}
	
	private Statistic() {
		
	}
	
	public void recordRequest(String url, HttpResponse response) {
		int time = TimeUtils.currentTimestamp();
		synchronized(mNetRequestInfos) {
			// A null response is recorded with status -1; the timestamp is taken before waiting
			// for the lock.
			int statuscode = response != null ? response.getStatusLine().getStatusCode() : -1;
			mNetRequestInfos.push(new NetRequestInfo(url, statuscode, time));
		}
	}
	
	public void recordNet(CacheJob.NetType type) {
		int time = TimeUtils.currentTimestamp();
		synchronized(mNetRequestInfos) {
            // Network-type events reuse the request record, with "NETSTATUS" as the URL and the
            // type value as the status.
            mNetRequestInfos.push(new NetRequestInfo("NETSTATUS", type.value, time));
		}
	}
	
	public List<NetRequestInfo> toArray(){
		synchronized(mNetRequestInfos) {
			return mNetRequestInfos.toList();
		}
	}
	
	public int getStatisticItem(String key) {
		switch (key) {
		// These two keys never come from the map; they are counted by BookshelfController area, -1
		// for collection and 0 for follow.
		case "collection":
			return BookshelfController.getInstance().countByArea(-1);
		case "follow":
			return BookshelfController.getInstance().countByArea(0);
		default:
			Integer res = mStatisInfo.get(key);
			return res ==  null ? 0 : res;
		}
	}
	
	public void setStatisticItem(String key, int val) {
		// Only changes memory; unlike addStatisticItem, it writes nothing to preferences.
		mStatisInfo.put(key, val);
	}
	
	public void addStatisticItem(String key) {
		addStatisticItem(key, 1);
	}
	
	public void addStatisticItem(String key, int num) {
		Integer res = mStatisInfo.get(key);
		if (res != null) {
			num += res;
		}
		// Negative results are floored at 0, so a stored 2 plus -5 saves 0.
		if (num < 0) {
			num = 0;
		}
		
		mStatisInfo.put(key, num);
		ConfigManager.getEditor().putInt(key, num);
		ConfigManager.getEditor().apply();
	}
}
