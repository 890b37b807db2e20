// Stand-in for the 360 account SDK's com.qihoo360.accounts.base.utils.PmEventReceiver (SDK not served
// by any registry): while registered, passes package install/remove broadcasts to its listener.
// The only listener in the tree overrides nothing, so the listener methods default to no action.
package com.qihoo360.accounts.base.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

public class PmEventReceiver extends BroadcastReceiver {

    public interface IPmEventListener {
        default void onPackageAdded(String packageName, boolean replacing) {
        }

        default void onPackageRemoved(String packageName, boolean replacing) {
        }
    }

    private final IPmEventListener listener;
    private boolean registered;

    public PmEventReceiver(IPmEventListener listener) {
        this.listener = listener;
    }

    public synchronized void registerReceiver(Context context) {
        if (!registered) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_PACKAGE_ADDED);
            filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
            filter.addDataScheme("package");
            context.registerReceiver(this, filter);
            registered = true;
        }
    }

    public synchronized void unregisterReceiver(Context context) {
        if (registered) {
            registered = false;
            context.unregisterReceiver(this);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Uri data = intent.getData();
        String packageName = data != null ? data.getSchemeSpecificPart() : null;
        if (listener == null || packageName == null) {
            return;
        }
        boolean replacing = intent.getBooleanExtra(Intent.EXTRA_REPLACING, false);
        if (Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction())) {
            listener.onPackageAdded(packageName, replacing);
        } else if (Intent.ACTION_PACKAGE_REMOVED.equals(intent.getAction())) {
            listener.onPackageRemoved(packageName, replacing);
        }
    }
}
