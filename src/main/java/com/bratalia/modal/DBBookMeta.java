/*
 * Holds one book's metadata as an ORMLite row in BookMeta, filled from JSON responses, from a
 * Book.BookMeta, or from a temporary id, name and cover. It keeps two parallel sets of fields,
 * global and per-site, and mIsGlobal picks which set the site-named getters return. loadJson
 * routes a response to updateGlobal or updateSite, which share updateCommon for the basic fields.
 * save, update and delete each fetch the DAO afresh and do nothing without an id.
 */
package com.bratalia.modal;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.bratalia.ReaderApplication;
import com.bratalia.database.DataBaseHelper;
import com.bratalia.net.StringUtils;
import com.utils.cache.DbCacher;
import com.utils.TimeUtils;
import com.utils.DebugUtils.Logger;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

@DatabaseTable(tableName = "BookMeta")
public class DBBookMeta implements Book.BookInterface, DbCacher.CacheEntity {
	private static final String LOG_TAG = "DBBookMeta";
	@DatabaseField(id = true)
	private String mId;
	@DatabaseField(defaultValue = "")
	private String mName = "";
	@DatabaseField(defaultValue = "")
	private String mAuthor = "";
	@DatabaseField(defaultValue = "")
	private String mDesc = "";
	@DatabaseField(defaultValue = "")
	private String mClassify = "";
	@DatabaseField(defaultValue = "")
	private String mCover = "";
	/**
	 * When true, the site getters report the global values, and the site book id and site host
	 * read as empty.
	 */
	@DatabaseField(defaultValue = "true")
	private boolean mIsGlobal = true;
	@DatabaseField(defaultValue = "0")
	private int mStatus = 0;

	@DatabaseField(defaultValue = "0")
	private int mGlobalUpdatetime = 0;
	@DatabaseField(defaultValue = "0")
	private int mSiteUpdatetime = 0;
	@DatabaseField(defaultValue = "0")
	private int mGlobalChn = 0;
	@DatabaseField(defaultValue = "0")
	private int mSiteChn = 0;
	@DatabaseField(defaultValue = "")
	private String mGlobalSite = "";
	@DatabaseField(defaultValue = "")
	private String mSiteSite = "";
	@DatabaseField(defaultValue = "")
	private String mSiteBookId = "";
	@DatabaseField(defaultValue = "")
	private String mGlobalLastChapter = "";
	@DatabaseField(defaultValue = "")
	private String mSiteLastChapter = "";

	/**
	 * Either BOOKMETA_TYPE_BOOKSHELF or BOOKMETA_TYPE_TEMP; setType maps anything else to the temp
	 * value, e.g. setType(5) stores 1.
	 */
	@DatabaseField(defaultValue = "0")
	private int mType = 0;
	/**
	 * -1 means no read mode was received; updateCommon only replaces it with a value other than
	 * -1.
	 */
	@DatabaseField(defaultValue = "-1")
	private int mReadMode = -1;
	@DatabaseField(defaultValue = "0")
	private int mLastModifyTime = 0;

	/**
	 * A row needs both a non-empty id and name; save writes nothing otherwise, and updateTemp,
	 * updateGlobal and updateSite return this check.
	 */
	public boolean isValid() {
		return !StringUtils.isEmpty((CharSequence) mId) && !StringUtils.isEmpty((CharSequence) mName);
	}

	public boolean updateTemp(String bid, String name, String cover) {
		mId = bid;
		mName = name;
		mCover = cover;
		return isValid();
	}

	/**
	 * optString yields an empty string for a missing key, so id, name, author, desc and cover are
	 * overwritten even when absent, while clazz is copied only when present and read_mode only
	 * when present and not -1.
	 */
	private boolean updateCommon(JSONObject jsonBook) {
		if (jsonBook == null)
			return false;
		mId = jsonBook.optString("bid");
		mName = jsonBook.optString("name");
		mAuthor = jsonBook.optString("author");
		mDesc = jsonBook.optString("desc");
		mCover = jsonBook.optString("cover");
		mStatus = jsonBook.optInt("status");
		if (jsonBook.has("clazz")) {
			mClassify = jsonBook.optString("clazz");
		}
		if (jsonBook.optInt("read_mode", -1) != -1)
			mReadMode = jsonBook.optInt("read_mode");
		return true;
	}

