package com.dorratra.introscope.agent.intelligent.exitpoint;

import com.dorratra.introscope.agent.intelligent.exitpoint.stacktrace.WrappedStackTrace;

import java.util.Set;

/**
 * Finds backend (exit point) methods in the stack traces recorded by a thread.
 */
public interface ExitPointDetector
{
    /**
     * @param stackTraces the traces of one thread, in the order they were recorded
     * @return the stack frames of the methods found, empty when none
     */
    Set<StackTraceElement> find(WrappedStackTrace[] stackTraces);
}
