/*
 * Decodes gzip-compressed HTTP bodies by wrapping the raw content in a GZIPInputStream, and hides
 * the content-encoding header because the bytes it hands out are already decompressed.
 */
package com.utils.net.encoding;

import java.io.InputStream;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;

public class GzipDecodingEntity extends ContentDecodingEntity {
    public GzipDecodingEntity(final HttpEntity wrapped) {
        super(wrapped);
    }

    /**
     * The GZIPInputStream constructor reads the gzip header at once, so data that is not gzip
     * fails here with an IOException rather than on the first read.
     */
    @Override
    InputStream decode(final InputStream wrapped) {
        try {
            return new GZIPInputStream(wrapped);
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    @Override
    public Header getContentEncoding() {
        // The GZIPInputStream has decompressed the data, so the content-encoding header tells a lie.
        return null;
    }

    /**
     * Same unchecked rethrow as the parent's private helper, which this subclass cannot reach.
     */
    static private <T extends Throwable> RuntimeException rethrow(Throwable e) throws T {
        throw (T) e;
    }
}
