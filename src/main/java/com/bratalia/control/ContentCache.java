/*
 * Fetches text from a URL on an AsyncTask that the caller can cancel, keeping results in a
 * size-limited memory cache keyed by the URL without its "&encode_id" part. The callback's convert
 * runs on the background thread, and its result then goes to onSuccess or onError on the main
 * thread.
 */
package com.bratalia.control;

import android.os.AsyncTask;

import com.bratalia.modal.CacheNode;
import com.bratalia.net.HttpUtils;
import com.utils.DebugUtils;
import com.utils.cache.SizedCache;

/**
 * 在线内存缓存 以及 异步加载(方便取消)
 */
public class ContentCache {
	private static ContentCache instance;
	private static final String logTag = ContentCache.class.getName();
	/**
	 * A node's size is the length of its text data.
	 */
	private SizedCache<String,CacheNode> memoryCache = new SizedCache<String,CacheNode>(20, 1){
		@Override
		protected int sizeOf(CacheNode node) {
			return node.data.length();
		}
	};

	private ContentCache() {
	}

	public static ContentCache getInstance() {
		if (instance == null){
			instance = new ContentCache();
		}
		return instance;
	}

	/**
	 * Cuts everything from "&encode_id" onward, e.g. "a?x=1&encode_id=7" becomes "a?x=1"; a match
	 * at index 0, or no match, leaves the url unchanged.
	 */
	private String stripEncodeId(String url) {
	    int start = url.indexOf("&encode_id");
	    if (start > 0) {
	        return url.substring(0, start);
        } else {
            return url;
        }
    }

	public void remove(String key) {
		if(memoryCache != null) {
			memoryCache.remove(stripEncodeId(key));
		}
	}

	public <E> AsyncTask asyncGet(final String url, final LoadCallback<E> callback, int expire) {
		DebugUtils.Logger.verbose(logTag, "asyncGet: " + url);
		// Zero means the default of 86400 seconds, one day.
		final int expireSeconds = expire == 0 ? 86400 : expire;
		AsyncTask<String,Object,E> task = new AsyncTask<String,Object,E>(){
			protected String errorType = "unknown";
			@Override
			protected E doInBackground(String... params) {
				return fetch(params);
			}

			protected E fetch(String... args) {
				String url = args[0];
				String content = null;
				try {
					CacheNode node = memoryCache.get(stripEncodeId(url));
					// Fetches when the node is missing or older than expireSeconds; the request
					// uses the full url, including encode_id.
					if (node == null || node.isExpired(expireSeconds)){
						content = HttpUtils.fetchTextQuietly(url);
						if (content == null) {
							// 返回到callback.onError
							errorType = "neterr";
							return callback.convert(null);
						} else {
							memoryCache.put(stripEncodeId(url), new CacheNode(content));
						}
					} else {
						content = node.data;
					}
				} catch (Exception e) {
					// If the exception comes before content is set, convert receives null.
					errorType = "servererr";
				}

				DebugUtils.Logger.verbose(logTag, "asyncGet net finish");
				// end download, convert to E
				return callback.convert(content);
			}

			@Override
			protected void onPostExecute(E result) {
				// Any null from convert is reported as an error, with errorType "unknown" when no
				// failure set it.
				if (result == null){
					callback.onError(errorType);
				} else {
					callback.onSuccess(result);
				}
			}
		};
		task.execute(url);
		return task;
	}

	public static interface LoadCallback<E> {
		void onSuccess(E content);
		void onError(String errorType);
		E convert(String result);
	}

	/**
	 * Adapts LoadCallback for plain text: convert returns the string unchanged and onSuccess casts
	 * it back to String.
	 */
	public static abstract class StringLoadCallback implements ContentCache.LoadCallback{
		@Override
		public void onSuccess(Object content){
			onSuccess((String)content);
		}

		@Override
		public Object convert(String result){
			return identity(result);
		}
		public final String identity(String data){
			return data;
		}

		public abstract void onSuccess(String content);
	}
}
