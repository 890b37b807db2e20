/*
 * Records in a private preferences file which one-time resources have already been shown, so
 * callers check isAvailable before showing one and call markShown afterwards. Tags with the sign
 * bit set are bit masks that share one temporary int key, which clearTemp wipes. Other tags are
 * bit positions 0 to 63, split into two 32-bit groups, each stored under its own key.
 */
package com.bratalia.control;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import com.bratalia.ReaderApplication;

/**
 * 一次性资源管理。某些资源只显示一次。
 * 用法：标记显示后，调用isAvailable时返回false。
 * 带符号位的临时标记可通过clearTemp进行重置。
 */
public class DisposableResStore {
	public static int flagBit2 = 2;
	public static int flagBit3 = 3;
	public static int flagBit4 = 4;
	public static int flagBit5 = 5;
	public static int flagBit6 = 6;
	public static int flagBit7 = 7;
	public static int flagBit9 = 9;
	public static int flagBit10 = 10;
	/**
	 * A tag containing this bit is treated as a temporary mask rather than a bit position.
	 */
	public static int flagSignBit = 0x80000000;
	public static int flagAllBits = 0x7FFFFFFF;
	/**
	 * Temporary tags combine the sign bit with one low bit: this one with the bit of value 2, the
	 * next with the bit of value 4.
	 */
	public static int flagMaskHigh = 0x80000002;
	public static int flagMaskLow = 0x80000004;
	
	private static DisposableResStore instance;
	
	private SharedPreferences prefs;
	
	private DisposableResStore () {
		 prefs = ReaderApplication.getAppContext().getSharedPreferences("disposable-res", Context.MODE_PRIVATE);
	}
	
	public static DisposableResStore getInstance() {
		if (instance == null) {
			instance = new DisposableResStore();
		}
		return instance;
	}
	
	public synchronized boolean isAvailable(int tag) {
		boolean b = false;
		if (prefs != null) {
			if ((flagSignBit & tag) != 0) {
				int val = prefs.getInt("tmp-key", 0);
				// The sign bit is masked off because markShown stores it along with the tag;
				// without the mask, any stored temporary tag would make every temporary tag read
				// as shown.
				b = (val & tag & flagAllBits) == 0;
			}
			else {
				int idx = perGroupIndex(tag);
				if (idx >= 0) {
					int val = prefs.getInt("per-" + idx, 0);
				    // Java uses only the low five bits of an int shift count, so tag 40 lands in
				    // group 1 as bit 8.
				    b = ((1 << tag) & val) == 0;
				}
			}
		}
		return b;
	}
	
	public synchronized void markShown(int tag) {
		if (prefs != null) {
			if ((flagSignBit & tag) != 0) {
				int val = prefs.getInt("tmp-key", 0);
				if ((val & tag & flagAllBits) != 0) {
					return;
				}
				
				Editor editor = prefs.edit();
				int newVal = val | tag;
				editor.putInt("tmp-key", newVal);
				editor.commit();
			}
			// A temporary tag also reaches this point, but a negative tag divided by 32 stays
			// negative, so perGroupIndex returns -1 and nothing more is written.
			int idx = perGroupIndex(tag);
			if (idx >= 0) {
				int val = prefs.getInt("per-" + idx, 0);
				if (((1 << tag) & val) == 0) {
					Editor editor = prefs.edit();
					int newVal = val | (1 << tag);
					editor.putInt("per-" + idx, newVal);
					editor.commit();
				}
			}
		}
	}
	
	public synchronized void clearTemp() {
		if (prefs != null) {
			Editor editor = prefs.edit();
			editor.remove("tmp-key");
			editor.commit();
		}
	}
	
	/** 每组32位，只有0和1两组，超出范围返回-1 */
	private int perGroupIndex(int tag) {
		int idx = tag / 32;
		if (idx >= 2 || idx < 0) {
			idx = -1;
		}
		return idx;
	}
}
