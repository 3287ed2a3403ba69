/*
 * Passes ongoing-query notifications about connected collectors on to an IClusterNotification.
 * Each added, removed or changed batch is turned into a ConnectedCollector array first. The end of
 * the initial matches and any reported exception are not passed on.
 */
package com.dorratra.introscope.spec.server.beans.clusters;

import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.ongoingquery.AQueryNotification;
import com.dorratra.isengard.postoffice.PostOffice;

import java.util.Collection;

public final class ClusterNotification
  extends AQueryNotification
{
  private static final long serialVersionUID = 3070754161327040774L;
  private final IClusterNotification fNotification;
  
  public ClusterNotification(PostOffice po, IClusterNotification notification)
  {
    super(po);
    this.fNotification = notification;
  }
  
  public void dataAdded(Collection dataset)
    throws ConnectionException
  {
    // Every element must be a ConnectedCollector, or toArray throws ArrayStoreException; an empty
    // batch is still passed on as an empty array.
    this.fNotification.collectorsAdded((ConnectedCollector[])dataset.toArray(new ConnectedCollector[dataset.size()]));
  }
  
  public void dataRemoved(Collection dataset)
    throws ConnectionException
  {
    this.fNotification.collectorsRemoved((ConnectedCollector[])dataset.toArray(new ConnectedCollector[dataset.size()]));
  }
  
  public void dataChanged(Collection dataset)
    throws ConnectionException
  {
    this.fNotification.collectorsChanged((ConnectedCollector[])dataset.toArray(new ConnectedCollector[dataset.size()]));
  }
  
  public void initialMatchesFinished()
    throws ConnectionException
  {}
  
  public void noticeException(Exception e)
    throws ConnectionException
  {}
}
