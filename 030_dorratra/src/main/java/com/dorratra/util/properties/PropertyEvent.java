package com.dorratra.util.properties;

/**
 * The change of one property: its key, the value before (null when unknown) and the value now. An
 * indexed event stands for a change of the indexed values under a key prefix.
 */
public class PropertyEvent
{
	private final String fKey;

	private final String fPreviousValue;

	private final String fCurrentValue;

	private final boolean fIndexed;

	public PropertyEvent(String key, String previousValue, String currentValue, boolean indexed)
	{
		fKey = key;
		fPreviousValue = previousValue;
		fCurrentValue = currentValue;
		fIndexed = indexed;
	}

	public String getKey()
	{
		return fKey;
	}

	public String getPreviousValue()
	{
		return fPreviousValue;
	}

	public String getCurrentValue()
	{
		return fCurrentValue;
	}

	public boolean isIndexed()
	{
		return fIndexed;
	}

	public String toString()
	{
		return "PropertyEvent[" + fKey + (fIndexed ? " (indexed)" : "") + ": " + fPreviousValue + " -> " + fCurrentValue + "]";
	}
}
