/*
 * Keeps one reading-progress row per book in the ReadRecord table through OrmLite, keyed by the
 * book's gid. A record is built empty, from an id, or from a server JSON object, and merge then
 * folds a newer copy into an existing record and reports whether anything changed. The set*
 * methods change only the in-memory fields. Each update* method also hands the changed field names
 * and values to the inherited update calls. The four overrides at the end return the table name,
 * DAO, id column name and id value for this record.
 */
package com.bratalia.modal;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.bratalia.ReaderApplication;
import com.bratalia.database.DataBaseHelper;
import com.bratalia.net.StringUtils;
import com.utils.TimeUtils;
import com.utils.DebugUtils.Logger;
import com.utils.AppUtils;

import java.util.HashMap;

import org.json.JSONObject;

@DatabaseTable(tableName = "ReadRecord")
public class DBReadRecord extends DBBase {

	private static final String LOG_TAG = DBReadRecord.class.getSimpleName();

	/**
	 * Bookshelf area codes kept in area_flag; the JSON constructor raises any negative area id to
	 * BASE (0), so ALL never comes from there.
	 */
	public static final int E_BOOKSHELF_AREA_ALL = -1;
	public static final int E_BOOKSHELF_AREA_BASE = 0;
	public static final int E_BOOKSHELF_AREA_FAT = 1;
	public static final int E_BOOKSHELF_AREA_FAVORITES = 2;
	public static final int E_BOOKSHELF_AREA_LOCAL = 3;

	/**
	 * Values for mRecordType; isOnBookshelf is true only for BOOKSHELF, and any other value counts
	 * as a plain reading record.
	 */
	public static final int E_RECORD_TYPE_READRECORD = 0;
	public static final int E_RECORD_TYPE_BOOKSHELF = 1;

	/**
	 * Values for mDeleteFlag; isDeleted tests only for DELETE, so any other value reads as not
	 * deleted.
	 */
	public static final int E_DELETE_FLAG_NORMAL = 0;
	public static final int E_DELETE_FLAG_DELETE = 1;
	
	/**
	 * Values for mCacheStatus; resetCacheInfo returns it to NONE.
	 */
	public static final int E_CACHE_STATUS_NONE = 0;
	public static final int E_CACHE_STATUS_DOING = 1;
	public static final int E_CACHE_STATUS_FINISH = 2;
	

	/**
	 * Primary key, filled from the server's gid; isValid looks only at this field, and the JSON
	 * constructor reads nothing else while it is empty.
	 */
	@DatabaseField(id = true)
	private String id;// 主键 gid
	/**
	 * -1 in both the Java initializer and the column default, and the JSON constructor also falls
	 * back to -1 when readchapterid is absent.
	 */
	@DatabaseField(defaultValue = "-1")
	private int cidx = -1;// 最后一次阅读的章节号
	@DatabaseField(defaultValue = "-1")
	private int pageIdx = -1;//最后一次阅读的章节页码
	@DatabaseField(defaultValue = "0")
	private int total = 0;// 最后一次检查书籍时的总章节数
	/**
	 * merge compares this value to decide whether the other copy's reading position replaces this
	 * one.
	 */
	@DatabaseField(defaultValue = "0")
	private int readTimestamp = 0;// 服务器端已读章节的更新时间戳readerdate
	/**
	 * merge compares this value to decide whether the chapter total is replaced and whether
	 * mHasNew is raised.
	 */
	@DatabaseField(defaultValue = "0")
	private int updateTimestamp = 0;// 最后一次检查书籍时的更新时间戳
	@DatabaseField(defaultValue = "")
	private String cid = "";// 最后一次阅读的章节 cid
	@DatabaseField(defaultValue = "")
	private String cname = "";// 最后一次阅读的章节的名字
	@DatabaseField(defaultValue = "0")
	private int area_flag = 0;// 这本书在书架上面的区域
	@DatabaseField(defaultValue = "false")
	private boolean secret = false;//秘密阅读
	@DatabaseField(defaultValue = "false")
	private boolean mIsRecommended = false;//推荐
	@DatabaseField(defaultValue = "false")
	private boolean mIsLocalMode = false;//本地章节进度
	@DatabaseField(defaultValue = "1")
	private int mReadMode = 1;//阅读模式
	@DatabaseField(defaultValue = "false")
	private boolean mHasNew = false;//有更新
	@DatabaseField(defaultValue = "false")
	private boolean mIsAutoCache = false;//是否自动下载新章节
	
