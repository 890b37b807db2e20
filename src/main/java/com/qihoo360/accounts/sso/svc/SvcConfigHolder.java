package com.qihoo360.accounts.sso.svc;

import com.qihoo360.accounts.base.common.ILocalAccountsCallback;

/**
 * Static holder for a shared accounts callback and service flags; autoBind, autoRebind and
 * serviceEnabled start true, debugMode and verbose false.
 */
public class SvcConfigHolder {
    public static ILocalAccountsCallback callback;
    private static boolean autoBind = true;

    private static boolean autoRebind = true;
    private static boolean serviceEnabled = true;

    private static boolean debugMode = false;
    private static boolean verbose = false;
}
