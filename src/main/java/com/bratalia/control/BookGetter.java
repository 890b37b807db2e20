/*
 * Loads book metadata, chapter lists and chapter text by combining a local BookCache with HTTP
 * requests, returning results either directly or through AsyncTask objects whose callbacks fire
 * after the background work. One lazily created instance owns the cache and a set of URLs in
 * flight. Each async loader reserves its URL in that set under its lock before fetching and
 * releases it afterwards, so a concurrent request for the same URL falls back or reports code 100
 * instead of downloading twice. BookInfoTask supplies a cache-then-network flow that
 * ChapterContentTask and several anonymous tasks override. The source-catalog path resolves a list
 * URL, downloads the raw catalog, rewrites it into the server's JSON shape and merges it into the
 * stored book info.
 */
package com.bratalia.control;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.bratalia.database.BookCache;
import com.bratalia.modal.Book;
import com.bratalia.modal.Book.BookInfo;
import com.bratalia.modal.Book.BookInterface;
import com.bratalia.modal.Book.ChapterContent;
import com.bratalia.modal.Book.ChapterList;
import com.bratalia.modal.Book.ChapterMeta;
import com.bratalia.modal.DBBookMeta;
import com.bratalia.modal.DBReadRecord;
import com.bratalia.net.ContentLoader;
import com.bratalia.net.HttpUtils;
import com.bratalia.net.StringUtils;
import com.utils.AppUtils;
import com.utils.CacheStore;
import com.utils.TimeUtils;
import com.utils.config.UrlConfigManager;
import com.utils.Logger;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;

import qihoo.cn.catalogtrans.CatalogTransManager;
import qihoo.cn.catalogtrans.CatalogTransResult;
import qihoo.cn.transrule.TransResult;
import qihoo.cn.transrule.TransRuleManager;

public class BookGetter
{
	/**
	 * onError gets a numeric code set by the task; codes set in this class include 1 for a failed
	 * fetch, 2 or 3 from server error fields, 4 for a parse failure, 5 for a callback or encoding
	 * failure, 7 for cancellation, 8, 100 for a duplicate request and 303 for an empty catalog.
	 * The boolean of onSuccess depends on the caller: BookInfoTask passes fromNetwork, while
	 * fetchBookInfoAsync passes fromLocal. The code passed to onSuccess can be non-zero.
	 */
	public static interface ResultCallback<T>
	{
		public abstract void onSuccess(T result, boolean fromNetwork, int errorCode);

		public abstract void onError(int errorCode);
	}

	/**
	 * Used only by asyncGetChapterText; onProgress receives the first progress value the task
	 * publishes.
	 */
	public static interface ChapterListCallback
	{
		public abstract void onSuccess(String content, boolean fromNetwork, boolean fromLocal);

		public abstract void onError(int errorCode);

		public abstract void onProgress(int progress);
	}

	/**
	 * Specialises BookInfoTask for chapter text: doInBackground bypasses the parent's generic flow
	 * and runs loadContent, which accepts a cache up to a year old. asyncGetChapterContent
	 * overrides readCachedContent to read the BookCache and transformContent to write to it. The
	 * base versions here return null, which forces a download, and pass content through unchanged.
	 */
	class ChapterContentTask extends BookInfoTask<ChapterContent>
	{

		public ChapterContentTask(ResultCallback<ChapterContent> callback, String url, int cacheExpireSeconds)
		{
			super(callback, url, ChapterContent.class.getName(), cacheExpireSeconds);
		}

		@Override
		protected ChapterContent doInBackground(Object... params)
		{
			return loadContent(params);
		}

		@Override
		protected ChapterContent loadCached()
		{
			return readCachedContent();
		}

		@Override
		protected ChapterContent transformResult(ChapterContent result)
		{
			return transformContent(result);
		}

		protected ChapterContent readCachedContent()
		{
			return null;
		}

		protected ChapterContent transformContent(ChapterContent content)
		{
			return content;
		}

		protected final ChapterContent loadContent(Object... params)
		{
			String chapterUrl = url;
			// The cache is refetched when it is missing, when isExpired(31,536,000) is true
			// (365*24*60*60), when it is empty, or when it has five characters or fewer. For
			// example, a cached body of "abc" counts as missing.
			ChapterContent content = readCachedContent();
			if (content == null || content.isExpired(365 * 24 * 60 * 60)
				|| StringUtils.isEmpty(content.mContent) || content.mContent.length() <= 5)
			{
				boolean isCall = false;
				// Reserves the URL in the shared set. If another task already holds it, this task
				// skips downloading and returns whatever cached content it read, with errorCode
				// left at 0. A null result therefore reaches onError with code 0.
				synchronized (loadingUrls)
				{
					if (loadingUrls.contains(url))
					{
						Logger.debug("BookGetter", "already call:" + url);
						isCall = true;
					}
					else
					{
						loadingUrls.add(url);
					}
				}

				if (!isCall)
				{
					ChapterContent newContent = downloadChapterContent(chapterUrl);
					if (newContent != null)
					{
						// Follows the parent's convention: fromNetwork becomes false once content
						// was downloaded and stays true when the cache was used. If the download
						// fails, content keeps the stale cached value, so an expired or short
						// cache is still delivered together with the error code.
						fromNetwork = false;
						content = newContent;
					}

					// Released only by the task that reserved it, so a duplicate caller never
					// frees the owner's reservation.
					synchronized (loadingUrls)
					{
						loadingUrls.remove(url);
					}
				}
			}
			else
			{
				Logger.error("BookGetter", "Hit chapter content cache, url=" + chapterUrl);
			}
			return content;
		}

		/**
		 * Expects a response shaped as {errno, data:{err_code, chapter:[...]}}. A non-zero or
		 * missing errno, or a missing data object, gives code 2. A non-zero data.err_code gives 2
		 * for values 14–18 and 3 otherwise. A null body gives 1, and any exception, such as an
		 * empty chapter array, gives 2. Only the first chapter entry is loaded and then passed
		 * through transformContent; its return value is ignored, so an override has to store or
		 * mutate the object in place.
		 */
		private ChapterContent downloadChapterContent(String chapterUrl)
		{
			ChapterContent content = null;

			Logger.error("BookGetter", "Downloading chapter content, url=" + chapterUrl);

			try
			{
				String data = HttpUtils.fetchTextQuietly(chapterUrl);
				if (data != null)
				{
					content = new ChapterContent();
					JSONObject json = new JSONObject(data);
					JSONObject jsonData = json.optJSONObject("data");
					int errno = json.optInt("errno", 1);
					if(errno != 0  || jsonData == null)
					{
						errorCode = 2;
						return null;
					}
					int err_code = jsonData.optInt("err_code");
					
					if(err_code != 0)
					{
						// For example, err_code 16 gives 2, while 13 or 19 give 3.
						if(err_code > 18 || err_code < 14)
						{
							errorCode = 3;
						}
						else
						{
							errorCode = 2;
						}
						
						return null;
					}
					JSONObject jsonInfo = jsonData.getJSONArray("chapter").getJSONObject(0);
					content.loadJson(jsonInfo);
					// 规则转换
					transformContent(content);
				}
				else
				{
					Logger.info("BookGetter", "get fail:" + chapterUrl);
					errorCode = 1;
				}
			}
			catch (Exception e)
			{
				Logger.info(getClass().getSimpleName(), e.toString());
				errorCode = 2;
				content = null;
			}

			return content;
		}

	}

