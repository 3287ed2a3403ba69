package com.dorratra.isengard.api;

import com.dorratra.isengard.util.parameter.CheckParameter;

import java.io.OutputStream;

/**
 * Configuration Object for tuning the transport parameters in the Isengard API.
 */
public class TransportConfiguration {

	/**
	 * The default threading mechanism for this transport. This value is set to false so that the
	 * java.util.concurrent based mechanism is used.
	 */
	public static final boolean kDefaultUseOswegoConcurrencyLibrary = false;	
	
	/** The default nio enablement for this transport. */
	public static final boolean kDefaultIsNioEnabled = true;
	
	/** The default max number for transport used in Blocking Io. */
	public static final int kDefaultMaxNumInputBuffer = 600;
	
	/** The default max number for transport used in nio (blocking nio also uses this values). */
	public static final int kDefaultMaxNumInputBufferNio = 4000; 
	
	/** 
	 * The default allocation mechanism for input buffer in the transport. By default,
	 * heap buffers are used.
	 * 
	 * The primary advantages to direct buffers is that Sun's implementations
	 * will actually attempt to use native, asynchronous, I/O operations when
	 * using a direct buffer. When using an indirect buffer it will always
	 * use synchronous I/O operations.
	 */
	public static final boolean kDefaultUseDirectBuffers = false;

	
	/** The default no. of dispatchers for transport. */
	public static final int kDefaultNumDispatchers = 1;
	
	/**
	 * Default maximum queue size for any Object writer. Setting this value
	 * extremely high may result in very high memory consumption, whereas
	 * setting too low can result in many put exceptions.
	 */
	public static final int kDefaultOutgoingMessageQueueSize = 6000;

	/**
	 * Default maximum queue size for the incoming messages.
	 *  Setting this value extremely high may result in very high memory consumption, 
	 *  whereas setting too low can result in many put exceptions.
	 */
	public static final int kDefaultIncomingMessageQueueSize = 100;
	
	/**
	 * Specifies a time say T, that is passed as an argument to socket.setSoTimeout(...)
	 * This means that all blocking calls on that socket connection 
	 * (including read() and accept() methods) after timeout T, throw a java.net.SocketTimeoutException 
	 * and set the socket to closed state. One must re-establish the connection. Hence for
	 * long lived connections it is preferred to have a 0 timeout.
	 * 
	 * This timeout does not affect transports using NIO versions.
	 * 
	 */
	public static final int kDefaultSocketTimeout = 120000;
	
	/**
	 * Default Http Tunneling server Enablement. Not to be confused with Http Tunneling client.
	 */
	public static final boolean kDefaultIsHttpTunnelingServerEnabled = true;
	
	/**
	 * Since Http Tunneling server is enabled by default, the default port it uses.
	 */
	public static final int kDefaultHttpTunnelingServerPort = 8081;
	
	/**
	 * Default setting for high concurrency transport pool, which controls the maximum number of socket
	 * connections that may remain open indefinitely.  Excess requests are queued, or errors will occur
	 * depending on the size of the queue.  Setting this high will help prevent a large number of requests
	 * from clients from being quickly rejected if the numbers of requests exceeds the socket limit.
	 */
	public static final boolean kDefaultIsHighConcurrencyTransportEnabled = true;
	
	/**
	 * slow client tolerance feature is turned on by default. 
	 * If a specified number of Sending timeouts occur on the same client
	 * the client will be disconnected.
	 * 
	 * Note: This property is applicable only for customers who have
	 * IsengardObjectWriterCustomizer as Slow Client tolerance is
	 * supported only with IsengardObjectWriterCustomizer
	 * 
	 */
	public static final boolean kDefaultSlowClientTolerance = true;
	
	/**
	 * a time limit on the number of sending timeouts that occurred on the same
	 * client within a period of time. (i.e. the slowClientTimePeriod)
	 * 
	 * Time limit is set at 1 minute by default after which the client
	 * will be disconnected even if there is a single timeout.
	 * 
	 * Users can set this limit to a higher value, and give priority to
	 * slow clients i.e. Slow clients will be disconnected only when they
	 * have more than the specified number of blocking incidences within
	 * the period of slowClientTimePeriod, where the faster clients will
	 * only fail if one request times out.
	 * 
	 * Note: This property is applicable only for customers who have
	 * IsengardObjectWriterCustomizer as Slow Client tolerance is
	 * supported only with IsengardObjectWriterCustomizer
	 * 
	 */
	public static final long kDefaultSlowClientTimeLimit = 60000;
	
