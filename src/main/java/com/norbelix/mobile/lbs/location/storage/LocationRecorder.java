/*
 * Public entry point that ties the storage classes together, with the constructor sharing one
 * HotspotApStore between the updater and the estimator. locate opens the store on demand and asks
 * the estimator for a position, marking success with location type 6. update feeds a fix to the
 * updater inside one transaction. Both methods are synchronized, and after close the store is
 * null, so every later call returns without doing any work.
 */
package com.norbelix.mobile.lbs.location.storage;

import android.content.Context;
import android.os.SystemClock;

import com.norbelix.mobile.lbs.location.QHLocation;

import java.util.List;

/**
 * 周边WiFi热点和位置之间的匹配存储类
 */
public class LocationRecorder {
	/**
	 * 上下文
	 */
	private Context context;
	/**
	 * 更新wifi热点位置信息的类
	 */
	private HotspotUpdater updater;
	/**
	 * 计算当前用户位置的类
	 */
	private ApLocationEstimator estimator;
	/**
	 * wifi热点与gps的存储类
	 */
	private HotspotApStore store;

	/* 上次收集位置信息的时间 */
	private static long lastCollectTime;

	/**
	 * 构造函数
	 */
	public LocationRecorder(Context context) {
		super();
		this.context = context;

		this.updater = new HotspotUpdater();
		this.estimator = new ApLocationEstimator();
		this.store = new HotspotApStore();
		this.updater.store = store;
		this.estimator.store = store;
	}

	/**
	 * 关闭服务，同时关闭数据库
	 */
	public synchronized void close() {
		if (store != null) {
			store.close();
			store = null;
		}
	}

	/**
	 * 设置数据库的存储路径
	 */
	public synchronized void setDirectory(String path) {
		// The path only takes effect if this is called before the store is first opened, because
		// open does nothing once a handle exists.
		if (store != null) {
			store.setDirectory(path);
		}
	}

	/**
	 * 定位
	 * 
	 * @param wifiList
	 *            wifi热点列表
	 * @param checkList
	 *            wifi检查列表
	 * @param location
	 *            当前的位置信息
	 * @return 是否定位成功
	 */
	public synchronized boolean locate(List<String> wifiList,
			List<String> checkList, QHLocation location) {
		boolean result = false;
		if (store != null) {
			try {
				store.open(context);

				result = estimator.estimate(wifiList, checkList, location);

				if (result)
					location.setLocationType(6);
			} catch (Exception e) {
				e.printStackTrace();
				// Closing after a failure makes the next call reopen the database from scratch.
				store.close();
			}
		}
		return result;
	}

	/**
	 * 更新 wifiList、checkList中的wifi热点对应的gps信息
	 * 
	 * @param wifiList
	 *            wifi信息
	 * @param checkList
	 *            wifi的mac地址
	 * @param lat
	 *            当前设备的维度
	 * @param lng
	 *            当前设备的经度
	 */
	public synchronized void update(List<String> wifiList,
			List<String> checkList, double lat, double lng) {

		// 如果服务没有, 或者定位失败

		if (store == null)

			return;

		// A fix of exactly 0,0 is taken as no position and discarded.
		if (lat == 0 && lng == 0)

			return;

		long current = SystemClock.elapsedRealtime();

		// lastCollectTime is static, so the 25000 ms gap applies across every instance. It is set
		// before writing, so a failed write still blocks updates for the next 25 seconds.
		if ((current - lastCollectTime < 25000L))

			return;

		lastCollectTime = current;

		try {
			// 打开数据库

			store.open(context);

			store.database.beginTransaction();
			// 调用updater类中的updateAll事务更新

			updater.updateAll(wifiList, checkList, lat, lng);

			store.database.setTransactionSuccessful();

			store.database.endTransaction();

		} catch (Exception e) {

			e.printStackTrace();

			try {

				// When the failure came before setTransactionSuccessful, ending the transaction
				// here rolls back the partial writes.
				store.database.endTransaction();

			} catch (Exception e2) {

				e2.printStackTrace();

			}

			store.close();

		}
	}

}
