package com.dorratra.util.adt;

/**
 * Implemented by concurrent map factories that can report on their maps.
 */
public interface IConcurrentMapHealthStatusProvider
{
    IConcurrentMapHealthStatus getConcurrentMapHealthStatus();
}
