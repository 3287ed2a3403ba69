/*
 * Blame-point tracer for SQL statement calls. At start, it optionally installs itself as the
 * parameter callback so that the raw SQL is attached under "SQL:". It then delegates the start and
 * end submissions to an executor chosen once in the constructor. Both executors submit the blame
 * component at start and WilyTransactionElement.kEndKey at finish, and store the returned cursor
 * back into the invocation data. They differ only in the provider and updater arguments they pass.
 * constructTransactionElement builds the metrics for each key: an average timer, plus more metrics
 * depending on the configuration, all grouped under the element's metric name. Aborted
 * transactions bypass the executor at finish.
 */
package com.dorratra.introscope.agent.sqlagent.hc2;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.sqlagent.SQLAgentConfiguration;
import com.dorratra.introscope.agent.sqlagent.StatementToSQLMappingTracer;
import com.dorratra.introscope.agent.trace.IInvocationDataParameterCallback;
import com.dorratra.introscope.agent.trace.IStackElement;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ProbeInformation;
import com.dorratra.introscope.agent.trace.cas.AAgentMetricArray;
import com.dorratra.introscope.agent.trace.cas.IBlameComponent;
import com.dorratra.introscope.agent.trace.cas.IBlameTransactionElement;
import com.dorratra.introscope.agent.trace.cas.IMetricUpdater;
import com.dorratra.introscope.agent.trace.cas.IRepository;
import com.dorratra.introscope.agent.trace.cas.ITransactionElement;
import com.dorratra.introscope.agent.trace.cas.ITransactionElementProvider;
import com.dorratra.introscope.agent.trace.hc2.ABlameComponent;
import com.dorratra.introscope.agent.trace.hc2.AImmutableBlameComponent;
import com.dorratra.introscope.agent.trace.hc2.AverageMetricGathererWrapper;
import com.dorratra.introscope.agent.trace.hc2.BlamePointTracer;
import com.dorratra.introscope.agent.trace.hc2.WilyTransactionElement;
import com.dorratra.introscope.agent.trace.hc2.WilyTransactionStructure;
import com.dorratra.introscope.spec.metric.AgentMetric;
import com.dorratra.util.properties.AttributeListing;

