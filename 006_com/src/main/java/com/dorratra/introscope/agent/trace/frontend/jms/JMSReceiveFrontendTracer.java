/*
 * Traces a JMS receive call as a frontend blame point, but only when the per-thread receive cache
 * says a parent tracer is present, the consumer's destination is known from its session, and the
 * stack is empty. On start it first closes any synthetic transaction trace still open for the same
 * consumer. It then marks the invocation and registers itself as the parameter callback so that
 * queue manager and destination attributes go onto metrics. On finish, when transaction tracing is
 * enabled and this tracer sits at index 0, a post-finish callback starts a synthetic trace. That
 * trace stays open in the thread's cache until finishTxnTraceForReceive closes it. End-trace
 * stores the finish time in that cache, and the helper uses it on the next start to measure the
 * gap between receives.
 */
package com.dorratra.introscope.agent.trace.frontend.jms;

import com.dorratra.diagnos.cmp.tracer.TracerUtilities;
import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.IInvocationDataParameterCallback;
import com.dorratra.introscope.agent.trace.IStackElement;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ProbeInformation;
import com.dorratra.introscope.agent.trace.backend.jms.helper.JMSHelper;
import com.dorratra.introscope.agent.trace.backend.jms.helper.JMSReceiveStackTTraceController;
import com.dorratra.introscope.agent.trace.backendprotocols.BackendProtocolsConstants;
import com.dorratra.introscope.agent.trace.cas.IBlameTransactionElement;
import com.dorratra.introscope.agent.trace.cas.ITransactionElement;
import com.dorratra.introscope.agent.trace.hc2.FrontendTracer;
import com.dorratra.introscope.agent.trace.hc2.WilyTransactionElement;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.properties.AttributeListing;

import java.util.Map;

