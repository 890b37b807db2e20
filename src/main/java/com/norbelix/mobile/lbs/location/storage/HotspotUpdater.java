/*
 * Folds one position fix into the stored record of each reported access point. updateAll sends
 * every in-range and out-of-range identifier to updateRecord. updateRecord either creates and
 * saves a new record, or merges the fix into the found record and updates it. The store must be
 * open, and LocationRecorder runs the whole pass inside one transaction.
 */
package com.norbelix.mobile.lbs.location.storage;

import com.norbelix.mobile.lbs.location.QHLocation;

import java.util.List;

class HotspotUpdater {
	HotspotApStore store;

	public void updateAll(List<String> inRangeAps,
			List<String> outRangeAps, double lat, double lng) {
		for (String ap : inRangeAps)
			updateRecord(ap, lat, lng, true);
		for (String ap : outRangeAps)
			updateRecord(ap, lat, lng, false);
	}

	private HotspotApRecord createRecord(String ap, double lat, double lng,
			boolean inRange) {
		// A new record starts at the fix itself, with no checks or moves, and with its box
		// collapsed to that single point.
		HotspotApRecord h = new HotspotApRecord();
		h.setBssid(ap);
		h.setLat(lat);
		h.setLng(lng);
		h.setType(inRange ? 1 : 0);
		h.setAccuracy(100.0f);
		h.setMoveCount(0);
		h.setCheckCount(0);
		h.setLastTime(System.currentTimeMillis());
		h.setLastMoveTime(0);
		h.setMinLat(lat);
		h.setMinLng(lng);
		h.setMaxLat(lat);
		h.setMaxLng(lng);
		return h;
	}

	private void mergeRecord(HotspotApRecord h, double lat, double lng,
			boolean inRange) {
		if (lat < h.getMinLat())
			h.setMinLat(lat);
		if (lng < h.getMinLng())
			h.setMinLng(lng);
		if (lat > h.getMaxLat())
			h.setMaxLat(lat);
		if (lng > h.getMaxLng())
			h.setMaxLng(lng);
		long now = System.currentTimeMillis();
		// The box diagonal decides the case. Above 800 for in-range or 1600 for out-of-range
		// sightings, the access point is treated as moved and restarts at the new fix, with
		// moveCount raised by one.
		boolean shouldReset = (QHLocation.latitudeDistance(h.getMinLat(),
				h.getMinLng(), h.getMaxLat(), h.getMaxLng()) > (inRange ? 800.0
				: 1600.0));
		if (shouldReset) {
			h.setLat(lat);
			h.setLng(lng);
			if (h.getMoveCount() < Integer.MAX_VALUE)
				h.setMoveCount(h.getMoveCount() + 1);
			h.setCheckCount(0);
			h.setLastMoveTime(now);
			h.setMinLat(lat);
			h.setMinLng(lng);
			h.setMaxLat(lat);
			h.setMaxLng(lng);
		} else {
			int checkCount = h.getCheckCount();
			// Running mean over all fixes since the last move: with checkCount 2, stored lat 10
			// and new lat 13, the result is (10*2+13)/3 = 11.
			double nLat = (h.getLat() * checkCount + lat) / (checkCount + 1);
			double nLng = (h.getLng() * checkCount + lng) / (checkCount + 1);
			h.setLat(nLat);
			h.setLng(nLng);
			h.setLastTime(now);
			if (checkCount < Integer.MAX_VALUE)
				h.setCheckCount(checkCount + 1);
			// A record that has moved only once or twice gets moveCount 0 again, and so becomes
			// usable for estimation again. This needs more than 100000 checks and more than
			// 604800000 ms (seven days) since its last move.
			if (h.getMoveCount() != 0 && h.getMoveCount() < 3
					&& h.getCheckCount() > 100000
					&& now - h.getLastMoveTime() > 604800000l)
				h.setMoveCount(0);
		}
	}

	public void updateRecord(String ap, double lat, double lng,
			boolean inRange) {
		HotspotApRecord h = store.findByBssid(ap);
		if (h == null) {
			h = createRecord(ap, lat, lng, inRange);
			store.save(h);
		} else {
			mergeRecord(h, lat, lng, inRange);
			store.update(h);
		}
	}

}
