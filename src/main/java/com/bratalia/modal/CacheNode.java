/*
 * Wraps one cached value, either a string or a byte array; the constructor used fixes cacheType,
 * and only the matching field is set.
 */
package com.bratalia.modal;

public class CacheNode extends ModelBase {

	public static final int TYPE_STRING = 1;
	public static final int TYPE_BYTEARRAY = 2;

	private static final long serialVersionUID = -8879285075258021745L;
	public String data;
	private final int cacheType;
	public byte[] byteData;

	public CacheNode(String d) {
		data = d;
		cacheType = TYPE_STRING;
	}

	public CacheNode(byte[] data) {
		byteData = data;
		cacheType = TYPE_BYTEARRAY;
	}

	public int getCacheType() {
		return cacheType;
	}

}
