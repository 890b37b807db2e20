// Stand-in for the 360 account SDK's com.qihoo360.accounts.base.utils.IoStreamUtils (SDK not served
// by any registry).
package com.qihoo360.accounts.base.utils;

import java.io.Closeable;
import java.io.IOException;

public class IoStreamUtils {

    /**
     * Closes the stream if there is one and ignores any error.
     */
    public static void closeSilently(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
            }
        }
    }
}
