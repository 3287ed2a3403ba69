package com.dorratra.util.properties;

import java.util.Enumeration;

/**
 * The properties behind a PropertyChangeNotifier: what it reads when a listener is added with rewind.
 */
public interface IPropertiesHandler
{
	/**
	 * @return whether a new listener is told the current value of every key
	 */
	public boolean IPropertiesHandler_supportsRewind();

	/**
	 * @return the keys held now (only read when rewind is supported)
	 */
	public Enumeration IPropertiesHandler_getKeys();

	/**
	 * @return the current value of the key, or null
	 */
	public String IPropertiesHandler_getValue(String key);
}
