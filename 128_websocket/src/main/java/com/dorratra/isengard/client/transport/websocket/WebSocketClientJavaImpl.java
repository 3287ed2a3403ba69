/*
 * Implements the client interface on the Java-WebSocket library. connect prepares an optional TLS
 * socket and proxy, then blocks until the handshake completes or the timeout passes. Library
 * callbacks forward binary frames and close events to the adapter. setSSLContext only stores
 * settings, which take effect at the next connect.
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

public class WebSocketClientJavaImpl extends WebSocketClient implements WebSocketClientImpl {

	private final WebSocketAdapter adapter;
    private final IModuleFeedbackChannel feedback;
    private final Module module;
	private SSLContext sslContext;
	private boolean validateHostname;
	private String[] ciphers;
	private String[] protocols;
	
	public WebSocketClientJavaImpl(URI serverUri, Map<String,String> httpHeaders, WebSocketAdapter adapter) {
		super(serverUri, httpHeaders);
		this.adapter = adapter;
		this.feedback = adapter.getFeedbackChannel();
		this.module = adapter.getModule();
		// Zero turns off the library's lost-connection checks.
		this.setConnectionLostTimeout(0);
	}
	
	/**
	 * The boolean result of connectBlocking is not used, and interrupts are logged and swallowed.
	 * The adapter learns the outcome through isOpen.
	 */
	@Override
	public void connect(int connectionTimeout) throws IOException {
		try {

			if (sslContext != null) {
				// The socket is created unconnected and the library connects it later, so cipher
				// suites and protocols can be set before the handshake.
				SSLSocket socket = (SSLSocket) sslContext.getSocketFactory().createSocket();
				if (validateHostname) {
					ASSLSocketFactory.enableHostnameValidation(socket);
				}
				if (ciphers != null && ciphers.length > 0) {
					socket.setEnabledCipherSuites(ciphers);
				}
				if (protocols != null && protocols.length > 0) {
					socket.setEnabledProtocols(protocols);
				}
				setSocket(socket);
			}

			// Relies on ProxySupport having been initialized, which the adapter constructor does.
			Proxy proxy = ProxySupport.getProxy();
			if (proxy != null) {
				this.setProxy(proxy);
			}
			this.connectBlocking(connectionTimeout, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			feedback.debug(module, "InterruptedException: ", e);
		}
	}
	
	@Override
	public void onClose(int frameCode, String info, boolean remote) {
		String side = remote ? "remote" : "local";
		feedback.info(module, "WebSocket Client closed by " + side + " with code=" + frameCode + ", " + info);
		adapter.onClose();
	}

	@Override
	public void onError(Exception e) {
		feedback.error(module, "WebSocket Client caught " + e.getClass().getName() + ": " + e.getMessage());
		feedback.debug(module, "Exception caught: ", e);
		// No need to throw, treat exceptions internally
	}
	
	/**
	 * Text frames carry nothing this transport uses, so they are logged and dropped.
	 */
	@Override
	public void onMessage(String text) {
		// Unexpected
		feedback.error(module, "WebSocket Client Received unexpected text data: " + text);
	}
	
	@Override
	public void onMessage(ByteBuffer bytes) {
		adapter.onMessage(bytes);
	}
	
	@Override
	public void onOpen(ServerHandshake data) {
		feedback.info(module, "WebSocket connection opened.");
	}
	
	/**
	 * Waits for the close handshake to finish. An interrupt ends the wait silently.
	 */
	@Override
	public void close() {
		try {
			closeBlocking();
		} catch (InterruptedException e) {
			// ignored
		}
	}
	
	/**
	 * Port and address come from the underlying socket that the library connected.
	 */
	@Override
	public int getPort() {
		return getSocket().getPort();
	}
	
	@Override
	public InetAddress getInetAddress() {
		return getSocket().getInetAddress();
	}
	
	@Override
	public void setSoTimeout(int timeout) throws SocketException {
		getSocket().setSoTimeout(timeout);
	}
	
	@Override
	public int getSoTimeout() throws SocketException {
		return getSocket().getSoTimeout();
	}

	
	/**
	 * serverHost and port are not stored. Hostname validation instead happens through the socket
	 * factory helper during connect.
	 */
	@Override
	public void setSSLContext(SSLContext sslctx, boolean validateHostname, String[] ciphers, String[] protocols, String serverHost, int port) {
		this.sslContext = sslctx;
		this.validateHostname = validateHostname;
		this.ciphers = ciphers;
		this.protocols = protocols;
	}
}
