/*
 * Decides whether a thrown or flagged error should produce an error snapshot, then builds and
 * queues it. A snapshot passes only if snapshots are enabled, the error is not ignored, the
 * per-interval throttle grants a slot and the identical-error cache has not hit its limit. The
 * snapshot is built from the deep-trace element chain when deep instrumentation is on, and
 * otherwise from the virtual stack. The code also writes error details onto trace components,
 * increments self and upstream error metrics on transaction cursors, and filters repeat errors
 * within one transaction. All state is static, so startErrorFeature must run first because many
 * paths use sAgent; the property objects are created on first use.
 */
package com.dorratra.introscope.agent.feature;

import com.dorratra.introscope.agent.AgentNotAvailableException;
import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.agent.CommonFeatureHelper;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.async.AsyncVirtualStack;
import com.dorratra.introscope.agent.blame.VirtualStack;
import com.dorratra.introscope.agent.correlation.CrossProcessCorrelationAdmin;
import com.dorratra.introscope.agent.errors.ErrorReportingService;
import com.dorratra.introscope.agent.errors.ErrorSnapshotFeatureFactory;
import com.dorratra.introscope.agent.errors.ILegacyErrorFeature;
import com.dorratra.introscope.agent.errors.IdenticalErrorsCache;
import com.dorratra.introscope.agent.errors.Throttle;
import com.dorratra.introscope.agent.stat.DataAccumulatorFactory;
import com.dorratra.introscope.agent.sustainability.ISustainabilityMetricsCallback;
import com.dorratra.introscope.agent.sustainability.SustainabilityService;
import com.dorratra.introscope.agent.trace.IStackElement;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.WrappedInvocationData;
import com.dorratra.introscope.agent.trace.cas.AAgentMetricArray;
import com.dorratra.introscope.agent.trace.cas.IErrorSubscriber;
import com.dorratra.introscope.agent.trace.cas.IRepository;
import com.dorratra.introscope.agent.trace.cas.ITransactionElement;
import com.dorratra.introscope.agent.trace.cas.RepositoryFactory;
import com.dorratra.introscope.agent.trace.cas.SharedDataStructure2;
import com.dorratra.introscope.agent.trace.cas.StackRecursionHelper;
import com.dorratra.introscope.agent.trace.cas.TransactionTransitionException;
import com.dorratra.introscope.agent.trace.hc2.BlamePointTracer;
import com.dorratra.introscope.agent.trace.hc2.CountMetricGathererWrapper;
import com.dorratra.introscope.agent.trace.hc2.SocketTransactionElement;
import com.dorratra.introscope.agent.trace.hc2.WilyTransactionElement;
import com.dorratra.introscope.agent.trace.hc2.WilyTransactionStructure;
import com.dorratra.introscope.agent.trace.intelligent.DeepTraceConfigurations;
import com.dorratra.introscope.agent.trace.intelligent.HighPerformanceIntelligenceStackElement;
import com.dorratra.introscope.agent.trace.intelligent.HighPerformanceIntelligentErrorFeature;
import com.dorratra.introscope.agent.transactiontrace.TransactionCollectStatus;
import com.dorratra.introscope.spec.metric.AgentMetric;
import com.dorratra.introscope.spec.server.transactiontrace.TransactionComponentData;
import com.dorratra.util.clock.MasterClock;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.properties.hot.ConfigurationManager;
import com.dorratra.util.properties.hot.PositiveIntegerConfigurationProperty;
import com.dorratra.util.properties.hot.PositiveLongConfigurationProperty;
import com.dorratra.util.text.IStringLocalizer;

import java.util.HashSet;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Almost all behaviour is static; the single instance exists only to be registered as a feature
 * and to serve flagErrorInManagedApplication, which relies on the static sAgent.
 */
public  class ErrorFeature implements ILegacyErrorFeature {
    private static final Module kModule = new Module("ErrorFeature");
    /**
     * Set by startErrorFeature and used afterwards by the warning paths, the sustainability
     * callback, TimePeriodProperty.set and flagErrorInManagedApplication, so none of these work
     * before that call.
     */
    private static IAgent sAgent;
    /**
     * Created in initializeProperties; shouldPassThisErrorForSnapshot resets its limit from the
     * hot property on every call.
     */
    public static Throttle sThrottle;
    /**
     * Holds the throttle limit read on the most recent snapshot decision.
     */
    public static int sThrottleCount;

    private static ConfigurationManager cm;
    private static PositiveIntegerConfigurationProperty throttleValue;
    private static PositiveIntegerConfigurationProperty sMaxUniqueErrCountInTxnProperty;

    public static final String kThrottleKey = "introscope.agent.errorsnapshots.throttle";
    public static final String kMaxUniqueErrorInTxnKey = "introscope.agent.errors.maxcount";

