// Stand-in for iFlytek MSC's com.iflytek.cloud.InitListener (TTS SDK not served by any registry):
// told when the synthesizer's engine is ready (code 0) or failed to start.
package com.iflytek.cloud;

public interface InitListener {
    void onInit(int code);
}
