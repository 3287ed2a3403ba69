package com.dorratra.introscope.flatfile;

import com.dorratra.introscope.spec.metric.AgentMetric;
import com.dorratra.introscope.spec.metric.AgentName;
import com.dorratra.introscope.spec.metric.Frequency;
import com.dorratra.introscope.spec.server.beans.metricdata.IMetricDataValue;
import com.dorratra.introscope.stat.timeslice.ATimeslicedValue;

/**
 * A FlatFileEntry represents a metric that is written to a flat file.  This object is immutable.
 */
public final class FlatFileEntry {
  /**
   * Has no elements, so one shared instance can serve every caller that needs an empty result.
   */
  public static final FlatFileEntry[] kZeroLengthArray = new FlatFileEntry[0];
  
  private final AgentName fAgent;
  private final AgentMetric fMetric;
  private final String fRecordType;
  private final Frequency fFrequency;
  /**
   * Not checked against the value's own start and end times.
   */
  private final long fExpectedEndTimestampInMillis;
  private final ATimeslicedValue fValue;
  
  /**
   * Constructs a FlatFileEntry.
   * @param agent The agent associated with this entry; must not be null.
   * @param metric The metric associated with this entry; must not be null.
   * @param recordType The recordType associated with this entry; must not be null.
   * @param frequency The period associated with this entry; must not be null.
   * @param expectedEndTimestampInMillis The expected end time associated with this timeslice, in milliseconds since January 1, 1970, 00:00:00 GMT
   *           (i.e. 0L).
   * @param value The value data associated with this entry; must not be null.
   */
  public FlatFileEntry(AgentName agent, AgentMetric metric, String recordType, Frequency frequency, long expectedEndTimestampInMillis, IMetricDataValue value) {
    // Nothing is checked here, so the not-null rules above are up to the caller.
    fAgent = agent;
    fMetric = metric;
    fRecordType = recordType;
    fFrequency = frequency;
    fExpectedEndTimestampInMillis = expectedEndTimestampInMillis;
    // The parameter type is wider than the stored field. A value that is not an ATimeslicedValue
    // fails here with ClassCastException, while a null passes through unchanged.
    fValue = (ATimeslicedValue)value;
  }
  
  /**
   * Returns the agent associated with this FlatFileEntry.
   * @return The agent associated with this FlatFileEntry; never null.
   */
  public AgentName getAgent() { return fAgent; }
  
  /**
   * Returns the metric associated with this FlatFileEntry.
   * @return The metric associated with this FlatFileEntry; never null.
   */
  public AgentMetric getMetric() { return fMetric; }
  
  /**
   * Returns the record type associated with this FlatFileEntry.
   * @return The record type associated with this FlatFileEntry; never null.
   */
  public String getRecordType() { return fRecordType; }
  
  /**
   * Returns the period associated with this FlatFileEntry.
   * @return The period associated with this FlatFileEntry; never null.
   */
  public Frequency getFrequency() { return fFrequency; }
  
  /**
   * Returns the expected end timestamp associated with this FlatFileEntry.
   * @return The expected end timestamp associated with this FlatFileEntry.
   */
  public long getExpectedEndTimestampInMillis() { return fExpectedEndTimestampInMillis; }
  
  /**
   * Returns the value associated with this FlatFileEntry.
   * @return The value associated with this FlatFileEntry; never null.
   */
  public ATimeslicedValue getValue() { return fValue; }  
}
