/*
 * Static helpers that handle faults for traced invocations. Reporting starts with
 * evalErrorQualificationForCurrTxn, which passes only when error snapshots are enabled and
 * ErrorReportingService does not ignore the message. A qualified fault can then be captured as a
 * snapshot of the current thread's stack and queued on the agent, or stored on the invocation data
 * so that a parameter callback copies it into the trace parameters. Fault counts are added to the
 * local fault repositories of the invocation's own start cursors, and then to those of ancestors
 * that subscribe to downstream faults. The factory overloads each create a fresh fault repository,
 * register it in the caller's metric map and build a FaultedBlameTransactionElement with it.
 */
package com.dorratra.introscope.agent.feature;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.errors.ErrorReportingService;
import com.dorratra.introscope.agent.trace.IInvocationDataParameterCallback;
import com.dorratra.introscope.agent.trace.IStackElement;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeInformation;
import com.dorratra.introscope.agent.trace.WrappedInvocationData;
import com.dorratra.introscope.agent.trace.cas.IBlameTransactionElement;
import com.dorratra.introscope.agent.trace.cas.IFaultSubscriber;
import com.dorratra.introscope.agent.trace.cas.IRepository;
import com.dorratra.introscope.agent.trace.cas.ITransactionElement;
import com.dorratra.introscope.agent.trace.cas.StackRecursionHelper;
import com.dorratra.introscope.agent.trace.cas.TransactionTransitionException;
import com.dorratra.introscope.agent.trace.hc2.BlamePointTracer;
import com.dorratra.introscope.agent.trace.hc2.FaultedBlameTransactionElement;
import com.dorratra.introscope.agent.trace.hc2.WilyTransactionStructure;
import com.dorratra.introscope.spec.metric.AgentMetric;
import com.dorratra.introscope.spec.server.transactiontrace.TransactionComponentData;

import java.util.Map;

public class FaultFeature
{    
    //TODO XX FIX - fault attr hardcoded
    private static String kFaultsAttr = "SOAP Faults Per Interval";
    /**
     * The suffix is built once and appended by getFaultsMetricName, so component "Foo" gives
     * "Foo:SOAP Faults Per Interval".
     */
    private static String faultsAttrSuffix = new StringBuilder(":").append(kFaultsAttr).toString();

    /**
     * The snapshot is built from the calling thread's stack, so it describes whichever thread
     * invokes this method, with the fault message passed along and null for the third argument.
     */
    public static TransactionComponentData fetchFaultSnapshot(
        InvocationData data, 
        String faultMessage)
    {
        Thread t = Thread.currentThread();        
        return VirtualStackFeatureHelper.getTransactionSnapshotFromStack(data, t, null, faultMessage);
    }
    
    
    public static void constructAndSendFaultSnapshotToServer(
        InvocationData data, 
        String faultMsg,
        IAgent agent)
    {
        // The qualification check runs before any snapshot work, so nothing is built or queued
        // when snapshots are disabled or the message is ignored.
        if(!evalErrorQualificationForCurrTxn(faultMsg)){
            return;
        }
        
        TransactionComponentData tcdata = fetchFaultSnapshot(data, faultMsg);
        if(tcdata != null){
            agent.IAgent_queueEvent(tcdata);
        } else{
            // A null snapshot is only logged, and only when debug output is enabled; no event is
            // queued in that case.
            if(agent.IAgent_getModuleFeedback().isDebugEnabled()){
                agent.IAgent_getModuleFeedback().debug("FaultFeature: constructAndSendFaultSnapshotToServer failed since the fault snapshot was null");
            }
        }
    }
    
    /**
     * The message is attached only when the fault qualifies and the transaction structure says
     * instances of this transaction are traced; otherwise data is left untouched.
     */
    public static void decorateTransactionsWithFault(InvocationData data, String faultMsg)
    {        
        if(!evalErrorQualificationForCurrTxn(faultMsg) ){
            return;
        }

        if(WilyTransactionStructure.getInstance().shouldTraceTransactionInstances(data)){
            data.put("Extra Error Message", faultMsg);
            // The callback reads "Extra Error Message" from the data handed to it when parameters
            // are collected, so it reports whatever value that key holds at that moment.
            data.setParameterCallback(new IInvocationDataParameterCallback(){        
                    public void IInvocationDataParameterCallback_addParameters(InvocationData data, Map parameters)
                    {
                        parameters.put("Extra Error Message", data.get("Extra Error Message"));
                    }
                }
            );  
        } 
    }
    
