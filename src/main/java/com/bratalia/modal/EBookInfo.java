/*
 * Holds one e-book download entry parsed from a server JSON object, builds the file name it is
 * saved under, and turns saved file names back into readable titles.
 */
package com.bratalia.modal;

import com.bratalia.net.StringUtils;

import org.json.JSONObject;

public class EBookInfo {
	public String mId;
	public String mName;
	public String mAuthor;
	public String mCategory;
	public String mCoverUrl;
	public String mDescript;
	public String mBid;
	public String mIntroUrl;
	public int	  mUpTime;
	public int	  mBookUv;
	public String mDownUrl1;
	public String mDownUrl2;
	public String mDownUrl3;
	public int	  mSize;
	
	public String mSite;
	/**
	 * Default 0; not filled by loadFromJson.
	 */
	public int mLastDownloadingTs = 0;//最后一次下载的时间戳
	public boolean mIsCanceled = false;//是否被用户取消下载
	
	/**
	 * Returns false for null input. Otherwise it copies every key, with missing keys giving empty
	 * strings or zero, and returns isValid.
	 */
	public boolean loadFromJson(JSONObject json) {
		if(json == null) return false;
		
		mId			= json.optString("link");
		mName		= json.optString("name");
		if(!StringUtils.isEmpty(mName)) {
			// Removes bold tags around search matches, so <b>Tom</b> Sawyer becomes Tom Sawyer.
			mName = mName.replaceAll("<b>", "");
			mName = mName.replaceAll("</b>", "");
		}
		mAuthor		= json.optString("author");
		mCategory	= json.optString("category");
		mCoverUrl	= json.optString("cover_url");
		mDescript	= json.optString("descript");
		mBid		= json.optString("gid");
		mIntroUrl	= json.optString("intro_url");
		mUpTime		= json.optInt("uptime");
		mBookUv		= json.optInt("bookuv");
		mDownUrl1	= json.optString("durl1");
		mDownUrl2	= json.optString("durl2");
		mDownUrl3	= json.optString("durl3");
		mSize		= json.optInt("size");
		mSite		= json.optString("site");
		if(!StringUtils.isEmpty(mSite)) {
			// Drops every hyphen from the site name, so a-b becomes ab.
			mSite = mSite.replaceAll("-", "");
		}
		return isValid();
	}
	
	/**
	 * Requires name, author, gid, the first download URL and the link; mDownUrl2 and mDownUrl3 may
	 * be empty.
	 */
	public boolean isValid() {
		return !StringUtils.isEmpty(mName) && 
				!StringUtils.isEmpty(mAuthor) && 
				!StringUtils.isEmpty(mBid) && 
				!StringUtils.isEmpty(mDownUrl1) &&
				!StringUtils.isEmpty(mId);
	}
	
	/**
	 * Builds name[site]-id.ebook, for example Tom[abc]-42.ebook.
	 */
	public String getName() {
		return mName + "[" + mSite + "]-" + mId + ".ebook";
	}
	
	/**
	 * For a name ending in .ebook the last 23 characters are cut off. For .zip or .rar only the
	 * four-character extension is cut. Names of 23 characters or fewer, other extensions, and
	 * empty input are returned unchanged.
	 */
	public static String getReadableName(String filename) {
		if(!StringUtils.isEmpty(filename)) {
			if(filename.endsWith(".ebook")) {
				if(filename.length() > 23) {
					filename = filename.substring(0, filename.length() - 23);
				}
			} else if(filename.endsWith(".zip") ||
						filename.endsWith(".rar")) {
				if(filename.length() > 4) {
					filename = filename.substring(0, filename.length() - 4);
				}
			}
		}

		return filename;
	}
}
