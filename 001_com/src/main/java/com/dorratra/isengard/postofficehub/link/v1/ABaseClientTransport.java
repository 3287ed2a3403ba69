/*
 * Client side of the connection handshake over the raw streams from ABaseTransport. It sends the
 * group name, then reads and stores the node name, sends the credential and reads the
 * authentication result. On success it reads the hub name, sends and installs the serialization
 * mode, and completes the connection with a session-based delivery strategy.
 */
package com.dorratra.isengard.postofficehub.link.v1;

import com.dorratra.isengard.postofficehub.auth.FailedToAuthenticateException;
import com.dorratra.isengard.postofficehub.link.IRemoteClientTransport;
import com.dorratra.util.properties.IndexedProperties;

import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;

public abstract class ABaseClientTransport extends ABaseTransport implements
		IRemoteClientTransport
{
	public ABaseClientTransport(int isengardProtocolVersion)
	{
		super( isengardProtocolVersion );
	}

	@Override
	public void writeVersion( DataOutput out ) throws IOException
	{
		// Writes the version as a four-byte big-endian int.
		out.writeInt( getIsengardProtocolVersion() );
	}

	@Override
	public String connect( String groupName, String credential,
			IndexedProperties reconnectProperties ) throws IOException
	{
		DataStreams streams = createStreams( getRawInputStream(),
				getRawOutputStream(), false );

		DataOutputStream dOut = streams.getDataOutputStream();
		DataInputStream dIn = streams.getDataInputStream();

		// Each write is flushed before the matching read, so the peer has the value before this
		// side blocks waiting for the reply.
		dOut.writeUTF( groupName );
		dOut.flush();

		String nodeName = dIn.readUTF();
		setNodeName( nodeName );

		dOut.writeUTF( credential );
		dOut.flush();

		boolean authed = dIn.readBoolean();
		if (!authed)
		{
			// On rejection the peer sends a reason string, which becomes the exception message,
			// and no serialization mode is sent.
			String msg = dIn.readUTF();
			throw new FailedToAuthenticateException( msg );
		}
		else
		{
			String hubName = dIn.readUTF();

			int type = getTransportConfiguration().getSerializationMode();
			// writeByte sends only the low eight bits of the mode; the local handler is set only
			// after the peer has been told.
			dOut.writeByte( type );
			dOut.flush();
			setSerializationHandler( type );

			completeConnection( streams,
					new SessionBasedMessageDeliveryStrategy( this ), true );

			return hubName;
		}
	}

}
