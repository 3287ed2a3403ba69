/*
 * A SocketInputStream over a PlainSocketImpl that keeps the impl's socket and stores the value
 * returned by the last read(byte[],int,int) in a field. getTempResult returns that count, or -1 at
 * end of stream.
 */
package com.dorratra.net;

import java.io.IOException;
import java.net.AbstractPlainSocketImpl;
import java.net.PlainSocketImpl;
import java.net.Socket;
import java.net.SocketInputStream;

public final class ManagedSocketInputStream extends SocketInputStream
{

    private final Socket fWilySocket;
    /**
     * One field per stream, overwritten by each array read.
     */
    private int fTempResult;

    public ManagedSocketInputStream(PlainSocketImpl impl) throws IOException
    {
        super((AbstractPlainSocketImpl) impl);
        fWilySocket = impl.socket;
    }

    public final int read(byte[] b, int off, int length) throws IOException
    {
        fTempResult = super.read(b, off, length);
        return getTempResult();
    }

    public final Socket getWilySocket()
    {
        return fWilySocket;
    }

    public final int getTempResult()
    {
        return fTempResult;
    }
}
