package com.dorratra.introscope.agent.probe.lang;

/**
 * A thread that a ThreadMonitor keeps count of.
 */
public interface IManagedThread {
}
