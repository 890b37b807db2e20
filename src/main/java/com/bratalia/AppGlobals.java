/*
 * Keeps one process-wide UserInfo, created when the class loads, and reports the device SDK level.
 */
package com.bratalia;

import android.os.Build;

import com.bratalia.modal.UserInfo;

public class AppGlobals {

    public static int getSdkVersion() {
        return Build.VERSION.SDK_INT;
    }

    public static UserInfo userInfo;

    static {
        userInfo = new UserInfo();
    }
}