	/**
	 * Decides bookshelf versus plain reading record; merge always takes the other copy's value.
	 */
	@DatabaseField(defaultValue = "0")
	private int mRecordType = E_RECORD_TYPE_READRECORD;//本数据在本地数据库中被保存的类型
	@DatabaseField(defaultValue = "0")
	private int mDeleteFlag = E_DELETE_FLAG_NORMAL;//是否标记删除
	@DatabaseField(defaultValue = "")
	private String mBookName = "";//书籍名字
	@DatabaseField(defaultValue = "0")
	private int mCacheStatus = E_CACHE_STATUS_NONE;//存储状态
	@DatabaseField(defaultValue = "0")
	private int mCacheSize = 0;//0表示没有存过
	@DatabaseField(defaultValue = "0")
	private int mCacheStart = 0;//cache开始下载章节
	@DatabaseField(defaultValue = "")
	private String mSite = "";//小说来源
	@DatabaseField(defaultValue = "0")
	private int mCacheChn = 0;//总cache chp
	@DatabaseField(defaultValue = "")
	private String mCacheLastTitle = "";//最后缓存的章节名， 显示给用户
	@DatabaseField(defaultValue = "")
	private String mOperId = "";//操作id
	@DatabaseField(defaultValue = "false")
	private boolean mIsAutoTrans = false;//是否自动跳转至最新章节
	@DatabaseField(defaultValue = "1")
	private boolean mIsNoticeTrans = true;//是否在有更新时提示用户
	@DatabaseField(defaultValue = "0")
	private boolean mIsHideReadRecord = false;//历史记录中是否隐藏该书
	/**
	 * Stored as an int flag, read from the JSON key filter, copied by merge and returned by
	 * isFilterBook.
	 */
	@DatabaseField(defaultValue = "0")
	private int mIsFilterBook = 0;
	public String mAreaName = "";


	/**
	 * OrmLite builds rows read from the table through this no-argument constructor.
	 */
	public DBReadRecord() {
		super();
	}

	public DBReadRecord(String id) {
		super();
		this.id = id;
	}

	/**
	 * Without a gid, optString yields an empty id, isValid fails, and every other field keeps its
	 * default.
	 */
	public DBReadRecord(JSONObject collect) {
		super();

		this.id = collect.optString("gid");

		if (isValid()) {
			this.cidx = collect.optInt("readchapterid", -1);
			this.cid = collect.optString("cid", "");
			this.cname = collect.optString("cname", "");
			this.readTimestamp = collect.optInt("readerdate", 0);
			// A server time later than the device clock is clamped to now, so it cannot outrank
			// later local reading updates in merge.
			int current = TimeUtils.now();
			if (this.readTimestamp > current) {
				this.readTimestamp = current;
			}
			this.updateTimestamp = collect.optInt("timestamp", 0);
			this.total = collect.optInt("total");
			this.mBookName = collect.optString("name", "");
			// Falls back to -1 when read_mode is absent, unlike the field default of 1.
			this.mReadMode = collect.optInt("read_mode", -1);
			this.area_flag = collect.optInt("area_id", 0);
			// A negative area id such as -1 is stored as 0, the base area.
			if(area_flag < 0) area_flag = 0;
			this.mAreaName = collect.optString("area_name");
			// Mode 0 is raised to 1 only when force_read_mode is exactly 1; any other mode is left
			// as sent.
			if(mReadMode == 0) {
				int force_mode = collect.optInt("force_read_mode", -1);
				if(force_mode == 1) {
					Logger.info(LOG_TAG, "Read mode changed from 0 to 1");
					mReadMode = 1;
				}

			}
			this.mIsFilterBook = collect.optInt("filter", 0);
		}
	}

