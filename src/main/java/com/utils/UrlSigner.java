package com.utils;

import com.bratalia.net.StringUtils;
import com.utils.config.ReaderSettings;

/**
 * Signs request URLs like AppUtils.buildUrl: "from=<channel>&tk=<sign>" is appended, where the
 * sign is AppUtils.buildSign over the whole unsigned URL.
 */
public class UrlSigner {

    /**
     * Empty input comes back unchanged. A URL without a query gets one.
     */
    public static String sign(String url) {
        if (StringUtils.isEmpty((CharSequence) url)) {
            return url;
        }
        String separator = (url.indexOf('?') < 0) ? "?" : "&";
        return String.format(ReaderSettings.displayLocale, "%s%sfrom=%s&tk=%s", url, separator,
                ReaderSettings.channelName, AppUtils.buildSign(url));
    }
}
