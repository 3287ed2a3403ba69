/*
 * Records the descriptor and server construct ID of a created construct, answering its name and
 * initial activation straight from the descriptor.
 */
package com.dorratra.introscope.console.thornhill.manager;

import com.dorratra.introscope.spec.server.descriptor.AESEDescriptor;
import com.dorratra.introscope.spec.server.id.AESEConstructID;

/**
 *	ConstructCreationInfo class doc
 */
public class ConstructCreationInfo {

	private AESEDescriptor fDescriptor;
	private AESEConstructID fConstructID;

	public ConstructCreationInfo(AESEDescriptor descriptor,AESEConstructID rServerConstruct) {
		fDescriptor = descriptor;
		fConstructID = rServerConstruct;
	}

	public AESEDescriptor getDescriptor() {
		return fDescriptor;
	}

	public AESEConstructID getConstructID() {
		return fConstructID;
	}

	public String getName() {
		return fDescriptor.getName();
	}

	public boolean getInitiallyActive() {
		// Read from the descriptor's individual activation flag on each call rather than stored in
		// this object.
		return fDescriptor.isIndividuallyActive();
	}
}/* ConstructCreationInfo */