    /**
     * Serves as both the initial limit of the Throttle and the default of the hot property that
     * replaces it.
     */
    public static final int DefaultThrottle = 10;
    public static final int sDefaultUniqueMaxErrCount = 10;

    // limit for count of identical errors per time period
    public static final String IdenticalErrLimitKey = "introscope.agent.errorsnapshots.identicalerror.limit.perperiod";
    public static final String TimePeriodKey        = "introscope.agent.errorsnapshots.identicalerror.period.time";
    public static final int DefaultIdenticalErrLimitPerPeriod = 60;
    /**
     * TimePeriodProperty.set converts this to milliseconds, so 360 minutes becomes 360*1000*60 =
     * 21,600,000 ms.
     */
    public static final long DefaultTimePeriod = 360L;// in minutes

    /**
     * Kept here because the identical-errors cache may not exist yet when the limit is applied; it
     * is passed in when TimePeriodProperty builds the cache.
     */
    public static int identicalErrLimit;
    public static long timePeriod;// the unit is millisecond
    /**
     * Created lazily by the first TimePeriodProperty.set and only re-timed afterwards, so it is
     * null until that property has been applied.
     */
    public static IdenticalErrorsCache identicalErrorsCache;

    /**
     * Counts snapshots rejected by the identical-error limit; the sustainability callback records
     * it each interval and then zeroes it.
     */
    private static AtomicLong clampedCountIdentical = new AtomicLong(0L);
    /**
     * Counts snapshots rejected by the throttle; it is recorded and reset together with
     * clampedCountIdentical.
     */
    private static AtomicLong clampedCountThrottle = new AtomicLong(0L);
    private static final String sustainabilityMetricNameIdentical = "Agent Stats|Sustainability|Error Snapshots:Identical Error Clamped Events Per Interval";
    private static final String sustainabilityMetricNameThrottle = "Agent Stats|Sustainability|Error Snapshots:Throttle Clamped Events Per Interval";

    /**
     * Read once in initializeErrorCount and returned by getMaxErrorCacheSize.
     */
    public static int sMaxErrorCacheSize;

    /**
     * Guards the lazy property setup in shouldPassThisErrorForSnapshot; it is set only at the end
     * of initializeProperties.
     */
    private static volatile boolean initialized = false;
    private static volatile boolean bIsMaxUniqueErrCountInitialized = false;

    // for deep tracing
    private static boolean fIntelligentInstrumentationEnabled;
	
    /** this is passed in from an external location to this class. It is then used
      * to send thread stack snapshots along with the error snapshots
      */
	public static volatile IThreadStackSnapshotHelper sThreadStackHelper = null;

    // initialize fIntelligentInstrumentationEnabled value
    static {
        // If no agent is available when the class loads, the flag stays at Java's default false,
        // so deep-trace snapshots are disabled for the life of the class.
        try {
            fIntelligentInstrumentationEnabled = AgentShim.getAgent().IAgent_getIndexedProperties().getBooleanProperty("introscope.agent.deep.instrumentation.enabled", true);
        }
        catch (AgentNotAvailableException e) {
        }
    }

    /**
     * Uses the calling thread and the exception already recorded on the invocation.
     */
    public static TransactionComponentData fetchErrorSnapshot(InvocationData data, String errorMessage) {
        Thread t = Thread.currentThread();
        Throwable error = data.getInvocationThrownException();
        return fetchErrorSnapshotExtend(data, t, error, errorMessage);
    }

    /**
     * The thread passed along comes from the transaction cache when external thread ids are in
     * use, and otherwise it is the calling thread.
     */
    public static TransactionComponentData fetchErrorSnapshot(Throwable error, IStackElement data, String errorMessage) {
        Runnable t = null;
        if(InvocationData.getCacheHelper().isUseExternalThreadId()) {
            t = VirtualStack.getTransactionCache().getThread();
        } else {
            t = Thread.currentThread();
        }
        return fetchErrorSnapshotExtend(data, t, error, errorMessage);
    }