	/**
	 * Returns true when this record changed or already had mHasNew set. For example, with
	 * this.updateTimestamp 100 and other's 150, mHasNew becomes true, total and the timestamp are
	 * copied, and true is returned.
	 */
	public boolean merge(DBReadRecord other) {
		// Starting from mHasNew makes a pending new-chapter flag report as a change even when the
		// fields match.
		boolean result = mHasNew;
		// Only cidx, cname and the timestamp follow the newer reading time; cid and pageIdx are
		// not copied.
		if (other.readTimestamp > this.readTimestamp) {
			this.cidx = other.cidx;
			this.cname = other.cname;
			this.readTimestamp = other.readTimestamp;
			result = true;
		}

		if (other.updateTimestamp > this.updateTimestamp) {
			// A zero timestamp means the book was never checked, so the first value received is
			// taken without flagging new chapters.
			if(this.updateTimestamp != 0) this.mHasNew = true;
			this.updateTimestamp = other.updateTimestamp;
			this.total = other.total;
			result = true;
		} else {
			// When the other copy is not newer the flag is cleared, although result already holds
			// its earlier value.
			mHasNew = false;
		}
		
		if(mRecordType != other.mRecordType) {
			mRecordType = other.mRecordType;
			result = true;
		}
		
		if(mDeleteFlag != other.mDeleteFlag) {
			mDeleteFlag = other.mDeleteFlag;
			result = true;
		}
		
		// Any read mode other than 1 is reset to 1 and counted as a change.
		if(mReadMode != 1) {
			mReadMode = 1;
			result = true;
		}

		if(other.mIsFilterBook != mIsFilterBook) {
			mIsFilterBook = other.mIsFilterBook;
			result = true;
		}
		
		return result;
	}

	public boolean isValid() {
		return !StringUtils.isEmpty(this.id);
	}
	
	/**
	 * Sets the reading position and stamps it with the current time, clears mHasNew, unhides the
	 * book in history, and passes all seven fields to update in a single map call.
	 */
	public void updateChapter(int cidx, String cid, String cname, String site) {
		this.cid = cid;
		this.cidx = cidx;
		this.cname = cname;
		this.readTimestamp = TimeUtils.now();
		this.mHasNew = false;
		this.mSite = site;
		this.mIsHideReadRecord = false;
		// Keys are the Java field names, the same names the single-field update calls below use.
		HashMap<String, Object> field_map = new HashMap<String, Object>();
		field_map.put("cid", this.cid);
		field_map.put("cidx", this.cidx);
		field_map.put("cname", this.cname);
		field_map.put("readTimestamp", this.readTimestamp);
		field_map.put("mHasNew", this.mHasNew);
		field_map.put("mSite", this.mSite);
		field_map.put("mIsHideReadRecord", this.mIsHideReadRecord);
		update(field_map);
	}

	public int isFilterBook() {
		return mIsFilterBook;
	}

	/**
	 * Each update* method below sets one field and passes the field's own name and new value to
	 * update; the matching set* method further down changes memory only.
	 */
	public void updatePage(int page) {
		this.pageIdx = page;
		update("pageIdx", this.pageIdx);
	}

	public void updateBookshelfArea(int area) {
		this.area_flag = area;
		update("area_flag", this.area_flag);
	}

	public void updateSecret(boolean secret) {
		this.secret = secret;
		update("secret", this.secret);
	}

	public void updateLocalMode(boolean localMode) {
		this.mIsLocalMode = localMode;
		update("mIsLocalMode", this.mIsLocalMode);
	}
	
	public void updateReadMode(int read_mode) {
		this.mReadMode = read_mode;
		update("mReadMode", this.mReadMode);
	}
	
