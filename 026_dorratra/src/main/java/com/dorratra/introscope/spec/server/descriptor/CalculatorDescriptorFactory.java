/*
 * Creates calculator descriptors by handing each factory request straight to the matching
 * ESECalculatorDescriptor constructor, so the rules for cloning, renaming and building from a
 * bootstrap descriptor all live in that class.
 */
package com.dorratra.introscope.spec.server.descriptor;

import com.dorratra.introscope.spec.metric.BadlyFormedNameException;
import com.dorratra.introscope.spec.server.id.ESEMetricGroupingID;
import com.dorratra.introscope.util.LocalizedStringMap;
import com.dorratra.wilyassert.UnimplementedException;

class CalculatorDescriptorFactory implements ILocalizedBundledDescriptorFactory<ESECalculatorDescriptor> {
	
	/**
	 * Clones against a bootstrap descriptor and may throw ESEDescriptorException; the
	 * single-argument overload below copies without one and declares no checked exception.
	 */
	public ESECalculatorDescriptor cloneDescriptor(ESEBootstrapDescriptor boostrapDescriptor,
					ESECalculatorDescriptor descriptorToClone) throws ESEDescriptorException {
		return new ESECalculatorDescriptor(boostrapDescriptor,descriptorToClone);
	}
	
	public ESECalculatorDescriptor cloneDescriptor(ESECalculatorDescriptor originalDescriptor) {
		return new ESECalculatorDescriptor(originalDescriptor);
	}
	
	/**
	 * Renames using a LocalizedStringMap; the String overload at the end does the same with a
	 * plain name, and both may throw BadlyFormedNameException.
	 */
	public ESECalculatorDescriptor getRenamedDescriptor(LocalizedStringMap newName, ESECalculatorDescriptor originalDescriptor) throws BadlyFormedNameException {
		return new ESECalculatorDescriptor(newName,originalDescriptor);
	}
	
	public ESECalculatorDescriptor createDescriptor( ESEBootstrapDescriptor bootstrapDescriptor ) throws ESEDescriptorException {
		return new ESECalculatorDescriptor(bootstrapDescriptor);
	}
	
	public ESECalculatorDescriptor createWrappingDescriptor(ESEBootstrapDescriptor bootstrapDescriptor, Object constructToWrap) throws ESEDescriptorException, BadlyFormedNameException {
		// The cast means constructToWrap must be an ESEMetricGroupingID; any other object throws
		// ClassCastException before a descriptor is built.
		return new ESECalculatorDescriptor(bootstrapDescriptor,(ESEMetricGroupingID)constructToWrap);
	}
	
	public ESECalculatorDescriptor createWrappingDescriptor(ESEBootstrapDescriptor bootstrapDescriptor, ESECalculatorDescriptor descriptorToClone, Object constructToWrap, boolean setInitiallyActiveFromClone) throws ESEDescriptorException, BadlyFormedNameException {
		throw new UnimplementedException();
	}
	
	public ESECalculatorDescriptor getRenamedDescriptor(String newName, ESECalculatorDescriptor originalDescriptor) throws BadlyFormedNameException {
		return new ESECalculatorDescriptor(newName,originalDescriptor);
	}
	
}
