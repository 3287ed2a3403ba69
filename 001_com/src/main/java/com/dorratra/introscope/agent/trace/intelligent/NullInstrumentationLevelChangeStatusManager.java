package com.dorratra.introscope.agent.trace.intelligent;

/**
 * Used until an intelligent instrumentation service sets its own manager: no level is known.
 */
public class NullInstrumentationLevelChangeStatusManager implements IInstrumentationLevelChangeStatusManager
{
	public String getCurrentStatus()
	{
		return null;
	}
}
