package com.dorratra.introscope.spec.server.beans.clusters;

import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.pipe.EndpointNotFoundException;
import com.dorratra.isengard.messageprimitives.service.IMessageService;

/**
 * Interface used by the Collector/Manager to request
 * basic information about the cluster that it is known
 * to.
 */

public interface IClusterManager extends IMessageService 
{
  /** Returns true if the collector that this IClusterManager connects to believes that it is the MOM */
  boolean isMOM() throws ConnectionException;

  /** Returns true if the collector that this IClusterManager connects to believes that it is a collector */
  boolean isCollector() throws ConnectionException;

  /** Returns true if the collector that this IClusterManager connects to believes that it is a cdv,
   *  which is to say that the collector that this IClusterManager connects to believes it's MOM is not local.
   */
  boolean isCDV() throws ConnectionException;
  
  /** Returns true if the collector that this IClusterManager connects to believes that it isn't part of a cluster. */
  boolean isStandAlone() throws ConnectionException;

  /** Returns the identifier for this collector in the cluster */
  String getCollectorIdentifier() throws ConnectionException;

  /** 
   * Returns all connected collectors, that is to say any ConnectedCollectors that we have seen, 
   * whether they are connected or not. 
   */
  ConnectedCollector[] getAllCollectors() throws ConnectionException;
  
  /** 
   * Returns the collectors that this IClusterManager believes that it is connected to 
   */
  ConnectedCollector[] getConnectedCollectors() throws ConnectionException;
  
  /**
   * @param listener get a bulk of data asynchronously.
   * @throws ConnectionException on error.
   * @throws EndpointNotFoundException on error.
   */
  void getConnectedCollectorsAsync(ClusterNotification listener) throws ConnectionException, EndpointNotFoundException;
}