	/**
	 * Generic cache-then-network task. loadCached supplies a candidate, and a network fetch
	 * replaces it when it is null or expired. parseResponse maps the JSON envelope to error codes,
	 * and transformResult post-processes the result and usually persists it. The base loadCached
	 * and transformResult both return null, so with the base transformResult a successful parse is
	 * still delivered as null.
	 */
	class BookInfoTask<T extends BookInterface> extends AsyncTask<Object, Object, T>
	{

		protected ResultCallback<T> callback = null;
		/**
		 * Fully qualified name of T, used by parseResponse to create a result by reflection when
		 * no cached object is available.
		 */
		protected String className = null;
		/**
		 * Passed unchanged to isExpired on the cached result.
		 */
		protected int cacheExpireSeconds = 0;
		protected String url = null;
		/**
		 * Handed to the callback on both paths; it stays 0 on a cache hit or a clean download.
		 */
		protected int errorCode = 0;
		/**
		 * Starts true and is cleared after a downloaded body is parsed, so on a cache hit the
		 * callback receives true.
		 */
		protected boolean fromNetwork = true;

		public BookInfoTask(ResultCallback<T> callback, String url, String className, int cacheExpire)
		{
			this.callback = callback;
			this.className = className;
			cacheExpireSeconds = cacheExpire;
			this.url = url;
		}

		protected T loadCached()
		{
			return null;
		}

		protected T transformResult(T result)
		{
			return null;
		}

		/**
		 * Merges into setResult when it is given, so a cached object is updated in place by
		 * loadJson. Otherwise T is created through its no-argument constructor, and any reflection
		 * failure propagates to doInBackground. With errno 0 and a data object, a top-level
		 * err_code of 0 loads the whole envelope, 14–18 gives 2 and any other value gives 3. errno
		 * 100 gives 8. Any other errno, a missing data object or a missing errno (read as 1) gives
		 * 2, and malformed JSON gives 4. Every error path returns null.
		 */
		protected T parseResponse(T setResult, String response) throws ClassNotFoundException, IllegalAccessException, InstantiationException
		{
			T result = setResult;
			if (result == null)
			{
				result = (T) Class.forName(className).newInstance();
			}
			try
			{
				JSONObject json = new JSONObject(response);
				int errno = json.optInt("errno", 1);
				if (errno == 0 && json.optJSONObject("data") != null)
				{
					int err_code = json.optInt("err_code", 0);
					if (err_code != 0)
					{
						if (err_code >= 14 && err_code <= 18)
						{
							errorCode = 2;
						} 
						else
						{
							errorCode = 3;
						}
						result = null;
					} 
					else
					{
						result.loadJson(json);
					}
				}
				else if(errno == 100)
				{
					errorCode = 8;
					result = null;
				}
				else
				{
					errorCode = 2;
					result = null;
				}
			}
			catch (Exception e)
			{
				errorCode = 4;
				result = null;
			}

			return result;
		}

		@Override
		protected T doInBackground(Object... params)
		{
			Logger.error("BookGetter", "doInBackground, url=" + url);
			// null表示错误,需要调用者判断是否已缓存
			T result = loadCached();
			// Starts true so the finally block releases nothing unless this task made the
			// reservation. It is cleared only when a fetch is about to be attempted, and set back
			// to true when another task holds the URL, which leaves that task's entry in place.
			boolean isCall = true;
			try
			{
				if (result == null || result.isExpired(cacheExpireSeconds))
				{
					isCall = false;
					synchronized (loadingUrls)
					{
						if (loadingUrls.contains(url))
						{
							Logger.debug("BookGetter", "already call:" + url);
							isCall = true;
							// Duplicate request: the result becomes null and the callback gets
							// onError(100).
							errorCode = 100;
						}
						else
						{
							loadingUrls.add(url);
						}
					}

					if (!isCall)
					{
						String data = HttpUtils.fetchTextQuietly(url);

						Logger.info("BookGetter", "get from:" + url + " ,data_size:" + (data != null ? data.length() : "0"));
						// An empty or null body gives code 1 but keeps the cached result, even an
						// expired one, which is then delivered through onSuccess with code 1.
						if (StringUtils.isEmpty(data))
						{
							Logger.info("BookGetter", "get fail:" + url);
							errorCode = 1;
						}
						else
						{
							fromNetwork = false;
							// parseResponse may return null; transformResult is then skipped and
							// null replaces any stale cache as the delivered value.
							T r = parseResponse(result, data);
							Logger.verbose("BookGetter", "load data:" + url);
							if (r != null)
							{// 规则转换
								r = transformResult(r);
								Logger.verbose("BookGetter", "set cache:" + url);
							}
							result = r;
						}
					}
					else
					{
						result = null;
					}
				}
				else
				{
					Logger.debug("BookGetter", "hit cache:" + url);
				}
			}
			catch (Exception e)
			{
				// An exception, such as a reflection failure, gives code 1 while result keeps its
				// last value, which may be the stale cache.
				errorCode = 1;
				Logger.error("BookGetter", e);
			}
			finally
			{
				if (!isCall)
				{
					synchronized (loadingUrls)
					{
						loadingUrls.remove(url);
					}
				}
			}
			return result;
		}

		@Override
		protected void onPostExecute(T result)
		{
			deliverResult(result);
		}

		/**
		 * Skipped when cancelled, since onCancelled reports code 7 instead. An exception thrown
		 * inside onSuccess is caught and reported as onError(5), so one task can reach both
		 * callback methods.
		 */
		protected void deliverResult(T result)
		{
			if (!isCancelled())
			{
				if (result == null)
				{
					callback.onError(errorCode);
				}
				else
				{
					try
					{
						callback.onSuccess(result, fromNetwork, errorCode);
					}
					catch (Exception e)
					{
						errorCode = 5;
						Logger.info(getClass().getSimpleName(), e.toString());
						callback.onError(errorCode);
					}
				}
			}
		}

		/**
		 * Removes the URL whether or not this task reserved it, then reports code 7.
		 */
		@Override
		protected void onCancelled()
		{
			synchronized (loadingUrls)
			{
				loadingUrls.remove(url);
			}
			errorCode = 7;
			callback.onError(errorCode);
		}
	}

	/**
	 * Package-visible so the inner task classes and anonymous tasks can reach it directly.
	 */
	BookCache bookDb = null;
	private boolean initialized = false;
	/**
	 * URLs with a fetch in progress, shared by every loader; each read and write synchronizes on
	 * the set itself.
	 */
	private HashSet<String> loadingUrls = null;
	private static BookGetter instance = null;

	public void close()
	{
		if (bookDb != null)
		{
			bookDb.prepare();
		}
	}

