/*
 * Holds the current user's state in one PersonalInfo and updates it from the server. It handles
 * phone/SMS login, nickname and sex changes, and member-info refreshes whose results merge
 * experience and Q/T cookies. Each request runs in an AsyncTask: network work happens in
 * doInBackground, and onPostExecute applies the result and then invokes the RefreshCallback. The
 * class also builds a device serial used as the identity of a logged-out user. Notification
 * counters live in SharedPreferences through one shared editor, and nothing staged there is saved
 * until commit() runs.
 */
package com.bratalia.control;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.bratalia.ReaderApplication;
import com.bratalia.activity.MainActivity;
import com.bratalia.modal.PersonalInfo;
import com.bratalia.net.HttpUtils;
import com.bratalia.net.StringUtils;
import com.utils.AppUtils;
import com.utils.DebugUtils;
import com.utils.TimeUtils;
import com.utils.config.UrlConfigManager;
import com.utils.net.encoding.ContentReader;

import java.lang.reflect.Method;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.json.JSONObject;

import proto.MemberResult.Member;

public class UserManager
{
    private static final String TAG = UserManager.class.getSimpleName();

    /**
     * Normally invoked from onPostExecute on the main thread. modifySex and modifyName call
     * onError directly on the caller's thread when the user is not logged in.
     */
    public static interface RefreshCallback
    {
        void onSuccess();
        void onError(ResultCode aResultCode);
    }

    /**
     * NET_ERR means no reply or an unparseable one. OUTOFDATE means rescode 1 or a logged-out
     * user. SERVER_ERR means any other nonzero rescode or errno.
     */
    public static enum ResultCode {
        SUCC(0x00),
        NET_ERR(0x01),
        OUTOFDATE(0x02),
        SERVER_ERR(0x03);

        int code;

        ResultCode(int aCode) {
            this.code = aCode;
        }
    }

    private static UserManager sUserManager = null;
    /**
     * Built once by getDeviceSn and kept for the life of the process; it is rebuilt only while
     * null or empty.
     */
    private static String mDeviceSn = null;

    /**
     * Non-null while a member-info fetch is running; RefreshTask.deliverMember sets it back to
     * null.
     */
    private RefreshTask refreshTask = null;
    private PersonalInfo personalInfo = null;

    /**
     * One editor is shared by every save method. Its puts stay pending, and invisible to
     * mPreferences reads, until commit().
     */
    private SharedPreferences.Editor mEditor = null;
    private SharedPreferences mPreferences = null;

    private UserManager() {
        personalInfo = new PersonalInfo();
        // edit() is called on these preferences straight away, so ConfigManager must already
        // provide them here.
        mPreferences = ConfigManager.getPreferences();
        mEditor = mPreferences.edit();
    }

    /**
     * The method is synchronized so that concurrent first calls create only one instance.
     */
    public synchronized static UserManager getInstance()
    {
        if (sUserManager == null)
        {
            sUserManager = new UserManager();
        }
        return sUserManager;
    }

    public PersonalInfo getPersonalInfo()
    {
        return personalInfo;
    }

