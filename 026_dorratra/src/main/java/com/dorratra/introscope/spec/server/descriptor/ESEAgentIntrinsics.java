/*
 * Holds a snapshot of an agent's identity, address, reporting state, unmount and disconnect
 * permissions, shutoff and transaction-tracing support, and a dynamic-instrumentation bit mask.
 * There are no setters: each change is made by a copy constructor that takes one or a few fields
 * from its arguments and the rest from an existing instance, so callers replace the whole object.
 * The boolean queries derive connection and data-supply status from the reporting state and
 * shutoff flag, and separate methods test single bits of the instrumentation mask. writeExternal
 * and readExternal move every field through Java externalization in one fixed order.
 */
package com.dorratra.introscope.spec.server.descriptor;

import com.dorratra.introscope.spec.metric.AgentName;
import com.dorratra.introscope.spec.server.id.ESEAgentID;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * A structure referring to the intrinsic properties of an Agent.
 */
public final class ESEAgentIntrinsics extends AESEUniqueExternalizableObject {


	/**
	 * Must match between the writer and the reader of a stream; change it together with any change
	 * to the field order in writeExternal and readExternal.
	 */
	private static final long serialVersionUID = 96603809337251192L;

	/**
	 * Shared zero-length array for callers that need an empty ESEAgentIntrinsics[] without
	 * allocating a new one each time.
	 */
	static public final ESEAgentIntrinsics kEmptyESEAgentIntrinsicsArray[] = new ESEAgentIntrinsics[0];

	/**
	 * A unique ID for an Agent 
	 */
	private ESEAgentID fAgentID;

	private AgentName fAgentName;

	private java.lang.String fIPAddress;

	private ESEAgentReportingStateEnumeration fReportingState;

	private boolean fOKToUnmount;

	private boolean fOKToAutomaticallyUnmount;

	private boolean fSupportsShutoff;

	private boolean fShutoff;

	private boolean fSupportsTransactionTracing;

	/**
	 * The array reference is stored as given and passed along by every copy constructor, so
	 * instances built from one another share the same array object.
	 */
	private int[] fSupportedTransactionTracingFilterTypes;

	private boolean fOKToDisconnect;

	private java.lang.String fSocketType;

	/**
	 * Bit mask read by the is/has methods below: 1 instrumentable, 2 export, 4 remove, 8
	 * temporary, 0x10 group-level non-permanent, 0x80 limited operations, 0x100 busy. It starts at
	 * 0 in the full constructor and is otherwise copied, or replaced through the int constructor.
	 */
	private int fDynamicInstrumentationFlags;
	
	/**
	 * Full constructor for a newly reported agent; the instrumentation flags always start at 0
	 * here, so every flag query returns false until a copy is made with the int constructor.
	 */
	public ESEAgentIntrinsics(
		ESEAgentID agentID,
		AgentName agentName,
		java.lang.String ipAddress,
		ESEAgentReportingStateEnumeration reportingState,
		boolean OKToUnmount,
		boolean OKToAutomaticallyUnmount,
		boolean supportsShutoff,
		boolean shutoff,
		boolean supportsTransactionTracing,
		int[] supportedTransactionTracingFilterTypes,
		boolean OKToDisconnect,
		java.lang.String socketType) {
		
		fAgentID = agentID;
		fAgentName = agentName;
		fIPAddress = ipAddress;
		fReportingState = reportingState;
		fOKToUnmount = OKToUnmount;
		fOKToAutomaticallyUnmount = OKToAutomaticallyUnmount;
		fSupportsShutoff = supportsShutoff;
		fShutoff = shutoff;
		fSupportsTransactionTracing = supportsTransactionTracing;
		fSupportedTransactionTracingFilterTypes = supportedTransactionTracingFilterTypes;
		fOKToDisconnect =  OKToDisconnect;
		fSocketType = socketType;
		fDynamicInstrumentationFlags = 0;
	}
	