	/**
	 * Creates the instance lazily; the constructor runs init, which builds the cache and the URL
	 * set.
	 */
	public static BookGetter getInstance()
	{
		if (instance == null)
		{
			instance = new BookGetter();
		}
		return instance;
	}

	private BookGetter()
	{
		if (!isInitialized())
		{
			init();
		}
	}

	/**
	 * Guarded by initialized, so repeated calls keep the existing cache and URL set.
	 */
	private void init()
	{
		Logger.debug("BookGetter", "load");
		if (!initialized)
		{
			bookDb = new BookCache();
			loadingUrls = new HashSet<String>();
			initialized = true;
		}
	}

	private boolean isInitialized()
	{
		if (!initialized)
		{
			Logger.info("BookGetter", "not initiated");
		}
		return initialized;
	}

	public DBBookMeta getBookMeta(String id)
	{
		return bookDb.getBookMeta(id);
	}

	public void saveBookMeta(String id, DBBookMeta meta)
	{
		bookDb.putBookMeta(id, meta);
	}

	public void updateBookMeta(String id, DBBookMeta meta)
	{
		bookDb.putPermanentBookMeta(id, meta);
	}

	/**
	 * Synchronous fetch of the chapter list through a signed CHAPTERLISTURL built from bookId and
	 * eight empty fields. It returns a fresh BookInfo, or null when the body is empty or any step
	 * throws. A null body makes data.length() throw, and the catch turns that into null.
	 */
	public Book.BookInfo fetchChapterListInfo(String bookId)
	{
		Book.BookInfo info = null;
		String mapi_url_prefix = UrlConfigManager.getInstance().formatSignedUrl("CHAPTERLISTURL", bookId, "", "", "", "", "", "", "");
		try
		{
			String data = HttpUtils.fetchTextQuietly(mapi_url_prefix);
			Logger.info("BookGetter", "get from:" + mapi_url_prefix + ",data:" + data.length());
			if (StringUtils.isEmpty(data))
			{
				Logger.info("BookGetter", "get fail:" + mapi_url_prefix);
			}
			else
			{
				JSONObject json = new JSONObject(data);
				Book.BookInfo newInfo = new Book.BookInfo();
				newInfo.loadJson(json);
				info = newInfo;
			}
		}
		catch (Exception e)
		{
			Logger.error("BookGetter", e);
		}
		return info;
	}

	/**
	 * Builds a BookInfo from stored data only. It needs the book meta and substitutes an empty
	 * ChapterList when no list is stored. The create time is the earlier of the two: meta 200 with
	 * list 150 gives 150, meta 100 with list 150 gives 100, and with no list the meta time is
	 * used.
	 */
	public BookInfo loadBookInfoFromDb(String id)
	{
		BookInfo info = null;
		ChapterList chapterList = bookDb.getChapterList(id);
		DBBookMeta bookMeta = bookDb.getBookMeta(id);
		if (bookMeta != null)
		{// 当只有书籍信息的时候也可以
			info = new BookInfo();
			info.mBookMeta = bookMeta;
			if (chapterList == null)
			{
				info.mChapterList = new ChapterList();
			}
			else
			{
				info.mChapterList = chapterList;
			}

			// 同步的时间顺序
			if (chapterList != null && bookMeta.getCreateTime() > chapterList.getCreateTime())
			{
				info.setCreateTime(chapterList.getCreateTime());
			}
			else
			{
				info.setCreateTime(bookMeta.getCreateTime());
			}
		}
		return info;
	}

	/**
	 * Synchronous refresh through WAP_CHAPTER_LIST_URL. The request is seeded with the stored
	 * list's last chapter, the book's source site and site book id, and the read record's current
	 * chapter and read mode. The response is merged into the stored objects, and meta and list are
	 * written back. Returns null only when no meta is stored; a failed request returns the
	 * unmodified stored info.
	 */
	public BookInfo fetchBookInfoFromWap(String bookId)
	{
		BookInfo info = null;
		ChapterList chapterList = bookDb.getChapterList(bookId);
		DBBookMeta bookMeta = bookDb.getBookMeta(bookId);
		// 获取阅读记录
		DBReadRecord record = BookshelfController.getInstance().getReadRecord(bookId);
		if (bookMeta != null)
		{// 当只有书籍信息的时候也可以
			info = new BookInfo();
			info.mBookMeta = bookMeta;
			info.mChapterList = chapterList;
			String urlid = "";
			String index = "";
			String site = "";
			String book_id = "";
			if (info != null)
			{
				if (!info.isChapterListEmpty())
				{
					urlid = info.mChapterList.getLastChapterURLId();
					index = info.mChapterList.getLastChapterIndex();
				}
				if (info.mBookMeta != null)
				{
					site = info.mBookMeta.getSiteSite();
					// book_id is still empty at this point, so it always takes the site book id
					// from the meta.
					if (StringUtils.isEmpty(book_id))
					{
						book_id = info.mBookMeta.getSiteBookId();
					}
				}
			}

			String current_id = "";
			String current_name = "";
			// read_mode stays -1 when there is no read record. A failure to encode the chapter
			// name leaves current_name empty without aborting.
			int read_mode = -1;
			if (record != null)
			{
				current_id = String.valueOf(record.getCidx());
				try
				{
					current_name = URLEncoder.encode(record.getCname(), "UTF-8");
				}
				catch (Exception e)
				{
				}
				read_mode = record.getReadMode();
			}
			String mapi_url_prefix = UrlConfigManager.getInstance().formatSignedUrl("WAP_CHAPTER_LIST_URL", bookId,
				current_id, current_name, site, urlid, index, 1, site, book_id, read_mode);
			try
			{
				String data = HttpUtils.fetchTextQuietly(mapi_url_prefix);
				Logger.info("BookGetter", "get from:" + mapi_url_prefix + ",data:" + data.length());
				if (StringUtils.isEmpty(data))
				{
					Logger.info("BookGetter", "get fail:" + mapi_url_prefix);
				}
				else
				{
					JSONObject json = new JSONObject(data);
					info.loadJson(json);
					bookDb.putBookMeta(bookId, info.mBookMeta);
					bookDb.putChapterList(bookId, info.mChapterList);
				}
			}
			catch (Exception e)
			{
				Logger.error("BookGetter", e);
			}
		}
		return info;
	}

