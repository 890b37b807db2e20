// Stand-in for iFlytek MSC's com.iflytek.cloud.SpeechError (TTS SDK not served by any registry):
// the error a synthesis ends with (SynthesizerListener.onCompleted).
package com.iflytek.cloud;

public class SpeechError extends Exception {
    private final int errorCode;

    public SpeechError(int errorCode, String description) {
        super(description);
        this.errorCode = errorCode;
    }

    @Override
    public String toString() {
        return "SpeechError{code=" + errorCode + ", " + getMessage() + "}";
    }
}
