/*
 * Keeps the signed-in user's profile and session state in the private "personal-info"
 * SharedPreferences. The constructor loads every field from it, using "", 0 or false for missing
 * keys. Each setter updates its field and passes the new value to PrefsUtils with one shared
 * editor, under the same key the constructor reads. Login counts only when the stored flag, the
 * login id and both Q and T are set. Experience is kept twice, locally and as last received from
 * the server, and getValidLevel chooses which one to rank by from how far the two differ.
 */
package com.bratalia.modal;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.bratalia.R;
import com.bratalia.ReaderApplication;
import com.bratalia.control.UserManager;
import com.bratalia.net.DesCrypto;
import com.bratalia.net.PrefsUtils;
import com.bratalia.net.StringUtils;
import com.utils.TimeUtils;

public class PersonalInfo extends PersonalInfoBase {

	private static final String LOG_TAG = PersonalInfo.class.getSimpleName();
	
    private SharedPreferences mSharedPreferences;
    /**
     * Created once here and reused by every setter, so all writes go through this one editor
     * instance.
     */
    private SharedPreferences.Editor mEditor;  
    
    private String mId = null;  //用户登录ID。
    private String mUserId = null; //用户ID。
    /**
     * Both come from TimeUtils.currentTimestamp and stay 0 until first set; getValidLevel compares
     * their day counts.
     */
    private int mLastLoginTimestamp = 0;
    private int mLastModifyExpTimestamp = 0;

    private String lastQ = "";
    private String lastT = "";
    
    private boolean mIsHeadImgDefault = false;
	
    private boolean mIsLogin = false;
    
    // 服务器上显示的经验值
    protected int mServerExperience = 0;

	/**
	 * 用户个人信息项 
	 */
    private final String PERSONALINFO_IS_LOGIN = "personal-is-login";
    private final String PERSONALINFO_QID = "personal-qid"; //用户登录ID
    private final String PERSONALINFO_ID = "personal-user-id"; //用户ID
    private final String PERSONALINFO_USER_NAME = "personal-user-name";
    private final String PERSONALINFO_NICK_NAME = "personal-nick-name";
    private final String PERSONALINFO_HEAD_IMG = "personal-head-img"; //用户头像
	private final String PERSONALINFO_SEX = "personal-sex";
	private final String PERSONALINFO_EMAIL = "personal-email";
	private final String PERSONALINFO_EXP = "personal-exp";
	private final String PERSONALINFO_SERVER_EXP = "personal-server-exp";
	private final String PERSONALINFO_PHONE = "personal-phone";
	
	private final String PERSONALINFO_LAST_LOGIN_TIMESTAMP = "personal-last-login-timestamp";
	private final String PERSONALINFO_Q = "personal-last-q";
	private final String PERSONALINFO_T = "personal-last-t";
	private final String PERSONALINFO_LAST_MODIFY_EXP_TIMESTAMP = "personal-last-modify-exp-timestamp";
	private final String PERSONALINFO_IS_HEAD_IMG_DEFAULT = "personal-is-head-img-default";
	private final String PERSONALINFO_AVARTAR_BORDER = "personal-avartar_border";
	
    public PersonalInfo() {
        super();
        mSharedPreferences = ReaderApplication.getAppContext().getSharedPreferences("personal-info", Context.MODE_PRIVATE);
        mEditor = mSharedPreferences.edit();
        
        mIsLogin = mSharedPreferences.getBoolean(PERSONALINFO_IS_LOGIN, false);
        mId = mSharedPreferences.getString(PERSONALINFO_QID, "");
        mUserId = mSharedPreferences.getString(PERSONALINFO_ID, "");
        mUserName = mSharedPreferences.getString(PERSONALINFO_USER_NAME, "");
        mNickName = mSharedPreferences.getString(PERSONALINFO_NICK_NAME, "");
        // Loads as "" when unset rather than the null the base constructor assigns.
        mHeadImgPath = mSharedPreferences.getString(PERSONALINFO_HEAD_IMG, "");
        mSex = mSharedPreferences.getInt(PERSONALINFO_SEX, 0);
        mMail = mSharedPreferences.getString(PERSONALINFO_EMAIL, "");
        mPhoneNum = mSharedPreferences.getString(PERSONALINFO_PHONE, "");
        // Read back without clamping; getExperience clamps on read, but getLevel uses this raw
        // value.
        mExperience = mSharedPreferences.getInt(PERSONALINFO_EXP, 0);
        mLastLoginTimestamp = mSharedPreferences.getInt(PERSONALINFO_LAST_LOGIN_TIMESTAMP, 0);
        lastQ = mSharedPreferences.getString(PERSONALINFO_Q, "");
        lastT = mSharedPreferences.getString(PERSONALINFO_T, "");
        mLastModifyExpTimestamp = mSharedPreferences.getInt(PERSONALINFO_LAST_MODIFY_EXP_TIMESTAMP, 0);
        mIsHeadImgDefault = mSharedPreferences.getBoolean(PERSONALINFO_IS_HEAD_IMG_DEFAULT, false);
        mServerExperience = mSharedPreferences.getInt(PERSONALINFO_SERVER_EXP, 0);
        mAvatarBorder = mSharedPreferences.getString(PERSONALINFO_AVARTAR_BORDER, "");
    }

