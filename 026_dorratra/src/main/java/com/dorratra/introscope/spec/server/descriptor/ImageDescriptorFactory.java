/*
 * Builds ESEImageDescriptor instances for the bundled-descriptor machinery, turning each request
 * into a direct constructor call: copies, renames with a string or localized name, and creation
 * from a bootstrap descriptor.
 */
package com.dorratra.introscope.spec.server.descriptor;

import com.dorratra.introscope.spec.metric.BadlyFormedNameException;
import com.dorratra.introscope.util.LocalizedStringMap;

class ImageDescriptorFactory extends ABundledDescriptorFactory<ESEImageDescriptor>{

	@Override
	public ESEImageDescriptor cloneDescriptor(
			ESEBootstrapDescriptor boostrapDescriptor,
			ESEImageDescriptor descriptorToClone) throws ESEDescriptorException {
		// The descriptor to clone is ignored; the result is built from the bootstrap descriptor
		// alone, exactly as createDescriptor does.
		return new ESEImageDescriptor(boostrapDescriptor);
	}

	@Override
	public ESEImageDescriptor cloneDescriptor(
			ESEImageDescriptor originalDescriptor) {
		return new ESEImageDescriptor(originalDescriptor);
	}

	@Override
	public ESEImageDescriptor getRenamedDescriptor(LocalizedStringMap newName,
			ESEImageDescriptor originalDescriptor)
			throws BadlyFormedNameException {
		return new ESEImageDescriptor(newName, originalDescriptor);
	}

	@Override
	public ESEImageDescriptor getRenamedDescriptor(String newName,
			ESEImageDescriptor originalDescriptor)
			throws BadlyFormedNameException {
		return new ESEImageDescriptor(newName, originalDescriptor);
	}

	@Override
	public ESEImageDescriptor createDescriptor(
			ESEBootstrapDescriptor bootstrapDescriptor)
			throws ESEDescriptorException {
		return new ESEImageDescriptor(bootstrapDescriptor);
	}
   
}
