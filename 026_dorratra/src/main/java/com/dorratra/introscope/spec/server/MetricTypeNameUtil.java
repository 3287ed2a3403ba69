/*
 * Reports, as plain element-name strings, which underlying type and which first- and second-level
 * subtype elements are set on a bound metric type. Each public method checks the integer, long and
 * string underlying types in that fixed order and returns the name of the first matching set
 * element. Each returns null when nothing matches. The secondary-subtype method shares a private
 * helper for counter variants.
 */
package com.dorratra.introscope.spec.server;

import com.ca.apm.agent.apmservices.client.nass.metricbatch.model.metrictype.KMetricTypeDTDConstants;
import com.dorratra.introscope.xml.binding.CollatingTypeType;
import com.dorratra.introscope.xml.binding.CounterTypeType;
import com.dorratra.introscope.xml.binding.MetricTypeType;
import com.dorratra.introscope.xml.binding.UnderlyingIntegerMetricTypeType;
import com.dorratra.introscope.xml.binding.UnderlyingLongMetricTypeType;
import com.dorratra.introscope.xml.binding.UnderlyingStringMetricTypeType;

public class MetricTypeNameUtil implements KMetricTypeDTDConstants
{
  /**
   * If more than one underlying type were set, the integer one wins because it is checked first.
   */
  public static String getUnderlyingType(MetricTypeType mt)
  {
    if (mt.isSetUnderlyingIntegerMetricType()) return "UnderlyingIntegerMetricType";
    if (mt.isSetUnderlyingLongMetricType()) return "UnderlyingLongMetricType";
    if (mt.isSetUnderlyingStringMetricType()) return "UnderlyingStringMetricType";

    return null;
  }

  /**
   * An underlying type that is set but has none of the listed subtypes falls through to the next
   * underlying type; for example, a long type with only a timestamp element returns
   * "TimestampType".
   */
  public static String getOptionalPrimarySubType(MetricTypeType mt)
  {
    if (mt.isSetUnderlyingIntegerMetricType())
    {
      UnderlyingIntegerMetricTypeType subMT = mt.getUnderlyingIntegerMetricType();
      if (subMT.isSetCounterType()) return "CounterType";
      if (subMT.isSetDurationType()) return "DurationType";
      if (subMT.isSetPercentageType()) return "PercentageType";
      if (subMT.isSetRateType()) return "RateType";
      if (subMT.isSetSaturationType()) return "SaturationType";
    }
    if (mt.isSetUnderlyingLongMetricType())
    {
      UnderlyingLongMetricTypeType subMT = mt.getUnderlyingLongMetricType();
      if (subMT.isSetCounterType()) return "CounterType";
      if (subMT.isSetDurationType()) return "DurationType";
      if (subMT.isSetIntervalCounterType()) return "IntervalCounterType";
      if (subMT.isSetTimestampType()) return "TimestampType";
    }
    if (mt.isSetUnderlyingStringMetricType())
    {
      UnderlyingStringMetricTypeType subMT = mt.getUnderlyingStringMetricType();
      if (subMT.isSetCollatingType()) return "CollatingType";
      if (subMT.isSetIndividualEventsType()) return "IndividualEventsType";
    }
    return null;
  }

  /**
   * The fluctuating variant is checked first; returns null when neither variant is set.
   */
  private static String getCounterSubType(CounterTypeType t)
  {
    if (t.isSetFluctuatingCounter()) return "FluctuatingCounter";
    if (t.isSetMonotonicallyIncreasingCounter()) return "MonotonicallyIncreasingCounter";
    return null;
  }

  public static String getOptionalSecondarySubType(MetricTypeType mt)
  {
    if (mt.isSetUnderlyingIntegerMetricType())
    {
      UnderlyingIntegerMetricTypeType subMT = mt.getUnderlyingIntegerMetricType();
      // This returns the helper's result directly, even null, so the long and string types are
      // never examined once an integer counter is found.
      if (subMT.isSetCounterType())
        return getCounterSubType(subMT.getCounterType());
    }

    if (mt.isSetUnderlyingLongMetricType())
    {
      UnderlyingLongMetricTypeType subMT = mt.getUnderlyingLongMetricType();
      if (subMT.isSetCounterType())
        return getCounterSubType(subMT.getCounterType());
    }

    if (mt.isSetUnderlyingStringMetricType())
    {
      UnderlyingStringMetricTypeType subMT = mt.getUnderlyingStringMetricType();
      if (subMT.isSetCollatingType())
      {
        CollatingTypeType subsubMT = subMT.getCollatingType();
        // A collating type without a system log element yields null here.
        if (subsubMT.isSetSystemLogType())
          return "SystemLogType";
      }
    }
    
    return null;
  }
}
