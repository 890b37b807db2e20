// Stand-in for iFlytek MSC's com.iflytek.cloud.SynthesizerListener (TTS SDK not served by any
// registry): progress of one SpeechSynthesizer.startSpeaking call. percent is the share of the
// text spoken so far (0-100); beginPos/endPos are the character range being spoken.
package com.iflytek.cloud;

import android.os.Bundle;

public interface SynthesizerListener {
    void onSpeakBegin();

    void onSpeakPaused();

    void onSpeakProgress(int percent, int beginPos, int endPos);

    void onSpeakResumed();

    void onBufferProgress(int percent, int beginPos, int endPos, String info);

    /**
     * The text is done; error is null when it was spoken to the end.
     */
    void onCompleted(SpeechError error);

    void onEvent(int eventType, int arg1, int arg2, Bundle obj);
}
