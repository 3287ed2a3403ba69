/*
 * Holds one subscription's metric values together with a hole count, quantum data and bounds that
 * the caller computes and passes in. The constructor stores the value array and bounds as given,
 * and plain getters return them, mapping infinite bounds to a caller default. Timestamp, value,
 * min and max views as double arrays are built on first request under the object's lock and cached
 * in volatile fields. Quantum numbers map to array positions on the basis that the values are
 * evenly spaced by the subscription's frequency and end at the latest quantum.
 */
package com.dorratra.introscope.util.subscription;

import com.dorratra.introscope.spec.metric.Metric;
import com.dorratra.introscope.spec.server.beans.metricdata.IMetricDataValue;
import com.dorratra.wilyassert.Assertion;

/**
 * CHEATSHEET
 * <table>
 * <tr><th align="left">Synchronization</th></tr>
 * <tr><td><ul>
 * <li>The derived double arrays are computed lazily under the object's lock;
 * the value arrays themselves could be mutated.
 * </ul></td></tr>
 * <tr><th align="left">Serialization</th></tr>
 * <tr><td><ul>
 * <li>Does not implement <code>java.io.Serializable</code>.
 * </ul></td></tr>
 * </table>
 */

public final class SubscriptionData {




  private final SubscriptionKey fSubscription;

  /**
   * The caller's array is stored and returned by getAllValues without a copy, so the caller and
   * every reader share it.
   */
  private final IMetricDataValue[] fValues;

  /**
   * These four caches start null and are each filled once; volatile lets the unlocked fast paths
   * see a fully built array.
   */
  private volatile double[] fTimestampsAsDoubles;

  private volatile double[] fValuesAsDoubles;
  private volatile double[] fMinsAsDoubles;
  private volatile double[] fMaxesAsDoubles;

  private final int fQuantumInSeconds;
  private final long fLatestQuantum;

  private final int fNumHoleValues;

  /**
   * A minimum of POSITIVE_INFINITY or a maximum of NEGATIVE_INFINITY is treated as no bound: the
   * getters below return the caller's default instead.
   */
  private final double fValueMinimum;
  private final double fValueMaximum;

  private final double fMinMinimum;
  private final double fMinMaximum;
  private final double fMaxMinimum;
  private final double fMaxMaximum;





  /**
   * The hole count and all six bounds are taken on trust from the caller; only the hole count is
   * checked later, by an assertion in getHoleValueCount.
   */
  public SubscriptionData(SubscriptionKey subscription, IMetricDataValue[] values, int quantumInSeconds, long latestQuantum, int numHoleValues, double valueMinimum, double valueMaximum, double minMinimum, double minMaximum, double maxMinimum, double maxMaximum) {
    super();
    assert values != null;




    fSubscription = subscription;

    fValues = values;

    fQuantumInSeconds = quantumInSeconds;
    fLatestQuantum = latestQuantum;

    fNumHoleValues = numHoleValues;

    fValueMinimum = valueMinimum;
    fValueMaximum = valueMaximum;

    fMinMinimum = minMinimum;
    fMinMaximum = minMaximum;
    fMaxMinimum = maxMinimum;
    fMaxMaximum = maxMaximum;
  }






  public SubscriptionKey getSubscription() { return fSubscription; }

  public Metric getMetric() { return getSubscription().getMetric(); }



  public double[] getAllTimestampsAsDoubles() {
    // Fast path once computed; otherwise build it under the lock
    if(fTimestampsAsDoubles != null) return fTimestampsAsDoubles;
    return safeGetAllTimestampsAsDoubles();
  }

  /**
   * Checks the field again under the lock, so two threads that both pass the fast path build the
   * array only once; the array is fully filled before it is assigned.
   */
  private synchronized double[] safeGetAllTimestampsAsDoubles() {
    if(fTimestampsAsDoubles == null) {
      double[] timestamps = new double[fValues.length];
      for(int i = 0; i < fValues.length; ++i) {
        // Stop time in milliseconds divided by 1000 gives seconds; for example, 90000 ms becomes
        // 90.
        timestamps[i] = fValues[i].getStopTimestampInMillis() / 1000;
      }
      fTimestampsAsDoubles = timestamps;
    }
    return fTimestampsAsDoubles;
  }

