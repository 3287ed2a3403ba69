package com.dorratra.isengard.postofficehub.link;

import com.dorratra.isengard.api.TransportConfiguration;
import com.dorratra.isengard.postoffice.PostOfficeHub;
import com.dorratra.isengard.postofficehub.IRouteTransport;
import com.dorratra.util.thread.IThreadFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;

/**
 * A route transport over a connection to a remote hub.
 */
public interface IRemoteTransport extends IRouteTransport {
	public void setThreadFactory(IThreadFactory factory);

	public void setTransportConfiguration(TransportConfiguration transportConfig);

	/**
	 * Attaches the transport to the hub before it connects.
	 */
	public void initialize(PostOfficeHub hub) throws IOException;

	/**
	 * @return the version of the Isengard protocol the transport speaks
	 */
	public int getIsengardProtocolVersion();

	/**
	 * Sends a ping so an idle connection is seen to be alive.
	 */
	public void pingRemoteHost() throws Exception;

	/**
	 * Tells the hub that the transport is down.
	 */
	public void notifyTransportDown();

	/**
	 * @return the stream from the remote side, as the connection gives it
	 */
	public InputStream getRawInputStream() throws IOException;

	/**
	 * @return the stream to the remote side, as the connection gives it
	 */
	public OutputStream getRawOutputStream() throws IOException;

	public InetAddress getRemoteAddress();

	public String getRemoteHostName();

	public int getRemotePort();

	/**
	 * Closes the underlying connection.
	 */
	public void closeRemoteConnection();
}
