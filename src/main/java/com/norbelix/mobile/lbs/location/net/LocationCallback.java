/*
 * Abstract receiver of network location outcomes: one method gets a successful fix, the other an
 * error code.
 */
package com.norbelix.mobile.lbs.location.net;

import com.norbelix.mobile.lbs.location.QHLocation;

public abstract class LocationCallback {

	long lastRequestTime;
	boolean running;
	boolean succeeded;
	long lastUpdateTime;

	/**请求成功*/
	public abstract void onLocation(QHLocation location);

	/** 
	 * 定位失败
	 * */
	public abstract void onError(int errorCode);
	
}
