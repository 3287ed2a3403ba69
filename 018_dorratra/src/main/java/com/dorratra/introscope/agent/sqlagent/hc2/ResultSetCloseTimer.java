/*
 * Times each ResultSet from the start time recorded at its creation to the finish of its outermost
 * traced call, and files the elapsed time under a key built from its SQL text and, when known, its
 * connection URL. A per-thread depth counter ensures that only the outermost finish measures. The
 * measurement is submitted as a two-level transaction: a fixed element for kResultSetTransaction,
 * then a per-key element under it. WilyTransactionStructure obtains both elements back from this
 * class through the getElement methods, and each per-key element carries an average-metric
 * repository named "<path>:Average Result Processing Time (ms)". The elapsed time is written into
 * that repository. Start and finish calls must pair on each thread so that the counter returns to
 * zero.
 */
package com.dorratra.introscope.agent.sqlagent.hc2;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.sqlagent.ResultSetToSQLMappingTracer;
import com.dorratra.introscope.agent.sqlagent.SQLAgentConfiguration;
import com.dorratra.introscope.agent.trace.ASingleInstanceTracerFactory;
import com.dorratra.introscope.agent.trace.IStackElement;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.introscope.agent.trace.cas.APureMapTransactionElement;
import com.dorratra.introscope.agent.trace.cas.APureSetTransactionElement;
import com.dorratra.introscope.agent.trace.cas.IRepository;
import com.dorratra.introscope.agent.trace.cas.ITransactionElement;
import com.dorratra.introscope.agent.trace.cas.ITransactionElementProvider;
import com.dorratra.introscope.agent.trace.cas.RepositoryFactory;
import com.dorratra.introscope.agent.trace.hc2.ABlameComponent;
import com.dorratra.introscope.agent.trace.hc2.AImmutableBlameComponent;
import com.dorratra.introscope.agent.trace.hc2.BlamePointTracer;
import com.dorratra.introscope.agent.trace.hc2.WilyTransactionStructure;
import com.dorratra.introscope.agent.trace.jdbc.SQLNameFormatterUtilities;
import com.dorratra.introscope.spec.metric.AgentMetric;
import com.dorratra.util.properties.AttributeListing;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

/**
  * Measures the time from the creation of a ResultSet until it is closed and
  * reports it as an average result processing time metric per SQL statement.
  */
public final class ResultSetCloseTimer extends ASingleInstanceTracerFactory implements ITransactionElementProvider
{
    /**
     * Per-key element that carries the repository into which elapsed times are written. It
     * registers itself as a referrer of that repository when published, and invalidates and
     * unregisters itself when removed.
     */
    static class ResultSetTransactionElement extends APureMapTransactionElement
    {
        /**
         * Set only through setRepository. It stays null for elements created when no invocation
         * data is available.
         */
        IRepository rep;
    
        public ResultSetTransactionElement(ITransactionElement parent, boolean isStartTrace)
        {
            super(parent, isStartTrace);
        }
    
        public void setRepository(IRepository resultsetSds)
        {
            rep = resultsetSds;
        }
    
        public IRepository getRepository()
        {
            return rep;
        }
    
        public void notifyPublished()
        {
            WilyTransactionStructure.addTransactionElementReferrer(rep, this);
        }
    
        public void notifyRemoved()
        {
            invalidate();
            WilyTransactionStructure.removeTransactionElementReferrer(rep, this);
        }
    }
    
    /**
     * Identity sentinel: getElement compares keys against it with ==, so only this exact object
     * selects the plain set element.
     */
    static final Object kResultSetTransaction = new Object();
    public static final int kDefaultStringBufferSize = 200;
    private final SQLAgentConfiguration fConfiguration;
    /**
     * Fixed in the constructor, so later configuration changes do not switch this tracer on or
     * off.
     */
    private boolean bShutOff;
    /**
     * Field initializers run after the super constructor returns, so configuration parameters are
     * already readable here. The value is used as the name part of every blame key built below.
     */
    private final String kNameKeyPerformance = getParameter("name"); //$NON-NLS-1$
                                                                           
	public ResultSetCloseTimer(IAgent agent, AttributeListing configurationParameters, ProbeIdentification probeID, Object taintingContext)
	{
            super(agent, configurationParameters, probeID, taintingContext);
            
            // The tracer shuts itself off when metrics are turned off, and also when only the ART
            // metric is to be reported, because the metric it produces is a different one.
            fConfiguration = SQLAgentConfiguration.getInstance(agent);
            
            // Are metrics turned off?
            bShutOff = fConfiguration.isMetricsTurnedOff() || fConfiguration.shouldReportOnlyARTMetric();
	}
	