import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SQLStatementBlamePointTracer extends BlamePointTracer implements IInvocationDataParameterCallback
{
	/**
	 * Key under which addParameters stores the raw SQL text.
	 */
	public static final String kSQLAgentRawSQL = "SQL:";
	/**
	 * Shared blame component that is returned instead of the inherited one when
	 * fShouldUseComputedBlameKey is set.
	 */
	private static final ABlameComponent kNullKey = AImmutableBlameComponent.getImmutableInstance("Null");//$NON-NLS-1$
    private static final String kSQLAgentTraceOff = "com.dorratra.introscope.agent.sqlagent.ttoff";
	
    private SQLAgentConfiguration fSQLAgentConfig;
	/**
	 * Chosen in the constructor from the trace setting, so the choice holds for the tracer's whole
	 * life.
	 */
	private final IExecuteSQL kExecutor;
	final int fSQLAgentComponent;
	
	public SQLStatementBlamePointTracer(IAgent agent, AttributeListing configurationParameters, ProbeIdentification probeID, Object taintingContext)
	{
		super(agent, configurationParameters, probeID, taintingContext);

        fSQLAgentConfig = SQLAgentConfiguration.getInstance(agent);
        fSQLAgentComponent = getAgentComponent(); //save this so we don't have to get it at update time
        // With traces on, the executor passes this tracer three times to the structure. With
        // traces off, it passes this tracer only as provider and updater.
        kExecutor = this.isDoingTransactionTraces() ? (IExecuteSQL)new ExecutionWithTransactionTrace(this) : (IExecuteSQL)new ExecutionWithoutTransactionTrace(this);
	}
   
    private boolean isDoingTransactionTraces()
    {
    	return !fSQLAgentConfig.isTracesTurnedOff();
    }
	
	/**
	 * The super start runs first. The callback is installed only when raw SQL is wanted and no
	 * callback has been initialized yet, so an existing one is not replaced.
	 */
	public void ITracer_startTrace(int tracerIndex, InvocationData data)
	{
        super.ITracer_startTrace(tracerIndex, data);
        
        if (fSQLAgentConfig.shouldIncludeRawSQL()
        	&& !data.isParameterCallbackInitialized())
        {
            data.setParameterCallback(this);
        }
	}
	
	/**
	 * Without a cursor, there is no transaction to extend, so nothing is submitted.
	 */
	protected void doStartBlamePointTrace(int tracerIndex, InvocationData data)
	{
		if (data.getCursor() != null)
		{
		    kExecutor.executeSQLStartTrace(tracerIndex, data);
		}
	}
	
	/**
	 * A non-aborted call without a cursor does nothing. An aborted one goes to
	 * doOnAbortedTransactionEndTrace instead of the executor.
	 */
	public void ITracer_finishTrace(int tracerIndex, InvocationData data)
	{
		boolean isAborted = data.isTransactionAborted();  
		if (!isAborted)
        {
			if (data.getCursor() != null)
			{
				kExecutor.executeSQLEndTrace(tracerIndex, data);
			}
        }
        else
        {
            doOnAbortedTransactionEndTrace(tracerIndex, data);
        }
	}
	
	 protected IBlameComponent getBlameComponent(int tracerIndex, InvocationData data)
	 {
	 	return fShouldUseComputedBlameKey ? (IBlameComponent)kNullKey : super.getBlameComponent(tracerIndex, data);
	 }

    /**
     * for a given key, constructs corresponding metrics and a transaction element for them
     * to be part of a transaction structure
     * @param key
     * @param metricName - to which will be appended metric names
     * @param blameStatus
     * @param isStartTrace
     * @param parent
     * @param previous
     * @param start
     * @param probeInformation
     * @return the constructed transaction element
     */
    protected WilyTransactionElement constructTransactionElement(Object key, String metricName,
    												  int blameStatus,
                                                      boolean isStartTrace, ITransactionElement parent,
                                                      IBlameTransactionElement previous, IBlameTransactionElement start,
                                                      ProbeInformation probeInformation)
    {
        // These repositories stay null when metrics are turned off, and the element is then built
        // without metrics.
        IRepository concurrentSds = null;
        IRepository timerSds = null;
        IRepository stallSds = null;
        IRepository errorsSds = null;
        IRepository perIntervalSds = null;
        Map metrics = null;
        
    	if (!fSQLAgentConfig.isMetricsTurnedOff())
    	{
            WilyTransactionStructure.getInstance();
            // With contextual metrics, repositories are collected into the map that is handed to
            // the element. Without them, each repository is registered with the global gatherer,
            // which may return one to use in its place.
            boolean hasContextualMetricss = computeHasContextualMetrics();
    		if (hasContextualMetricss)
            {
    			metrics = new HashMap(4);
            }
    
    		List metricsForGrouping = new ArrayList(4);
    
            // Create average response time metric
            AgentMetric[] timerMetric = this.createTimerMetric(getTimerMetricName(metricName));
            // The timer repository is striped fNumberOfStripes ways and uses the average gatherer
            // factory.
            timerSds = getSharedRepository(AverageMetricGathererWrapper.getFactory(true), fNumberOfStripes);
            if (hasContextualMetricss)
            {
                metrics.put(timerSds, timerMetric);
            }
            else
            {
                timerSds = WilyTransactionStructure.putIntoGlobalGathererIfAbsent(new AAgentMetricArray(timerMetric), timerSds);
            }
            // Only the first metric of each array goes into the group that is registered at the
            // end.
            metricsForGrouping.add(timerMetric[0]);

            // When only the ART metric is to be reported, the timer is the only metric created.
            if (!fSQLAgentConfig.shouldReportOnlyARTMetric())
            {
                // Create concurrent invocations metric and its metric gatherer
                AgentMetric[] concurrentMetric = this.createConcurrentInvocationMetric(getConcurrentInvocationMetricName(metricName));
                // The concurrent-invocation repository is always registered with the global
                // gatherer, even when contextual metrics are collected in the map.
                concurrentSds = getSharedRepositoryNoSharedStructure(false);
                concurrentSds = WilyTransactionStructure.putIntoGlobalGathererIfAbsent(new AAgentMetricArray(concurrentMetric), concurrentSds);
                metricsForGrouping.add(concurrentMetric[0]);

                // Create calls per interval metric
                AgentMetric[] perIntervalMetric = this.createPerIntervalMetric(getPerIntervalMetricName(metricName));
                perIntervalSds = getSharedRepository(true, fNumberOfStripes);
                if (hasContextualMetricss)
                {
                    metrics.put(perIntervalSds, perIntervalMetric);
                }
                else
                {
                    perIntervalSds = WilyTransactionStructure.putIntoGlobalGathererIfAbsent(new AAgentMetricArray(perIntervalMetric), perIntervalSds);
                }
                metricsForGrouping.add(perIntervalMetric[0]);

                // Stall and error metrics are created only when standard blame metrics are forced.
                // Otherwise both repositories are passed to the element as null.
                if (shouldForceStandardBlameMetrics())
                {
                	// Create stalls
                    AgentMetric[] stallMetric = this.createStallsMetric(getStallsMetricName(metricName));
                    stallSds = getSharedRepositoryNoSharedStructure(false);
                    if (hasContextualMetricss)
                    {
                        metrics.put(stallSds, stallMetric);
                    }
                    else
                    {
                        stallSds = WilyTransactionStructure.putIntoGlobalGathererIfAbsent(new AAgentMetricArray(stallMetric), stallSds);
                    }
                    metricsForGrouping.add(stallMetric[0]);

                    // Create errors metric and its metric gatherer
                    AgentMetric[] errorMetric = this.createErrorsMetric(getErrorsMetricName(metricName));
                    errorsSds = getSharedRepository(true, fNumberOfStripes);
                    if (hasContextualMetricss)
                    {
                        metrics.put(errorsSds, errorMetric);
                    }
                    else
                    {
                        errorsSds = WilyTransactionStructure.putIntoGlobalGathererIfAbsent(new AAgentMetricArray(errorMetric), errorsSds);
                    }
                    metricsForGrouping.add(errorMetric[0]);
                }
                else
                {
                	stallSds = null;
                	errorsSds = null;
                }
            }
            // Every metric created above is registered together as a group named after the
            // element's metric name.
            getAgent().IAgent_getMetricRecordingAdministrator().addMetricGroup(metricName, metricsForGrouping);
        }

        // The element is built with this tracer's getBlameStatus(), together with whichever
        // repositories were created (absent ones are null).
        WilyTransactionElement result =
                new WilyTransactionElement(key, metricName, this.getBlameStatus(),
                                           isStartTrace, parent, previous,
                                           start, metrics, timerSds, perIntervalSds,
                                           concurrentSds, errorsSds, stallSds, probeInformation,
                                           subscribeToDownstreamErrors(), subscribeToDownstreamStalls(), getFilterEnablerBit());
        result.setAgentFeatureIndicant(fSQLAgentComponent);
        return result;
    }

	/**
	 * Example: executeQuery("select 1") yields "select 1" from the first parameter. A call with no
	 * parameters falls back to the SQL recorded for the statement by StatementToSQLMappingTracer.
	 * A first parameter that is null or not a String adds nothing, and there is then no fallback.
	 */
	public void IInvocationDataParameterCallback_addParameters(InvocationData data, Map parameters)
	{
		if (fSQLAgentConfig.shouldIncludeRawSQL())
		{
			String rawSQL = null;
			// The cast assumes the invocation object is a Statement.
			Statement stmt = (Statement)data.getInvocationObject();
			if (data.getInvocationParameterCount() > 0)
			{
				Object rawSQLObj = data.getInvocationParameterAsObject(0);
				if (rawSQLObj != null && rawSQLObj instanceof String)
				{
					rawSQL = (String)rawSQLObj;
				}
			}	
			else
			{
				rawSQL = StatementToSQLMappingTracer.getRawSQL(stmt);
			}
			// if String, add it!
			if (rawSQL != null)
			{
				parameters.put(kSQLAgentRawSQL, rawSQL);
			}
		}
	}
	
    /**
     * Start and end steps that isolate the two ways of submitting to the transaction structure.
     */
    private interface IExecuteSQL
    {
    	public void executeSQLStartTrace(int tracerIndex, InvocationData data);
    	public void executeSQLEndTrace(int tracerIndex, InvocationData data);
    }
    
	private class ExecutionWithTransactionTrace implements IExecuteSQL
	{
		/**
		 * Holds the outer tracer, which is passed as each of the three provider-and-updater
		 * arguments of the submission calls.
		 */
		SQLStatementBlamePointTracer fParent;
		
		public ExecutionWithTransactionTrace(SQLStatementBlamePointTracer p)
		{
			fParent = p;
		}
		
		public final void executeSQLStartTrace(int tracerIndex, InvocationData data)
	    {
	    	Object component = getBlameComponent(tracerIndex, data);
           	ITransactionElement currentCursor = data.getCursor();
           	
    	    WilyTransactionStructure.getInstance().submitNextStartTransaction(
                				component,
        	                	currentCursor,
        	                	tracerIndex,
        	                	data,
        	                	fParent,
        	                	fParent,
        	                	fParent);
    	}
	    
		public final void executeSQLEndTrace(int tracerIndex, InvocationData data)
	    {
           	ITransactionElement currentCursor = data.getCursor();
           	
           	// The cursor returned by the end submission replaces the one in the invocation data,
           	// so later calls continue from it.
           	currentCursor = WilyTransactionStructure.getInstance().submitNextEndTransaction(
                                WilyTransactionElement.kEndKey,
                                currentCursor,
                                tracerIndex,
                                data,
                                fParent,
                                fParent,
                                fParent,
                                false);
            data.setCursor(currentCursor);
	    }
	}
	
	private class ExecutionWithoutTransactionTrace implements IExecuteSQL
	{
		/**
		 * Both fields refer to the same outer tracer. They are kept separately by their interface
		 * types for the shorter submission overloads.
		 */
		ITransactionElementProvider fProvider;
		IMetricUpdater fUpdater;
		
		public ExecutionWithoutTransactionTrace(SQLStatementBlamePointTracer p)
		{
			fProvider = p;
			fUpdater = p;
		}
		
		public final void executeSQLStartTrace(int tracerIndex, InvocationData data)
	    {
	    	Object component = getBlameComponent(tracerIndex, data);
           	ITransactionElement currentCursor = data.getCursor();
           	
    	    WilyTransactionStructure.getInstance().submitNextStartTransaction(
                				component,
        	                	currentCursor,
        	                	tracerIndex,
        	                	data,
        	                	fProvider,
        	                	fUpdater);
    	}
	    
		public final void executeSQLEndTrace(int tracerIndex, InvocationData data)
	    {
           	ITransactionElement currentCursor = data.getCursor();
           	
           	currentCursor = WilyTransactionStructure.getInstance().submitNextEndTransaction(
                                WilyTransactionElement.kEndKey,
                                currentCursor,
                                tracerIndex,
                                data,
                                fProvider,
                                fUpdater,
                                false);
            data.setCursor(currentCursor);			
	    }
	}
	
	/**
	 * The element comes from the inherited end-trace logic. Its feature indicant is overwritten
	 * only when the cached component value equals 1.
	 */
	public ITransactionElement getElementOnEndTrace(Object key, int tracerIndex, IStackElement dataElement,
                                  ITransactionElement parent)
	{
		InvocationData data = (InvocationData)dataElement;
		WilyTransactionElement result = (WilyTransactionElement)super.getElementOnEndTrace(key, tracerIndex, data, parent);
		
		// update the SQL Agent Component
		if (fSQLAgentComponent == 1)
		{
			result.setAgentFeatureIndicant(fSQLAgentComponent);
		}
		
		return result;
	}
}
