package com.dorratra.introscope.spec.server.beans.metricannotation.server;

import com.dorratra.introscope.spec.server.beans.metricannotation.MetricPathAnnotation;
import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.ongoingquery.AQueryNotification;
import com.dorratra.isengard.postoffice.PostOffice;

import java.util.Collection;

/**
 * Forwards added, removed or changed metric path annotations to an IESEFullPathNotification.
 */
public final class ESEFullPathNotification extends AQueryNotification
{

  private static final long serialVersionUID = -225180042856160219L;


  private IESEFullPathNotification fNotification;


  /**
   * Constructor for externalization purposes only
   */
  public ESEFullPathNotification()
  {

  }


  /**
   * constructor
   * 
   * @param po                            Post office notifications are sent through (queue)
   * @param esefullpathnotification    Callback receiving the notifications.
   */
  public ESEFullPathNotification(PostOffice po, IESEFullPathNotification esefullpathnotification)
  {
    super(po);
    this.fNotification = esefullpathnotification;
  }


  /**
   *  (non-Javadoc) @see com.dorratra.isengard.ongoingquery.AQueryNotification#dataAdded(java.util.Collection)
   */
  public final void dataAdded(Collection dataset)
  {
    // Every element of dataset must be a MetricPathAnnotation, or toArray throws
    // ArrayStoreException. An empty collection gives a zero-length array.
    this.fNotification.pathsAdded((MetricPathAnnotation[]) dataset.toArray(new MetricPathAnnotation[0]));
  }


  /**
   *  (non-Javadoc) @see com.dorratra.isengard.ongoingquery.AQueryNotification#dataRemoved(java.util.Collection)
   */
  public final void dataRemoved(Collection dataset)
  {
    this.fNotification.pathsRemoved((MetricPathAnnotation[]) dataset.toArray(new MetricPathAnnotation[0]));
  }


  /**
   * (non-Javadoc) @see com.dorratra.isengard.ongoingquery.AQueryNotification#dataChanged(java.util.Collection)
   */
  public final void dataChanged(Collection dataset)
  {
    this.fNotification.pathsChanged((MetricPathAnnotation[]) dataset.toArray(new MetricPathAnnotation[0]));
  }


  /**
   * (non-Javadoc) @see com.dorratra.isengard.ongoingquery.AQueryNotification#initialMatchesFinished()
   */
  public void initialMatchesFinished()
  {
    // Passed on unchanged so the callback knows the initial match set is complete.
    this.fNotification.initialMatchesFinished();
  }

  /**
   * (non-Javadoc)
   * @see com.dorratra.isengard.ongoingquery.AQueryNotification#noticeException(java.lang.Exception)
   */
  public void noticeException(Exception e) throws ConnectionException
  {
    // The exception is passed on unchanged, and a ConnectionException thrown by the callback
    // reaches the caller.
    fNotification.noticeException(e);
  }
}