    /**
     * Tries a deep-trace snapshot first and falls back to a virtual-stack snapshot; either way the
     * result gets the transaction trace id when one is cached. Returns null when neither builder
     * produces a snapshot.
     */
    public static TransactionComponentData fetchErrorSnapshotExtend(IStackElement data, Runnable t, Throwable error, String errorMessage) {
        TransactionComponentData root = null;
        if (fIntelligentInstrumentationEnabled && data instanceof InvocationData) {

            // get current invocation element
            int id = ((InvocationData)data).getInvocationId();
            HighPerformanceIntelligenceStackElement currentIIElement = null;
            HighPerformanceIntelligenceStackElement lastChildWithException = null;

            // An invocation id of -1 skips the deep-trace snapshot, but processErrorTrigger below
            // still runs.
            if (id != -1) {
                int exceptionElementCount = 0;
                // The deep-trace element most recently popped is taken as the current element; a
                // snapshot is attempted only if that element recorded a thrown exception.
                currentIIElement = (HighPerformanceIntelligenceStackElement) HighPerformanceIntelligenceStackElement.HighPerformanceIntelligenceStackElementVirtualStack.getPopped();
                if (currentIIElement != null && currentIIElement.hasInvocationThrownException()) {
                    exceptionElementCount++;
                    lastChildWithException = currentIIElement;

                    // The loop walks down the last-child chain while both parent and child have
                    // thrown. It stops at the first child that has not thrown, or once the
                    // exception count reaches the configured maximum. For example, with A and B
                    // both throwing e1 and C throwing e2, the count goes 1, 1, 2 and the walk ends
                    // at C.
                    while (lastChildWithException != null &&
                           lastChildWithException.getLastChild() != null &&
                           lastChildWithException.hasInvocationThrownException() &&
                           lastChildWithException.getLastChild().hasInvocationThrownException() &&
                           exceptionElementCount < DeepTraceConfigurations.fMaxExceptionsCollected) {
                        HighPerformanceIntelligenceStackElement prevChildWithException = lastChildWithException;

                        // find the lastChildWithException
                        lastChildWithException =  (HighPerformanceIntelligenceStackElement)lastChildWithException.getLastChild();

                        // count only distinct exceptions
                        if (prevChildWithException.getInvocationThrownException() != lastChildWithException.getInvocationThrownException()) {
                            exceptionElementCount++;
                        }
                    }

                    // if current II element and lastChildWithException is the same, don't use lastChildWithException
                    if (lastChildWithException.getInvocationId() == id) {
                        lastChildWithException = null;
                    }

                    // and make a HPII error snapshot and return it if necessary
                    root = HighPerformanceIntelligentErrorFeature.fetchErrorSnapshot(
                        data, t, error, currentIIElement, errorMessage, lastChildWithException);
                }
            }

            // mark the error snapshot as triggered and trigger further autotrace
            processErrorTrigger(data);
        }

        // Covers deep instrumentation being off, data that is not an InvocationData, and a
        // deep-trace builder that returned null.
        if (root == null) {
            root = VirtualStackFeatureHelper.getTransactionSnapshotFromStack(data, t, error, errorMessage);
        }

        // attach the transaction trace id, if any, to the root component of the error trace
        String txid = CrossProcessCorrelationAdmin.getTransactionIdFromCacheForSnapshot(data);
        if(txid!=null && root!=null) {
            // The send paths read this parameter back to pass the trace id to the thread stack
            // helper.
            root.setParameterValue("TxnTraceId", txid);
        }

        return root;
    }

    private static void processErrorTrigger(IStackElement stackElement) {
        // Sets the deep-trace triggered flag before auto-tracing starts for the element.
        HighPerformanceIntelligenceStackElement.HighPerformanceIntelligenceStackElementVirtualStack.setErrorSnapshotTriggered(true);
        HighPerformanceIntelligentErrorFeature.triggerAutoTracingForError(stackElement);
    }

    public static String fetchErrorMessage(InvocationData data) {
        Throwable error = data.getInvocationThrownException();
        return fetchErrorMessage(error);
    }

    /**
     * Formats as "<class name>: <message>", e.g. an IOException with message "x" gives
     * "java.io.IOException: x"; a null message is rendered as "null" by string concatenation, and
     * a null error returns null.
     */
    public static String fetchErrorMessage(Throwable error) {
        if (error != null) {
            return error.getClass().getName() + ":" + " " + error.getMessage();
        }
        return null;
    }

    /**
     * Applies the checks in order: snapshots enabled, not on the ignore list, throttle slot,
     * identical-error limit. The throttle is asked first, so an error rejected as identical has
     * already used a throttle request. Each rejection by the throttle or by the identical-error
     * limit is counted for the sustainability metrics.
     */
    public static boolean shouldPassThisErrorForSnapshot(String errorMessage, IAgent agent) {
        boolean isDebugEnabled = agent.IAgent_getModuleFeedback().isDebugEnabled();
        IModuleFeedbackChannel feedback = agent.IAgent_getModuleFeedback();

        // Lazy setup happens on the first decision, so the throttle, the hot properties and the
        // identical-errors cache do not exist before then.
        if(!initialized) {
            initializeProperties(agent, feedback);
        }

        // The hot property is re-read on every call, so a changed throttle value takes effect on
        // the next error without re-initialisation.
        sThrottleCount = ((Integer)throttleValue.getValue()).intValue();

        sThrottle.setThrottle(sThrottleCount);


        if (ErrorReportingService.fIsSnapshotEnabled &&
            !ErrorReportingService.shouldIgnore(errorMessage)) {
                if (sThrottle.request()) {
                    if (identicalErrorsCache.request(errorMessage)) {
                        return true;
                    } else {
                        clampedCountIdentical.incrementAndGet();
                    }

                } else {
                    clampedCountThrottle.incrementAndGet();
                    if (isDebugEnabled) {
                        feedback.debug(kModule,"Throttled an error snapshot");
                    }
                }
        }
       return false;
    }

