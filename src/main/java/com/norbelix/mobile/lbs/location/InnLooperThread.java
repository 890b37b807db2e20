package com.norbelix.mobile.lbs.location;

import android.os.Handler;
import android.os.Looper;

class InnLooperThread extends Thread {
    Handler handler;
    boolean ready;

    InnLooperThread() {
    }

    /**
     * The Handler is bound to this thread's own Looper, so posted work runs here. ready becomes
     * true only after onLooperPrepared returns.
     */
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

    /**
     * The native projection, or false (coordinates left as they are) when libqhapplocation is
     * not loaded.
     */
    static boolean projectWgs84ToGcj02(double[] pos) {
        try {
            return nativeProjectWgs84ToGcj02(pos);
        } catch (UnsatisfiedLinkError e) {
            return false;
        }
    }
}
