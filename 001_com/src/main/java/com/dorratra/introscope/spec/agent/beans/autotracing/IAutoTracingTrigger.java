package com.dorratra.introscope.spec.agent.beans.autotracing;

/**
 * A condition under which the agent traces transactions automatically, sent by the server.
 */
public interface IAutoTracingTrigger
{
}
