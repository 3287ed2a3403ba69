package com.dorratra.introscope.spec.agent.beans.autotracing;

import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.service.IMessageService;

/**
 * High level bean interface which is concerned with handling commands concerning Auto trigger points of specification level
 *
 */
public interface IAutoTracingTriggerExtService extends IMessageService {

	/**
	 * adds the triggers to the Agent.
	 */
	public boolean setAutoTracingTriggers (final IAutoTracingTriggerExt[] newTriggers) throws ConnectionException;
	
	/**
	 * removes the input Triggers from the Agent server.
	 */
	public boolean clearAutoTracingTriggers (final IAutoTracingTriggerExt[] newTriggers) throws ConnectionException;

	/**
	 * removes all Triggers from the Agent server.
	 */
	public boolean clearAllAutoTracingTriggers () throws ConnectionException;

	/**
	 * Updates triggers: removes all input oldTriggers, and adds all newTriggers.
	 */
	public boolean updateAllAutoTraceingTriggers (final IAutoTracingTriggerExt[] oldTriggers, final IAutoTracingTriggerExt[] newTriggers) throws ConnectionException;

}
