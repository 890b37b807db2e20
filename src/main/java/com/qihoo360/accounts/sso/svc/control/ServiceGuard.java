/*
 * Manages the account binder's lifecycle: start builds a LocalAccountService and AccountBinder and
 * registers a package-event receiver, and stop unregisters it and saves the binder's client map.
 * The running flag stops start and stop from repeating their work, and the stop-flag file blocks
 * starting.
 */
package com.qihoo360.accounts.sso.svc.control;

import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.qihoo360.accounts.base.utils.PmEventReceiver;
import com.qihoo360.accounts.base.utils.ServiceFileUtils;
import com.qihoo360.accounts.sso.svc.store.LocalAccountService;

import java.io.File;

public class ServiceGuard {
    private final PmEventReceiver.IPmEventListener listener = new PmEventReceiver.IPmEventListener() {

    };
    private final Context context;
    private final PmEventReceiver receiver = new PmEventReceiver(listener);

    private LocalAccountService accountService;
    private AccountBinder binder;
    private boolean running;

    public ServiceGuard(Context context) {
        this.context = context;
    }

    public void start() {
        File stopFlagFile = ServiceFileUtils.getStopFlagFile(context);
        if (stopFlagFile == null || !stopFlagFile.exists()) {
            // While the stop-flag file exists nothing is built and running stays false.
            if (!running) {
                running = true;
                startService();
            }
        }
    }

    public void stop() {
        // Acts only after a successful start, so saveClients never runs on a null binder.
        if (running) {
            running = false;
            stopService();
        }
    }

    public IBinder resolveBinder(Intent intent) {
        if (intent != null) {
            File stopFlagFile = ServiceFileUtils.getStopFlagFile(context);
            if (stopFlagFile == null || !stopFlagFile.exists()) {
                int sdkVersion = intent.getIntExtra("sdk_version", 0);
                // A missing sdk_version extra reads as 0 and yields null, as does any request
                // before start, while binder is still null.
                if (sdkVersion >= 1) {
                    return binder;
                }
            }
        }
        return null;
    }

    private final void startService() {
        ServiceFileUtils.initInuseFlagFile(context);

        accountService = new LocalAccountService(context);
        binder = new AccountBinder(context, accountService);

        receiver.registerReceiver(context);
    }

    private final void stopService() {
        receiver.unregisterReceiver(context);

        // 在退出的时候,需要保存信息
        binder.saveClients();
    }

}
