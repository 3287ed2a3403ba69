/*
 * Declares a domain-aware construct that also reports the ID of the module owning it, as
 * BundledTrackedConstruct implements.
 */
package com.dorratra.introscope.spec.server.beans;

import com.dorratra.introscope.spec.server.descriptor.IDescriptor;
import com.dorratra.introscope.spec.server.id.AESEConstructID;
import com.dorratra.introscope.spec.server.id.ESEModuleID;

public interface IBundledConstruct<I extends AESEConstructID, D extends IDescriptor> extends IDomainAwareConstruct<I, D>{
	public ESEModuleID getOwningModuleID();
}
