/*
 * Implements the client interface on the Java-WebSocket library's WebSocketClient. setSSLContext
 * only stores the TLS settings. connect applies them to a new unconnected SSLSocket, installs a
 * proxy if ProxySupport has one, and then blocks until the handshake finishes or the timeout
 * passes. Library callbacks send binary messages and closure on to the adapter, while text
 * messages and errors are only logged.
 */
package com.dorratra.isengard.client.transport.websocket;

import com.dorratra.isengard.postofficehub.link.net.ASSLSocketFactory;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Proxy;
import java.net.SocketException;
import java.net.URI;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

public class WebSocketClientJavaImpl extends WebSocketClient implements WebSocketClientImpl
{
    private final WebSocketAdapter        adapter;
    private final IModuleFeedbackChannel  feedback;
    private final Module                  module;

    private SSLContext  sslContext;
    private boolean     validateHostname;
    private String[]    ciphers;
    private String[]    protocols;

    public WebSocketClientJavaImpl(URI serverUri, Map<String, String> httpHeaders, final WebSocketAdapter adapter) {
        super(serverUri, httpHeaders);
        this.adapter = adapter;
        feedback     = adapter.getFeedbackChannel();
        module       = adapter.getModule();
        setConnectionLostTimeout(0); // Disable connection-lost detection.
    }

    public void connect(final int connectionTimeout) throws IOException {
        try {
            if(sslContext != null) {
                // The no-argument createSocket gives an unconnected socket. The library connects
                // it later, so the cipher and protocol settings below are in place before the TLS
                // handshake.
                SSLSocket socket = (SSLSocket)sslContext.getSocketFactory().createSocket();
                if(validateHostname) {
                    ASSLSocketFactory.enableHostnameValidation(socket);
                }
                // A null or empty array leaves the SSL context's default cipher suites or
                // protocols in effect.
                if(ciphers != null && ciphers.length > 0) {
                    socket.setEnabledCipherSuites(ciphers);
                }
                if(protocols != null && protocols.length > 0) {
                    socket.setEnabledProtocols(protocols);
                }
                // Without an SSL context no socket is set here, and the library opens its own.
                setSocket(socket);
            }
            Proxy proxy = ProxySupport.getProxy();
            if(proxy != null) {
                setProxy(proxy);
            }
            // connectBlocking returns false on timeout instead of throwing, and the adapter then
            // sees isOpen as false and reports the timeout.
            connectBlocking(connectionTimeout, TimeUnit.MILLISECONDS);
        } catch (InterruptedException ie) {
            // An interrupt is only logged, so the adapter treats it the same as a timeout.
            feedback.debug(module, "InterruptedException: ", ie);
        }
    }

    @Override
    public void onClose(int code, String reason, boolean remote) {
        String side = remote ? "remote" : "local";
        feedback.info(module, "WebSocket Client closed by " + side + " with code=" + code + ", " + reason);
        // Closes the adapter's inbound pipe, so readers of the adapter's input stream get end of
        // stream.
        adapter.onClose();
    }

    @Override
    public void onError(Exception ex) {
        feedback.error(module, "WebSocket Client caught " + ex.getClass().getName() + ": " + ex.getMessage());
        feedback.debug(module, "Exception caught: ", ex);
    }

    public void onMessage(String message) {
        // Only binary data is expected; text is logged and dropped.
        feedback.error(module, "WebSocket Client Received unexpected text data: " + message);
    }

    public void onMessage(ByteBuffer data) {
        adapter.onMessage(data);
    }

    @Override
    public void onOpen(ServerHandshake data) {
        feedback.info(module,"WebSocket connection opened.");
    }

    public void close() {
        try {
            // Waits for the closing handshake to finish before returning.
            closeBlocking();
        } catch(InterruptedException ie) {
            // Interrupted while waiting for the close to complete; nothing more to do.
        }
    }

    /**
     * Port and address come from the socket the library used to connect, so these need connect to
     * have run.
     */
    public int getPort() {
        return getSocket().getPort();
    }

    public InetAddress getInetAddress() {
        return getSocket().getInetAddress();
    }

    public void setSoTimeout(int timeout) throws SocketException {
        getSocket().setSoTimeout(timeout);
    }

    public int getSoTimeout() throws SocketException {
        return getSocket().getSoTimeout();
    }

    /**
     * serverHost and port are not stored or used here.
     */
    @Override
    public void setSSLContext(SSLContext sslctx, boolean validateHostname, String[] ciphers, String[] protocols,
                              String serverHost, int port) {
        this.sslContext      = sslctx;
        this.validateHostname= validateHostname;
        this.ciphers         = ciphers;
        this.protocols       = protocols;
    }
}
