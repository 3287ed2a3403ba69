package com.dorratra.introscope.agent.trace;

/**
 * Marks an object that a tracesupport plugin shares with the tracers, such as a business
 * definition administrator.
 */
public interface ITraceSupport
{
}
