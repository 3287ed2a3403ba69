package com.dorratra.introscope.agent.trace;

/**
 * Marks a tracer factory that keeps its own count of nested calls on a thread (and so traces only
 * the outermost), instead of asking the agent for reentrancy checks.
 */
public interface INonReentrant
{
}