	public boolean updateGlobal(JSONObject jsonItem) {
		if (jsonItem == null)
			return false;
		updateCommon(jsonItem);
		mGlobalUpdatetime = jsonItem.optInt("timestamp");
		// A missing total keeps the current chapter count instead of resetting it to 0.
		mGlobalChn = jsonItem.optInt("total", mGlobalChn);
		if (jsonItem.has("sid")) {
			mSiteBookId = jsonItem.optString("sid");
		}
		if (jsonItem.has("site_name")) {
			mGlobalSite = jsonItem.optString("site_name");
		}
		if (jsonItem.has("site")) {
			mSiteSite = jsonItem.optString("site");
		}
		String listurl = jsonItem.optString("listurl");
		// When no site host was given, it is taken from the host part of listurl, which must start
		// with http here; a malformed URL is logged and leaves mSiteSite empty.
		if (StringUtils.isEmpty((CharSequence) mSiteSite) && !StringUtils.isEmpty((CharSequence) listurl) && listurl.startsWith("http")) {
			try {
				mSiteSite = new URL(listurl).getHost();
			} catch (MalformedURLException e) {
				Logger.error(LOG_TAG, e);
			}
		}
		JSONObject extObj = jsonItem.optJSONObject("ext");
		if (extObj != null) {
			// A missing latestCh object makes the title lookup throw; the exception is logged and
			// the last chapter keeps its previous value.
			try {
				JSONObject chapterJsonObject = extObj.optJSONObject("latestCh");
				String lastChapter = chapterJsonObject.optString("title");
				mGlobalLastChapter = lastChapter;
			} catch (Exception e) {
				Logger.error(LOG_TAG, e);
			}
		}
		return isValid();
	}

	/**
	 * Unlike updateGlobal, expects the whole response: the book sits under data.book while total
	 * is read from the top level. site, site_name and sid are overwritten unconditionally, and the
	 * listurl fallback has no http prefix check.
	 */
	boolean updateSite(JSONObject jsonItem) {
		if (jsonItem == null)
			return false;
		JSONObject jsonData = jsonItem.optJSONObject("data");
		if (jsonData == null)
			return false;
		JSONObject jsonBook = jsonData.optJSONObject("book");
		if (jsonBook == null)
			return false;

		updateCommon(jsonBook);
		mSiteUpdatetime = jsonBook.optInt("timestamp");
		mSiteChn = jsonItem.optInt("total");
		mSiteSite = jsonBook.optString("site");
		mGlobalSite = jsonBook.optString("site_name");
		mSiteBookId = jsonBook.optString("sid");
		String listurl = jsonBook.optString("listurl");
		if (StringUtils.isEmpty((CharSequence) mSiteSite) && !StringUtils.isEmpty((CharSequence) listurl)) {
			try {
				mSiteSite = new URL(listurl).getHost();
			} catch (MalformedURLException e) {
				Logger.error(LOG_TAG, e);
			}
		}
		JSONObject extObj = jsonBook.optJSONObject("ext");
		if (extObj != null) {
			try {
				JSONObject chapterJsonObject = extObj.optJSONObject("latestCh");
				String lastChapter = chapterJsonObject.optString("title");
				mSiteLastChapter = lastChapter;
			} catch (Exception e) {
				Logger.error(LOG_TAG, e);
			}
		}
		return isValid();
	}


	public String getId() {
		return mId;
	}

	public String getName() {
		return mName;
	}

	public String getAuthor() {
		return mAuthor;
	}

	public String getDesc() {
		return mDesc;
	}

	public String getClassify() {
		return mClassify;
	}

	public int getStatus() {
		return mStatus;
	}

	public String getCover() {
		return mCover;
	}

	public int getGlobalUpdatetime() {
		return mGlobalUpdatetime;
	}

	/**
	 * Site-named getters fall back to the global values while mIsGlobal is set, so callers need
	 * not check the mode themselves.
	 */
	public int getSiteUpdatetime() {
		return mIsGlobal ? mGlobalUpdatetime : mSiteUpdatetime;
	}

	public String getGlobalLastChapter() {
		return mGlobalLastChapter;
	}

	public String getSiteLastChapter() {
		return mIsGlobal ? mGlobalLastChapter : mSiteLastChapter;
	}

	public int getGlobalChn() {
		return mGlobalChn;
	}

	public int getSiteChn() {
		return mIsGlobal ? mGlobalChn : mSiteChn;
	}

	public void setIsGlobal(boolean isGlobal) {
		mIsGlobal = isGlobal;
	}

	public boolean getIsGlobal() {
		return mIsGlobal;
	}


	public String getGlobalSite() {
		return mGlobalSite;
	}

	public String getSiteBookId() {
		return mIsGlobal ? "" : mSiteBookId;
	}

	public int getReadMode() {
		return mReadMode;
	}

	public String getSiteSite() {
		return mIsGlobal ? "" : mSiteSite;
	}

	// 0 - Bookshelf, 1 - temp
	public int getType() {
		return mType;
	}

	public void setType(int type) {
		if (type != BOOKMETA_TYPE_BOOKSHELF && type != BOOKMETA_TYPE_TEMP) {
			type = BOOKMETA_TYPE_TEMP;
		}
		mType = type;
	}

	@Override
	public void save() {
		// An invalid row is silently not saved; createOrUpdate inserts or replaces the row keyed
		// by mId.
		if (isValid()) {
			RuntimeExceptionDao<DBBookMeta, String> mMetaDao;
			DataBaseHelper dbHelper = OpenHelperManager.getHelper(ReaderApplication.getAppContext(), DataBaseHelper.class);
			mMetaDao = dbHelper.getBookMetaDao();
			mMetaDao.createOrUpdate(this);
		}
	}

