package com.dorratra.isengard.postofficehub.link.http;

import com.dorratra.isengard.api.ServerInstanceLocator;
import com.dorratra.isengard.postofficehub.link.net.IHTTPSocketFactory;
import com.dorratra.isengard.util.io.FullDuplexPipe;
import com.dorratra.isengard.util.parameter.CheckParameter;
import com.dorratra.util.properties.IndexedProperties;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.net.ssl.SSLContext;

/**
 * This class represents the Isengard-specific HTTP connection adapter that
 * provides the necessary plumbing between the Isengard HTTP Transport layer and
 * a specific HTTP connection layer creator/implementation.
 * 
 * <pre>
 * Interface Details:
 *    OutputStream (writes to the adapter)
 *    InputStream (reads from the adapter)
 * </pre>
 * 
 * This class represents a remote connection from a client to a server. Please
 * remember that 'client' (and all its descendents) may also be used to mean
 * 'remote connection originator' in a HTTP transport.
 * 
 * This class provides a secondary level of abstraction to the HTTP socket: It
 * represents a bundling of the following: 1.) The socket properties
 * information (these can be regarded as simple tweaks to the socket) 2.) The
 * remote server's information (name and port) 3.) The socket's send and
 * receive buffer sizes 4.) The HTTPS settings and the socket factory.
 */

public final class HttpTransportAdapter {

	/**
	 * This is the internal buffered communication channel that allows this
	 * class's HttpTransport to communicate with the lifecycle manager of this
	 * class.
	 */
	private final FullDuplexPipe fPipe;

	/* AN ECHOED VALUE */

	/**
	 * This is the remote host name used in the connection.
	 */
	private final String fRemoteHostName;

	/**
	 * This is the remote port used in the socket connection established by the
	 * creator of this bundle. This value is read-only: It is set once during
	 * instance construction.
	 */
	private final int fRemotePort;

	/* MUTABLE VALUES */

	/*
	 * This is the requested size (in bytes) for the socket's send buffer.
	 */
	private int fSocketSendBufferSize;

	/**
	 * This is the requested size (in bytes) for the socket's receive buffer.
	 */
	private int fSocketReceiveBufferSize;

	/**
	 * Tweaks to the socket in question. This is <code>null</code> until
	 * properties are set.
	 */
	private IndexedProperties fSocketProperties;

	/** The SSL context for HTTPS connections. */
	private SSLContext fSSLContext;

	/**
	 * If flag is set to <code>true</code>, then the hostname of the HTTPS
	 * server will be validated when connected to it.
	 * 
	 * @see javax.net.ssl.HostnameVerifier
	 */
	private boolean fValidateHostname;

	/** The cipher suites for HTTPS connections. */
	private String[] fCipherSuites;

	/** The protocols for HTTPS connections. */
	private String[] fProtocols;
	
	/**
	 * A flag indicating whether the IP address of the host should be tried
	 * when connecting.
	 */
	private boolean fTryIPAddress;
	
	/**
	 * The socket factory for creating HTTP clients.
	 */
	private IHTTPSocketFactory fHttpSocketFactory;
	

	/**
	 * This constructor expects that the destination parameters are provided,
	 * rather than a shared client or server {@link ServerInstanceLocator}
	 * instance. Both socket buffer sizes default to 32768 bytes.
	 * 
	 * @param hostName
	 *            target host to connect to. Must not be <code>null</code>.
	 * @param port
	 *            target port on the host.
	 * @throws IOException
	 *             if a problem occurred while creating the internal pipe
	 * @throws IllegalArgumentException
	 *             if the port specified is outside the range [1, 65535].
	 */
	public HttpTransportAdapter(String hostName, int port) throws IOException {
		// The host is checked before the port, and both are checked before the pipe exists, so bad
		// arguments fail without allocating one.
		CheckParameter.notNull("Host Name", hostName); //$NON-NLS-1$
		checkPortRange(port); // rangecheck

		fRemoteHostName = hostName;
		// Creating the pipe can throw IOException, which is why this constructor declares it.
		fPipe = new FullDuplexPipe();
		fRemotePort = port;

		// Assign internal buffer size values.
		setSocketSendBufferSize(32768);
		// 32768 bytes is 32 KiB for each direction. The locator constructor overwrites both right
		// after delegating here.
		setSocketReceiveBufferSize(32768);
	}

	/**
	 * This constructor is expected to be used by servers and shared clients.
	 * 
	 * @param locator
	 *            server configuration data object. This must not be
	 *            <code>null</code>
	 * @throws IOException
	 *             if an underlying connection management exception occurs.
	 * @throws NullPointerException
	 *             if locator is null.
	 * @see #HttpTransportAdapter(String, int)
	 */
	public HttpTransportAdapter(ServerInstanceLocator locator) throws IOException {
		// A null locator fails on getHostName before delegation. Locator host and port get the
		// same null and [1, 65535] checks as direct arguments.
		this(locator.getHostName(), locator.getPort());

		// Assign socket and HTTP tuning values.
		setSocketSendBufferSize(locator.getSocketSendBufferSize());
		setSocketReceiveBufferSize(locator.getSocketReceiveBufferSize());
		// This throws NullPointerException if the locator supplies no properties. Only a copy is
		// kept.
		setSocketProperties(locator.getSocketCreationProperties());
		// These settings are stored as returned, with no checks. The cipher suite and protocol
		// arrays are held by reference, not copied here.
		fSSLContext = locator.getSSLContext();
		fValidateHostname = locator.shouldValidateHostname();
		fCipherSuites = locator.getCipherSuites();
		fProtocols = locator.getProtocols();
		fTryIPAddress = locator.getTryIPAddressFlag();
		fHttpSocketFactory = locator.getHttpSocketFactory();
	}

