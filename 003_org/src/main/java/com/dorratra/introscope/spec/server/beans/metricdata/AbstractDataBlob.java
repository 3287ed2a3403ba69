/*
 * Base for compact stores of metric data values that span a start and stop timestamp. Subclasses
 * implement iterateMetricData for a time range, and each read helper here calls it with an
 * InflatingMetricDataIterator and returns what that iterator collected. When no range is given the
 * helpers use 0 to Long.MAX_VALUE. The class also keeps a memory tracker informed: registration
 * adds size(), and release, or finalization while still registered, subtracts it.
 */
package com.dorratra.introscope.spec.server.beans.metricdata;

import java.io.IOException;
import java.io.ObjectOutput;
import java.util.List;

public abstract class AbstractDataBlob implements IDataBlob
{
  /**
   * Non-null exactly while this blob is counted in a tracker.
   */
  protected transient IMemoryTracker fMt;

  /**
   * @see com.dorratra.introscope.spec.server.beans.metricdata.IDataBlob#iterateMetricData(IMetricDataIterator, long, long)
   */
  public abstract void iterateMetricData(IMetricDataIterator inMetricDataIterator, long aStartTime, long aStopTime);


  /**
   * @see com.dorratra.introscope.spec.server.beans.metricdata.IDataBlob#writeExternal(ObjectOutput)
   */
  public abstract void writeExternal(ObjectOutput out) throws IOException;


  /**
   * @see com.dorratra.introscope.spec.server.beans.metricdata.IDataBlob#getStartTimestampInMillis()
   */
  public abstract long getStartTimestampInMillis();


  /**
   * @see com.dorratra.introscope.spec.server.beans.metricdata.IDataBlob#getStopTimestampInMillis()
   */
  public abstract long getStopTimestampInMillis();


  /**
   * @see com.dorratra.introscope.spec.server.beans.metricdata.IDataBlob#hasData()
   */
  public abstract boolean hasData();


  /**
   * @see com.dorratra.introscope.spec.server.beans.metricdata.IDataBlob#trim(long, long)
   */
  public abstract void trim(long aStartTime, long aStopTime);


  /**
   * @see com.dorratra.introscope.spec.server.beans.metricdata.IDataBlob#getMetricDataValues()
   */
  public List<IMetricDataValue> getMetricDataValues()
  {
    // The range 0 to Long.MAX_VALUE covers every non-negative timestamp, that is, the whole blob.
    return getMetricDataValues(0, Long.MAX_VALUE);
  }


  /**
   * @see com.dorratra.introscope.spec.server.beans.metricdata.IDataBlob#getMetricDataValues(long, long)
   */
  public List<IMetricDataValue> getMetricDataValues(long aStartTimeInMillis, long aStopTimeInMillis)
  {
    InflatingMetricDataIterator iterator = new InflatingMetricDataIterator();
    iterateMetricData(iterator, aStartTimeInMillis, aStopTimeInMillis);

    return iterator.getInflatedDataArray();
  }


  /**
   * @see com.dorratra.introscope.spec.server.beans.metricdata.IDataBlob#inflate()
   */
  public IMetricDataValue[] inflate()
  {
    InflatingMetricDataIterator iterator = new InflatingMetricDataIterator();
    iterateMetricData(iterator, 0, Long.MAX_VALUE);
    return iterator.getInflatedData();
  }


  /**
   * @see com.dorratra.introscope.spec.server.beans.metricdata.IDataBlob#inflate(long, long)
   */
  public IMetricDataValue[] inflate(long aStartTimeInMillis, long aStopTimeInMillis)
  {
    InflatingMetricDataIterator iterator = new InflatingMetricDataIterator();
    iterateMetricData(iterator, aStartTimeInMillis, aStopTimeInMillis);
    return iterator.getInflatedData();
  }


  /**
   * @see IDataBlob#iterateMetricData(IMetricDataIterator)
   */
  public void iterateMetricData(IMetricDataIterator iterator)
  {
    iterateMetricData(iterator, 0, Long.MAX_VALUE);
  }


  /**
   * @see IDataBlob#registerMemoryTracker(IDataBlob.IMemoryTracker)
   */
  public void registerMemoryTracker(IMemoryTracker mt)
  {
    // Only the first tracker is counted; later calls return early so size() is never added twice.
    // A null tracker throws NullPointerException.
    if (this.fMt != null)
    {
      return;
    }

    mt.add(size());
    this.fMt = mt;
  }


  /**
   * @see IDataBlob#markMemoryReleased()
   */
  public void markMemoryReleased()
  {
    if (this.fMt == null)
    {
      return;
    }

    // Subtracts the current size(), so size() must be unchanged since registration for the
    // tracker's total to net back out. Clearing fMt turns repeat calls and the finalizer into
    // no-ops.
    this.fMt.add(-size());
    this.fMt = null;
  }


  /**
   * @see java.lang.Object#finalize()
   */
  protected void finalize()
    throws Throwable
  {
    try
    {
      // Backstop for blobs dropped while still registered, so that their size does not stay
      // counted.
      if (this.fMt != null)
      {
        this.fMt.add(-size());
        this.fMt = null;
      }
    }
    finally
    {
      // Runs in finally so the superclass finalizer runs even if the tracker update throws.
      super.finalize();
    }
  }
}
