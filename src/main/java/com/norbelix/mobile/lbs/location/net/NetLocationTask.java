/*
 * Runs one network location lookup on a worker thread and hands the result back to its
 * NetworkLocator. run skips the work when cancelled. Otherwise doLocate sends the request
 * parameters over HTTP and parses the JSON reply into the reused location object. If that fails,
 * it tries the locator's local data store (only when gpsRequired) and then the fallback
 * coordinates. A success goes to dispatchLocation and a failure to the locator's error handler
 * with the two result codes; in every case run finally passes the task to locator.recycleTask, and
 * reset clears the per-request fields so a recycled instance starts clean.
 */
package com.norbelix.mobile.lbs.location.net;

import android.annotation.SuppressLint;
import android.util.Log;

import com.norbelix.mobile.lbs.location.QHLocation;
import com.norbelix.mobile.lbs.tracking.LbsLog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

class NetLocationTask implements Runnable {

	private final NetworkLocator locator;

	/**
	 * Request timeout in milliseconds, static so it applies to every instance; it is cast to int
	 * when passed to HttpRequest2.
	 */
	private static long timeoutMs = 6000;
	private StringBuilder responseBody = new StringBuilder(1024);
	/**
	 * Slot 0 receives the HTTP status from sendRequest, and slot 1 is set to 1 by parseResponse
	 * when the server status is not "1". Both are passed to the locator's error handler on
	 * failure.
	 */
	private int[] resultCodes = new int[2];
	/**WifiId列表*/
	List<String> wifiInfos = new ArrayList<String>(40);
	/**基站列表*/
	List<String> cellInfos = new ArrayList<String>(20);
	StringBuilder debugBuffer = new StringBuilder(2048);
	LocationCallback callback = null;
	String requestParams;
	boolean gpsAvailable = false;
	/**
	 * Reference coordinates: when gpsAvailable is set, logResult logs the distance from the
	 * network fix to this point.
	 */
	double lastLatitude;
	double lastLongitude;
	/**
	 * Checked only once, at the start of run, so setting it after the request has begun does not
	 * stop that request.
	 */
	boolean cancelled = false;
	int requestId = 0;
	/**
	 * One object is reused for every request. parseResponse and the fallback paths write into it
	 * and it is handed to the locator, which is why reset zeroes its coordinates before reuse.
	 */
	QHLocation location = new QHLocation("network");
	/**兜底数据纬度*/
	double fallbackLatitude;
	/**兜底数据经度*/
	double fallbackLongitude;
	boolean hasFallback = false;

	public NetLocationTask(NetworkLocator networkLocator) {
		this.locator = networkLocator;
	}

	/**
	 * 重置状态以便复用
	 * */
	public void reset() {
		callback = null;
		responseBody.setLength(0);
		resultCodes[0] = 0;
		resultCodes[1] = 0;
		wifiInfos.clear();
		cellInfos.clear();
		debugBuffer.setLength(0);
		requestParams = null;
		gpsAvailable = false;
		cancelled = false;
		requestId = 0;
		location.setLatitude(0);
		location.setLongitude(0);
		location.setRawData(null);
		location.setSpeed(0);
		location.setAccuracy(0);
		fallbackLatitude = 0;
		fallbackLongitude = 0;
		hasFallback = false;
	}