	public void updateIsAutoCache(boolean isAutoCache) {
		this.mIsAutoCache = isAutoCache;
		update("mIsAutoCache", this.mIsAutoCache);
	}
	
	public void updateCacheStatus(int cacheStatus) {
		this.mCacheStatus = cacheStatus;
		update("mCacheStatus", this.mCacheStatus);
	}
	
	public void updateCacheSize(int cacheSize) {
		this.mCacheSize = cacheSize;
		update("mCacheSize", this.mCacheSize);
	}
	
	public void updateCacheStart(int cache_start_chp) {
		this.mCacheStart = cache_start_chp;
		update("mCacheStart", this.mCacheStart);
	}
	
	/**
	 * Flag and operator id go to update together in one map call.
	 */
	public void updateDeleteFlag(int flag, String oper_id) {
		this.mDeleteFlag = flag;
		this.mOperId = oper_id;
		
		HashMap<String, Object> m = new HashMap<String, Object>();
		
		m.put("mDeleteFlag", mDeleteFlag);
		m.put("mOperId", mOperId);
		update(m);
	}
	
	public void updateCacheChn(int cacheChn) {
		this.mCacheChn = cacheChn;
		update("mCacheChn", this.mCacheChn);
	}

	/**
	 * An empty or null title leaves both the field and the stored value unchanged.
	 */
	public void updateCacheLastTitle(String cacheLastTitle) {
		if(!StringUtils.isEmpty(cacheLastTitle)) {
			this.mCacheLastTitle = cacheLastTitle;
			update("mCacheLastTitle", this.mCacheLastTitle);
		}
	}
	
	public void updateIsAutoTrans(boolean isAutoTrans) {
		this.mIsAutoTrans = isAutoTrans;
		update("mIsAutoTrans", this.mIsAutoTrans);
	}
	
	public void updateIsNoticeTrans(boolean isNoticeTrans) {
		this.mIsNoticeTrans = isNoticeTrans;
		update("mIsNoticeTrans", this.mIsNoticeTrans);
	}

	public void updateIsHideReadRecord(boolean isHideReadRecord) {
		this.mIsHideReadRecord = isHideReadRecord;
		update("mIsHideReadRecord", mIsHideReadRecord);
	}

	/**
	 * Plain setters for building or merging a record in memory; the table changes only through the
	 * update* methods.
	 */
	public void setCidx(int cidx) {
		this.cidx = cidx;
	}

	public void setPageIdx(int pageIdx) {
		this.pageIdx = pageIdx;
	}

	public void setCid(String cid) {
		this.cid = cid;
	}


	public void setCName(String cname) {
		this.cname = cname;
	}

	public void setBookshelfArea(int area) {
		this.area_flag = area;
	}

	public void setSecret(boolean secret) {
		this.secret = secret;
	}

	public void setReadTimestamp(int readTimestamp) {
		this.readTimestamp = readTimestamp;
	}

	public void setUpdateTimestamp(int updateTimestamp) {
		this.updateTimestamp = updateTimestamp;
	}
	
	public void setHasNew(boolean hasNew) {
		this.mHasNew = hasNew;
	}

	public void setLocalMode(boolean localMode) {
		this.mIsLocalMode = localMode;
	}
	
	public void setRecommended(boolean isRec) {
		this.mIsRecommended = isRec;
	}

	public void setTotal(int total) {
		this.total = total;
	}
	
	public void setIsAutoCache(boolean isAutoCache) {
		this.mIsAutoCache = isAutoCache;
	}

	public void setIsAutoTrans(boolean isAutoTrans) {
		this.mIsAutoTrans = isAutoTrans;
	}

	public void setDeleteFlag(int deleteFlag, String oper_id) {
		mDeleteFlag = deleteFlag;
		this.mOperId = oper_id;
	}

	public void setReadMode(int read_mode) {
		this.mReadMode = read_mode;
	}
	
