package com.dorratra.introscope.spec.server.beans.loadbalancing;

import com.dorratra.util.io.IConstructorExternalizable;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.List;

/**
 *	AdvancedReconnectInfo provides information to the management modules
 *	about other collectors they should reconnect to.
 *
 */


public class AdvancedReconnectInfo implements IConstructorExternalizable
{
	/**
	 * Bit set of kThisComesFromAMom, kStayConnected and kAllowDataSend, written to the stream as
	 * one int.
	 */
	private int fFlags;
	private ReconnectInfo [] fCollectorList;
	private long fTimestamp;
	
	/**
	 * The masks are distinct powers of two so they combine in fFlags. Example: mom plus allow send
	 * gives 1 | 4 = 5.
	 */
	private static final int kThisComesFromAMom = 1;
	private static final int kStayConnected = 2;
	private static final int kAllowDataSend = 4;
	
	/**
	 * Creates a new AdvancedReconnectInfo set
	 */

	private AdvancedReconnectInfo(ReconnectInfo[] theCollectorList, long theTimestamp)
	{
		// Copies the array so later changes to the caller's array do not reach this object; the
		// ReconnectInfo elements themselves are shared.
		fCollectorList = new ReconnectInfo[theCollectorList.length];
		System.arraycopy(theCollectorList, 0, fCollectorList, 0, theCollectorList.length);
		// Sending is allowed by default and the other flags start cleared; the public
		// constructor's setters then change single bits.
		fFlags = kAllowDataSend;
		fTimestamp = theTimestamp;
	}

	/**
	 * Creates a new AdvancedReconnectInfo set
	 * @param theMomStatus sets if the data comes from a mom
	 */
	private AdvancedReconnectInfo(ReconnectInfo[] theCollectorList, boolean theMomStatus, long theTimestamp)
	{
		this(theCollectorList, theTimestamp);
		setIsMom(theMomStatus);
	}	

	/**
	 * Creates a new AdvancedReconnectInfo set
	 * @param theMomStatus sets if the data comes from a mom
	 * @param theStayConnectedStatus sets if we stay connected to the collector
	 */
	private AdvancedReconnectInfo(ReconnectInfo[] theCollectorList, boolean theMomStatus, boolean theStayConnectedStatus, long theTimestamp)
	{
		this(theCollectorList, theMomStatus, theTimestamp);
		setStayConnected(theStayConnectedStatus);
	}

	/**
	 * Creates a new AdvancedReconnectInfo set
	 * @param theMomStatus sets if the data comes from a mom
	 * @param theStayConnectedStatus sets if we stay connected to the collector
	 * @param theAllowSendStatus sets if we stay allow data send to the collector
	 */
	public AdvancedReconnectInfo(ReconnectInfo[] theCollectorList, boolean theMomStatus, boolean theStayConnectedStatus, boolean theAllowSendStatus, long theTimestamp)
	{
		// Each constructor first delegates to the shorter one, so the default flags are in place
		// before this setter overrides the allow send bit.
		this(theCollectorList, theMomStatus, theStayConnectedStatus, theTimestamp);
		setAllowSend(theAllowSendStatus);
	}
	
	/**
	 * decodes a stream to an reconnect info obj
	 *
	 * @param theObjectInput the stream with the object to decode
	 * @throws IOException the reconnect encoded in the stream cannot be decoded to a reconnectInfo
	 */
	public AdvancedReconnectInfo(ObjectInput theObjectInput) throws IOException
	{		
		// Read order must match writeExternal: flags, timestamp, count, then each ReconnectInfo.
		fFlags = theObjectInput.readInt();
		fTimestamp = theObjectInput.readLong();
		int tLength = theObjectInput.readInt();
		// A negative count is rejected; zero gives an empty collector list.
		if (tLength < 0)
		{
			throw new IOException("Invalid collector list length: " + tLength);
		}
		List<ReconnectInfo> tCollectors = new ArrayList<ReconnectInfo>();
		try
		{
			for (int i=0; i<tLength; i++)
			{
				tCollectors.add((ReconnectInfo) theObjectInput.readObject());
			}
		}
		catch (ClassNotFoundException e)
		{}
		fCollectorList = tCollectors.toArray(new ReconnectInfo[tCollectors.size()]);
	}
	
