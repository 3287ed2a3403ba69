package com.dorratra.introscope.spec.server.beans.metricannotation.server;

import com.dorratra.introscope.spec.server.beans.metricannotation.MetricPathAnnotation;
import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.ongoingquery.AQueryNotification;
import com.dorratra.isengard.postoffice.PostOffice;

import java.util.Collection;

/**
 * Adapts the untyped query callbacks into typed MetricPathAnnotation arrays for one
 * IESEFullPathNotification receiver.
 */
public final class ESEFullPathNotification extends AQueryNotification
{
  private static final long serialVersionUID = -225180042856160219L; 
  /**
   * Receives every callback. It is set only by the two-argument constructor and left null by the
   * no-arg one.
   */
  private IESEFullPathNotification fNotification;
	
	/**
	 * no-arg constructor needed for deserialization.
	 */
	public ESEFullPathNotification(){}

	/**	 
	 * @param po the PostOffice implementation that will route the messages from the server down to client 
   *      that has initiated the query
   * @param notification the receiver of the path change notifications
	 */
	 
   public ESEFullPathNotification(PostOffice po, IESEFullPathNotification notification) 
   {  
     // The PostOffice goes to the superclass, which routes the messages to the client that started
     // the query.
     super(po);
     fNotification = notification;
	}
   
  /** 
   * @see com.dorratra.isengard.ongoingquery.AQueryNotification#dataAdded(java.util.Collection)
   */
  public final void dataAdded(Collection dataset)
  {
    // Every element must be a MetricPathAnnotation, or toArray throws ArrayStoreException. An
    // empty dataset passes an empty array, never null.
    fNotification.pathsAdded((MetricPathAnnotation[]) dataset.toArray(new MetricPathAnnotation[0]));
  }
  
  /** 
   * @see com.dorratra.isengard.ongoingquery.AQueryNotification#dataRemoved(java.util.Collection)
   */
  public final void dataRemoved(Collection dataset)
  {
    fNotification.pathsRemoved((MetricPathAnnotation[]) dataset.toArray(new MetricPathAnnotation[0]));
  }
  
  /** 
   * @see com.dorratra.isengard.ongoingquery.AQueryNotification#dataChanged(java.util.Collection)
   */
  public final void dataChanged(Collection dataset)
  {
    fNotification.pathsChanged((MetricPathAnnotation[]) dataset.toArray(new MetricPathAnnotation[0]));
    
  }		  

  /** 
   * @see com.dorratra.isengard.ongoingquery.AQueryNotification#initialMatchesFinished()
   */
  public void initialMatchesFinished()
  {
    fNotification.initialMatchesFinished();
  
  }

  /** 
   * @see com.dorratra.isengard.ongoingquery.AQueryNotification#noticeException(java.lang.Exception)
   */
  public void noticeException(Exception e) throws ConnectionException
  {
    // Passed through as is. The receiver's noticeException declares no checked exception.
    fNotification.noticeException(e);
  
  }
   
}
