/*
 * Runs two kinds of background web lookups and reports their results through callbacks. search
 * fetches the configured search site's page for a keyword and pulls book records out of it with
 * that site's regexes. It keeps only books whose domain passes all three rule managers and returns
 * them as a SearchResult. searchBookId fetches a signed search-engine results page, takes the
 * first numeric bid value from it and stores it in the shared bookId field. Each kind keeps at
 * most one task running: starting a new one cancels the previous unfinished task, which then
 * reports an error through its own callback.
 */
package com.bratalia.control;

import android.os.AsyncTask;

import com.bratalia.ReaderApplication;
import com.bratalia.error.ErrorMessages;
import com.bratalia.net.ContentLoader;
import com.bratalia.net.RegexUtils;
import com.bratalia.net.SiteConfigHolder;
import com.bratalia.net.StringUtils;
import com.utils.AppUtils;
import com.utils.UrlSigner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import qihoo.cn.catalogtrans.CatalogTransManager;
import qihoo.cn.localtrans.RuleManager;
import qihoo.cn.transrule.TransRuleManager;

public class BookSearcher2 {

	private static String TAG = "BookSearcher360";
	/**
	 * Created on the first getInstance call and reused afterwards.
	 */
	private static BookSearcher2 instance = null;

	private SearchTask searchTask = null;
	private BookIdTask bookIdTask = null;

	/**
	 * Set by each BookIdTask that receives a non-empty page, so it can become an empty string when
	 * no bid is found.
	 */
	public String bookId = "";

	private BookSearcher2() {

	}

	public static BookSearcher2 getInstance() {
		if (instance == null) {
			instance = new BookSearcher2();
		}
		return instance;
	}

	public AsyncTask search(final String keyword, SearchCallback callback) {
		if (StringUtils.isEmpty(keyword)) {
			return null;
		}

		// A cancelled task calls its callback's onError rather than onResults, so searching twice
		// in quick succession yields an error for the first keyword.
		if (!AppUtils.isTaskFinished(searchTask)) {
			searchTask.cancel(true);
		}

		searchTask = new SearchTask(keyword, callback);
		searchTask.execute();
		return searchTask;
	}

