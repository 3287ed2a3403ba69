/*
 * Declares what every tracked construct exposes: its typed ID, its descriptor, its name, and
 * whether it is editable and effectively active.
 */
package com.dorratra.introscope.spec.server.beans;

import com.dorratra.introscope.spec.server.descriptor.IDescriptor;
import com.dorratra.introscope.spec.server.id.AESEConstructID;

/**
 * Information about a 'construct' tracked by the Enterprise Server.
 *
 *
 */
public interface IConstruct <I extends AESEConstructID, D extends IDescriptor> {

    public I getConstructID();
	
    /**
     * Returns the base IDescriptor rather than type parameter D, so callers must cast to reach
     * descriptor-specific methods.
     */
    public IDescriptor getESEDescriptor();
    
	public String getName();
	
	public boolean isEditable();
	
	public boolean isEffectivelyActive();
}
