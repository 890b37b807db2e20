/*
 * Reads and writes HotspotAp rows on the database opened by LocationDatabase, with a cache of
 * records keyed by bssid in front of the table. Lookups try the cache first and fill it from a
 * query, and saves insert the row and cache the record. The database must be opened before any
 * call.
 */
package com.norbelix.mobile.lbs.location.storage;

import android.content.ContentValues;
import android.database.Cursor;

import com.norbelix.mobile.lbs.tracking.LruCache;

class HotspotApStore extends LocationDatabase {
	final String tableName = "HotspotAp";

	private LruCache apCache;
	
	public HotspotApStore() {
		super();
		apCache = new LruCache(500);
	}
	
	public void save(HotspotApRecord location) {
		ContentValues values = new ContentValues();
		location.toContentValues(values);
		database.insert(tableName, null, values);
		apCache.storeEntry(location.getBssid(), location);
	}

	public boolean update(HotspotApRecord location) {
		boolean result = false;
		ContentValues values = new ContentValues();
		location.toContentValues(values);
		String where = "bssid" + "=?";
		String[] whereArgs = { location.getBssid() };
		// The returned flag reports only whether an existing row changed; the fallback insert
		// below leaves it false.
		result = database.update(tableName, values, where, whereArgs) > 0;
		if (!result) {
			// A cached AP whose insert was rolled back has no row yet; store it now.
			database.insert(tableName, null, values);
		}
		return result;
	}
	
	public HotspotApRecord findByBssid(String bssid) {
		// On a cache miss with no matching row, null is returned and nothing is cached, so the
		// next lookup queries the table again.
		HotspotApRecord r = (HotspotApRecord)apCache.get(bssid);
		if (r == null) {
		Cursor cursor = database
				.rawQuery(
						"select bssid, lat, lng, type, accuracy, moveCount, checkCount, lastTime, lastMoveTime, minLat, minLng, maxLat, maxLng from HotspotAp where bssid=?",
						new String[] { bssid });
		try {
			if (cursor.moveToNext()) {
				r = new HotspotApRecord();
				r.fromCursor(cursor);
				apCache.storeEntry(bssid, r);
				return r;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			cursor.close();
		}		
	}
		return r;
	}

}
