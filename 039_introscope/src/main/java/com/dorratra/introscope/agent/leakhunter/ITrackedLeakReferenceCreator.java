/*
 * Produces a tracking record for a given object to be watched.
 */
package com.dorratra.introscope.agent.leakhunter;

public interface ITrackedLeakReferenceCreator
{
  ITrackedLeakReference createReference(Object object);
}
