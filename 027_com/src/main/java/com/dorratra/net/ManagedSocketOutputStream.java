/*
 * Socket output stream that records the size of each write request before delegating it, and keeps
 * the socket from its constructor; both are exposed through getters.
 */
package com.dorratra.net;

import java.io.IOException;
import java.net.AbstractPlainSocketImpl;
import java.net.PlainSocketImpl;
import java.net.Socket;
import java.net.SocketOutputStream;

public final class ManagedSocketOutputStream extends SocketOutputStream {

	private final Socket fWilySocket;
	/**
	 * Each write overwrites this before delegating, so it holds the latest request size even if
	 * that write then fails; for example, write(buf, 4, 10) stores 10.
	 */
	private int fTempResult;
	
	public ManagedSocketOutputStream(final PlainSocketImpl impl) throws IOException {
		super((AbstractPlainSocketImpl)impl);
		fWilySocket = impl.socket;
    }
	
	public final void write(final int b) throws IOException {
		fTempResult = 1;
		super.write(b);
	}
	public final void write(final byte[] b) throws IOException {
		fTempResult = (b == null) ? 0 : b.length;
		super.write(b);
	}
	public final void write(final byte[] b, final int off, final int len) throws IOException {
		fTempResult = len;
		super.write(b, off, len);
	}

    public final Socket getWilySocket() {
	    return fWilySocket;
    }

    public final int getTempResult() {
	    return fTempResult;
    }
	
}
