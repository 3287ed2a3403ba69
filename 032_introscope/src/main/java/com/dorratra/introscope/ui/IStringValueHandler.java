package com.dorratra.introscope.ui;

/**
 * This interface is extremely generic - it is for the purpose of setting string information on a holding entity
 */
public interface IStringValueHandler
{
	/**
	 * Stores the given string on the holding entity.
	 */
	public void IStringValueHandler_setValue(String s);
	/**
	 * Clears the value through a separate call rather than by passing null or an empty string.
	 */
	public void IStringValueHandler_unsetValue();
}
