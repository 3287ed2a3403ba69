/*
 * Gives alert construct events a handler typed as an alert listener, passing the listener to
 * forward to straight to ConstructEventHandler.
 */
package com.dorratra.introscope.console.thornhill.manager.alert;

import com.dorratra.introscope.console.thornhill.manager.ConstructEventHandler;
import com.dorratra.introscope.console.thornhill.manager.IConstructEventListener;

/**
 * The event translator for AlertEvents
 *
 */
public class AlertEventHandler extends ConstructEventHandler
	implements IThornhillAlertEventListener
{
	public AlertEventHandler(IConstructEventListener forwardTo)
	{
		super(forwardTo);
	}
}
