package com.dorratra.isengard.postofficehub.link.http.client;

import com.dorratra.isengard.postofficehub.link.http.HttpTransportAdapter;
import com.dorratra.isengard.postofficehub.link.net.IHTTPSocketFactory;
import com.dorratra.isengard.util.thread.AThreadedExecutable;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

import javax.net.ssl.SSLContext;

/**
 * This class is responsible for packaging up messages from this bundle which is
 * placed on the client side of the HTTP socket and sending them back and forth
 * between the opposing server.
 */

public class HttpTunnelingClientLifecycleManager extends AThreadedExecutable {

	/** Internal module reference for feedback purposes. */
	private static Module sModule = new Module( "HttpTunnelingClient" ); //$NON-NLS-1$

	// Tweakable value used to set verbose logging of client stats.
	private static final boolean kSetStatsOn = false;

	// MESSAGE TRANSPORT INFO

	/**
	 * This is the transport bundle that services the HTTP connections available
	 * in this sub-project.
	 */
	private final HttpTransportAdapter fTransportAdapter;

	// CONNECTION MANAGEMENT INFO

	/**
	 * This is the tunneling client that transfers data to the server.
	 */
	private final IHttpTunnelingClient fTunnelingClient;

	/**
	 * This is the internal feedback channel to be used by this entire sub-project.
	 */
	private final IModuleFeedbackChannel fFeedback;

	// ESTABLISHED AND STILL-TO-BE-REALIZED STATE INFO

	/**
	 * Total number of 'ping'-style empty client requests for service to the
	 * remote peer (also known as 'polls').
	 */
	private long fTotalNumberOfServerPolls;

	/**
	 * Total number of client requests for service (i.e. requests with a
	 * request body) to the remote peer.
	 */
	private long fTotalNumberOfExplicitRequests;

	/**
	 * Accumulation of client message bytes sent to the remote peer.
	 */
	private long fCurrentNumberOfRequestBytes;

	/**
	 * Accumulation of bytes of response data from the remote peer.
	 */
	private long fCurrentNumberOfResponseBytes;

	/**
	 * Total number of explicit requests for service using the HTTP protocol
	 * sent to the remote peer ending in non-empty responses.
	 */
	private long fTotalNumberOfExplicitRequestsEndingInAResponse;

	/**
	 * Total number of client polls for service using the HTTP protocol sent to
	 * the remote peer ending in non-empty responses.
	 */
	private long fTotalNumberOfServerPollsEndingInAResponse;

	/**
	 * Total number of explicit client requests for service using the HTTP
	 * protocol sent to the remote peer ending in an empty response from the
	 * peer. This applies to all requests with a payload.
	 */
	private long fTotalNumberOfExplicitRequestsEndingInNoResponse;

	/**
	 * Total number of client polls for service using the HTTP protocol sent to
	 * the remote peer ending in an empty response from the peer.
	 */
	private long fTotalNumberOfServerPollsEndingInNoResponse;