    /** constructs an error snapshot from the current stack element and then sends it to the server. */
    public static void constructAndSendErrorSnapshotToServer(InvocationData data, String errorMessage, IAgent agent) {
        Throwable error = data.getInvocationThrownException();
        constructAndSendErrorSnapshotToServer(data,error,errorMessage,agent);
    }

    /**
     * When data is null nothing is built or queued, even though the gate checks above have already
     * counted the request.
     */
    public static void constructAndSendErrorSnapshotToServer(IStackElement data, Throwable error, String errorMessage, IAgent agent) {
        if(shouldPassThisErrorForSnapshot(errorMessage, agent)) {
            boolean isDebugEnabled = agent.IAgent_getModuleFeedback().isDebugEnabled();
            IModuleFeedbackChannel feedback = agent.IAgent_getModuleFeedback();
            TransactionComponentData tcdata = null;
            if(data!=null) {
                tcdata = fetchErrorSnapshot(error,data,errorMessage);
                if (tcdata != null) {
                    // The snapshot is queued before the thread stack snapshot is sent, and the
                    // thread stack snapshot carries the same resource, trace id and correlation
                    // id.
                    agent.IAgent_queueEvent(tcdata);
                    if(sThreadStackHelper != null) {
                        String txid = tcdata.getParameterValue("TxnTraceId");
                        String corid = tcdata.getParameterValue("CorCrossProcessData");

                        // send thread stack snapshot to server
                        sThreadStackHelper.sendThreadStackSnapshot(tcdata.getResource(), "Error Event", errorMessage, error, corid, txid, data);
                    }
                } else {
                    if (isDebugEnabled) {
                        feedback.debug(kModule, "constructAndSendErrorSnapshotToServer failed since the error snapshot was null");
                    }
                }
            }
        }
    }

    /**
     * The exception and qualification come from data, but the snapshot is rooted at topElement. A
     * deep-trace attempt succeeds only when topElement is itself an InvocationData with an id.
     */
    public static void constructAndSendErrorSnapshotToServerWithOtherStackElementOnTop(InvocationData data, String errorMessage, IAgent agent, IStackElement topElement) {
        if(shouldPassThisErrorForSnapshot(errorMessage, agent)) {
            boolean isDebugEnabled = agent.IAgent_getModuleFeedback().isDebugEnabled();
            IModuleFeedbackChannel feedback = agent.IAgent_getModuleFeedback();
            TransactionComponentData tcdata = null;
            if(data!=null) {
                if (fIntelligentInstrumentationEnabled) {
                    tcdata = fetchErrorSnapshot(data.getInvocationThrownException(), topElement, errorMessage);
                }

                // use old error snapshot mechanism if HPII error snapshot not enabled or unavailable
                if (tcdata == null) {
                    tcdata = VirtualStackFeatureHelper.getTransactionSnapshotFromStack(topElement, Thread.currentThread(), data.getInvocationThrownException(), errorMessage);
                }

                if (tcdata != null) {
                    agent.IAgent_queueEvent(tcdata);
                    if(sThreadStackHelper != null) {
                        String txid = tcdata.getParameterValue("TxnTraceId");
                        String corid = tcdata.getParameterValue("CorCrossProcessData");

                        // send thread stack snapshot to server
                        sThreadStackHelper.sendThreadStackSnapshot(tcdata.getResource(), "Error Event", errorMessage, corid, txid, data);
                    }

                } else {
                    if (isDebugEnabled) {
                        feedback.debug(kModule, "constructAndSendErrorSnapshotToServer failed since the error snapshot was null");
                    }
                }
            }
        }
    }


    /** decorate the current invocation data component with the exception and the error message */
    public static void decorateTransactionsWithError(InvocationData data, String errMsg) {
        Throwable error = data.getInvocationThrownException();
        // Error details are written only when instances of this transaction are being traced; the
        // async decoration at the end runs either way.
        if (WilyTransactionStructure.getInstance().shouldTraceTransactionInstances(data)) {
            if (error != null) {
                // Only the exception's message is stored, cut down by limitSize, not its class or
                // stack.
                data.put("Exception", InvocationData.limitSize(error.getMessage()));
            }

            String err = InvocationData.limitSize(errMsg);
            data.put("Error Message", err);
            TransactionCollectStatus dataTcs = data.getTransactionCollectionStatus();
            if(dataTcs!=null) {
               // The size-limited message goes into the transaction's set of errors seen, so
               // repeats of the same text collapse to one entry.
               dataTcs.getErrorsSeenInThisTxn().add(err);
            } else {
                // Depends on sAgent, so this warning path requires startErrorFeature to have run.
                IModuleFeedbackChannel feedback = sAgent.IAgent_getModuleFeedback();
                feedback.warn(kModule,"decorateTransactionsWithError fails with null tcs. need to configure a tracer that creates tcs");
            }
        }
        AsyncVirtualStack.decorateComponentWithError(data, errMsg);
    }

