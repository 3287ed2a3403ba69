/*
 * Times Statement execute calls using the SQLExecuteTimer machinery, but fills in default values
 * when the SQL text or subtype of the traced statement is unknown. The superclass builds the
 * metric path from these two overrides and records no metrics and no blame component if either
 * returns null. With the defaults, such calls are still recorded under the path
 * "JDBC|SQL|Dynamic|<method category>|All Dynamic Batched Statements".
 */
package com.dorratra.introscope.agent.sqlagent;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.util.properties.AttributeListing;

public final class SQLExecuteBatchTimer extends SQLExecuteTimer
{
  public SQLExecuteBatchTimer(IAgent a_agent, AttributeListing a_parameters,
                         ProbeIdentification a_prober, Object a_sampledObject)
  {
    super(a_agent, a_parameters, a_prober, a_sampledObject);
  }

  protected String getNormalizedSQL (InvocationData a_data)
  {
    String sql = super.getNormalizedSQL(a_data);
    // Null means StatementToSQLMappingTracer recorded no SQL for this statement. A plain Statement
    // falls back silently; because CallableStatement extends PreparedStatement, a callable
    // statement logs both warnings.
    if (sql == null)
    {
      Object obj = a_data.getInvocationObject ();

      if (obj instanceof java.sql.CallableStatement)
        getAgent().IAgent_getModuleFeedback().warn("SQLExecuteBatchTimer.getNormalizedSQL: Traced Object is a CallableStatement, and its subtype was not found in the superclass.  This is likely because a java.sql.Connection subclass wasn't traced by the StatementToSQLMappingTracer.");

      if (obj instanceof java.sql.PreparedStatement)
        getAgent().IAgent_getModuleFeedback().warn("SQLExecuteBatchTimer.getNormalizedSQL: Traced Object is a PreparedStatement, and its subtype was not found in the superclass.  This is likely because a java.sql.Connection subclass wasn't traced by the StatementToSQLMappingTracer.");

      // Every call whose SQL is unknown shares this one label, so their timings are combined into
      // a single metric.
      sql = "All Dynamic Batched Statements";
    }
    
    return sql;
  }

  protected String getSQLSubtype (InvocationData a_data)
  {
    String subType = super.getSQLSubtype(a_data);
    if (subType == null)
    {
      Object obj = a_data.getInvocationObject ();

      if (obj instanceof java.sql.CallableStatement)
        getAgent().IAgent_getModuleFeedback().warn("SQLExecuteBatchTimer.getSQLSubtype: Traced Object is a CallableStatement, and its subtype was not found in the superclass.  This is likely because a java.sql.Connection subclass wasn't traced by the StatementToSQLMappingTracer.");

      if (obj instanceof java.sql.PreparedStatement)
        getAgent().IAgent_getModuleFeedback().warn("SQLExecuteBatchTimer.getSQLSubtype: Traced Object is a PreparedStatement, and its subtype was not found in the superclass.  This is likely because a java.sql.Connection subclass wasn't traced by the StatementToSQLMappingTracer.");

      // "Dynamic" maps to the "Dynamic SQL" trace transaction key, so the blame component still
      // gets a key in startTrace.
      subType = "Dynamic";
    }
    return subType;
  }
    
}