	/**
	 * If the slow client time period is set to 2*60*1000 milli seconds
	 * meaning Slow client is removed from client list only if there are
	 * blocking incidences that happens within the defined time period
	 * 
	 * Note: This property is applicable only for customers who have
	 * IsengardObjectWriterCustomizer as Slow Client tolerance is
	 * supported only with IsengardObjectWriterCustomizer
	 * 
	 */
	public static final long kDefaultSlowClientTimePeriod = 120000;
	
	/**
	 * Default max pool size for high concurrency transport. It should be carefully set
	 * to a reasonable value representing the maximum number of client connections expected.  Additional
	 * connections are accepted up to pool queue size.
	 */
	public static final int kDefaultHighConcurrencyTransportPoolMaxSize = 10;
	
	/**
	 * Default min pool size for high concurrency Transport. A higher value keeps more socket connection
	 * open perpetually whereas a lower pool size would close more socket connection thereby saving
	 * the server from keeping open a large number of socket connections.
	 */
	public static final int kDefaultHighConcurrencyTransportPoolMinSize = 10;
	
	/**
	 * Default queue size for high concurrency transport. Additional client connections are queued
	 * up to the max queue size.  Additional connections beyond that will be rejected.  This is
	 * set fairly high by default so that a large number of incoming requests are not immediately
	 * rejected and exhaust the Isengard Server allocated port numbers.
	 */
	public static final int kDefaultHighConcurrencyTransportPoolQueueSize = 100;
	
	/**
	 * Default time (ms) to keep alive client connections in the queue with no traffic.
	 */
	public static final int kDefaultHighConcurrencyTransportPoolKeepAlive = 60000;
	
    /** Default size for {@link IsengardClient} Thread pool . */
    public static final int kDefaultIsengardClientPOThreadPoolSize = 3;

    /**
     * OrderedExecutor implementation for ProcessObject packets used in Isengard
     * Client-Server communication.
     */
    public static final boolean kTransportShouldUseOrderedExecutor = false;
	
	/**
	 * The queue sizes are not final because they have setters. They take part in equals and
	 * hashCode.
	 */
	private int fOutgoingMessageQueueSize;
	private int fIncomingMessageQueueSize;
	/**
	 * These two flags are final because the port and pool setters use them as gates. Making them
	 * mutable would let a disabled configuration keep its -1 values after being enabled.
	 */
	private final boolean fIsHttpTunnelingServerEnabled;
	private final boolean fIsHighConcurrencyTransportEnabled;

	/** value defines which concurrency library to use. */
	private final boolean fUseOswegoConcurrencyLibrary;
	
	/** value for validating the nio feature of the transport. */
	private final boolean fIsNioEnabled;
	
	/** limiting for the transport used in Blocking Io. */
	private final int fBufferMaxNum;
	
	/** limiting for the transport used in Nio (blocking nio also uses this values). */
	private final int fBufferMaxNumNio;
	
	/** value for controlling the allocation mechanism using DirectByteBuffers. */
	private final boolean fUseDirectBuffers; 	

	/** value for controlling the no. of dispatchers for the transport. */
	private final int fNumDispatchers;
	
	/**
	 * These hold their defaults when the matching feature is enabled at construction and -1
	 * otherwise.
	 */
	private int fHttpTunnelingServerPort;
	private int fHighConcurrencyTransportPoolMaxSize;
	private int fHighConcurrencyTransportPoolMinSize;
	private int fHighConcurrencyTransportPoolQueueSize;
	private int fHighConcurrencyTransportPoolKeepAlive;
	
	/**
	 * This initializer and the one below run before any constructor body. No constructor overrides
	 * them, so only the setters change them.
	 */
	private int fIsengardClientPOThreadPoolSize = kDefaultIsengardClientPOThreadPoolSize;
	
	private boolean fTransportShouldUseOrderedExecutor = kTransportShouldUseOrderedExecutor;
	
	/**
	 * Not final, because setSerializationMode may replace the constructor's fixed value.
	 */
	private int fSerializationMode;
	
	/**
	 * the number of milliseconds that the connection is kept alive for this
	 * socket, this value is set only for timeout exception generation
	 */
	private int fSocketTimeout; 
	
