// Stand-in for the WeChat SDK's com.tencent.mm.sdk.openapi.WXAPIFactory (legacy SDK not served by any
// registry). Its IWXAPI hands a shared message (title, description, web page link) to the
// installed WeChat app through ACTION_SEND; sendReq is false when WeChat cannot take it.
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;

import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;

public class WXAPIFactory {
    private static final String WECHAT_PACKAGE = "com.tencent.mm";

    /**
     * checkSignature is ignored here, while the WeChat SDK uses it to decide whether to verify the
     * installed WeChat app's signature.
     */
    public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
        return new ShareApi(context.getApplicationContext(), appId);
    }

    private static class ShareApi implements IWXAPI {
        private final Context context;
        private String appId;

        ShareApi(Context context, String appId) {
            this.context = context;
            this.appId = appId;
        }

        @Override
        public boolean registerApp(String appId) {
            this.appId = appId;
            return appId != null && appId.length() > 0;
        }

        @Override
        public boolean sendReq(SendMessageToWX.Req req) {
            if (req == null || req.message == null) {
                return false;
            }
            WXMediaMessage msg = req.message;
            StringBuilder text = new StringBuilder();
            if (msg.description != null) {
                text.append(msg.description);
            }
            if (msg.mediaObject instanceof WXWebpageObject) {
                String url = ((WXWebpageObject) msg.mediaObject).webpageUrl;
                if (url != null) {
                    text.append(text.length() > 0 ? "\n" : "").append(url);
                }
            }
            // The scene, transaction and thumbData are dropped, so a timeline share goes out like
            // a chat share; the SDK sends to the requested scene.
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.setPackage(WECHAT_PACKAGE);
            intent.putExtra(Intent.EXTRA_SUBJECT, msg.title);
            intent.putExtra(Intent.EXTRA_TEXT, text.toString());
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (intent.resolveActivity(context.getPackageManager()) == null) {
                return false;
            }
            context.startActivity(intent);
            return true;
        }
    }
}
