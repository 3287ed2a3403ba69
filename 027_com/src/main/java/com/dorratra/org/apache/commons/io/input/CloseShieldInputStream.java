package com.dorratra.org.apache.commons.io.input;

import java.io.InputStream;

/**
 * Proxy stream that prevents the underlying input stream from being closed if <code>close()</code> method is invoked.
 */
public class CloseShieldInputStream extends ProxyInputStream {

    /**
     * Closing this proxy never closes the wrapped stream. The caller keeps ownership of it and
     * must close it.
     */
    public CloseShieldInputStream(final InputStream in) {
        super(in);
    }

    /**
     * Replaces the underlying input stream with a {@link ClosedInputStream} sentinel. The original input stream will remain open, but this proxy will appear
     * closed.
     */
    @Override
    public void close() {
        in = new ClosedInputStream();
    }

}