	/**
	 * Synchronous refresh through CHAPTERLISTURL, based on the offline chapter list; the site is
	 * sent only when that list exists. Returns null when the chapter name cannot be encoded, when
	 * the body is empty or when parsing throws. Otherwise the response is merged into the offline
	 * list and written back with cacheChapterList, which stores it only for a book that is already
	 * cached.
	 */
	public BookInfo fetchBookInfo(String bookId)
	{
		BookInfo info = null;
		DBBookMeta meta = bookDb.getBookMeta(bookId);
		ChapterList list = bookDb.getOfflineChapterList(bookId);
		// 获取阅读记录
		DBReadRecord record = BookshelfController.getInstance().getReadRecord(bookId);
		String urlid = "";
		String index = "";
		String site = "";

		if (list != null)
		{
			urlid = list.getLastChapterURLId();
			index = list.getLastChapterIndex();
			if (meta != null)
			{
				site = meta.getSiteSite();
			}
		}

		String current_id = "";
		String current_name = "";
		if (record != null)
		{
			try
			{
				current_id = String.valueOf(record.getCidx());
				current_name = URLEncoder.encode(record.getCname(), "UTF-8");
			}
			catch (Exception e)
			{
				Logger.error("BookGetter", e);
				return null;
			}
		}
		try
		{
			String mapi_url_prefix = UrlConfigManager.getInstance().formatSignedUrl("CHAPTERLISTURL", bookId, current_id,
				current_name, site, urlid, index, site, "");

			String data = HttpUtils.fetchTextQuietly(mapi_url_prefix);
			if (StringUtils.isEmpty(data))
			{
				return null;
			}
			else
			{
				info = new BookInfo();
				if (list != null)
				{
					info.mChapterList = list;
				}
				JSONObject json = new JSONObject(data);
				info.loadJson(json);
				cacheChapterList(bookId, info.mChapterList);
			}
		}
		catch (Exception e)
		{
			Logger.error("BookGetter", e);
			return null;
		}

		return info;
	}

	/**
	 * Returns the stored meta plus the offline list, without network, when both exist and the list
	 * is non-empty. Otherwise, and only when needFetch is set, it first promotes the normal stored
	 * chapter list to the offline list. Failing that, it calls fetchChapterListInfo and stores the
	 * result as both lists. Either path adds the book to the shelf if it is absent, and a network
	 * result for a book already on the shelf also replaces its permanent meta. Returns null when
	 * nothing usable is found.
	 */
	public BookInfo getBookInfo(String bookId, boolean needFetch)
	{
		BookInfo result = null;

		DBBookMeta meta = bookDb.getBookMeta(bookId);
		ChapterList list = bookDb.getOfflineChapterList(bookId);
		if (list == null || list.size() == 0 || meta == null)
		{
			if (needFetch)
			{
				BookInfo info = loadBookInfoFromDb(bookId);
				if (info != null && !info.isChapterListEmpty())
				{
					if (!BookshelfController.getInstance().isOnShelf(bookId))
					{
						BookshelfController.getInstance().addToShelf(bookId);
					}
					bookDb.putOfflineChapterList(bookId, info.mChapterList);
					result = info;
				}
				else
				{
					info = fetchChapterListInfo(bookId);
					if (info != null && !info.isChapterListEmpty())
					{
						if (!BookshelfController.getInstance().isOnShelf(bookId))
						{
							BookshelfController.getInstance().addToShelf(bookId);
						}
						else
						{
							bookDb.putPermanentBookMeta(bookId, info.mBookMeta);
						}
						bookDb.putChapterList(bookId, info.mChapterList);
						bookDb.putOfflineChapterList(bookId, info.mChapterList);
						result = info;
					}
				}
			}
		}
		else
		{
			result = new BookInfo();
			result.mBookMeta = meta;
			result.mChapterList = list;
		}
		return result;
	}

	/**
	 * Returns null for an empty id. The stored meta's site goes into siteSite while the plain site
	 * stays empty, and fromLocal true selects cache expiry 0.
	 */
	public AsyncTask getBookInfoAsync(String bookId, final ResultCallback<BookInfo> callback)
	{
		if (StringUtils.isEmpty(bookId))
		{
			return null;
		}

		String site = "";
		String siteBookId = "";
		DBBookMeta meta = getBookMeta(bookId);
		if (meta != null)
		{
			site = meta.getSiteSite();
			siteBookId = meta.getSiteBookId();
		}
		return asyncGetBookInfo(bookId, "", "", "", "", "", site, siteBookId, callback, true, 0);

	}
	
	/**
	 * Returns null without a record. An explicit siteBookId wins, and the cached meta's site book
	 * id is used only when it is empty. The site fills both site parameters, and fromLocal false
	 * selects expiry 5.
	 */
	public AsyncTask getRecordBookInfoAsync(DBReadRecord record, BookInfo cachedInfo, String siteBookId, final ResultCallback<BookInfo> callback)
	{
		if(record == null)
		{
			return null;
		}
		
		String urlid = "";
		String index = "";
		String site = "";
		String book_id = siteBookId;
		
		if (cachedInfo != null)
		{
			if (!cachedInfo.isChapterListEmpty())
			{
				urlid = cachedInfo.mChapterList.getLastChapterURLId();
				index = cachedInfo.mChapterList.getLastChapterIndex();
			}
			if (cachedInfo.mBookMeta != null)
			{
				site = cachedInfo.mBookMeta.getSiteSite();
				if (StringUtils.isEmpty(siteBookId))
				{
					book_id = cachedInfo.mBookMeta.getSiteBookId();
				}
			}
		}

		return asyncGetBookInfo(record.getId(), urlid, index, String.valueOf(record.getCidx()), record.getCname(), site, site, book_id, callback, false, record.getReadMode());
	}
	
	public AsyncTask getRecordBookInfoAsync(DBReadRecord record, BookInfo cachedInfo,  final ResultCallback<BookInfo> callback)
	{
		return getRecordBookInfoAsync(record, cachedInfo, "", callback);
	}

	/**
	 * Builds the signed WAP_CHAPTER_LIST_URL with the URL-encoded chapter name and starts a
	 * BookInfoTask whose cache is the stored BookInfo, so a downloaded response is merged into
	 * that stored object. An encoding failure reports onError(5) synchronously and returns null
	 * without starting a task. Cancelling the returned task leads to onError(7).
	 */
	public AsyncTask asyncGetBookInfo(String bookId, String urlid, String index, String current_id, String current_name,
		String site, String siteSite, String bookSiteId, final ResultCallback<BookInfo> callback, boolean fromLocal, int readMode)
	{
		Logger.error("BookGetter", String.format("asyncGetBookInfo(bid=%s, local=%b, read_mode=%d)", bookId, fromLocal, readMode));
		String url = null;
		int cacheExpire = 0;
		try
		{

			url = UrlConfigManager.getInstance().formatSignedUrl("WAP_CHAPTER_LIST_URL", bookId,
				current_id, URLEncoder.encode(current_name, "UTF-8"), site, urlid, index, 1, siteSite, bookSiteId, readMode);
			if (fromLocal)
			{
				cacheExpire = 0;
			}
			else
			{
				cacheExpire = 5;
			}
		}
		catch (UnsupportedEncodingException e1)
		{
			e1.printStackTrace();
			callback.onError(5);
			return null;
		}
		AsyncTask task = new BookInfoTask<BookInfo>(callback, url, BookInfo.class.getName(),
			cacheExpire)
		{
			protected BookInfo loadCachedInfo()
			{
				return BookGetter.getInstance().loadBookInfoFromDb(bookId);
			}

			@Override
			protected BookInfo loadCached()
			{
				return loadCachedInfo();
			}

			// A response without chapters falls back to a fresh read of the stored info, which may
			// be null and then reaches onError. A response with chapters is persisted as meta and
			// normal list.
			@Override
			protected BookInfo transformResult(BookInfo result)
			{
				if (result.isChapterListEmpty())
				{
					result = BookGetter.getInstance().loadBookInfoFromDb(bookId);
				}
				else
				{
					bookDb.putBookMeta(bookId, result.mBookMeta);
					bookDb.putChapterList(bookId, result.mChapterList);
				}
				return result;
			}
		};

		AppUtils.executeTask(task);
		return task;
	}

