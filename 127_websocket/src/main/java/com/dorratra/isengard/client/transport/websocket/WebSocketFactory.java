/*
 * Opens plain, unencrypted WebSocket connections for the messaging link. Every createSocket
 * overload ends in the string-host version, which builds the endpoint URI, wraps it in a
 * WebSocketAdapter with the inherited properties, feedback channel and module, and connects before
 * returning. An InetAddress host is passed on as its literal address text, and the local address
 * and port are dropped.
 */
package com.dorratra.isengard.client.transport.websocket;

import com.dorratra.isengard.postofficehub.link.net.ASocketFactory;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.properties.IndexedProperties;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URI;
import java.net.UnknownHostException;

/**
 * Factory for plain "ws" sockets, the {@link SSLWebSocketFactory} without TLS. Each createSocket
 * call opens a websocket and returns it already connected.
 */
public class WebSocketFactory extends ASocketFactory
{
    /**
     * Serves as both the URI scheme and the value getSchema reports, so the two always agree.
     */
    private static final String scheme = "ws";

    public WebSocketFactory(IndexedProperties indexedProperties, IModuleFeedbackChannel feedback)
    {
        super(indexedProperties, feedback);
    }

    public static String getSchema()
    {
        return scheme;
    }

    /**
     * Starts the connection then and there and returns the connected {@link WebSocketAdapter}.
     */
    public Socket createSocket(String remoteAddr, int remotePort) throws IOException, UnknownHostException
    {
        // A host that cannot form a URI fails here with an IOException, before any connection is
        // attempted.
        URI uri = IsengardWebSocketUrlBuilder.buildWebSocketURI(scheme, remoteAddr, remotePort);
        final WebSocketAdapter socket = new WebSocketAdapter(uri, getProperties(), getFeedbackChannel(), getModule());
        // Connecting here means callers receive a socket that is already connected.
        socket.connect();
        return socket;
    }

    public Socket createSocket(InetAddress remoteAddr, int remotePort) throws IOException
    {
        return createSocket(remoteAddr.getHostAddress(), remotePort);
    }

    public Socket createSocket(String remoteAddr, int remotePort, InetAddress localAddr, int localPort) throws IOException, UnknownHostException
    {
        return createSocket(remoteAddr, remotePort);
    }

    public Socket createSocket(InetAddress remoteAddr, int remotePort, InetAddress localAddr, int localPort) throws IOException
    {
        return createSocket(remoteAddr, remotePort);
    }

    public int getPort()
    {
        // 80 is the standard default port of the ws scheme.
        return 80;
    }

    public String getSocketType()
    {
        return "websocket";
    }
}
