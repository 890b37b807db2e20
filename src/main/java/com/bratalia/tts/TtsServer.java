/*
 * A bound service that reads text aloud with the speech synthesizer and reports progress and
 * completion through ProgressListener. speak loads the text into SpeakQueue and wakes SpeakThread,
 * which passes the remaining text to startSpeaking with synthListener. Progress callbacks move the
 * queue's read position and post updates to the main thread, while onCompleted wakes the thread
 * and reports the text finished. resume restarts synthesis from the saved percent, not from the
 * exact word. onCreate must run before any other call, since it builds the queue and the thread;
 * public methods share the service's lock, and the queue and thread each guard their own state.
 */
package com.bratalia.tts;

import android.app.Service;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;

import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechSynthesizer;
import com.iflytek.cloud.SynthesizerListener;
import com.bratalia.ReaderApplication;
import com.bratalia.net.StringUtils;
import com.utils.Logger;

import java.math.BigDecimal;

public class TtsServer extends Service {

    /**
     * Output track for 16 kHz mono 16-bit PCM; it is created lazily in resume and nulled in
     * release, so pause and stop leave it alone until resume has run once.
     */
    private AudioTrack audioTrack = null;


    /**
     * Created lazily by ensureSynthesizer on the first setSpeed, setVoice, speak or stop call;
     * SpeakThread uses it without a null check and relies on speak having created it before
     * startPlaying wakes the thread.
     */
    SpeechSynthesizer synthesizer = null;// 合成对象.

    private int unusedValue = 0;

    private SpeakThread speakThread = null; // 发音线程

    private SpeakToken defaultToken = null; // 默认状态令牌

    /**
     * Static, so every instance of the service shares it; getService sets it to the idle token and
     * release clears it.
     */
    protected static SpeakToken activeToken = null;; // 当前活动令牌

    private ProgressListener progressListener = null; // 进度回调

    private SpeakQueue speakQueue = null; //  播放队列实例

    /**
     * Written by SpeakThread when it starts a pass and read by synthListener callbacks, which drop
     * progress reported while the queue holds a different id.
     */
    private int currentSpeakId = 0; // 当前播放linkId

