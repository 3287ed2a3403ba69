package com.dorratra.introscope.spec.agent.beans.autotracing;

import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.service.IMessageService;

/**
 * The agent's service through which the server sets and clears the agent's automatic tracing
 * triggers.
 */
public interface IAutoTracingTriggerService extends IMessageService
{
	public boolean setAutoTracingTriggers(IAutoTracingTrigger[] triggers) throws ConnectionException;

	public boolean clearAutoTracingTriggers(IAutoTracingTrigger[] triggers) throws ConnectionException;

	public boolean clearAllAutoTracingTriggers() throws ConnectionException;

	public boolean updateAllAutoTraceingTriggers(IAutoTracingTrigger[] triggersToSet, IAutoTracingTrigger[] triggersToClear) throws ConnectionException;
}
