package com.dorratra.isengard.client.transport.websocket;

import java.net.SocketTimeoutException;

/**
 * An extension of PipedInputStream which supports SO_TIMEOUT.
 */
public class TimedPipedInputStream extends java.io.PipedInputStream {
    private int     soTimeout;
    private long    startTime;
    private boolean hasTimedOut;

    public TimedPipedInputStream()  {
        super();
        soTimeout   = 0;
        startTime   = 0;
        hasTimedOut = false;
    }

    public TimedPipedInputStream(java.io.PipedOutputStream src) throws java.io.IOException {
        super(src);
    }

    public TimedPipedInputStream(int pipeSize) {
        super(pipeSize);
    }

    public TimedPipedInputStream(java.io.PipedOutputStream src, int pipeSize) throws java.io.IOException {
        super(src,pipeSize);
    }

    public synchronized void setSoTimeout( int timeout) throws java.net.SocketException {
        soTimeout   = timeout;
    }

    public synchronized int getSoTimeout() throws java.net.SocketException {
        return soTimeout;
    }

    @Override
    synchronized public int read() throws java.io.IOException {
        // A non-zero startTime marks a blocked read; checkForTimout does nothing while it is 0.
        startTime = System.currentTimeMillis();
        int ret = super.read();
        startTime = 0;
        // After a timeout the injected byte is dropped and the read fails with
        // SocketTimeoutException.
        if(hasTimedOut) {
            hasTimedOut = false;
            throw new SocketTimeoutException("Websocket adapter read timeout after " + soTimeout + "ms");
        }
        return ret;
    }

    /**
     * Wakes up a blocked read once it has waited longer than the configured timeout.
     */
    public synchronized void checkForTimout(long now) {
        if(soTimeout > 0) {
            // If we aren't waiting on a synchronous read then we're not timed out
            if(startTime > 0) {
                // Example: soTimeout 5000 and a read started at t=1000 times out on the first
                // check with now > 6000.
                if (startTime + soTimeout < now) {
                    // Only inject a dummy byte to release the reader when the pipe buffer is empty.
                    startTime = 0;
                    // in < 0 is PipedInputStream's empty-buffer marker. Writing the byte only then
                    // keeps any pending data intact while still waking the blocked reader.
                    if (in < 0) {
                        hasTimedOut = true;
                        in          = 0;
                        out         = 0;
                        buffer[in++]= -1;
                        notifyAll();
                    }
                }
            }
        }
    }
}
