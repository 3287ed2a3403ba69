package com.dorratra.org.apache.commons.io.input;

import java.io.IOException;
import java.io.InputStream;

/**
 * Proxy stream that closes and discards the underlying stream as soon as the end of input has been reached.
 * This is used on encapsulated streams to ensure that the underlying stream is always properly closed even if the caller fails to do so.
 * The implementation does not synchronize anything, users are expected to synchronize externally.
 */
public class AutoCloseInputStream extends ProxyInputStream {

    public AutoCloseInputStream(final InputStream in) {
        super(in);
    }

    @Override
    public void close() throws IOException {
        // The original stream is closed once and then replaced by a sentinel, so later reads and
        // further close calls reach the sentinel, not the original.
        in.close();
        in = new ClosedInputStream();
    }

    @Override
    protected void afterRead(final int n) throws IOException {
        // -1 means end of input, so the stream closes itself there without waiting for the caller.
        if (n == -1) {
            close();
        }
    }

    @Override
    protected void finalize() throws Throwable {
        close();
        super.finalize();
    }

}
