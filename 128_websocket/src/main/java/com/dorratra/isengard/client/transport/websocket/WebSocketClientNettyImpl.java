/*
 * Implements the client interface on Netty. The constructor resolves the port, builds a version 13
 * handshaker carrying the given headers, and prepares a bootstrap whose pipeline holds proxy,
 * optional TLS, HTTP codec, aggregator, compression and the WebSocket handler. connect then waits
 * for the TCP connection and the handshake. Every instance shares one single-thread daemon event
 * loop. setSSLContext must run before connect, because the pipeline reads sslHandler only when the
 * channel is initialized. The handler object tracks whether the connection is open and does the
 * sending.
 */
package com.dorratra.isengard.client.transport.websocket;

import com.dorratra.introscope.agent.AgentFactoryThread;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;

import io.netty.bootstrap.Bootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.codec.http.DefaultHttpHeaders;
import io.netty.handler.codec.http.HttpClientCodec;
import io.netty.handler.codec.http.HttpHeaders;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.websocketx.WebSocketClientHandshaker;
import io.netty.handler.codec.http.websocketx.WebSocketClientHandshakerFactory;
import io.netty.handler.codec.http.websocketx.WebSocketVersion;
import io.netty.handler.codec.http.websocketx.extensions.compression.WebSocketClientCompressionHandler;
import io.netty.handler.ssl.SslHandler;
import io.netty.util.concurrent.DefaultThreadFactory;
import io.netty.util.concurrent.Future;
import io.netty.util.concurrent.FutureListener;
import io.netty.util.internal.logging.InternalLogger;
import io.netty.util.internal.logging.InternalLoggerFactory;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Proxy;
import java.net.SocketException;
import java.net.URI;
import java.nio.ByteBuffer;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Map;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;

import sun.security.util.HostnameChecker;

public class WebSocketClientNettyImpl implements WebSocketClientImpl {

	/**
	 * Creates each event loop thread as an AgentFactoryThread with the configured daemon flag.
	 */
	private static class NettyAgentThreadFactory extends DefaultThreadFactory {
		boolean isDaemon = true;

		public NettyAgentThreadFactory(Class<?> clazz, boolean daemon) {
			super(clazz, daemon);
			this.isDaemon = daemon;
		}

		@Override
		protected Thread newThread(Runnable r, String name) {
			Thread t = new AgentFactoryThread(null, r, name);
			t.setDaemon(isDaemon);
			return t;
		}
	}

	/**
	 * Sends Netty's internal logging to the feedback channel.
	 */
	private static class NettyAgentLoggerFactory extends InternalLoggerFactory {

		IModuleFeedbackChannel feedback;

		public NettyAgentLoggerFactory(IModuleFeedbackChannel feedback) {
			super();
			this.feedback = feedback;
		}

		@Override
		protected InternalLogger newInstance(String name) {
			return new NettyAgentLogger(feedback, name);
		}
	}

	/**
	 * Static, so one event loop thread serves the connections of every instance.
	 */
	private static EventLoopGroup group = new NioEventLoopGroup(1, new NettyAgentThreadFactory(WebSocketClientNettyImpl.class, true));
	private boolean closed = false;
	private URI uri;
	private final WebSocketClientNettyHandler handler;
	private final Bootstrap bootstrap;
	private final int port;
	private final boolean sniEnabled;
	private SslHandler sslHandler = null;
	private final IModuleFeedbackChannel feedback;
	private final Module module;

	public WebSocketClientNettyImpl(URI serverUri, Map<String, String> httpHeaders, WebSocketAdapter adapter) {
		this.feedback = adapter.getFeedbackChannel();
		this.module = adapter.getModule();
		this.sniEnabled = adapter.isSniEnabled();

		// Sets Netty's process-wide default logger factory, and each new instance replaces it.
		InternalLoggerFactory.setDefaultFactory(new NettyAgentLoggerFactory(feedback));

		this.uri = serverUri;
		String scheme = uri.getScheme() == null ? "ws" : uri.getScheme();
		int p = uri.getPort();
		if (p == -1) {
			if ("ws".equalsIgnoreCase(scheme)) {
				p = 80;
			} else if ("wss".equalsIgnoreCase(scheme)) {
				p = 443;
			}
		}
		this.port = p;

		DefaultHttpHeaders headers = new DefaultHttpHeaders();
		for (String header : httpHeaders.keySet()) {
			headers.add(header, httpHeaders.get(header));
		}

		// No subprotocol is requested, and true allows extensions, which the compression handler
		// needs.
		final WebSocketClientHandshaker handshaker = WebSocketClientHandshakerFactory.newHandshaker(uri, WebSocketVersion.V13, null, true, (HttpHeaders) headers);

		this.handler = new WebSocketClientNettyHandler(handshaker, adapter);

		this.bootstrap = new Bootstrap();
		this.bootstrap.group(group)
		.channel(NioSocketChannel.class)
		.handler(new ChannelInitializer<SocketChannel>() {

			// Runs once per new channel. The proxy comes first so the tunnel exists before TLS
			// starts, and TLS sits below the HTTP codec so the upgrade request is encrypted.
			@Override
			protected void initChannel(SocketChannel ch) throws IOException {
				ChannelPipeline p = ch.pipeline();

				// proxy
				Proxy proxy = ProxySupport.getProxy();
				if (proxy != null) {
					HackedHttpProxyHandler proxyHandler;
					if (ProxySupport.isAuthRequired()) {
						proxyHandler = new HackedHttpProxyHandler(proxy.address(), ProxySupport.getUserName(), ProxySupport.getPassword());
					}
					else {
						proxyHandler = new HackedHttpProxyHandler(proxy.address());
					}
					p.addLast("proxy", proxyHandler);
				}

				// ssl
				if (sslHandler != null) {
					p.addLast("ssl", sslHandler);
				}

				p.addLast("httpclient", new HttpClientCodec());

				// Collects the handshake HTTP response into one message with up to 8192 bytes of
				// content.
				p.addLast("httpaggregator", new HttpObjectAggregator(8192));

				p.addLast("wscompression", WebSocketClientCompressionHandler.INSTANCE);

				p.addLast("websocket", handler);
			}
		});
	}

