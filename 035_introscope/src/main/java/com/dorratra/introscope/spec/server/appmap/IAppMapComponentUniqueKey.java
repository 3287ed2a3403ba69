package com.dorratra.introscope.spec.server.appmap;

/**
 * Identifies a vertex or an edge of the app map: two elements with equal keys are the same
 * element, reported again.
 */
public interface IAppMapComponentUniqueKey
{
}
