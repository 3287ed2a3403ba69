package com.dorratra.introscope.agent.sqlagent;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.stat.IIntegerFluctuatingCounterDataAccumulator;
import com.dorratra.introscope.agent.trace.ASingleInstanceTracerFactory;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.util.heartbeat.ITimestampedRunnable;
import com.dorratra.util.properties.AttributeListing;
import com.dorratra.wilyassert.Assertion;

import java.sql.Connection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

/**<p>Used for a "dummy" tracer whose sole purpose in life is to create a namebuilder for
 * all Connection-related invocations.  This is needed for certain connection pool impls
 * which return cached connections on the .getConnection() method.  On those, since no 
 * create-connection is made, the agent needs to know about this in order to bind the 
 * incoming calls with a name.
 * 
 * <p>The design is as follows: Noticer stackframes are used to detect a "fresh" call to 
 * a connection creation method.  The tracer notes the connection's existence, using the
 * connection name as a key to a <code>ConnectionHolder</code> class instance.
 * 
 * <p>Note that the <code>ConnectionHolder</code> instance holds all Connection objects for
 * a specific Connection-name in a WeakHashMap.  This hash's keys are the 
 * Connection objects themselves.
 * 
 * <p>Finally, the connections and their counts are translated into data accumulators.
 */
public final class ConnectionNoticer extends ASingleInstanceTracerFactory
{
    /**
     * Per-thread depth of nested connection-creating calls. The int[1] is changed in place, so
     * get() never needs a matching set().
     */
    private static ThreadLocal reentrancyMonitor = new ThreadLocal() 
    {
        protected Object initialValue() 
        {
            return new int[1];
        }
    };

    /**Created on-demand **/
    private static ConnectionCountingBehavior sConnectionCountingBehavior;
    
    /**Adds the behavior to the heartbeat if necessary.  MUST be synchronized. **/
    private static synchronized void addBehaviorIfNecessary(IAgent agent)
    {
        // Created once. The method is synchronized so that two constructors running at the same
        // time cannot both create and register a behavior.
        if (null == sConnectionCountingBehavior) {
            sConnectionCountingBehavior = new ConnectionCountingBehavior(agent);
            agent.IAgent_getCommonHeartbeat().addBehavior(sConnectionCountingBehavior, 
                "SQL Agent connection count metric", 
                true, 
                7500L,
                true);
        }
    }
     
    public ConnectionNoticer(IAgent agent, AttributeListing parameters, 
                ProbeIdentification probe, Object sampleTracedObject) 
    {
        super(agent, parameters, probe, sampleTracedObject);
        // Every tracer instance calls this, but only the first one registers the heartbeat
        // behavior.
        addBehaviorIfNecessary(agent);
    }

    public final com.dorratra.introscope.agent.trace.ReentrancyLevel ITracerFactory_getReentrancyLevel()
    {
        return ReentrancyLevel.kNone;
    }

    public final boolean ITracerFactory_isShutoff()
    {
        return false;
    }

    /**Increments the local threadlocal recursion counter **/
    public final void ITracer_startTrace(int tracerIndex, InvocationData data)
    {
        int[] reentrancyHolder = (int[])reentrancyMonitor.get();
        reentrancyHolder[0]++;           
    }

    /** Decrements the recursion counter.  
     *  If the counter has returned to 0, then we make the resolver call.**/
    public final void ITracer_finishTrace(int tracerIndex, InvocationData data)
    {
        int[] reentrancyHolder = (int[])reentrancyMonitor.get();
        reentrancyHolder[0]--; 
        // Only the outermost frame notices the connection, so nested creation calls count once.
        // For example, depth 2→1 is skipped and 1→0 is noticed. startTrace and finishTrace must
        // pair up, or the depth never returns to 0 on that thread.
        if (reentrancyHolder[0] == 0) {
            Object o = data.getInvocationObject();
            if (o != null) {
                noticeConnection(data, o);
            }
        }
    }
    
    private void noticeConnection(InvocationData data, Object o)
    {
        if (o == null) {
            return;
        }
        
        if (!(o instanceof Connection)) {
            Assertion.wilyAssert("expected a Connection");
            return;
        }
        
        Connection conn = (Connection) o;
        doNoticeConnection(data, conn);
    }
    
    private void doNoticeConnection(InvocationData data, Connection c)
    {
        String metricName = formatParameterizedName(data);
		// Names containing "Unknown Database" are never counted, so no metric is created for them.
		if(metricName.indexOf("Unknown Database")== -1) {
		   // This is non-null here because the constructor already ran addBehaviorIfNecessary.
		   sConnectionCountingBehavior.noticeNewConnection(metricName, c);
		}
    }
    
    /**Used to keep track of the number of distinct connections associated with this name. **/
    private final static class ConnectionHolder
    {
        private final IIntegerFluctuatingCounterDataAccumulator fConnectionCount;
        private final Map fConnectionsSet;
        
        public ConnectionHolder(IAgent agent, String metricName)
        {
            fConnectionCount = 
                agent.IAgent_getDataAccumulatorFactory().safeGetIntegerFluctuatingCounterDataAccumulator(metricName);
            // Weak keys let connections that are no longer referenced drop out, so the count falls
            // after garbage collection. The map is synchronized because noticing threads and the
            // heartbeat use it concurrently.
            fConnectionsSet = Collections.synchronizedMap(new WeakHashMap());
        }
        
        
        public void addConnection(Connection c)
        {
            // Adding the same connection again leaves the size unchanged, so a pooled connection
            // handed out many times counts once.
            fConnectionsSet.put(c, Boolean.TRUE);
        }
        
        public void updateValue()
        {
            // Counts connections that have not yet been collected, so the value can lag behind the
            // actual closing.
            fConnectionCount.IIntegerCounterDataAccumulator_setValue(fConnectionsSet.size());
        }
    }    
    
    private final static class ConnectionCountingBehavior implements ITimestampedRunnable
    {
        /**
         * Keyed by metric name. It is static, so it is shared across instances.
         */
        private static final Map sConnections = new HashMap();
        private final IAgent fAgent;
        
        public ConnectionCountingBehavior(IAgent agent)
        {
            fAgent = agent;
        }
        
        public void noticeNewConnection(String metricName, Connection connection)
        {
            ConnectionHolder holder;            
            // Lookup and insert happen under one lock, so two threads noticing a new name share
            // one holder. The add is done outside the lock because the holder's map is itself
            // synchronized.
            synchronized(sConnections) {
                holder = (ConnectionHolder)sConnections.get(metricName);
                if (holder == null) {
                    holder = new ConnectionHolder(fAgent, metricName);
                    sConnections.put(metricName, holder);
                }            
            }
            holder.addConnection(connection);
        }
        
        public void ITimestampedRunnable_execute(long now)
        {
            updateConnectionCounts();
        }
        
        private void updateConnectionCounts()
        {
            ConnectionHolder[] holders = null;
            
            synchronized(sConnections)
            {
                // Copies the holders under the lock, then sets the values outside it, so noticing
                // threads are not blocked during the update.
                holders = (ConnectionHolder[])(sConnections.values().toArray(
                        new ConnectionHolder[sConnections.size()]));
            }
            for (int i = 0; i < holders.length; i++) {
                holders[i].updateValue();            
            }
            
        }
    }
    
}
