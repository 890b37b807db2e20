/*
 * Stores one flag per book in the UserBehavior table, keyed by bid, recording whether the user
 * liked the book; setIsLiked changes memory only, while updateIsLiked also passes the column to
 * the inherited update.
 */
package com.bratalia.modal;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.bratalia.ReaderApplication;
import com.bratalia.database.DataBaseHelper;

@DatabaseTable(tableName = "UserBehavior")
public class DBUserBehavior extends DBBase {

	/**
	 * Declared but not read anywhere in this class.
	 */
	private static final String LOG_TAG = DBUserBehavior.class.getSimpleName();

	@DatabaseField(id = true)
	private String bid;//书籍ID

	/**
	 * Boolean column whose default is written as 0.
	 */
	@DatabaseField(defaultValue = "0")
	private boolean isLiked = false;//是否点赞了本书

	public DBUserBehavior() {
		super();
	}
	
	public DBUserBehavior(String bid) {
		super();
		this.bid = bid;
	}

	public boolean isLiked() {
		return this.isLiked;
	}
	
	public void setIsLiked(boolean pIsLiked) {
		this.isLiked = pIsLiked;
	}

	/**
	 * Sets the flag and passes the field name isLiked with its value to update.
	 */
	public void updateIsLiked(boolean pIsLiked) {
		this.isLiked = pIsLiked;
		update("isLiked", this.isLiked);
	}

	@Override
	protected String getTableName() {
		return "UserBehavior";
	}

	@Override
	protected RuntimeExceptionDao getDao() {
		return OpenHelperManager.getHelper(ReaderApplication.getAppContext(),
				DataBaseHelper.class).getUserBehaviorDao();
	}

	@Override
	protected String getIdName() {
		// Matches the name of the bid field.
		return "bid";
	}

	@Override
	protected String getIdValue() {
		return this.bid;
	}
}
