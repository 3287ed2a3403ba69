/*
 * Extends a metric data query with an agent lens that travels with it. Both plain constructors
 * hand the metric specifier, and the time range when given, to the parent and then keep the lens.
 * The stream constructor and writeExternal handle the parent fields and the lens in one fixed
 * order, so a written query can be rebuilt.
 */
package com.dorratra.introscope.spec.server.beans.metricdata;

import com.dorratra.introscope.spec.server.api.IAgentNameSpecifierIgnoringDomain;
import com.dorratra.introscope.spec.server.api.IMetricSpecifier;
import com.dorratra.introscope.util.HistoricalQueryRange;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class ALensableDataQuery extends MetricDataQuery
{
  private final IAgentNameSpecifierIgnoringDomain fAgentLens;

  /**
   * @param metricSpec
   * @param timeRange
   * @param agentLens
   */
  public ALensableDataQuery(
    IMetricSpecifier metricSpec,
    HistoricalQueryRange timeRange,
    IAgentNameSpecifierIgnoringDomain agentLens)
  {
    super(metricSpec, timeRange);
    
    fAgentLens = agentLens;
  }

  public ALensableDataQuery(
    IMetricSpecifier metricSpec,
    IAgentNameSpecifierIgnoringDomain agentLens)
  {
    super(metricSpec);
    
    fAgentLens = agentLens;
  }
  
  /**
   * Reconstructing constructor -- for deserialization.
   * 
   * @param in
   * @throws ClassNotFoundException
   * @throws IOException
   */
  public ALensableDataQuery(ObjectInput in) throws ClassNotFoundException, IOException
  {
    super(in);   
    // Reads the lens only after the parent has read its own fields, mirroring writeExternal;
    // changing either order breaks the round trip.
    fAgentLens = (IAgentNameSpecifierIgnoringDomain) in.readObject();
  }   
  
  public IAgentNameSpecifierIgnoringDomain getAgentLens()
  {
    return fAgentLens;
  }
   
  /**
   * Write the non-transient members onto the <code>ObjectOutput</code> specified.
   *  
   * @see com.dorratra.introscope.spec.server.beans.metricdata.MetricDataQuery#writeExternal(java.io.ObjectOutput)
   */
  public void writeExternal(ObjectOutput out) throws IOException
  {
    super.writeExternal(out);
    out.writeObject(fAgentLens);
  }  
}
