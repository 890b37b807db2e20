/*
 * Receives network changes for UploadTimer, which registers it once when the singleton is built.
 * Only a completed connection acts: it starts a fresh thread running ConnectionCheckTask, so the
 * preference read and one-second sleep stay off the notifying thread.
 */
package com.qihoo.sdk.report.timer;

import com.qihoo.sdk.report.common.NetworkMonitor;

class NetworkStateListener implements NetworkMonitor.NetworkListener {

    final UploadTimer timer;

    NetworkStateListener(UploadTimer timer1) {
        this.timer = timer1;
    }

    @Override
    public void onDisconnected(boolean fromOrToWifi, int type) {
    }
    @Override
    public void onConnecting(boolean fromOrToWifi, int type) {


    }

    @Override
    public void onConnected(boolean fromOrToWifi, int type) {
        new Thread(new ConnectionCheckTask(this)).start();
    }
}
