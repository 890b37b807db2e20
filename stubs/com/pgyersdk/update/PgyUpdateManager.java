// Stand-in for Pgyer's com.pgyersdk.update.PgyUpdateManager (update-check SDK not served by any
// registry). The update check runs against Pgyer's service, which is not part of this build, so
// register only records the request and logs that no check was made; it never prompts.
package com.pgyersdk.update;

import android.app.Activity;
import android.util.Log;

public class PgyUpdateManager {
    private static boolean forced;

    /**
     * Whether an offered update must be installed before the app can be used.
     */
    public static synchronized void setIsForced(boolean isForced) {
        forced = isForced;
    }

    public static synchronized void register(Activity activity) {
        Log.i("PgyUpdateManager", "no update service in this build; " + (forced ? "forced " : "")
                + "update check for " + activity.getPackageName() + " skipped");
    }
}
