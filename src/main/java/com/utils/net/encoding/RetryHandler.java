package com.utils.net.encoding;

import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;

/**
 * Retries a failed request up to the given number of times. Requests already sent are not
 * repeated, and failures that retrying cannot mend (unknown host, SSL errors...) are not retried.
 */
public class RetryHandler extends DefaultHttpRequestRetryHandler {
    public RetryHandler(final int retryCount) {
        super(retryCount, false);
    }
}