	/**
	 * Reads local data only: both the offline chapter list and the meta must be stored, or the
	 * callback gets onError(5). Success is reported with true and code 0. Returns null for an
	 * empty id.
	 */
	public AsyncTask loadLocalBookAsync(final String bookId, final ResultCallback<BookInfo> callback)
	{
		if (StringUtils.isEmpty(bookId))
		{
			return null;
		}
		AsyncTask task = new AsyncTask<Object, Object, BookInfo>()
		{
			protected BookInfo loadFromDb(Object... params)
			{
				BookInfo info = null;
				ChapterList list = bookDb.getOfflineChapterList(bookId);
				DBBookMeta meta = bookDb.getBookMeta(bookId);
				// 使用章节及书籍数据进行初始化
				if (list != null && meta != null)
				{
					info = new BookInfo();
					info.mBookMeta = meta;
					info.mChapterList = list;
				}
				return info;
			}

			@Override
			protected BookInfo doInBackground(Object... params)
			{
				return loadFromDb(params);
			}

			protected void deliverLocal(BookInfo result)
			{
				if (result != null)
				{
					callback.onSuccess(result, true, 0);
				}
				else
				{
					callback.onError(5);
				}
			}

			@Override
			protected void onPostExecute(BookInfo result)
			{
				deliverLocal(result);
			}

			@Override
			protected void onCancelled()
			{
				callback.onError(7);
			}

		};
		AppUtils.executeTask(task);
		return task;
	}

	/**
	 * Refreshes through CHAPTERLISTURL, using the caller's remoteInfo as the cache candidate with
	 * expiry 5. A non-expired remoteInfo is therefore delivered without a request, and a
	 * downloaded response is merged into it. Returns null without a record, and reports onError(5)
	 * synchronously if the chapter name cannot be encoded.
	 */
	public AsyncTask fetchChapterListAsync(DBReadRecord rd, BookInfo remoteInfo, final ResultCallback<BookInfo> callback)
	{
		if (rd == null)
		{
			return null;
		}
		String urlid = "";
		String index = "";
		String site = "";

		if (remoteInfo != null)
		{
			if (!remoteInfo.isChapterListEmpty())
			{
				urlid = remoteInfo.mChapterList.getLastChapterURLId();
				index = remoteInfo.mChapterList.getLastChapterIndex();
			}
			if (remoteInfo.mBookMeta != null)
			{
				site = remoteInfo.mBookMeta.getSiteSite();
			}
		}
		String url;
		try
		{
			url = UrlConfigManager.getInstance().formatSignedUrl("CHAPTERLISTURL", rd.getId(),
				rd.getCidx(), URLEncoder.encode(rd.getCname(), "UTF-8"), site, urlid, index, site, "");
		}
		catch (UnsupportedEncodingException e1)
		{
			e1.printStackTrace();
			callback.onError(5);
			return null;
		}
		AsyncTask task = new BookInfoTask<BookInfo>(callback, url, BookInfo.class.getName(), 5)
		{
			@Override
			protected BookInfo loadCached()
			{
				return loadCachedInfo();
			}

			protected BookInfo loadCachedInfo()
			{
				return remoteInfo;
			}

			// Meta is always saved. An empty chapter list falls back to stored data; otherwise the
			// list is written as the offline list, and a true only_newest flag read before
			// cacheChapterList is set again afterwards.
			@Override
			protected BookInfo transformResult(BookInfo result)
			{
				String rd_id = rd.getId();
				bookDb.putBookMeta(rd_id, result.mBookMeta);
				if (result.isChapterListEmpty())
				{
					result = loadBookInfoFromDb(rd_id);
				}
				else
				{
					boolean is_only_newest = result.mChapterList.isOnlyNewest();
					cacheChapterList(rd_id, result.mChapterList);
					if (is_only_newest)
					{
						result.mChapterList.setOnlyNewest(true);
					}
				}
				return result;
			}
		};
		AppUtils.executeTask(task);
		return task;
	}

	/**
	 * Both this method and cacheChapterList store only a non-empty list, and only for a book the
	 * cache already knows. saveChapterList writes the normal list and cacheChapterList the offline
	 * list; each returns whether it wrote.
	 */
	public boolean saveChapterList(String bookId, ChapterList chapterList)
	{
		if (bookDb.isBookCached(bookId) && chapterList != null && chapterList.size() != 0)
		{
			bookDb.putChapterList(bookId, chapterList);
			return true;
		}
		return false;
	}

	public boolean cacheChapterList(String bookId, ChapterList chapterList)
	{
		if (bookDb.isBookCached(bookId) && chapterList != null && chapterList.size() != 0)
		{
			bookDb.putOfflineChapterList(bookId, chapterList);
			return true;
		}
		return false;
	}

	/**
	 * Starts a ChapterContentTask for CHAPTERCONTENTURL whose cache is the stored chapter content.
	 * A downloaded chapter is written back by transformContent before it is delivered.
	 */
	public AsyncTask asyncGetChapterContent(final String bookId, final String chapterId, int updateChapters,
		final ResultCallback<ChapterContent> callback)
	{
		String url = UrlConfigManager.getInstance().formatUrl("CHAPTERCONTENTURL", bookId, chapterId);
		AsyncTask task = new ChapterContentTask(callback, url, (365 * 24 * 60 * 60))
		{
			@Override
			protected ChapterContent readCachedContent()
			{
				return bookDb.getChapterContent(bookId, chapterId);
			}

			@Override
			protected ChapterContent transformContent(ChapterContent content)
			{
				bookDb.putChapterContent(chapterId, bookId, content);
				return content;
			}

			@Override
			protected ChapterContent loadCached()
			{
				return readCachedContent();
			}
		};
		AppUtils.executeTask(task);
		return task;
	}

	public boolean hasChapterContent(String bid, String cid)
	{
		return bookDb.hasChapterContent(bid, cid);
	}

	public boolean removeChapterContent(String bid, String cid)
	{
		return bookDb.hasWapPage(bid, cid);
	}

	public boolean hasLocalBook(String id)
	{
		return bookDb.hasOfflineChapterList(id);
	}

	public void saveChapterContent(String bid, String cid, ChapterContent content)
	{
		bookDb.putChapterContentWithKey(bid, cid, content);
	}

	public void saveChapterContentText(String bid, String cid, String content)
	{
		bookDb.putWapPageWithKey(bid, cid, content);
	}

	/**
	 * Runs off the calling thread: it first removes the book's cache job, then moves the book's
	 * data to the temporary area.
	 */
	public void deleteBook(final String bookId)
	{
		AppUtils.executeRunnable(new Runnable()
		{

			@Override
			public void run()
			{
				CacheJobManager.getInstance().deleteJob(bookId);
				bookDb.moveToTemporary(bookId);
			}
		});
	}

