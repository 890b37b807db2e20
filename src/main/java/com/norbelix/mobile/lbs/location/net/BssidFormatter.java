package com.norbelix.mobile.lbs.location.net;

import java.util.Locale;

/**
 * Access point ids: the BSSID in lower case without separators, "00:1A:2b:3c:4d:5e" gives
 * "001a2b3c4d5e".
 */
class BssidFormatter {

    public static String format(String bssid) {
        if (bssid == null) {
            return "";
        }
        return bssid.replace(":", "").replace("-", "").toLowerCase(Locale.US);
    }
}
