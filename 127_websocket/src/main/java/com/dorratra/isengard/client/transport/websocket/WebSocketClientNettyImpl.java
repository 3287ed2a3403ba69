/*
 * Provides a WebSocket client transport built on Netty. The constructor works out the port, builds
 * a version-13 handshaker with the caller's headers, and prepares a bootstrap whose channel
 * pipeline holds, in order, an optional HTTP proxy handler, an optional TLS handler, the HTTP
 * codec, aggregation, compression and the WebSocket handler. setSSLContext must run before connect
 * for TLS to be used, because the pipeline reads sslHandler only when the channel is created.
 * connect waits for the TCP connection and then for the WebSocket handshake. send, close, isOpen
 * and getInetAddress delegate to the handler, and every instance shares one static event loop.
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
import io.netty.handler.codec.http.websocketx.WebSocketClientHandshakerFactory;
import io.netty.handler.codec.http.websocketx.WebSocketVersion;
import io.netty.handler.codec.http.websocketx.extensions.compression.WebSocketClientCompressionHandler;
import io.netty.handler.proxy.HttpProxyHandler;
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
import java.util.Collections;
import java.util.Map;

import javax.net.ssl.SNIServerName;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLParameters;

import sun.security.util.HostnameChecker;

public class WebSocketClientNettyImpl implements WebSocketClientImpl {

	/**
	 * One loop thread runs the I/O of every client instance, and the factory marks it as a daemon
	 * thread.
	 */
	private static EventLoopGroup group = new NioEventLoopGroup(1,
			new NettyAgentThreadFactory(WebSocketClientNettyImpl.class, true));

	private boolean closed = false;
	private URI uri;
	private final WebSocketClientNettyHandler handler;
	private final Bootstrap bootstrap;
	private final int port;
	private final boolean sniEnabled;
	private SslHandler sslHandler = null;
	private final IModuleFeedbackChannel feedback;
	private final Module module;

	/**
	 * Builds each loop thread as an AgentFactoryThread and applies the daemon flag itself, since
	 * this override creates the thread directly.
	 */
	private static class NettyAgentThreadFactory extends DefaultThreadFactory {
		boolean isDaemon = true;

		public NettyAgentThreadFactory(Class<?> clazz, boolean daemon) {
			super(clazz, daemon);
			isDaemon = daemon;
		}

		protected Thread newThread(Runnable r, String name) {
			Thread t = new AgentFactoryThread(null, r, name);
			t.setDaemon(isDaemon);
			return t;
		}
	}

	/**
	 * Sends Netty's internal log output to the feedback channel through NettyAgentLogger.
	 */
	private static class NettyAgentLoggerFactory extends InternalLoggerFactory {
		IModuleFeedbackChannel feedback;

		public NettyAgentLoggerFactory(IModuleFeedbackChannel feedback) {
			this.feedback = feedback;
		}

		protected InternalLogger newInstance(String name) {
			return new NettyAgentLogger(feedback, name);
		}
	}

	public WebSocketClientNettyImpl(URI serverUri,
			Map<String, String> httpHeaders, WebSocketAdapter adapter) {
		this.feedback = adapter.getFeedbackChannel();
		this.module = adapter.getModule();
		this.sniEnabled = adapter.isSniEnabled();
		// setDefaultFactory is static, so each construction replaces Netty's process-wide logger
		// factory, and the most recently built client's feedback channel receives the logs.
		InternalLoggerFactory.setDefaultFactory(new NettyAgentLoggerFactory(
				this.feedback));
		this.uri = serverUri;

		String scheme = uri.getScheme() == null ? "ws" : uri.getScheme();
		int resolvedPort = uri.getPort();
		if (resolvedPort == -1) {
			if ("ws".equalsIgnoreCase(scheme)) {
				resolvedPort = 80;
			} else if ("wss".equalsIgnoreCase(scheme)) {
				resolvedPort = 443;
			}
		}
		this.port = resolvedPort;

		DefaultHttpHeaders headers = new DefaultHttpHeaders();
		for (String header : httpHeaders.keySet()) {
			headers.add(header, httpHeaders.get(header));
		}

		// The handshaker gets no subprotocol and allows extensions, which the compression handler
		// below needs to negotiate per-message deflate.
		this.handler = new WebSocketClientNettyHandler(
				WebSocketClientHandshakerFactory.newHandshaker(uri,
						WebSocketVersion.V13, null, true, headers), adapter);

		this.bootstrap = new Bootstrap();
		this.bootstrap.group(group)
				.channel(NioSocketChannel.class)
				.handler(new ChannelInitializer<SocketChannel>() {
					@Override
					protected void initChannel(SocketChannel ch)
							throws IOException {
						// The proxy handler comes first so the tunnel exists before TLS starts,
						// and TLS sits before the HTTP codec so the handshake request is
						// encrypted.
						ChannelPipeline pipeline = ch.pipeline();
						Proxy proxy = ProxySupport.getProxy();
						if (proxy != null) {
							HttpProxyHandler proxyHandler;
							if (ProxySupport.isAuthRequired()) {
								proxyHandler = new HttpProxyHandler(
										proxy.address(),
										ProxySupport.getUserName(),
										ProxySupport.getPassword());
							} else {
								proxyHandler = new HttpProxyHandler(
										proxy.address());
							}
							pipeline.addLast("proxy", proxyHandler);
						}

						if (sslHandler != null) {
							pipeline.addLast("ssl", sslHandler);
						}

						pipeline.addLast("httpclient", new HttpClientCodec());
						// The handshake response is aggregated into one message of at most 8192
						// bytes of content.
						pipeline.addLast("httpaggregator",
								new HttpObjectAggregator(8192));
						pipeline.addLast("wscompression",
								WebSocketClientCompressionHandler.INSTANCE);
						pipeline.addLast("websocket", handler);
					}
				});
	}

	@Override
	public boolean isOpen() {
		return handler != null && handler.isOpen();
	}

	@Override
	public void send(ByteBuffer buffer) {
		// The buffer's remaining bytes are copied into a new unpooled buffer, so later changes to
		// the caller's ByteBuffer do not touch the data being sent.
		ByteBuf data = Unpooled.copiedBuffer(buffer);
		handler.send(data);
	}

	@Override
	public int getPort() {
		return port;
	}

	@Override
	public InetAddress getInetAddress() {
		return handler.getInetAddress();
	}

	@Override
	public void close() {
		if (isOpen())
			handler.close();
	}

	/**
	 * These socket-option methods do not act on the Netty channel, and getSoTimeout always reports
	 * 0.
	 */
	@Override
	public void setSoTimeout(int timeout) throws SocketException {
	}

	@Override
	public void setTcpNoDelay(boolean on) throws SocketException {
	}

	@Override
	public int getSoTimeout() throws SocketException {
		return 0;
	}

	@Override
	public void setSSLContext(SSLContext sslctx, boolean validateHostname,
			String[] ciphers, String[] protocols, String serverHost, int port) {
		final SSLEngine engine;

		// The engine is created with the peer host and port only when SNI or hostname validation
		// needs them and a host is given; otherwise it has no peer information.
		if ((sniEnabled || validateHostname) && serverHost != null) {
			engine = sslctx.createSSLEngine(serverHost, port);
		} else {
			engine = sslctx.createSSLEngine();
		}

		engine.setUseClientMode(true);
		if (ciphers != null && ciphers.length > 0)
			engine.setEnabledCipherSuites(ciphers);
		if (protocols != null && protocols.length > 0)
			engine.setEnabledProtocols(protocols);
		// HTTPS endpoint identification makes the JSSE handshake itself check the certificate
		// name. With SNI off, the server-name list is emptied so the host-based engine sends no
		// SNI extension.
		if (validateHostname && serverHost != null) {
			SSLParameters params = engine.getSSLParameters();
			params.setEndpointIdentificationAlgorithm("HTTPS");
			if (!sniEnabled) {
				params.setServerNames(Collections.<SNIServerName> emptyList());
			}
			engine.setSSLParameters(params);
		}

		sslHandler = new SslHandler(engine);
		// A second name check runs after a successful handshake. On a mismatch it closes the
		// channel rather than failing the handshake.
		if (validateHostname) {
			sslHandler.handshakeFuture().addListener(
					new FutureListener<Channel>() {

						@Override
						public void operationComplete(Future<Channel> future)
								throws Exception {
							if (!future.isSuccess()) {
								feedback.debug(module, "Handshake failed");
								return;
							}
							feedback.debug(module,
									"Handshake complete, will validate certificate");
							try {
                                HostnameChecker checker = HostnameChecker.getInstance(HostnameChecker.TYPE_TLS);
                                Certificate certs[] = engine.getSession().getPeerCertificates();
                                // The first peer certificate is the server's own leaf certificate,
                                // which is the one the name is matched against.
                                X509Certificate cert = (X509Certificate) certs[0];
								try {
                                    checker.match(serverHost, cert);
								} catch (CertificateException e) {
									feedback.warn(
											module,
											"Failed to validate hostname in certificate:"
													+ e.getMessage());
									try {
										// future.get() yields the connected channel because this
										// branch runs only after the handshake succeeded.
										future.get().close();
										feedback.debug(
												module,
												"Closed the channel as result of hostname mismatch");
									} catch (Exception ex) {
										feedback.debug(module,
												"failed to close channel", ex);
									}
									return;
								}
								feedback.debug(module,
										"Hostname in certificate is valid");
							} catch (ThreadDeath ex) {
								throw ex;
							} catch (Error e) {
								// HostnameChecker is non-public API; if it is unavailable the connection is still allowed
								feedback.warn(
										module,
										"Failed to verify remote hostname certificate: "
												+ e.getMessage()
												+ "; will allow connection to be established. (This may happen due to removal of non-public API)");
								return;
							}
						}
					});
		}
	}

	@Override
	public void connect(int timeout) throws IOException {
		try {
			// Each await waits at most timeout milliseconds, so connect can block for about twice
			// the timeout. The boolean results are not used, so the outcome shows only through
			// isOpen.
			bootstrap.connect(uri.getHost(), port).await(timeout);
			handler.handshakeFuture().await(timeout);
		} catch (InterruptedException e) {
			feedback.debug(module, "InterruptedException: ", e);
		}
	}

}
