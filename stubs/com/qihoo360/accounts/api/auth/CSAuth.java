// Stand-in for the 360 account SDK's com.qihoo360.accounts.api.auth.CSAuth (SDK not served by any
// registry): reports authorised client apps to the 360 auth server. That server and its address
// are not part of this tree, so the stand-in checks and keeps the request and sends nothing; the
// listener type has no callbacks the callers implement.
package com.qihoo360.accounts.api.auth;

import android.content.Context;
import android.util.Log;

import com.qihoo360.accounts.api.auth.p.ClientAuthKey;

import org.json.JSONArray;
import org.json.JSONException;

public class CSAuth {
    private static final String TAG = "CSAuth";

    private final Context context;
    private final ClientAuthKey authKey;
    private final IAuthListener listener;
    private JSONArray lastRequest;

    public CSAuth(Context context, ClientAuthKey authKey, IAuthListener listener) {
        this.context = context;
        this.authKey = authKey;
        this.listener = listener;
    }

    /**
     * @param json a JSON array of {sig,id,pkg,ver} client entries (CsAuthServer.toJson)
     */
    public void authServer(String json) {
        try {
            lastRequest = new JSONArray(json);
            Log.i(TAG, "no auth server in this build; " + lastRequest.length() + " client(s) not reported");
        } catch (JSONException e) {
            Log.w(TAG, "invalid client list: " + e.getMessage());
        }
    }

    public interface IAuthListener {
    }
}
