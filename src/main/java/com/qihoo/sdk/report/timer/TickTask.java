/*
 * Runnable handed to the timer's scheduler; each scheduled run forwards to UploadTimer.onTick.
 */
package com.qihoo.sdk.report.timer;

class TickTask implements Runnable {

    final UploadTimer timer;

    TickTask(UploadTimer t1) {
        this.timer = t1;
    }

    @Override
    public void run() {
        timer.onTick();
    }
}
