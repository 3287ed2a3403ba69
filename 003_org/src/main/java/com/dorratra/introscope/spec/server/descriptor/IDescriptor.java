package com.dorratra.introscope.spec.server.descriptor;

import com.dorratra.introscope.spec.metric.BadlyFormedNameException;
import com.dorratra.introscope.spec.server.type.ItemType;
import com.dorratra.introscope.util.LocalizedStringMap;

/**
 * Describes a server item (agent, agent grouping, metric grouping, or management module).
 */

public interface IDescriptor<D extends IDescriptor>
{
	/**
	 * Returns a string which uniquely identifies this Descriptor instance.
	 *
	 * @return a String
	 */
	public String getUIDString();
	
	// --------------------------------------------------
	// Multi-Model Support
	// --------------------------------------------------
	
	/**
	 * Returns true if this item is individually active
	 */
	public boolean isIndividuallyActive();


	// --------------------------------------------------
	// Properties common to all descriptors
	// --------------------------------------------------

	/**
	 * Returns the type of the item represented by this Descriptor
	 *
	 * @return an ItemType
	 */
	public ItemType getType();
	
	/**
	 * Returns the LocalizedStringMap containing the names for this item
	 * 
	 * @return a map containing the typed names for this item
	 */
	public LocalizedStringMap getNames();
	
	public String getName();
	
	/**
	 * Descriptions come both as a localized map and as a single String, in parallel with getNames
	 * and getName.
	 */
	public LocalizedStringMap getDescriptions();
	public String getDescription();
	public void setDescriptions(LocalizedStringMap name);
	
	
	/**
	 * The content type is kept apart from the description text and is set through its own setter.
	 */
	public DescriptionContentType getDescriptionContentType();
	public void setDescriptionContentType(DescriptionContentType contentType);

	// --------------------------------------------------
	// Transforming the descriptor for the client
	// --------------------------------------------------

	/**
	 * Returns a clone of this Descriptor
	 * 
	 * @return a safe copy of this Descriptor
	 */
	public D generateSafeClone();

	/**
	 * Returns a clone of this Descriptor but with new names.
	 * 
	 * @param newName : names typed so as to respect the limitations of the native characterset
	 * @return a safe copy of this Descriptor, but with new names
	 */
	public D generateSafeClone(LocalizedStringMap newName) throws BadlyFormedNameException;

	/**
	 * Returns a clone of this Descriptor but with new names.
	 * 
	 * @param newName : names in the native characterset
	 * @return a safe copy of this Descriptor, but with new names
	 */
	public D generateSafeClone(String newName) throws BadlyFormedNameException;
	
	// --------------------------------------------------
	// Multi-Model Support
	// --------------------------------------------------
	
	/**
	 * Returns true if the element (Agent/Metric/MetricGrouping/ManagementModule) can be localized
	 *
	 * @return boolean
	 */

	public boolean isTranslatable();
	
	public boolean isCLWElement();
}
