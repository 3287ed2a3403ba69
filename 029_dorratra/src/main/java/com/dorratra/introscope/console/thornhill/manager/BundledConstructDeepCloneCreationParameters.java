/*
 * Builds a descriptor that wraps an existing construct instead of straight copying the source
 * descriptor. The construct ID to wrap is either passed in directly or, when built from partial
 * parameters, taken from their contained construct ID. The factory's wrapping method receives the
 * bootstrap descriptor, the source descriptor, that ID and a true flag. The source's descriptions
 * are then cloned onto the result, as in the parent class.
 */
package com.dorratra.introscope.console.thornhill.manager;

import com.dorratra.introscope.console.thornhill.manager.bundle.ThornhillBundle;
import com.dorratra.introscope.spec.metric.BadlyFormedNameException;
import com.dorratra.introscope.spec.server.descriptor.ESEDescriptorException;
import com.dorratra.introscope.spec.server.descriptor.IBundledDescriptor;
import com.dorratra.introscope.spec.server.descriptor.IBundledDescriptorFactory;
import com.dorratra.introscope.spec.server.id.AESEConstructID;
import com.dorratra.introscope.spec.server.type.ItemType;

/**
 *	BundledConstructDeepCloneCreationParameters class
 */
public class BundledConstructDeepCloneCreationParameters<D extends IBundledDescriptor>
	extends BundledConstructCloneCreationParameters<D> {

	private AESEConstructID fObjectToWrap;

	public BundledConstructDeepCloneCreationParameters(String name,boolean initiallyActive,int creationFlags,ThornhillBundle bundle,ItemType itemType,D cloneSourceDescriptor, IBundledDescriptorFactory<D> descriptorFactory,AESEConstructID objectToWrap) {
		super(name,initiallyActive,creationFlags,bundle,itemType,cloneSourceDescriptor,descriptorFactory);

		fObjectToWrap = objectToWrap;
	}
	
	public BundledConstructDeepCloneCreationParameters(BundledConstructPartialCreationParameters paramsToClone,D cloneSourceDescriptor, IBundledDescriptorFactory<D> descriptorFactory) {
		super(paramsToClone,cloneSourceDescriptor,descriptorFactory);
		
		// Partial parameters carry the ID of the construct already on the bundle, so that ID
		// becomes the construct to wrap.
		fObjectToWrap = paramsToClone.getContainedConstructID();
	}

	public AESEConstructID getObjectToWrap() {
		return fObjectToWrap;
	}

	
	public D IConstructCreationParameters_getConcreteDescriptor() throws ESEDescriptorException, BadlyFormedNameException {
		D cloneDescriptor = getCloneSourceDescriptor();
		D newDescriptor = getDescriptorFactory().createWrappingDescriptor( getESEBootstrapDescriptor(), cloneDescriptor, fObjectToWrap, true );
		// Without this step the new wrapping descriptor would not carry the source's descriptions;
		// a clone is set, so the two do not share one descriptions object.
		newDescriptor.setDescriptions( cloneDescriptor.getDescriptions().clone() );

		return newDescriptor;
	}
}/* BundledConstructDeepCloneCreationParameters */