	/**
	 * Creates a <code>HttpTunnelingClientLifecycleManager</code> with the
	 * specified messaging adapter and attempts to initiate a connection with the
	 * specified location. This constructor will also call
	 * {@link IHttpTunnelingClient#connect(ProxyConfiguration)} at the end of its
	 * execution, after the proxy or the host has been pinged successfully.
	 * 
	 * @param transportAdapter
	 *            Client-side half of the connection.
	 * @param feedback
	 *            the feedback channel that will receive messages about 
	 *            the communication between client and server.
	 * @throws HTTPNotRunningException
	 *             if an HTTP link could not be established between the client
	 *             and the server at the specified location.
	 * @throws IOException
	 *             if an underlying communication error occurred.
	 */
	public HttpTunnelingClientLifecycleManager(HttpTransportAdapter transportAdapter, IModuleFeedbackChannel feedback)
	throws HTTPNotRunningException, IOException {
		// client will poll the server for data.
		fTransportAdapter = transportAdapter;
		fFeedback = feedback;

		// Host and port come from the adapter, which already enforced non-null and [1, 65535].
		String hostName = transportAdapter.getRemoteHostName();
		int port = transportAdapter.getRemotePort();

		// create the tunneling client from the adapter's settings.
		int sendBuffer = transportAdapter.getSocketSendBufferSize();
		int receiveBuffer = transportAdapter.getSocketReceiveBufferSize();
		SSLContext sslContext = transportAdapter.getSSLContext();
		boolean validateHostname = transportAdapter.shouldValidateHostname();
		String[] cipherSuites = transportAdapter.getCipherSuites();
		String[] protocols = transportAdapter.getProtocols();
		boolean tryIP = transportAdapter.getTryIPAddrFlag();
		// Only the locator constructor of the adapter sets a factory, so the adapter must have
		// been built from a locator.
		IHTTPSocketFactory socketFactory = transportAdapter.getHttpSocketFactory();
		fTunnelingClient = socketFactory.getHttpTunnelingClient(hostName, port, sendBuffer, receiveBuffer, sslContext, validateHostname, cipherSuites, protocols, tryIP, feedback);

		// set the proxy configuration if available.
		ProxyConfiguration proxyConfig = null;
		// getSocketProperties never returns null. An UnknownHostException for the proxy host
		// escapes this constructor rather than falling back to a direct connection.
		proxyConfig = ProxyConfiguration.newInstance( transportAdapter.getSocketProperties(), getFeedbackChannel(), sModule );
		if ( proxyConfig != null ) {
			try {
				getFeedbackChannel().verbose( sModule, "Pinging PROXY server " + proxyConfig.getHostName() + " at port " + proxyConfig.getPort() ); //$NON-NLS-1$, $NON-NLS-2$, $NON-NLS-3$
				// This only probes that the proxy accepts a TCP connection. No HTTP is exchanged.
				proxyConfig.pingProxy();
			} catch ( IOException io ) {
				getFeedbackChannel().verbose( sModule, "Proxy server " + proxyConfig.getHostName() + " cannot be reached" );  //$NON-NLS-1$, $NON-NLS-2$
				// fall back on connecting to the server directly if not using the proxy
				getFeedbackChannel().verbose( sModule, "Attempting a direction connection to " + hostName );  //$NON-NLS-1$, $NON-NLS-2$
				// Clearing the configuration makes the code below probe the target host directly
				// and connect without a proxy.
				proxyConfig = null;
			}
		} 
		
		if ( proxyConfig == null ) {
			// An unreachable host throws here, so construction fails before connect is ever
			// called.
			pingHost(hostName, port);
		}
		// Null means a direct connection. connect runs only after the proxy or the host answered a
		// probe.
		fTunnelingClient.connect(proxyConfig); // attempt to connect to server.
	}

	/**
	 * Internal thread loop controlled by the executable superclass instance,
	 * permits this bundle to process connection calls made by the client
	 * methods.
	 * 
	 * @see AThreadedExecutable#doTask()
	 */
	@Override
	protected void doTask() {

		// *************************************************************
		// EXECUTION-RELATED INFO
		// ****************************************************

		// EXECUTION DELAY INFO
		// execution count with no data transfer; starts at the polling
		// threshold so that the server is polled right away.
		int ignoredDataCount = 150;

		// ******************************************************
		// LOCAL COPIES OF THE CONNECTION INFO
		// ******************************************************

		HttpTransportAdapter transportAdapter = fTransportAdapter;
		// Final fields are copied into locals once, before the loop.
		IHttpTunnelingClient tunnelingClient = fTunnelingClient;
		
		// ******************************************************

		byte[] responseBytes = null; // may be empty by default

		// The idle counter starts at the 150 threshold, so the first round always transfers. This
		// also guarantees responseBytes is set before the response statistics read it.
		try {

			// MAIN EXECUTION SECTION.

			while (isExecuting()) {

				// 1.) grab input packet from user to send to server.

				byte[] packetToSend = transportAdapter.retrieveOutgoingHttpPayloadFromTransport();

				// 1a.) update statistics if permitted.

				if (kSetStatsOn) {
					// An empty packet counts as a poll, and a non-empty one as an explicit
					// request.
					updateClientRequestStats(packetToSend);
				}

				// 2.) send when there is data, otherwise poll the server
				// after 150 idle rounds.

				if (packetToSend.length > 0
						|| ignoredDataCount >= 150) {

					// 2a.) transfer the packet and pass on the response.

					responseBytes = tunnelingClient.transfer(packetToSend);
					// The server's response, possibly empty, is handed back to the transport's
					// incoming stream.
					transportAdapter.postHttpPayloadToTransport(responseBytes);

					// 2b.) Reset the polling delay

					ignoredDataCount = 0;
				}

				// 2c.) update statistics if permitted.

				if (kSetStatsOn) {
					// After an idle round with no transfer, this sees the response left from the
					// last exchange.
					updateServerResponseStats(packetToSend, responseBytes);
				}

				// With 150 rounds of 20 ms sleeps, an idle client polls the server at most every
				// 150 × 20 ms = 3000 ms.
				Thread.sleep(20L);

				// 3.) update ignore count
				ignoredDataCount++;
			}
		} catch (Throwable exception) {
			// disconnect and notify debugger if anything has gone wrong.

			getFeedbackChannel().debug(sModule, //
							"Client will disconnect from server due to error encountered while transfering data: ", //$NON-NLS-1$
							exception);

		} finally {
			// HTTP resources closed here.

			try {
				// Any Throwable, including an interrupted sleep, ends the loop. Disconnect always
				// runs, and the debug line is logged only if disconnect did not throw.
				tunnelingClient.disconnect();
				getFeedbackChannel().debug(sModule, //
								"Disconnecting http tunneling client." ); //$NON-NLS-1$
			} catch (Exception ignoredException) {
				// ignored
			}
			
			// The adapter pipe is closed even when disconnect failed, because that failure is
			// swallowed above.
			transportAdapter.close();
		}
	}