    /**
     * Same as decorateTransactionsWithError but writes to topElement's component and status, and
     * does not call the async decoration.
     */
    public static void decorateTransactionsWithErrorOnOtherStackElement(InvocationData data, String errMsg, IStackElement topElement) {
        Throwable error = data.getInvocationThrownException();
        if (WilyTransactionStructure.getInstance().shouldTraceTransactionInstances(data)) {
            if (error != null) {
                topElement.put("Exception", InvocationData.limitSize(error.getMessage()));
            }

            String err = InvocationData.limitSize(errMsg);
            topElement.put("Error Message", err);
            TransactionCollectStatus topTcs = topElement.getTransactionCollectionStatus();
            if(topTcs!=null) {
               topTcs.getErrorsSeenInThisTxn().add(err);
            } else {
                IModuleFeedbackChannel feedback = sAgent.IAgent_getModuleFeedback();
                feedback.warn(kModule,"decorateTransactionsWithErrorOnOtherStackElement fails with null tcs. need to configure a tracer that creates tcs");
            }
        }
    }

    /**
     * Counts the error on the element's own cursors and then on every cursor above it that
     * subscribes to downstream errors.
     */
    public static void incrementErrorMetric(IStackElement stackData) {
        if(stackData!=null) {
            incrementSelfErrorMetric(stackData);
            incrementUpstreamErrorMetric(stackData);
        }
    }

    //
    // If there are multiple startcursors on the stackElement - it counts the
    // error for all start cursors.
    //
    public static boolean incrementSelfErrorMetric(IStackElement stackData)
    {
        // Returns true if at least one start cursor had an error repository to update, which
        // callers can use to tell whether any self metric exists.
        boolean incrementedSelfMetric = false;
        for(int i=0; i<stackData.getStartCursorsCount();i++)
        {
            ITransactionElement te = stackData.getStartCursorAt(i);
            if(te!=null) {
                IErrorSubscriber errSub = te.getErrorSubscriber();
                if(errSub!=null) {
                    IRepository sds = errSub.getLocalErrorRepository();
                    if(sds!=null) {
                        // add the hash code of the stack element to the metric, so
                        // upstream error counting can be consistently computed
                        int hashcode = stackData.hashCode();
                        // The timestamp is the element's own finish time, whereas the upstream
                        // path uses the current master clock time.
                        sds.update(BlamePointTracer.getIncreaser(),0l,stackData.getWallClockFinishTime(),hashcode);
                        incrementedSelfMetric = true;
                    }
                }
            }
        }
        return incrementedSelfMetric;
    }

        


    /** iterate on all the cursors in the path from the given stack element up to the
     * root, if any of the cursors are transaction cursors and are subscribed to errors,
     * increment the error metric on it
     */
    public static void incrementUpstreamErrorMetric(IStackElement stackData) {
        // Starts at the parent because the element's own cursors are handled by
        // incrementSelfErrorMetric.
        IStackElement cursorData = stackData.getParent();

        int stackRecursionCounter = 0;
        while (cursorData != null) {
            // wrapped invocation data is skipped
            if(cursorData instanceof WrappedInvocationData) {
                // Skipping happens before the depth counter is incremented, so wrapped elements do
                // not count toward the recursion limit.
                cursorData = cursorData.getParent();
                continue;
            }
            Iterator<ITransactionElement> it = cursorData.getStartCursorsIterator();
            while(it!=null && it.hasNext()) {
                ITransactionElement te = it.next();
                if(te!=null) {
                    IErrorSubscriber errSub = te.getErrorSubscriber();
                    // Only subscribers that opt into downstream errors are counted, so an upstream
                    // cursor without that option ignores errors from below.
                    if(errSub!=null && errSub.subscribeToDownstreamErrors()) {
                        IRepository sds = errSub.getLocalErrorRepository();
                        if(sds!=null) {
                            // same as in incrementSelfErrorMetric, the hash code of
                            // the stack element is added to the metric
                            int hashcode = stackData.hashCode();
                            sds.update(BlamePointTracer.getIncreaser(),0l,MasterClock.currentTimeMillis(),hashcode);
                        }
                    }
                }
            }
            // The check runs after the ancestor's cursors are updated. Since the counter is
            // compared before incrementing, the exception is thrown at the (kMaxRecursive+2)-th
            // non-wrapped ancestor. It is not caught here, and it propagates through
            // incrementErrorMetric and flagErrorInManagedApplication.
            if (stackRecursionCounter++ > StackRecursionHelper.kMaxRecursive) {
                throw new TransactionTransitionException("Exceeded depth of stack, most likely because the stack is corrupted.");
            }

            cursorData = cursorData.getParent();
        }

        // if there is a socket cursor in the map, we need to increment metrics for that, too.
        if(stackData instanceof InvocationData) {
            // Socket cursors recorded on the invocation are updated in addition to the stack
            // ancestors, with the same hash code and clock time.
            Iterator itr = ((InvocationData)stackData).getAppMapSocketCursorsForMetricUpdate();
            if(itr != null){
                while(itr.hasNext()) {
                    SocketTransactionElement socketCursor = (SocketTransactionElement)itr.next();
                    socketCursor.getErrorRepository().update(BlamePointTracer.getIncreaser(),0l,MasterClock.currentTimeMillis(),stackData.hashCode());
                }
            }
        }
    }

