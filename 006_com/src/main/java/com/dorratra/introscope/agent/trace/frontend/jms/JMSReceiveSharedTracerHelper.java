/*
 * Holds the per-thread state that links consecutive JMS receives, and builds the receive
 * frontend's transaction elements and metrics. The JMSReceiveTxnCache comes from a ThreadLocal and
 * is also stored on each InvocationData under a key. It carries the open synthetic trace, the
 * consumer that opened it, the parent-tracer flag and the last receive finish time.
 * constructTransactionElement registers estimated processing time, messages-per-interval and error
 * metrics in the global gatherer. updateTheCustomMetricInStartTrace reports the gap between the
 * previous receive's finish and the current start, and finishTxnTraceForReceive closes the
 * synthetic trace and resets its fields.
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

public class JMSReceiveSharedTracerHelper extends BlamePointTracer
        implements BackendProtocolsConstants
{
    /**
     * A value of -1 in tracerIndex or lastReceiveTimeInThisThread means no value. References are
     * reset to null and the parent flag to false.
     */
    public static class JMSReceiveTxnCache
    {

        /**
         * Resets every field, including the parent flag and last receive time, for the whole
         * thread, since the object is the thread's shared cache.
         */
        public void clear()
        {
            init();
        }

        private void init()
        {
            data = null;
            tracerIndex = -1;
            lastReceiveTimeInThisThread = -1L;
            estimatedTimeRepo = null;
            aggregatedEstimatedTimeRepo = null;
            isParentTracerAvailable = false;
            firstConsumer = null;
            incomingCorId = null;
        }

        public JMSReceiveTxnCache()
        {
            init();
        }

        InvocationData data;
        int tracerIndex;
        long lastReceiveTimeInThisThread;
        IRepository estimatedTimeRepo;
        IRepository aggregatedEstimatedTimeRepo;
        boolean isParentTracerAvailable;
        Object firstConsumer;
        public String incomingCorId;
    }


    public JMSReceiveSharedTracerHelper(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject)
    {
        super(agent, parameters, probe, sampleTracedObject);
    }

    /**
     * Timer, concurrent and stall repositories are passed as null and the metric map is empty, so
     * only three metrics are registered. For each one, the repository returned by
     * putIntoGlobalGathererIfAbsent replaces the new one, so the element uses whatever the
     * gatherer holds for that metric array. With component "C" the names are "C:Estimated Message
     * Processing Time (ms)", "C:Messages Received Per Interval" and the errors name.
     */
    protected WilyTransactionElement constructTransactionElement(Object key, String componentName, int blameStatus, boolean isStartTrace, ITransactionElement parent, 
            IBlameTransactionElement previous, IBlameTransactionElement start, ProbeInformation probeInformation)
    {
        IRepository concurrentSds = null;
        IRepository timerSds = null;
        IRepository stallSds = null;
        IRepository errorsSds = null;
        IRepository perIntervalSds = null;
        IRepository estimatedTimerSds = null;
        Map metrics = Collections.EMPTY_MAP;
        getWilyTransactionStructureInstance();
        AgentMetric estimatedTimerMetric[] = createTimerMetric(getMessageProcessingTimeMetricName(componentName));
        estimatedTimerSds = getSharedRepository(AverageMetricGathererWrapper.getFactory(true), fNumberOfStripes);
        estimatedTimerSds = WilyTransactionStructure.putIntoGlobalGathererIfAbsent(new AAgentMetricArray(estimatedTimerMetric), estimatedTimerSds);
        AgentMetric perIntervalMetric[] = createPerIntervalMetric(getMessageReceivedPerIntervalMetricName(componentName));
        perIntervalSds = getSharedRepository(true, fNumberOfStripes);
        perIntervalSds = WilyTransactionStructure.putIntoGlobalGathererIfAbsent(new AAgentMetricArray(perIntervalMetric), perIntervalSds);
        AgentMetric errorMetric[] = createErrorsMetric(getErrorsMetricName(componentName));
        errorsSds = getSharedRepository(true, fNumberOfStripes);
        errorsSds = WilyTransactionStructure.putIntoGlobalGathererIfAbsent(new AAgentMetricArray(errorMetric), errorsSds);
        return new JMSReceiveFrontendTransactionElement(key, componentName, getBlameStatus(), isStartTrace, parent, previous, start, metrics, timerSds, estimatedTimerSds, perIntervalSds, concurrentSds, errorsSds, stallSds, probeInformation, subscribeToDownstreamErrors(), false, getFilterEnablerBit());
    }

    /**
     * Reads the thread's cache directly, not through elementData. If the previous receive finished
     * at 1000 and this one starts at 1250, the repository gets 250. It is skipped at -1, meaning
     * no earlier receive on this thread or a cleared cache.
     */
    public void updateTheCustomMetricInStartTrace(int tracerIndex, IStackElement elementData, ITransactionElement element)
    {
        long lastReceivedTime = -1L;
        lastReceivedTime = jmsReceiveTxnCache.get().lastReceiveTimeInThisThread;
        if(lastReceivedTime != -1L)
        {
            long elapsed = elementData.getWallClockStartTime() - lastReceivedTime;
            JMSReceiveFrontendTransactionElement jmsTxnElement = (JMSReceiveFrontendTransactionElement)element;
            IRepository rep = jmsTxnElement.getEstimatedTimeRepository();
            if(rep != null)
                rep.update(getUpdater(), elapsed, lastReceivedTime, elementData.hashCode());
        }
    }

    private String getMessageReceivedPerIntervalMetricName(String componentName)
    {
        return (new StringBuilder(String.valueOf(componentName))).append(":Messages Received Per Interval").toString();
    }

    private String getMessageProcessingTimeMetricName(String componentName)
    {
        return (new StringBuilder(String.valueOf(componentName))).append(":Estimated Message Processing Time (ms)").toString();
    }

    public static boolean isParentAlreadyInstrumented(InvocationData data)
    {
        JMSReceiveTxnCache cache = getJMSReceiveTxnCache(data);
        return cache.isParentTracerAvailable;
    }

    public static void setParentInstrumented(InvocationData data, boolean isParentInstrumented)
    {
        JMSReceiveTxnCache cache = getJMSReceiveTxnCache(data);
        cache.isParentTracerAvailable = isParentInstrumented;
    }

    /**
     * With null data it returns the thread's cache without storing it. Otherwise the first lookup
     * stores the thread's cache on the invocation, and later lookups on that invocation return
     * that same object.
     */
    public static JMSReceiveTxnCache getJMSReceiveTxnCache(InvocationData data)
    {
        if(data == null)
            return jmsReceiveTxnCache.get();
        JMSReceiveTxnCache cache = null;
        cache = (JMSReceiveTxnCache)data.get("jms.transactioncache.key");
        if(cache == null)
        {
            cache = jmsReceiveTxnCache.get();
            data.put("jms.transactioncache.key", cache);
        }
        return cache;
    }

    public static void clearJMSReceiveTxnCache(InvocationData data)
    {
        getJMSReceiveTxnCache(data).clear();
    }

    public static void finishTxnTraceForReceive(InvocationData data)
    {
        finishTxnTraceForReceive(data, false);
    }

    /**
     * Without parentCalled, only the consumer that opened the trace can close it. The data,
     * consumer and correlation id are reset, but tracerIndex, times and repositories are kept.
     */
    public static void finishTxnTraceForReceive(InvocationData data, boolean parentCalled)
    {
        JMSReceiveTxnCache jmsReceiveCache = getJMSReceiveTxnCache(data);
        if(jmsReceiveCache.data == null || !parentCalled && data.getInvocationObject() != jmsReceiveCache.firstConsumer)
            return;
        String didSyntheticTxnTraceStart = (String)jmsReceiveCache.data.get("jms.synthetic.tracer.run.key");
        if(didSyntheticTxnTraceStart == null)
        {
            return;
        } else
        {
            jmsReceiveCache.data.IMethodTracer_setReentrancyOverwrite(true);
            jmsReceiveCache.data.getWallClockFinishTime();
            jmsReceiveCache.data.IMethodTracer_finishTrace();
            jmsReceiveCache.data = null;
            jmsReceiveCache.firstConsumer = null;
            jmsReceiveCache.incomingCorId = null;
            JMSHelper.debug(ModuleName, (new StringBuilder("Finished the Receive Txn Trace. ")).append(Thread.currentThread()).toString());
            return;
        }
    }

    private static final Module ModuleName = new Module("JMSReceiveSharedTracerHelper");
    /**
     * Each thread lazily gets its own cache, so receive state never crosses threads unless an
     * InvocationData carrying one is shared.
     */
    private static ThreadLocal<JMSReceiveTxnCache> jmsReceiveTxnCache = new ThreadLocal<JMSReceiveTxnCache>() {

        protected JMSReceiveTxnCache initialValue()
        {
            return new JMSReceiveTxnCache();
        }

    };

}
