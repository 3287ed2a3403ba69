/*
 * Provides sockets that are really TLS WebSocket connections. Each createSocket call builds a wss
 * URI for the remote host and port. It wraps that URI in a WebSocketAdapter, configured with the
 * SSL context, hostname-validation flag, cipher suites and protocols taken from ASSLSocketFactory,
 * and connects it before returning. Every overload ends up in the String-host variant, so local
 * bind addresses and ports are not used.
 */
package com.dorratra.isengard.client.transport.websocket;

import com.dorratra.isengard.postofficehub.link.net.ASSLSocketFactory;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.properties.IndexedProperties;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URI;
import java.net.UnknownHostException;

public class SSLWebSocketFactory extends ASSLSocketFactory
{
    private static final String scheme = "wss";

    public SSLWebSocketFactory(IndexedProperties indexedProperties, IModuleFeedbackChannel feedback)
    {
        super(indexedProperties, feedback);
    }

    public static String getSchema()
    {
        return scheme;
    }

    /**
     * For a {@link SSLWebSocketFactory}, we actually start the connection process then and there and
     * return the created {@link WebSocketAdapter}.
     *
     * This means that a remote connect attempt will be initiated here.
     */
    public Socket createSocket(String remoteAddr, int remotePort) throws IOException, UnknownHostException
    {
        URI uri = IsengardWebSocketUrlBuilder.buildWebSocketURI(scheme, remoteAddr, remotePort);
        // Properties, feedback channel and module come from the superclass, so the adapter reads
        // its websocket and proxy settings from the same properties as the factory.
        final WebSocketAdapter socket = new WebSocketAdapter(uri, getProperties(), getFeedbackChannel(), getModule(),
                                                             getSSLContext(), shouldValidateHostname(),
                                                             getCipherSuites(), getProtocols());
        // connect either leaves the adapter open with its writer thread running or throws
        // IOException, so a returned socket is already connected.
        socket.connect();
        return socket;
    }

    public Socket createSocket(InetAddress remoteAddr, int remotePort) throws IOException
    {
        // Only the literal IP text goes into the URI, so the connection targets the address rather
        // than a hostname.
        String addr = remoteAddr.getHostAddress();
        return createSocket(addr, remotePort);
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
        // 443 is the default port for wss.
        return 443;
    }


    public String getSocketType()
    {
        return "ssl-websocket";
    }
}
