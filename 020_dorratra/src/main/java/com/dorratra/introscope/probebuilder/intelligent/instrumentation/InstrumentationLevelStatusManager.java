package com.dorratra.introscope.probebuilder.intelligent.instrumentation;

import com.dorratra.introscope.agent.trace.intelligent.IInstrumentationLevelChangeStatusManager;

/**
 * Reports the instrumentation level, or the level change in progress, for the transaction traces.
 */
public class InstrumentationLevelStatusManager implements IInstrumentationLevelChangeStatusManager
{
	public String getCurrentStatus()
	{
		return LevelChangeChecker.getCurrentStatus();
	}
}