	/**
	 * A boolean that if set to true (which is the default) specifies whether any 
	 * slow clients are tolerated in attempted writes to an ObjectWriter.
	 */
	private boolean fSlowClientTolerance = kDefaultSlowClientTolerance;
	
	/**
	 * a time limit on the number of sending timeouts that occurred on the same 
	 * client within a period of time. (i.e. the slowClientTimePeriod) slow client will be removed from client list if
	 * there are more than specified number of blocking incidences within the period of slowClientTimePeriod
	 */
	private long fSlowClientTimeLimit = kDefaultSlowClientTimeLimit;
	
	/**
	 * If the slow client time period is set to 2*60*1000 milli seconds meaning
	 * Slow client is removed from client list only if there are blocking incidences
	 * that happens within the defined time period
	 */
	private long fSlowClientTimePeriod = kDefaultSlowClientTimePeriod;
	
	/**
	 * Log stream which (if not null) a log of all objects sent into it is saved.
	 * fCaptureLogLimit is the number of bytes in the log where if the log is
	 * larger than the limit, the log is discarded and written again
	 */
	private OutputStream fCaptureLogStream = null;
	/**
	 * The default limit is 10000 bytes. No constructor changes it.
	 */
	private long fCaptureLogLimit = 10000;

	/**
	 * Creates a configuration with the transport defaults.
	 */
	public TransportConfiguration() {
		// Both kDefault flags for tunneling and high concurrency are true. A no-argument instance
		// is therefore built from the same values as getDefaultServerConfiguration and compares
		// equal to it.
		this(kDefaultOutgoingMessageQueueSize,
			 kDefaultIncomingMessageQueueSize,
			 kDefaultIsHttpTunnelingServerEnabled,
			 kDefaultIsHighConcurrencyTransportEnabled,
			 kDefaultUseOswegoConcurrencyLibrary,
			 kDefaultIsNioEnabled,
			 kDefaultUseDirectBuffers,
			 kDefaultNumDispatchers);
	}
	
	/**
	 * Creates a configuration with non-default threading for the transport.
	 * 
	 * @param outgoingMessageQueueSize
	 * @param incomingMessageQueueSize
	 * @param isHttpTunnelingServerEnabled
	 * @param isHighConcurrencyTransportEnabled
	 */
	public TransportConfiguration(final int outgoingMessageQueueSize,
								  final int incomingMessageQueueSize,
								  final boolean isHttpTunnelingServerEnabled,
								  final boolean isHighConcurrencyTransportEnabled) {
		this(outgoingMessageQueueSize,
			 incomingMessageQueueSize,
			 isHttpTunnelingServerEnabled,
			 isHighConcurrencyTransportEnabled,
			 kDefaultUseOswegoConcurrencyLibrary,
			 kDefaultIsNioEnabled,
			 kDefaultUseDirectBuffers,
			 kDefaultNumDispatchers);
	}

	/**
	 * Complete constructor for configuring the transport. Defaults for certain
	 * microconfig parameters have been set.
	 * 
	 * @param outgoingMessageQueueSize
	 * @param incomingMessageQueueSize
	 * @param isHttpTunnelingServerEnabled
	 * @param isHighConcurrencyTransportEnabled
	 * @param isUseOswegoConcurrencyLibrary
	 * @param isNioEnabled
	 * @param useDirectBuffers
	 * @param numDispatchers
	 */
	public TransportConfiguration(final int outgoingMessageQueueSize,
								  final int incomingMessageQueueSize,
								  final boolean isHttpTunnelingServerEnabled,
								  final boolean isHighConcurrencyTransportEnabled,
								  final boolean isUseOswegoConcurrencyLibrary,
								  final boolean isNioEnabled,
								  final boolean useDirectBuffers,
								  final int numDispatchers) {
		// Fills the blocking and NIO buffer limits with kDefaultMaxNumInputBuffer (600) and
		// kDefaultMaxNumInputBufferNio (4000).
		this(outgoingMessageQueueSize,
			 incomingMessageQueueSize,
			 isHttpTunnelingServerEnabled,
			 isHighConcurrencyTransportEnabled,
		     isUseOswegoConcurrencyLibrary,
			 isNioEnabled,
			 kDefaultMaxNumInputBuffer,
			 kDefaultMaxNumInputBufferNio,
			 useDirectBuffers,
			 numDispatchers);
	}
	