public class JMSReceiveFrontendTracer extends FrontendTracer
        implements BackendProtocolsConstants, IInvocationDataParameterCallback
{
    /**
     * Runs after the receive invocation's finish trace, so the synthetic trace opens only once the
     * receive's own tracers have finished.
     */
    private final class PostFinishTraceCallBack
            implements com.dorratra.introscope.agent.trace.InvocationData.IPostfinishTraceCallback
    {

        public void doPostFinishCallback(InvocationData data)
        {
            startTxnTraceForReceive(data);
        }

        private PostFinishTraceCallBack()
        {
        }

    }


    /**
     * Builds two encodings. The transaction-trace encoding uses the name parameter prefixed with
     * "Frontends|", and tracerEncoding appends a correlation tracer entry to it, so the loaded
     * parameterized tracer carries both. INVOCATION_OBJECT is one fresh object per tracer instance
     * and serves as the invocation object of every synthetic invocation it loads.
     */
    public JMSReceiveFrontendTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject)
    {
        super(agent, parameters, probe, sampleTracedObject);
        INVOCATION_OBJECT = new Object();
        ttTracerEncoding = buildTTTracerEncoding(getNameParameter());
        tracerEncoding = (new StringBuilder(String.valueOf(ttTracerEncoding))).append(",com.dorratra.introscope.agent.trace.correlation.jms.JMSIncomingCorrelationByReturnTracer,name=MessageReceiver&reentrancy=instance").toString();
        this.agent = agent;
        helper = new JMSReceiveSharedTracerHelper(agent, parameters, probe, sampleTracedObject);
        JMSReceiveStackTTraceController.init(agent);
    }

    /**
     * Records the consumer as firstConsumer even when no synthetic trace is started. Reentrancy
     * overwrite and the receive's cursor are set before startTrace, mirroring what
     * finishTxnTraceForReceive does before finishing.
     */
    private void startTxnTraceForReceive(InvocationData data)
    {
        JMSReceiveSharedTracerHelper.JMSReceiveTxnCache jmsReceiveTxnCache = JMSReceiveSharedTracerHelper.getJMSReceiveTxnCache(data);
        jmsReceiveTxnCache.firstConsumer = data.getInvocationObject();
        if(!jmsReceiveTxnCache.isParentTracerAvailable)
            return;
        InvocationData syntheticInvocationData = newInvocationDataWithTxnTracer(data);
        syntheticInvocationData.IMethodTracer_setReentrancyOverwrite(true);
        syntheticInvocationData.setCursor(data.getCursor());
        syntheticInvocationData.IMethodTracer_startTrace();
        // Drops the received message stored by cloneRequiredParams once the trace has started, so
        // the open invocation no longer references it.
        clearParams(syntheticInvocationData);
        JMSHelper.debug(ModuleName, (new StringBuilder("Started the Receive Txn Trace. ")).append(Thread.currentThread()).toString());
        // finishTxnTraceForReceive checks this marker and returns without finishing if it is
        // absent.
        syntheticInvocationData.put("jms.synthetic.tracer.run.key", "true");
        jmsReceiveTxnCache.data = syntheticInvocationData;
    }

    private void clearParams(InvocationData data)
    {
        data.put("jms.receive.invocationobj.key", null);
    }

    /**
     * The probe hash combines the same class, method, descriptor and tracerEncoding values passed
     * to the loader. The new invocation then gets Method and Class entries plus the copied
     * destination details.
     */
    private InvocationData newInvocationDataWithTxnTracer(InvocationData data)
    {
        ProbeIdentification probe = data.getProbeInformation().getProbeIdentification();
        String probeClassName = probe.getProbeClassName();
        String probeMethodName = probe.getProbeMethodName();
        String probeMethodDescriptor = probe.getProbeMethodDescriptor();
        int probeHashCode = TracerUtilities.calculateProbeHashCode(probeClassName, probeMethodName, probeMethodDescriptor, tracerEncoding);
        InvocationData newInvocationDataWithTxnTracer = (InvocationData)AgentShim.ProbeBuilderEntryPoint_loadParameterizedTracer(probeHashCode, probeClassName, probeMethodName, probeMethodDescriptor, INVOCATION_OBJECT, tracerEncoding);
        newInvocationDataWithTxnTracer.put("Method", probeMethodName);
        newInvocationDataWithTxnTracer.put("Class", probeClassName);
        cloneRequiredParams(data, newInvocationDataWithTxnTracer);
        return newInvocationDataWithTxnTracer;
    }

    /**
     * Queue is tested before topic, so at most one name attribute is copied. Queue manager and
     * host values of null or "Unknown" are not copied.
     */
    private void cloneRequiredParams(InvocationData source, InvocationData dest)
    {
        if(JMSHelper.isCachedDestTypeAQueue(source))
            dest.put("ATTR_Queue Name", JMSHelper.getCachedDestinationName(source));
        else
        if(JMSHelper.isCachedDestTypeATopic(source))
            dest.put("ATTR_Topic Name", JMSHelper.getCachedDestinationName(source));
        dest.put("jms.destination.type", source.get("jms.destination.type"));
        dest.put("Jms.Destination.Key", source.get("Jms.Destination.Key"));
        // The receive's return value, the message, goes under the key that clearParams later
        // nulls.
        dest.put("jms.receive.invocationobj.key", source.getInvocationReturnValueAsObject());
        String queueManagerName = JMSHelper.getCachedQueueManagerName(source);
        if(queueManagerName != null && !queueManagerName.equals("Unknown"))
            dest.put("QueueManager", queueManagerName);
        String hostName = JMSHelper.getCachedHostName(source);
        if(hostName != null && !hostName.equals("Unknown"))
            dest.put("Hostname", hostName);
    }

    /**
     * For a name parameter X the result is
     * ",...JMSReceiveFrontendTTTracer,name=Frontends|X&nameformatter=...JMSReceiverNameFormatter&newmode=true&reentrancy=instance".
     */
    private String buildTTTracerEncoding(String name)
    {
        StringBuilder builder = new StringBuilder(",com.dorratra.introscope.agent.trace.frontend.jms.JMSReceiveFrontendTTTracer,name=");
        return builder.append("Frontends|").append(name).append("&nameformatter=com.dorratra.introscope.agent.trace.backend.jms.nameformatter.JMSReceiverNameFormatter&newmode=true&reentrancy=instance").toString();
    }

    /**
     * Delegates to the helper, so elements are JMSReceiveFrontendTransactionElement instances,
     * which doOnEndTrace and the helper's custom metric cast to.
     */
    protected WilyTransactionElement constructTransactionElement(Object key, String componentName, int blameStatus, boolean isStartTrace, ITransactionElement parent, 
            IBlameTransactionElement previous, IBlameTransactionElement start, ProbeInformation probeInformation)
    {
        return helper.constructTransactionElement(key, componentName, blameStatus, isStartTrace, parent, previous, start, probeInformation);
    }

    /**
     * Always reports the tracer as active.
     */
    public boolean ITracerFactory_isShutoff()
    {
        return false;
    }

    public void offerNewTransactionInstanceElementOnStartTrace(int tracerIndex, IStackElement data, ITransactionElement newElement)
    {
    }

    public void offerNewTransactionInstanceElementOnEndTrace(int tracerIndex, IStackElement data, ITransactionElement newElement)
    {
    }

    /**
     * A null return value means no message arrived. In that case neither the cache nor the
     * superclass end trace is touched. Otherwise the start blame point's estimated-time repository
     * and this receive's finish time are saved for the next receive on the thread.
     */
    public void doOnEndTrace(int tracerIndex, IStackElement elementData, ITransactionElement element)
    {
        InvocationData invocationData = (InvocationData)elementData;
        if(invocationData.getInvocationReturnValueAsObject() == null)
        {
            JMSHelper.debug(ModuleName, "failed to call doOnEndTrace because the message received was seen as NULL");
            return;
        }
        WilyTransactionElement wte = (WilyTransactionElement)((WilyTransactionElement)element).getStartTraceBlamePoint();
        JMSReceiveSharedTracerHelper.JMSReceiveTxnCache jmsReceiveTxnCache = JMSReceiveSharedTracerHelper.getJMSReceiveTxnCache(invocationData);
        jmsReceiveTxnCache.estimatedTimeRepo = ((JMSReceiveFrontendTransactionElement)wte).getEstimatedTimeRepository();
        jmsReceiveTxnCache.lastReceiveTimeInThisThread = invocationData.getWallClockFinishTime();
        super.doOnEndTrace(tracerIndex, elementData, element);
    }

    /**
     * The superclass start runs first, then the elapsed-since-last-receive metric is updated on
     * the same element.
     */
    public void doOnStartTrace(int tracerIndex, IStackElement elementData, ITransactionElement element)
    {
        super.doOnStartTrace(tracerIndex, elementData, element);
        helper.updateTheCustomMetricInStartTrace(tracerIndex, elementData, element);
    }

    /**
     * Closing the previous synthetic trace first keeps only one open per consumer per thread. Only
     * a qualifying call gets the marker, which ITracer_finishTrace reads. A non-qualifying call
     * only logs and skips the superclass start.
     */
    public void ITracer_startTrace(int tracerIndex, InvocationData data)
    {
        JMSReceiveSharedTracerHelper.finishTxnTraceForReceive(data);//finish a receive txn trace still open for this consumer

        boolean foundInMap = JMSHelper.getDestinationInfoFromSession(data.getInvocationObject()) != null;
        if(JMSReceiveSharedTracerHelper.isParentAlreadyInstrumented(data) && foundInMap && JMSHelper.isStackEmpty(data))
        {
            data.put("frontend.jms.JMSReceiveFrontendTracer", Boolean.TRUE);
            data.setParameterCallback(this);
            super.ITracer_startTrace(tracerIndex, data);
        } else
        if(foundInMap)
            JMSHelper.debug(ModuleName, "failed to run JMSReceiveFrontendTracer.ITracer_startTrace because the Stack was found to be Empty");
        else
            JMSHelper.debug(ModuleName, "failed to run JMSReceiveFrontendTracer.ITracer_startTrace  because the destination  was NULL for the Consumer object. Possibly JMSSessionTracer didn't run.");
    }

    /**
     * Acts only when ITracer_startTrace set the marker. A receive with neither return value nor
     * exception gets no synthetic trace. The post-finish callback is attached only at tracer index
     * 0; at any other index an error is logged instead.
     */
    public void ITracer_finishTrace(int tracerIndex, InvocationData data)
    {
        Boolean wasStartTraceQualified = (Boolean)data.get("frontend.jms.JMSReceiveFrontendTracer");
        if(wasStartTraceQualified != null && wasStartTraceQualified)//if this was a blamepoint execute the super class
        {
            super.ITracer_finishTrace(tracerIndex, data);
            if(data.getInvocationReturnValueAsObject() == null && data.getInvocationThrownException() == null)
                return;
            if(JMSReceiveParentTracer.isTxnTraceEnabled())
                if(tracerIndex == 0)
                    data.setPostfinishTraceCallback(new PostFinishTraceCallBack());
                else
                    JMSHelper.error(ModuleName, (new StringBuilder("Can't start the Txn Tracing for Receive. ")).append(getClass().getName()).append(" must be the first tracer on receive call").toString());
        }
    }

    /**
     * With a known queue manager, names are cleaned before use. A name containing "mdWriteEnabled"
     * keeps characters from index 9 up to the first '?'. Any other name loses every "queue_" or
     * "topic_" and every slash, so "queue_a/b" becomes "ab". Without a known queue manager, raw
     * names are used and no host is added.
     */
    public void IInvocationDataParameterCallback_addParameters(InvocationData data, Map params)//add the parameters to include with the metric
    {
        String queueManagerName = JMSHelper.getCachedQueueManagerName(data);
        if(queueManagerName != null && !queueManagerName.equals("Unknown"))
        {
            params.put("ATTR_QueueManager Name", queueManagerName);
            String hostName = JMSHelper.getCachedHostName(data);
            if(hostName != null && !hostName.equals("Unknown"))
                params.put("ATTR_QueueManager Hostname", hostName);
            if(JMSHelper.isCachedDestTypeAQueue(data))
            {
                String queueName = JMSHelper.getCachedDestinationName(data);
                if(queueName != null)
                {
                    if(queueName.contains("mdWriteEnabled"))
                        queueName = queueName.substring(9, queueName.indexOf("?"));
                    else
                        queueName = queueName.replace("queue_", "").replaceAll("/", "");
                    params.put("ATTR_Queue Name", queueName);
                }
            } else
            if(JMSHelper.isCachedDestTypeATopic(data))
            {
                String topicName = JMSHelper.getCachedDestinationName(data);
                if(topicName != null)
                {
                    if(topicName.contains("mdWriteEnabled"))
                        topicName = topicName.substring(9, topicName.indexOf("?"));
                    else
                        topicName = topicName.replace("topic_", "").replaceAll("/", "");
                    params.put("ATTR_Topic Name", topicName);
                }
            }
        } else
        if(JMSHelper.isCachedDestTypeAQueue(data))
            params.put("ATTR_Queue Name", JMSHelper.getCachedDestinationName(data));
        else
        if(JMSHelper.isCachedDestTypeATopic(data))
            params.put("ATTR_Topic Name", JMSHelper.getCachedDestinationName(data));
    }

    private static final Module ModuleName = new Module("JMSReceiveFrontendTracer");
    /**
     * Supplies transaction elements and the custom start-trace metric for this tracer.
     */
    private final JMSReceiveSharedTracerHelper helper;
    private final IAgent agent;
    private final Object INVOCATION_OBJECT;
    private final String tracerEncoding;
    private final String ttTracerEncoding;
    private final String corTracerEncoding = ",com.dorratra.introscope.agent.trace.correlation.jms.JMSIncomingCorrelationByReturnTracer,name=MessageReceiver&reentrancy=instance";
}