	/**
	 * Refreshes an agent's connection properties while keeping its agent ID, name, shutoff state
	 * and instrumentation flags from toClone; unlike the full constructor, shutoff is not an
	 * argument here.
	 */
	public ESEAgentIntrinsics(
			ESEAgentIntrinsics toClone,
			java.lang.String ipAddress,
			ESEAgentReportingStateEnumeration reportingState,
			boolean OKToUnmount,
			boolean OKToAutomaticallyUnmount,
			boolean supportsShutoff,
			boolean supportsTransactionTracing,
			int[] supportedTransactionTracingFilterTypes,
			boolean OKToDisconnect,
			java.lang.String socketType) {
			
			fAgentID = toClone.fAgentID;
			fAgentName = toClone.fAgentName;
			fIPAddress = ipAddress;
			fReportingState = reportingState;
			fOKToUnmount = OKToUnmount;
			fOKToAutomaticallyUnmount = OKToAutomaticallyUnmount;
			fSupportsShutoff = supportsShutoff;
			fShutoff = toClone.fShutoff;
			fSupportsTransactionTracing = supportsTransactionTracing;
			fSupportedTransactionTracingFilterTypes = supportedTransactionTracingFilterTypes;
			fOKToDisconnect =  OKToDisconnect;
			fSocketType = socketType;
			fDynamicInstrumentationFlags = toClone.fDynamicInstrumentationFlags;
		}

	/**
	 * Copy with only the agent name replaced.
	 */
	public ESEAgentIntrinsics(ESEAgentIntrinsics toClone, AgentName process) {
		fAgentID = toClone.fAgentID;
		fAgentName = process;
		fIPAddress = toClone.fIPAddress;
		fReportingState = toClone.fReportingState;
		fOKToUnmount = toClone.fOKToUnmount;
		fOKToAutomaticallyUnmount = toClone.fOKToAutomaticallyUnmount;
		fSupportsShutoff = toClone.fSupportsShutoff;
		fShutoff = toClone.fShutoff;
		fSupportsTransactionTracing = toClone.fSupportsTransactionTracing;
		fSupportedTransactionTracingFilterTypes = toClone.fSupportedTransactionTracingFilterTypes;
		fOKToDisconnect =  toClone.fOKToDisconnect;
		fSocketType = toClone.fSocketType;
		fDynamicInstrumentationFlags = toClone.fDynamicInstrumentationFlags;
	}

	/**
	 * Copies the given intrinsics with a new reporting state; a disconnected agent
	 * does not support transaction tracing.
	 */
	public ESEAgentIntrinsics(ESEAgentIntrinsics toClone, ESEAgentReportingStateEnumeration reportingState) {
		fAgentID = toClone.fAgentID;
		fAgentName = toClone.fAgentName;
		fIPAddress = toClone.fIPAddress;
		fReportingState = reportingState;
		fOKToUnmount = toClone.fOKToUnmount;
		fOKToAutomaticallyUnmount = toClone.fOKToAutomaticallyUnmount;
		fSupportsShutoff = toClone.fSupportsShutoff;
		fShutoff = toClone.fShutoff;
		// Identity comparison works because ESEAgentReportingStateEnumeration.readResolve swaps
		// deserialized states for the shared constants; any other state keeps the cloned tracing
		// support.
		if (reportingState == ESEAgentReportingStateEnumeration.kDisconnectedState) {
			fSupportsTransactionTracing = false;
		} else {
			fSupportsTransactionTracing = toClone.fSupportsTransactionTracing;
		}
		fSupportedTransactionTracingFilterTypes = toClone.fSupportedTransactionTracingFilterTypes;
		fOKToDisconnect = toClone.fOKToDisconnect;
		fSocketType = toClone.fSocketType;
		fDynamicInstrumentationFlags = toClone.fDynamicInstrumentationFlags;
	}

	/**
	 * Copy with both the agent ID and the name replaced; the single-ID overload below keeps the
	 * name.
	 */
	public ESEAgentIntrinsics(ESEAgentIntrinsics toClone, ESEAgentID agentID, AgentName name) {
		fAgentID = agentID;
		fAgentName = name;
		fIPAddress = toClone.fIPAddress;
		fReportingState = toClone.fReportingState;
		fOKToUnmount = toClone.fOKToUnmount;
		fOKToAutomaticallyUnmount = toClone.fOKToAutomaticallyUnmount;
		fSupportsShutoff = toClone.fSupportsShutoff;
		fShutoff = toClone.fShutoff;
		fSupportsTransactionTracing = toClone.fSupportsTransactionTracing;
		fSupportedTransactionTracingFilterTypes = toClone.fSupportedTransactionTracingFilterTypes;
		fOKToDisconnect = toClone.fOKToDisconnect;
		fSocketType = toClone.fSocketType;
		fDynamicInstrumentationFlags = toClone.fDynamicInstrumentationFlags;
	}

