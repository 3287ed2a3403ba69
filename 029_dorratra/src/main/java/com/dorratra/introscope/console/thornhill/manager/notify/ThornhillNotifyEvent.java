/*
 * Event that adds an optional localizable notification message and a test flag to the base
 * Thornhill event.
 */
package com.dorratra.introscope.console.thornhill.manager.notify;

import com.dorratra.introscope.console.thornhill.manager.ThornhillEvent;
import com.dorratra.util.text.ILocalizableMessage;

/*
 * This class is used to wrap a thornhill notify event.
 */
public class ThornhillNotifyEvent extends ThornhillEvent
{
	private static final long serialVersionUID = 1923241749913463739L;
    private ILocalizableMessage fNotificationMessage;
	private boolean fIsTest;

	//Constructors
	public ThornhillNotifyEvent(int inEventID)
	{
		// Every instance passes the same fixed first argument to the superclass. Events built
		// through this constructor have a null message and isTest false.
		super(1002, inEventID);
	}
	
	public ThornhillNotifyEvent(int inEventID, ILocalizableMessage inNotificationMessage, boolean isTest)
	{
		// Delegates to the one-argument constructor, so the fixed superclass argument is set in
		// one place.
		this(inEventID);
		fNotificationMessage = inNotificationMessage;
		fIsTest = isTest;
	}
	
	public ILocalizableMessage getNotificationMessage()
	{
		return fNotificationMessage;
	}

	public boolean isTest()
	{
		return fIsTest;
	}
	
	
}
