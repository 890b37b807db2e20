// Stand-in for the 360 account SDK's com.qihoo360.accounts.base.utils.BinderUtils (SDK not served by
// any registry): package-manager look-ups made from binder threads.
package com.qihoo360.accounts.base.utils;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class BinderUtils {

    /**
     * PackageManager.getPackageInfo, tried once more if the package manager's binder fails with a
     * runtime error (as it can while the system server restarts). An unknown package still throws
     * NameNotFoundException.
     */
    public static PackageInfo getPackageInfo(PackageManager pm, String packageName, int flags)
            throws PackageManager.NameNotFoundException {
        try {
            return pm.getPackageInfo(packageName, flags);
        } catch (RuntimeException e) {
            return pm.getPackageInfo(packageName, flags);
        }
    }
}
