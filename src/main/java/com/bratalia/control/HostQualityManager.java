/*
 * Tracks connection outcomes per host and grades each host from its stored success ratio. Hosts
 * are taken from URLs by extractHost. Records come from an in-memory cache, are loaded from the
 * database on a miss, or are created fresh. recordConnect applies updates on the MessageThread
 * queue, while getQuality reads on the caller's thread; both go through the synchronized
 * getOrCreateQuality, which guards the cache.
 */
package com.bratalia.control;

import android.text.TextUtils;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.bratalia.ReaderApplication;
import com.bratalia.database.DataBaseHelper;
import com.bratalia.modal.DBHostQuality;
import com.bratalia.net.StringUtils;
import com.utils.Logger;

import java.net.URL;
import java.util.LinkedHashMap;

/**
 * 记录各host的连接情况，并根据之前连接的状态来判断host的好坏。
 */
public class HostQualityManager {

	/**
	 * Access-ordered map with no eviction rule, so every host seen stays cached for the life of
	 * the process.
	 */
	private LinkedHashMap<String, DBHostQuality> qualityCache = new LinkedHashMap<String, DBHostQuality>(0, 0.75f, true);
	
	public static enum HostQuality {
		HOST_QUALITY_NICE,
		HOST_QUALITY_MEDIUM,
		HOST_QUALITY_BAD,
		HOST_QUALITY_UNKOWN
		;
		
		/** 界面上显示的中文描述 */
		@Override
		public String toString() {
			switch (this) {
			case HOST_QUALITY_NICE:
				return "良好";
			case HOST_QUALITY_MEDIUM:
				return "普普通通";
			case HOST_QUALITY_BAD:
				return "差";
			case HOST_QUALITY_UNKOWN:
			default:
				return "神秘";				
			}
		}
	};
	
	/** 单实例 */
	private static class InstanceHolder {
		public static HostQualityManager INSTANCE = new HostQualityManager();
	}

	public static HostQualityManager getInstance() {
		return InstanceHolder.INSTANCE;
	}

	/**
	 * 记录连接结果
	 * 
	 * @param urlString 连接URL
	 * @param searchResult 未使用
	 * @param matchResult 连接是否成功
	 */
	public void recordConnect(String urlString, final int searchResult, final boolean matchResult) {
		// An unparsable or empty URL yields an empty host, and nothing is recorded for it.
		final String host = this.extractHost(urlString);
		if (!TextUtils.isEmpty(host)) {
			MessageThread.getInstance().post(new Runnable() {
				@Override
				public void run() {
					DBHostQuality hq = getOrCreateQuality(host);
					if (hq != null) {
						hq.recordConnect(matchResult);
					}
				}	
			});
		}		
	}
	
	/**
	 * host质量判断
	 * 根据解析后的host来获取得对应的质量
	 */
	public HostQuality getQuality(String host) {
		HostQuality result;
		DBHostQuality hq = getOrCreateQuality(host);
		if (hq == null) {
			result = HostQuality.HOST_QUALITY_UNKOWN;
		}
		else {
			float ratio = hq.getConnectRatio();
			// A ratio of exactly 0.51 maps to unknown, anything above to nice and anything below
			// to bad; this method never returns the medium grade.
			if (ratio > 0.51f) {
				result = HostQuality.HOST_QUALITY_NICE;
			}
			else if (ratio == 0.51f){
				result = HostQuality.HOST_QUALITY_UNKOWN;
			}
			else {
				result = HostQuality.HOST_QUALITY_BAD;
			}			
		}
		return result;
	}
	
	/**
	 * 根据连接解析出的host来获取得对应的质量
	 */
	public HostQuality getQualityForUrl(String url) {
		return getQuality(extractHost(url));
	}

	private synchronized DBHostQuality getOrCreateQuality(String host) {
		DBHostQuality hq;
		if (TextUtils.isEmpty(host)) {
			hq = null;
		}
		else {
			if (qualityCache != null && qualityCache.containsKey(host)) {
				hq = qualityCache.get(host);
			} else {
				// A record created on a miss is cached but not written to the database here.
				DBHostQuality quality = this.loadQuality(host);
				if (quality == null) {
					quality = new DBHostQuality(host);
				}
				qualityCache.put(host, quality);
				hq = quality;
			}
		}
		return hq;
	}

	private DBHostQuality loadQuality(String host) {
		return (DBHostQuality) OpenHelperManager.getHelper(
				ReaderApplication.getAppContext(), DataBaseHelper.class)
				.getHostQualityDao().queryForId(host);
	}

	/**
	 * 解析host
	 */
	private String extractHost(String url) {
		// Defaults to an empty host, which getOrCreateQuality turns into null and getQuality into
		// the unknown grade.
		String host = "";
		try {
			if (!StringUtils.isEmpty(url)) {
				URL u = new URL(url);
				host = u.getHost();
			}
		} catch (Exception e) {
			Logger.error("hostQuality", e);
		}
		return host;
	}
}
