// Stand-in for the 360 account SDK's com.qihoo360.accounts.base.utils.ServiceFileUtils (SDK not
// served by any registry): where the account service keeps its files. Each app's files live in
// its own data directory under files/: the client list (AccountBinder), the stop flag (while it
// exists the service hands out no binder and refuses calls) and the in-use flag.
package com.qihoo360.accounts.base.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;

import java.io.File;
import java.io.IOException;

public class ServiceFileUtils {
    private static final String STOP_FLAG = "accounts_service.stop";
    private static final String INUSE_FLAG = "accounts_service.inuse";

    /**
     * This app's directory for the service files.
     */
    public static String getPath(Context context) {
        return context.getFilesDir().getAbsolutePath();
    }

    public static File getStopFlagFile(Context context) {
        return new File(getPath(context), STOP_FLAG);
    }

    /**
     * The stop flag of the app that declares the service in info, or null if it has no data
     * directory. Whether it can be seen depends on that app's file permissions.
     */
    public static File getStopFlagFile(Context context, ResolveInfo info) {
        if (info == null || info.serviceInfo == null) {
            return null;
        }
        ApplicationInfo app = info.serviceInfo.applicationInfo;
        if (app == null || app.dataDir == null) {
            return null;
        }
        return new File(new File(app.dataDir, "files"), STOP_FLAG);
    }

    /**
     * Creates this app's in-use flag, marking that it runs the account service.
     */
    public static void initInuseFlagFile(Context context) {
        File flag = new File(getPath(context), INUSE_FLAG);
        try {
            flag.getParentFile().mkdirs();
            flag.createNewFile();
        } catch (IOException e) {
        }
    }
}