	/**
	 * Alternative full constructor for parameters for configuring the transport.
	 * 
	 * @param outgoingMessageQueueSize
	 * @param incomingMessageQueueSize
	 * @param isHttpTunnelingServerEnabled
	 * @param isHighConcurrencyTransportEnabled
	 * @param isUseOswegoConcurrencyLibrary
	 * @param isNioEnabled
	 * @param bufferMaxNum
	 * @param bufferMaxNumNio
	 * @param useDirectBuffers
	 * @param numDispatchers
	 */
	public TransportConfiguration(final int outgoingMessageQueueSize,
								  final int incomingMessageQueueSize,
								  final boolean isHttpTunnelingServerEnabled,
								  final boolean isHighConcurrencyTransportEnabled,
								  final boolean isUseOswegoConcurrencyLibrary,
								  final boolean isNioEnabled,
								  final int bufferMaxNum,
								  final int bufferMaxNumNio,
								  final boolean useDirectBuffers,
								  final int numDispatchers) {
		// Every constructor chains down to this one, so these checks apply to all constructed
		// instances. The setters for the two queue sizes store their argument without calling
		// CheckParameter.
		CheckParameter.isPositive("Outgoing Message Queue Size", outgoingMessageQueueSize);
		CheckParameter.isPositive("Incoming Message Queue Size", incomingMessageQueueSize);
		fOutgoingMessageQueueSize = outgoingMessageQueueSize;
		fIncomingMessageQueueSize = incomingMessageQueueSize;	
		fIsHttpTunnelingServerEnabled = isHttpTunnelingServerEnabled;
		// The serialization mode is fixed at 48 for every constructor path and can be changed only
		// through setSerializationMode. It takes part in equals and hashCode, so changing it after
		// an instance is used as a map key will lose that entry.
		fSerializationMode = 48;
		fIsHighConcurrencyTransportEnabled = isHighConcurrencyTransportEnabled;
		fUseOswegoConcurrencyLibrary = isUseOswegoConcurrencyLibrary;
		fIsNioEnabled = isNioEnabled;
		fBufferMaxNum = bufferMaxNum;
		fBufferMaxNumNio = bufferMaxNumNio;
		fUseDirectBuffers = useDirectBuffers;
		fNumDispatchers = numDispatchers;
		// The socket timeout is assigned only here and has no setter, so every instance reports
		// kDefaultSocketTimeout (120000 ms, two minutes), whatever constructor was used.
		fSocketTimeout = kDefaultSocketTimeout;
		
		// Both initializers read the constructor parameters rather than the fields, so their
		// position after the assignments is not required for correctness. They must still run in
		// the constructor, because the port and pool fields are not final and have no initializer.
		initializeHttpTunnelingServerPort(isHttpTunnelingServerEnabled);
		initializeHighConcurrencyTransportPool(isHighConcurrencyTransportEnabled);
	}
	
	/**
	 * Returns outgoing message queue buffer size.
	 * 
	 * @return outgoing message queue buffer size
	 */
	public int getOutgoingMessageQueueSize() {
		return fOutgoingMessageQueueSize;
	}

	/**
	 * Sets the max size for any outgoing queue.  If the queue is exceeded,
	 * then exceptions may start to be thrown. 
	 * 
	 * @param size
	 */
	public void setOutgoingMessageQueueSize(final int size) {
		// The new size is stored as given. It also changes the result of equals and hashCode.
		fOutgoingMessageQueueSize = size;
	}
	
	/**
	 * No setter exists, so this always returns kDefaultSocketTimeout.
	 */
	public int getSocketTimeout() {
		return fSocketTimeout;
	}

	/**
	 * Returns incoming message queue buffer size.
	 * 
	 * @return incoming messaqge buffer size
	 */
	public int getIncomingMessageQueueSize() {
		return fIncomingMessageQueueSize;
	}

	/**
	 * Sets the max size for any incoming queue.  If the queue is exceeded,
	 * then exceptions may start to be thrown. 
	 * 
	 * @param size
	 */
	public void setIncomingMessageQueueSize(final int size) {
		// The new size is stored as given. It also changes the result of equals and hashCode.
		fIncomingMessageQueueSize = size;
	}
	
	public boolean isHighConcurrencyTransportEnabled() {
		return fIsHighConcurrencyTransportEnabled;
	}

