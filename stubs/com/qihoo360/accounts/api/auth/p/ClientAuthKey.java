// Stand-in for the 360 account SDK's com.qihoo360.accounts.api.auth.p.ClientAuthKey (SDK not served
// by any registry): the app's client keys for the 360 auth server. The real keys are not in the
// tree, so the holder starts empty; AccountBinder refuses to authenticate with empty keys.
package com.qihoo360.accounts.api.auth.p;

import android.text.TextUtils;

public class ClientAuthKey {
    private static final ClientAuthKey instance = new ClientAuthKey();

    private String from;
    private String signKey;
    private String cryptKey;

    public static ClientAuthKey getInstance() {
        return instance;
    }

    /**
     * Sets the client id ("from") and its signing and encryption keys issued by the auth server.
     */
    public synchronized void init(String from, String signKey, String cryptKey) {
        this.from = from;
        this.signKey = signKey;
        this.cryptKey = cryptKey;
    }

    public synchronized boolean isEmpty() {
        return TextUtils.isEmpty(from) || TextUtils.isEmpty(signKey) || TextUtils.isEmpty(cryptKey);
    }
}