	/**
	 * Returns a copy of the collection of key-value pairs used for tuning the
	 * socket's initial configuration.
	 * 
	 * @return a non-<code>null</code> collection of properties for this
	 *         class's HTTP socket; empty if none were set.
	 */
	public IndexedProperties getSocketProperties() {
		// Null means the properties were never set. A fresh empty collection keeps the result
		// non-null and detached from this instance.
		if (fSocketProperties == null) {
			return new IndexedProperties(); // no properties set yet
		}
		// Callers get a copy, so changing it never alters the stored properties.
		return getDefensiveCopy(fSocketProperties);
	}

	/**
	 * Sets the collection of socket assembly properties for this bundle's HTTP
	 * socket. A copy of the collection is stored.
	 * 
	 * @param properties
	 *            a non-<code>null</code> collection of property values.
	 * @throws NullPointerException
	 *             if the parameter is <code>null</code>.
	 */
	public void setSocketProperties(IndexedProperties properties) {
		// The explicit check makes null fail here, with this message, rather than inside the copy.
		if (properties == null) {
			throw new NullPointerException("Socket properties is null."); //$NON-NLS-1$
		}
		// A copy is stored so later changes to the caller's collection have no effect on this
		// adapter.
		fSocketProperties = getDefensiveCopy(properties);
	}

	/**
	 * Returns the size (in bytes) of the receive buffer.
	 * 
	 * @return a non-zero number of bytes representing this bundle's
	 *         implementation of a socket receive buffer.
	 */
	public int getSocketReceiveBufferSize() {
		return fSocketReceiveBufferSize;
	}

	/**
	 * Sets the size (in bytes) of the receive buffer.
	 * 
	 * @param bufferSize
	 *            the non-zero, positive number of bytes intended for the
	 *            receive buffer size for this bundle's implementation of a
	 *            socket.
	 * @throws IllegalArgumentException
	 *             if buffersize is negative or 0.
	 */

	public void setSocketReceiveBufferSize(int bufferSize) {

		// Zero and negative sizes are rejected. On failure the previous value stays in place.
		if (bufferSize <= 0) {
			throw new IllegalArgumentException("illegal buffer size: " + bufferSize); //$NON-NLS-1$
		}
		fSocketReceiveBufferSize = bufferSize;
	}

	/**
	 * Returns the size (in bytes) of the send buffer.
	 * 
	 * @return a non-zero number of bytes representing this bundle's
	 *         implementation of a socket send buffer.
	 */
	public int getSocketSendBufferSize() {
		return fSocketSendBufferSize;
	}

	/**
	 * Sets the size (in bytes) of the send buffer.
	 * 
	 * @param bufferSize
	 *            the non-zero, positive number of bytes intended for the send
	 *            buffer size for this bundle's implementation of a socket.
	 * @throws IllegalArgumentException
	 *             if buffersize is negative or 0.
	 */
	public void setSocketSendBufferSize(int bufferSize) {

		// Zero and negative sizes are rejected. On failure the previous value stays in place.
		if (bufferSize <= 0) {
			throw new IllegalArgumentException("illegal buffer size: " + bufferSize); //$NON-NLS-1$
		}
		fSocketSendBufferSize = bufferSize;
	}

	// **********************************************************************
	// HTTP CHANNEL SERVICES
	// **********************************************************************

	/**
	 * Sends the specified payload to the internal HTTP message payload buffer
	 * as input stream. The input stream for this channel will be read and
	 * processed by the HttpTransport.
	 * 
	 * @param payload
	 *            message payload to transport. This must not be
	 *            <code>null</code>.
	 * @throws IOException
	 *             if a problem occurred while writing the specified payload to
	 *             the pipe.
	 * @see #getIncomingHttpTrafficStream()
	 */
	public void postHttpPayloadToTransport(byte[] payload) throws IOException {
		// These bytes become readable through getIncomingHttpTrafficStream. The lifecycle manager
		// posts each server response here.
		fPipe.writeToInputStream(payload);
	}

	/**
	 * Returns a packet representing the message payload as processed by the
	 * HttpTransport instance.
	 * 
	 * @return the byte packet read from the internal 'output' pipe.
	 * @throws IOException
	 *             if an exception occurred while reading from the pipe.
	 * @see #getOutgoingHttpTrafficStream()
	 */
	public byte[] retrieveOutgoingHttpPayloadFromTransport() throws IOException {
		// This reads what was written to getOutgoingHttpTrafficStream. The lifecycle manager
		// treats a zero-length result as nothing to send.
		return fPipe.readFromOutputStream();
	}

