/*
 * Creates dashboard descriptors by passing each clone, rename or create request directly to the
 * matching ESEDashboardDescriptor constructor, the same pattern as the calculator factory but
 * through the ABundledDescriptorFactory base class.
 */
package com.dorratra.introscope.spec.server.descriptor;

import com.dorratra.introscope.spec.metric.BadlyFormedNameException;
import com.dorratra.introscope.util.LocalizedStringMap;

class DashboardDescriptorFactory extends ABundledDescriptorFactory<ESEDashboardDescriptor> {
	
	public ESEDashboardDescriptor cloneDescriptor(ESEBootstrapDescriptor boostrapDescriptor, ESEDashboardDescriptor descriptorToClone) throws ESEDescriptorException {
		return new ESEDashboardDescriptor(boostrapDescriptor,descriptorToClone);
	}
	
	public ESEDashboardDescriptor cloneDescriptor(ESEDashboardDescriptor originalDescriptor) {
		return new ESEDashboardDescriptor(originalDescriptor);
	}
	
	/**
	 * There are two rename overloads, one taking a LocalizedStringMap and one taking a plain
	 * String at the end; both may throw BadlyFormedNameException from the constructor.
	 */
	public ESEDashboardDescriptor getRenamedDescriptor(LocalizedStringMap newName, ESEDashboardDescriptor originalDescriptor) throws BadlyFormedNameException {
		return new ESEDashboardDescriptor(newName,originalDescriptor);
	}
	
	public ESEDashboardDescriptor createDescriptor( ESEBootstrapDescriptor bootstrapDescriptor ) throws ESEDescriptorException {
		return new ESEDashboardDescriptor(bootstrapDescriptor);
	}
	
	public ESEDashboardDescriptor getRenamedDescriptor(String newName, ESEDashboardDescriptor originalDescriptor) throws BadlyFormedNameException {
		return new ESEDashboardDescriptor(newName,originalDescriptor);
	}
}
