/*
 * Defines the four agent reporting states as shared constants keyed by the integer IDs 20 to 23,
 * and maps an ID back to its display name or to its constant. readResolve relies on
 * getInstanceFromID so that each state read from a stream resolves to the same object as its
 * constant, which lets callers compare states with ==.
 */
package com.dorratra.introscope.spec.server.descriptor;

import com.dorratra.isengard.data.IIsengardReadResolve;
import com.dorratra.wilyassert.Assertion;

import java.io.ObjectStreamException;

public final class ESEAgentReportingStateEnumeration extends AESEReportingStateEnumeration implements IIsengardReadResolve {

	private static final long serialVersionUID = -6391167149605848147L;
	
	private static final int kDoesNotExistStateID = 20;
	private static final int kDisconnectedStateID = 21;
	private static final int kConnectingStateID = 22;
	private static final int kConnectedStateID = 23;
	
	private static final String kDoesNotExistStateName = "DoesNotExist"; //$NON-NLS-1$
	private static final String kDisconnectedStateName = "Disconnected"; //$NON-NLS-1$
	private static final String kConnectingStateName = "Connecting"; //$NON-NLS-1$
	private static final String kConnectedStateName = "Connected"; //$NON-NLS-1$

	public static final ESEAgentReportingStateEnumeration kDoesNotExistState = new ESEAgentReportingStateEnumeration(kDoesNotExistStateID);
	public static final ESEAgentReportingStateEnumeration kDisconnectedState = new ESEAgentReportingStateEnumeration(kDisconnectedStateID);
	public static final ESEAgentReportingStateEnumeration kConnectingState = new ESEAgentReportingStateEnumeration(kConnectingStateID);
	public static final ESEAgentReportingStateEnumeration kConnectedState = new ESEAgentReportingStateEnumeration(kConnectedStateID);

	private ESEAgentReportingStateEnumeration(int id) {
		super(id);
	}

	public ESEAgentReportingStateEnumeration() {
		super();
	}

	/**
	 * An ID outside 20 to 23 has no name and gives null rather than throwing.
	 */
	public String toString() {
		switch (getID()) {
			case kDoesNotExistStateID : {
                return kDoesNotExistStateName;
            }
			case kDisconnectedStateID : {
                return kDisconnectedStateName;
            }
			case kConnectingStateID : {
                return kConnectingStateName;
            }
			case kConnectedStateID : {
                return kConnectedStateName;
            }
			default : {
                return null;
            }
		}
	}
	
	/**
	 * An unknown ID trips the assertion, and if that returns, the result is null, so an
	 * unrecognized state from a stream ends up as a null reporting state.
	 */
	private static ESEAgentReportingStateEnumeration getInstanceFromID(int ID) {
		switch (ID) {
			case kDoesNotExistStateID : {
                return kDoesNotExistState;
            }
			case kDisconnectedStateID : {
                return kDisconnectedState;
            }
			case kConnectingStateID : {
                return kConnectingState;
            }
			case kConnectedStateID : {
                return kConnectedState;
            }
			default : {
                Assertion.wilyAssert(false);
                return null;
            }
		}
	}
	
	/**
	 * A stream holding ID 21, for example, resolves to kDisconnectedState itself rather than a
	 * copy, so ESEAgentIntrinsics can test it with ==.
	 */
	public Object readResolve() throws ObjectStreamException {
		return getInstanceFromID(getID());
	}
	
}
