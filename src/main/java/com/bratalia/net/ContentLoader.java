/*
 * Downloads a page with a mobile user agent through HttpUtils, caps it at 10 MB, detects the text
 * encoding from the bytes and decodes them. The result carries a status code where 0 means
 * success. loadCompressed and loadPlain each call their fetch helper with a 10 s read timeout,
 * then report success or failure for the URL to HostQualityManager. The two fetch paths differ
 * only in whether gzip is requested. Whenever statusCode is nonzero, text is left null.
 */
package com.bratalia.net;

import android.text.TextUtils;

import com.bratalia.control.HostQualityManager;
import com.bratalia.localreader.charset.CharsetDetector;
import com.utils.DebugUtils;
import com.utils.TimeUtils;
import com.utils.config.ReaderSettings;
import com.utils.net.encoding.ContentReader;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.HttpGet;

public class ContentLoader {
	private static final String TAG = ContentLoader.class.getSimpleName();
	
	/**
	 * Outcome of one fetch. text holds the decoded body. statusCode is 0 on success, 205 on a
	 * failed or empty read or a non-200 reply, 206 when the body is over 10 MB, and 1 when
	 * HttpUtils returned nothing. Otherwise it is HttpUtils' own errorCode.
	 */
	public static class FetchResult {
		public String text = null;
		public int statusCode = 0;
	}
	
	public static FetchResult loadCompressed(String url) {
		FetchResult result = fetchCompressed(url, 10000);
		// Only statusCode 0 counts as a successful connect in the host quality record.
		boolean success = (result.statusCode == 0) ? true : false;
		HostQualityManager.getInstance().recordConnect(url, 0, success);
		
		return result;
	}
	
	private static FetchResult fetchCompressed(String destUrl, int timeout) {
		FetchResult result = new FetchResult();
		
		long t1 = 0, t2 = 0;
		if (ReaderSettings.debugMode) {
			t1 = TimeUtils.currentTimeMillis();
		}
		
		// Asks for gzip and the mobile user agent; executeFull supplies a 5 s connect timeout and
		// 3 retries.
		HttpUtils.RequestResult res = HttpUtils.executeWithAgent(destUrl, new HttpGet(destUrl), timeout, true, true);
		
		if (ReaderSettings.debugMode) {
			t2 = TimeUtils.currentTimeMillis();
			DebugUtils.Logger.i(TAG, "connect url:" + destUrl + " cost:" + (t2 - t1));
		}
		
		if ((res != null) && (res.response != null)) {
			byte[] bytes = null;
			int statusCode = res.response.getStatusLine().getStatusCode();
			if (statusCode == HttpURLConnection.HTTP_OK) {
				HttpEntity entity = res.response.getEntity();
				// getContentLength is -1 when the length is unknown, so this early check only
				// rejects a declared size above 10485760 bytes (10 × 1024 × 1024). For example, a
				// header of 12000000 returns 206 before any byte is read.
				long contentLen = entity.getContentLength();
				if (contentLen > 10485760L) { // 10M
					result.statusCode = 206;
					return result;
				}
				
				try {
					bytes = ContentReader.readBytes(entity);
					// The actual size is checked again because a missing or wrong length header
					// passes the check above.
					if (bytes.length > 10485760) { // 10M
						result.statusCode = 206;
						return result;
					}
				} catch (Exception e) {
					DebugUtils.Logger.e(TAG, e);
					result.statusCode = 205;
					return result;
				}
				
				if (ReaderSettings.debugMode) {
					long now = TimeUtils.currentTimeMillis();
					DebugUtils.Logger.i(TAG, "cal data:" + destUrl + " cost:" + (now - t2));
				}
				
				if ((bytes == null) || (bytes.length == 0)) {
					result.statusCode = 205;
				} else {
					String charset = null;
					// charset starts null, so detection from the bytes runs here.
					if (TextUtils.isEmpty(charset)) {
						charset = detectCharset(bytes);
						
						if (ReaderSettings.debugMode) {
							long now = TimeUtils.currentTimeMillis();
							DebugUtils.Logger.i(TAG, "get data:" + destUrl + " cost:" + (now - t2));
						}
					}
					
					try {
						// An encoding name the runtime does not support falls back to the platform
						// default charset.
						result.text = new String(bytes, charset);
					} catch (UnsupportedEncodingException e) {
						DebugUtils.Logger.e(TAG, e);
						result.text = new String(bytes);
					} finally {
						if (ReaderSettings.debugMode) {
							DebugUtils.Logger.i(TAG, "totol cost:" + (TimeUtils.currentTimeMillis() - t1) + ". charset" + charset);
						}
					}
				}
			} else {
				result.statusCode = 205;
			}
		} else {
			// With no usable response, take HttpUtils' errorCode (such as 203, 204 or 201), or 1
			// if no result object came back.
			if (res != null) {
				result.statusCode = res.errorCode;
			} else {
				result.statusCode = 1;
			}
		}
		
		return result;
	}
	