    @Override
	public String getUserName(){
        // Falls back from nickname to user name, then to the default name resource followed by the
        // first five characters of the device serial, so a user without either name still gets a
        // label.
        return !StringUtils.isEmpty(mNickName) ? mNickName 
                                       : !StringUtils.isEmpty(mUserName) ? mUserName : ReaderApplication.getAppContext().getString(R.string.default_user_name) + getUid();	
	}
	 
	public String getNickName() {
		return mNickName;
	}
	
	@Override
	public void setUserName(String userName) {
		this.mUserName = userName;
		PrefsUtils.put(mEditor, PERSONALINFO_USER_NAME, mUserName);
	}
	
	@Override
	public void setNickName(String nickName) {
		this.mNickName = nickName;
		PrefsUtils.put(mEditor, PERSONALINFO_NICK_NAME, mNickName);
	}
	
	private String getUid() {
        // Needs a device serial at least five characters long; a shorter one makes substring throw
        // StringIndexOutOfBoundsException.
        return UserManager.getDeviceSn().substring(0, 5);
	}
	
	@Override
	public void setHeadImg(String headImgUrl) {
		// Null or empty URLs are ignored and the old path is kept. The first "/48_48_" segment
		// found after position 0 is swapped for "/100_100_", so "a/48_48_b.jpg" becomes
		// "a/100_100_b.jpg"; a URL that starts with the segment keeps it, because indexOf must be
		// above 0.
		if (!StringUtils.isEmpty(headImgUrl)) {
		    if (headImgUrl.indexOf("/48_48_")>0) {
		        headImgUrl = headImgUrl.replaceFirst("/48_48_", "/100_100_");
		    }
			this.mHeadImgPath = headImgUrl;
			PrefsUtils.put(mEditor, PERSONALINFO_HEAD_IMG, mHeadImgPath);
		}
	}
	
	@Override
	public void setSex(int sex) {
		this.mSex = sex;
		PrefsUtils.put(mEditor, PERSONALINFO_SEX, mSex);
	}
	
	@Override
	public void setMail(String mail) {
		this.mMail = mail;
		PrefsUtils.put(mEditor, PERSONALINFO_EMAIL, mMail);
	}
	
	@Override
	public void setPhone(String phone) {
		this.mPhoneNum = phone;
		PrefsUtils.put(mEditor, PERSONALINFO_PHONE, mPhoneNum);
	}
	
	@Override
	public void setExperience(int exp) {
		mExperience = getValidExp(exp);
		PrefsUtils.put(mEditor, PERSONALINFO_EXP, mExperience);
	}
	
	/**
	 * 从服务器获取的经验值
	 */
	public void setServerExperience(int exp) {
	    mServerExperience = getValidExp(exp);
	    PrefsUtils.put(mEditor, PERSONALINFO_SERVER_EXP, mServerExperience);
	}
	
	/**
	 * 根据最后更新经验的时间来计算有效经验等级 
	 */
	public int getValidLevel () {
	    // Allows 160 experience per day above the server value. The days run from the last login
	    // day to the last experience-change day, inclusive. Within that allowance the level comes
	    // from local experience; beyond it, the server value is used with getLevel's formula.
	    // Example: server 1000 and local 1500, both on one day, give an allowance of 160 and a gap
	    // of 500. The level is then int(sqrt(42.25) - 0.5) = 6 instead of 7.
	    int expGap = mExperience - mServerExperience;
	    
	    int expGapDay = TimeUtils.toDays(mLastModifyExpTimestamp)
                              -TimeUtils.toDays(mLastLoginTimestamp) + 1;
	    
	    // A change stamped before the login day gives a zero or negative count, which is raised to
	    // 1 so the allowance stays at least 160.
	    if (expGapDay<1) {
	        expGapDay = 1;
	    }
	    
	    if (expGap<= expGapDay * 160) {
	        return getLevel();
	    } else {
            return (int) (Math.sqrt((4 * mServerExperience + 225) / 100.0F) - 0.5);
	    }
	}
	
