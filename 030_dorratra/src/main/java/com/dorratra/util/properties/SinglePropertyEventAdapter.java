package com.dorratra.util.properties;

/**
 * A property listener for the changes of one key only (or, for indexed changes, of one key prefix).
 */
public abstract class SinglePropertyEventAdapter extends PropertyEventAdapter
{
	private final String fKey;

	public SinglePropertyEventAdapter(String key)
	{
		fKey = key;
	}

	public String getKey()
	{
		return fKey;
	}

	public void IPropertyEventListener_preferenceValueChanged(PropertyEvent event)
	{
		if (fKey.equals(event.getKey()))
		{
			singlePreferenceValueChanged(event);
		}
	}

	/**
	 * Handles a change of this listener's key.
	 */
	public abstract void singlePreferenceValueChanged(PropertyEvent event);
}