	/**
	 * Same as loadCompressed, but the fetch does not ask for gzip.
	 */
	public static FetchResult loadPlain(String url) {
		FetchResult result = fetchPlain(url, 10000);
		boolean success = (result.statusCode == 0) ? true : false;
		HostQualityManager.getInstance().recordConnect(url, 0, success);
		
		return result;
	}
	
	private static FetchResult fetchPlain(String destUrl, int timeout) {
		FetchResult result = new FetchResult();
		
		long t1 = 0, t2 = 0;
		if (ReaderSettings.debugMode) {
			t1 = TimeUtils.currentTimeMillis();
		}
		
		// Gzip is off here; the mobile user agent is still used.
		HttpUtils.RequestResult res = HttpUtils.executeWithAgent(destUrl, new HttpGet(destUrl), timeout, true, false);
		
		if (ReaderSettings.debugMode) {
			t2 = TimeUtils.currentTimeMillis();
			DebugUtils.Logger.i(TAG, "connect url:" + destUrl + " cost:" + (t2 - t1));
		}
		
		if ((res != null) && (res.response != null)) {
			byte[] bytes = null;
			int statusCode = res.response.getStatusLine().getStatusCode();
			if (statusCode == HttpURLConnection.HTTP_OK) {
				HttpEntity entity = res.response.getEntity();
				long contentLen = entity.getContentLength();
				if (contentLen > 10485760L) { // 10M
					result.statusCode = 206;
					return result;
				}
				
				try {
					bytes = ContentReader.readBytes(entity);
					if (bytes.length > 10485760) { // 10M
						result.statusCode = 206;
						return result;
					}
				} catch (Exception e) {
					DebugUtils.Logger.e(TAG, e);
					result.statusCode = 205;
					return result;
				}
				
				if (ReaderSettings.debugMode) {
					long now = TimeUtils.currentTimeMillis();
					DebugUtils.Logger.i(TAG, "cal data:" + destUrl + " cost:" + (now - t2));
				}
				
				if ((bytes == null) || (bytes.length == 0)) {
					result.statusCode = 205;
				} else {
					String charset = null;
					if (TextUtils.isEmpty(charset)) {
						charset = detectCharset(bytes);
						
						if (ReaderSettings.debugMode) {
							long now = TimeUtils.currentTimeMillis();
							DebugUtils.Logger.i(TAG, "get data:" + destUrl + " cost:" + (now - t2));
						}
					}
					
					try {
						result.text = new String(bytes, charset);
					} catch (UnsupportedEncodingException e) {
						DebugUtils.Logger.e(TAG, e);
						result.text = new String(bytes);
					} finally {
						if (ReaderSettings.debugMode) {
							DebugUtils.Logger.i(TAG, "totol cost:" + (TimeUtils.currentTimeMillis() - t1) + ". charset" + charset);
						}
					}
				}
			} else {
				result.statusCode = 205;
			}
		} else {
			if (res != null) {
				result.statusCode = res.errorCode;
			} else {
				result.statusCode = 1;
			}
		}
		
		return result;
	}
	
	/**
	 * Returns the first candidate from CharsetDetector. It falls back to UTF-8 for empty input, a
	 * detector failure or no candidates. A first guess of Big5 is replaced by the second candidate
	 * if there is one, else by GB2312. For example, Big5 then GBK gives GBK, and Big5 alone gives
	 * GB2312.
	 */
	private static String detectCharset(byte[] bytes) {
		String charset = "UTF-8";
		
		if ((bytes == null) || (bytes.length == 0)) {
			return charset;
		}
		
		CharsetDetector detector = new CharsetDetector();
		String[] charsets = null;
		try {
			charsets = detector.detect(new ByteArrayInputStream(bytes));
		} catch (Exception e) {
			DebugUtils.Logger.e(TAG, e);
			return charset;
		}
		
		if ((charsets != null) && (charsets.length > 0)) {
			charset = charsets[0];
			if (charset.equals("Big5")) {
				if (charsets.length == 1) {
					charset = "GB2312";
				} else {
					charset = charsets[1];
				}
			}
		}
		
		return charset;
	}
}