	public void addExperience(int exp) {
		// Zero leaves both the experience and the modify timestamp untouched. Any other amount is
		// added, clamped and stored, then stamps the current time, which getValidLevel uses as the
		// end of its day window.
		if (exp != 0) {
			mExperience = getValidExp(mExperience + exp);
			PrefsUtils.put(mEditor, PERSONALINFO_EXP, mExperience);
			
			setLastModifyTime(TimeUtils.currentTimestamp()); 
		}
	}
	
	public void setLastModifyTime(int timestamp) {
        com.utils.DebugUtils.Logger.d("test", "set modify:" + timestamp);
        this.mLastModifyExpTimestamp = timestamp;
        PrefsUtils.put(mEditor, PERSONALINFO_LAST_MODIFY_EXP_TIMESTAMP, mLastModifyExpTimestamp);
	}
	
	public int getLastModifyExpTime() {
	    return mLastModifyExpTimestamp;
	}
	
	public boolean isLogin() {
		// All four must hold; logout clears the flag, Q and T, and a stored flag without an id, Q
		// or T also reads as logged out.
		return mIsLogin && !StringUtils.isEmpty(mId) && !StringUtils.isEmpty(lastQ) && !StringUtils.isEmpty(lastT);
	}
	

	public void setLogin(boolean isLogin) {
		// Only a login records a new timestamp; logging out keeps the previous login time for
		// getValidLevel.
		if (isLogin) {
		    mLastLoginTimestamp = TimeUtils.currentTimestamp();
            PrefsUtils.put(mEditor, PERSONALINFO_LAST_LOGIN_TIMESTAMP, mLastLoginTimestamp);
		}
		
		this.mIsLogin = isLogin;
		PrefsUtils.put(mEditor, PERSONALINFO_IS_LOGIN, mIsLogin);
	}
	
	public void logout() {
		// Login id, user id, names, head image and experience stay stored and remain readable
		// after logout.
		setLogin(false);
        setQ("");
        setT("");
        setPhone("");
	}

	@Override
	public void setAvavarBorder(String url) {
		mAvatarBorder = url;
		PrefsUtils.put(mEditor, PERSONALINFO_AVARTAR_BORDER, mAvatarBorder);
	}

	@Override
	public String getAvavarBorder() {
		return mAvatarBorder;
	}

	public String getId() {
		return mId;
	}
	
	public void setId(String mId) {
		this.mId = mId;
		PrefsUtils.put(mEditor, PERSONALINFO_QID, mId);
	}
	
	public String getUserId() {
	    return !StringUtils.isEmpty(mUserId) ? mUserId : "";
	}

	public void setUserId(String mUserId) {
	    this.mUserId = mUserId;
	    PrefsUtils.put(mEditor, PERSONALINFO_ID, mUserId);
	}
    
	public int getLastLoginTimestamp(){
	    return mLastLoginTimestamp;
	}
	
    public String getQ() {
    	return lastQ;
    }
    
    public String getT() {
    	return lastT;
    }
    
    public String getEQ() {
    	// Empty values return "" without calling DesCrypto; otherwise the stored value goes
    	// through DesCrypto.encrypt on every call.
    	return TextUtils.isEmpty(lastQ) ? "" : DesCrypto.encrypt(lastQ);
    }
    
    public String getET() {
    	return TextUtils.isEmpty(lastT) ? "" : DesCrypto.encrypt(lastT);
    }
    
    public void setQ(String q) {
    	this.lastQ = q;
    	PrefsUtils.put(mEditor, PERSONALINFO_Q, q);
    }
    
    public void setT(String t) {
    	this.lastT = t;
    	PrefsUtils.put(mEditor, PERSONALINFO_T, t);
    }
    
	public void setIsHeadImgDefault(boolean isDefault) {
		mIsHeadImgDefault = isDefault;
		PrefsUtils.put(mEditor, PERSONALINFO_IS_HEAD_IMG_DEFAULT, mIsHeadImgDefault);
	}
	
	public boolean isHeadImgDefault() {
		return mIsHeadImgDefault;
	}
	
}
