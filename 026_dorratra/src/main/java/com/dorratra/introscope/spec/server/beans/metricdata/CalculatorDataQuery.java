/*
 * Query for the data of one calculator, identified by an ESECalculatorID and filtered through an
 * agent lens. Both plain constructors fix the metric specifier to a new MatchNoneMetricSpecifier.
 * The ID is added to the serialized form after the fields of ALensableDataQuery.
 */
package com.dorratra.introscope.spec.server.beans.metricdata;

import com.dorratra.introscope.spec.server.api.IAgentNameSpecifierIgnoringDomain;
import com.dorratra.introscope.spec.server.beans.metricgroup.specifiers.MatchNoneMetricSpecifier;
import com.dorratra.introscope.spec.server.id.ESECalculatorID;
import com.dorratra.introscope.util.HistoricalQueryRange;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class CalculatorDataQuery extends ALensableDataQuery
{
  private final ESECalculatorID fCalculatorID;

  /**
   * @param calculatorID
   * @param timeRange
   * @param agentLens
   */
  public CalculatorDataQuery(
    ESECalculatorID calculatorID,
    HistoricalQueryRange timeRange,
    IAgentNameSpecifierIgnoringDomain agentLens)
  {
    super(new MatchNoneMetricSpecifier(), timeRange, agentLens);
    
    fCalculatorID = calculatorID;
  }

  /**
   * @param calculatorID
   * @param agentLens
   */
  public CalculatorDataQuery(ESECalculatorID calculatorID, IAgentNameSpecifierIgnoringDomain agentLens)
  {
    super(new MatchNoneMetricSpecifier(), agentLens);
    fCalculatorID = calculatorID;
  }
  
  /**
   * Reconstructing constructor -- for deserialization.
   * 
   * @param in
   * @throws ClassNotFoundException
   * @throws IOException
   */
  public CalculatorDataQuery(ObjectInput in) throws ClassNotFoundException, IOException
  {
    super(in);
    // Must stay after super(in), because the parent chain reads its fields first, matching the
    // order writeExternal writes them.
    fCalculatorID = (ESECalculatorID) in.readObject();
  }
  
  public ESECalculatorID getCalculatorID()
  {
    return fCalculatorID;
  }

  /**
   * Write the non-transient members onto the <code>ObjectOutput</code> specified.
   *  
   * @see com.dorratra.introscope.spec.server.beans.metricdata.ALensableDataQuery#writeExternal(java.io.ObjectOutput)
   */
  public void writeExternal(ObjectOutput out) throws IOException
  {
    super.writeExternal(out);
    // Written last, after the query and lens fields, which is where the stream constructor expects
    // it.
    out.writeObject(fCalculatorID);
  }  
}
