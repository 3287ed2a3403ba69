package com.dorratra.introscope.spec.server.descriptor;

import com.dorratra.introscope.spec.metric.BadlyFormedNameException;

/**
 * Factory for module-owned descriptors. The wrapping methods take objectToWrap as Object, so each
 * implementation decides which wrapped types it accepts and what it does with the rest.
 */
public interface IBundledDescriptorFactory<D extends IBundledDescriptor> extends IDescriptorFactory<D> {
    
    /**
     * Creates an instance of a descriptor given a boostrap
     * @param descriptor the boostrap descriptor to instantiate from
     * @return the created instance.
     * @throws ESEDescriptorException if the descriptor is not valid
     * @throws BadlyFormedNameException if the name is invalid for some reason.
     */
    public D createDescriptor(ESEBootstrapDescriptor descriptor) throws ESEDescriptorException, BadlyFormedNameException;
    
	
    /** Create an instance of a descriptor from a bootstrap and a wrapped object */
    public D createWrappingDescriptor(ESEBootstrapDescriptor descriptor, Object objectToWrap) throws ESEDescriptorException, BadlyFormedNameException;
	
    /** Create an instance of a descriptor from a descriptor to clone and a wrapped object */
    public D createWrappingDescriptor(ESEBootstrapDescriptor descriptor, D descriptorToClone, Object objectToWrap, boolean setInitiallyActiveFromClone) throws ESEDescriptorException, BadlyFormedNameException;
	
}
