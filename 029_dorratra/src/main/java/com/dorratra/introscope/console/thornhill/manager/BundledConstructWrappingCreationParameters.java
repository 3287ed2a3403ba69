/*
 * Extends the simple parameters so the new descriptor wraps a given object, built by the factory
 * from the bootstrap descriptor and that object. Every constructor ends in initialize, which
 * stores the object and the factory and settles a context domain. When built from partial
 * parameters, the object is the partial set's contained construct ID and the domain always takes
 * the default.
 */
package com.dorratra.introscope.console.thornhill.manager;

import com.dorratra.introscope.console.thornhill.manager.bundle.ThornhillBundle;
import com.dorratra.introscope.domain.IDomain;
import com.dorratra.introscope.spec.metric.BadlyFormedNameException;
import com.dorratra.introscope.spec.server.descriptor.ESEDescriptorException;
import com.dorratra.introscope.spec.server.descriptor.IBundledDescriptor;
import com.dorratra.introscope.spec.server.descriptor.IBundledDescriptorFactory;
import com.dorratra.introscope.spec.server.type.ItemType;

/**
 *	BundledConstructWrappingCreationParameters class
 */
public class BundledConstructWrappingCreationParameters<D extends IBundledDescriptor>
	extends BundledConstructSimpleCreationParameters<D> {

	private Object fObjectToWrap;
	private IDomain fContextDomain;
	/**
	 * Typed copy of the factory, since the parent's getter returns the raw type; through this
	 * reference createWrappingDescriptor yields D with no cast.
	 */
	private IBundledDescriptorFactory<D> fDescriptorFactory;

	public BundledConstructWrappingCreationParameters(String name,boolean initiallyActive,int creationFlags,ThornhillBundle bundle,ItemType itemType, IBundledDescriptorFactory<D> descriptorFactory,Object objectToWrap) {
		// Passes a null domain on, which initialize replaces with the default super domain.
		this(name,initiallyActive,creationFlags,bundle,itemType,descriptorFactory,objectToWrap,(IDomain)null);
	}
	
	public BundledConstructWrappingCreationParameters(String name,boolean initiallyActive,int creationFlags,ThornhillBundle bundle,ItemType itemType, IBundledDescriptorFactory<D> descriptorFactory,Object objectToWrap,IDomain contextDomain) {
		super(name,initiallyActive,creationFlags,bundle,itemType,descriptorFactory);

		initialize( objectToWrap, descriptorFactory, contextDomain );
	}

	public BundledConstructWrappingCreationParameters(BundledConstructPartialCreationParameters paramsToClone,IBundledDescriptorFactory<D> descriptorFactory) {
		super(paramsToClone,descriptorFactory);

		initialize( paramsToClone.getContainedConstructID(), descriptorFactory, null );
	}

	private void initialize(Object objectToWrap,IBundledDescriptorFactory<D> descriptorFactory,IDomain contextDomain) {
		fObjectToWrap = objectToWrap;
		fDescriptorFactory = descriptorFactory;

		// Null means no domain was given, so the super domain from the domain manager of the
		// bundle's owning bundle manager is used instead.
		if (contextDomain == null) {
			//	Defaulting to super domain
			fContextDomain = (getThornhillBundle().getOwningBundleManager().getDomainManager()).getSuperDomain();
		}
		else {
			fContextDomain = contextDomain;
		}
	}

	public IDomain getContextDomain() {
		return fContextDomain;
	}

	public Object getObjectToWrap() {
		return fObjectToWrap;
	}

	public D IConstructCreationParameters_getConcreteDescriptor() throws ESEDescriptorException, BadlyFormedNameException {
		return fDescriptorFactory.createWrappingDescriptor( getESEBootstrapDescriptor(), fObjectToWrap );
	}
}/* BundledConstructWrappingCreationParameters */
