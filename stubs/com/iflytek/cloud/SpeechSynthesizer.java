// Stand-in for iFlytek MSC's com.iflytek.cloud.SpeechSynthesizer (TTS SDK not served by any
// registry). Speaks through Android's android.speech.tts.TextToSpeech and reports to the
// SynthesizerListener as TtsServer expects: onSpeakBegin, onSpeakProgress with the spoken share of
// the text in percent, then onCompleted(null) at the end or onCompleted(error) on failure. Stopping
// reports nothing; pausing reports onSpeakPaused (the caller resumes by speaking the rest again).
// Parameters: "speed" 0-100 (50 = normal rate), "voice_name" "xiaoyan" (female, normal pitch) or
// "xiaoyu" (male, lower pitch).
package com.iflytek.cloud;

import android.content.Context;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class SpeechSynthesizer {
    private static final int ERROR_ENGINE = 20999;

    private final TextToSpeech tts;
    private final InitListener initListener;

    private boolean ready;
    private boolean failed;
    private boolean pendingStart;
    private boolean speaking;
    private int session;
    private float rate = 1.0f;
    private float pitch = 1.0f;

    private SynthesizerListener listener;
    private String text;
    private final List<Integer> chunkStarts = new ArrayList<Integer>();

    private SpeechSynthesizer(Context context, InitListener initListener) {
        this.initListener = initListener;
        tts = new TextToSpeech(context.getApplicationContext(), new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                onEngineInit(status);
            }
        });
        tts.setOnUtteranceProgressListener(new ProgressListener());
    }

    public static SpeechSynthesizer createSynthesizer(Context context, InitListener listener) {
        return new SpeechSynthesizer(context, listener);
    }

    public synchronized boolean setParameter(String key, String value) {
        if ("speed".equals(key)) {
            try {
                int speed = Integer.parseInt(value.trim());
                rate = Math.max(0.1f, Math.min(100, speed) / 50f);
                return true;
            } catch (RuntimeException e) {
                return false;
            }
        } else if ("voice_name".equals(key)) {
            // Only the pitch of the one engine voice changes, and any other name sets normal
            // pitch; the library switches to a different speaker instead.
            pitch = "xiaoyu".equals(value) ? 0.8f : 1.0f;
            return true;
        }
        return false;
    }

    /**
     * Starts speaking text, replacing whatever is being spoken. Returns false (after reporting
     * onCompleted with the error) if the engine cannot speak it.
     */
    public boolean startSpeaking(String text, SynthesizerListener listener) {
        // The library's startSpeaking returns an int error code (0 on success), where this stub
        // returns a boolean.
        SpeechError error = null;
        synchronized (this) {
            session++;
            this.listener = listener;
            this.text = text == null ? "" : text;
            speaking = true;
            pendingStart = false;
            if (failed) {
                error = new SpeechError(ERROR_ENGINE, "no text-to-speech engine");
            } else if (!ready) {
                pendingStart = true;
            } else {
                error = speakChunks();
            }
            if (error != null) {
                speaking = false;
            }
        }
        if (error != null && listener != null) {
            listener.onCompleted(error);
        }
        return error == null;
    }

    public void stopSpeaking() {
        synchronized (this) {
            session++;
            speaking = false;
            pendingStart = false;
        }
        tts.stop();
    }

    /**
     * Playback is stopped and the session is dropped, and this stub has no resumeSpeaking; the
     * library's pauseSpeaking keeps its place for resumeSpeaking, which reports onSpeakResumed.
     */
    public void pauseSpeaking() {
        SynthesizerListener paused = null;
        synchronized (this) {
            if (speaking) {
                session++;
                speaking = false;
                pendingStart = false;
                paused = listener;
            }
        }
        tts.stop();
        if (paused != null) {
            paused.onSpeakPaused();
        }
    }

    public synchronized boolean isSpeaking() {
        return speaking;
    }

    public void destroy() {
        synchronized (this) {
            session++;
            speaking = false;
            pendingStart = false;
        }
        tts.shutdown();
    }

    private void onEngineInit(int status) {
        SpeechError error = null;
        SynthesizerListener waiting = null;
        synchronized (this) {
            if (status == TextToSpeech.SUCCESS) {
                ready = true;
                Locale chinese = Locale.SIMPLIFIED_CHINESE;
                if (tts.isLanguageAvailable(chinese) >= TextToSpeech.LANG_AVAILABLE) {
                    tts.setLanguage(chinese);
                }
            } else {
                failed = true;
            }
            if (pendingStart) {
                pendingStart = false;
                error = failed ? new SpeechError(ERROR_ENGINE, "no text-to-speech engine") : speakChunks();
                if (error != null) {
                    speaking = false;
                    waiting = listener;
                }
            }
        }
        if (initListener != null) {
            initListener.onInit(status == TextToSpeech.SUCCESS ? 0 : ERROR_ENGINE);
        }
        if (waiting != null) {
            waiting.onCompleted(error);
        }
    }

    /**
     * Queues the text in pieces no longer than the engine takes, broken after a sentence end
     * where possible. Each piece's utterance id is "session:index". Called with the lock held.
     */
    private SpeechError speakChunks() {
        chunkStarts.clear();
        int max = TextToSpeech.getMaxSpeechInputLength();
        int start = 0;
        while (start < text.length()) {
            int end = Math.min(text.length(), start + max);
            if (end < text.length()) {
                for (int i = end - 1; i > start + max / 2; i--) {
                    if ("。！？!?.\n".indexOf(text.charAt(i)) >= 0) {
                        end = i + 1;
                        break;
                    }
                }
            }
            chunkStarts.add(start);
            start = end;
        }
        if (chunkStarts.isEmpty()) {
            chunkStarts.add(0);
        }
        tts.setSpeechRate(rate);
        tts.setPitch(pitch);
        for (int i = 0; i < chunkStarts.size(); i++) {
            int result = tts.speak(text.substring(chunkStarts.get(i), chunkEnd(i)),
                    i == 0 ? TextToSpeech.QUEUE_FLUSH : TextToSpeech.QUEUE_ADD, null, session + ":" + i);
            if (result != TextToSpeech.SUCCESS) {
                tts.stop();
                return new SpeechError(ERROR_ENGINE, "text-to-speech engine refused the text");
            }
        }
        return null;
    }

    private int chunkEnd(int index) {
        return index + 1 < chunkStarts.size() ? chunkStarts.get(index + 1) : text.length();
    }

    private int percent(int position) {
        return text.length() == 0 ? 100 : (int) (position * 100L / text.length());
    }

    /**
     * Engine callbacks arrive on the engine's thread. Those of an older session (stopped, paused
     * or replaced text) are dropped. The listener is called without the lock held.
     */
    private class ProgressListener extends UtteranceProgressListener {

        /**
         * The chunk index of utteranceId if it belongs to the current session, else -1.
         */
        private int currentChunk(String utteranceId) {
            int colon = utteranceId == null ? -1 : utteranceId.indexOf(':');
            if (colon < 0 || !speaking || !utteranceId.substring(0, colon).equals(String.valueOf(session))) {
                return -1;
            }
            return Integer.parseInt(utteranceId.substring(colon + 1));
        }

        @Override
        public void onStart(String utteranceId) {
            SynthesizerListener l;
            synchronized (SpeechSynthesizer.this) {
                l = currentChunk(utteranceId) == 0 ? listener : null;
            }
            if (l != null) {
                l.onSpeakBegin();
            }
        }

        /**
         * Progress in this stub comes only from the engine's word ranges and from finished chunks;
         * onBufferProgress, which the library calls while it synthesizes audio, is never called
         * here.
         */
        @Override
        public void onRangeStart(String utteranceId, int start, int end, int frame) {
            SynthesizerListener l = null;
            int begin = 0;
            int stop = 0;
            int percent = 0;
            synchronized (SpeechSynthesizer.this) {
                int chunk = currentChunk(utteranceId);
                if (chunk >= 0) {
                    l = listener;
                    begin = chunkStarts.get(chunk) + start;
                    stop = chunkStarts.get(chunk) + end;
                    percent = percent(stop);
                }
            }
            if (l != null) {
                l.onSpeakProgress(percent, begin, stop);
            }
        }

        @Override
        public void onDone(String utteranceId) {
            SynthesizerListener l = null;
            boolean last = false;
            int begin = 0;
            int end = 0;
            int percent = 0;
            synchronized (SpeechSynthesizer.this) {
                int chunk = currentChunk(utteranceId);
                if (chunk >= 0) {
                    l = listener;
                    begin = chunkStarts.get(chunk);
                    end = chunkEnd(chunk);
                    percent = percent(end);
                    last = chunk == chunkStarts.size() - 1;
                    if (last) {
                        speaking = false;
                    }
                }
            }
            if (l != null) {
                l.onSpeakProgress(percent, begin, end);
                if (last) {
                    l.onCompleted(null);
                }
            }
        }

        @Override
        public void onError(String utteranceId) {
            onError(utteranceId, TextToSpeech.ERROR);
        }

        @Override
        public void onError(String utteranceId, int errorCode) {
            SynthesizerListener l = null;
            synchronized (SpeechSynthesizer.this) {
                if (currentChunk(utteranceId) >= 0) {
                    l = listener;
                    session++;
                    speaking = false;
                }
            }
            if (l != null) {
                tts.stop();
                l.onCompleted(new SpeechError(errorCode, "text-to-speech engine error"));
            }
        }
    }
}
