package com.dorratra.osgi.service.log;

import com.dorratra.util.feedback.SystemOutFeedbackChannel;

/**
 * The feedback service of the workstation's framework: the bundles' activators log through it (it
 * is their module feedback channel), to standard output, under the name of the application that
 * started last.
 */
public class ModuleFeedbackService
	extends SystemOutFeedbackChannel
	implements IModuleFeedbackService
{
	private volatile String fGlobalApplicationName;

	public ModuleFeedbackService(String name)
	{
		super(name);
	}

	public void setGlobalApplicationName(String applicationName)
	{
		fGlobalApplicationName = applicationName;
	}

	/**
	 * @return the name the last started application gave, null before one did
	 */
	public String getGlobalApplicationName()
	{
		return fGlobalApplicationName;
	}
}
