package com.dorratra.introscope.agent.trace.io;

/**
 * Marks a tracer factory that only decides whether an invocation's socket is clamped, i.e. left
 * untraced because too many sockets are traced already; it records no metric of its own.
 */
public interface IAgentClampManager {
}