	/**
	 * Sets the max pool size for the high concurrency transport thread pool.
	 * @param size
	 */	
	public void setHighConcurrencyTransportPoolMaxSize(final int size) {
		CheckParameter.isPositive("Thread Pool Max Size", size);
		// The enabled flag is final, so a configuration built with high concurrency off can never
		// accept pool values. Its pool fields stay at -1 for the life of the instance.
		if (!isHighConcurrencyTransportEnabled()) {
			throw new IllegalStateException("High concurrency transport must be " +
				"enabled to set the thread pool max size to: " + size);
		}
		fHighConcurrencyTransportPoolMaxSize = size;
	}
	
	public int getHighConcurrencyTransportPoolMaxSize() {
		return fHighConcurrencyTransportPoolMaxSize;
	}
	
	/**
	 * Sets the min pool size for the high concurrency transport thread pool.
	 * @param size
	 */	
	public void setHighConcurrencyTransportPoolMinSize(final int size) {
		// Min size and queue size go through notNegative, while max size goes through isPositive.
		// No setter compares min against max.
		CheckParameter.notNegative("Thread Pool Min Size", size);
		if (!isHighConcurrencyTransportEnabled()) {
			throw new IllegalStateException("High concurrency transport must be " +
				"enabled to set the thread pool min size to: " + size);
		}
		fHighConcurrencyTransportPoolMinSize = size;
	}
	
	public int getHighConcurrencyTransportPoolMinSize() {
		return fHighConcurrencyTransportPoolMinSize;
	}	
	
	/**
	 * Sets the max queue size for the high concurrency transport thread pool.
	 * @param size
	 */		
	public void setHighConcurrencyTransportPoolQueueSize(final int size) {
		CheckParameter.notNegative("Thread Pool Queue Size", size);
		if (!isHighConcurrencyTransportEnabled()) {
			throw new IllegalStateException("High concurrency transport must be " +
					"enabled to set the thread pool queue size to: " + size);
		}
		fHighConcurrencyTransportPoolQueueSize = size;
	}
	
	public int getHighConcurrencyTransportPoolQueueSize() {
		return fHighConcurrencyTransportPoolQueueSize;
	}		
	
	/**
	 * Sets the keep alive time for the high concurrency thread pool.
	 * @param keepAlive
	 */
	public void setHighConcurrencyTransportPoolKeepAlive(final int keepAlive) {
		// Only the enabled flag is checked here. The keep-alive value is stored with no
		// CheckParameter call.
		if (!isHighConcurrencyTransportEnabled()) {
			throw new IllegalStateException("High concurrency transport must be " +
					"enabled to set the thread keep alive time to: " + keepAlive);
		}
		fHighConcurrencyTransportPoolKeepAlive = keepAlive;
	}
	
	public int getHighConcurrencyTransportPoolKeepAlive() {
		return fHighConcurrencyTransportPoolKeepAlive;
	}		
	
	public boolean isHttpTunnelingServerEnabled() {
		return fIsHttpTunnelingServerEnabled;
	}
	
	public boolean isUseOswegoConcurrencyLibrary() {
		return fUseOswegoConcurrencyLibrary;
	}

	/**
	 * method which returns the state of the nio.
	 * 
	 * @return state of nio
	 */
	public boolean isNioEnabled() {
		return fIsNioEnabled;
	}

	/**
	 * method returning the limiting value for blocking Io.
	 * 
	 * @return limiting value for blocking io.
	 * 
	 */
	public int getBufferMaxNum() {
		return fBufferMaxNum;
	}

	/**
	 * method returning the limiting value for Nio.
	 * 
	 * @return limiting value for nio.
	 */	
	public int getBufferMaxNumNio() {
		return fBufferMaxNumNio;
	}

	/**
	 * returns the boolean value for high speed input buffers.
	 * 
	 * @return boolean value
	 */
	public boolean useDirectBuffers() {
		return fUseDirectBuffers;
	}

	/**
	 * method returning the number of dispatchers used.
	 * 
	 * @return no of dispatchers used
	 */
	public int getNumDispatchers() {
		return fNumDispatchers;
	}

