package com.dorratra.introscope.agent.sqlagent;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.blame.ComponentTracer;
import com.dorratra.introscope.agent.blame.IBlameStack;
import com.dorratra.introscope.agent.stat.IIntegerAverageDataAccumulator;
import com.dorratra.introscope.agent.trace.ASingleInstanceTracerFactory;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.introscope.spec.metric.BadlyFormedNameException;
import com.dorratra.introscope.spec.metric.ConflictingTypesException;
import com.dorratra.introscope.stat.blame.BlameStackSnapshot;
import com.dorratra.util.properties.AttributeListing;
import com.dorratra.wilyassert.Assertion;

/**
 * Records how long a result set was processed, from its generation time to the end of the traced
 * call, as an average metric. It adds no blame component of its own.
 */
public final class SQLJRTResultSetCloseTimer extends ASingleInstanceTracerFactory
{
  public static final int kDefaultStringBufferSize = 200;

  private final SQLAgentConfiguration fConfiguration;


  /**
   * Constructor.
   *
   * @param a_agent           the agent instance
   * @param a_parameters      the parameters in the
   *                          {@link com.dorratra.introscope.spec.server.beans.InstrumentationDirective}.
   *                          This implementation does not expect a value in this parameter.
   * @param a_prober          the information for probe insertion
   * @param a_sampledObject   an example of the class into which
   *                          this tracer would be inserted. Used to probe on-the-fly.
   */
  public SQLJRTResultSetCloseTimer (IAgent a_agent,
                                    AttributeListing a_parameters,
                                    ProbeIdentification a_prober,
                                    Object a_sampledObject)
  {
    super (a_agent, a_parameters, a_prober, a_sampledObject);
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
    return false;
  }

  /**
   * Implementation of {@link com.dorratra.introscope.agent.trace.ITracer#startTrace}.
   *
   * @param a_id the slot in the invocation data where its storage can be found
   * @param a_data the data representing this invocation
   */
  public final void ITracer_startTrace (int a_id, InvocationData a_data)
  {
  }

  /**
   * Implementation of {@link com.dorratra.introscope.agent.trace.ITracer#finishTrace}.
   * Records the time from the result set's generation to this call.
   *
   * @param a_id the slot in the invocation data where its storage can be found
   * @param a_data the data representing this invocation
   */
  public final void ITracer_finishTrace (int a_id, InvocationData a_data)
  {
    long finishTime = a_data.getWallClockFinishTime();
    Object resultSet = a_data.getInvocationObject();
    // The interval starts when the result set was generated, as recorded by
    // SQLJRTResultSetToSQLMappingTracer, so startTrace does nothing. Example: generated at 1000
    // and finished at 1250 gives 250. The long difference is cast to int, which keeps only the low
    // 32 bits.
    long startTime = SQLJRTResultSetToSQLMappingTracer.getGeneratedTime(resultSet);

    //cast the difference to an int.
    int elapsedTime = (int) (finishTime - startTime);

    IIntegerAverageDataAccumulator average = null;

    // A null name means no metric is recorded for this call.
    String metricPath = formatParameterizedName (a_data);

    if (metricPath == null)
    {
      return;
    }
    else
    {
      // Example metric name: <path>:Average Result Processing Time (ms).
      String averageAttribute = "Average Result Processing Time (ms)";

      try
      {
        String averageMetric = new StringBuilder (metricPath).append (":").append (averageAttribute).toString ();
        average = getDataAccumulatorFactory ().getIntegerAverageDataAccumulator (averageMetric);
      }
      catch (ConflictingTypesException e)
      {
        Assertion.wilyAssert("conflicting types");
        return;
      }
      catch (BadlyFormedNameException e)
      {
        Assertion.wilyAssert("badly formed name");
        return;
      }
    } //if metricPath == null

    // The blame snapshot is taken only when the accumulator is live.
    if ((average != null) && (!average.IDataAccumulator_isShutOff ()))
    {
      BlameStackSnapshot blameStack = getBlameStackSnapshot(a_data);
      average.IIntegerAggregatingDataAccumulator_recordDataPoint(elapsedTime, blameStack);
    }
  }

  private BlameStackSnapshot getBlameStackSnapshot(InvocationData a_data)
  {
    ComponentTracer tracer = getComponentTracer();
    if (fConfiguration.shouldParticipateInBlame() && tracer != null )
    {
      // Uses kNoComponent because this tracer never adds a component of its own.
      IBlameStack stack = a_data.getStack(tracer, false);
      //this tracer doesn't have any components
      return tracer.getSnapshot(stack, ComponentTracer.kNoComponent);
    }
    else
    {
      return BlameStackSnapshot.kEmptyBlameStackSnapshot;
    }
  }

}