    /**
     * A logged-out user gets OUTOFDATE at once and a null task, and no request is sent.
     */
    public AsyncTask modifySex(final int aSex, final RefreshCallback aCallback) {
        AsyncTask aTask = null;
        if (!personalInfo.isLogin()) {
            aCallback.onError(ResultCode.OUTOFDATE);
            return null;
        }

        aTask = new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] arg0) {
                return requestModifySex(arg0);
            }

            @Override
            protected void onPostExecute(Object result) {
                applyModifySexResult((Member) result);
            }

            protected Member requestModifySex(Object ... arg0) {
                Member result = null;
                // The signed URL carries the EQ/ET values and the new sex.
                String url = UrlConfigManager.getInstance().formatSignedUrl(
                        "MODIFY_SEX_URL", personalInfo.getEQ(), personalInfo.getET(), aSex);
                try {
                    byte[] queryData = HttpUtils.fetchBytes(url);
                    // An empty reply leaves result null, which is reported as NET_ERR.
                    if (queryData.length == 0) {
                        DebugUtils.Logger.info(TAG, "get user info fail.");
                    } else {
                        result = Member.parseFrom(queryData);
                    }
                } catch (Exception e) {
                    DebugUtils.Logger.logException(TAG, e);
                }
                return result;
            }

            // The local sex changes only when the server's rescode is 0.
            protected void applyModifySexResult(Member result) {
                if (result == null) {
                    aCallback.onError(ResultCode.NET_ERR);
                } else if (result.getRescode() == 1) {
                    aCallback.onError(ResultCode.OUTOFDATE);
                } else if (result.getRescode() != 0) {
                    aCallback.onError(ResultCode.SERVER_ERR);
                } else {
                    personalInfo.setSex(aSex);
                    aCallback.onSuccess();
                }
            }
        };

        AppUtils.executeTask(aTask);
        return aTask;
    }

    /**
     * Signs in with the phone and the SMS code through USER_LOGIN_URL. A reply with errno 0 and
     * the account's id and Q/T cookies becomes the stored login; the member info is then
     * refreshed on MessageThread. Any other reply leaves the user logged out.
     */
    public AsyncTask login(final String aPhone, final String aCode, final RefreshCallback aCallback) {
        AsyncTask aTask = new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] arg0) {
                try {
                    // Phone and code are URL-encoded, and TimeUtils.now() is appended as the third
                    // value.
                    String url = UrlConfigManager.getInstance().formatUrl("USER_LOGIN_URL",
                            Uri.encode(aPhone), Uri.encode(aCode), TimeUtils.now());
                    return new JSONObject(HttpUtils.fetchText(url));
                } catch (Exception e) {
                    DebugUtils.Logger.logException(TAG, e);
                    return null;
                }
            }

            @Override
            protected void onPostExecute(Object result) {
                JSONObject json = (JSONObject) result;
                // data is read only from a parsed reply. A null json means the fetch or the parse
                // failed.
                JSONObject data = json == null ? null : json.optJSONObject("data");
                if (json == null) {
                    aCallback.onError(ResultCode.NET_ERR);
                } else if (json.optInt("errno", -1) != 0 || data == null
                        || StringUtils.isEmpty(data.optString("q")) || StringUtils.isEmpty(data.optString("t"))) {
                    aCallback.onError(ResultCode.SERVER_ERR);
                } else {
                    // The same uid fills both id and user id; getUserSn later builds the "qid"
                    // identity from the id.
                    personalInfo.setId(data.optString("uid"));
                    personalInfo.setUserId(data.optString("uid"));
                    personalInfo.setNickName(data.optString("nickname"));
                    personalInfo.setPhone(aPhone);
                    personalInfo.setQ(data.optString("q"));
                    personalInfo.setT(data.optString("t"));
                    personalInfo.setLogin(true);
                    MessageThread.getInstance().sendMessage(MessageThread.MessageType.INIT_PERSONAL_INFO, null);
                    aCallback.onSuccess();
                }
            }
        };
        AppUtils.executeTask(aTask);
        return aTask;
    }

    /**
     * Saves the nickname through USER_MODIFY_URL, sent with the account's Q/T cookies.
     */
    public AsyncTask modifyName(final String aName, final RefreshCallback aCallback) {
        if (!personalInfo.isLogin()) {
            aCallback.onError(ResultCode.OUTOFDATE);
            return null;
        }
        AsyncTask aTask = new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] arg0) {
                try {
                    // The stored sex is sent along with the new name, so the server receives both
                    // fields.
                    String url = UrlConfigManager.getInstance().formatUrl("USER_MODIFY_URL",
                            Uri.encode(aName), personalInfo.getSexInt(), TimeUtils.now());
                    // The cookie header is built as "Q=<q>; T=<t>" from the stored login values.
                    HttpResponse response = HttpUtils.fetchWithCookie(url,
                            "Q=" + personalInfo.getQ() + "; T=" + personalInfo.getT());
                    return new JSONObject(ContentReader.readString(response.getEntity()));
                } catch (Exception e) {
                    DebugUtils.Logger.logException(TAG, e);
                    return null;
                }
            }

            @Override
            protected void onPostExecute(Object result) {
                JSONObject json = (JSONObject) result;
                if (json == null) {
                    aCallback.onError(ResultCode.NET_ERR);
                } else if (json.optInt("errno", -1) != 0) {
                    aCallback.onError(ResultCode.SERVER_ERR);
                } else {
                    personalInfo.setNickName(aName);
                    aCallback.onSuccess();
                }
            }
        };
        AppUtils.executeTask(aTask);
        return aTask;
    }

    /**
     * Fetches the member info (RefreshTask) unless a fetch is already running; aCallback, when
     * given, joins the running fetch.
     */
    public synchronized void refreshPersonalInfo(RefreshCallback aCallback) {
        // Being synchronized, this check lets only one RefreshTask start at a time, and every
        // callback added while it runs receives the same outcome. A null callback still starts a
        // fetch.
        if (refreshTask == null) {
            refreshTask = new RefreshTask();
            refreshTask.manager = this;
            refreshTask.listeners = new ArrayList<RefreshCallback>();
            if (aCallback != null) {
                refreshTask.listeners.add(aCallback);
            }
            AppUtils.executeTask(refreshTask);
        } else if (aCallback != null) {
            refreshTask.listeners.add(aCallback);
        }
    }

    private void applyMemberInfo(Member aMember)
    {
        // Q and T are replaced only when the reply carries both, so a reply without cookies keeps
        // the current login.
        String q = aMember.getQ();
        String t = aMember.getT();

        if (!StringUtils.isEmpty(q) && !StringUtils.isEmpty(t)){
            personalInfo.setQ(q);
            personalInfo.setT(t);
        }

        int updateExp = aMember.getExp();
        int exp = personalInfo.getExperience();

        DebugUtils.Logger.info(TAG, "server modify:" + aMember.getLastModifyTime() +
                " local modify:" + personalInfo.getLastModifyExpTime());
        DebugUtils.Logger.info(TAG, "local exp:" + exp + " server exp:" + updateExp);

        // A local experience of 0 always takes the server value. The local value is kept only when
        // it is both newer and not lower. Example: local 120 at time 1000 against server 100 at
        // 900 keeps 120. Server 150 at 900 instead replaces it with 150 and saves the server's
        // task info.
        if (exp == 0){
            personalInfo.setExperience(updateExp);
            personalInfo.setLastModifyTime(aMember.getLastModifyTime());
            TaskManager.getInstance().saveTask(aMember.getTaskInfo());
        } else if (personalInfo.getLastModifyExpTime() > aMember.getLastModifyTime() && exp >= updateExp) {
            // do nothing, local is newest
        } else {
            DebugUtils.Logger.info(TAG, "set exp:" + updateExp);
            personalInfo.setExperience(updateExp);
            personalInfo.setLastModifyTime(aMember.getLastModifyTime());
            TaskManager.getInstance().saveTask(aMember.getTaskInfo());
        }

        // The server's value is recorded in every case, even when the local experience wins.
        personalInfo.setServerExperience(updateExp);

        int sex = aMember.getSex();
        personalInfo.setSex(sex);
        personalInfo.setAvavarBorder(aMember.getAvatarBorderUrl());
        personalInfo.setLogin(true);
    }

    private Member fetchMemberInfo()
    {
        Member result = null;
        // Without both Q and T no request is sent and null is returned, which callers report as
        // NET_ERR.
        if (!StringUtils.isEmpty(personalInfo.getQ()) && !StringUtils.isEmpty(personalInfo.getT())) {
            int lastModifyTime = personalInfo.getLastModifyExpTime();
            // The local modify time is capped at now. For example, a stored 2000 with now at 1500
            // sends 1500.
            if (lastModifyTime > TimeUtils.now())
                lastModifyTime = TimeUtils.now();

            String taskStr = "";
            // The task string is sent only when logged in; if serializing it throws, an empty
            // string is sent instead.
            if (personalInfo.isLogin()) {
                try {
                    taskStr = TaskManager.getInstance().toString();
                } catch (Exception e) {
                    // keep the empty task string
                }
            }

            UrlConfigManager urlConfigManager = UrlConfigManager.getInstance();
            String url = urlConfigManager.formatSignedUrl("USER_INFO_URL",
                    personalInfo.getEQ(), personalInfo.getET(), personalInfo.getExperience(),
                    personalInfo.getSexInt(), lastModifyTime, taskStr);
            // An empty reply or any exception leaves result null.
            try {
                byte[] queryData = HttpUtils.fetchBytes(url);
                if (queryData.length == 0) {
                    DebugUtils.Logger.info(TAG, "get user info fail.");
                } else {
                    result = Member.parseFrom(queryData);
                }
            } catch (Exception e) {
                DebugUtils.Logger.logException(TAG, e);
            }
        }

        return result;
    }

    public static String getDeviceSn()
    {
        // The phone number at the first build is part of the serial, and later phone changes do
        // not alter the cached value.
        if (mDeviceSn == null || mDeviceSn.length() == 0)
        {
            String deviceId = getDeviceId2();
            String androidId = Settings.System.getString(ReaderApplication.getAppContext().getContentResolver(),
                    Settings.Secure.ANDROID_ID);
            String serialNo = getSerialNumber();
            String modelInfo = getBrand() + getModel();
            // The device id, Android id and serial number are joined with no separator, then "#",
            // brand plus model, "#" and the phone, and the whole string is Base64-encoded; callers
            // receive it with the "sn=" prefix.
            mDeviceSn = AppUtils.base64Encode(deviceId + androidId + serialNo + "#" + modelInfo + "#" + UserManager.getInstance().getPersonalInfo().getPhone());
        }
        return "sn=" + mDeviceSn;
    }

    public String getUserSn()
    {
    	// A logged-in user is identified as "qid" plus the id; otherwise the device serial is
    	// used.
    	if (personalInfo.isLogin())
    	{
    		return "qid" + personalInfo.getId();
    	}
    	else
    	{
    		return getDeviceSn();
    	}
    }

    public static String getModel()
    {
        return Build.MODEL;
    }

    public static String getBrand()
    {
    	return Build.BRAND;
    }

    private static String getDeviceId2()
    {
        String deviceId = "";
        try
        {
            TelephonyManager manager = (TelephonyManager) ReaderApplication.getAppContext().getSystemService(
                    Context.TELEPHONY_SERVICE);
            // An exception or a null id both end as an empty string, so the serial never contains
            // the text "null" from this part.
            deviceId = manager.getDeviceId();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        if (deviceId == null)
            deviceId = "";

        return deviceId;
    }

    private static String getSerialNumber()
    {
        String serial = null;

        try
        {
            // Reads ro.serialno through the non-public android.os.SystemProperties.get(key,
            // default) by reflection. Any failure yields "".
            Class<?> c = Class.forName("android.os.SystemProperties");
            if (c == null)
                return "";
            Method get = c.getMethod("get", String.class, String.class);
            if (get == null)
                return "";
            serial = (String) get.invoke(c, "ro.serialno", "");
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        if (serial == null)
            serial = "";

        return serial;
    }

    public int getPostNewNum() {
        return mPreferences.getInt("post-new-num", 0);
    }

    /**
     * The save methods only stage values in the shared editor, and the getters keep returning the
     * old values until commit().
     */
    public void savePostNotify(int num, int timestamp) {
        mEditor.putInt("post-new-num", num);
        mEditor.putInt("last-view-post-timestamp", timestamp);
    }

    public int getLastViewPostTimestamp() {
        return mPreferences.getInt("last-view-post-timestamp", 0);
    }

    public int getCollectNewNum() {
        return mPreferences.getInt("collect-new-num", 0);
    }

    public void saveCollectNotify(int num, int timestamp) {
        mEditor.putInt("collect-new-num", num);
        mEditor.putInt("last-view-collect-timestamp", timestamp);
    }

    public int getLastViewCollectTimestamp() {
        return mPreferences.getInt("last-view-collect-timestamp", 0);
    }

    public int getCurrentTime() {
        return TimeUtils.now();
    }

    public int getPostMsgNum() {
        return mPreferences.getInt("post-msg-num", 0);
    }

    public void saveMsgNotify(int num, int timestamp) {
        mEditor.putInt("post-msg-num", num);
        mEditor.putInt("last-view-msg-timestamp", timestamp);
    }

    public int getLastViewMsgTimestamp() {
        return mPreferences.getInt("last-view-msg-timestamp", 0);
    }

    public boolean isNeedIndicatorOnMainPage() {
        return mPreferences.getBoolean("need-indicator-on-mainpage", false);
    }

    public void setNeedIndicatorOnMainPage(boolean isNeed) {
        mEditor.putBoolean("need-indicator-on-mainpage", isNeed);
    }

    public void commit() {
        mEditor.commit();
    }

    public void refreshNotifications() {
        // Nothing happens without preferences, an editor or a login.
        if (mPreferences == null || mEditor == null || !personalInfo.isLogin()) {
            return;
        }
        final int collectNewNum   = getCollectNewNum();
        final int lastUpdateTimestamp = mPreferences.getInt("personal-msg-last-update-timestamp", 0);

        // try to limit the number of net access in 30s
        if ((collectNewNum == 0) || (collectNewNum == 0) || (collectNewNum == 0)) {
            if ((TimeUtils.now() - lastUpdateTimestamp) < 30) {
                return;
            }
        } else {
            return;
        }

        final int collectTimestamp  = getLastViewCollectTimestamp();
        final int postTimestamp     = getLastViewPostTimestamp();
        final int msgTimestamp      = getLastViewMsgTimestamp();

       // Placeholders in order: last-viewed post time, last-viewed message time, EQ, ET.
       final String url = UrlConfigManager.getInstance().formatUrl("COMMUNITY_NOTIFY_URL",
                           new Object[] { postTimestamp, msgTimestamp, personalInfo.getEQ(), personalInfo.getET()});

        // The network call runs on a background runnable, and the reply is applied by a runnable
        // posted to MessageThread.
        AppUtils.executeRunnable(new Runnable() {
                @Override
                public void run() {
                    try {
                        String ret = HttpUtils.fetchText(url);
                        if (!StringUtils.isEmpty(ret)) {
                            JSONObject jObj = new JSONObject(ret);
                            if (jObj.optInt("errno", -1) == 0) {
                                final JSONObject dataObj = jObj.optJSONObject("data");
                                if (dataObj != null) {
                                    final MessageThread messageThread = MessageThread.getInstance();
                                    messageThread.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            boolean hasMsg = false;
                                            // One server "time" is compared against each
                                            // category's own last-view stamp.
                                            int timestamp = dataObj.optInt("time", 0);
                                            int num = dataObj.optInt("favorite", 0);
                                            // hasMsg = (num newer and timestamp newer)
                                            if (num != 0 && timestamp > getLastViewCollectTimestamp()) {
                                                hasMsg = (num > getCollectNewNum());
                                                // set data
                                                mEditor.putInt("collect-new-num", num);
                                            }
                                            num = dataObj.optInt("mypost", 0);
                                            if (num != 0 && timestamp > getLastViewPostTimestamp()) {
                                                hasMsg = (hasMsg ? true : (num > getPostNewNum()));
                                                // set data
                                                mEditor.putInt("post-new-num", num);
                                            }
                                            num = dataObj.optInt("message", 0);
                                            if (num != 0 && timestamp > getLastViewMsgTimestamp()) {
                                                hasMsg = (hasMsg ? true : (num > getPostMsgNum()));
                                                // set data
                                                mEditor.putInt("post-msg-num", num);
                                            }
                                            // The main-page indicator is raised only when some
                                            // count grew.
                                            if (hasMsg) {
                                                setNeedIndicatorOnMainPage(true);
                                                MainActivity.refreshIndicator();
                                            }
                                            // The update stamp is written and committed on every
                                            // successful reply, even when no count changed; this
                                            // stamp drives the throttle above.
                                            mEditor.putInt("personal-msg-last-update-timestamp", TimeUtils.now());
                                            commit();
                                        }
                                    });
                                }
                            }
                        }
                    } catch (Exception e) {
                        DebugUtils.Logger.logException(TAG, e);
                    }
                }
            });
    }

    /**
     * refreshPersonalInfo sets listeners and manager before the task starts, and it adds later
     * callbacks to the same list.
     */
    class RefreshTask extends AsyncTask<Object, Void, Member>
    {
        ArrayList<RefreshCallback> listeners;
        UserManager manager;

        @Override
        protected Member doInBackground(Object ... aParams)
        {
            return fetchInBackground(aParams);
        }

        @Override
        protected void onPostExecute(Member aResult)
        {
            deliverMember(aResult);
        }

        protected Member fetchInBackground(Object ... aParams)
        {
            return manager.fetchMemberInfo();
        }

        protected void deliverMember(Member aResult)
        {
            // Results map as in modifySex: null gives NET_ERR, rescode 1 gives OUTOFDATE, other
            // nonzero values give SERVER_ERR. Only rescode 0 updates PersonalInfo before the
            // listeners are notified.
            ResultCode resultCode = ResultCode.SUCC;
            if (aResult == null) {
                resultCode = ResultCode.NET_ERR;
                notifyError(resultCode);
            } else if (aResult.getRescode() == 1) {
                resultCode = ResultCode.OUTOFDATE;
                notifyError(resultCode);
            } else if (aResult.getRescode() != 0) {
                resultCode = ResultCode.SERVER_ERR;
                notifyError(resultCode);
            } else {
                manager.applyMemberInfo(aResult);
                notifyListeners();
            }

            // This field is cleared after every listener has been called, so the next
            // refreshPersonalInfo starts a new fetch.
            manager.refreshTask = null;
        }

        private void notifyError(ResultCode code)
        {
            for (RefreshCallback listener : listeners)
            {
                listener.onError(code);
            }
        }

        private void notifyListeners()
        {
            for (RefreshCallback listener : listeners)
            {
                listener.onSuccess();
            }
        }
    }
}
