/*
 * Pairs a bundled descriptor with its server construct ID, adding typed access to that descriptor
 * and its module ID on top of ConstructCreationInfo.
 */
package com.dorratra.introscope.console.thornhill.manager;

import com.dorratra.introscope.spec.server.descriptor.AESEBundledDescriptor;
import com.dorratra.introscope.spec.server.id.AESEConstructID;
import com.dorratra.introscope.spec.server.id.ESEModuleID;

/**
 *	BundledConstructCreationInfo class doc
 */
public class BundledConstructCreationInfo extends ConstructCreationInfo {

	public BundledConstructCreationInfo( AESEBundledDescriptor descriptor, AESEConstructID rServerConstruct ) {
		super( descriptor, rServerConstruct );
	}

	public AESEBundledDescriptor getBundledDescriptor() {
		// The only constructor takes an AESEBundledDescriptor, so this downcast holds for every
		// stored descriptor.
		return (AESEBundledDescriptor) getDescriptor();
	}

	public ESEModuleID getModuleID() {
		return getBundledDescriptor().getModuleID();
	}
}/* BundledConstructCreationInfo */
