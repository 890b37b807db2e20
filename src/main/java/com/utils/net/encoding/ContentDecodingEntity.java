/*
 * Wraps an HTTP entity so that its body is read through a decoding stream that a subclass supplies
 * through decode. getContent opens the wrapped entity's raw stream and hands it to decode. For
 * streaming entities, the decoded stream is built once and cached, because the raw stream can only
 * be read once. writeTo and consumeContent work on that same content, and writeTo closes the
 * stream it read. Checked IOExceptions are passed on unchanged but undeclared, via rethrow.
 */
package com.utils.net.encoding;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.HttpEntity;
import org.apache.http.entity.HttpEntityWrapper;

import com.utils.storage.CloseUtils;

abstract class ContentDecodingEntity extends HttpEntityWrapper {
    /**
     * Set only on the first getContent call for a streaming wrapped entity; later calls return
     * this same object, and consumeContent closes it.
     */
    private InputStream cachedStream;

    public ContentDecodingEntity(final HttpEntity wrapped) {
        super(wrapped);
    }

    /**
     * Pairs the wrapped entity's raw stream with decode; the catch is there because getContent
     * itself declares IOException.
     */
    private InputStream getDecodedStream() {
        try {
            InputStream stream = null;
            try {
                stream = wrappedEntity.getContent();
                return decode(stream);
            } catch (final IOException e) {
                // If getContent or decode fails, the raw stream is closed here, so it is not left
                // open once the decoder cannot take ownership of it.
                CloseUtils.closeQuietly(stream);
                throw e;
            }
        } catch (Throwable t) {
            // Any failure, checked or not, leaves as the same exception object without being
            // wrapped.
            throw rethrow(t);
        }
    }

    @Override
    public InputStream getContent() {
        if (wrappedEntity.isStreaming()) {
            // In order to support getContent() called multiple times,
            // return an InputStream for the same cachedStream.
            if (cachedStream == null) {
                cachedStream = getDecodedStream();
            }
            return cachedStream;
        } else {
            // Non-streaming entities can produce fresh content each time, so each call builds a
            // new decoded stream.
            return getDecodedStream();
        }
    }

    @Override
    public long getContentLength() {
        // The decoding entity's content length is unknown.
        return -1;
    }

    @Override
    public void writeTo(final OutputStream outstream) {
        if (outstream == null) {
            throw new IllegalArgumentException("Output stream may not be null");
        }
        InputStream inputStream = null;
        try {
            inputStream = getContent();
            int n;

            // Copies the decoded bytes in 4096-byte chunks until read returns -1, then flushes.
            byte[] buffer = new byte[4096];
            while ((n = inputStream.read(buffer)) != -1) {
                outstream.write(buffer, 0, n);
            }
            outstream.flush();
        } catch (final IOException e) {
            throw rethrow(e);
        } finally {
            // The input stream is closed even after a failed write; for a streaming entity this is
            // the cached stream.
            CloseUtils.closeQuietly(inputStream);
        }
    }

    @Override
    public void consumeContent() {
        try {
            // Failures from the wrapped entity are ignored so that the cached decoded stream below
            // is still closed.
            super.consumeContent();
        } catch (Exception e) {
        }

        CloseUtils.closeQuietly(cachedStream);
    }

    /**
     * Implementations wrap the raw stream and own it from then on; closing the returned stream is
     * expected to close the raw one.
     */
    abstract InputStream decode(InputStream wrapped);

    // Rethrows checked exceptions without declaring them
    private static <T extends Throwable> RuntimeException rethrow(Throwable e) throws T {
        // T is inferred as RuntimeException at each call site, so the compiler does not require
        // checked exceptions to be declared; the erased cast throws the original object unchanged,
        // and the return type lets callers write throw rethrow(t).
        throw (T) e;
    }
}
