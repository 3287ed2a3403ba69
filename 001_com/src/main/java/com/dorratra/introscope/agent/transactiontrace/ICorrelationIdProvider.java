package com.dorratra.introscope.agent.transactiontrace;

/**
 * Simple interface for all new correlation id providers
 *  
 */
public interface ICorrelationIdProvider
{
	/**
	 * Get the correlation id, if it exists, from the current invocation.
	 * 
	 * @param provider The parameter provider for the invocation
	 * @param override Whether the generated correlation id, if not null,
	 * should override any previously signaled correlation id
	 * @return The new correlation id or null if one doesn't apply
	 */
	public ABaseCorrelationId getCorrelationId(ICorrelationParameterProvider provider, boolean override);
	
	/**
	 * Allow new outgoing, generated ids to be injected
	 * 
	 * @param paramConsumer Parameter consumer to receive correlation headers
	 */
	public void putCorrelationId(ICorrelationParameterConsumer paramConsumer);
}