	/**
	 * Sets Http Tunneling Server port number. The port must be between 1
	 * and 65535 inclusive.
	 * 
	 * @param port
	 */
	public void setHttpTunnelingServerPort(final int port) {
		// The enabled check runs before the range check. On a disabled configuration, an
		// out-of-range port therefore reports IllegalStateException, not IllegalArgumentException.
		if (!isHttpTunnelingServerEnabled()) {
			throw new IllegalStateException("Http tunneling server must be " +
				"enabled to set the port to: " + port);
		}
		checkPortRange(port);
		fHttpTunnelingServerPort = port;
	}
	
	public int getHttpTunnelingServerPort() {
		return fHttpTunnelingServerPort;
	}
	
	public void setSerializationMode(final int mode) {
		fSerializationMode = mode;
	}
	
	public int getSerializationMode() {
		return fSerializationMode;
	}
	
	@Override
	public boolean equals(final Object o) {
		if (o == this) {
			return true;
		}
		if (!(o instanceof TransportConfiguration)) {
			return false;
		}
		final TransportConfiguration compareTo = (TransportConfiguration)o;
		// Equality covers only the queue sizes, serialization mode, tunneling flag and port, the
		// high concurrency flag and pool values, and the client PO thread pool size. Two instances
		// that differ only in NIO, buffer limits, dispatchers, concurrency library, socket
		// timeout, slow client settings, capture log or ordered executor compare equal. Keep this
		// list in step with hashCode.
		if (getOutgoingMessageQueueSize() != compareTo.getOutgoingMessageQueueSize() ||
			getIncomingMessageQueueSize() != compareTo.getIncomingMessageQueueSize() ||
			getSerializationMode() != compareTo.getSerializationMode() ||
			isHttpTunnelingServerEnabled() != compareTo.isHttpTunnelingServerEnabled() ||
			getHttpTunnelingServerPort() != compareTo.getHttpTunnelingServerPort() ||
			isHighConcurrencyTransportEnabled() != compareTo.isHighConcurrencyTransportEnabled() ||
			getHighConcurrencyTransportPoolMaxSize() != compareTo.getHighConcurrencyTransportPoolMaxSize() ||
			getHighConcurrencyTransportPoolMinSize() != compareTo.getHighConcurrencyTransportPoolMinSize() ||
			getHighConcurrencyTransportPoolQueueSize() != compareTo.getHighConcurrencyTransportPoolQueueSize() ||
			getHighConcurrencyTransportPoolKeepAlive() != compareTo.getHighConcurrencyTransportPoolKeepAlive() ||
			getIsengardClientPOThreadPoolSize() != compareTo.getIsengardClientPOThreadPoolSize()){
			return false;
		}
		return true;
	}
	
	@Override
	public int hashCode() {
		// This hashes exactly the fields that equals compares, which keeps the equals/hashCode
		// contract. Int overflow wraps silently. For example, the first step with the default
		// outgoing size gives 37 * 17 + 6000 = 6629.
		int result = 17;
		result = 37 * result + getOutgoingMessageQueueSize();
		result = 37 * result + getIncomingMessageQueueSize();
		result = 37 * result + getSerializationMode();
		// Here true maps to 0 and false to 1. Only consistency matters, since equal flags always
		// produce equal terms.
		result = 37 * result + (isHttpTunnelingServerEnabled() ? 0 : 1);
		result = 37 * result + getHttpTunnelingServerPort();
		result = 37 * result + (isHighConcurrencyTransportEnabled() ? 0 : 1);
		result = 37 * result + getHighConcurrencyTransportPoolMaxSize();
		result = 37 * result + getHighConcurrencyTransportPoolMinSize();
		result = 37 * result + getHighConcurrencyTransportPoolQueueSize();
		result = 37 * result + getHighConcurrencyTransportPoolKeepAlive();
		result = 37 * result + getIsengardClientPOThreadPoolSize();
		return result;
	}
	
	private void checkPortRange(final int port) {
		// The range is inclusive at both ends, so 1 and 65535 are accepted while 0, negatives and
		// 65536 throw IllegalArgumentException.
		if (port >= 1 && port <= 65535) {
			return;
		}
		throw new IllegalArgumentException("port out of range:" + port);
	}
	
	private void initializeHttpTunnelingServerPort(final boolean isHttpTunnelingServerEnabled) {
		if (isHttpTunnelingServerEnabled) {
			fHttpTunnelingServerPort = kDefaultHttpTunnelingServerPort;
		} else {
			// -1 marks tunneling as disabled. It can never be replaced, because
			// setHttpTunnelingServerPort throws while the final flag is false, and the range check
			// would reject -1 anyway.
			fHttpTunnelingServerPort = -1;
		}
	}
	
