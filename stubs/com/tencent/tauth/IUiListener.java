// Stand-in for the Tencent QQ open SDK's com.tencent.tauth.IUiListener (SDK not served by any
// registry): the outcome of a QQ request. onComplete gets a JSONObject.
package com.tencent.tauth;

public interface IUiListener {
    void onComplete(Object response);

    void onError(UiError error);

    void onCancel();
}