	/**
	 * Returns an input stream that may be used for relaying HTTP messages from
	 * a client socket.
	 * 
	 * @return client's HTTP message payload as a stream source for the
	 *         corresponding HttpTransport instance, or server.
	 * @see #postHttpPayloadToTransport(byte[])
	 */
	public InputStream getIncomingHttpTrafficStream() {
		return fPipe.getInputStream();
	}

	/**
	 * Returns a stream for sending HTTP data to this adapter.
	 * 
	 * @return a stream used to write HTTP data to this adapter.
	 */
	public OutputStream getOutgoingHttpTrafficStream() {
		return fPipe.getOutputStream();
	}

	/**
	 * Returns the remote host name that this transport adapter represents.
	 * 
	 * @return a non-<code>null</code> string.
	 */
	public String getRemoteHostName() {
		return fRemoteHostName;
	}

	/**
	 * Returns the remote port that this bundle's socket implementation will
	 * connect to.
	 * 
	 * @return a port in the range [1, 65535].
	 */
	public int getRemotePort() {
		return fRemotePort;
	}

	/**
	 * Closes the internal HTTP communication pipe used by this instance.
	 */
	public void close() {
		try {
			// Close failures are swallowed, so this can run in finally blocks without replacing an
			// earlier exception.
			fPipe.close(); // close internal pipe
		} catch (IOException ignoredException) {
			// harmless
		}

	}

	/**
	 * Returns a description of this transport adapter.
	 * 
	 * @return a non-<code>null</code>, non-empty description.
	 */
	@Override
	public String toString() {
		StringBuilder buffer = new StringBuilder();

		// Only the address and buffer sizes are shown. SSL settings, protocols and socket
		// properties are left out.
		buffer.append("HttpTransportAdapter[addr="); //$NON-NLS-1$
		buffer.append(getRemoteHostName());
		buffer.append(", port="); //$NON-NLS-1$
		buffer.append(getRemotePort());
		buffer.append(", socket send buffer size [bytes]: "); //$NON-NLS-1$
		buffer.append(getSocketSendBufferSize());
		buffer.append(", socket receive buffer size [bytes]: "); //$NON-NLS-1$
		buffer.append(getSocketReceiveBufferSize());
		buffer.append("]"); //$NON-NLS-1$

		return buffer.toString();
	}

	/**
	 * Checks whether the proposed port is in range.
	 * 
	 * @param port
	 *            proposed TCP port in question.
	 * @throws IllegalArgumentException
	 *             if port is outside the range [1, 65535].
	 */
	private void checkPortRange(int port) {
		// check proposed port
		if (port < 1 || port > 65535) {
			// Port 0 and anything above 65535 are rejected. For example, 65536 and -1 both throw.
			throw new IllegalArgumentException("port out of range:" + port); //$NON-NLS-1$
		}
	}

	/**
	 * Returns a copy of the specified property list.
	 * 
	 * @param propertyList
	 *            a non-<code>null</code> list to copy.
	 * @return a copy of propertyList.
	 */
	private IndexedProperties getDefensiveCopy(IndexedProperties propertyList) {
		// Every copy made by the getter and setter for socket properties goes through here.
		return IndexedProperties.newInstance(propertyList);
	}

	/**
	 * Returns the SSL context for HTTPS connections.
	 * 
	 * @return the SSL context, or <code>null</code> if none was set.
	 */
	public SSLContext getSSLContext() {
		return fSSLContext;
	}

	/**
	 * Returns whether the hostname of the HTTPS server will be validated when
	 * connected to it.
	 * 
	 * @return Returns whether the hostname of the HTTPS server will be
	 *         validated when connected to it.
	 * @see javax.net.ssl.HostnameVerifier
	 */
	public boolean shouldValidateHostname() {
		return fValidateHostname;
	}

	/**
	 * Returns the cipher suites for HTTPS connections.
	 * 
	 * @return an array of cipher suite names. May be <code>null</code> if no
	 *         cipher suites are specified.
	 */
	public String[] getCipherSuites() {
		// The stored array itself is returned, so callers share it with this adapter.
		return fCipherSuites;
	}

	/**
	 * Returns the protocols for HTTPS connections.
	 * 
	 * @return an array of protocol names. May be <code>null</code> if no
	 *         protocols are specified.
	 */
	public String[] getProtocols() {
		// The stored array itself is returned, so callers share it with this adapter.
		return fProtocols;
	}

	/**
	 * Returns whether the IP address of the host should be tried when
	 * connecting.
	 * 
	 * @return the try-IP-address flag.
	 */
	public boolean getTryIPAddrFlag() {
		return fTryIPAddress;
	}
	
	/**
	 * Returns the HTTP socket factory that will be used by the HTTP transport layer
	 * to create clients.
	 * @return the HTTP socket factory, or <code>null</code> if none was set.
	 */
	public IHTTPSocketFactory getHttpSocketFactory() {
		// This is null unless the adapter was built from a locator. The host-and-port constructor
		// never sets it.
		return fHttpSocketFactory;
	}
}