    /**
     * Updates a given frontend node's error repository directly, with no subscriber check, using
     * the element's finish time.
     */
    public static void incrementErrorMetric(WilyTransactionElement frontendNode,IStackElement stackData) {
       IRepository sds = frontendNode.getErrorsRepository();
           int hashcode = stackData.hashCode();
           sds.update(BlamePointTracer.getIncreaser(),0l,stackData.getWallClockFinishTime(), hashcode);
    }

    /**
     * Builds the throttle and registers the three hot properties and the sustainability callback;
     * the initialized flag is set last so a half-built state is not marked complete.
     */
    private static void initializeProperties(IAgent agent, IModuleFeedbackChannel feedback) {
        sThrottle = new Throttle(agent.IAgent_getCommonHeartbeat(),
                agent.IAgent_getModuleFeedback(),
                DefaultThrottle);
        IStringLocalizer localizer = agent.IAgent_getStringLocalizer();
        cm = agent.IAgent_getConfigurationManager();
        throttleValue = new PositiveIntegerConfigurationProperty(kThrottleKey,
                Integer.valueOf(DefaultThrottle),
                "Hot_Property_Configuration_Property",
                null, true, true,
                feedback,
                kModule,
                localizer);
        cm.add(throttleValue);
        // The limit property is registered before the period property, so that when the period's
        // setter builds the cache it can read any limit the first registration applied.
        cm.add(new IdenticalErrLimitProperty(agent),true);
        cm.add(new TimePeriodProperty(agent),true);
        // Enabling sustainability metrics zeroes both counters. On each interval the counters are
        // recorded as long interval counters through sAgent and then zeroed, so each point covers
        // one interval.
        SustainabilityService.addSustainabilityMetricCallback(new ISustainabilityMetricsCallback() {
            public void sustainabilityMetricsEnabled() {
                ErrorFeature.clampedCountThrottle.set(0);
                ErrorFeature.clampedCountIdentical.set(0);
            }
            public void sustainabilityMetricsDisabled() {}
            public void sustainabilityMetricInterval(long nowInMillis) {
                ErrorFeature.sAgent.IAgent_getDataAccumulatorFactory().safeGetLongIntervalCounterDataAccumulator(ErrorFeature.sustainabilityMetricNameIdentical).ILongAggregatingDataAccumulator_recordDataPoint(ErrorFeature.clampedCountIdentical.get());
                ErrorFeature.sAgent.IAgent_getDataAccumulatorFactory().safeGetLongIntervalCounterDataAccumulator(ErrorFeature.sustainabilityMetricNameThrottle).ILongAggregatingDataAccumulator_recordDataPoint(ErrorFeature.clampedCountThrottle.get());
                ErrorFeature.clampedCountThrottle.set(0);
                ErrorFeature.clampedCountIdentical.set(0);
            }
        });
        initialized = true;
    }

    /**
     * Applies the per-period identical-error limit to the live cache if there is one; otherwise it
     * is only stored for the cache's later creation.
     */
    static final class IdenticalErrLimitProperty extends PositiveIntegerConfigurationProperty {
      private IdenticalErrLimitProperty(IAgent agent) {
          super(IdenticalErrLimitKey,
                  new Integer(DefaultIdenticalErrLimitPerPeriod),
                  agent.IAgent_getModuleFeedback(),
                  kModule,
                  agent.IAgent_getStringLocalizer());
      }
    
      @Override
      public void set(Object newValue) {
          identicalErrLimit = ((Integer)newValue).intValue(); 
          if (identicalErrorsCache != null) {
          	identicalErrorsCache.setMaxErrorLimit(identicalErrLimit);
          }
      }
    }

