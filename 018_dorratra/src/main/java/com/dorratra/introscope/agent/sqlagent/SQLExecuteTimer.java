package com.dorratra.introscope.agent.sqlagent;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.blame.ComponentTracer;
import com.dorratra.introscope.agent.blame.IBlameStack;
import com.dorratra.introscope.agent.stat.IIntegerAverageDataAccumulator;
import com.dorratra.introscope.agent.stat.IIntegerRateDataAccumulator;
import com.dorratra.introscope.agent.trace.ASingleInstanceTracerFactory;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.introscope.spec.metric.BadlyFormedNameException;
import com.dorratra.introscope.spec.metric.ConflictingTypesException;
import com.dorratra.introscope.stat.blame.BlameStackSnapshot;
import com.dorratra.util.properties.AttributeListing;
import com.dorratra.wilyassert.Assertion;

import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

/**
 * Tracer for Statement execute methods. It records rate and average-time metrics under a path
 * built from the SQL subtype, the execute method and the normalized SQL. When blame is enabled, it
 * also adds the statement as a blame component for the duration of the call.
 */
public class SQLExecuteTimer extends ASingleInstanceTracerFactory
{
  public static final int kDefaultStringBufferSize = 200;

  /**
   * A mapping of {@link java.sql.Statement} method execute names (eg. "executeQuery")
   * to the SQL Subtype that each corresponds to. The SQL subtype classifies the method's
   * behavior within the general category of SQL: for instance, the difference between
   * <code>Statement.executeQuery</code> and <code>Statement.executeUpdate</code> is that
   * the former returns a {@link java.sql.ResultSet} but the latter does not.
   */
  public static final Map sMethodToSQLSubtypeMap = new HashMap ();
  /**
   * The three method maps must hold the same keys, the probed method names. handleFinishTrace and
   * createMetricPath look them up by getProbeMethodName.
   */
  public static final Map sMethodToRateAttributeMap = new HashMap ();
  public static final Map sMethodToAverageAttributeMap = new HashMap ();

  static
  {
    sMethodToSQLSubtypeMap.put ("execute", "General");
    sMethodToRateAttributeMap.put ("execute", "Statements Per Second");
    sMethodToAverageAttributeMap.put ("execute", "Average Statement Time (ms)");

    sMethodToSQLSubtypeMap.put ("executeQuery", "Query");
    sMethodToRateAttributeMap.put ("executeQuery", "Queries Per Second");
    sMethodToAverageAttributeMap.put ("executeQuery", "Average Query Time (ms)");

    sMethodToSQLSubtypeMap.put ("executeUpdate", "Update");
    sMethodToRateAttributeMap.put ("executeUpdate", "Updates Per Second");
    sMethodToAverageAttributeMap.put ("executeUpdate", "Average Update Time (ms)");

    sMethodToSQLSubtypeMap.put ("executeBatch", "Batch");
    sMethodToRateAttributeMap.put ("executeBatch", "Statement Batches Per Second");
    sMethodToAverageAttributeMap.put ("executeBatch", "Average Statement Batch Time (ms)");
  }

  /**
   * A mapping of SQL subtypes to the trace transaction key used for each.
   */
  public static final Map sSQLSubtypeToTTKeyMap = new HashMap();

  static
  {
    // Keys are SQL subtypes as returned by getSQLSubtype. Any other subtype gives a null trace key
    // from getTTKey.
    sSQLSubtypeToTTKeyMap.put ("Dynamic", "Dynamic SQL");
    sSQLSubtypeToTTKeyMap.put ("Prepared", "Prepared SQL");
    sSQLSubtypeToTTKeyMap.put ("Stored Procedures", "Stored Procedure SQL");
  }

  /**
   * accessor for the TT metric labels
   * @param subtype tree view metric subtype String
   * @return the TT metric label
   */
  public static String getTTKey(String subtype)
  {
    return (String) SQLExecuteTimer.sSQLSubtypeToTTKeyMap.get(subtype);
  }

  /**
   * The key within the {@link com.dorratra.introscope.agent.trace.InvocationData}
   * at which SQL metric path is stored.
   */
  public static final String kMetricPathCacheKey = "com.dorratra.introscope.agent.sqlagent.execute.metric.path";

  private final SQLAgentConfiguration fConfiguration;

  /**
   * Constructor.
   *
   * @param a_agent           the agent instance
   * @param a_parameters      the parameters in the {@link com.dorratra.introscope.spec.server.beans.InstrumentationDirective}.
   *                          This implementation does not expect a value in this parameter.
   * @param a_prober          the information for probe insertion
   * @param a_sampledObject   an example of the class into which
   *                          this tracer would be inserted. Used to probe on-the-fly.
   */
  public SQLExecuteTimer (IAgent a_agent,
                          AttributeListing a_parameters,
                          ProbeIdentification a_prober,
                          Object a_sampledObject)
  {
    super (a_agent, a_parameters, a_prober, a_sampledObject);
    // This is the shared singleton, so the first tracer built fixes the configuration for all
    // tracers.
    fConfiguration = SQLAgentConfiguration.getInstance(a_agent);
  }

