package com.dorratra.util.properties;

/**
 * A property listener that ignores every change; subclasses handle the ones they want.
 */
public class PropertyEventAdapter extends APropertyEventListener
{
	public void IPropertyEventListener_preferenceValueChanged(PropertyEvent event)
	{
	}
}
