// Stand-in for the 360 account SDK's com.qihoo360.accounts.api.auth.p.ClientAuthKey (SDK not served
// by any registry): the app's client keys for the 360 auth server. The real keys are not in the
// tree, so the holder is empty; AccountBinder refuses to authenticate with empty keys.
package com.qihoo360.accounts.api.auth.p;

public class ClientAuthKey {
    private static final ClientAuthKey instance = new ClientAuthKey();

    public static ClientAuthKey getInstance() {
        return instance;
    }

    public boolean isEmpty() {
        return true;
    }
}
