package com.dorratra.introscope.spec.metric;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class HistoricAgentMetricDataSet extends CompressingAgentMetricDataSet2
{

  private long agentTimestamp;

  public HistoricAgentMetricDataSet(AgentMetricData[] bindings, long timeStamp)
  {
    super(bindings);
    agentTimestamp = timeStamp;
  }

  public HistoricAgentMetricDataSet(ObjectInput in) throws IOException, ClassNotFoundException
  {
    super(in);
    // Read after the superclass fields, matching the order writeExternal writes them.
    agentTimestamp = in.readLong();
  }

  /**
   * Writes the superclass data followed by the agent timestamp.
   * 
   * @param out the stream to write to
   * @throws IOException if any of the internal write commands fail
   */
  public void writeExternal(ObjectOutput out) throws IOException
  {
    super.writeExternal(out);
    // Must stay last so the ObjectInput constructor reads the timestamp back from the same
    // position.
    out.writeLong(agentTimestamp);
  }

  /**
   * accessor for the agent timestamp.
   */
  public long getCurrentAgentTime()
  {
    return agentTimestamp;
  }

}
