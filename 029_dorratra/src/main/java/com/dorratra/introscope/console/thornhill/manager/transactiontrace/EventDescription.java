/*
 * Holds three strings that cannot change after construction: an event type identifier, a short
 * label and a longer description. The constructor sets all of them, and the rest of the class is
 * getters.
 */
package com.dorratra.introscope.console.thornhill.manager.transactiontrace;

public class EventDescription
{
	private final String fEventTypeID;
	private final String fShortLabel;
	private final String fDescription;
	
	public EventDescription(String pEventTypeID, 
							String pShortLabel,
							String pDescription)
	{
		fEventTypeID = pEventTypeID;
		fShortLabel = pShortLabel;
		fDescription = pDescription;
	}
	
	public String getDescription()
	{
		return fDescription;
	}

	public String getEventTypeID()
	{
		return fEventTypeID;
	}

	public String getShortLabel()
	{
		return fShortLabel;
	}
	
}
