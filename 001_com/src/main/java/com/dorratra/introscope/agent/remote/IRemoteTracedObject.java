package com.dorratra.introscope.agent.remote;

/**
 * Marks an object that stands in, in a collector, for an object traced in another process. The
 * tracers name such an object by the class the probe gives, not by its own class.
 */
public interface IRemoteTracedObject
{
}
