package com.dorratra.introscope.spec.server.beans.metricdata;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;

/**
 * Composite IDataBlob that wraps underlying IDataBlobs.
 * 
 * <p>Transmitted over the wire as a "list-of-blobs".
 */
public final class CompositeDataBlob extends AbstractDataBlob
{
  /**
   * Sorted by start timestamp, with at most one blob per start. Blobs without data are never
   * added.
   */
  private ArrayList<IDataBlob> m_blobs; 
  /**
   * Set only in addBlob, when an incoming blob replaces one with the same start.
   */
  private long                 m_stopTimestamp;
  
  public CompositeDataBlob(int numBlobs)
  {
    m_blobs = new ArrayList<IDataBlob>(numBlobs);
  }
  
  public void addBlob(IDataBlob blob)
  {
  	// quietly discard blobs that have no data.
  	if (!blob.hasData()) 
  	{
  		return;
  	}
  	
    long newStart = blob.getStartTimestampInMillis();
    long newStop = blob.getStopTimestampInMillis();       
    
    int index = 0;
    int numBlobs = m_blobs.size();
    
    // Finds the first blob that starts later than the new one. With starts at 0 and 60000, a new
    // start of 30000 is inserted at index 1.
    for ( ; index < numBlobs; index++)
    {
      IDataBlob element = m_blobs.get(index);
      long start = element.getStartTimestampInMillis();
      
      // blobs are ordered by their start-timestamps.
      //
      if (newStart < start)
      {
        break;
      }
      
      // we've got two blobs (incoming vs list) with the same start timestamp.  
      // if this guy is "bigger", then replace the entry.  otherwise, discard the incoming data.
      if (newStart == start)
      {
        // For blobs with the same start, the longer one wins. An incoming blob that is equal or
        // shorter is discarded.
        if (newStop > element.getStopTimestampInMillis())
        {
          m_stopTimestamp = newStop;
          m_blobs.set(index, blob);
        }

        return;
      }
    }
    
    m_blobs.add(index, blob);
  }

  /**
   * Return true if any of the underlying blobs returns true for IDataBlob.hasData() 
   * 
   * @see com.dorratra.introscope.spec.server.beans.metricdata.IDataBlob#hasData()
   */
  public boolean hasData()
  {   
    for (IDataBlob blob : m_blobs)  
    {
      if (blob.hasData()) 
      {
        return true;
      }
    }
    
    return false;
  }
  
  /**
   * Return the start timestamp of the first blob contained within this composite.
   * 
   * @see com.dorratra.introscope.spec.server.beans.metricdata.IDataBlob#getStartTimestampInMillis()
   */
  public long getStartTimestampInMillis()
  {
    // ArrayList.get(0) throws IndexOutOfBoundsException when the composite holds no blobs.
    return m_blobs.get(0).getStartTimestampInMillis();
  }

  /**
   * Return the latest stop timestamp of the blobs contained within this composite.
   * 
   * @see com.dorratra.introscope.spec.server.beans.metricdata.IDataBlob#getStopTimestampInMillis()
   */
  public long getStopTimestampInMillis()
  {
    long stop = 0;
    for (IDataBlob blob : m_blobs)
    {
      stop = Math.max(stop, blob.getStopTimestampInMillis());
    }
    return stop;
  }
  
