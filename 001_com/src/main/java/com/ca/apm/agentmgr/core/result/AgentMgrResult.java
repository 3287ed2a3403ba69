package com.ca.apm.agentmgr.core.result;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * An API-level result object for all Agent Manager API calls.  <p>
 */
public class AgentMgrResult implements Cloneable,Externalizable {
	/**
	 * Changing this value stops streams written with 9L from being read back.
	 */
	private static final long serialVersionUID = 9L;	
	/**
	 * Undefined value.
	 */
	public static final int kUndefinedStatus = -1;
	
	/**
	 * Normal status code.  There was no error encountered during operation.
	 */
	public static final int kNormalStatus = 0;
	
	/**
	 * Used to return null status.
	 */
	public static final int kNullStatus = 1;

	/**
	 * Generic error that does not directly reflect particular operation failure. See CauseVerbose description field inside
	 * the result object.
	 */
	public static final int kGenericErrorStatus = 100;
	
	/**
	 * Connection Exception error has occurred. The network error is likely.
	 */
	public static final int kConnectionExceptionErrorStatus = 101;
	
	/**
	 * Property Change operation on some instrumentation property has failed.
	 */
	public static final int kPropertyChangeFailed = 102;
	
	/**
	 * Sought for property has not been found.
	 */
	public static final int kPropertyNotFound = 107;
	
	/**
	 * The property name is invalid. See CauseVerbose description field inside the result object 
	 * for more details.
	 */
	public static final int kInvalidPropertyName = 108;
	
	/**
	 * Attempted operation on the Agent that is not connected.
	 */
	public static final int kAgentNotConnected = 109;
	
	/**
	 * Indicates that the service is available to receive requests from agents.
	 */
	public static final int kServiceAvailable = 111;
	
	/**
	 * Indicates that the service is disabled on the agent.
	 */
	public static final int kServiceDisabled = 112;
	
	/**
	 * An invalid argument has been passed in the code.
	 */
	public static final int kInvalidArgument = 114;
	
	/**
	 * The agent is busy doing another operation
	 */
	public static final int kAgentBusy = 115;
	
	/**
	 * EM API User does not have appropriate authorization.
	 */
	public static final int kNotAuthorized = 116;
	
	/**
	 * Usual success message status of some property set operation.
	 */
	public static final int kPropertyChangeSuccess = 90;
		
	private int fStatus;
	private String fAgentName;
	private String fCauseVerbose;
	private int fResultType;
	
	/**
	 * Constructs a new result object with agent (host), status and
	 * result type.
	 * 
	 * @param aAgentName the name of the agent
     * @param aStatus the status code.  An error code if an error occurred and kNormalStatus otherwise.
     * @param aResultType the result type ordinal.
     */
	public AgentMgrResult(String aAgentName, int aStatus, int aResultType)
	{
		fAgentName = aAgentName;
		fStatus = aStatus;
		fResultType = aResultType;		
	}
	
	// make serialization work
	public AgentMgrResult() {
	}
	
	/**
	 * Duplicate the necessary information to a new result object.
	 * <p>
	 * @param aResult the result to duplicate.
	 */		
	public AgentMgrResult(AgentMgrResult aResult) {
		// fCauseVerbose is not copied, so a copy, including one made by clone(), has a null cause.
		this.fAgentName = aResult.fAgentName;
		this.fStatus = aResult.fStatus;	
		this.fResultType = aResult.fResultType;
	}
	
	/**
	 * Retrieves the name of the agent involved.
	 * @return the name.
	 */
	public String getAgentName() {
		return fAgentName;
	}
	
	/**
	 * Set method for the agent name.
	 * 
	 * @param aAgentName a <code>String</code> value
	 */
	public void setAgentName(String aAgentName) {
		fAgentName = aAgentName;
	}

	/**
     * Retrieves the operation status.
     * @return the status.
     */
	public int getStatus() {
		return fStatus;
	}
		
    /**
     * Read follows.
     * 
     * @param aIn the ObjectInput
     * 
     * @throws IOException if an I/O error occurs while reading stream header 
     * @throws ClassNotFoundException if Class of a serialized object cannot be found
     */
	@Override
	public void readExternal(ObjectInput aIn) throws IOException,
			ClassNotFoundException {
		// Reads must match writeExternal's order and types: int, string, string, int.
		fStatus = aIn.readInt();
		fAgentName = (String)aIn.readObject();
		fCauseVerbose = (String)aIn.readObject();
		fResultType = aIn.readInt();
	}
	
	/**
     * Write follows.
     * 
     * @param aOut the ObjectOutput 
     * @throws IOException if I/O errors occur while writing to the underlying stream
	 */
	@Override
	public void writeExternal(ObjectOutput aOut) throws IOException {
		aOut.writeInt(fStatus);
		aOut.writeObject(fAgentName);
		aOut.writeObject(fCauseVerbose);
		aOut.writeInt(fResultType);
	}

	/**
     * Obtains the detailed status information.
     * @return the detailed status.
     */	
	public String getErrorStatus() {
		// A null cause is rendered as "null".
		return "Agent Name: " + fAgentName + "; Status: " + fStatus + ", is Error " + isError() + "; " + fCauseVerbose;
	}
	
	/**
     * Indicates whether this result represents an error.
     * @return true if there was an error.
     */
	public boolean isError() {		
		// Only codes 0 to 99 are non-errors, which includes kNullStatus (1) and
		// kPropertyChangeSuccess (90). kUndefinedStatus (-1) and every code from 100 up count as
		// errors.
		if ((fStatus >= kNormalStatus) && (fStatus < kGenericErrorStatus)) {
			return false;
		}
		else {
			return true;
		}
	}
		
	@Override
	public Object clone() {
		// This builds the copy with the copy constructor rather than super.clone().
		return new AgentMgrResult(this);
	}

	/**
	 * Returns this so it can be chained after construction.
	 */
	public AgentMgrResult setVerboseCause(String aCauseVerbose)
	{
		fCauseVerbose = aCauseVerbose;
		return this;
	}

	public void setResultType(int aResultType) {
		fResultType = aResultType;
	}

	public int getResultType() {
		return fResultType;
	}

	public void setStatus(int aStatus) {
		this.fStatus = aStatus;
	}
	
	public String getCauseVerbose() {
		return fCauseVerbose;
	}	
}
