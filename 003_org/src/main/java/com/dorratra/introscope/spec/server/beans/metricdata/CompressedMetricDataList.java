/*
 * Holds a metric together with a packed long array and the bit position where the packed data
 * ends; the iterator walks a bit cursor from zero toward that end.
 */
package com.dorratra.introscope.spec.server.beans.metricdata;

import com.dorratra.introscope.em.client.properties.Messages;
import com.dorratra.introscope.spec.metric.Metric;
import com.dorratra.util.io.IConstructorExternalizable;

import java.io.IOException;
import java.io.ObjectOutput;
import java.util.Iterator;

/**
 * Compressed list of data for a single metric.
 */
public class CompressedMetricDataList
  implements IConstructorExternalizable, Iterable
{

  Metric m_metric;
  int m_lastBitPos;
  long m_blob[];

  CompressedMetricDataList(Metric metric)  {
    m_metric = metric;
  }

  public void writeExternal(ObjectOutput out)
      throws IOException
  {
    // nothing is written
  }


  private class CompressedMetricDataListIterator implements Iterator
  {

    /**
     * Starts at 0, so iteration is empty whenever m_lastBitPos is 0 or less.
     */
    int curBitPos;

    public boolean hasNext()
    {
      if (curBitPos < m_lastBitPos) {
        return true;
      }
      return false;
    }

    public Object next()
    {
      return null;
    }

    public void remove()
    {
      throw new UnsupportedOperationException(Messages.getString("CompressedMetricDataList.RemoveOperationUnsupportedError_Log"));
    }

  }

  public Iterator iterator()
  {
    return new CompressedMetricDataListIterator();
  }

}
