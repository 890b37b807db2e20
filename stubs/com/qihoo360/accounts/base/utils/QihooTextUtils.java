// Stand-in for the 360 account SDK's com.qihoo360.accounts.base.utils.QihooTextUtils (SDK not served
// by any registry).
package com.qihoo360.accounts.base.utils;

public class QihooTextUtils {

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }
}