	/**
	 * This convenience method mocks the operation of a client socket in order
	 * to determine if a real connection can be created to the specified
	 * location. It is called by the constructor when no proxy is used.
	 * 
	 * @param hostName
	 *            server's host name to test connectivity with
	 * @param port
	 *            server's port to test connectivity with
	 * @throws IOException
	 *             if the host name or port is not valid.
	 */
	private void pingHost(String hostName, int port) throws IOException {

		// The socket is tracked outside the try so the finally block closes whichever probe
		// connection succeeded.
		Socket fixture = null;
		try {
			// QUICK SANITY CHECK PROBING (for dynamic IP addresses)
			// collect any exception that might occur while accessing
			// remote host.

			IOException accessException = null;

			// An empty array stays in place only when the lookup fails. That sends the code to the
			// by-name branch below.
			InetAddress[] addresses = new InetAddress[0];

			// attempt to ascertain other sub-IP address for host before
			// reporting an error.

			try {
				// All addresses of the host are tried, so one dead address does not fail the
				// probe.
				addresses = InetAddress.getAllByName(hostName);
			} catch (UnknownHostException ignoredException) {
				// legal -> means we will just use the original
				// host name or IP as-is
			}

			// Attempt to create a socket connection with each address

			if (addresses.length >= 1) {

				// at least 1 distinct address specified for host -> mock
				// socket access to each of these until one succeeds.

				for (InetAddress nextAddress : addresses) {

					try {
						fixture = new Socket(nextAddress, port);
						// Clearing the exception keeps an earlier failed address from being
						// reported after a later one succeeds.
						accessException = null;
						break; // no exception thrown - done test
					} catch (IOException ioException) {
						accessException = ioException;
						// collect exception and try next address
					}
				}

				if (accessException != null) {
					// If every address failed, only the last address's exception is thrown.
					throw accessException;
				}
			} else {
				// no addresses resolved - try the host name as-is.

				fixture = new Socket(hostName, port);
			}

		} finally {
			try {
				if (fixture != null) {
					// The probe socket is closed at once; it only proves the host is reachable.
					fixture.close();
				}
			} catch (IOException ignoredException) {
				// harmless
			}
		}

	}

	private IModuleFeedbackChannel getFeedbackChannel() {
		return fFeedback;
	}

	/**
	 * This method adds message statistic details on the client request packet
	 * in question.
	 * 
	 * @param clientRequestPacket
	 *            outgoing client or server request. This must not be
	 *            <code>null</code>.
	 */
	private void updateClientRequestStats(byte[] clientRequestPacket) {

		// A zero-length packet is an idle poll and adds no request bytes.
		int length = clientRequestPacket.length;

		if (length > 0) {
			fCurrentNumberOfRequestBytes += length;
			fTotalNumberOfExplicitRequests++;
		} else {
			fTotalNumberOfServerPolls++;
		}
	}

	/**
	 * This method updates the bundle's internal statistical values based on the
	 * request-response pair of HTTP messages.
	 * 
	 * @param clientRequestPacket
	 *            outgoing client request. basically either the payload of an
	 *            Isengard client or an empty byte array.
	 * @param serverResponsePacket
	 *            server's response. basically either the payload of an
	 *            Isengard server or an empty byte array.
	 */
	private void updateServerResponseStats(byte[] clientRequestPacket,
			byte[] serverResponsePacket) {

		// The response must be non-null. Each exchange lands in exactly one of the four outcome
		// counters.
		int requestBytes = clientRequestPacket.length;
		int responseBytes = serverResponsePacket.length;

		if (requestBytes > 0) {

			// explicit request

			if (responseBytes > 0) {
				fTotalNumberOfExplicitRequestsEndingInAResponse++;
			} else {
				fTotalNumberOfExplicitRequestsEndingInNoResponse++;
			}
		} else {

			if (responseBytes > 0) {
				fTotalNumberOfServerPollsEndingInAResponse++;
			} else {
				fTotalNumberOfServerPollsEndingInNoResponse++;
			}
		}

		// Poll responses count toward the byte total as well as explicit-request responses.
		fCurrentNumberOfResponseBytes += serverResponsePacket.length;
	}
}
