/*
 * Times SQL executions made through the SQL/J runtime statement and records a rate metric and an
 * average-time metric per distinct SQL text. The start hook stores the wall-clock start time and,
 * when blame participation is configured and a component tracer exists, pushes a blame component
 * named by the metric path; the finish hook records the metrics and then, in a finally block, pops
 * that component. The metric path comes from the SQL text and type that
 * SQLJRTStatementToSQLMappingTracer stored for the invoked statement object, and is cached in the
 * InvocationData so start and finish use the same string. If no SQL was stored for the statement,
 * no path exists and neither blame components nor metrics are produced.
 */
package com.dorratra.introscope.agent.sqlagent;

import com.dorratra.introscope.agent.AgentShim;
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

import java.util.HashMap;
import java.util.Map;

/**
 * <code>SQLJRTSQLExecuteTimer</code> measures the time and creates
 * metrics for calls to methods that execute SQL against a database
 * through the SQL/J RunTime.
 */
public class SQLJRTSQLExecuteTimer extends ASingleInstanceTracerFactory {
	/**
	 * Initial capacity for the buffer that assembles a metric path; longer paths make the buffer
	 * grow.
	 */
	public static final int kDefaultStringBufferSize = 200;

    /**
     * Keyed by probe method name; the value is the path segment after the SQL type, e.g.
     * "executeRTQuery" gives "Query".
     */
    public static final Map sMethodToSQLSubtypeMap;
    public static final Map sMethodToRateAttributeMap; 
    public static final Map sMethodToAverageAttributeMap; 
    /**
     * Translates the SQL type recorded for a statement into the key passed to the component tracer
     * when a blame component is added.
     */
    public static final Map sSQLSubtypeToTTKeyMap; 
 
    /**
     * InvocationData key under which getMetricPath caches the path between the start and finish
     * hooks of one invocation.
     */
    public static final String kMetricPathCacheKey = "com.dorratra.introscope.agent.sqlagent.execute.metric.path";
    
    private final SQLAgentConfiguration fConfiguration;

    static {
        // Locals are filled inside the try and assigned to the final fields only afterwards, so
        // each final field is assigned exactly once even when the catch branch runs.
        Map methodToSubtype = null, methodToRate = null, methodToAverage = null;
        Map subtypeToTTKey = null;
    	try {
	        methodToSubtype = new HashMap();
	        methodToRate = new HashMap();
	        methodToAverage = new HashMap();
	        subtypeToTTKey = new HashMap();
	
	        // Each probe method name gets three entries: path segment, rate attribute and average
	        // attribute; the executeRTQuery entries match executeQuery, so both land under the
	        // same "Query" segment.
	        methodToSubtype.put("execute", "General");
	        methodToRate.put("execute", "Statements Per Second");
	        methodToAverage.put("execute", "Average Statement Time (ms)");

	        methodToSubtype.put("executeQuery", "Query");
	        methodToRate.put("executeQuery", "Queries Per Second");
	        methodToAverage.put("executeQuery", "Average Query Time (ms)");

	        methodToSubtype.put("executeRTQuery", "Query");
	        methodToRate.put("executeRTQuery", "Queries Per Second");
	        methodToAverage.put("executeRTQuery", "Average Query Time (ms)");

	        methodToSubtype.put("executeUpdate", "Update");
	        methodToRate.put("executeUpdate", "Updates Per Second");
	        methodToAverage.put("executeUpdate", "Average Update Time (ms)");
	        
	        methodToSubtype.put("executeBatch", "Batch");
	        methodToRate.put("executeBatch", "Statement Batches Per Second");
	        methodToAverage.put("executeBatch", "Average Statement Batch Time (ms)");

	        subtypeToTTKey.put("Dynamic",  "Dynamic SQL");
	        subtypeToTTKey.put("Prepared", "Prepared SQL");
	        subtypeToTTKey.put("Stored Procedures", "Stored Procedure SQL");
    	}
    	catch (Throwable t) {
    		try {
				AgentShim.handleError("Exception initializing SQLJRTSQLExecuteTimer", t);
			} catch (Throwable e) {
				//ignore
			}
    	}
        // If initialization threw, any map not yet created is assigned as null here.
        sMethodToSQLSubtypeMap = methodToSubtype;
        sMethodToRateAttributeMap = methodToRate;
        sMethodToAverageAttributeMap = methodToAverage;
        sSQLSubtypeToTTKeyMap = subtypeToTTKey;
    }
    
