/*
 * Builds ESEMetricGroupingDescriptor instances, mapping each clone, rename and create request
 * straight onto the matching descriptor constructor. It also accepts localized names for renaming,
 * and supports wrapping only for OldMetricSpecifier objects; every other wrapping request ends in
 * UnimplementedException.
 */
package com.dorratra.introscope.spec.server.descriptor;

import com.dorratra.introscope.spec.metric.BadlyFormedNameException;
import com.dorratra.introscope.spec.server.OldMetricSpecifier;
import com.dorratra.introscope.util.LocalizedStringMap;
import com.dorratra.wilyassert.UnimplementedException;

class MetricGroupingDescriptorFactory implements ILocalizedBundledDescriptorFactory<ESEMetricGroupingDescriptor>{

	@Override
	public ESEMetricGroupingDescriptor cloneDescriptor(
			ESEBootstrapDescriptor boostrapDescriptor,
			ESEMetricGroupingDescriptor descriptorToClone) throws ESEDescriptorException {
		// Unlike the single-argument clone, this one rebuilds the copy from the bootstrap
		// descriptor together with the source descriptor.
		return new ESEMetricGroupingDescriptor(boostrapDescriptor, descriptorToClone);
	}

	@Override
	public ESEMetricGroupingDescriptor cloneDescriptor(
			ESEMetricGroupingDescriptor originalDescriptor) {
		return new ESEMetricGroupingDescriptor(originalDescriptor);
	}

	@Override
	public ESEMetricGroupingDescriptor getRenamedDescriptor(LocalizedStringMap newName,
			ESEMetricGroupingDescriptor originalDescriptor)
			throws BadlyFormedNameException {
		return new ESEMetricGroupingDescriptor(newName, originalDescriptor);
	}

	@Override
	public ESEMetricGroupingDescriptor getRenamedDescriptor(String newName,
			ESEMetricGroupingDescriptor originalDescriptor)
			throws BadlyFormedNameException {
		return new ESEMetricGroupingDescriptor(newName, originalDescriptor);
	}

	@Override
	public ESEMetricGroupingDescriptor createDescriptor(
			ESEBootstrapDescriptor bootstrapDescriptor)
			throws ESEDescriptorException, BadlyFormedNameException {
		return new ESEMetricGroupingDescriptor(bootstrapDescriptor);
	}

	@Override
	public ESEMetricGroupingDescriptor createWrappingDescriptor(
			ESEBootstrapDescriptor bootstrapDescriptor, Object objectToWrap)
			throws ESEDescriptorException, BadlyFormedNameException {
		// Only an OldMetricSpecifier can be wrapped; any other object type, and null, falls
		// through to UnimplementedException.
		if (objectToWrap instanceof OldMetricSpecifier) {
			return new ESEMetricGroupingDescriptor(bootstrapDescriptor,
					(OldMetricSpecifier) objectToWrap);
		}
		throw new UnimplementedException();
	}

	@Override
	public ESEMetricGroupingDescriptor createWrappingDescriptor(
			ESEBootstrapDescriptor bootstrapDescriptor,
			ESEMetricGroupingDescriptor descriptorToClone, Object objectToWrap,
			boolean setInitiallyActiveFromClone) throws ESEDescriptorException,
			BadlyFormedNameException {
		// Clone-and-wrap is not supported for metric groupings, so this overload throws
		// UnimplementedException whatever its arguments.
		throw new UnimplementedException();
	}
   
}
