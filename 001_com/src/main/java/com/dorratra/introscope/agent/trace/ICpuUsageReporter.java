package com.dorratra.introscope.agent.trace;

import com.dorratra.introscope.agent.InformationNotAvailableException;

/**
 * Reports the CPU time used so far by the current thread; set on the ServiceAdministrator by the
 * platform monitor.
 */
public interface ICpuUsageReporter
{
	/**
	 * @return the current thread's CPU usage.
	 * @throws InformationNotAvailableException when the platform cannot tell.
	 */
	public long ICpuUsageReporter_getCpuUsage() throws InformationNotAvailableException;
}
