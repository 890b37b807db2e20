/*
 * Reads the scraping config once and keeps it as a lazily created singleton, split into a search
 * part and a book part. Each part is wrapped so that absent keys read as empty strings and never
 * throw. Both parts build their URLs through the shared buildUrl.
 */
package com.bratalia.net;

import com.utils.storage.FileUtils;

import org.json.JSONObject;

/**
 * Scraping config of the two search pages, read once from the file "site_config.json":
 * <pre>
 * {"search":{"url":"http://host/s?q=%s","list":"regex","item":"regex",
 *            "fields":{"domain":"regex","name":"regex","sid":"regex","updatetime":"regex","newChapter":"regex"}},
 *  "book":{"url":"http://host/book?id=%s","name":"regex","author":"regex","status":"regex","classify":"regex",
 *          "cover":"regex","description":"regex","chapter":"regex"}}
 * </pre>
 * Every regex takes its value from group 1. A missing or broken file leaves both parts empty:
 * the URLs are "" and nothing matches.
 */
public class SiteConfigHolder {

	private static SiteConfigHolder instance = null;

	public final SearchSite searchSite;
	public final SiteRule siteRule;

	private SiteConfigHolder(JSONObject config) {
		searchSite = new SearchSite(config.optJSONObject("search"));
		siteRule = new SiteRule(config.optJSONObject("book"));
	}

	/**
	 * Synchronized so that concurrent first calls read the file only once. The instance is stored
	 * even when reading or parsing fails, so a failed load is not retried while the process lives.
	 */
	public static synchronized SiteConfigHolder getInstance() {
		if (instance == null) {
			JSONObject config = new JSONObject();
			try {
				String text = FileUtils.readText("site_config.json");
				// Empty text keeps the empty config instead of being parsed.
				if (!StringUtils.isEmpty(text)) {
					config = new JSONObject(text);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			instance = new SiteConfigHolder(config);
		}
		return instance;
	}

	private static String buildUrl(JSONObject part, String keyword) {
		String format = part.optString("url");
		if (StringUtils.isEmpty(format)) {
			return "";
		}
		return String.format(format, StringUtils.encode(keyword));
	}

	public static class SearchSite {
		private final JSONObject part;

		SearchSite(JSONObject part) {
			// A missing part becomes an empty object, so every getter returns "" instead of
			// failing.
			this.part = part != null ? part : new JSONObject();
		}

		public String buildSearchUrl(String keyword) {
			return buildUrl(part, keyword);
		}

		public String getListRegex() {
			return part.optString("list");
		}

		public String getItemRegex() {
			return part.optString("item");
		}

		public JSONObject getFieldRegex() {
			JSONObject fields = part.optJSONObject("fields");
			// With no field map, extractItems still yields one empty object per item match.
			return fields != null ? fields : new JSONObject();
		}
	}

	public static class SiteRule {
		private final JSONObject part;

		SiteRule(JSONObject part) {
			this.part = part != null ? part : new JSONObject();
		}

		/**
		 * Builds the book page URL from the book id, using the "url" of the book part.
		 */
		public String buildSearchUrl(String bookId) {
			return buildUrl(part, bookId);
		}

		public String namePattern() {
			return part.optString("name");
		}

		public String authorPattern() {
			return part.optString("author");
		}

		public String statusPattern() {
			return part.optString("status");
		}

		public String classifyPattern() {
			return part.optString("classify");
		}

		public String coverPattern() {
			return part.optString("cover");
		}

		public String descriptionPattern() {
			return part.optString("description");
		}

		public String chapterPattern() {
			return part.optString("chapter");
		}
	}
}
