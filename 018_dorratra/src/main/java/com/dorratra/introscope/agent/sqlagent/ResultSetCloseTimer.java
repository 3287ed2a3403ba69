/*
 * Measures how long a result set stays in use by timing each outermost traced call on a ResultSet.
 * When that call finishes, it subtracts the creation time stored by ResultSetToSQLMappingTracer
 * from the call's wall-clock finish time. It records the difference as a data point in an integer
 * average metric whose name is the formatted path plus kResultProcessingTimeString. A per-thread
 * depth counter keeps nested traced calls from adding extra points. Result sets whose creation the
 * mapping tracer never recorded give no data.
 */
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

import java.sql.ResultSet;

/**
 * traces the elapsed time from when a ResultSet is created (executed) until
 * the traced call on it finishes.
 */
public final class ResultSetCloseTimer
	extends ASingleInstanceTracerFactory
{
    public static final int kDefaultStringBufferSize = 200;
    
    private final SQLAgentConfiguration fConfiguration;

    /**
     * A one-element int array serves as a mutable per-thread depth counter that starts at 0; the
     * field is static, so the depth counts calls through every instance of this tracer on the
     * thread.
     */
    private static ThreadLocal reentrancyMonitor = new  ThreadLocal()
    {
        protected Object initialValue()
        {
            return new int[1];
        }
    };

    public ResultSetCloseTimer(
            IAgent agent,
            AttributeListing parameters,
            ProbeIdentification probe,
            Object sampleTracedObject)
    {
        super(agent, parameters, probe, sampleTracedObject);
        fConfiguration = SQLAgentConfiguration.getInstance(agent);
    }
	
	public final ReentrancyLevel ITracerFactory_getReentrancyLevel()
	{
		return ReentrancyLevel.kInstance;
	}
		
	public final boolean ITracerFactory_isShutoff()
	{
		return false;
	}

	public final void ITracer_startTrace(int tracerIndex, InvocationData data)
	{
        // per-thread nesting depth
        int[] depth = (int[])reentrancyMonitor.get();
        // Each start raises the depth and each finish lowers it, so the two calls must stay paired
        // or the counter never returns to zero.
        ++(depth[0]);
	}

	public final void ITracer_finishTrace(int tracerIndex, InvocationData data)
	{
        // only the outermost call on this thread records a data point
        int[] depth = (int[])reentrancyMonitor.get();
        // Example: an outer call enters (0 to 1) and a nested traced call enters (1 to 2); the
        // inner finish drops to 1 and records nothing, and only the outer finish reaches 0 and
        // records a point.
        if(--(depth[0]) == 0)
        {
            long endTime = data.getWallClockFinishTime();
    		ResultSet tracedObject = (ResultSet) data.getInvocationObject();
    		long startTime = ResultSetToSQLMappingTracer.getGeneratedTime(tracedObject);
    		// A start time of 0 means no creation record was found, because getGeneratedTime
    		// returns 0L then; a start after the end is also skipped. Example: created at 1000 and
    		// finished at 1250 gives 250 ms.
    		if (startTime <= 0 || startTime > endTime) {
    			return;
    		}
    	    	
    		long diff = endTime - startTime; // elapsedTime in ms
    		int elapsedTime = (int)diff;
    
    	    IIntegerAverageDataAccumulator average = null;
    		String path = formatParameterizedName(data);
    		// When the formatter yields no name, nothing is recorded.
    		if (path == null) {
    			return;
    		} 
    		try {
				String metricName = path + ":" + KSQLMetricNameConstants.kResultProcessingTimeString;
    			average = getDataAccumulatorFactory().
    					getIntegerAverageDataAccumulator(metricName);
    		}
    		catch (ConflictingTypesException ex) {
    			Assertion.wilyAssert("conflicting types");
    		    return;
    		}
    		catch (BadlyFormedNameException ex) {
    		    Assertion.wilyAssert("badly formed name");
    		    return;
    		}
    		// A missing or shut-off accumulator drops the data point.
    		if(average != null && ! average.IDataAccumulator_isShutOff())
    		{
        		average.IIntegerAggregatingDataAccumulator_recordDataPoint(elapsedTime, getBlameStackSnapshot(data));
    		}
        }
	}

    /**
     * Attaches blame only when the configuration enables it and a component tracer exists;
     * otherwise the point is still recorded, with the empty snapshot.
     */
    private BlameStackSnapshot getBlameStackSnapshot(InvocationData data)
    {
        ComponentTracer componentTracer = getComponentTracer();
        if (fConfiguration.shouldParticipateInBlame() && componentTracer != null)
        {
            IBlameStack stack = data.getStack(componentTracer, false);
            return componentTracer.getSnapshot(stack, ComponentTracer.kNoComponent);
        }
        else
        {
            return BlameStackSnapshot.kEmptyBlameStackSnapshot;
        }
    }

}
