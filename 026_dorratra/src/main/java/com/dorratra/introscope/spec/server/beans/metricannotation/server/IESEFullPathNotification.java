package com.dorratra.introscope.spec.server.beans.metricannotation.server;

import com.dorratra.introscope.spec.server.beans.metricannotation.MetricPathAnnotation;

/**
 * This interface defines the method signatures that
 * are used for notification of changes to the set of
 * matching metric full paths.
 * 
 * @see com.dorratra.introscope.spec.server.beans.metricannotation.server.IMetricTreeAnnotationService#getMatchingPathAnnotations(java.util.Map)
 * @see com.dorratra.introscope.spec.server.beans.metricannotation.server.IMetricTreeAnnotationService#getOngoingMatches(java.util.Map, com.dorratra.introscope.spec.server.beans.metricannotation.server.ESEFullPathNotification)
 * @see com.dorratra.introscope.spec.server.beans.metricannotation.server.IMetricTreeAnnotationService#getOngoingMatches(com.dorratra.introscope.spec.server.AgentNameSpecifierIgnoringDomain, com.dorratra.introscope.spec.server.beans.metricannotation.server.ESEFullPathNotification)
 */
public interface IESEFullPathNotification
{
  /**
   * This method identifies the call the server should make to notify the client of any new
   * full paths that match a criteria of interest to the client.
   *
   */   
  public void pathsAdded(MetricPathAnnotation[] fullpaths);

  /**
   * Called for paths that matched the criteria before but no longer do after an annotation add or
   * remove.
   */
  public void pathsRemoved(MetricPathAnnotation[] fullpaths);

  public void pathsChanged(MetricPathAnnotation[] fullpaths);

  /**
   * Signals that the initial matches have been delivered through pathsAdded.
   */
  public void initialMatchesFinished();

  /**
   * Declares no checked exception, so ESEFullPathNotification can forward to it directly.
   */
  public void noticeException(Exception e);

}
