/*
 * Stores each value as the string's raw bytes in the platform default charset instead of Java
 * serialization, so reads skip the class check.
 */
package com.utils.cache;

import com.utils.storage.ExternalStorage;

public class StringFileCacher<K> extends FileCacher<K, String> {

	@Override
	protected boolean writeFile(String path, String item) {		
		return writeString(path, item);
	}

	@Override
	protected String readFile(String path) {
		return readString(path);
	}

	public StringFileCacher(String dir, int max) {
		super(dir, max);
	}
	
	/**
	 * When there are no bytes this returns an empty string, which getCached then caches instead of
	 * treating it as a miss.
	 */
	protected String readString(String path) {
		byte[] bytes = ExternalStorage.getInstance().readFile(path);
		if (bytes == null)
			return "";
		return new String(bytes);
	}
	
	protected boolean writeString(String path, String str) {
		return ExternalStorage.getInstance().writeFile(path, str.getBytes());
	}

}