	public ESEAgentIntrinsics(ESEAgentIntrinsics toClone, ESEAgentID agentID) {
		fAgentID = agentID;
		fAgentName = toClone.fAgentName;
		fIPAddress = toClone.fIPAddress;
		fReportingState = toClone.fReportingState;
		fOKToUnmount = toClone.fOKToUnmount;
		fOKToAutomaticallyUnmount = toClone.fOKToAutomaticallyUnmount;
		fSupportsShutoff = toClone.fSupportsShutoff;
		fShutoff = toClone.fShutoff;
		fSupportsTransactionTracing = toClone.fSupportsTransactionTracing;
		fSupportedTransactionTracingFilterTypes = toClone.fSupportedTransactionTracingFilterTypes;
		fOKToDisconnect = toClone.fOKToDisconnect;
		fSocketType = toClone.fSocketType;
		fDynamicInstrumentationFlags = toClone.fDynamicInstrumentationFlags;
	}

	/**
	 * Copy with only the shutoff flag changed, which isSupplyingData follows: a connected agent
	 * given true stops counting as supplying data.
	 */
	public ESEAgentIntrinsics(ESEAgentIntrinsics toClone, boolean shutoff) {
		fAgentID = toClone.fAgentID;
		fAgentName = toClone.fAgentName;
		fIPAddress = toClone.fIPAddress;
		fReportingState = toClone.fReportingState;
		fOKToUnmount = toClone.fOKToUnmount;
		fOKToAutomaticallyUnmount = toClone.fOKToAutomaticallyUnmount;
		fSupportsShutoff = toClone.fSupportsShutoff;
		fShutoff = shutoff;
		fSupportsTransactionTracing = toClone.fSupportsTransactionTracing;
		fSupportedTransactionTracingFilterTypes = toClone.fSupportedTransactionTracingFilterTypes;
		fOKToDisconnect = toClone.fOKToDisconnect;
		fSocketType = toClone.fSocketType;
		fDynamicInstrumentationFlags = toClone.fDynamicInstrumentationFlags;
	}

	/**
	 * Takes the IP address, reporting state and shutoff support from the arguments. Every other
	 * field is copied from toClone.
	 */
	public ESEAgentIntrinsics(
		ESEAgentIntrinsics toClone,
		java.lang.String ipAddress,
		ESEAgentReportingStateEnumeration reportingState,
		boolean supportsShutoff) {
		fAgentID = toClone.fAgentID;
		fAgentName = toClone.fAgentName;
		fIPAddress = ipAddress;
		fReportingState = reportingState;
		fOKToUnmount = toClone.fOKToUnmount;
		fOKToAutomaticallyUnmount = toClone.fOKToAutomaticallyUnmount;
		fSupportsShutoff = supportsShutoff;
		fShutoff = toClone.fShutoff;
		fSupportsTransactionTracing = toClone.fSupportsTransactionTracing;
		fSupportedTransactionTracingFilterTypes = toClone.fSupportedTransactionTracingFilterTypes;
		fOKToDisconnect = toClone.fOKToDisconnect;
		fSocketType = toClone.fSocketType;
		fDynamicInstrumentationFlags = toClone.fDynamicInstrumentationFlags;
	}

