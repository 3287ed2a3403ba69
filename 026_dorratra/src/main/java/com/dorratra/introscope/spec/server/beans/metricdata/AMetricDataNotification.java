/*
 * Base notification that turns incoming per-metric data blobs into timesliced result sets and
 * passes them to handleData overloads that subclasses override. The query time and the total and
 * clamped counts arrive first through their own handleData calls and are kept in fields, because
 * blob processing reads them. Blobs then build up in a map keyed by Long until a null blob flushes
 * it.
 */
package com.dorratra.introscope.spec.server.beans.metricdata;

import com.dorratra.introscope.server.enterprise.entity.clock.TimeMarker;
import com.dorratra.introscope.spec.metric.Metric;
import com.dorratra.isengard.messageprimitives.ConnectionException;

import java.util.TreeMap;

/**
 * For simplified implementation of an data notification.
 *
 */
public abstract class AMetricDataNotification 
  implements IChunkedMetricDataNotification
{
  private TreeMap<Long, ITimeslicedResultSet> fTreeMap = new TreeMap<Long, ITimeslicedResultSet>();
  protected NormalizedQueryTime fQueryTime;
  protected int fTotalCount, fClampedCount;

  public AMetricDataNotification() {
  }
  
  /**
   * Does nothing by default; the array overload and the flush path route every result set here, so
   * subclasses override this to receive them.
   */
  public void handleData(ITimeslicedResultSet incomingData) {} 

  public void handleData(ITimeslicedResultSet incomingData[])
  {
    for (ITimeslicedResultSet element : incomingData) {
      handleData(element);
    }
  }

  public void handleData(NormalizedQueryTime queryTime) throws ConnectionException {
    fQueryTime = queryTime;
  }

  public void handleData(int totalCount, int clampedCount) throws ConnectionException {
    fTotalCount = totalCount;
    fClampedCount = clampedCount;
  }
  
  public void handleData(Metric metric, IDataBlob incomingBlob) throws ConnectionException
  {
    if (incomingBlob != null) {
      MetricQueryFunctionHelper.processBlob(metric, incomingBlob, fQueryTime, fTotalCount, fClampedCount, fTreeMap);
    } else {
      ITimeslicedResultSet[] arr = MetricQueryFunctionHelper.getResults(fTreeMap, null, fClampedCount);
      fTreeMap.clear();

      if (arr.length == 0) {
        // no results: still send a single empty result set for the query start
        TimeslicedResultSet[] rsa = { new TimeslicedResultSet (
            new TimeMarker (fQueryTime.getStartTime(), fQueryTime.getStartTime()/15000L, 15),
              fQueryTime.getQueryRange().getFrequency(), true) };
        handleData(rsa);
      } else {
        handleData(arr);
      }
    }
  }

  public void handleData(Metric[] metrics, IDataBlob incomingBlobs[]) throws ConnectionException {
    if (metrics == null || incomingBlobs == null) { 
      return; 
    }
    // Walks by the length of metrics, so incomingBlobs must be at least as long; either array
    // being null drops the whole call.
    for ( int i=0; i < metrics.length; i++ ) {
      handleData( metrics[i], incomingBlobs[i] );
    }
  }

  public void queryComplete() {}

  public void reportException(Exception e) {}

  public void entireSetChanged() {}

  /**
   * Allow IDataBlob implementations that require cleanup do so here.
   */
  public void closing(){}
}