  /**
   * Implementation of {@link com.dorratra.introscope.agent.trace.ITracerFactory#getReentrancyLevel}.
   *
   * @return <code>ReentrancyLevel.kInstance</code>: this tracer should trace re-entrant calls to the
   *         method to which it's attached.
   */
  public final ReentrancyLevel ITracerFactory_getReentrancyLevel ()
  {
    return ReentrancyLevel.kInstance;
  }

  /**
   * Implementation of {@link com.dorratra.introscope.agent.trace.ITracerFactory#isShutoff()}.
   *
   * @return false
   */
  public final boolean ITracerFactory_isShutoff ()
  {
    // This factory never reports itself shut off. Shut-off is checked per accumulator when
    // recording.
    return false;
  }

  /**
   * Implementation of {@link com.dorratra.introscope.agent.trace.ITracer#startTrace}.
   *
   * @param a_id the slot in the invocation data where its storage can be found
   * @param a_data the data representing this invocation
   */
  public void ITracer_startTrace (int a_id, InvocationData a_data)
  {
    // Stored first so the elapsed time read in finishTrace covers the whole call, including the
    // blame work below.
    a_data.storeWallClockStartTime();
    
    ComponentTracer tracer = getComponentTracer();
    if (fConfiguration.shouldParticipateInBlame() && tracer != null )
    {
      // put this class in the BT
      String metricPath = getMetricPath (a_data);
      // A null path means the SQL or subtype is unknown. The statement is then left out of both
      // blame and metrics.
      if ( metricPath != null )
      {
        IBlameStack stack = a_data.getStack(tracer, true);
        String SQLSubTypeTTKey = SQLExecuteTimer.getTTKey(getSQLSubtype(a_data)); //pick up the trace transaction key for the subtype
        tracer.addComponent (stack, metricPath, SQLSubTypeTTKey, getNormalizedSQL(a_data));
      }
    }
  }

  /**
   * Implementation of {@link com.dorratra.introscope.agent.trace.ITracer#finishTrace}.
   * Calls the metric recorders for the traced invocation.
   *
   * @param a_id the slot in the invocation data where its storage can be found
   * @param a_data the data representing this invocation
   */
  public void ITracer_finishTrace (int a_id, InvocationData a_data)
  {
    // Read before recording so the metric work is not part of the measured time.
    int elapsedTime = a_data.getWallClockElapsedTimeAsInt();

    try
    {
      handleFinishTrace(a_data,elapsedTime);
    } finally {
      // Runs in finally so the component added in startTrace is removed even if recording throws.
      // It uses the same condition and cached path as startTrace, so the removal matches the add.
      ComponentTracer tracer = getComponentTracer();
      if (fConfiguration.shouldParticipateInBlame() && tracer != null )
      {
        // take this class out of the BT
        String metricPath = getMetricPath (a_data);
        if ( metricPath != null )
        {
          IBlameStack stack = a_data.getStack(tracer, false);
          tracer.removeComponent(stack, metricPath);
        }
      }
    }
  }
  
  private void handleFinishTrace(InvocationData a_data,int a_elapsedTime){
    IIntegerAverageDataAccumulator average = null;
    IIntegerRateDataAccumulator rate = null;

    String method = getProbeIdentification ().getProbeMethodName ();

    String metricPath = getMetricPath (a_data);
    if (metricPath == null)
    {
      return;
    }
    else
    {
      // Example: a Prepared statement run through executeQuery has path
      // JDBC|SQL|Prepared|Query|<sql>. Its metrics are <path>:Queries Per Second and
      // <path>:Average Query Time (ms).
      String rateAttribute = (String) sMethodToRateAttributeMap.get (method);
      String averageAttribute = (String) sMethodToAverageAttributeMap.get (method);

      try
      {
        String averageMetric = new StringBuilder (metricPath).append (":").append (averageAttribute).toString ();
        average = getDataAccumulatorFactory ().getIntegerAverageDataAccumulator (averageMetric);

        String rateMetric = new StringBuilder (metricPath).append (":").append (rateAttribute).toString ();
        rate = getDataAccumulatorFactory ().getIntegerRateDataAccumulator (rateMetric);
      }
      catch (ConflictingTypesException e)
      {
        // On a lookup failure nothing is recorded for this call. Past this block, rate and average
        // are both non-null.
        Assertion.wilyAssert("conflicting types");
        return;
      }
      catch (BadlyFormedNameException e)
      {
        Assertion.wilyAssert("badly formed name");
        return;
      }     
    } //if metricPath == null
    // Each accumulator may be shut off on its own. A live one is still fed when the other is off.
    BlameStackSnapshot blameStack = getBlameStackSnapshot(a_data, metricPath);
    if (!rate.IDataAccumulator_isShutOff()) {
      rate.IIntegerRateDataAccumulator_addSingleIncident(blameStack);
    }
    if (!average.IDataAccumulator_isShutOff()) {
      average.IIntegerAggregatingDataAccumulator_recordDataPoint(a_elapsedTime,blameStack);
    }
  }

