/*
 * Parses a recommended-book response into a list of SuggestBook entries and serves it by index or
 * as a list. loadFromData returns true only when at least one entry was added.
 */
package com.bratalia.modal;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SuggestBooks {
	
	public static class SuggestBook {
		protected String mName = null;
		protected String mId = null;
		protected String mAuthor = null;
		protected String mDesc = null;
		protected String mCover = null;
		protected String mClazz = null;
		protected int mStatus = -1;

		public SuggestBook (){
			
		}
		
		public SuggestBook(TopListBookInfo info){
			mName = info.name;
			mId = info.id;
			mAuthor = info.author;
			mDesc = info.description;
			mCover = info.cover;
			mClazz = info.classify;
			mStatus = info.status;
		}
		
		public String getName(){
			return mName;
		}
		
		public String getId(){
			return mId;
		}
		
		public String getAuthor(){
			return mAuthor;
		}
		
		public String getDesc(){
			return mDesc;
		}
		
		public String getCover(){
			return mCover;
		}
		
		public String getClazz(){
			return mClazz;
		}
		
		public String getStatus(){
			// Status 0 maps to the completed label; anything else, including the -1 default, maps
			// to the ongoing label.
			return mStatus == 0 ? "已完结" : "连载中";
		}
		
		public boolean isValid(){
			if (mName != null && mId != null  ) {
				return true;
			}else{
				return false;
			}
		}
	}
	
	private ArrayList<SuggestBook> mBooks = null;
	
	public boolean loadFromData(String data) {
		boolean res = false;
		try {
			JSONObject json = new JSONObject(data);
			// Requires errno equal to the string "0", a data object whose err_code is 0 or absent,
			// and a non-empty "recc" array. Otherwise it returns false and keeps the previous
			// list.
			if (json.optString("errno").equals("0")) {
				JSONObject dataObj = json.optJSONObject("data");
				if (dataObj == null || dataObj.optInt("err_code", 0) != 0) {
					return false;
				}
				JSONArray jsonBooks = dataObj.optJSONArray("recc");
				if (jsonBooks == null || jsonBooks.length() == 0)
					return false;
				mBooks = new ArrayList<SuggestBook>(jsonBooks.length());
				for (int i = 0; i < jsonBooks.length(); i++) {
					JSONObject jsonBook = jsonBooks.getJSONObject(i);
					// Author is not read here, and optString gives "" rather than null for missing
					// keys, so each parsed entry passes isValid.
					SuggestBook book = new SuggestBook();
					book.mName = jsonBook.optString("name");
					book.mId = jsonBook.optString("bid");
					book.mClazz = jsonBook.optString("classify");
					book.mCover = jsonBook.optString("cover");
					book.mDesc = jsonBook.optString("desc");
					book.mStatus = jsonBook.optInt("status", -1);
					if (book.isValid()) {
						mBooks.add(book);
					}
				}
				if (mBooks.size() > 0) {
					res = true;
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return res;
	}
	
	public int getSize(){
		return mBooks == null ? 0 : mBooks.size();
	}
	
	public SuggestBook get(int index){
		// mBooks stays null until a response with a non-empty recc array is parsed, so calling get
		// before that throws NullPointerException.
		return mBooks.get(index);
	}
	
	public List<SuggestBook> getBookList(){
		return mBooks;
	}
}