    private Handler mainHandler;

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder();
    }

    @Override
    public void onCreate() {
        speakThread = new SpeakThread();
        defaultToken = new NullSpeakToken();
        speakQueue = new SpeakQueue();
        // Callbacks to progressListener are posted through this handler so they run on the main
        // thread, whatever thread the synthesizer calls back on.
        mainHandler = new Handler(ReaderApplication.getAppContext().getMainLooper());
        // The thread starts before anything is queued and blocks in waitForWake until speak or
        // resume wakes it.
        speakThread.start();
        Logger.log("TtsServer", "creat audio track   ");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Sets the stop flag and wakes the thread, so the loop ends after its current pass.
        speakThread.requestStop();
        if (synthesizer != null) {
            synthesizer.destroy();
        }
        Logger.log("TtsServer", "destroy");
    }

    /**
     * @param speed 合成语速
     */
    public synchronized boolean setSpeed(int speed) {
        isSpeaking(); // 确保合成对象已创建

        return synthesizer.setParameter("speed", "" + speed);
    }

    /**
     * @param voice 发音人
     */
    public synchronized boolean setVoice(int voice) {

        isSpeaking(); // 确保合成对象已创建
        // Voice 1 selects one speaker name; every other value, including 0 or negatives, selects
        // the other.
        String speaker = voice == 1 ? "xiaoyu" : "xiaoyan";
        return synthesizer.setParameter("voice_name", speaker);
    }

    /**
     * 缓存待播文本，并通知服务端准备播放
     *
     * @return 服务端正在播放时直接返回false
     */
    public synchronized boolean speak(int speakId, String text) {
        isSpeaking(); // 确保合成对象已创建
        // A request made while the queue is still playing is refused rather than replacing the
        // text, so callers must stop first to switch texts.
        if (speakQueue.isPlaying()) {
            return false;
        } else {
            // enqueue resets the read position to 0, and startPlaying sets the flag before waking
            // SpeakThread, which then reads the id and text under the queue's lock.
            speakQueue.enqueue(speakId, text);
            speakQueue.startPlaying();
            return true;
        }
    }

    /**
     * 停止服务端播放
     */
    public synchronized void stop() {
        if (speakQueue != null && speakQueue.isPlaying()) {

            // 播放队列非空闲，则强制结束，并回调progressListener以完成清理工作

            speakQueue.onSpeakDone(0);

            if (progressListener != null) {
                progressListener.onSpeakFinished(speakQueue.getSpeakId());
            }
        }

        if (isSpeaking()) {
            synthesizer.stopSpeaking();
        }
        if (audioTrack != null && (audioTrack.getState() == AudioTrack.STATE_INITIALIZED)) {
            audioTrack.pause();
            // flush discards audio already written, so a later play does not replay stale samples.
            audioTrack.flush();// 停播就终止
        }
    }

    public synchronized void pause() {
        // The track and the synthesizer are paused only when the track exists and is initialized,
        // so before the first resume this does nothing.
        if (audioTrack != null && (audioTrack.getState() == AudioTrack.STATE_INITIALIZED)) {
            audioTrack.pause();
            if (synthesizer != null) {
                synthesizer.pauseSpeaking();
            }
        }
    }

    public synchronized boolean resume() {

        if (audioTrack == null) {
            // Stream mode with an 8000-byte buffer, 16000 Hz, one channel of 16-bit samples.
            audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, (int) 16000,
                    AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT,
                    8000, AudioTrack.MODE_STREAM);
        }

        if (audioTrack != null && (audioTrack.getState() == AudioTrack.STATE_INITIALIZED)) {
            audioTrack.play();
        }
        // If the queue is still playing, startPlaying wakes SpeakThread, which synthesizes again
        // from the saved progress through remainingText rather than from the beginning.
        if (speakQueue != null && speakQueue.isPlaying()) {
            speakQueue.startPlaying();
        }
        return true;
    }

    /**
     * 清理内部资源，并切换令牌。
     */
    public synchronized void release() {
        stop();
        if (audioTrack != null) {
            // Nulling the track lets the next resume build a fresh one.
            audioTrack.release();
            audioTrack = null;
        }
        activeToken = null;
    }

    public void setProgressListener(ProgressListener listener) {
        progressListener = listener;
    }

    class SpeakThread extends Thread {

        /**
         * Checked at the end of each loop pass; requestStop also wakes the thread so it can exit.
         */
        private volatile boolean stopRequested = false;

        /**
         * Set by wakeUp and cleared after each wait, so a wake that arrives while the thread is
         * busy synthesizing is not lost.
         */
        private boolean wakePending = false;

        public synchronized void requestStop() {
            stopRequested = true;
            notify();
        }

        private synchronized void wakeUp() {
            wakePending = true;
            notify();
        }

        private synchronized void waitForWake() {
            // Loops on the flags instead of waiting once, so spurious wakeups and interrupts,
            // which are only printed, keep the thread waiting.
            while (!wakePending && !stopRequested) {
                try {
                    wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            wakePending = false;
        }

        @Override
        public void run() {

            do {
                Logger.log("TtsServer", "server is running");
                // When nothing is playing, the pass only waits; a wake with an idle queue costs
                // one log line and another wait.
                if (speakQueue != null && speakQueue.isPlaying()) {
                    String text;
                    // The id and text are read under the queue's lock so both come from the same
                    // enqueue call; remainingText also saves the current position as the base for
                    // later progress.
                    synchronized (speakQueue) {
                        currentSpeakId = speakQueue.getSpeakId();
                        text = speakQueue.remainingText();
                    }
                    // Empty remaining text starts no synthesis and so no onCompleted, so the wait
                    // below ends only on startPlaying or requestStop.
                    if (!StringUtils.isEmpty(text)) {
                        boolean result = synthesizer.startSpeaking(text, synthListener);
                        Logger.log("TtsServer", "speak finish:" + result);
                    }
                    // startSpeaking is not awaited; the thread sleeps until onCompleted or
                    // startPlaying wakes it.
                    waitForWake();
                } else {
                    waitForWake();
                }
            } while (!stopRequested);
        }
    }

    /**
     * 空状态类，表示音频播放空闲。
     */
    class NullSpeakToken implements SpeakToken {
    }

    /**
     * 标志接口，配合活动令牌机制使用。
     */
    public static interface SpeakToken {
    }

    public static interface ProgressListener {
        void onSpeakProgress2(int speakId, int i1);

        void onSpeakFinished(int speakId);
    }

    /**
     * 播放进度为整数,85%则为85
     */
    private SynthesizerListener synthListener = new SynthesizerListener() {

        public void onSpeakBegin() {

            Logger.log("TtsServer", "onSpeakBegin");
            return;
        }

        public void onSpeakPaused() {

            Logger.log("TtsServer", "onSpeakPaused");
            return;
        }

        public void onSpeakProgress(int i, int i1, int i2) {
            Logger.log("TtsServer", "onSpeakProgress   i = " + i + "    i1 = " + i1 + "    i2 = " + i2);
            // i is progress within the text passed to startSpeaking; setProgress maps it onto the
            // whole text before it is posted.
            if (speakQueue != null && speakQueue.getSpeakId() == currentSpeakId) {
                speakQueue.setProgress(i);
                final int progress = speakQueue.getProgress();
                final int speakId = currentSpeakId;
                if (mainHandler != null && progressListener != null) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (progressListener != null) {
                                progressListener.onSpeakProgress2(speakId, progress);
                            }
                        }
                    });
                }
            }
        }

        public void onSpeakResumed() {
            Logger.log("TtsServer", "onSpeakResumed");
            return;
        }

        public void onBufferProgress(int i, int i1, int i2, java.lang.String s) {
            Logger.log("TtsServer", "onBufferProgress   i = " + i + "    i1 = " + i1 + "    i2 = " + i2 + "    s = " + s);
            return;
        }

        public void onCompleted(SpeechError speechError) {
            Logger.log("TtsServer", "onCompleted   speechError = " + speechError);
            // Wakes SpeakThread so its next pass checks whether the queue is still playing.
            synchronized (speakThread) {
                speakThread.wakeUp();// 让播放线程继续
            }
            notifySpeakFinished(currentSpeakId);
        }

        public void onEvent(int i, int i1, int i2, Bundle bundle) {
            Logger.log("TtsServer", "onEvent   i = " + i + "    i1 = " + i1 + "    i2 = " + i2 + "    bundle = " + bundle);
            return;
        }

    };

    private synchronized void notifySpeakFinished(final int speakId) {
        // Reports only while the queue is playing that same id, so after stop() has cleared
        // playing no second finished callback is sent for the same text.
        if (speakQueue != null && speakQueue.isPlaying() && speakQueue.getSpeakId() == speakId) {
            speakQueue.onSpeakDone(speakId);
            if (mainHandler != null && progressListener != null) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (progressListener != null) {
                            progressListener.onSpeakFinished(speakId);
                        }
                    }
                });
            }
        }
    }

    private boolean isSpeaking() {
        if (!ensureSynthesizer()) {
            return false;
        }
        return synthesizer.isSpeaking();
    }

    private boolean ensureSynthesizer() {

        if (synthesizer == null) {
            synthesizer = SpeechSynthesizer.createSynthesizer(this, null);
        }
        return true;
    }

    /**
     * 内部播放队列，在播放线程中会改变数据。因此要小心设计同步语义.
     */
    class SpeakQueue {

        private boolean playing = false; // 是否正在播放

        private String text; // 播放文本

        private int readPosition = 0; // 当前读取位置

        private int lastReadPosition = 0; // 上次读取位置

        private int speakId = 0; // 播放link id

        public synchronized boolean isPlaying() {
            return playing;
        }

        /**
         * Id 0 acts as a wildcard that ends any text; a nonzero id that no longer matches leaves
         * playing unchanged.
         */
        public synchronized void onSpeakDone(int speakId) {

            if (speakId == this.speakId || speakId == 0) {
                playing = false;
            }
        }

        public synchronized void setProgress(int value) {
            // Maps progress within the remaining text onto a whole-text percent: with
            // lastReadPosition 40 and value 50 this gives 40 + 50 * 60 / 100 = 70, all in int
            // arithmetic.
            readPosition = lastReadPosition + value * (100 - lastReadPosition) / 100;
        }

        public synchronized int getProgress() {
            return readPosition;
        }

        public synchronized String remainingText() {
            // Saving the position here makes later setProgress values relative to the substring
            // returned below.
            lastReadPosition = readPosition;

            // readPosition is a percent of the text length, so 70 on a 205-character text gives 70
            // * 205 / 100 = 143 and speech resumes at index 143; text must already have been set
            // by enqueue.
            int position = new BigDecimal(readPosition * text.length() / 100).setScale(
                    0,
                    BigDecimal.ROUND_HALF_UP)
                    .intValue();

            return text.substring(position);
        }

        public synchronized int getSpeakId() {
            return speakId;
        }

        public synchronized void enqueue(int speakId, String text) {
            this.readPosition = 0;
            this.lastReadPosition = 0;
            this.speakId = speakId;
            this.text = new String(text);
        }

        public synchronized void startPlaying() {
            // The flag is set before the wake so SpeakThread's next pass sees playing as true.
            playing = true;
            if (speakThread != null) {
                synchronized (speakThread) {
                    speakThread.wakeUp();// 让播放线程继续
                }
            }
        }
    }

    public class LocalBinder extends Binder {
        public TtsServer getService() {
            // Binding marks the service as active with the idle token.
            activeToken = defaultToken;
            return TtsServer.this;
        }
    }
}
