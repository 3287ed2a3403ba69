/*
 * Plain holder for one row of a sustainability report: the probe, total traced time, time spent in
 * tracers and an overhead percentage, sortable by that percentage.
 */
package com.dorratra.introscope.agent.sustainability;

import com.dorratra.introscope.agent.trace.ProbeInformation;

public class SustainabilityReportEntry implements Comparable {

  private ProbeInformation info;
  private long total;
  private long inTracers;
  private Integer percentage;

  // orders entries by descending percentage
  @Override
  public int compareTo(Object o) {
    // Negating flips the natural order, so percentages 30 and 5 put 30 first. Both entries need a
    // percentage set before sorting.
    return -1 * getPercentage().compareTo(((SustainabilityReportEntry) o).getPercentage());
  }

  public void setInfo(ProbeInformation info) {
    this.info = info;
  }

  public ProbeInformation getInfo() {
    return info;
  }

  public void setTotal(long total) {
    this.total = total;
  }

  public long getTotal() {
    return total;
  }

  public void setInTracers(long inTracers) {
    this.inTracers = inTracers;
  }

  public long getInTracers() {
    return inTracers;
  }

  public void setPercentage(Integer percentage) {
    this.percentage = percentage;
  }

  public Integer getPercentage() {
    return percentage;
  }
}
