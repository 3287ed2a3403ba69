/*
 * Value key pairing a metric with a frequency, built only through the static factory, with
 * equality on both parts and a hash computed once in the constructor.
 */
package com.dorratra.introscope.util.subscription;

import com.dorratra.introscope.spec.metric.Frequency;
import com.dorratra.introscope.spec.metric.Metric;

/**
 * CHEATSHEET
 * <table>
 * <tr><th align="left">Synchronization</th></tr>
 * <tr><td><ul>
 * <li>None &ndash; This class is immutable.
 * </ul></td></tr>
 * <tr><th align="left">Serialization</th></tr>
 * <tr><td><ul>
 * <li>Does not implement <code>java.io.Serializable</code>.
 * </ul></td></tr>
 * </table>
 */
public final class SubscriptionKey {




  public static SubscriptionKey getSubscriptionKey(Metric metric, Frequency frequency) {
    return new SubscriptionKey(metric, frequency);
  }



  private final Metric fMetric;

  private final Frequency fFrequency;

  /**
   * Both parts are final, so the hash is computed once; metric and frequency must be non-null,
   * since the constructor calls hashCode on each.
   */
  private final int fHashCode;




  private SubscriptionKey(Metric metric, Frequency frequency) {

    fMetric = metric;
    fFrequency = frequency;

    fHashCode = computeHashCode();
  }




  public Metric getMetric() { return fMetric; }

  public Frequency getFrequency() { return fFrequency; }




  public boolean equals(Object obj) {
    // Only another SubscriptionKey can be equal; null or any other type returns false.
    if(obj != null && obj.getClass() == SubscriptionKey.class){
      SubscriptionKey key = (SubscriptionKey)obj;
      if( !key.fMetric.equals(fMetric) || !key.fFrequency.equals(fFrequency))
        return false;
      return true;

    } else {
      return false;
    }
  }

  public int hashCode() { return fHashCode; }

  /**
   * For example, metric and frequency hashes of 1 and 2 give (17 * 37 + 1) * 37 + 2 = 23312.
   */
  private int computeHashCode() {
    int hash = 17;
    hash = hash * 37 + fMetric.hashCode();
    hash = hash * 37 + fFrequency.hashCode();
    return hash;
  }



}