    public static void incrementFaultMetric(InvocationData data)
    {
        // One ignore check covers both updates below: an ignored message leaves the invocation's
        // own repositories and all ancestor repositories unchanged.
        String faultMsg = ErrorFeature.fetchErrorMessage(data);
        if (ErrorReportingService.shouldIgnore(faultMsg)) {
            return;
        }
        
        incrementSelfRepository(data);
        incrementUpstreamRepositories(data);
    }
    
    
    /**
     * Counts one fault on a single blame element's local fault repository. The ignore check
     * applies only when stackData is an InvocationData; any other stack element is counted without
     * checking a message.
     */
    public static void incrementFaultMetric(FaultedBlameTransactionElement faultElement, IStackElement stackData)
    {
        if(stackData instanceof InvocationData){
            String faultMsg = ErrorFeature.fetchErrorMessage((InvocationData) stackData);
            if (ErrorReportingService.shouldIgnore(faultMsg)) {
                return;
            }
        }
        
        IFaultSubscriber faultSub = faultElement.getFaultSubscriber();
        if (faultSub != null) {
            IRepository sds = faultSub.getLocalFaultRepository();
            if (sds != null){
                int hashcode = stackData.hashCode();
                // The update uses the shared increaser with value 0 and the stack element's finish
                // time, passing its hash code as the last argument.
                sds.update(BlamePointTracer.getIncreaser(), 0, stackData.getWallClockFinishTime(), hashcode);
            }
        }
    }

    /**
     * Each non-null start cursor whose fault subscriber has a local repository is incremented,
     * whether or not it subscribes to downstream faults; three such cursors give three updates.
     */
    private static void incrementSelfRepository(InvocationData data)
    {
        for(int i=0; i<data.getStartCursorsCount(); i++){
            ITransactionElement te = data.getStartCursorAt(i);
            if (te != null) {
                IFaultSubscriber faultSub = te.getFaultSubscriber();
                if (faultSub != null) {
                    IRepository sds = faultSub.getLocalFaultRepository();
                    if (sds != null){
                        int hashcode = data.hashCode();
                        sds.update(BlamePointTracer.getIncreaser(), 0, data.getWallClockFinishTime(), hashcode);
                    }
                }
            }
        }
    }

    /**
     * Ancestors are updated only through subscribers that subscribe to downstream faults. Each
     * update uses the faulting invocation's hash code and finish time, not the ancestor's.
     */
    private static void incrementUpstreamRepositories(InvocationData data)
    {
        IStackElement cursorData = data.getParent();
        int stackRecursionCounter = 0;
        
        /**
         * now go up the parent hierarchy, incrementing every fault subscriber
         * that subscribes to downstream faults
         */
        while (cursorData != null) {
            // Wrapped elements are stepped over before the depth check, so they are neither
            // updated nor counted toward the recursion limit.
            if (cursorData instanceof WrappedInvocationData) {
                cursorData = cursorData.getParent();
                continue;
            }
            
            for(int i=0; i<cursorData.getStartCursorsCount(); i++){
                ITransactionElement te = cursorData.getStartCursorAt(i);
                
                if (te != null) {
                    IFaultSubscriber faultSub = te.getFaultSubscriber();
                    if (faultSub != null && faultSub.subscribeToDownstreamFaults()) {
                        IRepository sds = faultSub.getLocalFaultRepository();
                        if (sds != null){
                            int hashcode = data.hashCode();
                            sds.update(BlamePointTracer.getIncreaser(), 0, data.getWallClockFinishTime(), hashcode);
                        }
                    }
                }
            }
            
            // The post-increment comparison makes the walk throw on the (kMaxRecursive + 2)th
            // unwrapped ancestor, after that ancestor's repositories have already been updated.
            if (stackRecursionCounter++ > StackRecursionHelper.kMaxRecursive) {
                throw new TransactionTransitionException("Exceeded depth of stack, most likely because the stack is corrupted.");
            }
            
            cursorData = cursorData.getParent();
        }
    }
    
    // TODO - consider making am auxiliary Map object in IBlameTransactionElement
    // so that this can be automatically put in the standard way, so we can remove these 
    // ctor propagation and construction intricacies.
    