	/**
	 * Returns kInstance. Same-thread nesting is also tracked by the thread-local depth counter
	 * below.
	 */
	public final ReentrancyLevel ITracerFactory_getReentrancyLevel()
	{
		return ReentrancyLevel.kInstance;
	}

	public final boolean ITracerFactory_isShutoff()
	{
		return bShutOff;
	}
	
    // Per-thread nesting depth of traced close calls
    private static ThreadLocal reentrancyMonitor = new ThreadLocal()
    {
        // A one-element array is used so that each thread can change its counter in place, without
        // calling set on the ThreadLocal again.
        protected Object initialValue() { return new int[1]; }
    };

	public final void ITracer_startTrace(int tracerIndex, InvocationData data)
	{
	    int[] depth = ((int[])reentrancyMonitor.get());
	    // Each start raises the depth by one. The matching finish lowers it again.
	    depth[0] = depth[0] + 1;
	}

	/**
	 * Example: a traced close that calls another traced close on the same thread raises the depth
	 * to 1, then 2. The inner finish drops it to 1 and is skipped. The outer finish drops it to 0
	 * and is the only one measured.
	 */
	public final void ITracer_finishTrace(int tracerIndex, InvocationData data)
	{
                int[] depth = ((int[])reentrancyMonitor.get());
                // Only the outermost traced call is measured
                if (--depth[0] == 0)
				{
		            long endTime = data.getWallClockFinishTime();
                    // The cast assumes the probe is placed only on ResultSet methods.
                    ResultSet tracedObject = (ResultSet) data.getInvocationObject();
                    ResultSetToSQLMappingTracer.ResultSetCreationRecord recordBean = ResultSetToSQLMappingTracer.getRecord(tracedObject);
                    // Result sets without a creation record from ResultSetToSQLMappingTracer
                    // produce no metric.
                    if (recordBean == null)
                    {
                        return; // Ignore...
                    }
                    long startTime = recordBean.getStartTime();
                    // A start time of zero or less means no start was recorded. A start time later
                    // than the finish would give a negative duration. Both cases are dropped.
                    if (startTime <= 0L || startTime > endTime)
                    {
                        return; // Ignore...
                    }
				    long diff = endTime - startTime;
                    // Example: a start of 1000 and an end of 1250 give 250. The narrowing cast
                    // keeps only the low 32 bits, so only differences up to Integer.MAX_VALUE stay
                    // unchanged.
                    int elapsedTime = (int) diff;
                    Object key = null;
                    String sql = recordBean.getSQL();
                    Statement stmt = recordBean.getStatement();
                    if (sql == null)
                    {
                        // If there's no sql, then just ignore the metric
                        return;
                    }
                    // Without a statement, no connection can be looked up, so the key holds only
                    // the SQL text and the configured name.
                    if (stmt == null)
                    {
                        key = AImmutableBlameComponent.getImmutableInstance(sql, kNameKeyPerformance);
                    }
                    else
                    {
                        // The statement's connection comes from the mapping that
                        // ConnectionCloseTrackerTracer clears. Once a connection is gone from that
                        // mapping, the key falls back to the SQL-only form.
                        Object conn = StatementToConnectionMappingTracer.getConnection(stmt);
                        if (conn == null || !(conn instanceof Connection))
                        {
                            // no connection was found, so just record the metric
                            key = AImmutableBlameComponent.getImmutableInstance(sql, kNameKeyPerformance);
                        }
                        else
                        {
                            try
                            {
                                // The URL is cached in the transaction cache under the connection
                                // object, so several result sets on one connection within a
                                // transaction look the URL up only once.
                                Object URL = data.getFromTransactionCache(conn);
                                if (URL == null)
                                {
                                    URL = SQLNameFormatterUtilities.getSafeCachedURL(getAgent().IAgent_getModuleFeedback(), (Connection) conn);
                                    data.putInTransactionCache(conn, URL);
                                }
                                // When a URL is available, it becomes part of the key, so the same
                                // SQL run against different databases produces separate metrics.
                                key = ABlameComponent.getInstance(URL, sql, kNameKeyPerformance);
                            }
                            catch (ThreadDeath td)
                            {
                                // ThreadDeath is rethrown so that stopping the thread still works.
                                // Any other failure only loses the URL part of the key.
                                throw td;
                            }
                            catch (Throwable t)
                            {
                                // Failed to obtain the connection URL; at least let the metric go
                                key = AImmutableBlameComponent.getImmutableInstance(sql, kNameKeyPerformance);
                            }
                        }
                    }
                    if (key == null)
                    {
                        return; // Ignore
                    }
			        WilyTransactionStructure structure = WilyTransactionStructure.getInstance();
                    // The first submission places the fixed kResultSetTransaction element. The
                    // second places the per-key element under it. Because this class is passed as
                    // the provider, both elements are created by getElementOnStartTrace.
                    ITransactionElement cursor = structure.submitStartTransactionNoBlameTracer(kResultSetTransaction, tracerIndex, data, this);
                    ResultSetTransactionElement cursor2 = (ResultSetTransactionElement) structure.submitNextStartTransaction(key, cursor, tracerIndex, data, this);
                    // With no element returned, there is no repository to update, so the
                    // measurement is dropped.
                    if (cursor2 == null)
                    {
                        return;
                    }
                    IRepository resultsetSds = cursor2.getRepository();  
                    int hashcode = data.hashCode();
                    // The update receives the elapsed time, the end time and the invocation data's
                    // hash code.
                    resultsetSds.update(BlamePointTracer.getUpdater(), elapsedTime, endTime, hashcode);
					cursor2.setAgentFeatureIndicant(getAgentComponent());
				}
	}	