    static final class TimePeriodProperty extends PositiveLongConfigurationProperty {
      private TimePeriodProperty(IAgent agent) {
          super(TimePeriodKey,
                  new Long(DefaultTimePeriod),
                  agent.IAgent_getModuleFeedback(),
                  kModule,
                  agent.IAgent_getStringLocalizer());
      }

      @Override
      public void set(Object newValue) {
          // Converts minutes to milliseconds, e.g. 5 becomes 5*1000*60 = 300,000 ms.
          timePeriod = ((Long)newValue).longValue()*1000*60 ; 
          // A zero result falls back to the 360-minute default, i.e. 21,600,000 ms.
          if( timePeriod == 0 )
          {
              sAgent.IAgent_getModuleFeedback().info("The property introscope.agent.errorsnapshots.identicalerror.period.time can not be set to 0, and default value "+DefaultTimePeriod+" will be set.");
              timePeriod = DefaultTimePeriod * 1000 *60;
          }
          // An existing cache gets its clean period reset on the common heartbeat; otherwise the
          // cache is created here with the limit currently in identicalErrLimit.
          if(identicalErrorsCache != null)
          {
              identicalErrorsCache.resetErrorCountCleanPeriod(sAgent.IAgent_getCommonHeartbeat(),timePeriod);
          }
          else
          {
              identicalErrorsCache = new IdenticalErrorsCache(sAgent,identicalErrLimit,timePeriod);
          }
      }
    }

    /**
     * Counts one error on a global per-metric repository, creating and registering it on first
     * use.
     */
    public static void createAndUpdateErrorRepository(String metricName, DataAccumulatorFactory dataAccumulatorFactory,
        IStackElement stackData, IAgent agent) {
        AgentMetric errorsPerIntervalMetric = RepositoryFactory.unSafeGetMetricOfType(agent,
                metricName, 8194,
                "Invalid Names:Invalid name given for a long interval counter metric");
        AAgentMetricArray errorsPerIntervalMetricArray = AAgentMetricArray.getInstance(errorsPerIntervalMetric);
        IRepository newErrRep = new SharedDataStructure2(CountMetricGathererWrapper.getFactory(true));
        WilyTransactionStructure twts = WilyTransactionStructure.getInstance();
        // Put-if-absent returns the repository already registered for this metric, if any, so
        // concurrent callers all end up updating the same one and the new instance is discarded.
        IRepository prevErrRep =
            twts.putIntoGlobalGathererIfAbsent(errorsPerIntervalMetricArray, newErrRep);
        if (prevErrRep != null) {
            newErrRep = prevErrRep;
        }
        // Passes the element's start and finish times to the update.
        newErrRep.update(BlamePointTracer.getIncreaser(),0,stackData.getWallClockStartTime(), stackData.getWallClockFinishTime());
    }

    /**
     * Decides whether an error is new for the current transaction using the transaction cache's
     * set of errors seen. With both a Throwable and a message, either one already present rejects
     * the error, otherwise both are added. With only a message, the set decides. With neither, it
     * always returns true. For example, (e1, "X: boom") returns true, and a later (e2, "X: boom")
     * returns false because the message is present.
     */
    public static boolean evalErrorQualificationForCurrTxn(IAgent agent, Throwable error, String errMsg) {

        HashSet<Object> errorCache = VirtualStack.getTransactionCache().getErrorsSeenInThisTxn();
        boolean isThisNewErrMsg =false;

        // The first call also registers the max-count hot property and reads its value.
        if (!bIsMaxUniqueErrCountInitialized) {
            initializeErrorCount(agent);
        }

        if (ErrorReportingService.shouldIgnore(errMsg)) {
            return false;
        }
        if (error != null && errMsg != null) {
            // check both error object and error message.
            if (errorCache.contains(error) || errorCache.contains(errMsg)) {
                return false;
            } else {
                errorCache.add(error);
                errorCache.add(errMsg);
                return true;
            }
        } else {
            if (errMsg != null) {
               if (errorCache.contains(errMsg))
                   return false;
               else {
                   isThisNewErrMsg = errorCache.add(errMsg);
                   return isThisNewErrMsg;
               }
            } else {
                return true;
            }
        }
    }


    /**
     * Registers the per-transaction max error count property and reads its value once; later
     * changes to the property do not update sMaxErrorCacheSize.
     */
    private static void initializeErrorCount(IAgent agent) {

        ConfigurationManager localCm = agent.IAgent_getConfigurationManager();
        sMaxUniqueErrCountInTxnProperty = new PositiveIntegerConfigurationProperty(kMaxUniqueErrorInTxnKey,
                Integer.valueOf(sDefaultUniqueMaxErrCount),
                "Hot_Property_Configuration_Property",
                null, true, true,
                agent.IAgent_getModuleFeedback(),
                kModule,
                agent.IAgent_getStringLocalizer());
        localCm.add(sMaxUniqueErrCountInTxnProperty);

        sMaxErrorCacheSize = ((Integer)sMaxUniqueErrCountInTxnProperty.getValue()).intValue();
        bIsMaxUniqueErrCountInitialized = true;
    }

