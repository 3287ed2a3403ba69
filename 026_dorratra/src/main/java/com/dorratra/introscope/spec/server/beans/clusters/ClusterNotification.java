package com.dorratra.introscope.spec.server.beans.clusters;

import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.ongoingquery.AQueryNotification;
import com.dorratra.isengard.postoffice.PostOffice;

import java.util.Collection;

/**
 * Forwards query notifications about collectors to an IClusterNotification.
 */
public final class ClusterNotification extends AQueryNotification
{
  private static final long serialVersionUID = 3070754161327040774L;
  private final IClusterNotification        fNotification;

  /**
   * Constructor
   * 
   * @param po the PostOffice to use.
   * @param notification the IClusterNotification to use.
   */
  public ClusterNotification(final PostOffice po, final IClusterNotification notification)
  {
    super(po);
    fNotification = notification;
  }


  /**
   * Called when a set of ConnectedCollectors has been added to the cluster.
   * 
   * @param dataset the ConnectedCollectors added to the cluster.
   * @throws ConnectionException on error.
   * @see com.dorratra.isengard.ongoingquery.AQueryNotification#dataAdded(Collection)
   */
  @Override
  public void dataAdded(@SuppressWarnings("rawtypes") final Collection dataset) throws ConnectionException
  {
    // The dataset must hold only ConnectedCollector objects, or toArray throws
    // ArrayStoreException. An empty dataset is still forwarded, as an empty array.
    fNotification.collectorsAdded((ConnectedCollector[])dataset.toArray(new ConnectedCollector[dataset.size()]));
  }

  @Override
  public void dataRemoved(@SuppressWarnings("rawtypes") final Collection dataset) throws ConnectionException
  {
    fNotification.collectorsRemoved((ConnectedCollector[])dataset.toArray(new ConnectedCollector[dataset.size()]));
  }

  @Override
  public void dataChanged(@SuppressWarnings("rawtypes") final Collection dataset) throws ConnectionException 
  {
    fNotification.collectorsChanged((ConnectedCollector[])dataset.toArray(new ConnectedCollector[dataset.size()]));
  }

  /**
   * Neither the end of the initial matches nor query exceptions are passed on to the
   * IClusterNotification.
   */
  @Override
  public void initialMatchesFinished() throws ConnectionException
  {
  }
  @Override
  public void noticeException(final Exception e) throws ConnectionException
  {
  }

}
