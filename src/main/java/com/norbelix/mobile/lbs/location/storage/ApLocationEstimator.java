/*
 * Estimates a device position from scanned access point identifiers using the stored records.
 * estimate first builds a rough anchor by averaging the stored positions of the checkList entries.
 * If none match, it takes the first stationary match in bssidList instead. It then averages the
 * bssidList records that lie near that anchor.
 */
package com.norbelix.mobile.lbs.location.storage;

import com.norbelix.mobile.lbs.location.QHLocation;

import java.util.List;

class ApLocationEstimator {
	static class Coordinate {
		public double latitude;
		public double longitude;
	}

	HotspotApStore store;

	private boolean fillFromFirstMatch(List<String> bssidList,
			Coordinate location) {
		boolean filled = false;
		for (String bssid : bssidList) {
			HotspotApRecord r = store.findByBssid(bssid);
			if (r != null && r.getMoveCount() == 0) {
				location.latitude = r.getLat();
				location.longitude = r.getLng();
				filled = true;
				break;
			}
		}
		return filled;
	}

	private int averageMatches(List<String> bssidList, Coordinate location, boolean weighted, Coordinate approx) {
		int count = 0;
		double y = 0.0;
		double x = 0.0;
		for (String bssid : bssidList) {
			HotspotApRecord r = store.findByBssid(bssid);
			// A record counts only when its moveCount is zero and, if an anchor is given, its
			// latitudeDistance from the anchor is not above 1000, so a distance of exactly 1000 is
			// still kept.
			if (r != null && r.getMoveCount() == 0
					&& (approx == null || !(QHLocation.latitudeDistance(approx.latitude, approx.longitude, r.getLat(), r.getLng()) > 1000.0))) {
				y += r.getLat();
				x += r.getLng();
				count++;
			}

		}
		if (count > 0) {
			location.latitude = y / count;
			location.longitude = x / count;
		}
		return count;
	}

	public boolean estimate(List<String> bssidList,
			List<String> checkList, QHLocation location) {
		boolean result = false;
		if (bssidList.size() >= 0 || checkList.size() >= 0) {

			Coordinate approx = new Coordinate();
			int count = averageMatches(checkList, approx, false, null);
			if (count > 0 || fillFromFirstMatch(bssidList, approx)) {
				Coordinate avg = new Coordinate();
				count = averageMatches(bssidList, avg, true, approx);
				if (count > 0) {
					location.setLatitude(avg.latitude);
					location.setLongitude(avg.longitude);
					// Accuracy narrows as more points agree, with count capped at 30 and integer
					// division: 1 match gives 700, 7 give 185, and 30 or more give 120. The
					// anchor-only fallback below reports 810.
					location.setAccuracy(600 / (count > 30 ? 30 : count) + 100);
				} else {
					location.setLatitude(approx.latitude);
					location.setLongitude(approx.longitude);
					location.setAccuracy(810.0F);
				}
				result = true;
			}
		}
		return result;
	}
}
