package com.dorratra.introscope.agent.trace.intelligent;

/**
 * Tells the current level of the intelligent instrumentation, which transaction traces report as
 * their "Instrumentation Level"; set on the IntelligentTransactionHarvesterHelper by the
 * intelligent instrumentation service.
 */
public interface IInstrumentationLevelChangeStatusManager
{
	public String getCurrentStatus();
}
