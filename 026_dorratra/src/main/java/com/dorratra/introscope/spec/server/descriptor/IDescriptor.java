package com.dorratra.introscope.spec.server.descriptor;

import com.dorratra.introscope.spec.metric.BadlyFormedNameException;
import com.dorratra.introscope.spec.server.type.ItemType;
import com.dorratra.introscope.util.LocalizedStringMap;

/**
 * D is the implementing descriptor type, so every generateSafeClone variant returns that type
 * rather than the interface. Clones are separate instances; callers change the copy without
 * touching the original.
 */
public interface IDescriptor<D extends IDescriptor> {

    /**
	    * Used to access the Unique ID as a String. This is suitable for persistion.
	    * 
	    * @return the UIDString.
	    */
	public abstract String getUIDString();
	
	/**
	 * flag to know if the descriptor is individually active
	 * @return true if the descriptor is individually active
	 */
	public boolean isIndividuallyActive();
	
	
    /**
     * Retrieves the type of this descriptor.
     * @return the type of this descriptor
     */
    public abstract ItemType getType();

    /**
     * Operator to get the names associated with this item. 
     * Will return a Map of 1 to N names.
     * 
     * @return the names of this item.
     */
    public abstract LocalizedStringMap getNames();

    /**
     * Convenience operation to get a the names associated with this item
	 * using the default locale.
	 * 
     * @return the name of this item. 
     */
    public abstract String getName();

    /**
     * Operator to get the descriptions associated with this item. 
     * 
     * Will return a Map of 1 to N names.
     * 
     * @return the descriptions of this item.
     */
    public abstract LocalizedStringMap getDescriptions();

    /**
     * Convenience operation to get a the description associated with this item
	 * using the default locale.
	 * 
     * @return the description of this item. 
     */
	public abstract String getDescription();

	/**
	 * Operator to set the description of this item.
	 * 
	 * @param newDescriptions descriptions used by this item.
	 */
    public abstract void setDescriptions(LocalizedStringMap newDescriptions);    

    /**
	 * Operator to get the content type that the descriptions are made up of   
	 * @return the content type
	 */
	public abstract DescriptionContentType getDescriptionContentType();

	/**
	 * Operator to set the content type that the descriptions are made up of   
	 * @param descriptionContentType the descriptionContentType to set
	 */
	public abstract void setDescriptionContentType(
			DescriptionContentType descriptionContentType);
    
    /**
     * Make a copy of this Descriptor.
     *     
	 * @return a copy of this Descriptor
	 */
    public D generateSafeClone();

    /**
     * Make a copy of this Descriptor with a new name.
     */
    public D generateSafeClone(LocalizedStringMap newName) throws BadlyFormedNameException;

    /**
     * Plain String form of the rename above; the name must parse or BadlyFormedNameException is
     * thrown.
     */
    public D generateSafeClone(String newName) throws BadlyFormedNameException;
	
	/**
	 * @return Returns if the Descriptor's data is translatable or not
	 */
	public boolean isTranslatable();

	/**
	 * @return true if this descriptor's element was created in the custom language
	 */
	public boolean isCLWElement();

}