	private void initializeHighConcurrencyTransportPool(final boolean isHighConcurrencyTransportEnabled) {
		if (isHighConcurrencyTransportEnabled) {
			fHighConcurrencyTransportPoolMaxSize = kDefaultHighConcurrencyTransportPoolMaxSize;
			fHighConcurrencyTransportPoolMinSize = kDefaultHighConcurrencyTransportPoolMinSize;
			fHighConcurrencyTransportPoolQueueSize = kDefaultHighConcurrencyTransportPoolQueueSize;
			fHighConcurrencyTransportPoolKeepAlive = kDefaultHighConcurrencyTransportPoolKeepAlive;
		} else {
			// -1 marks the pool as disabled. getters return it as is, so callers must check
			// isHighConcurrencyTransportEnabled before using these values as sizes or times.
			fHighConcurrencyTransportPoolMaxSize = -1;
			fHighConcurrencyTransportPoolMinSize = -1;
			fHighConcurrencyTransportPoolQueueSize = -1;
			fHighConcurrencyTransportPoolKeepAlive = -1;
		}
	}

	/**
	 * Returns a default TransportConfiguration for an IsengardClient.
	 * 
	 * @return TransportConfiguration
	 */
	public static TransportConfiguration getDefaultClientConfiguration() {
		// The client default turns off both tunneling and high concurrency. Its port and all pool
		// values are -1, and their setters throw IllegalStateException.
		return new TransportConfiguration(
				TransportConfiguration.kDefaultOutgoingMessageQueueSize,
				TransportConfiguration.kDefaultIncomingMessageQueueSize,
				false,
				false);
	}
	
	/**
	 * Returns a default TransportConfiguration for an IsengardServer.
	 * 
	 * @return TransportConfiguration
	 */
	public static TransportConfiguration getDefaultServerConfiguration() {
		// Both features are enabled, so the port starts at 8081 and the pool at max 10, min 10,
		// queue 100 and keep-alive 60000.
		return new TransportConfiguration(
				TransportConfiguration.kDefaultOutgoingMessageQueueSize,
				TransportConfiguration.kDefaultIncomingMessageQueueSize,
				true,
				true);
	}
	
	/**
	 * Returns a default TransportConfiguration for an IsengardServer without
	 * http tunneling capabilities.
	 * 
	 * @return TransportConfiguration
	 */
	public static TransportConfiguration getDefaultServerConfigurationNoHttpTunneling() {
		// Tunneling is off while the pool keeps its defaults. Calling setHttpTunnelingServerPort
		// on this instance throws.
		return new TransportConfiguration(
				TransportConfiguration.kDefaultOutgoingMessageQueueSize,
				TransportConfiguration.kDefaultIncomingMessageQueueSize,
				false,
				true);
	}

    /** For specifying the Isengard Client ThreadPool Size during Concurrent Requests */
    public void setIsengardClientPOThreadPoolSize(final int isengardClientPOThreadPoolSize) {
        // The value is stored without a range check. It takes part in equals and hashCode, unlike
        // the other setters at the end of this class.
        fIsengardClientPOThreadPoolSize = isengardClientPOThreadPoolSize;
    }

    /** For getting the ThreadPool Size for Isengard Client */
    public int getIsengardClientPOThreadPoolSize() {
        return fIsengardClientPOThreadPoolSize;
    }

    /** For getting the default Isengard Client Thread pool size */
    public static int getDefualtIsengardClientPOThreadPoolSize(){
        return kDefaultIsengardClientPOThreadPoolSize;
    }

    /** For letting the Isengard Transport use OrderedExecutor by which its
     * guaranteed to be that the PO_A requested before PO_B will be processed and
     * responded at the server before PO_B.
     *
     * Note: However this may affect performance in processing requests.
     * Default value is false.
     */
    public void setTransportShouldUseOrderedExecutor(final boolean transportShouldUseOrderedExecutor) {
        // This flag is not part of equals or hashCode.
        fTransportShouldUseOrderedExecutor = transportShouldUseOrderedExecutor;
    }

    /** For letting the Isengard Transport to check if it should use OrderedExecutor Internally */
    public boolean transportShouldUseOrderedExecutor(){
        return fTransportShouldUseOrderedExecutor;
    }

