/*
 * Creates one WeChat API client with the application context and registers the app with it when
 * getInstance is first called. The holder class makes this run only once, and every caller shares
 * the client returned by getWxApi.
 */
package com.bratalia.social;

import com.bratalia.ReaderApplication;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

public class WeChatApi {
	
	private IWXAPI wxApi;
	
	
	private WeChatApi(){
		
		wxApi = WXAPIFactory.createWXAPI(ReaderApplication.getAppContext(), "", true);
		wxApi.registerApp("");
	}
	
	private static class InstanceHolder{
		public static WeChatApi instance = new WeChatApi();
	}
	public static WeChatApi getInstance(){
		return InstanceHolder.instance;
	}
	public IWXAPI getWxApi(){
		return this.wxApi;
	}

}
