/*
 * Base class for receivers of chunked metric query results. The caller first passes the normalized
 * query time and the total and clamped counts, which the later steps read. Each metric's data blob
 * is then folded by MetricQueryFunctionHelper into a shared TreeMap. A null blob marks the end of
 * a batch: the accumulated result sets are extracted, the map is cleared, and the sets are handed
 * one at a time to handleData(ITimeslicedResultSet), which subclasses override.
 */
package com.dorratra.introscope.spec.server.beans.metricdata;

import com.dorratra.introscope.server.enterprise.entity.clock.TimeMarker;
import com.dorratra.introscope.spec.metric.Metric;
import com.dorratra.isengard.messageprimitives.ConnectionException;

import java.util.TreeMap;

public abstract class AMetricDataNotification implements IChunkedMetricDataNotification
{
    
  /**
   * Accumulates results across blobs until a null blob flushes it; the helper decides its
   * contents, which the TreeMap keeps ordered by their Long keys.
   */
  private TreeMap<Long, ITimeslicedResultSet> fTreeMap;
  protected NormalizedQueryTime fQueryTime;
  protected int fTotalCount;
  protected int fClampedCount;
  
  
  public AMetricDataNotification()
  {
    this.fTreeMap = new TreeMap<Long, ITimeslicedResultSet>();
  }

  
  public void handleData(ITimeslicedResultSet[] results)
  {
    Object[] resultsToReturn = results;

    for (ITimeslicedResultSet result : (ITimeslicedResultSet[]) resultsToReturn)
    {
      handleData(result);
    }
  }
  

  /**
   * No-op default; subclasses override this to receive each delivered result set.
   */
  public void handleData(ITimeslicedResultSet result){}

    
  /**
   * @see com.dorratra.introscope.spec.server.beans.metricdata.IChunkedMetricDataNotification#handleData(com.dorratra.introscope.spec.server.beans.metricdata.NormalizedQueryTime)
   */
  public void handleData(NormalizedQueryTime queryTime) throws ConnectionException
  {
    this.fQueryTime = queryTime;    
  }

  
  /**
   * @see com.dorratra.introscope.spec.server.beans.metricdata.IChunkedMetricDataNotification#handleData(int, int)
   */
  public void handleData(int totalCount, int clampedCount) throws ConnectionException
  {
    this.fTotalCount = totalCount;
    this.fClampedCount = clampedCount;
  }

  
  public void handleData(Metric metric, IDataBlob blob) throws ConnectionException
  {         
    if (blob != null)
    {
      MetricQueryFunctionHelper.processBlob(metric, blob, this.fQueryTime, this.fTotalCount, this.fClampedCount, this.fTreeMap);
    }
    else
    {
      ITimeslicedResultSet[] results = MetricQueryFunctionHelper.getResults(this.fTreeMap, null,this.fClampedCount);
      this.fTreeMap.clear();
      // fQueryTime must have been set before a null blob arrives, since the placeholder below
      // reads it. For a start time of 60000 the TimeMarker receives 60000 and 60000/15000 = 4.
      if (results.length == 0)
      {
        /* Send an empty set if no results were collected */
        ITimeslicedResultSet[] emptyList = new TimeslicedResultSet[1];
        emptyList[0] = new TimeslicedResultSet(new TimeMarker(this.fQueryTime.getStartTime(), this.fQueryTime.getStartTime()/15000L, 15), this.fQueryTime.getQueryRange().getFrequency(), true);
        handleData(emptyList);      
      }
      else
      {
        /* Otherwise deliver the collected results */
        handleData(results);
      }
    }
  }
  
  
  /**
   * @see com.dorratra.introscope.spec.server.beans.metricdata.IChunkedMetricDataNotification#handleData(com.dorratra.introscope.spec.metric.Metric[], com.dorratra.introscope.spec.server.beans.metricdata.IDataBlob[])
   */
  public void handleData(Metric[] metrics, IDataBlob[] blobs) throws ConnectionException
  {
    // A null array drops the whole call. blobs must be at least as long as metrics, and a null
    // entry flushes the batch partway through the loop before the later metrics are processed.
    if (metrics == null || blobs == null)
    {
      return;
    }

    for (int i = 0; i < metrics.length; i++)
    {
      handleData(metrics[i], blobs[i]);
    }
  }
  
  
  /**
   * @see com.dorratra.introscope.spec.server.beans.metricdata.IChunkedMetricDataNotification#queryComplete()
   */
  public void queryComplete(){}


  /**
   * @see com.dorratra.introscope.spec.server.beans.metricdata.IChunkedMetricDataNotification#reportException(java.lang.Exception)
   */
  public void reportException(Exception exception){}


  /**
   * @see com.dorratra.introscope.spec.server.beans.metricdata.IMetricDataNotification#entireSetChanged()
   */
  public void entireSetChanged(){}
  
  
  public void closing(){}
     
}
