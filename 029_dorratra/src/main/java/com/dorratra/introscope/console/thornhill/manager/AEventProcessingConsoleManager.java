/*
 * Console manager base that keeps the event class ID and the event pump manager it was built with;
 * it exposes the ID and fetches the pump from the manager on each call.
 */
package com.dorratra.introscope.console.thornhill.manager;

import com.dorratra.introscope.console.thornhill.ThornhillConsole;
import com.dorratra.introscope.console.thornhill.manager.eventpump.EventPumpManager;
import com.dorratra.util.event.EventPump;

public abstract class AEventProcessingConsoleManager	extends AServerAwareConsoleManager
	{
	private int				fEventClassID;
	private EventPumpManager	fEventPumpManager;
	
	
	protected AEventProcessingConsoleManager( ThornhillConsole			console, 
					    String					nameLocalizationKey,
					    EventPumpManager		eventPumpManager,
					    int					eventClassID,
					    Class					listenerClass)
		{
		super(console, nameLocalizationKey);
		fEventClassID = eventClassID;
		fEventPumpManager = eventPumpManager;
		}

	public int getESEEventClassID()
		{
		return( fEventClassID );
		}

	/**
	 * Not cached; each call asks the event pump manager, so the result follows whatever pump it
	 * holds at that time.
	 */
	protected EventPump	getEventPump()	
		{
		return(fEventPumpManager.getEventPump());
		}


	}
