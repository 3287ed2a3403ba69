package com.dorratra.osgi.service.log;

/**
 * The OSGi logging service of an application's bundles. The object registered also serves as the
 * bundles' feedback channel.
 */
public interface IModuleFeedbackService
{
	/**
	 * Sets the application name that the log names.
	 */
	public void setGlobalApplicationName(String applicationName);
}
