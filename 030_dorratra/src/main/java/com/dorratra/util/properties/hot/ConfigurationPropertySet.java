package com.dorratra.util.properties.hot;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * A class which represents a set of configuration properties. This class serves
 * as a base class for clients that manage multiple configuration
 * properties, and who wish to have those properties tested for validity as
 * a group.
 */
public abstract class ConfigurationPropertySet
{
	/**
	 * The set of configuration properties.
	 */
	private final Map<String, ConfigurationProperty> configurationProperties;
	/**
	 * Do invalid changes to a set of properties prohibit this set of
	 * properties from being modified?
	 */
	private final boolean rejectValidChangesWhenSetRejected;


	/**
	 * Constructs this object with default set management. Modification of
	 * properties in this set are rejected if any property validation fails.
	 */
	public ConfigurationPropertySet()
	{
		// Defaults to all-or-nothing: one invalid property blocks the valid changes too.
		this(true);
	}


	/**
	 * Constructs this object with specified set management. If
	 * <code>rejectValidChangesWhenSetRejected</code> is <code>true</code>,
	 * then modification of this set of properties is rejected if any property's
	 * validation fails. Otherwise, this property set will permit modification
	 * of this set's valid changes, while rejecting only the invalid ones.
	 * 
	 * @param rejectValidChanges Do invalid changes to a set of properties
	 *        prohibit this set of properties from being modified?
	 */
	public ConfigurationPropertySet(boolean rejectValidChanges)
	{
		// Keyed by property name. Iteration order is unspecified and access is not synchronized.
		configurationProperties = new HashMap<String, ConfigurationProperty>();
		rejectValidChangesWhenSetRejected = rejectValidChanges;
	}


	/**
	 * Adds the specified property to the set. If a property with the same
	 * name exists, it is <strong>not</strong> replaced.
	 * 
	 * @param cp The property to add.
	 */
	public final void add(ConfigurationProperty cp)
	{
		if (cp == null)
		{
			return;
		}
		// The first property added under a name wins; a later one with the same name is silently
		// ignored.
		if (configurationProperties.containsKey(cp.getName()))
		{
			return;
		}
		configurationProperties.put(cp.getName(), cp);
	}


	/**
	 * Removes the specified property from the set.
	 * 
	 * @param cp The property to remove.
	 */
	public final void remove(ConfigurationProperty cp)
	{
		if (cp == null)
		{
			return;
		}
		// Removal is by name, so a different instance with the same name is removed as well.
		configurationProperties.remove(cp.getName());
	}


	/**
	 * @param name The property key to find.
	 * 
	 * @return The ConfigurationProperty mapped to the key name.  Otherwise
	 *         returns null if we did not find the ConfigurationProperty.
	 */
	public final ConfigurationProperty getConfigurationProperty(String name)
	{
		return configurationProperties.get(name);
	}


	/**
	 * @return An iterator over my configuration properties.
	 */
	public final Iterator<ConfigurationProperty> iterator()
	{
		// The iterator is over the live map values; its remove() removes the property from this
		// set.
		return configurationProperties.values().iterator();
	}


	/**
	 * Performs set-based validation on this set of properties. The implementation
	 * in this base class always returns <code>true</code>, but overrides can
	 * implement more interesting behavior. Overrides should return
	 * <code>true</code> if the contained property set is valid but
	 * <code>false</code> if it is not.
	 * 
	 * @return the validity of the contained property set.
	 */
	public boolean validate()
	{
		return true;
	}


	/**
	 * Hook to set this property set. The default implementation does nothing.
	 */
	public void set()
	{
		// no op
	}


	/**
	 * @return <code>true</code> if invalid changes to any property in this
	 *         property set prevent any valid changes to be committed.
	 */
	public boolean rejectValidPropertyChangesWhenSetRejected()
	{
		return rejectValidChangesWhenSetRejected;
	}

}