  /**
   * Iterate over each wrapped IDataBlob individually.
   * 
   * @see com.dorratra.introscope.spec.server.beans.metricdata.IDataBlob#iterateMetricData(com.dorratra.introscope.spec.server.beans.metricdata.IMetricDataIterator, long, long)
   */
  public void iterateMetricData(IMetricDataIterator it, final long queryStart, final long queryStop)
  { 
    // forwards data but swallows the per-blob endData calls
    class PassThroughIterator implements IMetricDataIterator 
    {
      IMetricDataIterator it;
      
      public PassThroughIterator(IMetricDataIterator it)
      {
        this.it = it;
      }
      
      /**
       * Swallowed here. A single endData is sent to the caller after all the blobs have been
       * iterated.
       */
      public void endData() { }

      public void acceptData(int typeCookie, long periodInMillis, long endTimestamp, long count, long min, long val, long max)
      {
        it.acceptData(typeCookie, periodInMillis, endTimestamp, count, min, val, max);
      }
    }
    
    PassThroughIterator passThru = new PassThroughIterator(it);
    
    for (int i=0, len=m_blobs.size(); i<len; )
    {
      IDataBlob blob = m_blobs.get(i++);
      
      long segQueryStop;
      
      // Skips blobs that lie wholly outside the query range.
      if ((segQueryStop = blob.getStopTimestampInMillis()) < queryStart 
          || blob.getStartTimestampInMillis() > queryStop)
      {
        continue;
      }
      
      // setup a query that stops either at "query stop" or at the next blob start.
      if (i < len)
      {
        // Clips each blob at the next blob's start, so overlapping data is reported once. For
        // blobs [0, 90000] and [60000, 120000], the first is read only up to 60000.
        segQueryStop = Math.min(queryStop, m_blobs.get(i).getStartTimestampInMillis());        
      }
     
      // A segment that ends at or before queryStart contributes nothing.
      if (queryStart < segQueryStop)
      {
      	blob.iterateMetricData(passThru, queryStart, Math.min(segQueryStop, queryStop));
      }
    }
    
    it.endData();
  }
  
  /**
   * @see com.dorratra.introscope.spec.server.beans.metricdata.IDataBlob#trim(long, long)
   */
  public void trim(long newStart, long newStop)
  {
  	// get rid of blobs that fall outside the range, and trim those that extend past it.
  	
    int bytesBefore = 0;
    // The size is measured only when tracked, because each size() call sums every wrapped blob.
    if (fMt != null)
    {
      bytesBefore = size();
    }
    
    // Walks backwards so that removing index i does not shift the blobs still to be visited.
    for (int i=m_blobs.size()-1; i >= 0; i--)
    {
      IDataBlob blob = m_blobs.get(i);
      if (blob.getStopTimestampInMillis() <= newStart || blob.getStartTimestampInMillis() > newStop)
      {
        m_blobs.remove(i);
      }
      if (blob.getStopTimestampInMillis() > newStop || blob.getStartTimestampInMillis() < newStart)
      {
        blob.trim(newStart, newStop);
      }
    }
    
    if (fMt != null)
    {
      int bytesAfter = size();
      if (bytesBefore != bytesAfter)
      {
        // report the change in size to the tracker
        fMt.add(bytesAfter-bytesBefore);
      }
    }
  }
  
  /**
   * Reconstructing constructor -- for deserialization.
   */
  public CompositeDataBlob(ObjectInput in) throws IOException, ClassNotFoundException
  {
    // Reads the list written by writeExternal.
    m_blobs = (ArrayList<IDataBlob>) in.readObject();    
  }
  
  /**
   * Transmit the underlying array of IDataBlobs.
   * 
   * @see com.dorratra.introscope.spec.server.beans.metricdata.IDataBlob#writeExternal(java.io.ObjectOutput)
   */
  public void writeExternal(ObjectOutput out) throws IOException
  {    
    out.writeObject(m_blobs);
    
    // Once the blobs are written, their charge is released from the tracker, in the same way
    // markMemoryReleased does.
    if (fMt != null)
    {
      fMt.add(-size());
      fMt = null;
    }
  }

  /**
   * Return the total size of the wrapped blobs.
   * 
   * @see com.dorratra.introscope.spec.server.beans.metricdata.IDataBlob#size()
   */
  public int size()
  {
    // Sum of the wrapped blobs' sizes. An empty composite reports 0.
    int retval = 0;
    for (IDataBlob blob : m_blobs)
    {
      retval += blob.size();
    }
    return retval;
  }
}
