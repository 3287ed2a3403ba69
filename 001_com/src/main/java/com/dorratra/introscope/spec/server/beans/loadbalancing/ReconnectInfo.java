package com.dorratra.introscope.spec.server.beans.loadbalancing;

import com.dorratra.util.io.IConstructorExternalizable;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 *
 *	ReconnectInfo provides information to the management modules
 *	about other collectors they should reconnect to.
 *
 */


public class ReconnectInfo implements IConstructorExternalizable
{
	/**
	 * Shared zero-length array; having no elements, it cannot be altered by its users.
	 */
	public static final ReconnectInfo [] kEmptyReconnectInfoArray = new ReconnectInfo [] {};
		
	private final String fHostName;
	private final int fPort;
		
	/**
	 * decodes a stream an reconnect info obj
	 *
	 * @param theObjectInput the stream with the object to decode
	 * @throws IOException the reconnect encoded in the stream cannot be decoded to a reconnectInfo
	 */
	public ReconnectInfo(ObjectInput theObjectInput) throws IOException
	{		
		// Host then port, the same order writeExternal uses.
		fHostName = theObjectInput.readUTF();
		fPort = theObjectInput.readInt();
	}
	
	/** 
	 * Creates a new ReconnectInfo set
	 * @param theHostName the Hostname
	 * @param thePort the Port
	 */
	public ReconnectInfo(String theHostName, int thePort)
	{
		fHostName = theHostName;
		fPort    = thePort;
	}
	
	/**
	 * @return the host name
	 */
	public String getReconnectHost()
	{
		return fHostName;
	}
	
	/**
	 * @return the port
	 */
	public int getReconnectPort()
	{
		return fPort;
	}
	
	/**
	 * get the string representation of this
	 * @return the string representation of this
	 */
	public String toString()
	{
		// String.valueOf prints a null host as "null". Example: host "h", port 80 gives "h@80".
		return new StringBuilder(String.valueOf(getReconnectHost())).append("@").append(getReconnectPort()).toString();
	}
	
	/**
	 * Encodes this reconnect info to a stream
     *
	 * @param theObjectOutput to write the encoded object to
	 * @throws IOException could not write into the stream
	 */
	public void writeExternal(ObjectOutput theObjectOutput) throws IOException
	{
		// writeUTF limits the host name to 65535 bytes in its modified UTF-8 form.
		theObjectOutput.writeUTF(fHostName);
		theObjectOutput.writeInt(fPort);
	}
}
