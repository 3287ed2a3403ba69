/*
 * Describes a new bundled construct whose descriptor is a copy of an existing one. The base values
 * go to the superclass: name, activation, flags, bundle and item type, or an existing partial
 * parameter set. The source descriptor and a descriptor factory are kept here. On request, the
 * factory clones the source against the bootstrap descriptor built from the base values, and the
 * source's descriptions are then copied onto the result. Subclasses reach the source and factory
 * through the protected getters.
 */
package com.dorratra.introscope.console.thornhill.manager;

import com.dorratra.introscope.console.thornhill.manager.bundle.ThornhillBundle;
import com.dorratra.introscope.spec.metric.BadlyFormedNameException;
import com.dorratra.introscope.spec.server.descriptor.ESEDescriptorException;
import com.dorratra.introscope.spec.server.descriptor.IBundledDescriptor;
import com.dorratra.introscope.spec.server.descriptor.IBundledDescriptorFactory;
import com.dorratra.introscope.spec.server.type.ItemType;

/**
 *	BundledConstructCloneCreationParameters class doc
 */
public class BundledConstructCloneCreationParameters<D extends IBundledDescriptor>
	extends ABundledConstructCreationParameters<D> {

	private D fCloneSourceDescriptor;
	private IBundledDescriptorFactory<D> fDescriptorFactory;

	public BundledConstructCloneCreationParameters(String name,boolean initiallyActive,int creationFlags,ThornhillBundle bundle,ItemType itemType,D cloneSourceDescriptor, IBundledDescriptorFactory<D> descriptorFactory) {
		super(name,initiallyActive,creationFlags,bundle,itemType);

		fCloneSourceDescriptor = cloneSourceDescriptor;
		fDescriptorFactory = descriptorFactory;
	}

	public BundledConstructCloneCreationParameters(BundledConstructPartialCreationParameters paramsToClone,D cloneSourceDescriptor, IBundledDescriptorFactory<D> descriptorFactory) {
		super(paramsToClone);

		fCloneSourceDescriptor = cloneSourceDescriptor;
		fDescriptorFactory = descriptorFactory;
	}

	protected IBundledDescriptorFactory<D> getDescriptorFactory() {
		return fDescriptorFactory;
	}

	protected D getCloneSourceDescriptor() {
		return fCloneSourceDescriptor;
	}

	public D IConstructCreationParameters_getConcreteDescriptor() throws ESEDescriptorException, BadlyFormedNameException {
		D cloneDescriptor = getCloneSourceDescriptor();
		D newDescriptor = fDescriptorFactory.cloneDescriptor( getESEBootstrapDescriptor(), cloneDescriptor );
		// The descriptions are set from a clone of the source's descriptions, so the new
		// descriptor and the source do not hold the same descriptions object.
		newDescriptor.setDescriptions( cloneDescriptor.getDescriptions().clone() );

		return newDescriptor;
	}
	
}/* BundledConstructCloneCreationParameters */
