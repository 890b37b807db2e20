package com.bratalia.modal;

import com.bratalia.net.StringUtils;
import com.utils.AppUtils;
import com.utils.TimeUtils;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Book data passed between the server, the caches and the screens. Objects kept in the file caches
 * (chapter lists, chapter contents) are Java-serialized.
 */
public class Book {

	/**
	 * Status text of a detail page: finished books give 1, everything else (serializing, unknown,
	 * null) gives 0.
	 */
	public static int transStatus(String status) {
		if (status != null && (status.contains("完结") || status.contains("完本")
				|| status.contains("全本") || status.contains("已完成"))) {
			return 1;
		}
		return 0;
	}

	/**
	 * What BookGetter's fetch tasks load a server response into. Implementations are created by
	 * reflection and need a public no-argument constructor.
	 */
	public static interface BookInterface {
		public int getCreateTime();

		public boolean isExpired(int expireSeconds);

		public void loadJson(JSONObject json) throws JSONException;
	}

	/**
	 * One book of a search or list result.
	 */
	public static class BookMeta implements Serializable {
		private static final long serialVersionUID = 1L;
		public String id = "";
		public String name = "";
		public String author = "";
		public String description = "";
		public String classify = "";
		public String cover = "";
		public String lastChapter = "";
		public String site = "";
		public int status = 0;
		public int chn = 0;
		public int updatetime = 0;

		public BookMeta() {
		}

		public String getName() {
			return name;
		}

		public String getCover() {
			return cover;
		}

		/**
		 * Reads one list item (id, name, author, desc, classify, cover, status, nch, uptime,
		 * newest_title, site); absent keys give empty values.
		 */
		public void loadJson(JSONObject json) throws JSONException {
			id = json.optString("id");
			name = json.optString("name");
			author = json.optString("author");
			description = json.optString("desc");
			classify = json.optString("classify");
			cover = json.optString("cover");
			status = json.optInt("status");
			chn = json.optInt("nch");
			updatetime = json.optInt("uptime");
			lastChapter = json.optString("newest_title");
			site = json.optString("site");
		}

		/**
		 * Like loadJson, but only the keys present overwrite the current values. True when the
		 * book then has an id and a name.
		 */
		public boolean mergeFrom(JSONObject json) {
			if (json == null) {
				return false;
			}
			id = json.optString("id", id);
			name = json.optString("name", name);
			author = json.optString("author", author);
			description = json.optString("desc", description);
			classify = json.optString("classify", classify);
			cover = json.optString("cover", cover);
			status = json.optInt("status", status);
			chn = json.optInt("nch", chn);
			updatetime = json.optInt("uptime", updatetime);
			lastChapter = json.optString("newest_title", lastChapter);
			site = json.optString("site", site);
			return !StringUtils.isEmpty(id) && !StringUtils.isEmpty(name);
		}
	}

	/**
	 * Book details shown by the intro pages. A status or score of -1 means unknown.
	 */
	public static class BookAttribute implements Serializable {
		private static final long serialVersionUID = 1L;
		public String id = "";
		public String name = "";
		public String author = "";
		public String description = "";
		public String cover = "";
		public String classify = "";
		public int status = -1;
		public double mark_score = -1.0;

		/**
		 * The JSON text kept as "BookAttributeTemp" for building a book without stored meta.
		 */
		public String toJsonDate() {
			JSONObject json = new JSONObject();
			try {
				json.put("name", name);
				json.put("author", author);
				json.put("description", description);
				json.put("cover", cover);
				json.put("status", status);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return json.toString();
		}
	}

	/**
	 * A book's meta and chapter list, loaded from the chapter-list response.
	 */
	public static class BookInfo extends ModelBase implements BookInterface {
		public DBBookMeta mBookMeta = null;
		public ChapterList mChapterList = null;

		public BookInfo() {
		}

		public boolean isChapterListEmpty() {
			return mChapterList == null || mChapterList.size() == 0;
		}

		/**
		 * Fills the meta from data.book and the list from data (chapters, only_newest, tsize,
		 * read_chn). A meta that does not load throws and leaves the list as it was.
		 */
		@Override
		public void loadJson(JSONObject json) throws JSONException {
			if (mBookMeta == null) {
				mBookMeta = new DBBookMeta();
			}
			mBookMeta.loadJson(json);
			if (mChapterList == null) {
				mChapterList = new ChapterList();
			}
			mChapterList.loadJson(json);
			setCreateTime(TimeUtils.now());
		}

		/**
		 * Loads as loadJson does; true when the list grew or its last chapter changed.
		 */
		public boolean loadJsonWithNewData(JSONObject json) throws JSONException {
			int oldSize = isChapterListEmpty() ? 0 : mChapterList.size();
			String oldLastId = isChapterListEmpty() ? "" : mChapterList.getLastChapterURLId();
			loadJson(json);
			if (isChapterListEmpty()) {
				return false;
			}
			return mChapterList.size() > oldSize || !oldLastId.equals(mChapterList.getLastChapterURLId());
		}
	}

	/**
	 * The chapters of one source of a book.
	 */
	public static class ChapterList extends ModelBase {
		public ArrayList<ChapterMeta> mChapters = new ArrayList<ChapterMeta>();
		/** The cached chapter range; -1 at both ends means none. */
		public int mCachedStart = -1;
		public int mCachedEnd = -1;
		private String mSid = "";
		private String mSite = "";
		private boolean mOnlyNewest = false;
		private int mReadingChn = -1;
		private long mTotalSize = 0;

		public ChapterList() {
		}