	public void update(String key, Object value) {
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put(key, value);
		update(params);
	}

	/**
	 * Writes only the given columns for this row: keys go into the SQL as column names, values are
	 * bound as strings and Booleans become 1 or 0. Nothing happens with an empty map or empty id,
	 * and exceptions from the DAO are not caught here.
	 */
	public void update(HashMap<String, Object> values) {
		if (values != null && values.size() > 0 && !StringUtils.isEmpty((CharSequence) mId)) {
			String sql = "update BookMeta set ";
			List<String> args = new ArrayList<String>();
			boolean first = true;
			for (Map.Entry<String, Object> entry : values.entrySet()) {
				if (!first) {
					sql += ",";
				}
				Object v = entry.getValue();
				if (v instanceof Boolean) {
					if ((Boolean) v) {
						sql += entry.getKey() + " = ? ";
						args.add("1");
					} else {
						sql += entry.getKey() + " = ? ";
						args.add("0");
					}
				} else {
					sql += entry.getKey() + " = ? ";
					args.add(String.valueOf(entry.getValue()));
				}
				first = false;
			}
			sql += "WHERE mId = ?;";
			args.add(mId);
			RuntimeExceptionDao<DBBookMeta, String> mMetaDao;
			DataBaseHelper dbHelper = OpenHelperManager.getHelper(ReaderApplication.getAppContext(), DataBaseHelper.class);
			mMetaDao = dbHelper.getBookMetaDao();
			mMetaDao.executeRaw(sql, args.toArray(new String[args.size()]));
		}
	}

	/**
	 * With a create time of 0 and isExpired always returning false, expiry checks on this entity
	 * never report it stale.
	 */
	@Override
	public int getCreateTime() {
		return 0;
	}

	@Override
	public boolean isExpired(int expireSeconds) {
		return false;
	}

	/**
	 * Accepts only responses with errno 0 and a data.book object. isglobal, when present, sets the
	 * mode first; global data goes through updateGlobal and then takes total from the top level,
	 * while site data passes the whole response to updateSite and returns whatever the result's
	 * validity. Every other case, including an invalid global book, ends in a JSONException with
	 * an empty message.
	 */
	@Override
	public void loadJson(JSONObject jsonNormalData) throws JSONException {
		if (jsonNormalData != null && jsonNormalData.optInt("errno") == 0) {
			boolean isGlobal = true;
			if (jsonNormalData.has("isglobal")) {
				// The fallback keeps the current mode when isglobal exists but cannot be read as a
				// boolean.
				isGlobal = jsonNormalData.optBoolean("isglobal", mIsGlobal);
				mIsGlobal = isGlobal;
			}
			JSONObject dataJson = jsonNormalData.optJSONObject("data");
			if (dataJson != null) {
				JSONObject jsonBook = dataJson.optJSONObject("book");
				if (jsonBook != null) {
					if (isGlobal) {
						if (updateGlobal(jsonBook)) {
							mGlobalChn = jsonNormalData.optInt("total");
							return;
						}
					} else {
						updateSite(jsonNormalData);
						return;
					}
				}
			}
		}
		throw new JSONException("");
	}

	/**
	 * No-op without an id; otherwise removes the row by primary key.
	 */
	@Override
	public void delete() {
		if (StringUtils.isEmpty((CharSequence) mId))
			return;
		DataBaseHelper dbHelper = OpenHelperManager.getHelper(ReaderApplication.getAppContext(), DataBaseHelper.class);
		RuntimeExceptionDao<DBBookMeta, String> mMetaDao = dbHelper.getBookMetaDao();
		mMetaDao.deleteById(mId);
	}

	@Override
	public String getKey() {
		return mId;
	}

	/**
	 * Only stamps the object; nothing is written until save or update.
	 */
	@Override
	public void updateTs() {
		mLastModifyTime = TimeUtils.getCurrentTime();
	}

	public static final int BOOKMETA_TYPE_BOOKSHELF = 0;
	public static final int BOOKMETA_TYPE_TEMP = 1;

	/**
	 * Copies a Book.BookMeta into the global fields only and forces global mode; site fields, type
	 * and read mode keep their defaults, and nothing is saved.
	 */
	public static DBBookMeta parseToDB(Book.BookMeta meta) {
		DBBookMeta item = new DBBookMeta();
		item.mId = meta.id;
		item.mName = meta.name;
		item.mAuthor = meta.author;
		item.mClassify = meta.classify;
		item.mCover = meta.cover;
		item.mDesc = meta.description;
		item.mGlobalChn = meta.chn;
		item.mGlobalLastChapter = meta.lastChapter;
		item.mGlobalSite = meta.site;
		item.mGlobalUpdatetime = meta.updatetime;
		item.mIsGlobal = true;
		item.mStatus = meta.status;
		return item;
	}
}
