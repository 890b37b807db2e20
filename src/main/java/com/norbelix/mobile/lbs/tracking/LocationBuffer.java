/*
 * Keeps a bounded, oldest-first list of location snapshots. When the list is full, addLocation
 * recycles the oldest object instead of allocating a new one. findRecent scans that list against
 * the boot-time clock from LbsLog.
 */
package com.norbelix.mobile.lbs.tracking;

import android.annotation.SuppressLint;

import com.norbelix.mobile.lbs.location.QHLocation;

import java.util.LinkedList;
import java.util.List;

/**
 * 管理定位数据缓存。
 * 该缓存的最大大小固定，缓存满时复用最旧的数据对象保存新数据。
 */
public class LocationBuffer {
	private int capacity = 20;
	private final List<QHLocation> locations;

	public LocationBuffer(int defaultCapacity) {
		capacity = defaultCapacity;
		locations = new LinkedList<QHLocation>();
	}

	public void addLocation(QHLocation location) {
		QHLocation newSample;
		// At capacity the head object is removed, overwritten with copyFrom and appended at the
		// tail. The list therefore never grows past capacity, and its objects are reused.
		if (locations.size() >= capacity) {
			newSample = locations.remove(0);
			newSample.copyFrom(location);
		} else {
			newSample = new QHLocation(location);
		}
		locations.add(newSample);
	}

	@SuppressLint("NewApi")
	public QHLocation findRecent(long maxAgeMillies) {
		QHLocation location = null;
		long currentNanos = LbsLog.getElapsedNanos();
		// Iteration runs oldest first, so this returns the oldest sample within maxAge, not the
		// newest. A maxAge of 1000 ms gives a limit of 1,000,000,000 ns. Samples whose age is zero
		// or negative are skipped.
		for (QHLocation sample : locations) {
			long age = currentNanos - sample.getElapsedRealtimeNanos();
			if (age < maxAgeMillies * LbsLog.nanosPerMilli && age > 0) {
				location = sample;
				break;
			}
		}
		return location;
	}
}
