/*
 * Base for ORMLite-backed rows: subclasses supply the table name, DAO and primary-key column and
 * value, and inherit a whole-row save plus a partial update that writes only chosen columns.
 */
package com.bratalia.modal;

import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.utils.DebugUtils.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class DBBase {

	protected abstract String getTableName();

	protected abstract RuntimeExceptionDao getDao();

	protected abstract String getIdName();

	protected abstract String getIdValue();

	protected void update(String key, Object value) {
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put(key, value);
		update(params);
	}

	/**
	 * Builds SQL such as "update T set a = ? ,b = ? WHERE id = ?;" with keys inserted as column
	 * names and values bound as strings, Booleans as "1" or "0". A null or empty map does nothing,
	 * and a failing statement is logged, not thrown.
	 */
	protected void update(HashMap<String, Object> values) {
		if (values != null && values.size() > 0) {
			String sql = "update " + getTableName() + " set ";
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
			sql += "WHERE " + getIdName() + " = ?;";
			args.add(String.valueOf(getIdValue()));
			try {
				getDao().executeRaw(sql, args.toArray(new String[args.size()]));
			} catch (Throwable e) {
				Logger.error("sql",e);
			}
		}
	}

	public void save() {
		getDao().createOrUpdate(this);
	}
}
