/*
 * Presents a WebSocket connection as a java.net Socket by joining two pipes. Bytes the caller
 * writes to getOutputStream go through one pipe to a writer thread, which sends them as binary
 * frames. Frames arriving from the client implementation are written by onMessage into the other
 * pipe, which callers read through getInputStream. connect must run before any method that
 * delegates to the client, because the client is created there. The writer thread starts only
 * after the connection opens. Closing the writing end of a pipe ends that direction once its
 * buffered bytes are read.
 */
package com.dorratra.isengard.client.transport.websocket;

import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.properties.IndexedProperties;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.URI;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.WritableByteChannel;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.SSLContext;

/**
 * Adapts a client WebSocket to a java.net Socket
 * 
 */
public class WebSocketAdapter extends Socket {

	private final IModuleFeedbackChannel feedback;
	private final Module module;

	/**
	 * The four streams form two pipes: websocketOutputStream feeds isengardInputStream (inbound),
	 * and isengardOutputStream feeds websocketInputStream (outbound).
	 */
	private final TimedPipedInputStream isengardInputStream;
	private final PipedOutputStream isengardOutputStream;
	private final PipedInputStream websocketInputStream;
	private final PipedOutputStream websocketOutputStream;
	private final SSLContext sslContext;
	private final boolean validateHandshake;
	private final String[] ciphers;
	private final String[] protocols;
	private final boolean sniEnabled;
	
	private final URI uri;
	private final String credential;
	private final String implementation;
	/**
	 * Null until connect runs. getInetAddress, getPort, setTcpNoDelay and close dereference it.
	 */
	private WebSocketClientImpl client;
	private Thread writerThread;

	/**
	 * Moves bytes from the outbound pipe to the client in chunks of up to 8192. It stops when the
	 * client is no longer open, when the pipe reaches end of stream, or when a read fails. In the
	 * last two cases it also closes the client.
	 */
	private static class WebSocketWriter implements Runnable {

		private final IModuleFeedbackChannel feedback;
		private final Module module;

		private final InputStream in;
		private final WebSocketClientImpl client;

		WebSocketWriter(InputStream in, WebSocketClientImpl client, IModuleFeedbackChannel feedback, Module module) {
			this.in = in;
			this.client = client;
			this.feedback = feedback;
			this.module = module;
		}

		public void run() {
			int bytes;
			byte buff[] = new byte[8192];
			while (client.isOpen()) {
				try {
					bytes = in.read(buff, 0, buff.length);
					// A zero-byte read sends nothing. The open check is repeated because the
					// client may close while the read was blocked.
					if (bytes >= 0) {
						if (bytes > 0 && client.isOpen()) {
							client.send(ByteBuffer.wrap(buff, 0, bytes));
						}
					}
					else {
						feedback.info(module, "Isengard Input Stream closed.");
						client.close();
						break;
					}
				} catch (IOException e) {
					feedback.error(module, "IOException: ", e);
					client.close();
					break;
				}

			}
		}

	}

	public WebSocketAdapter(URI uri, IndexedProperties props, IModuleFeedbackChannel feedback, Module module) throws IOException {
		this(uri, props, feedback, module, null, false, null, null);
	}

	/**
	 * Reads the credential, the implementation (default netty) and the SNI flag (default true)
	 * from props, and wires both pipes. No network work happens until connect.
	 */
	public WebSocketAdapter(URI uri, IndexedProperties props, IModuleFeedbackChannel feedback, Module module, SSLContext sslctx, boolean validateHandshake, String[] ciphers, String[] protocols) throws IOException {
		this.feedback = feedback;
		this.module = module;
		this.uri = uri;
		this.sslContext = sslctx;
		this.validateHandshake = validateHandshake;
		this.ciphers = ciphers;
		this.protocols = protocols;
		this.credential = props.getProperty("agentManager.credential");
		this.implementation = props.getProperty(kAgentWebSocketImplShortPropertyKey, "netty");
		this.sniEnabled = props.getBooleanProperty(kAgentWebSocketSniEnabledShortPropertyKey, true);	
		ProxySupport.initialize(props, getFeedbackChannel(), getModule());
		this.websocketOutputStream = new PipedOutputStream();
		this.isengardInputStream = new TimedPipedInputStream(websocketOutputStream);
		// Registered with the transport service. The read timeout only takes effect when
		// checkForTimout is called on this stream.
		WebSocketTransportService.registerTimedPipedInputStream(isengardInputStream);
		this.isengardOutputStream = new PipedOutputStream();
		this.websocketInputStream = new PipedInputStream(isengardOutputStream);
		client = null;
		writerThread = null;
	}

	private static final String kBearerToken = "Bearer ";
	private static final String kAuthorizationHeader = "Authorization";

