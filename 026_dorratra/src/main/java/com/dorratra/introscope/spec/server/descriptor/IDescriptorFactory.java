package com.dorratra.introscope.spec.server.descriptor;

import com.dorratra.introscope.spec.metric.BadlyFormedNameException;

public interface IDescriptorFactory<D extends IDescriptor > {
	
	/**
	 * Exact one-to-one copy; unlike the bootstrap overload below it declares no checked exception.
	 */
	public D cloneDescriptor(D descriptorToClone);
	
	/**
	 * Generates a new descriptor clone with new name
	 * @param newName the new name
	 * @param descriptorToClone descriptor to clone
	 * @return a new descriptor
	 * @throws BadlyFormedNameException if the descriptor name could not be parsed within the module descriptor naming convention.
	 */
	public D getRenamedDescriptor(String newName, D descriptorToClone) throws BadlyFormedNameException;
	
	/** Clone with bootstrapping of the descriptorToClone, rather than a 1-1 exact reinstantiation
	 *  @param descriptor
	 *  @param descriptorToClone
	 *  @return the clone
	 *  @throws ESEDescriptorException
	 */
	public D cloneDescriptor(ESEBootstrapDescriptor descriptor, D descriptorToClone) throws ESEDescriptorException;
	
}