    public static FaultedBlameTransactionElement createFaultedBlameTransactionElement(
        Object key, 
        String componentName,
        int blameStatus,
        boolean isStartTrace,
        ITransactionElement parent,
        IBlameTransactionElement previous,
        IBlameTransactionElement start,
        Map agentMetrics,
        IRepository fTimerDataStructure,
        IRepository fPerIntervalDataStructure,
        IRepository fConcurrentInvocationDataStructure,
        IRepository fErrorsDataStructure,
        IRepository fStallsDataStructure,
        ProbeInformation info,
        AgentMetric[] faultMetric)
    {
        // Each element gets its own new repository, which is put into the caller's agentMetrics
        // map against faultMetric before the element is built. This overload passes false for all
        // three downstream subscription flags.
        IRepository faultsDataStructure = BlamePointTracer.getCountQueuedRepository(true);
        agentMetrics.put(faultsDataStructure, faultMetric);
        
        FaultedBlameTransactionElement wte = new FaultedBlameTransactionElement(
            key, 
            componentName, 
            blameStatus, 
            isStartTrace, 
            parent, 
            previous, 
            start, 
            agentMetrics, 
            fTimerDataStructure, 
            fPerIntervalDataStructure, 
            fConcurrentInvocationDataStructure, 
            fErrorsDataStructure, 
            fStallsDataStructure, 
            faultsDataStructure,
            info,
            false,
            false,
            false
        );

        return wte;
    }
    
    public static FaultedBlameTransactionElement createFaultedBlameTransactionElement(
        Object key, 
        String componentName,
        int blameStatus,
        boolean isStartTrace,
        ITransactionElement parent,
        IBlameTransactionElement previous,
        IBlameTransactionElement start,
        Map agentMetrics,
        IRepository fTimerDataStructure,
        IRepository fPerIntervalDataStructure,
        IRepository fConcurrentInvocationDataStructure,
        IRepository fErrorsDataStructure,
        IRepository fStallsDataStructure,
        ProbeInformation info,
        AgentMetric[] faultMetric,
        boolean subscribeToDownstreamErrors,
        boolean subscribeToDownstreamStalls,
        boolean subscribeToDownstreamFaults,
        long filterBit)
    {
        // Same as the first overload, but the three subscription flags and filterBit come from the
        // caller.
        IRepository faultsDataStructure = BlamePointTracer.getCountQueuedRepository(true);
        agentMetrics.put(faultsDataStructure, faultMetric);
        
        FaultedBlameTransactionElement wte = new FaultedBlameTransactionElement(
            key, 
            componentName, 
            blameStatus, 
            isStartTrace, 
            parent, 
            previous, 
            start, 
            agentMetrics, 
            fTimerDataStructure, 
            fPerIntervalDataStructure, 
            fConcurrentInvocationDataStructure, 
            fErrorsDataStructure, 
            fStallsDataStructure, 
            faultsDataStructure,
            info,
            subscribeToDownstreamErrors,
            subscribeToDownstreamStalls,
            subscribeToDownstreamFaults,
            filterBit);

        return wte;
    }
    
    public static FaultedBlameTransactionElement createFaultedBlameTransactionElement(
        Object key, 
        String componentName,
        int blameStatus,
        boolean isStartTrace,
        ITransactionElement parent,
        IBlameTransactionElement previous,
        IBlameTransactionElement start,
        Map agentMetrics,
        IRepository fTimerDataStructure,
        IRepository fPerIntervalDataStructure,
        IRepository fConcurrentInvocationDataStructure,
        IRepository fErrorsDataStructure,
        IRepository fStallsDataStructure,
        ProbeInformation info,
        AgentMetric[] faultMetric,
        boolean subscribeToDownstreamErrors,
        boolean subscribeToDownstreamStalls,
        boolean subscribeToDownstreamFaults)
    {
        // Same as the first overload, but the three subscription flags come from the caller and
        // there is no filterBit.
        IRepository faultsDataStructure = BlamePointTracer.getCountQueuedRepository(true);
        agentMetrics.put(faultsDataStructure, faultMetric);
        
        FaultedBlameTransactionElement wte = new FaultedBlameTransactionElement(
            key, 
            componentName, 
            blameStatus, 
            isStartTrace, 
            parent, 
            previous, 
            start, 
            agentMetrics, 
            fTimerDataStructure, 
            fPerIntervalDataStructure, 
            fConcurrentInvocationDataStructure, 
            fErrorsDataStructure, 
            fStallsDataStructure, 
            faultsDataStructure,
            info,
            subscribeToDownstreamErrors,
            subscribeToDownstreamStalls,
            subscribeToDownstreamFaults);

        return wte;
    }
    
    
    public static String getFaultsMetricName(String component) {
        // String.valueOf turns a null component into the text "null" rather than failing.
        return new StringBuilder(String.valueOf(component)).append(faultsAttrSuffix).toString();
    }
    
    
    public static boolean evalErrorQualificationForCurrTxn(String faultMsg){
        boolean isErrorQualified = false;
        // Both conditions must hold, so a disabled snapshot setting alone rejects every message.
        if (ErrorReportingService.fIsSnapshotEnabled && !ErrorReportingService.shouldIgnore(faultMsg)) {
            isErrorQualified = true;
        }
        
        return isErrorQualified;
    }
}
