package com.dorratra.util.properties;

/**
 * A property listener that handles the changes one at a time.
 */
public abstract class APropertyEventListener implements IPropertyEventListener
{
	public void preferenceValuesChanged(PropertyEvent[] events)
	{
		for (int i = 0; i < events.length; i++)
		{
			IPropertyEventListener_preferenceValueChanged(events[i]);
		}
	}

	/**
	 * Handles the change of one property.
	 */
	public abstract void IPropertyEventListener_preferenceValueChanged(PropertyEvent event);

	/**
	 * @return a name for this listener in logs
	 */
	public String getTrackableListenerName()
	{
		return getClass().getName();
	}
}
