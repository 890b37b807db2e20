package com.utils.cache;

import com.utils.storage.ExternalStorage;

import java.io.Serializable;

public class StringFileCacher<K> extends FileCacher{

	@Override
	protected boolean writeFile(String path, Serializable item) {		
		return writeString(path, (String) item);
	}

	@Override
	protected Serializable readFile(String path) {
		return readString(path);
	}

	public StringFileCacher(String dir, int max) {
		super(dir, max);
	}
	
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
