package com.dorratra.apm.monitor;

/**
 * A monitor event that the administrators must see, with its severity.
 */
public interface ICriticalEvent extends IMonitorEvent
{
	public Severity getSeverity();

	/**
	 * @return the description with the details of this occurrence, in the client's language
	 */
	public String getLocalizedContextualInfo();
}
