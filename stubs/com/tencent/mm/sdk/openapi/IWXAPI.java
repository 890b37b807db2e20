// Stand-in for the WeChat SDK's com.tencent.mm.sdk.openapi.IWXAPI (legacy SDK not served by any
// registry).
package com.tencent.mm.sdk.openapi;

import com.tencent.mm.sdk.modelmsg.SendMessageToWX;

public interface IWXAPI {
    boolean registerApp(String appId);

    /**
     * @return false if the request could not be handed to WeChat
     */
    boolean sendReq(SendMessageToWX.Req req);
}
