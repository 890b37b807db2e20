/*
 * Implements the remote account-manager interface by deciding which calling apps may read or write
 * accounts, then forwarding permitted calls to a LocalAccountService. authorizeClient checks a
 * caller's package and signature and records an SsoInfo for it in a package-keyed map. It then
 * posts a handler message so authenticateClient can build a server authentication request for that
 * package. The data methods run checkNotDisabled and checkPermission against that map before
 * touching the account service. The map is read from a JSON file in the constructor and written
 * back only when saveClients is called.
 */
package com.qihoo360.accounts.sso.svc.control;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.text.TextUtils;

import com.qihoo360.accounts.IAccountManagerService;
import com.qihoo360.accounts.LocationCallback;
import com.qihoo360.accounts.QihooAccount;
import com.qihoo360.accounts.api.auth.CSAuth;
import com.qihoo360.accounts.api.auth.p.ClientAuthKey;
import com.qihoo360.accounts.api.auth.p.model.CsAuthServer;
import com.qihoo360.accounts.base.utils.BinderUtils;
import com.qihoo360.accounts.base.utils.CertUtils;
import com.qihoo360.accounts.base.utils.IoStreamUtils;
import com.qihoo360.accounts.base.utils.QihooTextUtils;
import com.qihoo360.accounts.base.utils.ServiceFileUtils;
import com.qihoo360.accounts.sso.client.SignatureVerifier;
import com.qihoo360.accounts.sso.client.SsoInfo;
import com.qihoo360.accounts.sso.svc.store.LocalAccountService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class AccountBinder extends IAccountManagerService.Stub {
    private static final String TAG = AccountBinder.class.getSimpleName();

    /**
     * Handler message code that carries the package name to authenticateClient.
     */
    private static final int MSG_CSAUTH_SERVER = 0x01;

    private final Context context;
    private final PackageManager packageManager;
    private final File stopFlagFile;
    /**
     * Client records keyed by package name; single get/put calls are atomic, but read-then-write
     * sequences and iteration still lock the map explicitly.
     */
    private final Map<String, SsoInfo> clientMap;

    LocalAccountService accountService;

    /**
     * The no-argument Handler constructor attaches to the constructing thread's Looper, so
     * authenticateClient runs there rather than on the binder thread that queued it.
     */
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_CSAUTH_SERVER:
                    final String pkg = (String) msg.obj;
                    authenticateClient(pkg);
                    break;
            }
        }
    };

    AccountBinder(Context context, LocalAccountService service) {
        this.context = context;

        this.accountService = service;
        this.packageManager = context.getPackageManager();

        // loadClients returns a plain HashMap; wrapping it lets concurrent binder threads share
        // it.
        clientMap = Collections.synchronizedMap(loadClients(this.context));
        stopFlagFile = ServiceFileUtils.getStopFlagFile(this.context);
    }

    /**
     * Writes the current map to the same file loadClients reads; nothing here calls it
     * automatically, so changes since construction stay in memory until it runs.
     */
    public final void saveClients() {
        writeClients(context, clientMap);
    }

    @Override
    public void authorizeClient(String pkg, LocationCallback callback) throws RemoteException {
        int uid = Binder.getCallingUid();

        // Calls from this process's own uid succeed at once and leave the client map untouched.
        if (android.os.Process.myUid() == uid) {
            if (callback != null) {
                callback.onResult(null);
            }
            return;
        }

        // The claimed package must belong to the calling uid, so a caller cannot register under
        // another app's name.
        if (!isCallerPackage(pkg)) {
            if (callback != null) {
                callback.onError(10002, 20008, null);
            }
            return;
        }

        if (context.getPackageName().equals(pkg)) {
            if (callback != null) {
                callback.onResult(null);
            }
            return;
        }

        SignatureVerifier sv = new SignatureVerifier(pkg);
        if (!sv.verify(context)) {
            // After a failed signature check, the entry is replaced with one built only from the
            // package name, and any verified info stored earlier is lost.
            SsoInfo info = SsoInfo.fromString(pkg);
            clientMap.put(pkg, info);
            if (callback != null) {
                callback.onError(10002, 20008, Integer.toString(20019));
            }
            return;
        }

        if (!sv.getInfo().hasWriteCapability()) {
            SsoInfo info = SsoInfo.fromString(pkg);
            clientMap.put(pkg, info);
            if (callback != null) {
                callback.onError(10002, 20008, Integer.toString(20020));
            }
            return;
        }

        SsoInfo oldInfo;
        // The lookup and conditional put share one lock so two concurrent authorizations of the
        // same package cannot interleave; an existing entry without write capability is kept and
        // the caller gets 20021, otherwise the verified info creates or replaces the entry.
        synchronized (clientMap) {
            oldInfo = clientMap.get(pkg);
            if (oldInfo == null || oldInfo.hasWriteCapability()) {
                clientMap.put(pkg, sv.getInfo());
            }
        }
        if (oldInfo != null && !oldInfo.hasWriteCapability()) {
            if (callback != null) {
                callback.onError(10002, 20008, Integer.toString(20021));
            }
        } else {
            if (callback != null) {
                callback.onResult(null);
            }
        }
        // Reached from both the success and the 20021 branch, so a server request is queued in
        // either case.
        handler.obtainMessage(MSG_CSAUTH_SERVER, pkg).sendToTarget();
    }

    @Override
    public QihooAccount[] getAccounts(String pkg, LocationCallback callback) {
        // Each data method throws when disabled or not permitted; a supplied callback receives an
        // error code first, but the exception still reaches the caller.
        checkNotDisabled();
        // 4: read permission
        checkPermission(pkg, Binder.getCallingUid(), 4, callback);
        return accountService.getAccounts(pkg);
    }

    @Override
    public void addAccount(Bundle options, String pkg, LocationCallback callback) {
        throw new RuntimeException("The interface:addAccount without implementation, not available!");
    }

    @Override
    public void saveAccount(QihooAccount account, String pkg, LocationCallback callback) {
        checkNotDisabled();
        // 8: write permission
        checkPermission(pkg, Binder.getCallingUid(), 8, callback);
        accountService.saveAccount(account);
    }

    @Override
    public boolean removeAccount(QihooAccount account, String pkg, LocationCallback callback) {
        // The platform test comes before the disabled and permission checks, so a non-360 account
        // returns false even from a disabled service or an unauthorised caller.
        if (!account.getPlatform().equals("default_360")) {
            return false; // 只支持360账号的remove
        }
        checkNotDisabled();
        checkPermission(pkg, Binder.getCallingUid(), 8, callback);
        return accountService.removeAccount(account, pkg);
    }

    @Override
    public boolean updateAccount(QihooAccount account, String pkg, LocationCallback callback) {
        checkNotDisabled();
        checkPermission(pkg, Binder.getCallingUid(), 8, callback);
        return accountService.updateAccount(account, pkg);
    }

    @Override
    public String getUserData(QihooAccount account, String key, String pkg, LocationCallback callback) {
        checkNotDisabled();
        checkPermission(pkg, Binder.getCallingUid(), 4, callback);
        String value = null;
        // With no callback an empty key throws; with a callback it reports 20015 and the method
        // returns null.
        if (TextUtils.isEmpty(key)) {
            if (callback == null) {
                throw new IllegalArgumentException("[getUserData] key is empty");
            } else {
                notifyCallback(callback, 10002, 20015, null);
            }
        } else {
            value = accountService.getUserData(account, key);
        }
        return value;
    }

    @Override
    public void setUserData(QihooAccount account, String key, String value, String pkg,
            LocationCallback callback) {
        checkNotDisabled();
        checkPermission(pkg, Binder.getCallingUid(), 8, callback);

        if (TextUtils.isEmpty(key)) {
            if (callback == null) {
                throw new IllegalArgumentException("key is null!");
            } else {
                notifyCallback(callback, 10002, 20015, null);
            }
        } else if (value != null && value.length() > 128) {
            if (callback != null) {
                notifyCallback(callback, 10002, 20018, null);
            }
        } else {
            accountService.setUserData(account, key, value);
        }
    }

    private final void checkNotDisabled() {
        // A null stop-flag reference means the service is never treated as disabled.
        if (stopFlagFile != null && stopFlagFile.exists()) {
            throw new IllegalStateException("disabled service do nothing");
        }
    }

    /**
     * Compares the claimed package case-insensitively against every package sharing the caller's
     * uid; if the lookup throws, the list stays null and the answer is false.
     */
    private final boolean isCallerPackage(String pkg) {
        if (TextUtils.isEmpty(pkg)) {
            return false;
        }

        int uid = Binder.getCallingUid();
        String[] pans = null;

        try {
            pans = packageManager.getPackagesForUid(uid);
        } catch (Exception e) {

        }

        if (pans != null && pans.length > 0) {
            for (int i = 0; i < pans.length; i++) {
                if (pkg.equalsIgnoreCase(pans[i])) {
                    return true;
                }
            }
        }

        return false;
    }

    // perm bits: 4 = read, 8 = write
    private final void checkPermission(String pkg, int id, int perm, LocationCallback callback) {
        // Own-uid calls skip every check below, including the package ownership check.
        if (android.os.Process.myUid() == id) {
            return;
        }

        if (!isCallerPackage(pkg)) {
            if (callback != null) {
                notifyCallback(callback, 10002, 20008, null);
            }
            throw new SecurityException("Invalid package");
        }

        // just don't throw exception.
        if (context.getPackageName().equals(pkg)) {
            return;
        }

        // Checks run in a fixed order and stop at the first failure, notifying the callback with
        // that step's code and then throwing SecurityException. Example: perm 8 with a stored,
        // non-active entry that has write and upload capability but lacks sync capability passes
        // the read step because 8 & 4 is 0 and fails last with 20011.
        SsoInfo info = clientMap.get(pkg);
        if (info == null) {
            if (callback != null) {
                notifyCallback(callback, 10002, 20007, null);
            }
            throw new SecurityException("Need auth client");
        } else if (info.isActive()) {
            if (callback != null) {
                notifyCallback(callback, 10002, 20008, null);
            }
            throw new SecurityException("Permission Deny: Invalid client app");
        } else if (!info.hasWriteCapability()) {
            if (callback != null) {
                notifyCallback(callback, 10002, 20009, null);
            }
            throw new SecurityException("Permission Deny: Need client permission");
        } else if ((perm & 4) != 0 && !info.hasUploadCapability()) {
            if (callback != null) {
                notifyCallback(callback, 10002, 20010, null);
            }
            throw new SecurityException("Permission Deny: Need read permission");
        } else if ((perm & 8) != 0 && !info.hasSyncCapability()) {
            if (callback != null) {
                notifyCallback(callback, 10002, 20011, null);
            }
            throw new SecurityException("Permission Deny: Need write permission");
        }
    }

    /**
     * Swallows RemoteException so a failing remote callback cannot stop the SecurityException or
     * normal return that follows.
     */
    private final void notifyCallback(LocationCallback callback, int errorNumber, int errorCode,
            String errorMessage) {
        try {
            callback.onError(errorNumber, errorCode, errorMessage);
        } catch (RemoteException e) {
        }
    }

    /**
     * With no signing public keys it stores a name-only entry and sends nothing; otherwise it
     * sends a one-element list describing the package with its first key, its hash code as id, and
     * its version code.
     */
    private final void authenticateClient(String pkg) {
        if (QihooTextUtils.isEmpty(pkg)) {
            return;
        }

        ClientAuthKey keys = ClientAuthKey.getInstance();
        // This throws on the handler's thread, not in the binder call that queued the message.
        if (keys.isEmpty()) {
            throw new IllegalArgumentException("Empty auth keys");
        }

        List<CsAuthServer> itemList = new ArrayList<CsAuthServer>();
        CsAuthServer item = new CsAuthServer();

        String[] sigs = CertUtils.getPublicKeys(context, pkg);
        if (sigs == null || sigs.length <= 0) {
            SsoInfo info = SsoInfo.fromString(pkg);
            clientMap.put(pkg, info);
            return;
        } else {
            item.sig = sigs[0];
        }
        // String.hashCode is defined by the language, so the same package always yields the same
        // id.
        item.id = pkg.hashCode();
        item.pkg = pkg;
        try {
            // If the package info cannot be read, ver stays unset and the request is still sent.
            PackageInfo packageInfo = BinderUtils.getPackageInfo(context.getPackageManager(), pkg, 0);
            item.ver = Integer.toString(packageInfo.versionCode);
        } catch (Throwable th) {
        }

        itemList.add(item);
        ServerAuthListener listener = new ServerAuthListener(item);
        CSAuth auth = new CSAuth(context, keys, listener);
        auth.authServer(CsAuthServer.toJson(itemList));
    }

    /**
     * Keeps the CsAuthServer item for the request it was created for.
     */
    private class ServerAuthListener implements CSAuth.IAuthListener {
        private CsAuthServer server = null;

        public ServerAuthListener(CsAuthServer item) {
            server = item;
        }
    }

    /**
     * Moves the legacy file name to the current one, then parses a JSON array of ClientEntry
     * objects into SsoInfo keyed by package. An IO or JSON error ends parsing and returns whatever
     * entries were read before it, or an empty map.
     */
    private final HashMap<String, SsoInfo> loadClients(Context context) {
        HashMap<String, SsoInfo> clients = new HashMap<String, SsoInfo>();

        File oldFile = new File(ServiceFileUtils.getPath(context)
                + "/qihoo360_accounts_client_blacklist.dat");
        File newFile = new File(ServiceFileUtils.getPath(context)
                + "/D98CAC33C34F4862DBC7B7F2B8B568DB.dat");

        // convert
        try {
            // Renames only when the new file is absent; the old file is deleted either way, so
            // when both exist the legacy copy is discarded.
            if (oldFile.exists() && !newFile.exists()) {
                oldFile.renameTo(newFile);
            }
            oldFile.delete();
        } catch (Exception e) {
        }

        if (newFile.exists()) {
            FileInputStream fin = null;
            try {
                fin = new FileInputStream(newFile);
                byte[] bytes = new byte[fin.available()];
                fin.read(bytes);
                String dataStr = new String(bytes);

                JSONArray array = new JSONArray(dataStr);
                for (int i = 0; i < array.length(); ++i) {
                    JSONObject obj = array.getJSONObject(i);

                    ClientEntry entry = ClientEntry.fromJson(obj);

                    SsoInfo info = new SsoInfo(entry.id, entry.flag, entry.values, entry.body);
                    // A later entry with the same pkg overwrites an earlier one, and an object
                    // without pkg is stored under a null key.
                    clients.put(entry.pkg, info);
                }
            } catch (IOException e) {

            } catch (JSONException e) {

            } finally {
                IoStreamUtils.closeSilently(fin);
            }
        }
        return clients;
    }

    /**
     * Copies the map into ClientEntry objects under the map's lock, then builds the JSON and
     * writes the file after releasing it, so binder threads are not held during IO. The whole file
     * is overwritten and IO errors are ignored.
     */
    private final void writeClients(Context context, Map<String, SsoInfo> clients) {
        FileOutputStream fout = null;
        Set<String> keys = clients.keySet();

        List<ClientEntry> list = new ArrayList<ClientEntry>();
        // Iterating a synchronized map's key set requires holding the map's own monitor.
        synchronized (clients) {
        Iterator<String> iter = keys.iterator();
        while (iter.hasNext()) {
            String pkg = iter.next();
            SsoInfo info = clients.get(pkg);

            ClientEntry entry = new ClientEntry();

            entry.pkg = pkg;
            // These four fields are passed back to the SsoInfo constructor in loadClients in the
            // order id, flag, values, body.
            entry.id = info.getNameHash();
            entry.flag = info.getCapabilities();
            entry.values = info.getVersion();
            entry.body = info.getLabel();

            list.add(entry);
        }
        }

        JSONArray array = new JSONArray();
        for (ClientEntry entry : list) {
            array.put(entry.toJson());
        }
        File envFile = new File(ServiceFileUtils.getPath(context) + "/D98CAC33C34F4862DBC7B7F2B8B568DB.dat");
        try {
            fout = new FileOutputStream(envFile);
            fout.write(array.toString().getBytes());
            fout.flush();
        } catch (IOException e) {

        } finally {
            IoStreamUtils.closeSilently(fout);
        }
    }

    /**
     * On-disk JSON form of one client record; toJson and fromJson use the same five keys.
     */
    private static final class ClientEntry {
        public String pkg;
        public int id;
        public int flag;
        public int values;
        public String body;

        /**
         * Putting a null value removes that key, so a null pkg or body is simply absent from the
         * output.
         */
        public JSONObject toJson() {
            JSONObject obj = new JSONObject();
            try {
                obj.put("pkg", pkg);
                obj.put("id", id);
                obj.put("flag", flag);
                obj.put("values", values);
                obj.put("body", body);
            } catch (JSONException e) {
            }
            return obj;
        }

        /**
         * Absent keys leave Java defaults (0 or null); a present key of the wrong type throws
         * JSONException, which ends the loop in loadClients.
         */
        public static ClientEntry fromJson(JSONObject obj) throws JSONException {
            ClientEntry entry = new ClientEntry();
            if (obj.has("id")) {
                entry.id = obj.getInt("id");
            }
            if (obj.has("pkg")) {
                entry.pkg = obj.getString("pkg");
            }
            if (obj.has("flag")) {
                entry.flag = obj.getInt("flag");
            }
            if (obj.has("values")) {
                entry.values = obj.getInt("values");
            }
            if (obj.has("body")) {
                entry.body = obj.getString("body");
            }
            return entry;
        }
    }
}
