// Stand-in for the 360 account SDK's local account store, imported as
// com.qihoo360.accounts.sso.svc.store.LocalAccountService by ServiceGuard/AccountBinder and as
// ...sso.svc.local.LocalAccountService by AccountService (one class; that import points here).
// Keeps the signed-in accounts and their user data in this app's private preferences, one entry
// per qid. AccountBinder checks the caller before every call.
package com.qihoo360.accounts.sso.svc.store;

import android.content.Context;
import android.content.SharedPreferences;

import com.qihoo360.accounts.QihooAccount;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class LocalAccountService {

    /**
     * Packages whose account service passed signature verification (set by AccountService).
     */
    public static List<String> verifiedPackages = new ArrayList<String>();

    private static final String PREFS = "local_accounts";
    private static final String KEY_ACCOUNTS = "accounts";

    private final SharedPreferences prefs;

    public LocalAccountService(Context context) {
        prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public synchronized QihooAccount[] getAccounts(String pkg) {
        List<QihooAccount> list = load();
        return list.toArray(new QihooAccount[list.size()]);
    }

    /**
     * Adds the account, or replaces the stored one with the same qid.
     */
    public synchronized void saveAccount(QihooAccount account) {
        if (account == null || account.getQid() == null) {
            return;
        }
        List<QihooAccount> list = load();
        int index = indexOf(list, account);
        if (index >= 0) {
            list.set(index, account);
        } else {
            list.add(account);
        }
        store(list);
    }

    /**
     * Removes the stored account with the same qid and its user data; false if there is none.
     */
    public synchronized boolean removeAccount(QihooAccount account, String pkg) {
        List<QihooAccount> list = load();
        int index = indexOf(list, account);
        if (index < 0) {
            return false;
        }
        list.remove(index);
        SharedPreferences.Editor editor = prefs.edit();
        String prefix = dataKey(account, "");
        for (String key : prefs.getAll().keySet()) {
            if (key.startsWith(prefix)) {
                editor.remove(key);
            }
        }
        editor.putString(KEY_ACCOUNTS, toJson(list)).commit();
        return true;
    }

    /**
     * Replaces the stored account with the same qid; false if there is none.
     */
    public synchronized boolean updateAccount(QihooAccount account, String pkg) {
        List<QihooAccount> list = load();
        int index = indexOf(list, account);
        if (index < 0) {
            return false;
        }
        list.set(index, account);
        store(list);
        return true;
    }

    public synchronized String getUserData(QihooAccount account, String key) {
        if (indexOf(load(), account) < 0) {
            return null;
        }
        return prefs.getString(dataKey(account, key), null);
    }

    /**
     * Stores a value for a saved account; a null value removes it.
     */
    public synchronized void setUserData(QihooAccount account, String key, String value) {
        if (indexOf(load(), account) < 0) {
            return;
        }
        if (value == null) {
            prefs.edit().remove(dataKey(account, key)).commit();
        } else {
            prefs.edit().putString(dataKey(account, key), value).commit();
        }
    }

    private static String dataKey(QihooAccount account, String key) {
        return "data:" + account.getQid() + ":" + key;
    }

    private static int indexOf(List<QihooAccount> list, QihooAccount account) {
        if (account == null || account.getQid() == null) {
            return -1;
        }
        for (int i = 0; i < list.size(); i++) {
            if (account.getQid().equals(list.get(i).getQid())) {
                return i;
            }
        }
        return -1;
    }

    private List<QihooAccount> load() {
        List<QihooAccount> list = new ArrayList<QihooAccount>();
        try {
            JSONArray array = new JSONArray(prefs.getString(KEY_ACCOUNTS, "[]"));
            for (int i = 0; i < array.length(); i++) {
                JSONObject obj = array.getJSONObject(i);
                list.add(new QihooAccount(obj.optString("account", null), obj.optString("qid", null),
                        obj.optString("q", null), obj.optString("t", null), obj.optString("platform", null)));
            }
        } catch (JSONException e) {
        }
        return list;
    }

    private void store(List<QihooAccount> list) {
        prefs.edit().putString(KEY_ACCOUNTS, toJson(list)).commit();
    }

    private static String toJson(List<QihooAccount> list) {
        JSONArray array = new JSONArray();
        for (QihooAccount account : list) {
            JSONObject obj = new JSONObject();
            try {
                obj.put("account", account.getAccount());
                obj.put("qid", account.getQid());
                obj.put("q", account.getQ());
                obj.put("t", account.getT());
                obj.put("platform", account.getPlatform());
            } catch (JSONException e) {
            }
            array.put(obj);
        }
        return array.toString();
    }
}
