/*
 * The server's stand-in: the server end of the agents' WebSocket transport (127_websocket's WebSocketAdapter), which
 * the server (not in this repo) holds. It is no part of the product.
 */
package com.dorratra.standin.server;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.DefaultSSLWebSocketServerFactory;
import org.java_websocket.server.WebSocketServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.util.concurrent.CountDownLatch;
import java.util.function.Consumer;

import javax.net.ssl.SSLContext;

/**
 * A WebSocket server (Java-WebSocket) on a loopback port: each connection's binary messages carry the messaging's
 * byte stream both ways, as the agent's WebSocketAdapter sends and reads it. Each connection is handed on as a
 * {@link Socket} whose streams are the connection's, to be joined like a plain socket connection.
 */
final class WebSocketServerTransport extends WebSocketServer {

	/**
	 * The largest binary message sent: the agent's Netty client takes frames of up to 64 KB.
	 */
	private static final int kMaxMessageSize = 16 * 1024;

	private final Consumer<Socket> fJoiner;
	private final CountDownLatch fStarted = new CountDownLatch(1);

	/**
	 * @param port the port, 0 for any free one
	 * @param sslContext the server's TLS context (wss), or null for plain ws
	 * @param joiner joins each connection's socket to the messaging (it may block)
	 */
	WebSocketServerTransport(int port, SSLContext sslContext, Consumer<Socket> joiner) throws InterruptedException {
		super(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
		fJoiner = joiner;
		if (sslContext != null) {
			setWebSocketFactory(new DefaultSSLWebSocketServerFactory(sslContext));
		}
		setReuseAddr(true);
		// the agent's client answers no pings
		setConnectionLostTimeout(0);
		start();
		fStarted.await();
	}

	@Override
	public void onStart() {
		fStarted.countDown();
	}

	@Override
	public void onOpen(WebSocket connection, ClientHandshake handshake) {
		try {
			ConnectionSocket socket = new ConnectionSocket(connection);
			connection.setAttachment(socket);
			Thread joiner = new Thread(() -> fJoiner.accept(socket), "Server Stand-in WebSocket Join "
					+ connection.getRemoteSocketAddress().getPort());
			joiner.setDaemon(true);
			joiner.start();
		} catch (IOException e) {
			connection.close();
		}
	}

	@Override
	public void onMessage(WebSocket connection, ByteBuffer message) {
		ConnectionSocket socket = connection.getAttachment();
		if (socket != null) {
			socket.received(message);
		}
	}

	@Override
	public void onMessage(WebSocket connection, String message) {
		// the messaging is binary only
	}

	@Override
	public void onClose(WebSocket connection, int code, String reason, boolean remote) {
		ConnectionSocket socket = connection.getAttachment();
		if (socket != null) {
			socket.ended();
		}
	}

	@Override
	public void onError(WebSocket connection, Exception e) {
		if (connection == null) {
			// the server itself: it can't start or listen
			fStarted.countDown();
		}
	}

	void close() {
		try {
			stop(1000);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * One WebSocket connection as a socket: what it receives is read from the input stream, what is written to the
	 * output stream is sent as binary messages.
	 */
	private static final class ConnectionSocket extends Socket {

		private final WebSocket fConnection;
		private final PipedOutputStream fReceived = new PipedOutputStream();
		private final PipedInputStream fInput = new PipedInputStream(fReceived, 64 * 1024);
		private int fTimeout;

		private final OutputStream fOutput = new OutputStream() {
			@Override
			public void write(int b) throws IOException {
				write(new byte[] { (byte) b }, 0, 1);
			}

			@Override
			public void write(byte[] b, int off, int len) throws IOException {
				if (!fConnection.isOpen()) {
					throw new IOException("WebSocket connection closed");
				}
				for (int sent = 0; sent < len; sent += kMaxMessageSize) {
					int size = Math.min(kMaxMessageSize, len - sent);
					byte[] message = new byte[size];
					System.arraycopy(b, off + sent, message, 0, size);
					fConnection.send(message);
				}
			}
		};

		ConnectionSocket(WebSocket connection) throws IOException {
			fConnection = connection;
		}

		void received(ByteBuffer message) {
			try {
				byte[] bytes = new byte[message.remaining()];
				message.get(bytes);
				fReceived.write(bytes);
				fReceived.flush();
			} catch (IOException e) {
				fConnection.close();
			}
		}

		void ended() {
			try {
				fReceived.close();
			} catch (IOException ignored) {
			}
		}

		@Override
		public InputStream getInputStream() {
			return fInput;
		}

		@Override
		public OutputStream getOutputStream() {
			return fOutput;
		}

		@Override
		public InetAddress getInetAddress() {
			return fConnection.getRemoteSocketAddress().getAddress();
		}

		@Override
		public int getPort() {
			return fConnection.getRemoteSocketAddress().getPort();
		}

		@Override
		public SocketAddress getRemoteSocketAddress() {
			return fConnection.getRemoteSocketAddress();
		}

		@Override
		public void setTcpNoDelay(boolean on) {
			// Java-WebSocket sets TCP_NODELAY on its connections itself
		}

		@Override
		public void setSoTimeout(int timeout) {
			fTimeout = timeout;
		}

		@Override
		public int getSoTimeout() {
			return fTimeout;
		}

		@Override
		public boolean isConnected() {
			return fConnection.isOpen();
		}

		@Override
		public void close() {
			fConnection.close();
			ended();
		}
	}
}
