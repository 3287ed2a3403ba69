/*
 * Adds a read timeout to a piped input stream. read records when it starts to block, and a caller
 * of checkForTimout that passes the current time can wake a reader that has waited longer than
 * soTimeout. It does this by planting a byte and a flag in the stream, and read turns the flag
 * into a SocketTimeoutException.
 */
package com.dorratra.isengard.client.transport.websocket;

import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.net.SocketException;
import java.net.SocketTimeoutException;

public class TimedPipedInputStream extends PipedInputStream {

    private int soTimeout = 0;
	private long startTime = 0;
	private boolean hasTimedOut = false;

	public TimedPipedInputStream() {
		super();
	}

	public TimedPipedInputStream(PipedOutputStream src) throws IOException {
		super(src);
	}

	public TimedPipedInputStream(int pipeSize) {
		super(pipeSize);
	}

	public TimedPipedInputStream(PipedOutputStream src, int pipeSize) throws IOException {
		super(src, pipeSize);
	}

	public synchronized void setSoTimeout(int timeout) throws SocketException {
		soTimeout = timeout;
	}

	public synchronized int getSoTimeout() throws SocketException {
		return soTimeout;
	}

	@Override
	public synchronized int read() throws IOException {
		// startTime is non-zero only while a read is blocked, so checkForTimout ignores a stream
		// that is idle.
		startTime = System.currentTimeMillis();
		int ret = super.read();
		startTime = 0;
		if (hasTimedOut) {
			hasTimedOut = false;
			throw new SocketTimeoutException("Websocket adapter read timeout after " + soTimeout + "ms");
		}
		return ret;
	}

	public synchronized void checkForTimout(long now) {
		if (soTimeout > 0) {
			if (startTime > 0 && startTime + soTimeout < now) {
				startTime = 0;
				// A value of in below zero means the pipe is empty. The planted byte lets the
				// waiting super.read() return, and the flag makes read throw instead of handing
				// that byte back.
				if (in < 0) {
					hasTimedOut = true;
					in = 0;
					out = 0;
					buffer[in++] = -1;
					notifyAll();
				}
			}
		}
	}

}
