/*
 * Holds one Tencent SDK client, created with the application context the first time getInstance is
 * called; the holder class delays creation until then, and class initialization makes it happen
 * only once.
 */
package com.bratalia.social;

import com.bratalia.ReaderApplication;
import com.tencent.tauth.Tencent;

public class TencentApi {
	
	private Tencent tencent;
	
	private TencentApi(){

		tencent = Tencent.createInstance("", ReaderApplication.getAppContext());
	}
	
	private static class InstanceHolder{
		public static TencentApi instance = new TencentApi();
	}
	public static TencentApi getInstance(){
		return InstanceHolder.instance;
	}
	public Tencent getTencent(){
		return tencent;
	}
}