	/**
	 * Encodes this reconnect info to a stream
     *
	 * @param theObjectOutput to write the encoded object to
	 * @throws IOException could not write into the stream
	 */
	public void writeExternal(ObjectOutput theObjectOutput) throws IOException
	{
		// Layout is int flags, long timestamp, int count, then count objects; the stream
		// constructor depends on this exact order.
		theObjectOutput.writeInt(fFlags);
		theObjectOutput.writeLong(fTimestamp);
		theObjectOutput.writeInt(fCollectorList.length);
		for (int i=0; i<fCollectorList.length; i++)
		{
			theObjectOutput.writeObject(fCollectorList[i]);
		}
	}
	
	/**
	 * set the mom status
	 * @param theMomStatus true if mom, false otherwise
	 */
	public void setIsMom(boolean theMomStatus)
	{
		setBit(theMomStatus, kThisComesFromAMom);
	}
	
	/**
	 * get the mom status
	 * @return true if mom, false otherwise
	 */
	public boolean getIsMom()
	{
		if ((fFlags & kThisComesFromAMom) != 0 ) return true;
		return false;
	}

	/**
	 * set the stay conntected status
	 * @param theStayStatus true if the agent should stay connected  to the collector until the connection goes down, false otherwise
	 */
	public void setStayConnected(boolean theStayStatus)
	{
		setBit(theStayStatus, kStayConnected);
	}
	
	/**
	 * get the stay connected status
	 * @return true if the agent should stay connected  to the collector until the connection goes down, false otherwise
	 */
	public boolean getStayConnected()
	{
		if ((fFlags & kStayConnected) != 0 ) return true;
		return false;	
	}

	/**
	 * set the allow Send status
	 * @param theAllowStatus true if the agent should send data to the collector, false otherwise
	 */
	public void setAllowSend(boolean theAllowStatus)
	{
		setBit(theAllowStatus, kAllowDataSend);
	}
	
	/**
	 * get the allow send status
	 * @return true if the agent should send data to the collector, false otherwise
	 */
	public boolean getAllowSend()
	{
		if ((fFlags & kAllowDataSend) != 0 ) return true;
		return false;	
	}

	/**
	 * get the information for the requested collector
	 * @param theConnection the consecutive number of the collector
	 * @return the requested ReconnectInfo or null if an error occorse
	 */
	public ReconnectInfo getConnection(int theConnection)
	{
		// Out-of-range indexes return null instead of throwing.
		if (fCollectorList == null || theConnection < 0 || theConnection >= fCollectorList.length) return null;
		return fCollectorList[theConnection];
	}
	
	/**
	 * get the length of the the collector list
	 * @return the amound of collectors
	 */
	public int getNumConnections()
	{
		return fCollectorList.length;
	}
	
	/**
	 * set or reset a bit in the encoded flags
	 * @param theBitStatus true of the bit should be set, false otherwise
	 * @param theBit the bit mask to be set
	 */
	private void setBit(boolean theBitStatus, int theBit)
	{
		if (theBitStatus) 
		{
			fFlags |= theBit;
		}
		else
		{
			// Clears only the bits in the mask. Example: flags 7 with mask 2 gives 5.
			fFlags &= (~theBit);
		}		
	}
	
	/**
	 * get the string representation of this
	 * @return the string representation of this
	 */
	public String toString()
	{
		// Every entry is followed by ", ". Example: one entry h@5001 with timestamp 10 gives
		// "{h@5001, }@10".
		StringBuilder tStrBuf = new StringBuilder();
		
		tStrBuf.append("{");
		for (int i = 0; i < fCollectorList.length; i++)
		{
			ReconnectInfo tReconnect = fCollectorList[i];
			tStrBuf.append(tReconnect.toString());
			tStrBuf.append(", ");			
		}
		tStrBuf.append("}@");
		tStrBuf.append(getTimestamp());
		
		return tStrBuf.toString();		
	}	

	/**
	 * @return Returns the timestamp.
	 */
	public long getTimestamp()
	{
		return fTimestamp;
	}
	
	/**
	 * @return the reconnect info array
	 */
	public ReconnectInfo[] getReconnectInfos()
	{
		// Returns the internal array itself, so changes made through it alter this object.
		return fCollectorList;
	}
	
	

}
