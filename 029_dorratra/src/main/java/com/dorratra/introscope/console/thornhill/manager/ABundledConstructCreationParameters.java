package com.dorratra.introscope.console.thornhill.manager;

import com.dorratra.introscope.console.thornhill.manager.bundle.ThornhillBundle;
import com.dorratra.introscope.spec.metric.BadlyFormedNameException;
import com.dorratra.introscope.spec.server.descriptor.ESEBootstrapDescriptor;
import com.dorratra.introscope.spec.server.descriptor.ESEDescriptorException;
import com.dorratra.introscope.spec.server.descriptor.IBundledDescriptor;
import com.dorratra.introscope.spec.server.id.ESEModuleID;
import com.dorratra.introscope.spec.server.type.ItemType;
import com.dorratra.introscope.util.LocalizedStringMap;

/**
 * Creation parameters for a construct whose descriptor also records the owning Thornhill bundle
 * and item type.
 */
public abstract class ABundledConstructCreationParameters< D extends IBundledDescriptor> extends AConstructCreationParameters<D> 
{

	private ItemType fItemType;
	
	private ThornhillBundle fThornhillBundle;
	
	/**
	 * A subsytem extends this class to hold parameters for its own subsytem specific construct descriptor.
	 */
	protected ABundledConstructCreationParameters(	String pName, 
                                         		boolean pInitiallyActive, 
                                         		int pCreationFlags, 
                                         		ThornhillBundle pThornhillBundle, 
                                         		ItemType pItemType)
	{
		super(pName, pInitiallyActive, pCreationFlags);
		fThornhillBundle = pThornhillBundle;
		fItemType = pItemType;
	}
	
	/**
	 * ACreationParameters special clone constructor
	 */
	ABundledConstructCreationParameters(ABundledConstructCreationParameters paramsToClone)
	{
		super(paramsToClone);
		// The clone holds the same bundle and item type objects as the source, so a later
		// setThornhillBundle() on either one does not affect the other.
		fThornhillBundle = paramsToClone.getThornhillBundle();
		fItemType = paramsToClone.getItemType();
	}
	
	/**
	 * Each ACreationParameters has an ItemType associated with it, this returns it.
	 */
	public ItemType getItemType() { return fItemType; }
	

	/**
	 * Looks at the Thornhill bundle information held for the BundledEntity and returns
	 * it. The bundle was set either by the ACreationParameters constructor or by the
	 * setThornhillBundle() call later on.
	 */
	public ThornhillBundle getThornhillBundle() { return fThornhillBundle; }
	
	/**
	 * Null when no bundle is attached, and that null is passed on into the bootstrap descriptor.
	 */
	public ESEModuleID getModuleID()
	{
		if ( null == fThornhillBundle )
			return null;
		else
			return fThornhillBundle.getModuleID();
	}
	
	/**
	 * Attach a ThornhillBundle to this BundledEntity so that the BundledEntity API calls can be
	 * made.
	 * A value which is accepted in the construction of the object can be reset to
	 * the null value.
	 * As this method does NOT actually set the value in the catalog this method
	 * can easily be used against a non-existant ThornillBundle by accident! If in
	 * doubt please check using ThornhillBundleDir. 
	 */
	public void setThornhillBundle(ThornhillBundle pNewThornhillBundle)
	{
		// Null is accepted, and getModuleID() then returns null.
		fThornhillBundle = pNewThornhillBundle;
	}
	
	/**
	 * Returns the concrete descriptor of these parameters as the bundled descriptor type.
	 */
    @SuppressWarnings("unchecked")
	public D getBundledDescriptor() throws ESEDescriptorException, BadlyFormedNameException
    {
       // The cast is unchecked because of erasure. A wrong concrete descriptor type fails with
       // ClassCastException where the caller uses the result, not here.
       return (D) IConstructCreationParameters_getConcreteDescriptor();
    }
	
	
	protected ESEBootstrapDescriptor getESEBootstrapDescriptor() throws BadlyFormedNameException, ESEDescriptorException
	{
	  // Built from the current state on each call, so a bundle attached after construction changes
	  // the module ID used here.
	  return new ESEBootstrapDescriptor(
	         new LocalizedStringMap(getName()),
	         getInitiallyActive(),
	         getModuleID(),
	         getItemType()
	  );
	}
}
