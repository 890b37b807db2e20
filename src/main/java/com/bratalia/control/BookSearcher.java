/*
 * Runs three kinds of network book search and returns results through callback interfaces.
 * searchNovel and searchChannel each start an AsyncTask that fetches JSON on a background thread,
 * turns it into a result object and calls the callback from onPostExecute. Starting a new search
 * of either kind cancels the unfinished task of that same kind. Both methods read and write the
 * same static lastKeyword, lastPageSize and lastSearchTime fields, so the repeat check in one is
 * affected by a call to the other. searchMetaAcrossSites instead starts one plain thread per book
 * against a search page and calls back once, from whichever thread finishes last.
 */
package com.bratalia.control;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.Html;
import android.text.TextUtils;

import com.bratalia.R;
import com.bratalia.ReaderApplication;
import com.bratalia.modal.Book;
import com.bratalia.modal.Book.BookAttribute;
import com.bratalia.modal.Book.BookMeta;
import com.bratalia.net.HttpUtils;
import com.bratalia.net.StringUtils;
import com.utils.AppUtils;
import com.utils.TimeUtils;
import com.utils.UrlSigner;
import com.utils.config.UrlConfigManager;
import com.utils.Logger;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.nodes.Document;

import qihoo.cn.searchtrans.SearchResultParser;
import qihoo.cn.searchtrans.SiteInfoResult;

/**
 * 搜索书籍
 * 主要封装搜索的逻辑，包含频道搜索
 */
public class BookSearcher {
	
	//实体类开始
	/**
	 * 搜索结果
	 */
	public static class NovelSearchResult {
		public List<Book.BookMeta> books = new ArrayList<Book.BookMeta>();
		/**
		 * Count taken from the server's total field; it can exceed books.size() because entries
		 * lacking an id or name are dropped while parsing.
		 */
		public int total = 0;

		/**
		 * 频道消息
		 */
		public BookshelfController.BookshelfItem channelInfo = null;
		/**
		 * True only when the bookshelf lookup returned more than one item; channelInfo then holds
		 * the first of them.
		 */
		public boolean hasChannel = false;

		/**
		 * 阅文信息
		 */
		public YuewenInfo yuewenInfo = null;

		public static class YuewenInfo {
			public String yuewenId;
			public String name;
			public String author;

			/**
			 * Copies only id, name and author into a new BookMeta; every other field keeps
			 * BookMeta's defaults.
			 */
			public Book.BookMeta toBookMeta() {
				Book.BookMeta meta = new Book.BookMeta();
				meta.id = yuewenId;
				meta.name = name;
				meta.author = author;
				return meta;
			}

			/**
			 * Needs a non-empty id and name, while author may be empty; fetchNovelResults attaches
			 * the info only when this passes.
			 */
			public boolean isValid() {
				return !TextUtils.isEmpty(yuewenId) && !TextUtils.isEmpty(name);
			}
		}
	}

	/**
	 * 频道结果
	 */
	public static class ChannelSearchResult {
		/**
		 * json中的书籍总数
		 */
		public int total = 0;

		/**
		 * 书籍频道信息
		 */
		public List<Book.BookAttribute> books = new ArrayList<Book.BookAttribute>();

		public HashMap<String, Intent> intents = null;
	}
	
	/**
	 * 多源搜索的结果
	 * books  搜索到的小说基本信息
	 * siteResults 搜索到的各个小说的信息与对应的源
	 */
	public static class MetaSearchResult {
		public List<Book.BookMeta> books = new ArrayList<Book.BookMeta>();
		/**
		 * One list per book whose search succeeded, collected in ascending input index, so it
		 * follows the same order as books.
		 */
		public List<ArrayList<SiteInfoResult>> siteResults = new ArrayList<ArrayList<SiteInfoResult>>();
	}
	//实体类结束
	
	//回调接口开始
	/**
	 * 线上小说搜索回调
	 *
	 */
	public static interface NovelSearchCallback {
		/**
		 * 搜索回调
		 * 总数量可能为0， 但频道不为0
		 * @param channelInfo 频道信息
		 * @param hasChannel 是否有频道
		 * @param books 书籍信息
		 * @param total 总数量
		 * @param yuewenInfo 阅文信息
		 * @param errorMessage 错误信息
		 */
		public void onResult(BookshelfController.BookshelfItem channelInfo, boolean hasChannel,
							 List<Book.BookMeta> books, int total, NovelSearchResult.YuewenInfo yuewenInfo, String errorMessage);
		/**
		 * 搜索错误
		 * @param errorMessage 错误信息
		 */
		public void onError(String errorMessage);
	}