	/**
	 * Performs the same move as deleteBook, but synchronously and without touching cache jobs.
	 */
	public void clearBookCache(String bookId)
	{
		bookDb.moveToTemporary(bookId);
	}

	/**
	 * Removes the offline data and marks the read record as not local, with cache status 0.
	 */
	public void resetLocalBook(String bid)
	{
		bookDb.removeOfflineBookCache(bid);
		DBReadRecord rd = BookshelfController.getInstance().getReadRecord(bid);
		rd.updateLocalMode(false);
		rd.updateCacheStatus(0);
	}

	/**
	 * Returns the stored size of the chapter content entry; getChapterState returns the stored wap
	 * page size for the same key.
	 */
	public int getChapterStatus(String bookId, String urlId)
	{
		return bookDb.getChapterContentSize(bookId, urlId);
	}

	public int getChapterState(String bookId, String urlId)
	{
		return bookDb.getWapPageSize(bookId, urlId);
	}

	/**
	 * Produces chapter text from three sources in order: the stored ChapterContent (skipped when
	 * get_new is set), the stored wap page, then a compressed download that is saved as a new wap
	 * page. network_only skips both stored sources. Stored content sets fromLocal true and
	 * fromNetwork false, a stored wap page sets only fromLocal, and a download leaves fromLocal
	 * false. Every failure path returns fallback text with fromLocal true and an error code in
	 * result.
	 */
	public AsyncTask asyncGetChapterText(final String bookId, final String urlId, final String url, final boolean get_new, final boolean network_only,
		final ChapterListCallback callback)
	{
		final AsyncTask task = new AsyncTask<Object, Integer, String>()
		{
			boolean fromLocal = false;
			boolean fromNetwork = true;
			// Error code reported by deliverContent: the loader's status code, 2 on an exception,
			// or 100 for a duplicate URL.
			int result = 0;

			protected String deliverContentOnNormalV2(String currentText)
			{
				String textResult = currentText;
				if (!network_only)
				{
					if (!get_new)
					{
						ChapterContent content = bookDb.getChapterContent(bookId, urlId);
						if (content != null && !TextUtils.isEmpty(content.mContent))
						{
							fromLocal = true;
							fromNetwork = false;
							return content.mContent;
						}
					}
					String oldPage = bookDb.getWapPage(bookId, urlId);
					if (!TextUtils.isEmpty(oldPage))
					{
						fromLocal = true;
						return oldPage;
					}
					// oldPage is empty when this line is reached, so every later fallback returns
					// empty text and deliverContent reports the code in result as an error.
					textResult = oldPage;
				}

				// A duplicate download of the same URL is refused with code 100. Otherwise the
				// reservation is released in finally, whether or not the load throws.
				synchronized (loadingUrls)
				{
					if (loadingUrls.contains(url))
					{
						// 判断请求中的URL
						result = 100;
						fromLocal = true;
						return textResult;
					}
					else
					{
						loadingUrls.add(url);
					}
				}

				String content = null;
				try
				{
					ContentLoader.FetchResult fetchResultTemp = ContentLoader.loadCompressed(url);
					content = fetchResultTemp.text;
					result = fetchResultTemp.statusCode;
				}
				catch (Exception e)
				{
					result = 2;
					fromLocal = true;
					return textResult;
				}
				finally
				{
					synchronized (loadingUrls)
					{
						loadingUrls.remove(url);
					}
				}
				// A non-empty download is saved and returned with fromLocal false. An empty one
				// falls back, carrying the loader's status code.
				if (!TextUtils.isEmpty(content))
				{
					bookDb.putWapPage(urlId, bookId, content);
					return content;
				}
				fromLocal = true;
				return textResult;
			}

			@Override
			protected String doInBackground(Object... params)
			{
				return deliverContentOnNormalV2(null);
			}

			@Override
			protected void onPostExecute(String result)
			{
				deliverContent(result);
			}

			// Empty text always ends in onError with the stored code. Text from a stored source is
			// checked for an "ErrCode=" prefix, which turns a cached error page into an error
			// callback. Downloaded text goes straight to onSuccess.
			protected void deliverContent(String result)
			{
				if (TextUtils.isEmpty(result))
				{
					callback.onError(this.result);
				}
				else
				{
					if (fromLocal)
					{
						// 阅读缓存时,出现错误编码
						if (result.startsWith("ErrCode="))
						{
							try
							{
								// Takes exactly the three characters after the prefix, e.g.
								// "ErrCode=404..." gives onError(404). Fewer than three digits or
								// a non-number throws, and the last status code is reported instead.
								int code = Integer.parseInt(result.substring("ErrCode=".length(), "ErrCode=".length() + 3));
								callback.onError(code);
							}
							catch (Exception e)
							{
								callback.onError(this.result);
							}
						}
						else
						{
							callback.onSuccess(result, fromLocal, fromNetwork);
						}
					}
					else
					{
						// 网络
						callback.onSuccess(result, fromLocal, fromNetwork);
					}
				}
			}

			@Override
			protected void onCancelled()
			{
				callback.onError(7);
			}

			@Override
			protected void onProgressUpdate(Integer... values)
			{
				deliverProgress(values);
			}

			// Forwards only the first published value and ignores null or empty batches.
			protected void deliverProgress(Integer... values)
			{
				if (values != null && values.length > 0)
				{
					callback.onProgress(values[0]);
				}
			}
		};
		AppUtils.executeTask(task);
		return task;
	}

	/**
	 * Maps an errno to this class's codes: 0 stays 0, 14–18 give 2, and anything else gives 3,
	 * including a missing errno read as -1. A null object gives 2. optInt also accepts numeric
	 * strings, so the "0" written by buildBookInfoJson reads as 0.
	 */
	private int parseErrno(JSONObject json)
	{
		if (json != null)
		{
			int errno = json.optInt("errno", -1);
			switch (errno)
			{
				case 0:
					return 0;
				case 14:
				case 15:
				case 16:
				case 17:
				case 18:
					return 2;
				default:
					return 3;
			}
		}
		else
		{
			return 2;
		}
	}

