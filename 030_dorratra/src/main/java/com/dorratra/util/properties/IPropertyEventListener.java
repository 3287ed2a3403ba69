package com.dorratra.util.properties;

/**
 * Listens for changes of properties that a PropertyChangeNotifier reports.
 */
public interface IPropertyEventListener
{
	/**
	 * Called on the notifier's event pump with the changes of one notice (or of a rewind).
	 */
	public void preferenceValuesChanged(PropertyEvent[] events);
}