	/**
	 * 全本频道回调接口
	 */
	public static interface ChannelSearchCallback {
		/**
		 * 搜索回调
		 * @param books 书籍信息
		 * @param total json中结果的总条数
		 * @param errorMessage 错误信息
		 */
		public void onResult(List<Book.BookAttribute> books, int total, String errorMessage);
		/**
		 * 搜索错误
		 * @param errorMessage 错误信息
		 */
		public void onError(String errorMessage);
	}
	
	/**
	 * 多源搜索回调接口
	 *
	 */
	public static interface MetaSearchCallback {
		/**
		 * 搜索回调
		 * @param result 结果
		 */
		public void  onResult(MetaSearchResult result);
		
		/**
		 * 搜索错误
		 * @param errorMessage 错误信息
		 */
		public void onError(String errorMessage);	
	}
	//回调接口结束
	
	/**
	 * 日志TAG
	 */
	private static String TAG = "BookSearcher";
	
	/**
	 * 最后搜索时间（秒），用于防止3秒内重复搜索
	 */
	private static int lastSearchTime = 0;
	
	/**
	 * Keyword of the last searchNovel or searchChannel call, compared with the next call for the
	 * 3-second repeat check.
	 */
	private static String lastKeyword = "";
	
	/**
	 * 最后搜索的类型
	 */
	private static int lastPageSize = 0;
	
	/**
	 * 搜索任务
	 */
	private static NovelSearchTask currentNovelTask = null;
	
	/**
	 * Counterpart of currentNovelTask for channel searches; each is replaced and cancelled
	 * independently of the other.
	 */
	private static ChannelSearchTask currentChannelTask = null;

