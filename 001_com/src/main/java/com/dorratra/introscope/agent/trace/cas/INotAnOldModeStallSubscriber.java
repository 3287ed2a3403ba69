package com.dorratra.introscope.agent.trace.cas;

/**
 * Marks a stack element that must not be treated as an IOldModeStallSubscriber, although its
 * class is one.
 */
public interface INotAnOldModeStallSubscriber {
}