	private void logResult(boolean success, String params, long requestTime, QHLocation location) {
		try {
			long respTime = System.currentTimeMillis();
			/**请求前的时间*/
			String refTime;
			// The format object is static and shared, so formatting locks on LbsLog.class to keep
			// concurrent tasks from using it at the same time.
			synchronized (LbsLog.class) {
				refTime = LbsLog.TIME_FORMAT.format(new Date(requestTime));
			}
			StringBuilder sb = new StringBuilder();
			// %04d pads to four digits: requestId 7 becomes 0007, and a 350 ms round trip becomes
			// 0350.
			sb.append(String.format("\r\n%04d", requestId)).append(",")
					.append(refTime).append(",")
					.append("net,").append("hcs,")
					.append(requestTime).append(",")
					.append(respTime).append(",")// 请求完成时间
					.append(String.format("%04d", respTime - requestTime))
					.append(",");
			//提交的数据
			sb.append(params);
			sb.append("\r\n   ==>result:").append(resultCodes[0]).append(',').append(success).append(',').append(responseBody.toString());

			if (gpsAvailable) {
				LbsLog.writeLogAlways("networkGpsDiff", String.format(" %.2f", QHLocation.latitudeDistance(
								location.getLatitude(), location.getLongitude(),
								lastLatitude,lastLongitude)));
			}
			//纪录定位类型
			sb.append(",locationType:").append(
					location.getLocationType());
			LbsLog.writeLogAlways(NetworkLocator.logTag, sb.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 分发定位结果,仅在定位成功时调用
	 * */
	@SuppressLint("NewApi")
	private void dispatchLocation(QHLocation location) {
		// Coordinates of exactly 0,0 are treated as no fix, so nothing is dispatched or stored.
		if (location.getLongitude() == 0 && location.getLatitude() == 0) {
			return;
		}
		locator.onLocationResult(location, requestId, callback);
		// When GPS data is required, the wifi and cell lists used for this request are stored with
		// the resulting coordinates, so dataStore.locate can answer later requests from them.
		if (locator.gpsRequired) {
			/**替补数据不需要纪录*/
			if (location.getLocationType() != 6
					&& location.getLocationType() != 7) {
				double latitude=location.getLatitude();
				double longitude=location.getLongitude();
				locator.dataStore.update(wifiInfos,cellInfos,latitude,longitude);
			}
		}
	}

	private void reportError(int ret, int err) {
		locator.notifyError(ret, err);
	}

	@Override
	public void run() {
		try {
			if (cancelled) {
				if (LbsLog.enabled) {
					LbsLog.logAlways(NetworkLocator.logTag, requestId + ": canceled");
				}
				return;
			}
			doLocate();
		} catch (Exception e) {
			e.printStackTrace();
			if(LbsLog.enabled){
				LbsLog.writeLogAlways("qhLocation", requestId + ":error:" + e.getMessage());
			}
		} finally {
			// Placed in finally so the task is handed back for reuse on every path, including
			// cancellation and exceptions.
			locator.recycleTask(this);
		}
	}

	@SuppressLint("NewApi")
	private void doLocate() {
		final long requestTime = System.currentTimeMillis();
		final long requestNanoTime = LbsLog.getElapsedNanos();
		resultCodes[0] = 0;
		resultCodes[1] = 0;

		// Sources are tried in order: the server first, then the local data store (only if
		// gpsRequired), then the fixed fallback point with accuracy 501 and type 7.
		boolean success = sendRequest(locator.customUrl, requestParams, resultCodes, location);
		if (!success) {
			// 请求失败,改用本地存储的数据
			if (locator.gpsRequired) {
				success = locator.dataStore.locate(wifiInfos, cellInfos, location);
			}
			if(!success && hasFallback){
				/**用兜底数据*/
				location.setLatitude(fallbackLatitude);
				location.setLongitude(fallbackLongitude);
				location.setAccuracy(501);
				location.setLocationType(7);
				success = true;
			}
		}
		if (success) {
			// This replaces the time sendRequest set after parsing, so a fix is always dated from
			// when the request began.
			location.setElapsedRealtimeNanos(requestNanoTime);
			location.setTime(requestTime);
			if (LbsLog.enabled) {
				logResult(success, requestParams, requestTime, location);
			}
			dispatchLocation(location);
		} else {
			if (LbsLog.enabled) {
				logResult(success, requestParams, requestTime, location);
			}
			reportError(resultCodes[0], resultCodes[1]);
		}
	}
	
	/**
	 * @param customUrl
	 *            使用自定义地址请求
	 * */
	private boolean sendRequest(boolean customUrl,
			String params, int[] ret, QHLocation location) {
		HttpRequest2 request = null;
		boolean success = false;
		try {
			responseBody.setLength(0);
			// With customUrl the params go in the URL: appended after "?" and signed in test mode,
			// or appended directly otherwise. Without it, the params' bytes are passed as postData
			// to the plain request URL, which is signed only in test mode.
			if (customUrl) {
				String paramsUrl=null;
				if (NetworkLocator.testMode) {
					String url = locator.requestUrl + "?" + params;
					url = SignatureUtil.instance.sign(url);
					paramsUrl=url;
				}else{
					paramsUrl=locator.requestUrl + params;
				}
				request = new HttpRequest2(paramsUrl, false,
						null, locator.headers, (int) timeoutMs);
			} else {
				byte[] postData = params.getBytes();
				String url=locator.requestUrl;
				if (NetworkLocator.testMode) {
					url = SignatureUtil.instance.sign(url);
				}
				request = new HttpRequest2(url, true,
						postData, locator.headers, (int) timeoutMs);
			}
			if (request != null) {
				// Only status 200 with a non-empty body reaches parsing. Any other status, an
				// empty body or an exception leaves success false.
				ret[0] = request.execute(null);
				if (ret[0] == 200) {
					int readLength = request.readBody(responseBody);
					if (readLength > 0) {
						success = parseResponse(responseBody.toString(),
								location, ret);
						if (success) {
							location.setTime(System.currentTimeMillis());
						}
					}
				} else {
					Log.e("qhLocation", "request rejected:" + ret[0]);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Closed in finally so the request is released whether it returned, failed or threw.
			if (request != null) {
				try {
					request.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return success;
	}

	private boolean parseResponse(String respBody,
			QHLocation location, int[] ret) {
		if (respBody == null || respBody.length() == 0) {
			return false;
		}
		try {
			Object json = new JSONTokener(respBody).nextValue();
			if (json instanceof JSONObject) {
				JSONObject jObj = (JSONObject) json;
				if (jObj.has("status")) {
					if ("1".equals(jObj.getString("status"))) {
						if (jObj.has("result")) {
							JSONObject result = jObj.getJSONObject("result");
							// The type defaults to 5 when the result has no type or an unlisted
							// one, so a type of 9 ends as 5; values 1 to 4 are copied as they are.
							// Case 4 falls into default, which only breaks.
							int type=5;
							if(result.has("type")){
								int type2 = result.getInt("type");
								switch (type2) {
								case 1:
									type=1;
									break;
								case 2:
									type=2;
									break;
								case 3:
									type=3;
									break;
								case 4:
									type=4;
								default:
									break;
								}
							}
							location.setLocationType(type);
							if (result.has("location")) {
								JSONArray arr = result
										.getJSONArray("location");
								// The array is read as latitude then longitude: index 0 goes to
								// latitude and index 1 to longitude.
								double lng = arr.getDouble(1);
								double lat = arr.getDouble(0);
								location.setLongitude(lng);
								location.setLatitude(lat);
							}
							// radius - 定位点的精度
							if (result.has("radius")) {
								float accu = (float) result
										.getDouble("radius");
								location.setAccuracy(accu);
							}
							//address
							location.setRawData(result.optString("addr"));
							// Success does not depend on a location being present; without one,
							// the coordinates keep their earlier values.
							return true;
						}
					} else {
						// Marks that the server rejected the request, as opposed to an HTTP or
						// parse failure, for reportError.
						ret[1] = 1;
					}
				}
			}
		} catch (Exception e) {
			if (LbsLog.enabled) {
				Log.e("qhLocation", "parse error:" + respBody);
				e.printStackTrace();
			} else {
				// Without debug logging, only the first 100 characters of the body are logged.
				Log.e("qhLocation", "parse error:"
						+ (respBody.length() > 100 ? respBody.substring(0, 100)
								: respBody));
			}
		}
		return false;
	}

}