	/**
	 * 多源搜索，每本书在单独的线程中搜索，全部完成后回调
	 * @param activity 调用的页面
	 * @param books 要搜索的书籍
	 * @param taskCallback 回调
	 */
	public static void searchMetaAcrossSites(final Activity activity, final List<BookMeta> books, final MetaSearchCallback taskCallback) {
		// Counts finished workers, whether they succeeded or failed; the worker that brings it to
		// books.size() builds and delivers the result. With an empty list no thread starts and
		// neither callback is called.
		final AtomicInteger count = new AtomicInteger(0);
		//请求失败的列表
		final List<Integer> failList = Collections.synchronizedList(new ArrayList<Integer>());
		//请求成功的结果列表
		final Map<Integer, ArrayList<SiteInfoResult>> siteMap = Collections.synchronizedMap(new HashMap<Integer, ArrayList<SiteInfoResult>>(books.size()));
		final Document docs[] = new Document[books.size()];

		// Names already searched; every worker thread reads and adds to it, hence the synchronized
		// block below.
		final HashSet<String> searchedKeys = new HashSet<String>();

		for (int index = 0; index < books.size(); index++) {
			final int position = index;
			Thread thread = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						BookMeta meta = books.get(position);

						// Default query is the name plus a fixed suffix. Example: two books both
						// named A, by X and Y; a thread at a non-zero position that finds A
						// already recorded searches "A Y" instead.
						String key = meta.name + " 小说";
						// 同名书籍再次搜索时带上作者
						synchronized (searchedKeys) {
							if (position > 0 && searchedKeys.contains(meta.name)) {
								key = meta.name + " " + meta.author;
							}
							searchedKeys.add(meta.name);
						}

						Logger.info(TAG, "start search key:" + key);
						// A null page, an empty or null parse, and any exception all mark this
						// index as failed.
						String content = HttpUtils.fetchTextQuietly(
								String.format(SearchResultParser.searchUrlFormat, URLEncoder.encode(key, "utf-8")));
						if (content != null) {
							ArrayList<SiteInfoResult> siteInfos = SearchResultParser.getInstance()
									.parseHtml(content);
							if (siteInfos != null && !siteInfos.isEmpty()) {
								siteMap.put(position, siteInfos);
							} else {
								failList.add(position);
							}
						} else {
							failList.add(position);
						}
					} catch (Exception e) {
						e.printStackTrace();
						failList.add(position);
					}
					// 所有搜索完成后汇总结果
					if (count.incrementAndGet() == books.size()) {
						// Walks indices in ascending order so the successful site lists follow the
						// same order as results, which keeps the input order minus the failed
						// books.
						List<ArrayList<SiteInfoResult>> siteResults = new ArrayList<ArrayList<SiteInfoResult>>();
						for (int i = 0; i < books.size(); i++) {
							if (siteMap.get(i) != null) {
								siteResults.add(siteMap.get(i));
							}
						}
						List<BookMeta> results = new ArrayList<BookMeta>();
						results.addAll(books);
						for (int i = 0; i < failList.size(); i++) {
							// Removes by object rather than by index, since each removal shifts
							// the positions in results.
							results.remove(books.get(failList.get(i).intValue()));
						}
						// Needs at least one successful book, otherwise onError gets "net err".
						// Either callback runs on this worker thread, not the main thread.
						if (results.size() > 0) {
							MetaSearchResult result = new MetaSearchResult();
							result.books = results;
							result.siteResults = siteResults;
							taskCallback.onResult(result);
						} else {
							taskCallback.onError("net err");
						}
					}
				}
			});
			thread.start();
		}
	}

	/**
	 * 搜索在线小说
	 * @param key 关键字
	 * @param callback 回调
	 * @param page 页码 <b>从0开始</b>
	 * @param pageSize 每页大小
	 * @param type 0:按书名 1:按作者 2:按标签
	 */
	public static AsyncTask searchNovel(String key, NovelSearchCallback callback, int page, int pageSize, int type) {
		// Repeat check example: same key and type at second 100 and again at 102 on page 0 gives
		// 102 - 100 = 2 < 3, so onError reports the repeat. A page other than 0 is never treated
		// as a repeat.
		final int time = TimeUtils.currentSeconds();
		if (key.equals(lastKeyword) &&
				type == lastPageSize && TimeUtils.currentSeconds() - lastSearchTime < 3 && page == 0) {
			callback.onError(ReaderApplication.getAppContext().getString(R.string.search_repeat_err));
		}
		// Stored whether or not the repeat was reported, so each call restarts the 3-second
		// window; lastPageSize holds the search type.
		lastSearchTime = time;
		lastKeyword = key;
		lastPageSize = type;
		
		//取消未完成的任务
		if (!AppUtils.isTaskFinished(currentNovelTask)) {
			// The cancelled task's own onCancelled then reports "cancelled" to the callback it was
			// created with.
			currentNovelTask.cancel(true);
		}
		currentNovelTask = new NovelSearchTask(callback, type, key, page, pageSize);
		// execute runs doInBackground on a background thread and onPostExecute on the main thread,
		// so this method is expected to be called from the main thread.
		currentNovelTask.execute();
		return currentNovelTask;
	}
	
	/**
	 * 搜索频道小说
	 * @param key 关键字
	 * @param callback 回调
	 * @param page 页码 <b>从0开始</b>
	 * @param pageSize 每页大小
	 * @param type 搜索类型
	 */
	public static AsyncTask searchChannel(String key, ChannelSearchCallback callback, int page, int pageSize, int type) {
		final int time = TimeUtils.currentSeconds();
		// Same static fields as searchNovel, so a channel search right after a novel search with
		// the same key and type also counts as a repeat.
		if (key.equals(lastKeyword) &&
				type == lastPageSize && TimeUtils.currentSeconds() - lastSearchTime < 3 && page == 0) {
			callback.onError(ReaderApplication.getAppContext().getString(R.string.search_repeat_err));
		}
		lastSearchTime = time;
		lastKeyword = key;
		lastPageSize = type;
		
		//取消未完成的任务
		if (!AppUtils.isTaskFinished(currentChannelTask)) {
			currentChannelTask.cancel(true);
		}
		currentChannelTask = new ChannelSearchTask(callback, type, key, page, pageSize);
		currentChannelTask.execute();
		return currentChannelTask;
	}
	
	/**
	 * 频道搜索任务
	 */
	private static class ChannelSearchTask extends AsyncTask<Object, Object, ChannelSearchResult> {
		
		private ChannelSearchCallback callback = null;
		private String errorMessage = null;
		private String keyword;
		private int page;
		private int pageSize;
		private int searchType;
		
		public ChannelSearchTask(ChannelSearchCallback callback, int type, String key, int page, int pageSize) {
			this.callback = callback;
			this.keyword = key;
			this.page = page;
			this.pageSize = pageSize;
			this.searchType = type;
		}
		
		/**
		 * 发起网络请求
		 */
		protected ChannelSearchResult fetchChannelResults(Object... strings) {
			// Returned even on failure: a fetch error yields an empty result with no errorMessage,
			// while a bad status or a parse error sets errorMessage.
			ChannelSearchResult searchResult = new ChannelSearchResult();

			int time = TimeUtils.currentSeconds();
			String text = "";
			try {
				String encodedKey = URLEncoder.encode(keyword, "utf-8");
				// The key, page and size appear both as query parameters and inside __key, and the
				// whole URL is signed afterwards, so any parameter must be added before sign is
				// called.
				String url = "http://api.xiaoshuo1-sm.com/sc/1/channel/channel/"
                    + "?format=json&q="
					+ encodedKey + "&page=" + page + "&size=" + pageSize
					+ "&__key=" + encodedKey + "-" + page + "-" + pageSize
					+ "&__t=" + time + "&_=" + time + 1;
				url = UrlSigner.sign(url);
				text = HttpUtils.fetchText(url);
				if (text == null) {
					return searchResult;
				}
			} catch (Exception e) {
				Logger.info(TAG, e.toString());
				return searchResult;
			}
			try {
				//处理json内容
				JSONObject json = new JSONObject(text);
				// Only status 1 counts as success; any other value leaves books empty and sets the
				// server error message.
				if (json.getInt("status") != 1) {
					Logger.info(TAG, "get fail:" + strings[0]);
					errorMessage = ReaderApplication.getAppContext().getString(R.string.server_error);
				} else {
					JSONObject info = json.getJSONObject("info");
					// total is read from the info object and kept even when the list turns out to
					// be empty.
					searchResult.total = info.getInt("total");
					
					JSONArray items = json.getJSONArray("list");
					
					if (items.length() == 0) {
						//无结果
						return searchResult;
					}
					
					for (int i = 0; i < items.length(); i++) {
						JSONObject item = items.getJSONObject(i);
						BookAttribute book = new BookAttribute();
						book.id = item.optString("id");
						
						// Html.fromHtml strips any markup in the title, so the stored name is
						// plain text.
						book.name = Html.fromHtml(item.optString("title")).toString();
						book.author = item.optString("author", "");
						
						// Entries lacking an id or name are skipped, so books.size() can be
						// smaller than the list length.
						if (StringUtils.isEmpty(book.id) ||
								StringUtils.isEmpty(book.name)) {
							continue;
						}
						
						book.description = item.optString("description");
						book.cover = item.optString("icon");
						book.mark_score = item.optDouble("mark_score", 0.0);
						
						searchResult.books.add(book);
					}	
				}
			} catch (Exception e) {
				Logger.info(TAG, e.toString());
				errorMessage = ReaderApplication.getAppContext().getString(R.string.server_error);
			}
			return searchResult;
		}
		
		@Override
		protected ChannelSearchResult doInBackground(Object... params) {
			return fetchChannelResults(params);
		}

		@Override
		protected void onPostExecute(ChannelSearchResult result) {
			deliverResult(result);
		}

		/**
		 * 处理搜索结果
		 * @param result 搜索结果
		 */
		protected void deliverResult(ChannelSearchResult result) {
			// fetchChannelResults never returns null and books is never reassigned, so this branch
			// is the one taken, with errorMessage non-null when the server or parsing failed.
			if (result != null && result.books != null) {
				// 分发结果，这里有可能出现0结果，内部接口需要处理
				callback.onResult(result.books, result.total, errorMessage);
			} else if (!StringUtils.isEmpty(errorMessage)) {
				callback.onError(errorMessage);
			} else {
				//网络错误
				callback.onError("net");
			}
		}
		
		//处理消息取消
		@Override
		protected void onCancelled() {
			// Called instead of onPostExecute when the task was cancelled, for example by a newer
			// searchChannel call.
			callback.onError("cancelled");
		}
	};
	
	/**
	 * 全网搜索任务
	 */
	private static class NovelSearchTask extends AsyncTask<Object, Object, NovelSearchResult> {
		private NovelSearchCallback callback = null;
		private String errorMessage = null;
		private String keyword;
		private int page;
		private int pageSize;
		private int searchType;
		
		public NovelSearchTask(NovelSearchCallback callback, int type, String key, int page, int pageSize) {
			this.callback = callback;
			this.keyword = key;
			this.page = page;
			this.pageSize = pageSize;
			this.searchType = type;
		}
		
		/**
		 * 发起请求
		 */
		protected NovelSearchResult fetchNovelResults(Object... strings) {
			NovelSearchResult searchResult = new NovelSearchResult();
			// Bookshelf items are looked up only for the first page of a name search.
			if (page == 0 && searchType == 0) {
				//只有第一页才搜索频道
				List<BookshelfController.BookshelfItem> channels = BookshelfController.getInstance().searchBooks(keyword, 0L, 2L, ConfigManager.isSecretHidden());
				if (channels != null && channels.size() != 0) {
					searchResult.channelInfo = channels.get(0);
					searchResult.hasChannel = channels.size() != 1;
				}
			}

			String text = "";
			try {
				String url = "";
				String encodedKey = URLEncoder.encode(keyword, "utf-8");
				// The type selects the field prefix of the query; any type other than 0, 1 or 2
				// leaves url empty.
				switch (searchType) {
					case 0:
						url = UrlConfigManager.getInstance().formatSignedUrl(
								"NOVEL_SEARCH_URL", "name:" + encodedKey, page, pageSize);
						break;
					case 1:
						url = UrlConfigManager.getInstance().formatSignedUrl(
								"NOVEL_SEARCH_URL", "author:" + encodedKey, page, pageSize);
						break;
					case 2:
						url = UrlConfigManager.getInstance().formatSignedUrl(
								"NOVEL_SEARCH_URL", "tags:" + encodedKey, page, pageSize);
						break;
				}

				text = HttpUtils.fetchText(url);
				if (text == null) {
					return searchResult;
				}
			} catch (Exception e) {
				Logger.info(TAG, e.toString());
				return searchResult;
			}

			try {
				//处理json内容
				JSONObject json = new JSONObject(text);
				// Success here means errno 0, unlike the channel API, which uses status 1.
				if (json.getInt("errno") != 0) {
					Logger.info(TAG, "get fail:" + strings[0]);
					errorMessage = ReaderApplication.getAppContext().getString(R.string.server_error);
				} else {
					searchResult.total = json.getInt("total");
					
					// Yuewen data is attached only when both keys exist and isValid passes, so a
					// blank id or name drops it.
					if (json.has("yuewen") &&
							json.has("yw_name")) {
						// 有阅文信息
						NovelSearchResult.YuewenInfo info = new NovelSearchResult.YuewenInfo();
						info.yuewenId = json.optString("yuewen");
						info.name = json.optString("yw_name");
						info.author = json.optString("yw_author");
						if (info.isValid()) {
							searchResult.yuewenInfo = info;
						}
					}

					JSONArray items = json.getJSONArray("data");

					// Either way the result goes back with total, yuewenInfo and any channel
					// already set; with a channel present, the loop simply adds nothing.
					if (items.length() == 0 &&
							!searchResult.hasChannel) {
						//无结果
						return searchResult;
					}

					for (int i = 0; i < items.length(); i++) {
						JSONObject item = items.getJSONObject(i);
						BookMeta book = new BookMeta();
						book.id = item.optString("id");

						book.name = Html.fromHtml(item.optString("name")).toString();
						book.author = item.optString("author", "");

						if (StringUtils.isEmpty(book.id) ||
								StringUtils.isEmpty(book.name)) {
							continue;
						}

						book.description = item.optString("desc");
						book.classify = item.optString("classify");
						book.cover = item.optString("cover");
						book.lastChapter = item.optString("newest_title", "");
						book.status = item.optInt("status", 0);
						book.chn = item.optInt("nch", 0);
						searchResult.books.add(book);
					}
				}
			} catch (Exception e) {
				Logger.info(TAG, e.toString());
				errorMessage = ReaderApplication.getAppContext().getString(R.string.server_error);
			}

			return searchResult;
		}
		
		@Override
		protected NovelSearchResult doInBackground(Object... params) {
			return fetchNovelResults(params);
		}
		
		@Override
		protected void onPostExecute(NovelSearchResult result) {
			deliverResult(result);
		}
		
		/**
		 * 处理搜索结果
		 * @param result 搜索结果
		 */
		protected void deliverResult(NovelSearchResult result) {
			// The result is never null here and books starts non-null, so onResult is called even
			// when errorMessage was set; callers must check errorMessage and a zero total
			// themselves.
			if (result != null && 
					(result.channelInfo != null || result.books != null)) {
				// 分发结果，这里有可能出现0结果，内部接口需要处理
				callback.onResult(result.channelInfo, result.hasChannel, result.books, result.total, result.yuewenInfo,errorMessage);
			} else if (!StringUtils.isEmpty(errorMessage)) {
				callback.onError(errorMessage);
			} else {
				//网络错误
				callback.onError("net");
			}
		}
		
		//处理消息取消
		@Override
		protected void onCancelled() {
			callback.onError("cancelled");
		}
	};
}
