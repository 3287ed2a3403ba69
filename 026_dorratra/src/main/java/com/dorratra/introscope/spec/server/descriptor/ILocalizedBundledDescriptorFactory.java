package com.dorratra.introscope.spec.server.descriptor;

import com.dorratra.introscope.spec.metric.BadlyFormedNameException;
import com.dorratra.introscope.util.LocalizedStringMap;

/**
 * Adds renaming by a LocalizedStringMap, next to the String rename inherited from
 * IDescriptorFactory.
 */
public interface ILocalizedBundledDescriptorFactory<D extends IBundledDescriptor> extends IBundledDescriptorFactory<D> {
	
	/**
	 * Generates a new descriptor clone with new name
	 * @param newName the new name
	 * @param descriptorToClone descriptor to clone
	 * @return a new descriptor
	 * @throws BadlyFormedNameException 
	 */
	public D getRenamedDescriptor(LocalizedStringMap newName, D descriptorToClone) throws BadlyFormedNameException;
	
}
