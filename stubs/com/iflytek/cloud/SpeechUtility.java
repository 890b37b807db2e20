// Stand-in for iFlytek MSC's com.iflytek.cloud.SpeechUtility (TTS SDK not served by any registry):
// createUtility registers the app with iFlytek's service ("appid=..."). The stand-in synthesizer
// speaks with Android's own TTS engine and needs no registration, so the parameters are only kept.
package com.iflytek.cloud;

import android.content.Context;

public class SpeechUtility {
    private static SpeechUtility utility;

    private final String params;

    private SpeechUtility(String params) {
        this.params = params;
    }

    public static synchronized SpeechUtility createUtility(Context context, String params) {
        utility = new SpeechUtility(params);
        return utility;
    }
}