    /**
     * Example: "Dynamic" gives "Dynamic SQL"; any subtype outside the three keys, or null, gives
     * null.
     */
    public static String getTTKey(String subtype) {
        return (String) SQLJRTSQLExecuteTimer.sSQLSubtypeToTTKeyMap.get(subtype);
    }
    
    public SQLJRTSQLExecuteTimer( IAgent agent, AttributeListing parameters, ProbeIdentification probeid, Object sampleTracedObject ) {
        super( agent, parameters, probeid, sampleTracedObject );
        this.fConfiguration = SQLAgentConfiguration.getInstance(agent);
    }

    /** {@inheritDoc} */
    public final ReentrancyLevel ITracerFactory_getReentrancyLevel() {
        return ReentrancyLevel.kInstance ;
    }

    /** {@inheritDoc} */
    public final boolean ITracerFactory_isShutoff() {
        return false ;
    }

    /** {@inheritDoc} */
    public void ITracer_startTrace( int tracerFactoryIndex, InvocationData invocationData ) {
        // The start time is stored here so that getWallClockElapsedTimeAsInt in the finish hook
        // has a start to measure from.
        invocationData.storeWallClockStartTime();

        ComponentTracer componentTracer = this.getComponentTracer();
        if (this.fConfiguration.shouldParticipateInBlame() && componentTracer != null) {
            // Computing the path here also fills the cache that the finish hook reads.
            String metricPath = this.getMetricPath(invocationData);
            if (metricPath != null) {
                // The start hook passes true to getStack, while the finish hook and
                // getBlameStackSnapshot pass false.
                IBlameStack stack = invocationData.getStack(componentTracer,true);
                String TTKey = getTTKey(this.getSQLSubtype(invocationData));
                componentTracer.addComponent(stack, metricPath, TTKey, this.getNormalizedSQLForUserView(invocationData));
            }
        }
    }

    /**
     * Return the SQL String type associated with this statement. Return null if it cannot
     * be determined.
     */
    protected String getSQLSubtype(InvocationData invocationData) {
        // The lookup is keyed by the statement instance itself, so only statements that the
        // mapping tracer saw being created have a type.
        Object statement = invocationData.getInvocationObject();
        return SQLJRTStatementToSQLMappingTracer.getSQLType(statement);
    }

    /**
     * Calculate the normalized SQL text used in the metric name for this statement. 
     * Null if there is no associated SQL.
     */
    protected String getNormalizedSQLForMetricName(InvocationData invocationData) {
        String normalizedSQL;

        Object statement = invocationData.getInvocationObject();
        // Returns the metric-name form of the SQL, the default of the one-argument getSQL.
        normalizedSQL = SQLJRTStatementToSQLMappingTracer.getSQL(statement);

        return normalizedSQL;
    }

    /**
     * Calculate the normalized SQL text used for display. Has whitespace characters (newline, tab) intact
     */
    protected String getNormalizedSQLForUserView(InvocationData invocationData) {
        String normalizedSQL;

        Object statement = invocationData.getInvocationObject();
        // Passing false selects the display form, which keeps newlines and tabs.
        normalizedSQL = SQLJRTStatementToSQLMappingTracer.getSQL(statement, false);

        return normalizedSQL;
    }
    
    /** {@inheritDoc} */
    public void ITracer_finishTrace( int tracerFactoryIndex, InvocationData invocationData ) {
        // The elapsed time is read once, before any metric work, so the time spent recording
        // metrics is not counted.
        int elapsedTimeThisInvocation = invocationData.getWallClockElapsedTimeAsInt();
        
        try {
        	// The finally block pops the blame component even if recording throws, keeping each
        	// push from the start hook paired with a pop.
        	this.handleFinishTrace(invocationData, elapsedTimeThisInvocation);
        } finally {
            ComponentTracer componentTracer = this.getComponentTracer();
            if (this.fConfiguration.shouldParticipateInBlame() && componentTracer != null) {
                // This returns the cached path from the start hook, so the same component name
                // that was added is removed.
                String metricPath = this.getMetricPath(invocationData);
                if (metricPath != null) {
                    IBlameStack stack = invocationData.getStack(componentTracer,false);
                    componentTracer.removeComponent(stack, metricPath);
                }
            }
        }
    }