    /**
     * Builds the metric for a formatted name through RepositoryFactory, using the fixed type code
     * and the invalid-name text passed as the last argument.
     */
    protected AgentMetric createTimerMetric(String formattedMetricName)
    {
        int metricType = 1025;
        String accuracy = "Invalid Names:Invalid name given for an integer duration metric"; //$NON-NLS-1$
        return RepositoryFactory.unSafeGetMetricOfType(getAgent(), formattedMetricName, metricType, accuracy);
    }

    /**
     * Passes tracer index 0 and null data, so this variant always produces a per-key element
     * without a repository (unless the key is the sentinel).
     */
    public ITransactionElement getElement(Object key, ITransactionElement parent)
    {
        return getElementOnStartTrace(key, 0/*unknown*/, null/*unknown*/, parent);
    }
    	
	/**
	 * Three cases: the sentinel key gets a plain set element; null data gets a per-key element
	 * with no repository; otherwise the element also gets a repository bound to its metric.
	 */
	public ITransactionElement getElement(Object key, ITransactionElement parent, InvocationData data, boolean isStartTrace)
	{
        if (key == kResultSetTransaction)
        {
            // The sentinel's element does nothing when published and only invalidates itself when
            // removed.
            return new APureSetTransactionElement(parent, isStartTrace)
            {
                public void notifyPublished() {}
                public void notifyRemoved()
                {
                    invalidate();
                }
            };
        }
	    if (data == null)
        {
            return new ResultSetTransactionElement(parent, isStartTrace);
        }
		ResultSetTransactionElement result = new ResultSetTransactionElement(parent, isStartTrace);
        
		// The metric path comes from the configured parameterized name resolved against this
		// invocation.
		String path = formatParameterizedName(data);
	
            String metricName = path + ":" + "Average Result Processing Time (ms)";
            AgentMetric resultsetMetric = createTimerMetric(metricName);
            IRepository resultsetSds = BlamePointTracer.getAverageMetricRepository();
            // When the global gatherer returns a repository, it is used instead of the fresh one.
            IRepository sds = WilyTransactionStructure.putIntoGlobalGathererIfAbsent(resultsetMetric, resultsetSds);
            if (sds != null)
            {
                resultsetSds = sds;
            }
            result.setRepository(resultsetSds);
            return result;
	}

	/**
	 * The start and end variants differ only in the isStartTrace flag. Both assume the stack
	 * element is an InvocationData.
	 */
	public ITransactionElement getElementOnStartTrace(Object key, int tracerIndex, IStackElement dataElement, ITransactionElement parent)
	{
	    return getElement(key, parent, (InvocationData)dataElement, true);
	}

	public ITransactionElement getElementOnEndTrace(Object key, int tracerIndex, IStackElement dataElement, ITransactionElement parent)
	{
	    return getElement(key, parent, (InvocationData)dataElement, false);
	}
}
