package com.dorratra.introscope.agent.transformer;

/**
 * Marks the agent's transformer, the object handed to the instrumentation plugins it loads.
 */
public interface ITransformer
{
}
