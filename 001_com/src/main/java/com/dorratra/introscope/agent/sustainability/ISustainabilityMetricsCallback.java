package com.dorratra.introscope.agent.sustainability;

/**
 * Notified when sustainability metrics are enabled, disabled or their interval changes.
 */
public interface ISustainabilityMetricsCallback {

  /**
   * Called when sustainability metrics are turned on.
   */
  public void sustainabilityMetricsEnabled();

  public void sustainabilityMetricsDisabled();

  /**
   * Receives the new interval value.
   */
  public void sustainabilityMetricInterval(long intervalObject);

}
