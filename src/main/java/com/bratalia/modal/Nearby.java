/*
 * Parses two server JSON replies about nearby readers: one person's book list, and the list of
 * nearby people with their distance, profile and book names. Both loaders clear the list first and
 * return true only when the status code is the string 0.
 */
package com.bratalia.modal;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Nearby {
	
	
	
	public static class NearbyPersonDetail {
		ArrayList<Book.BookMeta> mBooks = new ArrayList<Book.BookMeta>();
		
		public int getCount() {
			return mBooks.size();
		}
		
		public Book.BookMeta getBook(int position) {
			return mBooks.get(position);
		}
		
		/**
		 * Keeps only the books whose mergeFrom returns true. A status other than 0 returns false
		 * with an empty list, and a parse failure also clears the list.
		 */
		public boolean loadFromjson(String jsonString) {

			boolean result = false;
			try {
				mBooks.clear();
				JSONObject json = new JSONObject(jsonString) ;
				// getString throws when errno is missing, and the catch below handles that.
				if(json.getString("errno").equals("0")) {
					JSONArray array = json.getJSONArray("data");
					int s = array.length();
					for (int i = 0; i < s; i++) {
						JSONObject bookJosn = array.getJSONObject(i);
						Book.BookMeta book = new Book.BookMeta();
						if(book.mergeFrom(bookJosn)) {
							mBooks.add(book);
						}
					}
					result = true;
				}
			} catch (JSONException e) {
				e.printStackTrace();
				
				mBooks.clear();
			}
			
			return result;
		}
	}
	
	public static class NearbyPersons {
		private ArrayList<NearbyPerson> mPersons = null;
		
		public NearbyPersons() {
			mPersons = new ArrayList<NearbyPerson>();
		}
		
		public void clear() {
			mPersons.clear();
		}
		
		/**
		 * Entries without a uid are skipped. On a JSONException, people already added stay in the
		 * list and false is returned.
		 */
		public boolean loadFromjson(String jsonString) {

			boolean result = false;
			try {
				mPersons.clear();
				JSONObject json = new JSONObject(jsonString) ;
				if(json.getString("error_code").equals("0")) {
					JSONArray array = json.getJSONArray("result");
					int s = array.length();
					for (int i = 0; i < s; i++) {
						JSONObject personJson = array.getJSONObject(i);
						String uid = personJson.optString("uid", null);
						if(uid == null) continue;
						NearbyPerson per = new NearbyPerson();
						per.mUid		 = uid;
						per.mDistance	 = personJson.optInt("distance", 0);
						// Missing fields take defaults: distance, exp, sex and booknum become 0
						// and the head image becomes null.
						per.setUserName(personJson.optString("name", "匿名书友"));
						per.setHeadImg(personJson.optString("head", null));
						per.setExperience(personJson.optInt("exp", 0));
						per.setSex(personJson.optInt("sex", 0));
						per.mBookNum = personJson.optInt("booknum", 0);
						
						JSONArray books = personJson.optJSONArray("books");
						if (books != null) {
							for (int i2 = 0; i2 < books.length(); i2++) {
								String bookname = books.optString(i2);
								// Empty names in the books array are dropped.
								if(bookname.length() > 0) {
									per.mBooks.add(bookname);
								}
							}
						} 
						
						mPersons.add(per);
					}
					result = true;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			return result;
		}
		
		public int getCount() {
			return mPersons.size();
		}
		
		public NearbyPerson getPerson (int position) {
			return mPersons.get(position);
		}


		public static class NearbyPerson extends PersonalInfoBase {
			
			protected int mDistance = 0;
			protected int mBookNum = 0;
			protected String mUid = null;
			protected ArrayList<String> mBooks = new ArrayList<String>();		

			public int getDistance() {
				return mDistance;
			}
			
			/**
			 * Rounds up into the buckets 100m, 300m, 500m and 1km, then whole kilometres. For
			 * example, 250 gives 300m and 2500 gives 2km.
			 */
			public String getDistanceStr() {
				String distance = "100m";
				if(mDistance < 100) {
					distance = "100m";
				} else if(mDistance < 300) {
					distance = "300m";
				} else if(mDistance < 500) {
					distance = "500m";
				} else if(mDistance < 1000) {
					distance = "1km";
				} else {
					int num = mDistance / 1000;
					// Anything above 100 km shows as 99km, while exactly 100 km still shows as
					// 100km.
					if(num > 100) num = 99;
					distance = String.valueOf(num) + "km";
				}
				
				return distance;
			}
			
			public ArrayList<String> getBookNames() {
				return mBooks;
			}
			
			public String getUid() {
				return mUid;
			}
			
			public int getBookNum() {
				return mBookNum;
			}
		}
		
	}
	


}
