package com.dorratra.util.properties;

/**
 * A property listener for one key that holds a boolean: it is told the old and the new value, each
 * true only for the text "true" in any case.
 */
public abstract class SingleBooleanPropertyEventAdapter extends SinglePropertyEventAdapter
{
	public SingleBooleanPropertyEventAdapter(String key)
	{
		super(key);
	}

	public void singlePreferenceValueChanged(PropertyEvent event)
	{
		singleBooleanPreferenceValueChanged(Boolean.parseBoolean(event.getPreviousValue()), Boolean.parseBoolean(event.getCurrentValue()));
	}

	public abstract void singleBooleanPreferenceValueChanged(boolean oldValue, boolean newValue);
}
