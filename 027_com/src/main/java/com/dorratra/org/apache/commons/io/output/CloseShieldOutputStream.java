package com.dorratra.org.apache.commons.io.output;

import java.io.OutputStream;

/**
 * Proxy stream that prevents the underlying output stream from being closed if the {@link #close()} method is called.
 * Same as {@link com.dorratra.org.apache.commons.io.input.CloseShieldInputStream} but for output streams.
 */
public class CloseShieldOutputStream extends ProxyOutputStream {

    public CloseShieldOutputStream(final OutputStream out) {
        super(out);
    }

    /**
     * Replaces the underlying output stream with a {@link ClosedOutputStream} sentinel. The original output stream will remain open, but this proxy will appear
     * closed.
     */
    @Override
    public void close() {
        // The wrapped stream is left open and stays the caller's to close. Later calls on this
        // proxy reach the sentinel instead.
        out = new ClosedOutputStream();
    }

}
