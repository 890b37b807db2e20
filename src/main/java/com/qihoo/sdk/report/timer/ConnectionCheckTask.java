/*
 * Stops the owning upload timer one second after a connection appears, but only when the stored
 * "enableBackgroundUpload" value, read with a fallback of 0, is 0.
 */
package com.qihoo.sdk.report.timer;

import com.qihoo.sdk.report.common.PrefsUtils;

class ConnectionCheckTask implements Runnable {

    final NetworkStateListener listener;

    ConnectionCheckTask(NetworkStateListener l1) {
        this.listener = l1;
    }

    @Override
    public void run() {

        try {
            long bdst = PrefsUtils.getLong(listener.timer.appContext, "enableBackgroundUpload", 0L);
            if (bdst == 0) {
                Thread.sleep(1000);
                listener.timer.stop();
            }
        } catch (Exception ex) {

        }
    }
}