	/**
	 * Copy whose instrumentation mask is replaced wholesale by DIStatus rather than merged with
	 * the old bits, so pass the full mask wanted.
	 */
	public ESEAgentIntrinsics(ESEAgentIntrinsics toClone, int DIStatus) {
		fAgentID = toClone.fAgentID;
		fAgentName = toClone.fAgentName;
		fIPAddress = toClone.fIPAddress;
		fReportingState = toClone.fReportingState;
		fOKToUnmount = toClone.fOKToUnmount;
		fOKToAutomaticallyUnmount = toClone.fOKToAutomaticallyUnmount;
		fSupportsShutoff = toClone.fSupportsShutoff;
		fShutoff = toClone.fShutoff;
		fSupportsTransactionTracing = toClone.fSupportsTransactionTracing;
		fSupportedTransactionTracingFilterTypes = toClone.fSupportedTransactionTracingFilterTypes;
		fOKToDisconnect = toClone.fOKToDisconnect;
		fSocketType = toClone.fSocketType;
		fDynamicInstrumentationFlags = DIStatus;
	}

	/**
	 * Java externalization needs this public no-argument constructor; it creates the object this
	 * way and then readExternal fills every field, which holds its default until then.
	 */
	public ESEAgentIntrinsics() {
	}

	public ESEAgentID getAgentID() {
		return fAgentID;
	}

	public AgentName getAgentName() {
		return fAgentName;
	}

	public java.lang.String getIPAddress() {
		return fIPAddress;
	}

	public ESEAgentReportingStateEnumeration getReportingState() {
		return fReportingState;
	}

	/**
	 * Only kConnectedState counts; kConnectingState and kDisconnectedState both give false.
	 */
	public boolean isConnected() {
		if (fReportingState == ESEAgentReportingStateEnumeration.kConnectedState) {
			return true;
		}
		return false;
	}

	public boolean supportsShutoff() {
		return fSupportsShutoff;
	}

	public boolean isShutoff() {
		return fShutoff;
	}

	public boolean supportsTransactionTracing() {
		return fSupportsTransactionTracing;
	}

	public int[] getSupportedTransactionTracingFilterTypes() {
		return fSupportedTransactionTracingFilterTypes;
	}

	public java.lang.String getSocketType() {
		return fSocketType;
	}

	public boolean getOKToDisconnect() {
		return fOKToDisconnect;
	}

	public boolean getOKToUnmount() {
		return fOKToUnmount;
	}

	public boolean getOKToAutomaticallyUnmount() {
		return fOKToAutomaticallyUnmount;
	}

	/**
	 * True for every state except kDoesNotExistState, including the null state of an instance from
	 * the no-argument constructor that has not been read yet.
	 */
	public boolean exists() {
		if (fReportingState != ESEAgentReportingStateEnumeration.kDoesNotExistState) {
			return true;
		}
		return false;
	}

	/**
	 * Agent is connected and not shut off, so it is reporting data.
	 */
	public boolean isSupplyingData() {
		// A connecting agent is not supplying data even when it is not shut off, because
		// isConnected needs kConnectedState.
		if (isConnected() == true && isShutoff() == false) {
			return true;
		}
		return false;
	}
	
	public int getDynamicInstrumentationFlags() {
		return fDynamicInstrumentationFlags;
	}
	
	/**
	 * Each flag method tests one bit, so several can be true at once; for flags 0x109 (0x100 + 8 +
	 * 1) this method, hasTemporaryDynamicInstrumentation and isBusy are true and the rest are
	 * false.
	 */
	public boolean isDynamicInstrumentable() {
		boolean result = false;
		if ( (fDynamicInstrumentationFlags & 1) == 1) {
			result = true;
		}
		return result;
	}
	
	/**
	 * Tests bit 0x80 on its own, without regard to bit 1.
	 */
	public boolean isLimitedDIOperations() {
		boolean result = false;
		if ( (fDynamicInstrumentationFlags & 0x80) == 0x80) {
			result = true;
		}
		return result;
	}
	
	public boolean isBusy() {
		boolean result = false;
		if ( (fDynamicInstrumentationFlags & 0x100) == 0x100) {
			result = true;
		}
		return result;		
	}
	
	public boolean hasExportDynamicInstrumentation() {
		boolean result = false;
		if ( (fDynamicInstrumentationFlags & 2) == 2) {
			result = true;
		}
		return result;		
	}
	
	public boolean hasRemoveDynamicInstrumentation() {
		boolean result = false;
		if ( (fDynamicInstrumentationFlags & 4) ==  4) {
			result = true;
		}
		return result;		
	}
	
