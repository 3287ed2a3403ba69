package com.dorratra.introscope.spec.server.descriptor;

import com.dorratra.introscope.spec.server.id.ESEModuleID;

/**
 * A descriptor owned by a module; D is the implementing type, so clones come back with that type.
 */
public interface IBundledDescriptor<D extends IBundledDescriptor> extends IDescriptor<D> {
	
	/**
	 * Allows the caller to access the moduleID of this Descriptor
	 * 
	 * @return  the ESEModuleID of this descriptor
	 */
	public ESEModuleID getModuleID();
	
	/**
	 * Create another element of this descriptor, owned by the given module.
	 * 
	 * @param owningModuleID the module owning the clone
	 * @return the clone
	 */
	public D generateSafeClone(ESEModuleID owningModuleID);
	
}