	public boolean isOpen() {
		if (handler != null && handler.isOpen()) {
			return true;
		}
		return false;
	}

	/**
	 * Copies the buffer's remaining bytes, so the writer thread can reuse its array as soon as
	 * send returns.
	 */
	public void send(ByteBuffer buffer) {
		ByteBuf data = Unpooled.copiedBuffer(buffer);
		handler.send(data);
	}

	/**
	 * Returns the port resolved in the constructor, not one reported by a socket.
	 */
	public int getPort() {
		return port;
	}

	public InetAddress getInetAddress() {
		return handler.getInetAddress();
	}

	/**
	 * Delegates only while open, so a later call does nothing.
	 */
	public void close() {
		if (isOpen()) {
			handler.close();
		}
	}

	/**
	 * These socket options are accepted and ignored, and getSoTimeout reports 0.
	 */
	public void setSoTimeout(int timeout) throws SocketException {
	}
	public void setTcpNoDelay(boolean on) throws SocketException {
	}
	public int getSoTimeout() throws SocketException {
		return 0;
	}


	/**
	 * With SNI on and a host given, the engine is created with host and port so the TLS hello
	 * names the server. Client mode is required for the engine to start the handshake.
	 */
	public void setSSLContext(SSLContext sslctx, boolean validateHostname, String[] ciphers, String[] protocols, String serverHost, int port) {
		SSLEngine engine;
		
		if (sniEnabled && serverHost != null) {
			engine = sslctx.createSSLEngine(serverHost, port);
		}
		else {
			engine = sslctx.createSSLEngine();
		}

		engine.setUseClientMode(true);
		if (ciphers != null && ciphers.length > 0) {
			engine.setEnabledCipherSuites(ciphers);
		}
		if (protocols != null && protocols.length > 0) {
			engine.setEnabledProtocols(protocols);
		}

		sslHandler = new SslHandler(engine);

		// Hostname checking runs after the TLS handshake succeeds. The server's certificate is
		// matched against serverHost using TLS rules, and on a mismatch the channel is closed.
		if (validateHostname) {
			sslHandler.handshakeFuture().addListener(new FutureListener<Channel>() {

				public void operationComplete(Future<Channel> future) throws Exception {

					if (!future.isSuccess()) {
						feedback.debug(module, "Handshake failed");
						return;
					}

					feedback.debug(module, "Handshake complete, will validate certificate");

					try {
						HostnameChecker checker = HostnameChecker.getInstance(HostnameChecker.TYPE_TLS);
						Certificate certificates[] = engine.getSession().getPeerCertificates();
						// The first peer certificate is the server's own certificate.
						X509Certificate x509 = (X509Certificate)certificates[0];
						try {
							checker.match(serverHost, x509);
						} catch (CertificateException e) {
							feedback.warn(module, "Failed to validate hostname in certificate:" + e.getMessage());
							try {
								future.get().close();
								feedback.debug(module, "Closed the channel as result of hostname mismatch");
							}
							catch (Exception e2) {
								feedback.debug(module, "failed to close channel", e2);
							}
							return;
						}
						feedback.debug(module, "Hostname in certificate is valid");
					} catch (ThreadDeath td) {
						throw td;
					} catch (Error e) {
						feedback.warn(module, "Failed to verify remote hostname certificate: " + e.getMessage() + "; will close the connection. (This may happen due to removal of non-public API)");
						try {
							future.get().close();
							feedback.debug(module, "Closed the channel as result of failed hostname verification");
						}
						catch (Exception e2) {
							feedback.debug(module, "failed to close channel", e2);
						}
					}
				}		  
			});
		}
	}

	/**
	 * Each stage waits up to timeout milliseconds, so with 10000 the TCP connect and the handshake
	 * can together take up to 20 seconds. Failures are not thrown from here, and the caller checks
	 * isOpen afterwards.
	 */
	public void connect(int timeout) throws IOException {
		try {
			bootstrap.connect(uri.getHost(), port).await(timeout);
			handler.handshakeFuture().await(timeout);
		} catch (InterruptedException e) {
			feedback.debug(module, "InterruptedException: ", e);
		}
	}
}
