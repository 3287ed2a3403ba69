/*
 * Gives data blobs their reading helpers and memory accounting, built on a single abstract
 * iterateMetricData. Each inflate and getMetricDataValues variant runs an
 * InflatingMetricDataIterator through iterateMetricData and returns what it gathered; variants
 * without bounds pass 0 to Long.MAX_VALUE to cover the whole blob. A memory tracker, once
 * registered, is credited with size() and later debited by the same amount on release or
 * finalization.
 */
package com.dorratra.introscope.spec.server.beans.metricdata;

import java.io.IOException;
import java.io.ObjectOutput;
import java.util.List;

/**
 * Defines helper routines for all IDataBlob implementations.
 */
public abstract class AbstractDataBlob implements IDataBlob
{
  /**
   * Non-null only while this blob's size() is counted in the tracker; the register, release and
   * finalize paths all keep this invariant.
   */
  protected transient IMemoryTracker fMt = null;
  
  public AbstractDataBlob()
  {
    /*-- no-op --*/
  }

  public abstract void iterateMetricData(IMetricDataIterator iterator, long queryStart, long queryStop);

  public abstract void writeExternal(ObjectOutput out) throws IOException;

  public abstract long getStartTimestampInMillis();

  public abstract long getStopTimestampInMillis();

  public abstract boolean hasData();

  public abstract void trim(long newStart, long newStop);

  /**
   * @see com.dorratra.introscope.spec.server.beans.metricdata.IDataBlob#getMetricDataValues()
   */
  public List<IMetricDataValue> getMetricDataValues()
  {
    return getMetricDataValues(0, Long.MAX_VALUE);
  }

  /**
   * @see com.dorratra.introscope.spec.server.beans.metricdata.IDataBlob#getMetricDataValues(long, long)
   */
  public List<IMetricDataValue> getMetricDataValues(long queryStart, long queryStop)
  {
    InflatingMetricDataIterator imdi = new InflatingMetricDataIterator();
    iterateMetricData(imdi, queryStart, queryStop);
    return imdi.getInflatedDataArray();
  }

  /**
   * @see com.dorratra.introscope.spec.server.beans.metricdata.IDataBlob#inflate()
   */
  public IMetricDataValue[] inflate()
  {
    InflatingMetricDataIterator imdi = new InflatingMetricDataIterator();
    iterateMetricData(imdi, 0, Long.MAX_VALUE);
    return imdi.getInflatedData();
  }

  /**
   * @see com.dorratra.introscope.spec.server.beans.metricdata.IDataBlob#inflate(long, long)
   */
  public IMetricDataValue[] inflate(long queryStart, long queryStop)
  {
    InflatingMetricDataIterator imdi = new InflatingMetricDataIterator();
    iterateMetricData(imdi, queryStart, queryStop);
    return imdi.getInflatedData();
  }
      
  /**  
   * @see com.dorratra.introscope.spec.server.beans.metricdata.IDataBlob#iterateMetricData(com.dorratra.introscope.spec.server.beans.metricdata.IMetricDataIterator)
   */
  public void iterateMetricData(IMetricDataIterator iterator)
  {    
    iterateMetricData(iterator, 0, Long.MAX_VALUE);
  }

  /**  
   * @see com.dorratra.introscope.spec.server.beans.metricdata.IDataBlob#registerMemoryTracker(com.dorratra.introscope.spec.server.beans.metricdata.IDataBlob.IMemoryTracker)
   */
  public void registerMemoryTracker(IMemoryTracker mt)
  {
    // we only track the first allocation.
    if (fMt != null)
    {
      return;
    }
    
    // Counts size() before keeping the tracker, so if the add throws, the blob stays untracked.
    mt.add(size());
    
    fMt = mt;
  }

  public void markMemoryReleased()
  {
    // should never release memory on a blob that was not tracked.
    if (fMt == null)
    {
      return;
    }
    
    fMt.add(-size());
    
    // Clearing the tracker makes a second release, or a later finalize, a no-op, so the size is
    // never subtracted twice.
    fMt = null;
  }
  
  /* (non-Javadoc)
   * @see java.lang.Object#finalize()
   */
  protected void finalize() throws Throwable
  {
    try
    {
      // Subtracts the size only if no earlier release did; the finally block still runs the
      // superclass finalizer if this throws.
      if (fMt != null)
      {
        fMt.add(-size());
        // for good measure
        fMt = null;
      }
    }
    finally
    {
      super.finalize();
    }
  }  
}
