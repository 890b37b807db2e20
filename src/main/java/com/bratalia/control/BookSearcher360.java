/*
 * Fetches one search result page for a keyword and extracts a single book's details from it, using
 * the regular expressions of the configured site rule. search cancels any unfinished fetch and
 * starts a PageFetchTask, which downloads the page in the background and parses it on the main
 * thread. The callback receives either a PageResult together with the message for the response
 * status, or an error message looked up from an error code.
 */
package com.bratalia.control;

import android.os.AsyncTask;

import com.bratalia.ReaderApplication;
import com.bratalia.error.ErrorMessages;
import com.bratalia.modal.Book;
import com.bratalia.modal.Book.BookAttribute;
import com.bratalia.net.ContentLoader;
import com.bratalia.net.RegexUtils;
import com.bratalia.net.SiteConfigHolder;
import com.bratalia.net.StringUtils;
import com.utils.AppUtils;

/**
 * 爬取360搜索的书籍页面
 */
public class BookSearcher360 {

	private static BookSearcher360 instance = null;
	
	/**
	 * 日志TAG
	 */
	private static String TAG = "BookSearcher360";
	
	private BookSearcher360() {}
	
	/**
	 * Created lazily on the first call; every later call returns the same object, so currentTask
	 * is shared by all callers.
	 */
	public static BookSearcher360 getInstance() {
		if (instance == null) {
			instance = new BookSearcher360();
		}
		
		return instance;
	}
	
	/**
	 * 当前的页面爬取任务
	 */
	private PageFetchTask currentTask = null;
	
	public AsyncTask search(String keyword, PageCallback callback) {
		// An empty keyword returns null and the callback is never called.
		if (StringUtils.isEmpty(keyword)) return null;
		
		//取消未完成的任务
		if (!AppUtils.isTaskFinished(currentTask)) {
			// The cancelled task reports through its own onCancelled to its own callback.
			currentTask.cancel(true);
		}
		currentTask = new PageFetchTask(keyword, callback);
		currentTask.execute();
		return currentTask;
	}
	
	private class PageFetchTask extends AsyncTask<Object, Object, String> {
		
		private PageCallback callback = null;
		/**
		 * 错误码
		 */
		private int errorCode = 0;
		
		/**
		 * 搜索关键字
		 */
		private String keyword = null;
		private String requestUrl = null;
		
		public PageFetchTask(String keyword, PageCallback callback) {
			this.callback = callback;
			this.keyword = keyword;
			// The URL is built once here, on the thread that calls search, before the background
			// fetch starts.
			this.requestUrl = SiteConfigHolder.getInstance().siteRule.buildSearchUrl(keyword);
		}
		
		protected String fetchPage(Object... strings) {
			ContentLoader.FetchResult r = ContentLoader.loadCompressed(requestUrl);
			// The status code is kept so parsePage can turn it into a message for onResult.
			this.errorCode = r.statusCode;
			return r.text;
		}
		
		protected void parsePage(String s) {
			super.onPostExecute(s);
			if (StringUtils.isEmpty(s)) {
				//没有内容，有可能是网络状态错误
				this.errorCode = 1;
				callback.onError(ReaderApplication.getAppContext().getString(ErrorMessages.getErrorResId(errorCode)));
			} else {
				//regex
				BookAttribute bookAttr = new BookAttribute();
				// The keyword doubles as the book id.
				bookAttr.id = keyword;
				//名称
				bookAttr.name = RegexUtils.find(s, SiteConfigHolder.getInstance().siteRule.namePattern());
				//作者
				bookAttr.author = RegexUtils.find(s, SiteConfigHolder.getInstance().siteRule.authorPattern());
				//状态
				bookAttr.status = Book.transStatus(RegexUtils.find(s, SiteConfigHolder.getInstance().siteRule.statusPattern()));
				bookAttr.classify = RegexUtils.find(s, SiteConfigHolder.getInstance().siteRule.classifyPattern());
				// Adds the scheme to the matched address; a null match leaves the cover unset.
				String cover = RegexUtils.find(s, SiteConfigHolder.getInstance().siteRule.coverPattern());
				if (cover != null) bookAttr.cover = "http:" + cover;
				bookAttr.description = RegexUtils.find(s, SiteConfigHolder.getInstance().siteRule.descriptionPattern());
				String link = RegexUtils.find(s, SiteConfigHolder.getInstance().siteRule.chapterPattern());
				
				//返回结果
				PageResult result = new PageResult();
				result.bookId = keyword;
				// Removes every backslash, so an escaped match such as a\/b becomes a/b; no match
				// gives an empty string.
				result.firstChapter = link != null ?link.replaceAll("\\\\", ""):"";
				result.book = bookAttr;
				
				// onResult also carries the message for the stored status code, even after a
				// successful parse.
				callback.onResult(result, ReaderApplication.getAppContext().getString(ErrorMessages.getErrorResId(errorCode)));
			}
		}
		
		@Override
		protected String doInBackground(Object... params) {
			return fetchPage(params);
		}

		@Override
		protected void onPostExecute(String result) {
			parsePage(result);
		}
		
		@Override
		protected void onCancelled() {
			//错误码
			errorCode = 7;
			callback.onError(ReaderApplication.getAppContext().getString(ErrorMessages.getErrorResId(errorCode)));
		}
	};
	
	public static interface PageCallback {
		/**
		 * 每次请求最多只有1条数据
		 * @param result 内容
		 * @param errorMessage 错误信息
		 */
		public void onResult(PageResult result, String errorMessage);
		
		/**
		 * 请求错误
		 * @param errString 错误信息
		 */
		public void onError(String errString);
	}
	
	/**
	 * Non-static inner class, so creating one needs an enclosing BookSearcher360 instance.
	 */
	public class PageResult {
		/**
		 * 书籍详情
		 */
		public BookAttribute book = new BookAttribute();
		/**
		 * 第一章url
		 */
		public String firstChapter = "";
		
		/**
		 * 书籍id
		 */
		public String bookId = "";
	}
}
