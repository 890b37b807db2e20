/*
 * In-memory user profile holding defaults and the experience rules that subclasses share.
 * Experience is clamped to 0..MAX_EXP, the level is derived from experience by a square-root
 * formula, and the title is picked from a string array by level, five levels per title. Setters
 * here only store values; PersonalInfo overrides them to also write preferences.
 */
package com.bratalia.modal;

import android.content.res.Resources;

import com.bratalia.R;
import com.bratalia.ReaderApplication;
import com.bratalia.net.StringUtils;

public class PersonalInfoBase {
	protected String mUserName;
	protected String mNickName;
	protected String mHeadImgPath = null;
	protected String mAvatarBorder = "";
	protected int mSex = 0;
	protected String mPhoneNum = null;
	protected String mMail = null;
	protected int mExperience = 0;
	
    protected  String[] gTitles;
    
    protected static final int MAX_EXP = 10000000;
	
	public PersonalInfoBase(){
		this.mUserName = "";
		this.mNickName = "";
		this.mHeadImgPath = null;
		this.mAvatarBorder = "";
		this.mSex = 0;
		this.mPhoneNum = null;
		this.mMail = null;
		this.mExperience = 0;
	}

	public String getUserName() {
        return !StringUtils.isEmpty(mNickName) ? mNickName : mUserName;		
	}
	 
	public void setUserName(String userName){
		this.mUserName = userName;
	}
	
	public void setNickName(String nickName) {
		this.mNickName = nickName;
	}
	
	public String getHeadImg(){
		return mHeadImgPath;
	}
	
	public void setHeadImg(String headImgUrl){
		this.mHeadImgPath = headImgUrl;
	}
	
	public void setSex(int sex){
		this.mSex = sex;
	}
	
	public void setAvavarBorder(String url){
		this.mAvatarBorder = url;
	}
	
	public String getAvavarBorder(){
		return mAvatarBorder;
	}
	
	public String getSex(){
		Resources res = ReaderApplication.getAppContext().getResources();
		String sex;
        switch (mSex) {
        case 0:
        	sex = res.getString(R.string.sex_secret);
        	break;
        case 1:
        	sex = res.getString(R.string.sex_male);
        	break;
        case 2:
        	sex = res.getString(R.string.sex_female);
        	break;
        default:
        	sex = res.getString(R.string.sex_secret);
        	break;
        }
        return sex;
	}
	
	public int getSexInt(){
		// Out-of-range codes map to 0, matching the secret label that getSex gives them.
		return mSex>=0&&mSex<3 ? mSex : 0;
	}
	
	public void setMail(String mail){
		this.mMail = mail;
	}
	
	public String getMail(){
		return mMail;
	}
	
	public void setPhone(String phone){
		this.mPhoneNum = phone;
	}
	
	public String getPhone(){
		return mPhoneNum;
	}
	
	public void setExperience(int exp){
		mExperience = getValidExp(exp);
	}
	
	public int getExperience(){
		// Clamped again on read because subclasses may assign mExperience directly, as
		// PersonalInfo's constructor does from preferences.
		return getValidExp(mExperience);
	}
	
	public int getLevel(){
		// The level is int(sqrt((4e + 225) / 100) - 0.5). Zero experience gives sqrt(2.25) - 0.5 =
		// 1, so levels start at 1, and 100 experience gives sqrt(6.25) - 0.5 = 2.
		return (int)(Math.sqrt((4 * mExperience + 225) / 100.0f) - 0.5);
	}
	
	public int getNextLevelExp(){
		int level = getLevel() + 1;
		// Inverse of getLevel: level n is reached at (n + n*n - 2) * 25 experience, so from level
		// 1 the next threshold is (2 + 4 - 2) * 25 = 100.
		return (level + level * level - 2) * 25;
	}
	
	public String getTitle(){
        if(gTitles == null){
        	gTitles = ReaderApplication.getAppContext().getResources().getStringArray(R.array.title_name);
        }
        // Levels 0-4 take title 0 and levels 5-9 take title 1; levels past the array's end reuse
        // the last title.
        int index = getLevel()/5;
		if(index < gTitles.length){
			return gTitles[index];
		} else{
			return gTitles[gTitles.length-1];
		}
	}
	
	protected int getValidExp(int exp) {
        if (exp < 0) {
        	return 0;
        } else if (exp > MAX_EXP) {
        	return MAX_EXP;
        }
        
        return exp;
	}
 
}
