package com.norbelix.mobile.lbs.location.net;

import android.content.Context;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Request signing of the test server (NetworkLocator.testMode): the URL gets
 * "&sign=" + hex HMAC-SHA1 of the URL, keyed with the qid64 given to init.
 */
class SignatureUtil {

    static final SignatureUtil instance = new SignatureUtil();

    private String key = "";

    public synchronized void init(Context context, String qid64) {
        this.key = qid64 != null ? qid64 : "";
    }

    /**
     * The URL unchanged while no key is set.
     */
    public synchronized String sign(String url) {
        if (url == null || key.length() == 0) {
            return url;
        }
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(key.getBytes("UTF-8"), "HmacSHA1"));
            byte[] digest = mac.doFinal(url.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder(url);
            sb.append(url.indexOf('?') >= 0 ? '&' : '?').append("sign=");
            for (byte b : digest) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            return url;
        }
    }
}
