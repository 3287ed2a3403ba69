package com.dorratra.introscope.spec.server.beans.metricannotation.server;

import com.dorratra.introscope.spec.metric.MetricPrefix;
import com.dorratra.introscope.spec.server.AgentNameSpecifierIgnoringDomain;
import com.dorratra.introscope.spec.server.beans.metricannotation.MetricPathAnnotation;
import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.pipe.EndpointNotFoundException;
import com.dorratra.isengard.messageprimitives.service.IMessageService;

import java.util.Map;

/**
 * This service provides a means to annotate Metric Full Paths, and query them via user
 * defined queries.
 *
 */
public interface IMetricTreeAnnotationService extends IMessageService
{      

  /**	
   * Returns a Map of the Annotation objects stored for the given MetricPrefix
   *	 
   * @param fullPath the MetricPrefix describing the full path of interest
   *
   * @return either the Map of key,value objects of annotation that has been stored for this annotation type, or null 
   *     if no annotation has been previously stored.
   */
   public Map getFullPathAnnotation(MetricPrefix fullPath) throws ConnectionException;  
  
  /**	
   * Defines the annotations that should exist for a given metric prefix, overwriting any existing
   * annotations with new values.
   *	 
   * @param fullPath the MetricPrefix describing the full path of interest
   * @param annotation the public annotation object that defines the set of annotation that should be
   *      present on this metric full path.
   */
   public void annotateFullPath(MetricPrefix fullPath, Map annotation) throws ConnectionException;  
   
  /**	
   * Should remove the annotations associated with the MetricPrefix objects passed in. If there is no annotation
   * associated with any MetricPrefix passed in, nothing happens.
   *	 
   * @param paths the set of metric paths.
   *
   */
   public void removeFullPathsAnnotation(MetricPrefix[] paths) throws ConnectionException;
   
  /**	
   * This method retrieves the MetricPathAnnotation objects that match the criteria passed in.
   *	 
   * @param criteria a Map containing key, value pair criteria that must 'match' for the data to be returned.
   *
   * @return a set of all MetricPathAnnotation objects that match all the criteria in the Map passed in.
   */
   public MetricPathAnnotation[] getMatchingPathAnnotations(Map criteria) throws ConnectionException;

  /**
   * This call should 'match' the criteria passed in, against the {@link com.dorratra.introscope.spec.server.beans.metricannotation.MetricPathAnnotation} data
   * the server has. Any matches will be sent to the client via the {@link IESEFullPathNotification#pathsAdded}
   * call
   *
   * Any additional changes to the annotation that result in entire paths being added/removed from the matches
   * will result in appropriate calls to the notification notifier, as follows :
   *
   * <li>If a path previously didn't match the criteria, but now matches, a call is made to pathsAdded</li>
   * <li>If a path is no longer matched after an annotation add/remove , a call is made to pathsRemoved.</li>
   *
   * Care is taken by the server to be consider 'the criteria' only, and to ignore additional changes to the
   * matched data.
   *
   * @param criteria a Map containing key, value pair criteria that must 'match' for the data to be returned.
   * @param notification calls to this object are made when changes occur to the matches
   */
  public void getOngoingMatches(Map criteria, ESEFullPathNotification notification)
    throws ConnectionException, EndpointNotFoundException;

  /**
   * This call should 'match' the criteria passed in, against the {@link com.dorratra.introscope.spec.server.beans.metricannotation.MetricPathAnnotation} data
   * the server has. Any matches will be sent to the client via the {@link IESEFullPathNotification#pathsAdded}
   * call
   *
   * Any additional changes to the annotation that result in entire paths being added/removed from the matches
   * will result in appropriate calls to the notification notifier, as follows :
   *
   * <li>If a path previously didn't match the criteria, but now matches, a call is made to pathsAdded</li>
   * <li>If a path is no longer matched after an annotation add/remove , a call is made to pathsRemoved.</li>
   *
   * Care is taken by the server to be consider 'the criteria' only, and to ignore additional changes to the
   * matched data.
   *
   * @param lens AgentNameSpecifierIgnoringDomain instance which specifies the filter of agents 
   *   for which metric full paths are to be listened to for changes in annotations.
   * @param notification calls to this object are made when changes occur to the matches
   */
  public void getOngoingMatches(AgentNameSpecifierIgnoringDomain lens, ESEFullPathNotification notification)
    throws ConnectionException, EndpointNotFoundException;    

}
