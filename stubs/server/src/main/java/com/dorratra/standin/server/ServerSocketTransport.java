/*
 * The server's stand-in: the server end of a socket connection, which the server (not in this repo) holds. It is no
 * part of the product.
 */
package com.dorratra.standin.server;

import com.dorratra.isengard.IsengardException;
import com.dorratra.isengard.postoffice.PostOffice;
import com.dorratra.isengard.postoffice.PostOfficeHub;
import com.dorratra.isengard.postofficehub.link.v1.ABaseTransport;
import com.dorratra.isengard.postofficehub.link.v1.SessionBasedMessageDeliveryStrategy;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;

/**
 * The server side of the messaging's socket transport: the counterpart of the client's ClientHandShaker and
 * ABaseClientTransport.connect. The server sends the handshake byte 17 and reads 32 and the client's protocol
 * version; over the obfuscated streams it then reads the group name, sends its node name, reads the credential,
 * answers with the authentication's verdict and the hub name it gives the client, reads the serialization mode and
 * starts the message streams, which announce the routes to the hub.
 */
final class ServerSocketTransport extends ABaseTransport {

	private final Socket fSocket;

	private ServerSocketTransport(Socket socket, int protocolVersion) {
		super(protocolVersion);
		fSocket = socket;
	}

	/**
	 * Joins the client connected on the socket to the post office's hub.
	 *
	 * @throws IOException if the exchange fails or the hub refuses the client
	 */
	static void accept(Socket socket, PostOffice po) throws IOException {
		PostOfficeHub hub = po.getPostOfficeHub();
		socket.setTcpNoDelay(true);
		socket.setSoTimeout(hub.getDefaultTransportConfiguration().getSocketTimeout());

		DataOutputStream rawOut = new DataOutputStream(socket.getOutputStream());
		DataInputStream rawIn = new DataInputStream(socket.getInputStream());
		rawOut.writeByte(17);
		rawOut.flush();
		if (rawIn.readByte() != 32) {
			throw new IOException("Unexpected handshake data from client");
		}
		ServerSocketTransport transport = new ServerSocketTransport(socket, rawIn.readInt());
		transport.setThreadFactory(hub.getThreadFactory());
		transport.setTransportConfiguration(hub.getDefaultTransportConfiguration());
		transport.initialize(hub);
		transport.join(po);
	}

	private void join(PostOffice po) throws IOException {
		PostOfficeHub hub = getPostOfficeHub();
		DataStreams streams = createStreams(getRawInputStream(), getRawOutputStream(), false);
		DataOutputStream out = streams.getDataOutputStream();
		DataInputStream in = streams.getDataInputStream();

		String groupName = in.readUTF();
		out.writeUTF(hub.getHubName());
		out.flush();
		String credential = in.readUTF();

		String hubName;
		try {
			hubName = hub.getAuthenticationPolicy().authenticateAndGetHubName(po, groupName, credential,
					getRemoteHostName(), getIsengardProtocolVersion());
		} catch (IsengardException | IOException e) {
			out.writeBoolean(false);
			out.writeUTF(String.valueOf(e.getMessage()));
			out.flush();
			throw new IOException("Refused group " + groupName + ": " + e.getMessage());
		}
		out.writeBoolean(true);
		out.writeUTF(hubName);
		out.flush();
		setNodeName(hubName);

		setSerializationHandler(in.readByte());
		// the message streams block until the peer sends; the peer pings an idle connection
		fSocket.setSoTimeout(0);
		completeConnection(streams, new SessionBasedMessageDeliveryStrategy(this), false);
	}

	@Override
	protected boolean isTrafficObfuscated() {
		return true;
	}

	@Override
	public String getType() {
		return "socket";
	}

	@Override
	public InputStream getRawInputStream() throws IOException {
		return fSocket.getInputStream();
	}

	@Override
	public OutputStream getRawOutputStream() throws IOException {
		return fSocket.getOutputStream();
	}

	@Override
	public InetAddress getRemoteAddress() {
		return fSocket.getInetAddress();
	}

	@Override
	public String getRemoteHostName() {
		return fSocket.getInetAddress().getHostName();
	}

	@Override
	public int getRemotePort() {
		return fSocket.getPort();
	}

	@Override
	public void closeRemoteConnection() {
		try {
			fSocket.close();
		} catch (IOException ignored) {
		}
	}
}
