package com.dorratra.util.properties;

/**
 * A property whose value is worked out from another property (its parent), such as the port
 * part of a URL property.
 */
public interface DerivedProperty
{
	/**
	 * @return the value, or null where the parent gives none
	 */
	public String getValue();

	/**
	 * @return the key of the parent property
	 */
	public String getParentPropertyName();

	/**
	 * @return this property's own key
	 */
	public String getPropertyName();
}