	/**
	 * Loads book info for a chosen source. Stored meta and normal chapter list are used when they
	 * match the requested sid. Otherwise the task resolves the source's catalog URL, downloads and
	 * converts the catalog, merges it into the stored info and persists it. check_only forces the
	 * network path even when chapters match, strict drops local chapters whose sid differs, and
	 * force is passed on to fetchChapterSource. The URL reservation is released on the main thread
	 * in deliverInfo or onCancelled, so it lasts until delivery.
	 */
	public AsyncTask fetchBookInfoAsync(final String bookId, final String sid, final String url, final boolean check_only, final boolean strict, final boolean force,
		final ResultCallback<BookInfo> callback)
	{

		final AsyncTask task = new AsyncTask<Object, Object, BookInfo>()
		{
			private boolean fromLocal = false;
			private boolean reserved = false;
			// Last chapter index of the stored list before the refresh, compared in deliverInfo to
			// decide whether to upload source info; it is 0 when no list was stored.
			private int old_last_index;
			// Only read, never assigned, so it stays 0.
			private int old_sid;

			private int result;
			String source_url = url;

			@Override
			protected BookInfo doInBackground(Object... params)
			{
				return loadInfo(params);
			}

			@Override
			protected void onPostExecute(BookInfo result)
			{
				deliverInfo(result);
			}

			protected BookInfo loadInfo(Object[] params)
			{
				// 首先从本地读取书籍信息、章节目录
				BookInfo info = new BookInfo();
				info.mBookMeta = bookDb.getBookMeta(bookId);
				if (info.mBookMeta != null)
				{
					ChapterList list = bookDb.getChapterList(bookId);
					if (list != null && list.size() > 0)
					{
						info.mChapterList = list;
						old_last_index = Integer.valueOf(info.mChapterList.getLastChapterIndex());
					}
				}

				// A cache hit needs stored chapters, check_only false, and either no requested sid
				// or one equal to the stored list's sid.
				if (!info.isChapterListEmpty() && !check_only)
				{
					if (TextUtils.isEmpty(sid) || sid.equals(info.mChapterList.getSid()))
					{
						this.fromLocal = true;
						Logger.error("BookGetter", "hit cache");
						return info;
					}
				}
				// 章节不为空，且设置为强一致时，则清空章节
				if (strict && !TextUtils.isEmpty(sid) && !info.isChapterListEmpty())
				{
					String localSid = info.mChapterList.getSid();
					if (localSid != null && !localSid.equals(sid))
					{
						info.mChapterList = new ChapterList();
					}
				}
				// Unlike BookInfoTask, the reservation is marked in reserved here, and its entry
				// is removed later in deliverInfo or onCancelled rather than in this method.
				synchronized (loadingUrls)
				{
					if (loadingUrls.contains(url))
					{
						Logger.debug("BookGetter", "already call:" + url);
						this.result = 100;
						return null;
					}
					loadingUrls.add(url);
					reserved = true;
				}

				// The read record supplies the current chapter index and name used to build the
				// catalog request.
				DBReadRecord rd = BookshelfController.getInstance().getReadRecord(bookId);
				source_url = fetchChapterSource(bookId, sid, rd.getCidx(), rd.getCname(), info, strict, force, url);
				String data = resolveSourceUrl(source_url);
				// Empty data gives code 1 with fromLocal true and returns the local info, whose
				// chapters may have been cleared above. A merged result without chapters removes
				// the stored chapter list and is still delivered, with code 303.
				if (!TextUtils.isEmpty(data))
				{
					BookInfo temp = applyBookInfoJson(bookId, sid, source_url, data, info);
					if (temp == null)
					{
						this.result = 2;
						this.fromLocal = true;
					}
					else
					{
						if (temp.isChapterListEmpty())
						{
							bookDb.removeChapterList(bookId);
							this.result = 303;
						}
						info = temp;
					}
				}
				else
				{
					this.result = 1;
					this.fromLocal = true;
				}

				return info;
			}

			// Releases the reservation before reporting. An exception while preparing the upload,
			// such as a non-numeric index or an out-of-range chapter position, becomes onError(5).
			// Otherwise onSuccess gets fromLocal and the code, which may be non-zero.
			protected void deliverInfo(BookInfo result)
			{
				if (reserved)
				{
					synchronized (loadingUrls)
					{
						loadingUrls.remove(url);
					}
				}
				
				if (result == null)
				{
					callback.onError(this.result);
				}
				else
				{
					try
					{
						int new_last_index = Integer.valueOf(result.mChapterList.getLastChapterIndex());
						// Uploads source info when the last index grew or the sid differs from
						// old_sid (compared as text, so an empty sid from "continue" does not throw).
						if (old_last_index < new_last_index || !String.valueOf(old_sid).equals(sid))
						{
							uploadSourceInfo(sid, new_last_index, result.mChapterList.getChapter(0).title,
								result.mChapterList.getChapter(new_last_index).title);
						}
						callback.onSuccess(result, fromLocal, this.result);
					}
					catch (Exception e)
					{
						this.result = 5;
						Logger.info("BookGetter", e.toString());
						callback.onError(this.result);
					}
				}
			}

			@Override
			protected void onCancelled()
			{
				if (reserved)
				{
					synchronized (loadingUrls)
					{
						loadingUrls.remove(url);
					}
				}
				result = 7;
				callback.onError(result);
			}
		};
		AppUtils.executeTask(task);
		return task;

	}

	/**
	 * Wraps the downloaded catalog into server-style JSON and merges it into info when its errno
	 * parses as 0. If loadJsonWithNewData returns true and the read record is cached, the record's
	 * cache info is reset and saved. Meta and normal chapter list are then stored. The url
	 * argument is passed as the site argument of buildBookInfoJson. Always returns the same info
	 * object, modified or not; exceptions are only logged.
	 */
	private BookInfo applyBookInfoJson(String bookId, String sid, String url, String chapters_json, BookInfo info)
	{
		if (chapters_json != null)
		{
			try
			{
				JSONObject json = buildBookInfoJson(bookId, sid, chapters_json, url, info);

				if (json != null && this.parseErrno(json) == 0)
				{
					if (info.loadJsonWithNewData(json))
					{
						DBReadRecord p = BookshelfController.getInstance().getReadRecord(bookId);
						p.getName();
						if (BookshelfController.getInstance().isRecordCached(p))
						{
							p.resetCacheInfoAndSave();
						}
					}
					bookDb.putBookMeta(bookId, info.mBookMeta);
					bookDb.putChapterList(bookId, info.mChapterList);
				}
			}
			catch (Exception e)
			{
				Logger.error("BookGetter", e);
			}
		}
		return info;
	}

	/**
	 * Chooses the sid to request: in non-strict mode with local chapters it uses the stored list's
	 * sid; otherwise a null or empty sid becomes "". The chapter name comes from the local chapter
	 * at position current, or from the record's name when there are no chapters; it is URL-encoded
	 * and left empty if encoding fails. A non-empty needToTransUrl is returned as is. Otherwise
	 * the WAP chapter list reply supplies data.book.listurl and, when meta is missing, fills
	 * info.mBookMeta from the same reply.
	 */
	private String fetchChapterSource(String bookId, String sid, int current, String current_name, BookInfo info, boolean strict, boolean force, String needToTransUrl)
	{
		if (!strict && !info.isChapterListEmpty())
		{
			sid = info.mChapterList.getSid();
		}
		else if (TextUtils.isEmpty(sid))
		{
			sid = "";
		}
		String cname = "";
		String site = "";
		String urlid = "";
		String index = "";
		if (!info.isChapterListEmpty())
		{
			ChapterMeta chapter = info.mChapterList.getChapter(current);
			if (chapter != null && !TextUtils.isEmpty(chapter.title))
			{
				try
				{
					cname = URLEncoder.encode(chapter.title, "UTF-8");
				}
				catch (Exception e)
				{
				}
			}
			site = info.mChapterList.getSite();
			urlid = info.mChapterList.getLastChapterURLId();
			index = info.mChapterList.getLastChapterIndex();
		}
		else
		{
			if (!TextUtils.isEmpty(current_name))
			{
				try
				{
					cname = URLEncoder.encode(current_name, "UTF-8");
				}
				catch (Exception e)
				{
				}
			}
		}
		
		if (info.mBookMeta != null)
		{
			if (info.mBookMeta.getIsGlobal() && (!info.isChapterListEmpty()) && !TextUtils.isEmpty(sid) && "null".equals(sid))
			{
			} 
		}
		
		String resultUrl = needToTransUrl;
		if (TextUtils.isEmpty(resultUrl))
		{
			// 没有目录地址时，从服务器该源的章节列表取目录地址（缺书籍信息时一并取）
			try
			{
				String api_url = UrlConfigManager.getInstance().formatSignedUrl("WAP_CHAPTER_LIST_URL", bookId,
					current, cname, site, urlid, index, 1, site, sid, 1);
				JSONObject json = new JSONObject(HttpUtils.fetchTextQuietly(api_url));
				resultUrl = json.getJSONObject("data").getJSONObject("book").optString("listurl", null);
				if (info.mBookMeta == null)
				{
					info.mBookMeta = new DBBookMeta();
					info.mBookMeta.loadJson(json);
				}
			}
			catch (Exception e)
			{
				Logger.error("BookGetter", e);
			}
		}
		return resultUrl;
	}
	