    /**
     * Record the rate and average metrics for this invocation.
     */
    private void handleFinishTrace(InvocationData invocationData, int elapsedTimeThisInvocation) {
    	IIntegerAverageDataAccumulator averageAccumulator = null;
    	IIntegerRateDataAccumulator   rateAccumulator  = null;
    	
        String method = this.getProbeIdentification().getProbeMethodName();

        // A null path means no SQL was stored for this statement, and then no metric is recorded.
        String baseMetricName = getMetricPath(invocationData);
        if (baseMetricName == null) {
            return;
        }
        
        // Example: probe method "executeUpdate" gives "Updates Per Second" and "Average Update
        // Time (ms)".
        String rateType    = (String) sMethodToRateAttributeMap.get(method);
        String averageType = (String) sMethodToAverageAttributeMap.get(method);

        try {
            // Example: base "JDBC|SQL|Dynamic|Update|S" gives "JDBC|SQL|Dynamic|Update|S:Average
            // Update Time (ms)".
            String averageMetricName = baseMetricName + ":" + averageType;
            averageAccumulator = this.getDataAccumulatorFactory().getIntegerAverageDataAccumulator(averageMetricName);
            String rateMetricName    = baseMetricName + ":" + rateType;
            rateAccumulator    = this.getDataAccumulatorFactory().getIntegerRateDataAccumulator(rateMetricName);
        } catch (ConflictingTypesException e) {
            Assertion.wilyAssert("conflicting types");
            return;
        } catch (BadlyFormedNameException e) {
            Assertion.wilyAssert("badly formed name");
            return;
        }
        
        // One snapshot, taken under the base path, is shared by both metrics.
        BlameStackSnapshot blameStackSnapshot = this.getBlameStackSnapshot(invocationData, baseMetricName);

        // Each accumulator is checked on its own, so a shut-off rate metric does not stop the
        // average from being recorded, and vice versa.
        if (!rateAccumulator.IDataAccumulator_isShutOff()) {
            rateAccumulator.IIntegerRateDataAccumulator_addSingleIncident(blameStackSnapshot);
        }
        if (!averageAccumulator.IDataAccumulator_isShutOff()) {
            // The data point is the elapsed wall-clock time measured in ITracer_finishTrace.
            averageAccumulator.IIntegerAggregatingDataAccumulator_recordDataPoint(elapsedTimeThisInvocation, blameStackSnapshot);
        }
    }

    /**
     * Return a BlameStackSnapshot appropriate for the metrics.
     */
    private BlameStackSnapshot getBlameStackSnapshot(InvocationData invocationData, String partialMetricName) {
        ComponentTracer componentTracer = this.getComponentTracer();
        if (this.fConfiguration.shouldParticipateInBlame() && componentTracer != null) {
            IBlameStack stack = invocationData.getStack(componentTracer,false);
            return componentTracer.getSnapshot(stack, partialMetricName);
        }
        else {
            // Without blame participation, metrics are recorded against the shared empty snapshot.
            return BlameStackSnapshot.kEmptyBlameStackSnapshot;
        }
    }
    
    ////////////////////////////////////////////////////////////////////////////////////
    //
    // Metric creation
    //
    ////////////////////////////////////////////////////////////////////////////////////
    
    /**
     * Return the metric path for this invocation. This method may be
     * called from the start trace method so the metric path is cached
     * locally so that the first call to this will calculate & return
     * the real value. The trace code may not assume that the metric
     * path is always returned as a non-null value. 
     */
    protected final String getMetricPath(InvocationData invocationData) {
        // A null result is never cached, so when no path can be built each call tries
        // createMetricPath again.
        Object result = invocationData.get(kMetricPathCacheKey);
        if (result == null) {
            result = createMetricPath(invocationData);
            if (result != null) {
                invocationData.put(kMetricPathCacheKey, result);
            }
        }
    
        return (String)result;
    }

    /**
     * Create the metric path for this invocation or null if no metric
     * should be created for this invocation.
     */
    protected String createMetricPath(InvocationData invocationData) {
        // Both the type and the SQL text must be known; otherwise null is returned.
        String metricPath = null;
        String method = this.getProbeIdentification().getProbeMethodName();
        
        Object invocationObject = invocationData.getInvocationObject();

        String SQLSubtype = this.getSQLSubtype(invocationData);
        String metricName = this.getNormalizedSQLForMetricName(invocationData);
        
        if ((SQLSubtype != null) && (metricName != null)) {
            // Example: type "Dynamic", probe method "executeQuery", SQL text S gives
            // "JDBC|SQL|Dynamic|Query|S".
            StringBuffer sb = new StringBuffer(kDefaultStringBufferSize);
            sb.append("JDBC|SQL");
            sb.append("|");
            sb.append(SQLSubtype);
            sb.append("|");
            sb.append(sMethodToSQLSubtypeMap.get(method));
            sb.append("|");
            sb.append(metricName);            
            metricPath = sb.toString();
        }
        
        return metricPath;
    }
}
