/*
 * Builds a brand-new bundled descriptor from only the base bundled-construct parameters and a
 * descriptor factory. The descriptor comes from a static helper on
 * ABundledConstructTrackingConsoleManager that takes the bootstrap descriptor and the factory, and
 * the result is cast to D. One constructor takes the values directly; the other takes them from
 * partial parameters.
 */
package com.dorratra.introscope.console.thornhill.manager;

import com.dorratra.introscope.console.thornhill.manager.bundle.ThornhillBundle;
import com.dorratra.introscope.spec.metric.BadlyFormedNameException;
import com.dorratra.introscope.spec.server.descriptor.ESEDescriptorException;
import com.dorratra.introscope.spec.server.descriptor.IBundledDescriptor;
import com.dorratra.introscope.spec.server.descriptor.IBundledDescriptorFactory;
import com.dorratra.introscope.spec.server.type.ItemType;

/**
 *	BundledConstructSimpleCreationParameters class
 */
public class BundledConstructSimpleCreationParameters<D extends IBundledDescriptor>
	extends ABundledConstructCreationParameters<D> {

	private IBundledDescriptorFactory<D> fDescriptorFactory;

	public BundledConstructSimpleCreationParameters(String name,boolean initiallyActive,int creationFlags,ThornhillBundle bundle,ItemType itemType, IBundledDescriptorFactory<D> descriptorFactory) {
		super(name,initiallyActive,creationFlags,bundle,itemType);
		
		fDescriptorFactory = descriptorFactory;
	}
	
	public BundledConstructSimpleCreationParameters(BundledConstructPartialCreationParameters paramsToClone,IBundledDescriptorFactory<D> descriptorFactory) {
		super(paramsToClone);
		
		fDescriptorFactory = descriptorFactory;
	}
	
	protected IBundledDescriptorFactory getDescriptorFactory() {
		return fDescriptorFactory;
	}
	
	public D IConstructCreationParameters_getConcreteDescriptor() throws ESEDescriptorException, BadlyFormedNameException {
		// The wrapping subclass overrides this method, so this helper path runs only for instances
		// that do not replace it.
		return (D) ABundledConstructTrackingConsoleManager.getGenericNewBundledDescriptor( getESEBootstrapDescriptor(), getDescriptorFactory() );
	}
}/* BundledConstructSimpleCreationParameters */