	/**
	 * A null URL yields "", which fetchBookInfoAsync reports as code 1. Any other URL is rewritten
	 * by transformUrl and downloaded as plain text.
	 */
	private String resolveSourceUrl(String originUrl)
	{
		//获取源站数据
		return originUrl == null ? "" : ContentLoader.loadPlain(transformUrl(originUrl)).text;
	}
	
	/**
	 * Rewrites a URL only when the catalog manager has no rule for its host, the rule manager has
	 * a host rule, and the transformation succeeds. Every other case, including null, returns the
	 * input unchanged.
	 */
	private String transformUrl(String originUrl)
	{
		String resultUrl = originUrl;
		if(originUrl != null )
		{
			if(!CatalogTransManager.getInstance().isRuledHost(originUrl))
			{
				if(TransRuleManager.getInstance().hasHostRule(originUrl))
				{
					TransResult transResult = TransRuleManager.getInstance().transformUrl(originUrl);
					if(transResult.success)
					{
						resultUrl = transResult.transUrl;
					}
				}
			}
		}
		return resultUrl;
	}
	
	/**
	 * Builds an envelope shaped like the server's chapter list reply so that a raw source catalog
	 * can be parsed by BookInfo.loadJsonWithNewData. The site argument holds the source URL: its
	 * host fills the site fields and its rewritten form becomes listurl. Title, author and the
	 * other book fields come from the stored meta or, when meta is absent, from the JSON string
	 * stored under BookAttributeTemp. Any failure, such as an empty chapter array, returns null.
	 */
	private JSONObject buildBookInfoJson(String bookId, String sid, String chapters_json, String site, BookInfo info)
	{
		JSONObject json = null;
		try
		{
			DBBookMeta meta = info.mBookMeta;
			// 本段仅限构造新的书籍信息
			String author = "";
			String title = "";
			String intro = "";
			String cover = "";
			int status = 0;

			if (meta != null)
			{
				author = meta.getAuthor();
				title = meta.getName();
				intro = meta.getDesc();
				cover = meta.getCover();
				status = meta.getStatus();

			}
			else
			{
				JSONObject temp = new JSONObject(CacheStore.getInstance().getString("BookAttributeTemp"));
				author = temp.optString("author");
				title = temp.optString("name");
				intro = temp.optString("description");
				cover = temp.optString("cover");
				// Normalises status so that only a stored 1 stays 1; 0, 2 or a missing value all
				// become 0.
				status = (temp.optInt("status") != 1) ? 0 : 1;
			}
			
			json = new JSONObject();
			JSONObject data = new JSONObject();
			JSONObject book = new JSONObject();
			JSONObject chapter_json = new JSONObject();
			JSONObject site_json = new JSONObject();

			String transSiteUrl = transformUrl(site);
			// 规则转换
			CatalogTransResult result = CatalogTransManager.getInstance().transform(transSiteUrl, chapters_json);
			JSONArray chapters = new JSONArray(result.chaptersJson);
			JSONObject firstCh = chapters.getJSONObject(0);
			JSONObject latestCh = chapters.getJSONObject(chapters.length() - 1);
			if (chapters_json != null)
			{
				json.put("errno", "0");
				json.put("total", chapters.length());
				json.put("type", 1);
				json.put("isglobal", false);
			}

			site_json.put("src", AppUtils.getHost2(site));
			
			firstCh.put("sn", 0);
			firstCh.put("urlid", firstCh.getString("id"));
			firstCh.put("ext", site_json);
			
			// With 120 chapters the first entry gets sn 0 and the last sn 119, while total and
			// tsize are 120. Both entries also get urlid copied from id and the same ext object
			// carrying the source host.
			latestCh.put("sn", chapters.length() - 1);
			latestCh.put("urlid", latestCh.getString("id"));
			latestCh.put("ext", site_json);

			chapter_json.put("firstCh", firstCh);
			chapter_json.put("latestCh", latestCh);

			book.put("cover", cover);
			book.put("clazz", "");
			book.put("bid", bookId);
			book.put("author", author);
			book.put("desc", intro);
			book.put("sid", sid);
			book.put("site", AppUtils.getHost2(site));
			book.put("site_name", AppUtils.getHost2(site));
			book.put("listurl", transSiteUrl);
			book.put("name", title);
			book.put("status", status);
			book.put("timestamp", 1514815603);
			book.put("ext", chapter_json);

			data.put("tsize", chapters.length());
			data.put("only_newest", 0);
			data.put("book", book);
			data.put("chapters", chapters);

			json.put("data", data);

		}
		catch (Exception e)
		{
			e.printStackTrace();
			json = null;
		}
		return json;

	}

	/**
	 * Holds the last upload task. A new upload starts only after AppUtils reports this one
	 * finished, so calls made during an upload are dropped.
	 */
	private AsyncTask uploadTask;

	/**
	 * In the background, posts the source's sid, last index, first and last chapter titles, the
	 * current time and rm 1 as JSON to BOOK_UPLOAD_SOURCE_URL. Failures are only printed.
	 */
	private void uploadSourceInfo(final String sid, final int maxIndex, final String minName, final String maxName)
	{
		if (AppUtils.isTaskFinished(uploadTask))
		{
			uploadTask = new AsyncTask<Object, Object, Object>()
			{
				@Override
				protected Object doInBackground(Object... params)
				{
					JSONObject json = new JSONObject();
					try
					{
						json.put("sid", sid);
						json.put("maxIndex", maxIndex);
						json.put("minName", minName);
						json.put("maxName", maxName);
						json.put("updateTime", TimeUtils.now());
						json.put("rm", 1);
						// 上传规则对应url
						String api_url = UrlConfigManager.getInstance().formatUrl("BOOK_UPLOAD_SOURCE_URL");
						HttpUtils.postJson(api_url, json, 3000);
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
					return null;
				}

			};
			AppUtils.executeTask(uploadTask);
		}
	}
}
