/*
 * Hides the websocket client libraries behind the calls WebSocketAdapter needs. TLS is set through
 * setSSLContext before connect, and connect takes a timeout in milliseconds. After connecting, the
 * adapter sends binary data, queries the peer and closes through the same interface.
 */
package com.dorratra.isengard.client.transport.websocket;

import java.io.IOException;
import java.net.InetAddress;
import java.net.SocketException;
import java.nio.ByteBuffer;

import javax.net.ssl.SSLContext;

public interface WebSocketClientImpl
{
    boolean         isOpen();
    void            send(ByteBuffer data);
    int             getPort();
    InetAddress     getInetAddress();
    void            close();
    void            setSoTimeout(int timeout) throws SocketException;
    void            setTcpNoDelay(boolean on) throws SocketException;
    int             getSoTimeout() throws SocketException;
    void            setSSLContext(SSLContext sslctx,boolean validateHostname,String[] ciphers,String[] protocols,String serverHost,int port);
    void            connect(int connectionTimeout) throws IOException;
}
