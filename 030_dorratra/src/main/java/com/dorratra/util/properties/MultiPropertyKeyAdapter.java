package com.dorratra.util.properties;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Reads a set of properties under other keys: each target key is given one or more sources
 * (keys of the properties read, or derived properties), and takes the value of the first source,
 * in the order they were given, that has one.
 */
public class MultiPropertyKeyAdapter
{
	private final Properties fProperties;
	/** target key -> List of sources (String keys or DerivedProperty), in the order given */
	private final Map fMappings = new LinkedHashMap();

	/**
	 * @param properties the properties read
	 */
	public MultiPropertyKeyAdapter(Properties properties)
	{
		fProperties = properties;
	}

	private List sourcesOf(String targetKey)
	{
		List sources = (List) fMappings.get(targetKey);
		if (sources == null)
		{
			sources = new ArrayList();
			fMappings.put(targetKey, sources);
		}
		return sources;
	}

	/**
	 * Adds the key as a source of the target key (after the sources it has).
	 */
	public void setKeyMapping(String sourceKey, String targetKey)
	{
		sourcesOf(targetKey).add(sourceKey);
	}

	/**
	 * Adds the derived property as a source of the target key (after the sources it has).
	 */
	public void setKeyMapping(DerivedProperty source, String targetKey)
	{
		sourcesOf(targetKey).add(source);
	}

	/**
	 * @return the value of the target key's first source that has one, or null
	 */
	public String getMappedPropertyValue(String targetKey)
	{
		List sources = (List) fMappings.get(targetKey);
		if (sources == null)
		{
			return null;
		}
		for (Iterator i = sources.iterator(); i.hasNext();)
		{
			Object source = i.next();
			String value = source instanceof DerivedProperty ? ((DerivedProperty) source).getValue()
				: fProperties.getProperty((String) source);
			if (value != null)
			{
				return value;
			}
		}
		return null;
	}

	/**
	 * @return the properties read, and the target keys that have a value, with their values (a
	 *         target key's value wins over a property read under the same key)
	 */
	public Properties getAdaptedProperties()
	{
		Properties result = new Properties();
		for (String key : fProperties.stringPropertyNames())
		{
			result.setProperty(key, fProperties.getProperty(key));
		}
		for (Iterator i = fMappings.keySet().iterator(); i.hasNext();)
		{
			String targetKey = (String) i.next();
			String value = getMappedPropertyValue(targetKey);
			if (value != null)
			{
				result.setProperty(targetKey, value);
			}
		}
		return result;
	}
}
