/*
 * Wraps Apache HttpClient for GET and POST calls, and every execute path ends in executeFull.
 * executeFull builds a new DefaultHttpClient per call, sets the user agent, timeouts, retries and
 * optional gzip handling, and records each attempt with Statistic. The fetch and post helpers turn
 * a missing or non-200 response into an exception and rethrow checked exceptions unchecked.
 * executeWithAgent and executeResult instead return a RequestResult carrying an error code.
 * fetchText, fetchBytes and fetchWithCookie use a 5 s read timeout.
 */
package com.bratalia.net;

import com.bratalia.modal.Statistic;
import com.utils.DebugUtils;
import com.utils.NetworkUtils;
import com.utils.config.ReaderSettings;
import com.utils.net.encoding.ContentReader;
import com.utils.net.encoding.GzipDecodingEntity;
import com.utils.net.encoding.RetryHandler;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HttpContext;
import org.json.JSONObject;

public class HttpUtils {
	public static final okhttp3.MediaType JSON_MEDIA_TYPE = 
			okhttp3.MediaType.parse("application/json; charset=utf-8");
	
	/**
	 * response is set only for a 200 reply. errorCode stays 0 unless executeFull took an early
	 * exit or caught an exception.
	 */
	public static class RequestResult {
		HttpResponse response = null;
		int errorCode = 0;
	}
	
	public static String fetchText(String url) {
		return fetchTextWithOptions(url, true, 5000);
	}
	
	/**
	 * Any exception, including those rethrown by fetchTextWithOptions, is swallowed and yields
	 * null.
	 */
	public static String fetchTextQuietly(String url) {
		String ret = null;
		try {
			ret = fetchTextWithOptions(url, true, 5000);
		} catch (Exception e) {
			
		}
		
		return ret;
	}
	
	public static String fetchTextWithOptions(String url, boolean useGzip, int timeout) {
		try {
			String content = "";
			HttpGet request = new HttpGet(url);
			HttpResponse response = executeForResponse(url, request, timeout, useGzip);
			// executeForResponse returns null for non-200 replies as well as for failures.
			if (null == response) {
				throw new Exception("get http response error");
			}
			if (response.getStatusLine().getStatusCode() != 200) {
				throw new Exception( response.getStatusLine().toString());
			}
			
			content = ContentReader.readString(response.getEntity());
			logRequestEnd();
			return content;
		} catch (Exception e) {
			// throwUnchecked throws e itself, so callers get the original exception type even when
			// it is checked. The outer throw is never reached but lets the method end without a
			// return.
			throw HttpUtils.<RuntimeException>throwUnchecked(e);
		}
	}
	
	public static byte[] fetchBytes(String url) {
		try {
			byte[] content = null;
			HttpGet request = new HttpGet(url);
			HttpResponse response = executeForResponse(url, request, 5000, false);
			
			if (null == response) {
				throw new Exception("get http response error");
			}
			if (response.getStatusLine().getStatusCode() != 200) {
				throw new Exception( response.getStatusLine().toString());
			}
			content = ContentReader.readBytes(response.getEntity());
			logRequestEnd();
			return content;
		} catch (Exception e) {
			throw HttpUtils.<RuntimeException>throwUnchecked(e);
		}
	}
	
	/**
	 * cooike is sent as the raw Cookie header when not null; gzip is requested and the timeout is
	 * 5 s.
	 */
	public static HttpResponse fetchWithCookie(String url, String cooike) {
		HttpGet request = new HttpGet(url);
		if (cooike != null) {
			request.setHeader("Cookie", cooike);
		}
		return executeForResponse(url, request, 5000, true);
	}
	
	public static HttpResponse executeRequest(String url, HttpUriRequest request, int timeout) {
		return executeForResponse(url, request, timeout, true);
	}
	
	/**
	 * Returns null on any failure or non-200 reply; the error code is dropped.
	 */
	public static HttpResponse executeForResponse(String url, HttpUriRequest request, int timeout, boolean useGzip) {
		HttpResponse res = null;
		RequestResult result = null;
		result = executeResult(url, request, timeout, useGzip);
		res = result.response;

		return res;
	}
	
	public static RequestResult executeResult(String url, HttpUriRequest request, int timeout, boolean useGzip) {
		return executeCustom(url, request, timeout, 5000, 3, useGzip);
	}
	
	/**
	 * Unlike executeResult, this lets the caller choose the mobile user agent.
	 */
	public static RequestResult executeWithAgent(String url, HttpUriRequest request, int timeout, boolean useGzip, boolean useMobileAgent) {
		return executeFull(url, request, timeout, 5000, 3, useGzip, useMobileAgent);
	}
	