	/**
	 * For enabling/disabling Slow Client Tolerance features. The default is set to
	 * Tolerant[(True.)] User should set it to false to disable the slow client tolerance
	 * settings.
	 * 
	 * Note: This property is applicable only for customers who have
	 * IsengardObjectWriterCustomizer as Slow Client tolerance is
	 * supported only with IsengardObjectWriterCustomizer
	 *  
	 * @param slowClientTolerance [use false to disable]
	 */
	public void setSlowClientTolerance(final boolean slowClientTolerance) {
		// This flag is not part of equals or hashCode.
		fSlowClientTolerance = slowClientTolerance;
	}

	/**
	 * Returns whether Slow Client Tolerance features are enabled.
	 * 
	 * @return true if slow clients are tolerated
	 */
	public boolean isClientTolerant() {
		return fSlowClientTolerance;
	}

	/**
	 * Sets the Slow Client Time Limit (milli seconds) which is a time limit on the number of 
	 * sending timeouts that occurred on the same client within a period of time.
	 * (i.e. the slowClientTimePeriod)
	 * 
	 * Time limit is set at 1 minute (60000 millis) by default after which the
	 * client will be disconnected even if there are more than the specified
	 * number of blocking incidences even within the period of slow client time
	 * period
	 * 
	 * Note: This property is applicable only for customers who have
	 * IsengardObjectWriterCustomizer as Slow Client tolerance is
	 * supported only with IsengardObjectWriterCustomizer
	 * 
	 * @param slowClientTimeLimit
	 */
	public void setSlowClientTimeLimit(final long slowClientTimeLimit) {
		// The value is stored as given and is not part of equals or hashCode.
		fSlowClientTimeLimit = slowClientTimeLimit;
	}

	/**
	 * Gets the Slow Client Time Limit (milli seconds) which is a time limit on the number of 
	 * sending timeouts that occurred on the same client within a period of time.
	 * (i.e. the slowClientTimePeriod)
	 * 
	 * @return the slow client time limit
	 */	
	public long getSlowClientTimeLimit() {
		return fSlowClientTimeLimit;
	}

	/**
	 * sets the Slow Client Time Period (milli seconds) on the number of sending timeouts 
	 * 
	 * If the slow client time period is set to 2*60*1000 milli seconds meaning
	 * Slow client is removed from client list only if there are blocking incidences
	 * that happens within the defined time period
	 * 
	 * Note: This property is applicable only for customers who have
	 * IsengardObjectWriterCustomizer as Slow Client tolerance is
	 * supported only with IsengardObjectWriterCustomizer
	 * 
	 * @param slowClientTimePeriod
	 *            value can be increased or decreased as per requirements
	 */
	public void setSlowClientTimePeriod(final long slowClientTimePeriod) {
		// The value is stored as given and is not part of equals or hashCode.
		fSlowClientTimePeriod = slowClientTimePeriod;
	}

	/**
	 * gets the Slow Client Time Period (milli seconds) on the number of sending timeouts 
	 * 
	 * @return the slow client time period
	 */	
	public long getSlowClientTimePeriod() {
		return fSlowClientTimePeriod;
	}

	/**
	 * Gets the capture log stream for saving all Serialized bytes into a log.
	 * 
	 * @return the stream in which data interchanged are logged.  <code>null</code>
	 * denotes no capture logging
	 */
	public OutputStream getCaptureLogStream() {
		return fCaptureLogStream;
	}

	/**
	 * Sets the capture log stream for saving all Serialized bytes into a log.
	 * 
	 * @param captureLogStream the stream in which data interchanged are logged
	 */	
	public void setCaptureLogStream(final OutputStream captureLogStream) {
		// The reference is stored directly, and null is accepted. Per the getter, null means no
		// capture logging.
		fCaptureLogStream = captureLogStream;
	}

	/**
	 * Returns the size of the capture log stream that is written before 
	 * resetting the capture stream and writing a new file.
	 */
	public long getCaptureLogLimit() {
		return fCaptureLogLimit;
	}

	/**
	 * Sets the capture log limit value. This number represents the number of bytes
	 * in the stream before writing to the beginning.  0 denotes no limit
	 */	
	public void setCaptureLogLimit(final long captureLogLimit) {
		// The value is stored as given. This class does not check for negatives.
		fCaptureLogLimit = captureLogLimit;
	}
}
