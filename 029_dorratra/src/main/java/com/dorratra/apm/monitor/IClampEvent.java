package com.dorratra.apm.monitor;

/**
 * A monitor event of a clamp: a limit that keeps new data (metrics, agents ...) out while reached.
 */
public interface IClampEvent extends IMonitorEvent
{
}