	public static RequestResult executeCustom(String url, HttpUriRequest request, int timeout, 
			int connectionTimeout, int retryTimes, boolean useGzip) {
		return executeFull(url, request, timeout, 5000, 3, useGzip, false);
	}
	
	/**
	 * Runs one request and never returns null. Early exits record the attempt with a null response
	 * and are checked in this order: night mode gives 203, no network gives 204, and otherwise a
	 * null or empty url gives 302. For example, an empty url while offline gives 204. A 200 reply
	 * is stored in response; any other status leaves response null and errorCode 0.
	 * HttpHostConnectException gives 201, and any other Throwable gives 205.
	 */
	public static RequestResult executeFull(String url, HttpUriRequest request, int timeout, 
			int connectionTimeout, int retryTimes, boolean useGzip, boolean useMobileAgent) {
		RequestResult result = new RequestResult();
		DebugUtils.Logger.d("http utils", "request:" + url + ". thread id: " + Thread.currentThread().getId());
		
		if ((url == null) || url.isEmpty() || ReaderSettings.nightModeEnabled
				|| !NetworkUtils.isNetworkAvailable()) {
			Statistic.getInstance().recordRequest(url, null);
			
			if (ReaderSettings.nightModeEnabled) {
				result.errorCode = 203;
			} else if(!NetworkUtils.isNetworkAvailable()) {
				result.errorCode = 204;
			} else {
				result.errorCode = 302;
			}
			
			return result;
		}
		
		HttpResponse response = null;
		try {
			// A fresh client per call, so the interceptors and retry handler added below apply
			// only to this request.
			DefaultHttpClient client = new DefaultHttpClient();
			
			HttpParams params = client.getParams();
			if (useMobileAgent) {
				// useMobileAgent selects an iPhone Safari agent string; otherwise the short
				// desktop value below is sent.
				params.setParameter("http.useragent", 
						"Mozilla/5.0 (iPhone; CPU iPhone OS 9_1 like Mac OS X) AppleWebKit/601.1.46 (KHTML, like Gecko) Version/9.0 Mobile/13B137 Safari/601.1");
			} else {
				params.setParameter("http.useragent", "Chrome;");
			}
			// connectionTimeout bounds opening the connection and timeout bounds waiting for data
			// on the socket, both in milliseconds.
			HttpConnectionParams.setConnectionTimeout(params, connectionTimeout);
			HttpConnectionParams.setSoTimeout(params, timeout);
			
			// With retryTimes 0 or less, no RetryHandler is installed and the client's default
			// retry behaviour applies.
			if (retryTimes > 0) {
				client.setHttpRequestRetryHandler(new RetryHandler(retryTimes));
			}
			
			if (useGzip) {
				client.addRequestInterceptor(new HttpRequestInterceptor() {
					public void process(final HttpRequest request, final HttpContext context) {
						// An Accept-Encoding the caller already set is kept unchanged.
						if (!request.containsHeader("Accept-Encoding")) {
							request.addHeader("Accept-Encoding", "gzip");
						}
					}
				});
				// A response whose Content-Encoding lists gzip, in any letter case, has its entity
				// wrapped in GzipDecodingEntity. Responses with no entity, no encoding header or
				// another encoding pass through unchanged.
				client.addResponseInterceptor(new HttpResponseInterceptor() {
					public void process(final HttpResponse response, final HttpContext context) {
						HttpEntity entity = response.getEntity();
						if (entity == null) {
							return;
						}
						
						Header contentEncoding = entity.getContentEncoding();
						if (contentEncoding == null) {
							return;
						}
						
						HeaderElement[] codecs = contentEncoding.getElements();
						for (HeaderElement codec : codecs) {
							if (codec.getName().equalsIgnoreCase("gzip")) {
								response.setEntity(new GzipDecodingEntity(response.getEntity()));
								return;
							}
						}
						return;
					}
				});
			}
			
			// The response is handed back unread, so its entity is read later by the caller.
			response = client.execute(request);
			int statusCode = response.getStatusLine().getStatusCode();
			
			if (statusCode == HttpURLConnection.HTTP_OK) {
				result.response = response;
			} else {
				if (ReaderSettings.debugMode) {
					DebugUtils.Logger.i("http utils", "getResponse Fail statusCode:" + statusCode + "," +
							"statusLine:" + response.getStatusLine().toString());
				}
			}
		} catch (Throwable e) {
			DebugUtils.Logger.e("http utils", e);
			if (e instanceof HttpHostConnectException) {
				result.errorCode = 201;
			} else {
				result.errorCode = 205;
			}
		} finally {
			// Runs on success and failure alike; response is still null when execute threw.
			Statistic.getInstance().recordRequest(url, response);
		}
		
		return result;
	}
	