	public static final String kAgentWebSocketImplShortPropertyKey = "agentManager.websocket.impl";
	public static final String kAgentWebSocketSniEnabledShortPropertyKey = "agentManager.websocket.sni.enabled";
	/**
	 * Any implementation value other than exactly "java", including a different letter case,
	 * selects the Netty client.
	 */
	private WebSocketClientImpl getWebSocketImplementation(URI uri, Map<String, String> headers) {
		WebSocketClientImpl impl;
		if (implementation.equals("java")) {
			impl = new WebSocketClientJavaImpl(uri, headers, this);
		}
		else {
			impl = new WebSocketClientNettyImpl(uri, headers, this);
		}
		feedback.debug(module, "Using websocket implementation class " + impl.getClass().getCanonicalName());
		return impl;
	}

	public boolean isSniEnabled() {
		return sniEnabled;
	}

	private static final int connectionTimeoutInSeconds = 10;
	/**
	 * Adds an Authorization Bearer header when a credential is set. It then creates the client,
	 * configures TLS when an SSLContext was given, and waits up to 10 seconds for the connection
	 * to open.
	 */
	public void connect() throws IOException, UnknownHostException {
		Map<String, String> httpHeaders = new HashMap<String, String>();
		if (credential != null && !credential.isEmpty()) {
			httpHeaders.put(kAuthorizationHeader, kBearerToken + credential);
		}

		client = getWebSocketImplementation(uri, httpHeaders);	

		if (this.sslContext != null) {
			String host = uri.getHost();
			int port = uri.getPort();
			// getPort returns -1 when the URI has no port, so TLS setup falls back to 443.
			client.setSSLContext(sslContext, validateHandshake, ciphers, protocols, host, port > 0 ? port : 443);
		}
		
		client.connect(connectionTimeoutInSeconds * 1000);

		// client.connect is not relied on to report failure. An unopened client is turned into an
		// IOException here.
		if (client.isOpen()) {
			this.writerThread = new Thread(new WebSocketWriter(websocketInputStream, client, feedback, module), "Websocket Adapter Writer");
			this.writerThread.start();
		}
		else {
			feedback.error(module, "WebSocket connection attempt timed out: " + uri);
			throw new IOException("WebSocket connection attempt timed out: " + uri);
		}

	}

	/**
	 * Writes the frame payload from position to limit into the inbound pipe. For example, with
	 * arrayOffset 0, position 4 and remaining 10, bytes 4 through 13 of the array are written. The
	 * write blocks while the pipe is full, and errors are logged but not rethrown.
	 */
	public void onMessage(ByteBuffer bytes) {
		try {
			if (bytes.hasArray()) {
				websocketOutputStream.write(bytes.array(), bytes.arrayOffset() + bytes.position(), bytes.remaining());
			}
			else {
				WritableByteChannel channel = Channels.newChannel(websocketOutputStream);
				channel.write(bytes);
			}
		} catch (IOException e) {
			feedback.error(module, "Cannot write to Isengard");
			feedback.debug(module, "IOException: ", e);
		}
	}

	public boolean isConnected() {
		if (client != null && client.isOpen()) {
			return true;
		}
		return false;
	}

	public InputStream getInputStream() throws IOException {
		return isengardInputStream;
	}

	public OutputStream getOutputStream() throws IOException {
		return isengardOutputStream;
	}

	public InetAddress getInetAddress() {
		return client.getInetAddress();
	}

	public int getPort() {
		return client.getPort();
	}

	public void shutdownOutput() throws IOException {
		isengardOutputStream.close();
	}

	public void shutdownInput() throws IOException {
		websocketOutputStream.close();
	}

	/**
	 * Closes the client first, then the outbound pipe, so the writer loop also sees end of stream.
	 */
	public void close() throws IOException {
		client.close();
		isengardOutputStream.close();
	}

	/**
	 * Called by the client implementation when the connection closes. Closing the inbound pipe
	 * lets readers reach end of stream after the bytes still buffered.
	 */
	public void onClose() {
		try {
			websocketOutputStream.close();
		} catch (IOException e) {
			// ignored
		}
	}

	public String toString() {
		return "websocket: " + uri;
	}

	/**
	 * The timeout applies only to the inbound pipe, not to the client connection.
	 */
	public synchronized void setSoTimeout(int timeout) throws SocketException {
		isengardInputStream.setSoTimeout(timeout);
	}

	public void setTcpNoDelay(boolean on) throws SocketException {
		client.setTcpNoDelay(on);
	}

	public synchronized int getSoTimeout() throws SocketException {
		return isengardInputStream.getSoTimeout();
	}

	public IModuleFeedbackChannel getFeedbackChannel() {
		return feedback;
	}

	public Module getModule() {
		return module;
	}
}