	/**
	 * Returns whether agent supports temporary dynamic instrumentation.
	 * (fDynamicInstrumentationFlags = 8)
	 * @return true, if agent supports temporary instrumentation
	 */
	public boolean hasTemporaryDynamicInstrumentation() {
		boolean result = false;
		if ( (fDynamicInstrumentationFlags & 8) == 8 ) {
			result = true;
		}
		return result;
	}
	
	/**
	 * Returns whether agent implements non-permanent instrumentation requests at group level.
	 * (fDynamicInstrumentationFlags = 16)
	 * @return true, if agent supports temporary instrumentation at group level.
	 */
	public boolean hasGroupInstrumentationLevelNonPermanentInstrumentation() {
		boolean result = false;
		if ( (fDynamicInstrumentationFlags & 0x10) == 0x10 ) {
			result = true;
		}
		return result;
	}


    public String toString() {
		
		// Builds a one-line debug form that starts with the agent name, renders the filter types
		// through intArrayToString and shows the instrumentation mask in decimal, so 0x109 prints
		// as 265.
		return getAgentName() + 
				" [state=" + getReportingState() + 
				", ipAddress=" + getIPAddress() + 
				", socketType=" + getSocketType() +
				", okToDisconnect=" + getOKToDisconnect() +
				", okToUnmount=" + getOKToUnmount() +
				", okToAutoUnmount=" + getOKToAutomaticallyUnmount() +
				", supportsShutoff=" + supportsShutoff() +
				", shutoff=" + isShutoff() +
				", supportsTransactionTracing=" + supportsTransactionTracing() +
				", supportedTransactionTracingFilterTypes=" + intArrayToString(getSupportedTransactionTracingFilterTypes()) +
				", dynamicInstrumentationFlags=" + getDynamicInstrumentationFlags() +
				"]";
		
	}
    
    /**
     * Renders the array as comma-separated values in parentheses, so {1, 3} gives "(1,3)" and an
     * empty array gives "()"; no comma follows the last element.
     */
    private String intArrayToString(int[] array) {
    	StringBuffer buffer = new StringBuffer();
    	buffer.append('(');
    	for (int i = 0; i < array.length; i++) {
			buffer.append(array[i]);
			if (i < array.length -1)
				buffer.append(',');
		}
    	buffer.append(')');
    	return buffer.toString();
    }
	
    /**
     * Writes the six object fields first, then six booleans, then the int mask; readExternal must
     * read in exactly this order, and a new field has to go in at the same position in both
     * methods.
     */
    public void writeExternal(ObjectOutput out) throws IOException {
    	out.writeObject(fAgentID);
    	out.writeObject(fAgentName);
    	out.writeObject(fIPAddress);
    	out.writeObject(fReportingState);
    	out.writeObject(fSupportedTransactionTracingFilterTypes);
    	out.writeObject(fSocketType);
    	out.writeBoolean(fOKToUnmount);
    	out.writeBoolean(fOKToAutomaticallyUnmount);
    	out.writeBoolean(fSupportsShutoff);
    	out.writeBoolean(fShutoff);
    	out.writeBoolean(fSupportsTransactionTracing);
    	out.writeBoolean(fOKToDisconnect);
    	out.writeInt(fDynamicInstrumentationFlags);
    }
    
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
    	fAgentID = (ESEAgentID) in.readObject();
    	fAgentName = (AgentName) in.readObject();
    	fIPAddress = (String) in.readObject();
    	// The state comes back through ObjectInput, so its readResolve replaces it with the shared
    	// constant and the == comparisons in this class keep working.
    	fReportingState = (ESEAgentReportingStateEnumeration) in.readObject();
    	fSupportedTransactionTracingFilterTypes = (int[]) in.readObject();
    	fSocketType = (String) in.readObject();
    	fOKToUnmount = in.readBoolean();
    	fOKToAutomaticallyUnmount = in.readBoolean();
    	fSupportsShutoff = in.readBoolean();
    	fShutoff = in.readBoolean();
    	fSupportsTransactionTracing = in.readBoolean();
    	fOKToDisconnect = in.readBoolean();
    	fDynamicInstrumentationFlags = in.readInt();
    }
	
}