	/**
	 * Sorts books into two groups by whether their "domain" passes CatalogTransManager,
	 * RuleManager and TransRuleManager. A group's key is added only once a book lands in it, so
	 * when no book qualifies there is no "valid_array" key and get returns null. A JSONException,
	 * such as a record without "domain", stops the loop and returns the books sorted so far.
	 */
	private HashMap<String, JSONArray> splitByValidity(JSONArray books) {
		HashMap<String, JSONArray> resultMap = new HashMap<String, JSONArray>();

		JSONArray validBooks = new JSONArray();
		JSONArray invalidBooks = new JSONArray();

		try {
			for (int i = 0; i < books.length(); i++) {
				JSONObject book = books.getJSONObject(i);
				String listurl = book.getString("domain");
				if (CatalogTransManager.getInstance().hasSite(listurl)
						&& RuleManager.getInstance().isKnownSite(listurl)
						&& TransRuleManager.getInstance().isRuledHost(listurl)) {
					validBooks.put(book);
					resultMap.put("valid_array", validBooks);
				} else {
					invalidBooks.put(book);
					resultMap.put("invalid_array", invalidBooks);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return resultMap;
	}

	/**
	 * Flattens each book object into a string map: "domain" becomes "listurl" and "newChapter"
	 * becomes "maxName". Missing fields become empty strings through optString. A null array gives
	 * null, not an empty list.
	 */
	private List<HashMap<String, String>> buildResultList(JSONArray results) {
		if (results == null) {
			return null;
		}
		List<HashMap<String, String>> resultList = new ArrayList<HashMap<String, String>>();
		for (int i = 0; i < results.length(); i++) {
			HashMap<String, String> item = new HashMap<String, String>();
			JSONObject book = results.optJSONObject(i);
			item.put("listurl", book.optString("domain"));
			item.put("name", book.optString("name")); // 书名
			item.put("sid", book.optString("sid"));
			item.put("updatetime", book.optString("updatetime"));
			item.put("maxName", book.optString("newChapter"));
			resultList.add(item);
		}
		return resultList;
	}

	public AsyncTask searchBookId(String query, String category, BookIdCallback callback) {
		if (StringUtils.isEmpty(query)) {
			return null;
		}

		if (!AppUtils.isTaskFinished(bookIdTask)) {
			bookIdTask.cancel(true);
		}

		bookIdTask = new BookIdTask(query, category, callback);
		bookIdTask.execute();
		return bookIdTask;
	}

	private class BookIdTask extends AsyncTask<Object, Integer, String> {

		private BookIdCallback callback = null;

		private int state = 0;

		private String keyword = null;
		private String suffixKeyword = null;

		private String url = null;

		public BookIdTask(String query,
				String category,
				BookIdCallback callback) {
			this.callback = callback;
			// query is non-empty here because searchBookId checks it first, and stripTrailingPunct
			// reads its last character.
			keyword = stripTrailingPunct(query);
			// When category is non-empty, it is URL-encoded and appended after a "+". For example,
			// query "abc!" with category "x" searches for the encoded "abc" followed by "+" and
			// the encoded "x".
			suffixKeyword = StringUtils.encode(category);
			String encodedKeyword = StringUtils.encode(keyword);
			if (!StringUtils.isEmpty(suffixKeyword)) {
				suffixKeyword = "+" + suffixKeyword;
			}
			String url360 = "https://m.so.com/s?q=";
			String signedUrl = UrlSigner.sign(url360 + encodedKeyword + suffixKeyword);
			url = signedUrl;
		}

		@Override
		protected String doInBackground(Object... params) {
			return fetchPage(params);
		}

		protected String fetchPage(Object... params) {
			ContentLoader.FetchResult result = ContentLoader.loadCompressed(this.url);
			// The loader's status code becomes the task state, which is later turned into the
			// message passed along with a successful result.
			this.state = result.statusCode;
			return result.text;
		}

		@Override
		protected void onPostExecute(String result) {
			handleResult(result);
		}

		protected void handleResult(String result) {
			super.onPostExecute(result);
			if (StringUtils.isEmpty(result)) {
				// An empty page is treated as state 1, which ErrorMessages maps to an error string
				// resource.
				this.state = 1;
				callback.onError(ReaderApplication.getAppContext().getString(ErrorMessages.getErrorResId(this.state)));
			} else {
				// This is assigned before the empty check, so a page without a bid replaces any
				// earlier id with "".
				bookId = extractBid(result);
				if (StringUtils.isEmpty(bookId)) {
					// The page was fetched but contained no bid, so the fixed code "301002" is
					// reported.
					callback.onError(ReaderApplication.getAppContext().getString(ErrorMessages.getErrorResIdByCode("301002")));
				} else {
					callback.onBookId(bookId, ReaderApplication.getAppContext().getString(ErrorMessages.getErrorResId(this.state)));
				}
			}
		}

		@Override
		protected void onCancelled() {
			// Both task types use state 7 for cancellation.
			this.state = 7;
			this.callback.onError(ReaderApplication.getAppContext().getString(ErrorMessages.getErrorResId(this.state)));
		}

		/**
		 * Finds the first "bid" followed by "=" or its URL-encoded form "%3D" and then digits. For
		 * example, "...?bid%3D12345&..." yields "12345". Returns "" when there is no match.
		 */
		private String extractBid(String result) {
			final String pattern = "bid(=|%3D)(\\d+)";
			Matcher m = Pattern.compile(pattern).matcher(result);
			if (m.find()) {
				return m.group(2).toString();
			}
			return "";
		}

		// if the last character is one of these marks, every occurrence of it is removed
		private String stripTrailingPunct(String query) {
			Character[] p = new Character[] { '！', '!', '.' };
			String stripped = query;
			for (int i = 0; i < p.length; i++) {
				if (p[i].charValue() == query.charAt(query.length() - 1)) {
					stripped = query.replace("" + query.charAt(query.length() - 1), "");
				}
			}
			return stripped;
		}
	}

	private class SearchTask extends AsyncTask<Object, Integer, String> {

		private SearchCallback callback = null;

		private int state = 0;

		private String keyword = null;

		private String url = null;

		public SearchTask(String keyword, SearchCallback callback) {
			this.callback = callback;
			this.keyword = keyword;
			// The URL is built once, from the search-site config as it is at construction time.
			this.url = SiteConfigHolder.getInstance().searchSite.buildSearchUrl(keyword);
		}

		@Override
		protected String doInBackground(Object... params) {
			return fetchPage(params);
		}

		protected String fetchPage(Object... params) {
			ContentLoader.FetchResult result = ContentLoader.loadCompressed(this.url);
			this.state = result.statusCode;
			return result.text;
		}

		@Override
		protected void onPostExecute(String result) {
			handleResult(result);
		}

		protected void handleResult(String result) {
			super.onPostExecute(result);
			if (StringUtils.isEmpty(result)) {
				this.state = 1;
				this.callback.onError(ReaderApplication.getAppContext().getString(ErrorMessages.getErrorResId(this.state)));
			} else {
				SearchResult ret = new SearchResult();
				ret.keyword = this.keyword;
				try {
					JSONArray books = RegexUtils.extractItems(result,
							SiteConfigHolder.getInstance().searchSite.getListRegex(),
							SiteConfigHolder.getInstance().searchSite.getItemRegex(),
							SiteConfigHolder.getInstance().searchSite.getFieldRegex()
							);
					HashMap<String, JSONArray> validMap = splitByValidity(books);
					// When no book passes the checks, the map lookup is null, so both books and
					// validBooks become null rather than empty.
					ret.books = buildResultList(validMap.get("valid_array"));
					ret.validBooks = validMap.get("valid_array");
				} catch (Exception e) {
					e.printStackTrace();
				}
				callback.onResults(ret, ReaderApplication.getAppContext().getString(ErrorMessages.getErrorResId(this.state)));
			}

		}

		@Override
		protected void onCancelled() {
			this.state = 7;
			callback.onError(ReaderApplication.getAppContext().getString(ErrorMessages.getErrorResId(this.state)));
		}
	}

	/**
	 * Holds search output; books and validBooks describe the same filtered books, one as string
	 * maps and one as the raw JSON objects.
	 */
	public class SearchResult {
		public List<HashMap<String, String>> books = new ArrayList<HashMap<String, String>>();
		public JSONArray validBooks = new JSONArray();
		public String keyword = null;
	}

	public static interface SearchCallback {
		public void onResults(SearchResult ret, String msg);

		public void onError(String error);
	}

	public static interface BookIdCallback {
		public void onBookId(String bookId, String msg);
		public void onError(String error);
	}

}
