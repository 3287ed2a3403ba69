/*
 * Holds a Metric with a long array and an end bit position, and exposes an Iterable view over
 * them. Each iterator's position starts at zero and is compared with m_lastBitPos to decide
 * whether elements remain.
 */
package com.dorratra.introscope.spec.server.beans.metricdata;

import com.dorratra.introscope.em.client.properties.Messages;
import com.dorratra.introscope.spec.metric.Metric;
import com.dorratra.util.io.IConstructorExternalizable;

import java.io.IOException;
import java.io.ObjectOutput;
import java.util.Iterator;

public class CompressedMetricDataList implements IConstructorExternalizable, Iterable
{
  Metric m_metric;
  int m_lastBitPos;
  long[] m_blob;
  
  /**
   * Package-private, so only code in this package creates lists; the array and bit position are
   * left unset here.
   */
  CompressedMetricDataList(Metric  metric)
  {
    m_metric = metric;
  }
  
  /**
   * @see com.dorratra.util.io.IConstructorExternalizable#writeExternal(java.io.ObjectOutput)
   */
  public void writeExternal(ObjectOutput out) throws IOException
  {
    // nothing is written
  }
  
  /**
   * @see java.lang.Iterable#iterator()
   */
  public Iterator iterator()
  {
    return new CompressedMetricDataListIterator();
    
  }
  
  private class CompressedMetricDataListIterator implements Iterator
  {
    int curBitPos;
    
    /**
     * @see java.util.Iterator#hasNext()
     */
    public boolean hasNext()
    {
      // With m_lastBitPos left at its default of zero, this returns false at once.
      if (curBitPos < m_lastBitPos)
      {
        return true;
      }
      else
      {
        return false;
      }
    }

    /**
     * @see java.util.Iterator#next()
     */
    public Object next()
    {
      // not implemented; always returns null
      return null;
    }

    /**
     * @see java.util.Iterator#remove()
     */
    public void remove()
    {
      throw new UnsupportedOperationException(Messages.getString("CompressedMetricDataList.RemoveOperationUnsupportedError_Log")); //$NON-NLS-1$
    }
  }

}
