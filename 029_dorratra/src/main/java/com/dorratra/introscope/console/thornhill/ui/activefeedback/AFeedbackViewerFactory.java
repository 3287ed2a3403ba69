/*
 * Holds the user interface services given to a viewer factory so that subclasses can read them
 * back through the getter; the value stays null until setUserInterfaceServices is called.
 */
package com.dorratra.introscope.console.thornhill.ui.activefeedback;

import com.dorratra.introscope.console.thornhill.ui.IUserInterfaceServices;

/**
 * This abstract class provides the standard services for all Thornhill ViewerFactories.
 *
 */
public abstract class AFeedbackViewerFactory implements IFeedbackViewerFactory {

	private IUserInterfaceServices fUserInterfaceServices;
	
	public AFeedbackViewerFactory()
	{
	}

	public void setUserInterfaceServices(IUserInterfaceServices userInterfaceServices)
	{
		fUserInterfaceServices = userInterfaceServices;
	}
	
	public IUserInterfaceServices getUserInterfaceServices()
	{
		return fUserInterfaceServices;
	}
	
}
