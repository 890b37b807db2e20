/*
 * Holds level-based settings: a capacity formula that grows with level, and a table of minimum
 * levels for features that hasEnoughPoints checks.
 */
package com.bratalia.control;

/**
 * 配置一些跟等级相关的设置
 */
public class LimitConfig {
	
	public static final int[] thresholds = { 0, 0, 0, 20, 50, 80, 100, 150 };

	/**
	 * 计算一个等级的上限
	 * @param lvl 等级
	 * @return
	 */
	public static int getLimitForLevel(int lvl) {
		// Level 4 gives 150 + 5 * 4 = 170.
		return 150 + getLevelStep(lvl);
	}
	
	public static int getLevelStep(int lvl) {
		return 5 * lvl;
	}
	
	public static class LimitItem {
		public String label;
		public int requiredLevel;
		public LimitItem (String label_, int level_) {
			label = label_;
			requiredLevel = level_;
		}
	}
		
	public static int TYPE_POST_REPLY = 0;
	
	public static int TYPE_BOOK_REQUEST = 1;

	public static int TYPE_COLLECTION = 3;

	public static int TYPE_AUTO_CLEAN = 2;
	
	public static int TYPE_COUNT = 4;

	/**
	 * Indexed by the TYPE constants, and each of the four slots is filled by the static block
	 * below.
	 */
	public final static LimitItem[] limits = new LimitItem[TYPE_COUNT];
	static {
		limits[TYPE_POST_REPLY]   = new LimitItem("发帖/回帖",     2);
		limits[TYPE_BOOK_REQUEST] = new LimitItem("发布书荒求助",   2);
		limits[TYPE_AUTO_CLEAN]   = new LimitItem("自动净化",      1);
		limits[TYPE_COLLECTION]   = new LimitItem("收藏容量",      15);
	}

	/**
	 * 判断等级是否满足某类功能的要求
	 * @param type 限制类型
	 * @param param 比较参数，目前来说只有等级
	 * @return 是否满足要求
	 */
	public static boolean hasEnoughPoints(int type, int param) {
		// An out-of-range type returns false before the array is indexed. For example, the
		// collection type needs level 15, so level 14 fails.
		return type >= 0 && type < TYPE_COUNT && param >= limits[type].requiredLevel;
	}
}
