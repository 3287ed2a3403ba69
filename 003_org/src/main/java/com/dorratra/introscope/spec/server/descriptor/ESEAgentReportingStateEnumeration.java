package com.dorratra.introscope.spec.server.descriptor;

import com.dorratra.isengard.data.IIsengardReadResolve;
import com.dorratra.wilyassert.Assertion;

import java.io.ObjectStreamException;

/**
 * An enumeration that represents the reporting state of an Agent.
 * This is different from the connection state (i.e. AgentConnectionStateEnumeration).
 * The connection state is either connected or not.  This represents
 * the state of the connection itself for this object rather than an arbitrary
 * data set.
 * 
 */
public final class ESEAgentReportingStateEnumeration
	extends AESEReportingStateEnumeration
	implements IIsengardReadResolve 
{
	/**
	 * This value must stay fixed, or streams written earlier can no longer be read into this
	 * class.
	 */
	private static final long serialVersionUID = -6391167149605848147L;
	
	/**
	 * These IDs are what survives serialization; readResolve and toString switch on them, so each
	 * must stay distinct and unchanged.
	 */
	private static final int kDoesNotExistStateID = 20;
	private static final int kDisconnectedStateID = 21;
	private static final int kConnectingStateID = 22;
	private static final int kConnectedStateID = 23;
	
	private static final String kDoesNotExistStateName = "DoesNotExist";
	private static final String kDisconnectedStateName = "Disconnected";
	private static final String kConnectingStateName = "Connecting";
	private static final String kConnectedStateName = "Connected";
	
	
	/**
	 *  The Agent does not exist as far as the server can currently tell.
	 *  The agent may have sent metric names or other information, but the server 
	 *  has no reason to believe that the agent exists (for instance a file containing
	 *  older agent data was imported).  Time stamp is null.
	 */
	public static final ESEAgentReportingStateEnumeration kDoesNotExistState = new ESEAgentReportingStateEnumeration(kDoesNotExistStateID);
	
	/**
	 * The agent is not currently connected to the server. Time stamp is the last time that it was connected.
	 */
	public static final ESEAgentReportingStateEnumeration kDisconnectedState = new ESEAgentReportingStateEnumeration(kDisconnectedStateID);
	
	/**
	 * An agent is connecting to the server. Either the agent may be new (i.e. it has just tried to connect
	 * for the first time and we've hit MessageRter, or it was disconnected in which case we don't know
	 * whether it was disconnected as an existing agent or not.  Again, time stamp is null.
	 */
	public static final ESEAgentReportingStateEnumeration kConnectingState = new ESEAgentReportingStateEnumeration(kConnectingStateID);
	
	/**
	 * The Agent is currently reporting the state of all of its own metrics.  Timestamp is null.
	 * This does not mean that the agent has reported all metrics in its current connection 
	 *(i.e. for instance agents running inside a dynamic container such as WAS or WebLogic.)
	 * It simply means that the agent has reported all the metrics that it knows about at
	 * this stage of the game.
	 */
	public static final ESEAgentReportingStateEnumeration kConnectedState = new ESEAgentReportingStateEnumeration(kConnectedStateID);
	
	/**
	 * Constructor
	 * 
	 * @param ID The ID.
	 */
	private ESEAgentReportingStateEnumeration(int ID) 
	{
		super(ID);
	}
	
	/**
	 * Constructor 2
	 */
	public ESEAgentReportingStateEnumeration()
	{
		// Instances built this way are not one of the four shared constants; readResolve swaps
		// them for the matching constant after reading.
		super();
	}
	
	/**
	 * Returns a String representing this constant
	 *
	 * @return The String
	 */
	@Override
	public String toString() 
	{
		// Any ID outside 20 to 23 falls through to the default and yields null rather than a name.
		switch (getID()) 
		{
			case kDoesNotExistStateID:
				return kDoesNotExistStateName;
			case kDisconnectedStateID:
				return kDisconnectedStateName;
			case kConnectingStateID:
				return kConnectingStateName;
			case kConnectedStateID:
				return kConnectedStateName;
			default:
				return null;
		}	
	}
	
	
	/**
	 * Returns the appropriate static instance representing the given ID
	 * 
	 * @param agentReportingStateEnumID The ID
	 * @return The instance
	 */
	private static ESEAgentReportingStateEnumeration getInstanceFromID(int agentReportingStateEnumID) 
	{
		switch (agentReportingStateEnumID) 
		{
			case(kDoesNotExistStateID):
				return kDoesNotExistState;
			case(kDisconnectedStateID):
				return kDisconnectedState;
			case(kConnectingStateID):
				return kConnectingState;
			case(kConnectedStateID):
				return kConnectedState;
			default:
				// An ID outside 20 to 23 fails the assertion, and the method then returns null.
				Assertion.wilyAssert(false);
				return null;
		}
	}  
	
	/**
	 * Object replacement from null to a static instance
	 * 
	 * @return An object that will be returned by serialization
	 */
	@Override
	public Object readResolve()
		throws ObjectStreamException 
	{
		// Returns the shared constant for the deserialized ID, so == comparisons against
		// kConnectedState and the others still hold after a round trip.
		return getInstanceFromID(getID());
	}
}