  private BlameStackSnapshot getBlameStackSnapshot(InvocationData a_data,String componentName){
    ComponentTracer tracer = getComponentTracer();
    if (fConfiguration.shouldParticipateInBlame() && tracer != null )
    {      
      IBlameStack stack = a_data.getStack(tracer, false);
      return tracer.getSnapshot(stack, componentName);
    }
    // Used when blame is off or no component tracer exists.
    return BlameStackSnapshot.kEmptyBlameStackSnapshot;    
  }
   
  /**
   * Get the normalized SQL from the traced object.
   *
   * @param a_data the InvocationData from which to retrieve the TracedObject casted to a {@link java.sql.Statement}
   * @return getSQL(statement)
   */
  protected String getNormalizedSQL (InvocationData a_data)
  {
    // The invocation object must be a Statement, or the cast throws ClassCastException. A null
    // return means the SQL is unknown, and the metric path is then null.
    java.sql.Statement obj = (java.sql.Statement) a_data.getInvocationObject ();

    return StatementToSQLMappingTracer.getSQL(obj);
  }

  /**
   * Get the SQL subtype from the traced object.
   *
   * @param a_data the InvocationData from which to retrieve the TracedObject casted to a {@link java.sql.Statement}.
   * @return getSQLType(statement)
   */
  protected String getSQLSubtype (InvocationData a_data)
  {
    Statement obj = (Statement) a_data.getInvocationObject();

    return StatementToSQLMappingTracer.getSQLType(obj);
  }

  /**
   * Get the fully qualified metric path for a given InvocationData, caching it in the
   * InvocationData under {@link #kMetricPathCacheKey}.
   * <p/>
   * The metric path will contain the following form:
   * <code>
   * JDBC|SQL|<i>SQL Subtype</i>|<i>method category</i>|<i>SQL</i>
   * </code>
   * <p/>
   * Where:
   * <dl>
   * <dt>SQL Subtype</dt><dd>The SQL type of the traced statement</dd>
   * <dt>method category</dt><dd>The category of the probed execute method, eg <code>"Query"</code> for <code>executeQuery</code></dd>
   * <dt>SQL</dt><dd>The normalized SQL text</dd>
   * </dl>
   *
   * @param a_data the InvocationData with the relevant traced object state and function names.
   * @return the fully qualified metric path, or <code>null</code> if <code>a_data</code> does not contain enough information to build the path.
   */
  protected final String getMetricPath (InvocationData a_data)
  {
    // Cached so startTrace and finishTrace use the same path, and the SQL is normalized once per
    // invocation. A null result is not cached, so each later call tries again.
    String returnPath = (String) a_data.get (kMetricPathCacheKey);

    if (returnPath == null)
    {
      returnPath = createMetricPath (a_data);
      if (returnPath != null)
      {
        a_data.put (kMetricPathCacheKey, returnPath);
      }
    }

    return returnPath;
  }

  /**
   * Internal implementation of {@link #getMetricPath}. See documentation there.
   *
   * @param a_data InvocationData to get the information needed to record the metrics of a trace
   * @return SQL Agent metricPath or null if the SQL subtype or normalized SQL is not available
   */
  protected String createMetricPath (InvocationData a_data)
  {
    java.sql.Statement obj = (java.sql.Statement) a_data.getInvocationObject ();
    String methodName = getProbeIdentification ().getProbeMethodName ();

    String SQLSubtype = getSQLSubtype(a_data);
    String normalizedSQL = getNormalizedSQL(a_data);

    if ((SQLSubtype == null) || (normalizedSQL == null))
    {
      return null;
    }
    else
    {
      // 200 is only the starting capacity; the buffer grows to fit longer SQL.
      StringBuffer stringBuffer = new StringBuffer (kDefaultStringBufferSize);
      stringBuffer.append ("JDBC|SQL");
      stringBuffer.append("|");
      stringBuffer.append(SQLSubtype);
      stringBuffer.append("|");
      stringBuffer.append (sMethodToSQLSubtypeMap.get (methodName));
      stringBuffer.append("|");
      stringBuffer.append(normalizedSQL);
      return stringBuffer.toString();
    }
  }


}
