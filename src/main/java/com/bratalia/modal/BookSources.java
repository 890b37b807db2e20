/*
 * Parses one book's JSON record into public fields and collects its sources as string maps,
 * keeping only sources whose list URL CatalogTransManager reports as a ruled host. Callers can use
 * hasData and hasSources after parse to tell an empty reply apart from a book with no usable
 * source.
 */
package com.bratalia.modal;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import qihoo.cn.catalogtrans.CatalogTransManager;

/**
 * 书籍源对象
 */
public class BookSources {
	/**
	 * Each map holds name, sid, maxIndex, maxName and listurl, all as strings; parse appends
	 * without clearing, so a second call adds to the earlier entries.
	 */
	public List<HashMap<String, String>> bookSourcesList = new ArrayList<HashMap<String, String>>();
	public String bookId = null;
	public String imgUrl = null;
	public int hasIntro = 0;
	public int hasImg = 0;
	public int state = 0;
	
	public boolean hasData = false;
	public boolean hasSources = false;
	
	public void parse(JSONObject json){
		if(json == null || json.length() == 0){
			return;
		}
		
		bookId = json.optString("bookid", "");
		hasIntro = json.optInt("hasIntro", 0);
		hasImg = json.optInt("hasImg", 0);
		state = json.optInt("state", 0);
		imgUrl = json.optString("imgurl", "");
		
		hasData = true;
		
		JSONArray array = json.optJSONArray("source");
		if(array != null && array.length() > 0){
			// Set whenever the array is non-empty, even if every entry is later filtered out, so
			// bookSourcesList can still be empty here.
			hasSources = true;
			
			for(int i = 0; i < array.length(); ++ i){
				HashMap<String, String> bookSource = new HashMap<String, String>();

				JSONObject sourceJson = array.optJSONObject(i);
				bookSource.put("name", sourceJson.optString("name", ""));
				bookSource.put("sid", "" + sourceJson.optLong("sid", 0));
				bookSource.put("maxIndex", "" + sourceJson.optInt("maxIndex", 0));
				bookSource.put("maxName", sourceJson.optString("maxName", ""));
				String url = sourceJson.optString("listurl", "");
				bookSource.put("listurl", url);
				
				//判断是否支持此站点
				if(CatalogTransManager.getInstance().isRuledHost(url)){
					bookSourcesList.add(bookSource);
				}
			}
		}
	}
}
