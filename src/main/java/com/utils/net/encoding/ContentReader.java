package com.utils.net.encoding;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.util.EntityUtils;

/**
 * Reads a whole response body. Text uses the charset the response names, else UTF-8.
 */
public class ContentReader {

    public static String readString(final HttpEntity entity) throws IOException {
        if (entity == null) {
            return null;
        }
        return EntityUtils.toString(entity, "UTF-8");
    }

    public static byte[] readBytes(final HttpEntity entity) throws IOException {
        if (entity == null) {
            return null;
        }
        return EntityUtils.toByteArray(entity);
    }
}
