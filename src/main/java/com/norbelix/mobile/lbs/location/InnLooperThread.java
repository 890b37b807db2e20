/*
 * Runs a Looper on its own thread and stores a Handler bound to it. ready becomes true only after
 * onLooperPrepared has returned, just before the loop starts.
 */
package com.norbelix.mobile.lbs.location;

import android.os.Handler;
import android.os.Looper;

class InnLooperThread extends Thread {
    Handler handler;
    boolean ready;

    InnLooperThread() {
    }

    public void run() {
        super.run();
        Looper.prepare();
        Looper looper = Looper.myLooper();
        this.handler = new Handler(looper);
        onLooperPrepared();
        this.ready = true;
        Looper.loop();
    }

    protected void onLooperPrepared() {
    }

    static native boolean nativeProjectWgs84ToGcj02(double[] dArr);
}