  /**
   * The defaultValue counts only on the call that builds the cache: later calls return the same
   * array whatever default they pass.
   */
  public double[] getAllValuesAsDoubles(double defaultValue) {
    // Fast path once computed; otherwise build it under the lock
    if(fValuesAsDoubles != null) return fValuesAsDoubles;
    return safeGetAllValuesAsDoubles(defaultValue);
  }

  private synchronized double[] safeGetAllValuesAsDoubles(double defaultValue) {
    if(fValuesAsDoubles == null) {
      double[] values = new double[fValues.length];
      for(int i = 0; i < fValues.length; ++i) {
        values[i] = fValues[i].getValueAsDouble(defaultValue);
      }
      fValuesAsDoubles = values;
    }
    return fValuesAsDoubles;
  }

  /**
   * Min and max views follow the same build-once rule, default included.
   */
  public double[] getAllMinsAsDoubles(double defaultValue) {
    // Fast path once computed; otherwise build it under the lock
    if(fMinsAsDoubles != null) return fMinsAsDoubles;
    return safeGetAllMinsAsDoubles(defaultValue);
  }

  private synchronized double[] safeGetAllMinsAsDoubles(double defaultValue) {
    if(fMinsAsDoubles == null) {
      double[] mins = new double[fValues.length];
      for(int i = 0; i < fValues.length; ++i) {
        mins[i] = fValues[i].getMinAsDouble(defaultValue);
      }
      fMinsAsDoubles = mins;
    }
    return fMinsAsDoubles;
  }

  public double[] getAllMaxesAsDoubles(double defaultValue) {
    // Fast path once computed; otherwise build it under the lock
    if(fMaxesAsDoubles != null) return fMaxesAsDoubles;
    return safeGetAllMaxesAsDoubles(defaultValue);
  }

  private synchronized double[] safeGetAllMaxesAsDoubles(double defaultValue) {
    if(fMaxesAsDoubles == null) {
      double[] maxes = new double[fValues.length];
      for(int i = 0; i < fValues.length; ++i) {
        maxes[i] = fValues[i].getMaxAsDouble(defaultValue);
      }
      fMaxesAsDoubles = maxes;
    }
    return fMaxesAsDoubles;
  }





  public IMetricDataValue[] getAllValues() { return fValues; }

  public int getValueCount() { return fValues.length; }

  /**
   * With assertions on, the stored count is compared against a fresh scan of dataIsAbsent over
   * every value.
   */
  public int getHoleValueCount() { assert (fNumHoleValues == debug_countHoleValues()); return fNumHoleValues; }

  private int debug_countHoleValues() {
    int count = 0;
    for(IMetricDataValue element : fValues) {
      if(element.dataIsAbsent()) ++count;
    }
    return count;
  }



  /**
   * For example, a stored minimum of POSITIVE_INFINITY with a default of 0 returns 0; any finite
   * minimum is returned as is.
   */
  public double getValueMinimumAsDouble(double defaultValue) { if(fValueMinimum == Double.POSITIVE_INFINITY) return defaultValue; return fValueMinimum; }
  
  public double getValueMaximumAsDouble(double defaultValue) { if(fValueMaximum == Double.NEGATIVE_INFINITY) return defaultValue; return fValueMaximum; }




  public double getMinMinimumAsDouble(double defaultValue) { if(fMinMinimum == Double.POSITIVE_INFINITY) return defaultValue; return fMinMinimum; }

  public double getMinMaximumAsDouble(double defaultValue) { if(fMinMaximum == Double.NEGATIVE_INFINITY) return defaultValue; return fMinMaximum; }





  public double getMaxMinimumAsDouble(double defaultValue) { if(fMaxMinimum == Double.POSITIVE_INFINITY) return defaultValue; return fMaxMinimum; }

