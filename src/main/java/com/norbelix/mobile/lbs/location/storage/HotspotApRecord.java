/*
 * Holds one stored access point row: its estimated position, a type flag, an accuracy, counters of
 * checks and detected moves, two timestamps, and the box of positions seen since the last move.
 * toContentValues and fromCursor convert it to and from the HotspotAp table. HotspotUpdater
 * changes it through the setters before the store writes it back.
 */
package com.norbelix.mobile.lbs.location.storage;

import android.content.ContentValues;
import android.database.Cursor;

class HotspotApRecord {
	private String bssid;
	private double lat;
	private double lng;
	private int type;
	private float accuracy;
	private int moveCount;
	private int checkCount;
	private long lastTime;
	private long lastMoveTime;
	/**
	 * Corners of the box spanned by the reported positions since the record was created or last
	 * reset. HotspotUpdater compares its diagonal with a threshold to decide whether the access
	 * point has moved.
	 */
	private double minLat;
	private double minLng;
	private double maxLat;
	private double maxLng;

	/**
	 * The keys must match the HotspotAp column names created in LocationDatabase, because the map
	 * is passed straight to insert and update.
	 */
	public void toContentValues(ContentValues values) {
		values.put("bssid", bssid);
		values.put("lat", lat);
		values.put("lng", lng);
		values.put("type", type);
		values.put("accuracy", accuracy);
		values.put("moveCount", moveCount);
		values.put("checkCount", checkCount);
		values.put("lastTime", lastTime);
		values.put("lastMoveTime", lastMoveTime);
		values.put("minLat", minLat);
		values.put("minLng", minLng);
		values.put("maxLat", maxLat);
		values.put("maxLng", maxLng);
	}

	/**
	 * Fields are read by position, so indexes 0 to 12 depend on the exact column order of the
	 * select in HotspotApStore.findByBssid. Reordering either side silently swaps fields.
	 */
	public void fromCursor(Cursor cursor) {
		this.bssid = cursor.getString(0);
		this.lat = cursor.getDouble(1);
		this.lng = cursor.getDouble(2);
		this.type = cursor.getInt(3);
		this.accuracy = cursor.getFloat(4);
		this.moveCount = cursor.getInt(5);
		this.checkCount = cursor.getInt(6);
		this.lastTime = cursor.getLong(7);
		this.lastMoveTime = cursor.getLong(8);
		this.minLat = cursor.getDouble(9);
		this.minLng = cursor.getDouble(10);
		this.maxLat = cursor.getDouble(11);
		this.maxLng = cursor.getDouble(12);
	}

	public double getLat() {
		return lat;
	}

	public void setLat(double lat) {
		this.lat = lat;
	}

	public double getLng() {
		return lng;
	}

	public void setLng(double lng) {
		this.lng = lng;
	}

	public String getBssid() {
		return bssid;
	}

	public void setBssid(String bssid) {
		this.bssid = bssid;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getMoveCount() {
		return moveCount;
	}

	public void setMoveCount(int moveCount) {
		this.moveCount = moveCount;
	}

	public void setAccuracy(float accuracy) {
		this.accuracy = accuracy;
	}

	public int getCheckCount() {
		return checkCount;
	}

	public void setCheckCount(int checkCount) {
		this.checkCount = checkCount;
	}

	public void setLastTime(long lastTime) {

		this.lastTime = lastTime;
	}

	public long getLastMoveTime() {
		return lastMoveTime;
	}

	public void setLastMoveTime(long lastMoveTime) {
		this.lastMoveTime = lastMoveTime;
	}

	public double getMinLat() {
		return minLat;
	}

	public void setMinLat(double minLat) {
		this.minLat = minLat;
	}

	public double getMinLng() {
		return minLng;
	}

	public void setMinLng(double minLng) {
		this.minLng = minLng;
	}

	public double getMaxLat() {
		return maxLat;
	}

	public void setMaxLat(double maxLat) {
		this.maxLat = maxLat;
	}

	public double getMaxLng() {
		return maxLng;
	}

	public void setMaxLng(double maxLng) {
		this.maxLng = maxLng;
	}

}