    /**
     * Variant with no exception: only the size-limited message is written to topElement and
     * recorded in its transaction's errors seen.
     */
    private void decorateTransactionsWithErrorOnOtherStackElement(String errMsg, IStackElement topElement) {
        if (WilyTransactionStructure.getInstance().shouldTraceTransactionInstances(topElement) && topElement!=null) {
            String err = InvocationData.limitSize(errMsg);
            topElement.put("Error Message", err);
            TransactionCollectStatus topTcs = topElement.getTransactionCollectionStatus();
            if(topTcs!=null) {
               topTcs.getErrorsSeenInThisTxn().add(err);
            } else {
                IModuleFeedbackChannel feedback = sAgent.IAgent_getModuleFeedback();
                feedback.warn(kModule,"decorateTransactionsWithErrorOnOtherStackElement fails with null tcs. need to configure a tracer that creates tcs");
            }
        }
    }

    /**
     * Variant with no exception: always builds a virtual-stack snapshot with a null Throwable and
     * gives the thread stack helper the current thread.
     */
    private void constructAndSendErrorSnapshotToServerWithOtherStackElementOnTop(String errorMessage, IAgent agent, IStackElement topElement) {
        if(shouldPassThisErrorForSnapshot(errorMessage, agent)) {
            boolean isDebugEnabled = agent.IAgent_getModuleFeedback().isDebugEnabled();
            IModuleFeedbackChannel feedback = agent.IAgent_getModuleFeedback();
            TransactionComponentData tcdata = null;

            tcdata = VirtualStackFeatureHelper.getTransactionSnapshotFromStack(topElement, Thread.currentThread(), null, errorMessage);
            if (tcdata != null) {
                agent.IAgent_queueEvent(tcdata);
                if(sThreadStackHelper != null) {
                    String txid = tcdata.getParameterValue("TxnTraceId");
                    String corid = tcdata.getParameterValue("CorCrossProcessData");

                    // send thread stack snapshot to server
                    sThreadStackHelper.sendThreadStackSnapshot(tcdata.getResource(), "Error Event", errorMessage, corid, txid, Thread.currentThread());
                }
            } else {
                if (isDebugEnabled) {
                    feedback.debug(kModule, "constructAndSendErrorSnapshotToServer failed since the error snapshot was null");
                }
            }
        }
    }

    /**
     * The method flags an error on the current transaction. It doesn't require an exception object.
     * @param errorMessage error message
     * @return true if the error qualified for the current transaction
     */
    @Override
    public boolean flagErrorInManagedApplication(String errorMessage) {
        // Qualifies the message for the current transaction, then decorates the top stack element,
        // sends a snapshot and increments upstream metrics. Only upstream counting runs, starting
        // from topElement's parent, so topElement's own cursors are not incremented. The result is
        // true whenever the message qualified, even if the stack was empty.
        final IStackElement topElement;
        boolean result = false;

        if (evalErrorQualificationForCurrTxn(sAgent, null, errorMessage )) {
            topElement = VirtualStack.peek();
            if (topElement != null) {
                decorateTransactionsWithErrorOnOtherStackElement(errorMessage, topElement);
                constructAndSendErrorSnapshotToServerWithOtherStackElementOnTop(errorMessage, sAgent, topElement);
                incrementUpstreamErrorMetric(topElement);
            }
            result = true;
        }

        return result;
    }
    
    /**
     * Registers and reads the max-count property on first use, same as
     * evalErrorQualificationForCurrTxn.
     */
    public static int getMaxErrorCacheSize(IAgent agent) {
    	if (!bIsMaxUniqueErrCountInitialized) {
    		initializeErrorCount(agent);
    	}
        return sMaxErrorCacheSize;
    }
    
    /**
     * Must run before the other methods because it sets the shared agent they read; it also gives
     * the agent to the snapshot factory and registers a new instance as a feature.
     */
    public static void startErrorFeature(IAgent agent) {
        sAgent = agent;
        ErrorSnapshotFeatureFactory.setAgent(agent);
        CommonFeatureHelper.registerFeature(new ErrorFeature());
    }

    @Override
    public String getFeatureKey() {
        return "ErrorFeature";
    }

    /**
     * Set from outside the class; while it is null the send paths skip thread stack snapshots.
     */
    public static void setThreadStackHelper(IThreadStackSnapshotHelper helper) {
        sThreadStackHelper = helper;
    }
}
