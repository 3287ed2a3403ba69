/*
 * Blame-point tracer for a JMS receive call. It only does work when a parent receive is already
 * instrumented, the session yields destination info and the stack is empty. Transaction element
 * construction is delegated to a JMSReceiveSharedTracerHelper. Both the start and end hooks update
 * a per-invocation JMSReceiveTxnCache: start resets the last receive time, and end stores the
 * start element's estimated time repository. A flag put into the invocation data on a qualifying
 * start is what lets finish run, so start and finish must see the same invocation data.
 */
package com.dorratra.introscope.agent.trace.frontend.jms;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.IStackElement;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ProbeInformation;
import com.dorratra.introscope.agent.trace.backend.jms.helper.JMSHelper;
import com.dorratra.introscope.agent.trace.backendprotocols.BackendProtocolsConstants;
import com.dorratra.introscope.agent.trace.cas.IBlameTransactionElement;
import com.dorratra.introscope.agent.trace.cas.ITransactionElement;
import com.dorratra.introscope.agent.trace.hc2.BlamePointTracer;
import com.dorratra.introscope.agent.trace.hc2.WilyTransactionElement;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.properties.AttributeListing;

public class JMSReceiveFrontendAggregator extends BlamePointTracer implements BackendProtocolsConstants {

    private static final Module ModuleName = new Module("JMSReceiveFrontendAggregator");
    /**
     * Built in the constructor with the same arguments as this tracer; it creates the transaction
     * elements and updates the custom metric at start.
     */
    private final JMSReceiveSharedTracerHelper helper;

    //used to flag this tracer's startTrace/finishTrace for remembering completed.
    private final String START_TRACE_QUALIFIED = "frontend.jms.JMSReceiveFrontendAggregator";

    public JMSReceiveFrontendAggregator(IAgent agent, AttributeListing attributes, ProbeIdentification pid,
                                        Object sampleTracedObject) {
        super(agent, attributes, pid, sampleTracedObject);
        helper = new JMSReceiveSharedTracerHelper(agent, attributes, pid, sampleTracedObject);
    }

    protected WilyTransactionElement constructTransactionElement(Object key, String destinationResourceName,
                                                                 int focusOptions, boolean createBlameTransactionElement,
                                                                 ITransactionElement parentElement,
                                                                 IBlameTransactionElement firstChildBlamePointTransactionElement,
                                                                 IBlameTransactionElement endTraceBlamePointTransactionElement,
                                                                 ProbeInformation matchingKey) {
        return helper.constructTransactionElement(key, destinationResourceName, focusOptions, createBlameTransactionElement,
                parentElement, firstChildBlamePointTransactionElement, endTraceBlamePointTransactionElement, matchingKey);
    }

    @Override
    public void doOnEndTrace(int traceIndex, IStackElement stackTraceCallCount, ITransactionElement closedElement) {

        InvocationData data = (InvocationData) stackTraceCallCount;
        // The received message is the traced method's return value; a null return leaves both the
        // cache and the superclass end processing untouched.
        Object messageObj = data.getInvocationReturnValueAsObject();
        if (messageObj == null) {
            JMSHelper.debug(ModuleName, "failed to call doOnEndTrace because the message received was seen as NULL");
            return;
        }

        // The casts require closedElement to be a WilyTransactionElement whose start blame point
        // is a JMSReceiveFrontendTransactionElement; any other type throws ClassCastException
        // here.
        WilyTransactionElement e = (WilyTransactionElement) ((WilyTransactionElement) closedElement).getStartTraceBlamePoint();
        // remember the estimated time repository of the start trace element in the thread's cache
        JMSReceiveSharedTracerHelper.JMSReceiveTxnCache cacheEntry = JMSReceiveSharedTracerHelper.getJMSReceiveTxnCache(data);
        cacheEntry.aggregatedEstimatedTimeRepo = ((JMSReceiveFrontendTransactionElement)e).getEstimatedTimeRepository();

        super.doOnEndTrace(traceIndex, stackTraceCallCount, closedElement);
    }


    @Override
    public void ITracer_startTrace(int probeIndex, InvocationData invocationData) {
        // Returns without setting the flag, so the matching ITracer_finishTrace also does nothing.
        if (!JMSReceiveSharedTracerHelper.isParentAlreadyInstrumented(invocationData)) {
            return;
        }
        // Requires both a resolvable destination on the invoking session and an empty stack; if
        // either check fails, the invocation is left untraced.
        if ((JMSHelper.getDestinationInfoFromSession(invocationData.getInvocationObject()) == null) || (!JMSHelper.isStackEmpty(invocationData))) {
            return;
        }

        //flag to signal this qualified for super startTrace processing
        invocationData.put(START_TRACE_QUALIFIED, Boolean.TRUE);

        try {
            super.ITracer_startTrace(probeIndex, invocationData);
        } finally { // ensure existence of the cache entry on exceptions too.
            // Called only for its side effect; the returned entry is discarded.
            JMSReceiveSharedTracerHelper.getJMSReceiveTxnCache(invocationData);
        }
    }

    @Override
    public void doOnStartTrace(int probeIndex, IStackElement stackData, ITransactionElement startedElement) {
        // The superclass runs first, then the helper updates the custom metric for the started
        // element.
        super.doOnStartTrace(probeIndex, stackData, startedElement);
        helper.updateTheCustomMetricInStartTrace(probeIndex, stackData, startedElement);

        //A new transaction is started for a message received in this thread,
        //setting this property to -1, so that a new timestamp for the received message can be set.
        JMSReceiveSharedTracerHelper.JMSReceiveTxnCache cacheEntry =
                JMSReceiveSharedTracerHelper.getJMSReceiveTxnCache((InvocationData) stackData);
        cacheEntry.lastReceiveTimeInThisThread = -1L;
    }

    @Override
    public void ITracer_finishTrace(int probeIndex, InvocationData invocationData) {

        //was this startTrace qualified to actually do this finishTrace.
        Boolean StartTraceQualified = (Boolean) invocationData.get(START_TRACE_QUALIFIED);
        // A null flag means this invocation data never passed the start checks, so the superclass
        // finish is skipped to keep start and finish processing paired.
        if (StartTraceQualified == null || !StartTraceQualified) {
            return;
        }

        super.ITracer_finishTrace(probeIndex, invocationData);
    }

    /**
     * Empty: no new transaction instance elements are offered at start or at end of trace.
     */
    public void offerNewTransactionInstanceElementOnStartTrace(int probeIndex, IStackElement stackData,
                                                               ITransactionElement newElement) {
    }

    public void offerNewTransactionInstanceElementOnEndTrace(int probeIndex, IStackElement stackData,
                                                             ITransactionElement newElement) {
    }
}
