/*
 * Traces the receipt of JMS messages as a blame point. constructTransactionElement builds a
 * JMSReceiveFrontendTransactionElement that is wired to shared repositories for estimated
 * processing time, messages per interval and errors. The static helpers manage a
 * JMSReceiveTxnCache that is found through InvocationData when one is given and otherwise through
 * a ThreadLocal, so later calls on the same thread or invocation see state set by earlier calls.
 * updateTheCustomMetricInStartTrace turns the cache's last receive time into an elapsed-time
 * sample. finishTxnTraceForReceive finishes the cached invocation's trace only after the synthetic
 * tracer has marked it as run.
 */
package com.dorratra.introscope.agent.trace.frontend.jms;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.IStackElement;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ProbeInformation;
import com.dorratra.introscope.agent.trace.backend.jms.helper.JMSHelper;
import com.dorratra.introscope.agent.trace.backendprotocols.BackendProtocolsConstants;
import com.dorratra.introscope.agent.trace.cas.AAgentMetricArray;
import com.dorratra.introscope.agent.trace.cas.IBlameTransactionElement;
import com.dorratra.introscope.agent.trace.cas.IRepository;
import com.dorratra.introscope.agent.trace.cas.ITransactionElement;
import com.dorratra.introscope.agent.trace.hc2.AverageMetricGathererWrapper;
import com.dorratra.introscope.agent.trace.hc2.BlamePointTracer;
import com.dorratra.introscope.agent.trace.hc2.WilyTransactionElement;
import com.dorratra.introscope.agent.trace.hc2.WilyTransactionStructure;
import com.dorratra.introscope.spec.metric.AgentMetric;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.properties.AttributeListing;

import java.util.Collections;
import java.util.Map;

public class JMSReceiveSharedTracerHelper extends BlamePointTracer implements BackendProtocolsConstants
{
    private static final Module                     ModuleName                  = new Module("JMSReceiveSharedTracerHelper" ); 
    
    /**
     * initialValue builds a fresh cache lazily for each thread, so get() never returns null here.
     */
    private static ThreadLocal<JMSReceiveTxnCache> jmsReceiveTxnCache = new ThreadLocal<JMSReceiveTxnCache>()
    {
        @Override
        protected JMSReceiveTxnCache initialValue()
        {
            return new JMSReceiveTxnCache();
        }
    };

    public JMSReceiveSharedTracerHelper( IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject )
    {
        super( agent, parameters, probe, sampleTracedObject );
    }

    @Override
    protected WilyTransactionElement constructTransactionElement( Object key, String componentName, int blameStatus, boolean isStartTrace,
            ITransactionElement parent, IBlameTransactionElement previous, IBlameTransactionElement start, ProbeInformation probeInformation )
    {
        // Only the estimated timer, per-interval and errors repositories are filled in below. The
        // timer, concurrent and stall repositories stay null and metrics stays the empty map, so
        // the element is built with those slots unset.
        IRepository concurrentSds = null; 
        IRepository timerSds = null;
        IRepository stallSds = null;
        IRepository errorsSds = null;
        IRepository perIntervalSds = null;
        IRepository estimatedTimerSds = null;
        Map        metrics = Collections.EMPTY_MAP;

        getWilyTransactionStructureInstance();
        AgentMetric[] estimatedTimerMetric = createTimerMetric( getMessageProcessingTimeMetricName( componentName ));
        estimatedTimerSds = getSharedRepository( AverageMetricGathererWrapper.getFactory(true), fNumberOfStripes );
        // The element receives the repository returned by the global gatherer for this metric
        // array, not the one just created.
        estimatedTimerSds = WilyTransactionStructure.putIntoGlobalGathererIfAbsent(new AAgentMetricArray( estimatedTimerMetric), estimatedTimerSds );
        
        AgentMetric[] perIntervalMetric = createPerIntervalMetric( getMessageReceivedPerIntervalMetricName( componentName ));
        perIntervalSds = getSharedRepository( true, fNumberOfStripes );
        perIntervalSds = WilyTransactionStructure.putIntoGlobalGathererIfAbsent(new AAgentMetricArray( perIntervalMetric), perIntervalSds );
        
        AgentMetric[] errorMetric = createErrorsMetric( getErrorsMetricName( componentName ));
        errorsSds = getSharedRepository( true, fNumberOfStripes );
        errorsSds = WilyTransactionStructure.putIntoGlobalGathererIfAbsent(new AAgentMetricArray( errorMetric), errorsSds );
        
        JMSReceiveFrontendTransactionElement result = new JMSReceiveFrontendTransactionElement( 
                                                        key, 
                                                        componentName, 
                                                        getBlameStatus(), 
                                                        isStartTrace, 
                                                        parent, 
                                                        previous, 
                                                        start, 
                                                        metrics, 
                                                        timerSds, 
                                                        estimatedTimerSds,
                                                        perIntervalSds,
                                                        concurrentSds, 
                                                        errorsSds,
                                                        stallSds, 
                                                        probeInformation, 
                                                        subscribeToDownstreamErrors(), 
                                                        false, 
                                                        getFilterEnablerBit() );
        
        return result;
    }
    