  public double getMaxMaximumAsDouble(double defaultValue) { if(fMaxMaximum == Double.NEGATIVE_INFINITY) return defaultValue; return fMaxMaximum; }





  public long getLatestQuantum() { return fLatestQuantum; }

  /**
   * Values are taken as evenly spaced one frequency apart and ending at the latest quantum: with
   * latest quantum 100, 5 values and a frequency of 4 quantums, the earliest is 100 - 4 * 4 = 84.
   * An empty set returns -1.
   */
  public long getEarliestQuantum() {
    if(getValueCount() > 0) {
      return fLatestQuantum - ((getValueCount() - 1) * getFrequencyInQuantums());
    } else {
      return -1;
    }
  }



  /**
   * Both timestamp getters build the timestamp cache if needed and read its first or last entry,
   * truncated to a long; an empty set gives Long.MAX_VALUE here and 0 for the latest.
   */
  public long getEarliestTimestampInSeconds() {
    if(fTimestampsAsDoubles == null) safeGetAllTimestampsAsDoubles();
    if( (fTimestampsAsDoubles == null) || (fTimestampsAsDoubles.length == 0) ) return Long.MAX_VALUE;
    return (long)fTimestampsAsDoubles[0];
  }

  public long getLatestTimestampInSeconds() {
    if(fTimestampsAsDoubles == null) safeGetAllTimestampsAsDoubles();
    if( (fTimestampsAsDoubles == null) || (fTimestampsAsDoubles.length == 0) ) return 0;
    return (long)fTimestampsAsDoubles[(fTimestampsAsDoubles.length - 1)];
  }




  /**
   * Integer division: a 60-second period over a 15-second quantum gives 4.
   */
  public int getFrequencyInQuantums() { return getSubscription().getFrequency().getPeriodInSeconds() / fQuantumInSeconds; }

  public int getQuantumInSeconds() { return fQuantumInSeconds; }




  /**
   * The assertions require a non-empty set and a quantum between the earliest and latest quantum
   * inclusive; with assertions off, an index outside the array yields null instead.
   */
  public IMetricDataValue getValueForQuantum(long quantum) {




      assert getValueCount() > 0;
      assert quantum <= getLatestQuantum();
      assert quantum >= getEarliestQuantum();




      int index = quantumToIndex(quantum);




          if( (index >= 0) && (index < fValues.length) ) return fValues[index];
          else return null;
  }

  /**
   * Continuing the example above, quantum 92 is a multiple of 4 and maps to index (92 - 84) / 4 =
   * 2.
   */
  private int quantumToIndex(long quantum) {
    Assertion.wilyAssert((quantum % getFrequencyInQuantums()) == 0);
    return (int)((quantum - getEarliestQuantum()) / getFrequencyInQuantums());
  }




  /**
   * Bounds print as default when there are no values; otherwise an infinite bound prints as 0.0
   * because the getters are given a default of 0.
   */
  public String toString() {
    String valueMinString = (getValueCount() == 0) ? "default" : Double.toString(getValueMinimumAsDouble(0));
    String valueMaxString = (getValueCount() == 0) ? "default" : Double.toString(getValueMaximumAsDouble(0));
    String minMinString = (getValueCount() == 0) ? "default" : Double.toString(getMinMinimumAsDouble(0));
    String minMaxString = (getValueCount() == 0) ? "default" : Double.toString(getMinMaximumAsDouble(0));
    String maxMinString = (getValueCount() == 0) ? "default" : Double.toString(getMaxMinimumAsDouble(0));
    String maxMaxString = (getValueCount() == 0) ? "default" : Double.toString(getMaxMaximumAsDouble(0));
    return getClass().getName()  + ": "
    + "metric = " + getMetric()
    + ", value count = " + getValueCount() + ", hole count = " + getHoleValueCount()
    + ", min = " + valueMinString + ", max = " + valueMaxString
    + ", min = " + minMinString + ", max = " + minMaxString
    + ", min = " + maxMinString + ", max = " + maxMaxString
    ;
  }




}