	/**
	 * Clears status, size and start only; mCacheChn and mCacheLastTitle keep their values.
	 */
	public void resetCacheInfo() {
		this.mCacheStatus = E_CACHE_STATUS_NONE;
		this.mCacheSize = 0;
		this.mCacheStart = 0;
	}

	/**
	 * Same reset as resetCacheInfo, with the three values also passed to update in one map call.
	 */
	public void resetCacheInfoAndSave() {
		resetCacheInfo();
		HashMap<String, Object> m = new HashMap<String, Object>();
		m.put("mCacheStatus", E_CACHE_STATUS_NONE);
		m.put("mCacheSize", 0);
		m.put("mCacheStart", 0);
		update(m);
	}
	
	public void setRecordType(int recordType) {
		mRecordType = recordType;
	}
	
	public void setName(String name) {
		mBookName = name;
	}
	
	public int getCidx() {
		return cidx;
	}

	public String getId() {
		return id;
	}

	public int getPageIdx() {
		return pageIdx;
	}


	public String getCid() {
		return cid;
	}


	public String getCname() {
		return cname;
	}

	public int getReadTimestamp() {
		return readTimestamp;
	}

	public int getUpdateTimestamp() {
		return updateTimestamp;
	}

	public int getBookshelfArea() {
		return area_flag;
	}

	public boolean getSecret() {
		return secret;
	}

	public boolean isLocalMode() {
		return mIsLocalMode;
	}

	public int getReadMode() {
		return mReadMode;
	}

	public boolean isRecommended() {
		return mIsRecommended;
	}

	public boolean isHasNew() {
		return mHasNew;
	}

	public int getTotal() {
		return total;
	}
	
	public String getName() {
		return mBookName;
	}

	public String getSite() {
		return mSite;
	}
	
	public int getCacheChn() {
		return mCacheChn;
	}
	
	public String getLastChapterTitle() {
		return mCacheLastTitle;
	}
	
	public boolean isAutoCache() {
		return mIsAutoCache;
	}
	
	public boolean isNoticeTrans() {
		return mIsNoticeTrans;
	}
	
	public boolean isDeleted() {
		return mDeleteFlag == E_DELETE_FLAG_DELETE;
	}
	
	/**
	 * An operator id starting with qid matches only a stored id that also starts with qid and is
	 * equal to it. Any other operator id, including an empty one, matches every record. For
	 * example, qid7 against stored qid7 gives true, qid7 against stored abc gives false, and abc
	 * gives true.
	 */
	public boolean isOperBy(String operId) {
		
		if(!StringUtils.isEmpty(operId) && operId.startsWith("qid")) {
			if(!StringUtils.isEmpty(this.mOperId) && this.mOperId.startsWith("qid")) {
				return this.mOperId.equals(operId);
			}
			return false;
		}
		
		return true;
	}

	public boolean isOnBookshelf() {
		return mRecordType == E_RECORD_TYPE_BOOKSHELF;
	}

	public int getCacheSize() {
		return this.mCacheSize;
	}

	/**
	 * Zero gives an empty string; otherwise the size is divided by 1024 and shown with two
	 * decimals, so 1536 yields 1.50MB.
	 */
	public String getCacheSizeStr() {
		return this.mCacheSize == 0 ? "" : AppUtils.format("%.2fMB", (float)this.mCacheSize / 1024);
	}

	public int getCacheStatus() {
		return this.mCacheStatus;
	}

	public int getCachedStart() {
		return mCacheStart;
	}
	
	public boolean isAutoTrans() {
		return mIsAutoTrans;
	}

	@Override
	protected String getTableName() {
		return "ReadRecord";
	}

	/**
	 * Looks up the helper through OpenHelperManager with the application context on every call.
	 */
	@Override
	protected RuntimeExceptionDao getDao() {
		return OpenHelperManager.getHelper(ReaderApplication.getAppContext(),
				DataBaseHelper.class).getReadRecordDao();
	}

	@Override
	protected String getIdName() {
		// Matches the name of the id field.
		return "id";
	}

	@Override
	protected String getIdValue() {
		return this.id;
	}
}
