/*
 * Callback message that carries metric data results back through a PostOffice under the
 * IChunkedMetricDataNotification interface. The current constructor registers an
 * AMetricDataNotification directly. The deprecated one wraps an IMetricDataNotification in a
 * private adapter, so older receivers get the same chunked calls.
 */
package com.dorratra.introscope.spec.server.beans.metricdata;

import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.callback.Callback;
import com.dorratra.isengard.postoffice.PostOffice;

/**
 * Request message for periodic metric data callback's. 
 * 
 */
public final class AsyncMetricDataResultSet extends Callback
{
  private static final long serialVersionUID =  -235218963553820047L;
  
  
  private static class DelegateChunkDataNotification extends AMetricDataNotification {
    private final IMetricDataNotification fNotification;
    
    public DelegateChunkDataNotification(IMetricDataNotification notification) {
      fNotification = notification;
    }
    
    /**
     * Catches per element, so a ConnectionException on one result set still lets the rest be
     * delivered. The catch is needed because the overridden method declares no checked exceptions.
     */
    public void handleData(ITimeslicedResultSet incomingData[]) {
      for (ITimeslicedResultSet element : incomingData) { 
        try {
          fNotification.handleData(element);
        } 
        catch (ConnectionException ignore) {
          ;// Do Nothing
        }
      }
    }
    
    public void queryComplete() {
      try {
        fNotification.queryComplete();
      } 
      catch (ConnectionException ignore) {
        ;// Do nothing
      }
    }
    
    public void reportException(Exception e) {
      try {
        fNotification.reportException(e);
      } catch (ConnectionException ignore) {
        ;// Do Nothing
      }
    }
  }
  
	/**
	 * For deserialization.
	 * @deprecated
	 */
	public AsyncMetricDataResultSet() {
	}
	
	/**
	 * @param po
	 * @param notification
	 * @deprecated
	 */
	public AsyncMetricDataResultSet(PostOffice po, IMetricDataNotification notification) {
	  // Adapts the older notification type, then takes the chunked-notification constructor path.
	  this(po, new DelegateChunkDataNotification(notification) );
	}
  
	/**
	 * @param po
	 * @param notification
	 */
	public AsyncMetricDataResultSet(PostOffice po, AMetricDataNotification notification) {
	  super(po, IChunkedMetricDataNotification.class, notification);
	}
}