    /*
     *This method updates the custom metric "Estimated Message Processing Time"
     */
    public void updateTheCustomMetricInStartTrace( int tracerIndex, IStackElement elementData, ITransactionElement element )
    {
        // A value of -1 means no receive time has been recorded, and a new or cleared cache starts
        // at -1. This value is read from the thread's own cache directly, not through
        // InvocationData.
        long lastReceivedTime = -1;
        lastReceivedTime = jmsReceiveTxnCache.get().lastReceiveTimeInThisThread;
        
        if (lastReceivedTime != -1)
        {
            // For example, a start time of 1500 and a last receive time of 1200 give an elapsed
            // time of 300, which is recorded in the estimated-time repository.
            long elapsed = elementData.getWallClockStartTime() - lastReceivedTime;
            // The cast holds only for elements built by constructTransactionElement; any other
            // element type throws ClassCastException.
            JMSReceiveFrontendTransactionElement jmsTxnElement = (JMSReceiveFrontendTransactionElement)element;
            IRepository rep = jmsTxnElement.getEstimatedTimeRepository();
            if (rep != null)
                rep.update(getUpdater(), elapsed, lastReceivedTime, elementData.hashCode());
        }
    }
    
    private String getMessageReceivedPerIntervalMetricName(String componentName)
    {
        return componentName + ":Messages Received Per Interval";
    }
    
    private String getMessageProcessingTimeMetricName(String componentName)
    {
        return componentName + ":Estimated Message Processing Time (ms)";
    }

    
    /*
     * Returns the receive cache stored in the invocation data, falling back to the thread's own cache.
     */
    public static JMSReceiveTxnCache getJMSReceiveTxnCache( InvocationData data )
    {
        // Without invocation data, the current thread's cache is used.
        if ( data == null )
        {
            return jmsReceiveTxnCache.get();
        }
        JMSReceiveTxnCache cache = ( JMSReceiveTxnCache )data.get( "jms.transactioncache.key" );
        // On the first lookup the thread's cache object itself is stored in the invocation data.
        // After that, both lookup paths return the same object and share its state.
        if( cache == null )
        {
            cache = jmsReceiveTxnCache.get();
            data.put( "jms.transactioncache.key", cache );
        }
        
        return cache;
    }
    
    public static void clearJMSReceiveTxnCache( InvocationData data )
    {
        // clear resets every field to its constructor default. Because the cache is shared with
        // the thread, this also resets the thread's cache.
        getJMSReceiveTxnCache( data).clear();
    }
    
    public static void finishTxnTraceForReceive( InvocationData data, boolean parentCalled)
    {
       JMSReceiveTxnCache jmsReceiveCache = getJMSReceiveTxnCache( data );
       // The trace is finished only when a cached invocation exists and either parentCalled is
       // true or the passed invocation object is the recorded first consumer. When parentCalled is
       // true, getInvocationObject is not evaluated.
       if(jmsReceiveCache.data != null &&  (parentCalled || data.getInvocationObject() == jmsReceiveCache.firstConsumer)  )
       {
           String didSyntheticTxnTraceStart = ( String )jmsReceiveCache.data.get( "jms.synthetic.tracer.run.key" );
           if(didSyntheticTxnTraceStart == null)
           {
               /*
                * The synthetic tracer has not marked this invocation as run,
                * so the trace is left unfinished.
                */
               return;
           }
           // The trace finished here is the cached invocation, not the one passed in, and
           // reentrancy overwrite is enabled on it before finishTrace runs.
           jmsReceiveCache.data.IMethodTracer_setReentrancyOverwrite( true );
           jmsReceiveCache.data.getWallClockFinishTime();
           jmsReceiveCache.data.IMethodTracer_finishTrace();
           // Nulling data and firstConsumer makes any later call find no cached invocation and do
           // nothing, so each cached trace is finished at most once.
           jmsReceiveCache.data = null;
           jmsReceiveCache.firstConsumer = null;
           JMSHelper.debug( ModuleName, "Finished the Receive Txn Trace. " + Thread.currentThread());
       }
    }
    
    public static boolean isParentAlreadyInstrumented(InvocationData data)
    {
      JMSReceiveTxnCache  cache = getJMSReceiveTxnCache( data );
      // For a new or cleared cache this returns false.
      return cache.isParentTracerAvailable;
    }
    
    public static void setParentInstrumented( InvocationData data, boolean isParentInstrumented )
    {
       JMSReceiveTxnCache  cache = getJMSReceiveTxnCache( data );
        cache.isParentTracerAvailable = isParentInstrumented;
    }
    
    public static void finishTxnTraceForReceive( InvocationData data)
    {
       // With parentCalled set to false, the trace finishes only when the invocation object is the
       // cached first consumer.
       finishTxnTraceForReceive( data, false );
    }

    /**
     * Holds per-thread receive state. Its fields are package-private and written by code outside
     * this class. A value of -1 in tracerIndex and lastReceiveTimeInThisThread means unset.
     */
    public static class JMSReceiveTxnCache
    {
        InvocationData       data              = null;
        int tracerIndex                        = -1;
        long lastReceiveTimeInThisThread        = -1l;
        IRepository estimatedTimeRepo           = null;
        IRepository aggregatedEstimatedTimeRepo = null;
        boolean isParentTracerAvailable              = false;
        Object  firstConsumer                  = null;

        public JMSReceiveTxnCache()
        {
            // The constructor and clear both go through init, so a cleared cache holds exactly the
            // same values as a new one.
            init();
        }
        
        private void init()
        {
            data = null;
            tracerIndex = -1;
            lastReceiveTimeInThisThread = -1l;
            estimatedTimeRepo = null;
            aggregatedEstimatedTimeRepo = null;
            isParentTracerAvailable = false;   
            firstConsumer = null;
        }

        public void clear()
        {
            init();
        }
    }
}