		/**
		 * data.only_newest set means data.chapters holds only the chapters from the first one's
		 * cidx on, which replace the tail of the current list. Otherwise the list is replaced.
		 */
		void loadJson(JSONObject json) throws JSONException {
			JSONObject data = json.getJSONObject("data");
			JSONArray array = data.optJSONArray("chapters");
			ArrayList<ChapterMeta> chapters = new ArrayList<ChapterMeta>();
			if (array != null) {
				for (int i = 0; i < array.length(); i++) {
					ChapterMeta meta = new ChapterMeta();
					meta.loadJson(array.getJSONObject(i));
					chapters.add(meta);
				}
			}
			mOnlyNewest = data.optInt("only_newest", 0) == 1;
			if (mOnlyNewest && !mChapters.isEmpty()) {
				if (!chapters.isEmpty()) {
					int start = mChapters.size();
					try {
						start = Math.min(start, Integer.parseInt(chapters.get(0).cidx));
					} catch (NumberFormatException e) {
						// no index: append
					}
					ArrayList<ChapterMeta> merged = new ArrayList<ChapterMeta>(mChapters.subList(0, Math.max(start, 0)));
					merged.addAll(chapters);
					mChapters = merged;
				}
			} else {
				mChapters = chapters;
			}
			long tsize = data.optLong("tsize", 0);
			if (tsize > 0 || !mOnlyNewest) {
				mTotalSize = tsize;
			}
			mReadingChn = data.optInt("read_chn", -1);
			JSONObject book = data.optJSONObject("book");
			if (book != null) {
				mSid = book.optString("sid", mSid);
				mSite = book.optString("site", mSite);
			}
			setCreateTime(TimeUtils.now());
		}

		public int size() {
			return mChapters.size();
		}

		/**
		 * Null when the index is out of range.
		 */
		public ChapterMeta getChapter(int index) {
			if (index < 0 || index >= mChapters.size()) {
				return null;
			}
			return mChapters.get(index);
		}

		public String getLastChapterURLId() {
			ChapterMeta last = getChapter(mChapters.size() - 1);
			return last == null || last.id == null ? "" : last.id;
		}

		/**
		 * The position of the last chapter, "-1" for an empty list.
		 */
		public String getLastChapterIndex() {
			return String.valueOf(mChapters.size() - 1);
		}

		public String lastChapterTitle() {
			ChapterMeta last = getChapter(mChapters.size() - 1);
			return last == null ? null : last.title;
		}

		public String getSid() {
			return mSid;
		}

		public String getSite() {
			return mSite;
		}

		public boolean isOnlyNewest() {
			return mOnlyNewest;
		}

		public void setOnlyNewest(boolean onlyNewest) {
			mOnlyNewest = onlyNewest;
		}

		/**
		 * The chapter the server placed the reader at, -1 for none.
		 */
		public int getReadingChn() {
			return mReadingChn;
		}

		public void setReadChn(int chn) {
			mReadingChn = chn;
		}

		/**
		 * The book's size in bytes as the server reports it.
		 */
		public long getTotalChapterSize() {
			return mTotalSize;
		}

		public int getChapterListMemSize() {
			int size = 64;
			for (ChapterMeta meta : mChapters) {
				size += meta.getMemSize();
			}
			return size;
		}
	}

	/**
	 * One entry of a chapter list. cidx is the 0-based position as a string.
	 */
	public static class ChapterMeta implements Serializable {
		private static final long serialVersionUID = 1L;
		public String id = "";
		public String title = "";
		public String url = "";
		public String cidx = "";
		private String site = "";

		public ChapterMeta() {
		}

		/**
		 * A chapter without an id is keyed by its url, or else by its cidx.
		 */
		void loadJson(JSONObject json) {
			url = json.optString("url");
			title = json.optString("title");
			cidx = json.optString("cidx");
			id = json.optString("id");
			if (StringUtils.isEmpty(id)) {
				id = StringUtils.isEmpty(url) ? cidx : url;
			}
			site = json.optString("site");
			JSONObject ext = json.optJSONObject("ext");
			if (StringUtils.isEmpty(site) && ext != null) {
				site = ext.optString("src");
			}
		}

		public String getUrl() {
			return url;
		}

		/**
		 * The site given with the chapter, else the host of its url, else "".
		 */
		public String getSite() {
			if (StringUtils.isEmpty(site) && !StringUtils.isEmpty(url) && url.startsWith("http")) {
				String host = AppUtils.getHost2(url);
				return host == null ? "" : host;
			}
			return site == null ? "" : site;
		}

		int getMemSize() {
			return 32 + 2 * (length(id) + length(title) + length(url) + length(cidx) + length(site));
		}
	}

	/**
	 * The text of one chapter. mType is 0 for local text, 1 for text from the network.
	 */
	public static class ChapterContent extends ModelBase implements BookInterface {
		public String mContent = "";
		public String mTitle = "";
		public String mCid = "";
		public String mUrl = "";
		public int mType = 0;

		public ChapterContent() {
		}

		/**
		 * Reads one item of data.chapter: cid, title, content and url.
		 */
		@Override
		public void loadJson(JSONObject json) throws JSONException {
			mCid = json.optString("cid", json.optString("id"));
			mTitle = json.optString("title");
			mContent = json.optString("content");
			mUrl = json.optString("url");
			mType = 1;
			setCreateTime(TimeUtils.now());
		}

		public String getContent() {
			return mContent;
		}

		public int getChapterContentMemSize() {
			return 32 + 2 * (length(mContent) + length(mTitle) + length(mCid) + length(mUrl));
		}
	}

	private static int length(String s) {
		return s == null ? 0 : s.length();
	}
}