	/**
	 * Encodes each map entry as a UTF-8 form field, in the map's iteration order, and posts it
	 * through postEntity. A null map throws NullPointerException, which is rethrown unchanged.
	 */
	public static String postForm(String url, Map<String, String> params, int timeoutMs) {
		try {
			String output = "";
			List<NameValuePair> nvps = new ArrayList<NameValuePair>();
			Iterator<Entry<String, String>> it = params.entrySet().iterator();
			while (it.hasNext()) {
				Entry<String, String> entry = it.next();
				nvps.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
			}
			
			HttpEntity entity = new UrlEncodedFormEntity(nvps, "UTF-8");
			output = postEntity(url, entity, timeoutMs);
			
			return output;
		} catch (Exception e) {
			throw HttpUtils.<RuntimeException>throwUnchecked(e);
		}
	}
	
	/**
	 * Sends jsonObject.toString() as a UTF-8 body with Content-Type application/json.
	 */
	public static String postJson(String url, JSONObject jsonObject, int timeout) {
		try {
			String output = "";
			StringEntity entity = new StringEntity(jsonObject.toString(), "UTF-8");
			entity.setContentType("application/json");
			
			HttpPost httpPost = new HttpPost(url);
			httpPost.setEntity(entity);

			output = postText(url, httpPost, timeout);
			return output;
		} catch (Exception e) {
			throw HttpUtils.<RuntimeException>throwUnchecked(e);
		}
	}
	
	public static String postEntity(String url, HttpEntity entity, int timeoutMs) {
		DebugUtils.Logger.d("http utils", "post:" + url + ". thread id: " + Thread.currentThread().getId());
		
		String output = "";
		HttpPost httpPost = new HttpPost(url);
		httpPost.setEntity(entity);
		
		output = postText(url, httpPost, timeoutMs);
		return output;
	}
	
	/**
	 * Executes with gzip requested and returns the body as a string, throwing on a null or non-200
	 * response. closeQuietly(null) only logs the end of the request and runs before the body is
	 * read.
	 */
	public static String postText(String url, HttpUriRequest httpPost, int timeoutMs) {
		try {
			String output = "";
			HttpResponse response = executeRequest(url, httpPost, timeoutMs);
			if (null == response) {
				closeQuietly(null);
				throw new Exception("response is null");
			}
			if (response.getStatusLine().getStatusCode() != 200) {
				closeQuietly(null);
				throw new Exception( response.getStatusLine().toString());
			}
			
			DebugUtils.Logger.d("http utils", "post success:" + url + ". thread id: " + Thread.currentThread().getId());
			closeQuietly(null);
			output = ContentReader.readString(response.getEntity());
			
			return output;
		} catch (Exception e) {
			throw HttpUtils.<RuntimeException>throwUnchecked(e);
		}
	}
	
	/**
	 * Same flow as postText, but posts raw bytes and returns the raw reply body.
	 */
	public static byte[] postBytes(String url, byte[] bytes, int timeoutMs) {
		try {
			byte[] output = null;
			DebugUtils.Logger.d("http utils", "post:" + url + ". thread id: " + Thread.currentThread().getId());
			HttpPost httpPost = new HttpPost(url);
			httpPost.setEntity(new ByteArrayEntity(bytes));
			
			HttpResponse response = executeRequest(url, httpPost, timeoutMs);
			if (null == response) {
				closeQuietly(null);
				throw new Exception("response is null");
			}
			if (response.getStatusLine().getStatusCode() != 200) {
				closeQuietly(null);
				throw new Exception( response.getStatusLine().toString());
			}
			
			DebugUtils.Logger.d("http utils", "post success:" + url + ". thread id: " + Thread.currentThread().getId());
			closeQuietly(null);
			output = ContentReader.readBytes(response.getEntity());
			
			return output;
		} catch (Exception e) {
			throw HttpUtils.<RuntimeException>throwUnchecked(e);
		}
	}
	
	/**
	 * Closes the stream if one is given, printing rather than throwing any IOException. It logs
	 * the end of the request in every case, including null.
	 */
	public static void closeQuietly(InputStream is) {
		if (is != null) {
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		logRequestEnd();
	}
	
	private static void logRequestEnd() {
		DebugUtils.Logger.d("http utils", "request end:" + Thread.currentThread().getId());
	}
	
	// Rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException throwUnchecked(Throwable thrown) throws T {
		throw (T) thrown;
	}

}
