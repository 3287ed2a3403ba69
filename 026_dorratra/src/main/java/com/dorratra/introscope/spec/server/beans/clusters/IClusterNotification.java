package com.dorratra.introscope.spec.server.beans.clusters;

import com.dorratra.isengard.messageprimitives.ConnectionException;

/**
 * Receives notifications about collectors being added to, removed from or
 * changed in the cluster.
 * 
 * @see IClusterService
 * 
 */

public interface IClusterNotification
{

  /**
   * Called when collectors have been added to the cluster.
   * 
   * @param connectedCollectors the array of connected collectors added to the cluster.
   * @throws ConnectionException on error.
   */
  void collectorsAdded(ConnectedCollector[] connectedCollectors) throws ConnectionException;

  /**
   * Called when collectors have been removed from the cluster.
   * 
   * @param connectedCollectors the array of connected collectors removed from the cluster.
   * @throws ConnectionException on error.
   */
  void collectorsRemoved(ConnectedCollector[] connectedCollectors) throws ConnectionException;

  /**
   * Called when the information about a connected collector has changed.
   * 
   * @param connectedCollectors the connected collectors that have changed.
   * @throws ConnectionException on error.
   */
  void collectorsChanged(ConnectedCollector[] connectedCollectors) throws ConnectionException;
}
