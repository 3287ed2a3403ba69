/*
 * Decides, when a traced transaction ends on the current thread, whether to turn its recorded list
 * of transaction instances into a tree of TransactionComponentData and report it through the
 * agent's transaction trace controller. doHarvest checks suppression, validity, clamping, auto
 * tracing, filters and the sampler's answer, then either harvests at once through
 * doHarvestSynchronously or gives the sampling result a Callback that finishes the work when a
 * later YES, NO, MAYBE or LEAD_IS_NOT_READY answer arrives. The callback classes hold the
 * transaction by harvesting it into a deep stack or by saving aside thread locals. They share
 * bounded static queues of reusable deep stacks, which a releaser thread started by init()
 * refills, and they register with HighPerformanceTransactionCache when a downstream GUID is known.
 * Static helpers build a business-definition wrapper around the root and add root, correlation and
 * socket parameters to component maps.
 */
package com.dorratra.introscope.agent.trace.hc2;

import com.dorratra.introscope.agent.AgentNotAvailableException;
import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.blame.IFactoryLevelParameterCallback;
import com.dorratra.introscope.agent.blame.ThreadLocals;
import com.dorratra.introscope.agent.blame.VirtualStack;
import com.dorratra.introscope.agent.filter.FilterController;
import com.dorratra.introscope.agent.filter.sampling.ISampler;
import com.dorratra.introscope.agent.filter.sampling.SamplingInput;
import com.dorratra.introscope.agent.filter.sampling.SamplingResult;
import com.dorratra.introscope.agent.trace.BTThreadLocalAdministrator;
import com.dorratra.introscope.agent.trace.IInvocationDataParameterCallback;
import com.dorratra.introscope.agent.trace.IStackElement;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ProbeInformation;
import com.dorratra.introscope.agent.trace.cas.BlameTransactionElement;
import com.dorratra.introscope.agent.trace.cas.ITransactionElement;
import com.dorratra.introscope.agent.trace.cas.ITransactionInstance;
import com.dorratra.introscope.agent.trace.cas.ITransactionInstanceListProvider;
import com.dorratra.introscope.agent.trace.intelligent.AutoTracingHelper;
import com.dorratra.introscope.agent.trace.intelligent.CrossProcessAutoTracingConfiguration;
import com.dorratra.introscope.agent.trace.intelligent.DeepTraceConfigurations;
import com.dorratra.introscope.agent.trace.intelligent.HighPerformanceIntelligenceStackElement;
import com.dorratra.introscope.agent.trace.intelligent.HighPerformanceIntelligenceStackElement.HighPerformanceIntelligenceStackElementVirtualStack;
import com.dorratra.introscope.agent.trace.intelligent.HighPerformanceTransactionCache;
import com.dorratra.introscope.agent.trace.intelligent.ITcdMap;
import com.dorratra.introscope.agent.trace.intelligent.IntelligentTransactionHarvesterHelper;
import com.dorratra.introscope.agent.trace.intelligent.SustainabilityMetricsHelper;
import com.dorratra.introscope.agent.transactiontrace.ISamplingInput;
import com.dorratra.introscope.agent.transactiontrace.ISamplingResult;
import com.dorratra.introscope.agent.transactiontrace.ISamplingResult.Answer;
import com.dorratra.introscope.agent.transactiontrace.ISamplingResult.Callback;
import com.dorratra.introscope.agent.transactiontrace.ISamplingResult.Choice;
import com.dorratra.introscope.agent.transactiontrace.SharedCrossProcessData;
import com.dorratra.introscope.agent.transactiontrace.TransactionCollectStatus;
import com.dorratra.introscope.agent.transactiontrace.TransactionTraceController;
import com.dorratra.introscope.spec.server.beans.event.IEventDataNode;
import com.dorratra.introscope.spec.server.transactiontrace.SequenceId;
import com.dorratra.introscope.spec.server.transactiontrace.TransactionComponentData;
import com.dorratra.util.IConfigurationListener;
import com.dorratra.util.adt.ConcurrentHighPerformanceLRUHashMap;
import com.dorratra.util.adt.ICappedMap;
import com.dorratra.util.adt.ObjectInternLRUCache;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.properties.IndexedProperties;
import com.dorratra.util.thread.IThreadFactory;
import com.dorratra.wilyassert.Assertion;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Stack;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Holds only static state and nested types, so the configuration read at class load and in init()
 * is shared by every thread that harvests a transaction.
 */
public class TransactionHarvestHelper
{
	public static final int kTempChildrenDefaultSize = 4;
    /**
     * Set once by the static initializer; it stays null when AgentShim throws
     * AgentNotAvailableException.
     */
    private static IAgent sAgent;
    /**
     * Starts false, and is replaced by the indexed property (default true) only if the agent is
     * available at class load. Together with DeepTraceConfigurations.fDeepTracingEnabled it
     * selects the deep-stack paths in doHarvest, the async callbacks, doHarvestSynchronously and
     * submitTransactionToCache.
     */
    public static boolean fIntelligentInstrumentationEnabled = false;
    public static final String kIntelligentInstrumentationEnablingProperty = "introscope.agent.deep.instrumentation.enabled";
    public static final boolean kIntelligentInstrumentationEnablingPropertyDefaultValue = true;
    
    public static final String kLanguageDefaultValue = "java";
    
    /**
     * Written into the Language parameter of root components and business-definition wrappers;
     * volatile so that a value set by another thread is seen by harvesting threads.
     */
    public static volatile String fLanguage = kLanguageDefaultValue; 

    /**
     * Limit on components kept when a parked fragment is compacted in onStackSentToEM, and the
     * initial capacity of the intern and deintern work lists. It starts at 12 and is reread on
     * every configuration change once init() has registered its listener.
     */
    private static int sAsyncSimpleFragmentTcdClamp = 12;
    private static volatile boolean initialized = false;

    /**
     * Limit passed whenever a YES answer or a cache request harvests the normal-tracer components
     * in full, as opposed to the 1 used when a fragment is first parked and the 0 used by
     * doHarvest.
     */
    private static final int kMaxNumberTcdElementsFromNormalTracer = -1;

    /**
     * Runs once at class load. If the agent is not available, the exception is swallowed, so
     * sAgent stays null and the deep-instrumentation flag keeps false.
     */
    static 
    {
        try
        {
            sAgent = AgentShim.getAgent();

            fIntelligentInstrumentationEnabled = 
                sAgent.IAgent_getIndexedProperties().getBooleanProperty(
                                                         kIntelligentInstrumentationEnablingProperty, 
                                                         kIntelligentInstrumentationEnablingPropertyDefaultValue);
        }
        catch (AgentNotAvailableException agentNotAvailable)
        {
        }
    }

    /**
     * Setup done only when deep instrumentation is enabled and not yet done. It registers a
     * listener that refreshes the async fragment clamp, and starts the thread that recycles
     * released deep stacks. If the agent offers no thread factory, no releaser thread is started,
     * yet initialized still becomes true.
     */
    public static void init()
    {
        if (!initialized && fIntelligentInstrumentationEnabled)
        {
            sAgent.addConfigurationListener(new IConfigurationListener() {
               public void onChange(IndexedProperties newProps)
               {
                   // Falls back to 12 when the property is missing from the new configuration.
                   sAsyncSimpleFragmentTcdClamp = newProps.getIntProperty("introscope.agent.transactiontracer.sampling.async.fragment.desperate.clamp", 12);
               }
           });
            IThreadFactory factory = sAgent.IAgent_getAgentThreadFactory();
            if (factory != null)
            {
                // The thread runs sDeepStackReleaser, whose loop never exits, so the thread lives
                // for the rest of the agent's life.
                Thread t = factory.IThreadFactory_createNewThread("Agent Deep Stack Release Processor", HarvestCallbackForFragments.sDeepStackReleaser);
                t.start();
            }
            
            initialized = true;
        }
    }

    /**
     * Defers socket parameters for a non-backend component until every backend in the trace has
     * been visited, so that sockets already reported by a backend can be skipped. It keeps the
     * component's own parameter map, so the later writes land directly in that component.
     */
    public static class SocketRedundancyCheckPostProcessingTask
    {
        final IStackElement data;
        final Map<String, String> parameters;

        public SocketRedundancyCheckPostProcessingTask(IStackElement data, Map<String, String> parameters)
        {
            this.data = data;
            this.parameters = parameters;
        }
    }

    /**
     * Entry point when a transaction completes. Every path after the null-status check calls
     * determineSampling on the sampling result exactly once: with a no-op callback when the
     * decision is already made, or, on the asynchronous path, with a callback that finishes the
     * harvest later.
     */
    public static void doHarvest(ITransactionInstanceListProvider structure, IStackElement stckElement)
    {

        TransactionCollectStatus tcs = stckElement.getTransactionCollectionStatus();

        IModuleFeedbackChannel feedback = sAgent.IAgent_getModuleFeedback();

        // Returns without resolving sampling, because there is no status to take the sampling
        // result from.
        if (tcs == null)
        {
            feedback.warn("TransactionHarvestHelper.doHarvest fails with null tcs. need to configure a tracer that creates tcs");
            return;
        }

        ISamplingResult samplingResult = tcs.getSampled();
        // Read before any check, so the clamped branch and the normal branch below switch on the
        // same answer.
        ISamplingResult.Answer sampleAnswer = samplingResult.shouldStartSampling();

        List trace0 = stckElement.getTransactionInstanceList(); 

        // An empty instance list has nothing to harvest, so sampling is resolved with the INVALID
        // input.
        if (trace0.isEmpty())
        {
            samplingResult.determineSampling(ISamplingInput.INVALID, ISamplingResult.Callback.NO_OP_CALLBACK);
            return;
        }

        if (FilterController.isTraceSupressed(trace0, tcs))
        {

            samplingResult.determineSampling(ISamplingInput.INVALID, ISamplingResult.Callback.NO_OP_CALLBACK);
            return;
        }

        // The last list entry is taken as the end of the outermost transaction. Its duration is
        // also the value given to the threshold filter below.
        ITransactionInstance tFirstEnd = (ITransactionInstance)trace0.get(trace0.size() - 1);

        if (!structure.validateTransaction(tFirstEnd)) 
        {
            samplingResult.determineSampling(ISamplingInput.INVALID, ISamplingResult.Callback.NO_OP_CALLBACK);
            return;
        }

        ISamplingInput samplingInput = SamplingInput.wrap(stckElement);

        // Once the controller reports clamping, filters and auto tracing are skipped and only the
        // sampler decides. YES harvests in full, MAYBE and LEAD_IS_NOT_READY defer the decision,
        // and NO resolves sampling and clears deep-stack state.
        if (TransactionTraceController.getHasBeenClamped())
        {
            switch (sampleAnswer.choice)
            {
            case YES: 
                samplingResult.determineSampling(samplingInput, ISamplingResult.Callback.NO_OP_CALLBACK);
                doHarvestSynchronously(stckElement, true, 0);
                return;

            case LEAD_IS_NOT_READY:
            case MAYBE: 
                doHarvestAsynchronously(stckElement, samplingInput);
                return;

            case NO: 

                samplingResult.determineSampling(samplingInput, ISamplingResult.Callback.NO_OP_CALLBACK);

                if (fIntelligentInstrumentationEnabled && DeepTraceConfigurations.fDeepTracingEnabled)
                {
                    HighPerformanceIntelligenceStackElementVirtualStack.cleanupOnWhenTraceIsClamped();
                }

                return;
            }
        }

        // When auto tracing claims and sends the transaction, sampling is resolved and no further
        // harvest runs.
        if (fIntelligentInstrumentationEnabled && DeepTraceConfigurations.fDeepTracingEnabled && processAutoTracing(stckElement))
        {
            samplingResult.determineSampling(samplingInput, ISamplingResult.Callback.NO_OP_CALLBACK);
            return;
        }

        boolean currentTxnMarkedForCollection;
        boolean synchronous;

        // Maps the sampler answer to two flags. YES is collected synchronously. MAYBE starts
        // neither collected nor synchronous. NO, LEAD_IS_NOT_READY and any other value run
        // synchronously but start uncollected, so filters can still mark them.
        switch (sampleAnswer.choice)
        {
        case YES:
            currentTxnMarkedForCollection = true;
            synchronous = true;
            break;

        case MAYBE:
            currentTxnMarkedForCollection = false;
            synchronous = false;
            break;

        case LEAD_IS_NOT_READY:
        case NO:
        default:
            currentTxnMarkedForCollection = false;
            synchronous = true;
            break;
        }

        // The FilterController check runs only on synchronous paths. For MAYBE, synchronous is
        // false, so the && short-circuits and the check is skipped.
        currentTxnMarkedForCollection = currentTxnMarkedForCollection || (synchronous && FilterController.canCurrentTransactionBeMarkedForCollection(stckElement));

        if (!currentTxnMarkedForCollection)
        {
            // Filters read their inputs from the status's shared filter parameter map, so the
            // outermost duration and any errors seen are stored there first. For example, a 2500
            // ms outermost end is put under the threshold key before the final filters run.
            Map<String, Object> filterParams = tcs.getFilterParameters();
            filterParams.put("introscope.transactiontrace.threshold.key", tFirstEnd.getDuration());

            if (tcs.getErrorsSeenInThisTxn().size() > 0)
            {
                filterParams.put("introscope.transactiontrace.errorfilter.key", tcs.getErrorsSeenInThisTxn());
            }

            // The pessimistic filters run only when no final filter marked the transaction,
            // because of the short-circuit ||.
            currentTxnMarkedForCollection = FilterController.finalFiltersExecute(tcs) || FilterController.pessimisticFiltersExecute(tcs);

            // A pending tail filter also keeps the transaction. It stays unmarked only when no
            // filter matched and none is pending.
            if (currentTxnMarkedForCollection == false && tcs.anyPendingTailFilters() == false)
            {
                currentTxnMarkedForCollection = false;
            }
            else
            {
                currentTxnMarkedForCollection = true;
            }
        }

        // A marked transaction is always harvested on this thread, even after a MAYBE. Only an
        // unmarked MAYBE reaches the asynchronous path: MAYBE with no filter match and no pending
        // tail filter leaves both flags false.
        synchronous = synchronous || currentTxnMarkedForCollection;

        if (synchronous)
        {
            samplingResult.determineSampling(samplingInput, ISamplingResult.Callback.NO_OP_CALLBACK);

            doHarvestSynchronously(stckElement, currentTxnMarkedForCollection, 0);
        }
        else
        {
            doHarvestAsynchronously(stckElement, samplingInput);
        }
    }

    /**
     * Picks the callback that will finish this transaction when the sampler decides later.
     * Derivative results get a fragment callback: a downstream one when cross-process auto tracing
     * applies and the thread's deep stack has a GUID, an upstream one otherwise. Other results
     * keep a full thread-local backup. Without deep tracing nothing can be held, so sampling is
     * resolved with a no-op callback and the trace is discarded after an optional warning.
     */
    private static void doHarvestAsynchronously(IStackElement stckElement, ISamplingInput samplingInput)
    {
        TransactionCollectStatus tcs = stckElement.getTransactionCollectionStatus();
        ISamplingResult samplingResult = tcs.getSampled();
        IModuleFeedbackChannel feedback = sAgent.IAgent_getModuleFeedback();

        if (fIntelligentInstrumentationEnabled && DeepTraceConfigurations.fDeepTracingEnabled)
        {
            Callback callback;

            if (samplingResult.isDerivative())
            {
                boolean downstreamTransaction = CrossProcessAutoTracingConfiguration.isCrossProcessAutoTracingEnabled() && IntelligentTransactionHarvesterHelper.isDownStreamAgentForTx(stckElement);

                String downstreamTransactionID;

                if (downstreamTransaction)
                {
                    HighPerformanceIntelligenceStackElementVirtualStack deepStack = HighPerformanceIntelligenceStackElementVirtualStack.getThreadLocal();
                    downstreamTransactionID = deepStack.getTransactionGUIDInThread();
                }
                else
                {
                    downstreamTransactionID = null;
                }

                // A downstream transaction whose deep stack reports no GUID is handled as
                // upstream.
                if (downstreamTransactionID != null)
                {
                    callback = new HarvestCallbackForDownstreamFragments(stckElement, downstreamTransactionID);
                }
                else
                {
                    callback = new HarvestCallbackForUpstreamFragments(stckElement);
                }
            }
            else
            {
                callback = new HarvestCallbackWithFullBackup(stckElement);
            }

            samplingResult.determineSampling(samplingInput, callback);
        }
        else
        {
            if (feedback.isWarningEnabled(ISampler.kSamplingModule))
            {
                feedback.warn(ISampler.kSamplingModule, 
                              "Either Intelligent Instrumentation or Deep Tracing are disabled, however one of selected sampling strategy requires them. Trace is discarded");
            }

            samplingResult.determineSampling(samplingInput, ISamplingResult.Callback.NO_OP_CALLBACK);
        }
    }

    /**
     * Base for callbacks that hold a derivative-sampled transaction as a harvested deep stack
     * rather than as live thread state. The stack is first reached only through a weak reference;
     * a strong reference is taken on MAYBE, and a compact rootTcd is built if the stack is sent
     * before any answer arrives. Subclasses decide where the stack is parked (submitToCache),
     * whether it can be taken back (removeFromCache) and how it is given up (release). Once
     * invalid is set, later answers are ignored.
     */
    static abstract class HarvestCallbackForFragments
    implements Callback,
    HighPerformanceIntelligenceStackElementVirtualStack.OnSentCallback
    {
        /**
         * Cleared once the normal-tracer data has been moved into a deep stack, and by invalidate,
         * so onYes treats a non-null value as data not yet harvested.
         */
        IStackElement stckElement;
        boolean invalid;
        TransactionComponentData rootTcd;
        /**
         * Null until a stack has been harvested. While it is set, the parked stack can still be
         * reclaimed, so this callback does not keep it alive.
         */
        WeakReference<HighPerformanceIntelligenceStackElementVirtualStack> deepStackWeakRef;
        HighPerformanceIntelligenceStackElementVirtualStack retainedDeepStack;

        /**
         * Pool of reinitialized stacks installed as the thread's deep stack after its own stack is
         * taken away. offer drops the stack when 64 are already queued, and poll returns null when
         * the pool is empty; that null is passed to replaceStack as it is.
         */
        static final BlockingQueue<HighPerformanceIntelligenceStackElementVirtualStack> sAvailableDeepStacks = new ArrayBlockingQueue<HighPerformanceIntelligenceStackElementVirtualStack>(64);
        /**
         * Filled by evictions from the upstream LRU map and drained by sDeepStackReleaser; offer
         * drops stacks when 64 are already waiting.
         */
        static final BlockingQueue<HighPerformanceIntelligenceStackElementVirtualStack> sReleasedDeepStacks = new ArrayBlockingQueue<HighPerformanceIntelligenceStackElementVirtualStack>(64);

        /**
         * Waits up to 60 seconds at a time for a released stack, then reinitializes it off the
         * harvesting thread and returns it to the pool. A timeout gives null and the loop just
         * polls again. Any exception, interruption included, is logged and the loop goes on.
         */
        static final Runnable sDeepStackReleaser = new Runnable() 
        {

            public void run()
            {
                while (true)
                {
                    try
                    {
                        HighPerformanceIntelligenceStackElementVirtualStack stack = sReleasedDeepStacks.poll(60, TimeUnit.SECONDS);

                        if (stack != null)
                        {
                            stack.reinit();
                            sAvailableDeepStacks.offer(stack);
                        }
                    }
                    catch (Exception e)
                    {
                        sAgent.IAgent_getModuleFeedback().error("Deep Stack Releae Failure. Exception: " + e.getMessage());
                    }
                }
            }
        };

        /**
         * Shared string intern cache, passed to the harvest helpers when fragments are parked or
         * compacted.
         */
        static final ObjectInternLRUCache<String> sStringInternCache = new ObjectInternLRUCache<String>(32, 8192);
        /**
         * Holds parameter maps tagged with X_INTERNED, so equal maps in compacted fragment trees
         * can share one instance.
         */
        private static final ObjectInternLRUCache<Map<String, String>> sParamsInternCache = new ObjectInternLRUCache<Map<String, String>>(16, 2048);

        HarvestCallbackForFragments(IStackElement stckElement)
        {
            this.stckElement = stckElement;
        }

        /**
         * Synchronized with onStackSentToEM and, in the downstream subclass, with
         * prepareDeepStackForHarvest, so an answer never runs while the same callback is handling
         * its stack being sent or claimed.
         */
        public synchronized void onSamplingDetermined(Answer answer)
        {
            if (invalid) 
                return;

            switch (answer.choice)
            {
            case YES:
                onYes(answer);
                return;

                case LEAD_IS_NOT_READY: 
                    onLeadIsNotReady();
                    return;

            case MAYBE:
                onMaybe();
                return;

            case NO:
                onNo();
                return;
            }

            return;
        }

        /**
         * Parks the transaction on the first LEAD_IS_NOT_READY: it harvests the live element into
         * the thread's deep stack, listens for that stack being sent, and hands it to the subclass
         * cache. A repeated answer finds the weak reference set and does nothing. On a failed
         * harvest, harvestTcdFromNormalTracer has already invalidated this callback.
         */
        void onLeadIsNotReady()
        {

            if (deepStackWeakRef != null)
            {
                return;
            }

            HighPerformanceIntelligenceStackElementVirtualStack deepStack = harvestTcdFromNormalTracer();

            if (deepStack == null)
            {
                return; 
            }

            deepStackWeakRef = new WeakReference<HighPerformanceIntelligenceStackElementVirtualStack>(deepStack);
            deepStack.addOnTraceSentCallback(this);

            submitToCache(deepStack);
            // Cleared only after submitToCache, because the downstream subclass submits the
            // element itself. Once it is null, a later YES takes the deep-stack branch of onYes.
            stckElement = null; 
        }

        /**
         * Called when the parked stack leaves the thread's tracer. The weak reference is cleared
         * in every case, since the stack is reused afterwards. If the stack was sent, nothing is
         * left to hold. Otherwise a compact tree of at most sAsyncSimpleFragmentTcdClamp
         * components is built from it and its parameter maps are interned, so that a later YES can
         * still report it.
         */
        public synchronized void onStackSentToEM(HighPerformanceIntelligenceStackElementVirtualStack deepStack, boolean sent)
        {

            if (deepStackWeakRef != null)
            {
                deepStackWeakRef.clear();
            }

            if (invalid)
            {
                return;
            }

            if (sent)
            {
                invalidate();
                return;
            }

            ITcdMap normalTcdMap = deepStack.sIntelligentThreadLocalObject.fTopTCDElements;

            if (normalTcdMap == null)
            {
                invalidate();
                return;
            }

            rootTcd = IntelligentTransactionHarvesterHelper.harvestFromHpTracerIntoTcds(deepStack, normalTcdMap, TransactionHarvestHelper.sAsyncSimpleFragmentTcdClamp, sStringInternCache, null);

            if (rootTcd == null)
            {
                invalidate();
                return;
            }

            // With the default clamp of 12 and 20 elements on the stack, the compact root carries
            // a clamp reason that shows the tree was cut short.
            if (deepStack.getStackElementCount() > TransactionHarvestHelper.sAsyncSimpleFragmentTcdClamp)
            {
                rootTcd.setParameterValue("Trace Clamp Reason", "Too many pending fragments");
            }

            internParams(rootTcd);
        }

        /**
         * Terminal state: drops every reference to tracer data and the compact tree, so that later
         * calls to onSamplingDetermined and onStackSentToEM return at once.
         */
        final void invalidate()
        {
            invalid = true;
            stckElement = null;
            retainedDeepStack = null;
            rootTcd = null;

            if (deepStackWeakRef != null)
            {
                deepStackWeakRef.clear();
            }
        }

        // Components carrying any of these per-transaction parameters are never interned.
        private static final String[] NO_CACHE = new String[] { "Thread Name", 
            "Thread Group Name", 
            "TxnTraceId", 
            "CallerTxnTraceId", 
            "FrontendTxnTraceId", 
            "CorCrossProcessData" };

        /**
         * Marker added to every map that is offered to the intern cache, so
         * deinternParamsForSingleTcd can tell shared maps from private ones.
         */
        private static final String X_INTERNED = "xxx-interned";

        /**
         * A map holding any NO_CACHE key stays private and unmarked. Otherwise the marker is added
         * and the component gets the cached instance of an equal map, if there is one.
         */
        private static final void internParamsForSingleTcd(TransactionComponentData tcd)
        {
            Map<String, String> params = tcd.getParameters();

            for (String param : NO_CACHE)
            {
                if (params.containsKey(param))
                {
                    return;
                }
            }

            params.put(X_INTERNED, X_INTERNED);

            tcd.setParameters(sParamsInternCache.intern(params));
        }

        /**
         * Iterative pre-order walk that uses a list as a stack. Children are pushed last-first, so
         * they are visited in order: for a root with children A and B, B is pushed, then A, and A
         * is processed next.
         */
        private static final void internParams(TransactionComponentData root)
        {
            List<TransactionComponentData> stack = new ArrayList<TransactionComponentData>(sAsyncSimpleFragmentTcdClamp);

            stack.add(root);

            while (!stack.isEmpty())
            {
                TransactionComponentData tcd = stack.remove(stack.size() - 1);

                internParamsForSingleTcd(tcd);

                for (int i = tcd.getSubNodeCount() - 1; i >= 0; i--)
                {
                    stack.add((TransactionComponentData)tcd.getSubNode(i));
                }
            }
        }

        /**
         * Replaces only marked maps with a private copy that lacks the marker. The reported tree
         * then neither shows the marker nor shares a map with other cached trees.
         */
        private static final void deinternParamsForSingleTcd(TransactionComponentData tcd)
        {
            Map<String, String> params = tcd.getParameters();

            if (!params.containsKey(X_INTERNED))
            {
                return;
            }

            Map<String, String> copy = new HashMap<String, String>(params);

            copy.remove(X_INTERNED);

            tcd.setParameters(copy);
        }

        /**
         * Same pre-order walk as internParams, undoing each component's interning before the tree
         * is decorated and reported.
         */
        private static final void deinternParams(TransactionComponentData root)
        {
            List<TransactionComponentData> stack = new ArrayList<TransactionComponentData>(sAsyncSimpleFragmentTcdClamp);

            stack.add(root);

            while (!stack.isEmpty())
            {
                TransactionComponentData tcd = stack.remove(stack.size() - 1);

                deinternParamsForSingleTcd(tcd);

                for (int i = tcd.getSubNodeCount() - 1; i >= 0; i--)
                {
                    stack.add((TransactionComponentData)tcd.getSubNode(i));
                }
            }
        }

        /**
         * Takes a strong hold on the stack while the sampler is still undecided. It does nothing
         * if a compact rootTcd exists or a stack is already retained. When no stack has been
         * harvested yet (MAYBE came without an earlier LEAD_IS_NOT_READY), it harvests now. If the
         * weak reference was cleared, or the subclass cannot take the stack back from its cache,
         * the stack stays parked.
         */
        void onMaybe()
        {
            if (rootTcd != null)
            {
                return;
            }

            if (retainedDeepStack != null)
            {
                return;
            }

            if (deepStackWeakRef == null)
            {
                onSynchronousMaybe();
                return;
            }

            HighPerformanceIntelligenceStackElementVirtualStack deepStack = deepStackWeakRef.get();

            if (deepStack == null)
            {

                return;
            }

            if (!removeFromCache(deepStack))
            {

                return;
            }

            // The stack is now held directly, so its being sent should no longer trigger
            // compaction into rootTcd.
            deepStack.removeOnTraceSentCallback(this);

            retainedDeepStack = deepStack;
        }

        /**
         * Harvests from the live element, retains the result, and gives the thread a pooled
         * replacement, so the thread can go on tracing while this stack is held. The replacement
         * is null when the pool is empty.
         */
        void onSynchronousMaybe()
        {
            retainedDeepStack = harvestTcdFromNormalTracer();

            if (retainedDeepStack == null)
            {
                return; 
            }

            stckElement = null;  

            deepStackWeakRef = new WeakReference<HighPerformanceIntelligenceStackElementVirtualStack>(retainedDeepStack);

            HighPerformanceIntelligenceStackElementVirtualStack replacement = sAvailableDeepStacks.poll();

            HighPerformanceIntelligenceStackElementVirtualStack.replaceStack(replacement);
        }

        /**
         * Prefers the strong reference. Otherwise it uses the weak one, which yields null once it
         * has been cleared or collected.
         */
        HighPerformanceIntelligenceStackElementVirtualStack getSavedDeepStack()
        {
            if (retainedDeepStack != null)
            {
                return retainedDeepStack;
            }

            if (deepStackWeakRef == null)
            {
                return null;
            }

            return deepStackWeakRef.get();
        }

        /**
         * Discards the transaction. It is marked invalid first, so later answers are ignored. If a
         * stack was ever harvested, the callback stops listening to it and the subclass releases
         * it; if the stack is gone, only the references are dropped.
         */
        void onNo()
        {
            stckElement = null;
            invalid = true;

            if (deepStackWeakRef == null) 
            {
                return;
            }

            HighPerformanceIntelligenceStackElementVirtualStack deepStack = getSavedDeepStack();

            if (deepStack != null)
            {
                deepStack.removeOnTraceSentCallback(this);
                release(deepStack); 
            }

            deepStackWeakRef.clear();
            retainedDeepStack = null;
        }

        /**
         * Reports the transaction in one of three ways. While the live element is still held, the
         * status is set to YES and the full synchronous harvest runs. Otherwise, if a compact
         * rootTcd was built after the stack was sent, it is made private, decorated, reported and
         * dropped. Otherwise the saved stack is harvested through the deep-tracer helper,
         * decorated just before it is sent, and released.
         */
        void onYes(final Answer answer)
        {
            if (stckElement != null) 
            {
                TransactionCollectStatus tcs = stckElement.getTransactionCollectionStatus();

                // Set before harvesting, so the status read during the harvest carries the
                // sampler's YES and who gave it.
                tcs.setSampled(SamplingResult.YES(answer.byWho));

                doHarvestSynchronously(stckElement, true, kMaxNumberTcdElementsFromNormalTracer);

                stckElement = null;

                return;
            }

            HighPerformanceIntelligenceStackElementVirtualStack deepStack = getSavedDeepStack();

            if (deepStack != null)
            {
                deepStack.removeOnTraceSentCallback(this);
            }

            IAgent agent = HighPerformanceIntelligenceStackElement.getAgent();

            if (rootTcd != null) 
            {
                deinternParams(rootTcd);

                decorateRoot(rootTcd, answer);
                agent.IAgent_getTransactionTraceController().ITransactionTraceListener_reportTransaction(rootTcd);

                invalidate();
            }
            else
            {
                // Neither a compact tree nor a stack is left, so the transaction is only logged.
                // The callback is not invalidated here.
                if (deepStack == null)  
                {
                    IModuleFeedbackChannel feedback = agent.IAgent_getModuleFeedback();
                    feedback.warn(SamplingResult.kSamplingModule, "Cannot locate deepStack for harvested transaction, will ignore it");

                    return;
                }

                IntelligentTransactionHarvesterHelper.harvestFromHpTracerWithNormalTcdMap(deepStack, 
                                                                                          deepStack.sIntelligentThreadLocalObject.fTopTCDElements, 
                                                                                          new IntelligentTransactionHarvesterHelper.TCDPreSendCallback() 
                                                                                          {
                    public com.dorratra.introscope.spec.server.transactiontrace.TransactionComponentData beforeSending(com.dorratra.introscope.spec.server.transactiontrace.TransactionComponentData root)
                    {
                        decorateRoot(root, answer);

                        return root;
                    }
                });

                // Given back only after the helper has sent it, because the subclass may
                // reinitialize and pool it.
                release(deepStack);
                retainedDeepStack = null;

                if (deepStackWeakRef != null)
                {
                    deepStackWeakRef.clear();
                }
            }
        }

        /**
         * Marks a root as sampled and records the current instrumentation level. The trace reason
         * is set only when the answer names who decided.
         */
        void decorateRoot(TransactionComponentData root, Answer answer)
        {
            root.setParameterValue("Trace Type", "Sampled");

            if (answer.byWho != null)
            {
                root.setParameterValue("Trace Reason", answer.byWho);
            }

            root.setParameterValue("Instrumentation Level", IntelligentTransactionHarvesterHelper.getInstrumentationLevelChangeStatusManager().getCurrentStatus());
        }

        /**
         * Moves the live element's normal-tracer data into the thread's deep stack, with a limit
         * of 1 and the shared string cache, and stores the resulting map as the stack's top-level
         * components. On failure it tears the stack down and invalidates this callback, so callers
         * only have to check for null.
         */
        private HighPerformanceIntelligenceStackElementVirtualStack harvestTcdFromNormalTracer()
        {
            HighPerformanceIntelligenceStackElementVirtualStack deepStack = HighPerformanceIntelligenceStackElementVirtualStack.getThreadLocal();

            deepStack.prepareOnStartHarvestTransaction();

            ITcdMap tcdMap = IntelligentTransactionHarvesterHelper.harvestTcdFromNormalTracer(
                                 stckElement, deepStack, sStringInternCache, 1);

            if (tcdMap == null)
            {
                deepStack.tearMeDown();
                invalidate();
                return null;
            }

            deepStack.sIntelligentThreadLocalObject.fTopTCDElements = tcdMap;

            return deepStack;
        }

        /**
         * Subclass contract: submitToCache parks a freshly harvested stack, removeFromCache
         * reports whether it could be taken back for retaining, and release gives it up after NO
         * or a sent YES.
         */
        abstract void submitToCache(HighPerformanceIntelligenceStackElementVirtualStack deepStack);
        abstract boolean removeFromCache(HighPerformanceIntelligenceStackElementVirtualStack deepStack);
        abstract void release(HighPerformanceIntelligenceStackElementVirtualStack deepStack);
    }

    /**
     * Fragment callback for a transaction whose GUID came from another agent. On a direct MAYBE it
     * registers as a transient provider, so the transaction cache can claim the retained stack.
     * Parking hands the live element to the transaction cache, and a parked stack is never taken
     * back.
     */
    private static final class HarvestCallbackForDownstreamFragments
    extends HarvestCallbackForFragments
    implements HighPerformanceTransactionCache.IDeepStackProvider
    {
        private final String downstreamTransactionGuid;

        HarvestCallbackForDownstreamFragments(IStackElement stckElement, String downstreamTransactionGuid)
        {
            super(stckElement);
            this.downstreamTransactionGuid = downstreamTransactionGuid;
        }

        public String getTransactionGuid()
        {
            return downstreamTransactionGuid;
        }

        /**
         * Called by the transaction cache. It deregisters first, so it is asked only once, then
         * hands over the retained stack (null if nothing is retained or the callback is invalid)
         * and invalidates itself, so later sampling answers are ignored and the caller owns the
         * stack.
         */
        public synchronized HighPerformanceIntelligenceStackElementVirtualStack prepareDeepStackForHarvest()
        {
            HighPerformanceTransactionCache cache = HighPerformanceTransactionCache.getInstance();

            cache.deregisterTransientProvider(this);

            if (invalid)
            {
                return null;
            }

            HighPerformanceIntelligenceStackElementVirtualStack deepStack = retainedDeepStack;

            invalidate();

            return deepStack;
        }

        /**
         * Registers after the stack is retained, so a provider request finds retainedDeepStack
         * set. If the harvest failed, the callback is already invalid and a request returns null.
         */
        void onSynchronousMaybe()
        {
            super.onSynchronousMaybe();

            HighPerformanceTransactionCache cache = HighPerformanceTransactionCache.getInstance();

            cache.registerTransientProvider(this);
        }

        /**
         * Ignores the harvested stack and submits the live element, which is still set because
         * onLeadIsNotReady clears it only after this call.
         */
        void submitToCache(HighPerformanceIntelligenceStackElementVirtualStack deepStack)
        {
            submitTransactionToCache(stckElement);
        }

        /**
         * Returning false makes onMaybe after LEAD_IS_NOT_READY leave the stack parked rather than
         * retain it.
         */
        boolean removeFromCache(HighPerformanceIntelligenceStackElementVirtualStack deepStack)
        {
            return false;
        }

        /**
         * Only deregisters from the transaction cache; the stack is not returned to the pool here.
         */
        void release(HighPerformanceIntelligenceStackElementVirtualStack deepStack)
        {
            HighPerformanceTransactionCache cache = HighPerformanceTransactionCache.getInstance();

            cache.deregisterTransientProvider(this);
        }
    }

    /**
     * Fragment callback that parks stacks in a small static LRU map. Stacks evicted by the map go
     * to the released queue for the background thread to recycle, while stacks taken back or given
     * up are recycled directly on the calling thread.
     */
    private static final class HarvestCallbackForUpstreamFragments
    extends HarvestCallbackForFragments
    {
        /**
         * Keys are the parked stacks; the Boolean value only marks presence.
         */
        private static final ConcurrentHighPerformanceLRUHashMap<HighPerformanceIntelligenceStackElementVirtualStack, Boolean> sCachedLeafNotReadyFragments = 
            new ConcurrentHighPerformanceLRUHashMap<HighPerformanceIntelligenceStackElementVirtualStack, Boolean>(8, 64); 

        static
        {
            sCachedLeafNotReadyFragments.setCallback(new ICappedMap.IOnEntryRemovedListener<HighPerformanceIntelligenceStackElementVirtualStack, Boolean>() 
            {
                public void onEntryRemoved(Map.Entry<HighPerformanceIntelligenceStackElementVirtualStack, Boolean> entry)
                {
                    HighPerformanceIntelligenceStackElementVirtualStack removed = entry.getKey();
                    // An evicted stack is offered for recycling; offer drops it when 64 stacks are
                    // already waiting.
                    sReleasedDeepStacks.offer(removed);
                }
            });
        }

        HarvestCallbackForUpstreamFragments(IStackElement stckElement)
        {
            super(stckElement);
        }

        /**
         * Parks the stack and installs a pooled replacement as the thread's deep stack, so the
         * thread no longer writes into the parked one.
         */
        void submitToCache(HighPerformanceIntelligenceStackElementVirtualStack deepStack)
        {
            sCachedLeafNotReadyFragments.put(deepStack, Boolean.TRUE);

            HighPerformanceIntelligenceStackElementVirtualStack replacement = sAvailableDeepStacks.poll();

            HighPerformanceIntelligenceStackElementVirtualStack.replaceStack(replacement);
        }

        /**
         * Always reports success; removing a stack that was already evicted leaves the map
         * unchanged.
         */
        boolean removeFromCache(HighPerformanceIntelligenceStackElementVirtualStack deepStack)
        {
            sCachedLeafNotReadyFragments.remove(deepStack);

            return true;
        }

        /**
         * Removes the stack from the map before reinitializing it, so an eviction cannot queue the
         * same stack for recycling a second time.
         */
        void release(HighPerformanceIntelligenceStackElementVirtualStack deepStack)
        {

            removeFromCache(deepStack);
            deepStack.reinit();
            sAvailableDeepStacks.offer(deepStack);
        }
    }

    

    /**
     * Callback that on MAYBE or LEAD_IS_NOT_READY harvests the live element into the thread's deep
     * stack once and swaps in a replacement from its own 25-slot buffer. When a downstream GUID is
     * known it registers with the transaction cache, so the cache can claim the stack.
     */
    private static final class HarvestCallbackWithDeepStackBackup
    implements Callback,
    HighPerformanceTransactionCache.IDeepStackProvider
    {
        private IStackElement stckElement;
        private HighPerformanceIntelligenceStackElementVirtualStack deepStack;
        private String downstreamTransactionGuid;
        private boolean invalid;

        HarvestCallbackWithDeepStackBackup(IStackElement stckElement)
        {
            this.stckElement = stckElement;
        }

        public synchronized void onSamplingDetermined(Answer answer)
        {
            if (invalid) 
                return;

            switch (answer.choice)
            {
            case YES:
                onYes(answer);
                return;

            case LEAD_IS_NOT_READY:
            case MAYBE:
                onMaybe();
                return;

            case NO:
                onNo();
                return;
            }

            return;
        }

        /**
         * Harvests only once. Cross-process data is processed before the GUID is read from the
         * stack, and the live element is dropped whether or not the harvest succeeds.
         */
        private void onMaybe()
        {

            if (deepStack != null)
            {
                return;
            }

            deepStack = HighPerformanceIntelligenceStackElementVirtualStack.getThreadLocal();
            deepStack.prepareOnStartHarvestTransaction();
            deepStack.processCrossProcessBeforeTearDown();

            if (CrossProcessAutoTracingConfiguration.isCrossProcessAutoTracingEnabled() && IntelligentTransactionHarvesterHelper.isDownStreamAgentForTx(stckElement))
            {

                downstreamTransactionGuid = deepStack.getTransactionGUID();
            }

            ITcdMap normalTcdHash = IntelligentTransactionHarvesterHelper.harvestTcdFromNormalTracer(
                                        stckElement, deepStack, null, 1);

            stckElement = null;

            if (normalTcdHash == null)
            {
                invalid = true;
                deepStack = null;
                return;
            }

            deepStack.sIntelligentThreadLocalObject.fTopTCDElements = normalTcdHash;

            // The replacement is null when sBuffer is empty, and is passed to replaceStack as it
            // is.
            HighPerformanceIntelligenceStackElementVirtualStack replacement = sBuffer.poll();

            HighPerformanceIntelligenceStackElementVirtualStack.replaceStack(replacement);

            if (downstreamTransactionGuid != null)
            {
                HighPerformanceTransactionCache cache = HighPerformanceTransactionCache.getInstance();

                cache.registerTransientProvider(this);
            }
        }

        /**
         * Three cases. With no stack harvested yet, the live element goes to the transaction
         * cache. Without a GUID, the stack is reinitialized and buffered. Otherwise, a stack
         * already sent is only deregistered; an unsent one is checked into the cache under its
         * GUID, and the buffer is refilled with a stack checked out of the cache.
         */
        private void onNo()
        {
            if (deepStack == null)
            { 
                submitTransactionToCache(stckElement);
                stckElement = null; 
                return;
            }

            if (downstreamTransactionGuid == null)
            { 
                stckElement = null;

                deepStack.reinit();

                sBuffer.offer(deepStack);

                deepStack = null;

                return;
            }

            HighPerformanceTransactionCache cache = HighPerformanceTransactionCache.getInstance();

            if (deepStack.wasSentToEM()) 
            {
                cache.deregisterTransientProvider(this);

                stckElement = null;
                deepStack = null;

                return;
            }

            cache.checkin(downstreamTransactionGuid, deepStack); 
            cache.deregisterTransientProvider(this);

            HighPerformanceIntelligenceStackElementVirtualStack replacement = cache.checkout(true);

            sBuffer.offer(replacement);
        }

        /**
         * Buffer of stacks used as thread replacements by this callback type. It is separate from
         * the fragment pools and holds at most 25; offer drops extras.
         */
        private static final BlockingQueue<HighPerformanceIntelligenceStackElementVirtualStack> sBuffer = new ArrayBlockingQueue<HighPerformanceIntelligenceStackElementVirtualStack>(25);

        /**
         * Without a harvested stack, the live element is harvested synchronously after the status
         * is set to YES. Otherwise the GUID, if any, is deregistered and recorded as upstream, the
         * stack is harvested and decorated just before sending, and then it is reinitialized and
         * buffered.
         */
        private void onYes(final Answer answer)
        {
            if (deepStack == null) 
            {
                TransactionCollectStatus tcs = stckElement.getTransactionCollectionStatus();

                tcs.setSampled(SamplingResult.YES(answer.byWho));

                doHarvestSynchronously(stckElement, true, kMaxNumberTcdElementsFromNormalTracer);

                stckElement = null; 
                return;
            }

            if (downstreamTransactionGuid != null)
            {
                HighPerformanceTransactionCache cache = HighPerformanceTransactionCache.getInstance();

                cache.deregisterTransientProvider(this);

                cache.addUpstreamGUID(downstreamTransactionGuid);
            }

            IntelligentTransactionHarvesterHelper.harvestFromHpTracerWithNormalTcdMap(deepStack, 
                                                                                      deepStack.sIntelligentThreadLocalObject.fTopTCDElements, 
                                                                                      new IntelligentTransactionHarvesterHelper.TCDPreSendCallback() 
                                                                                      {
                public com.dorratra.introscope.spec.server.transactiontrace.TransactionComponentData beforeSending(com.dorratra.introscope.spec.server.transactiontrace.TransactionComponentData root)
                {
                    root.setParameterValue("Trace Type", "Sampled");

                    if (answer.byWho != null)
                    {
                        root.setParameterValue("Trace Reason", answer.byWho);
                    }

                    root.setParameterValue("Instrumentation Level", IntelligentTransactionHarvesterHelper.getInstrumentationLevelChangeStatusManager().getCurrentStatus());

                    return root;
                }
            });

            deepStack.reinit();

            sBuffer.offer(deepStack);

            deepStack = null;
        }

        public String getTransactionGuid()
        {
            return downstreamTransactionGuid;
        }

        /**
         * Hands out the stack without invalidating, so this callback can still act on a later
         * sampling answer.
         */
        public HighPerformanceIntelligenceStackElementVirtualStack prepareDeepStackForHarvest()
        {
            HighPerformanceTransactionCache cache = HighPerformanceTransactionCache.getInstance();

            cache.deregisterTransientProvider(this);

            if (invalid || deepStack == null)
            {
                return null;
            }

            return deepStack;
        }
    }

    /**
     * Callback that defers the harvest by saving aside the thread's ThreadLocals instead of
     * copying the trace. On MAYBE it snapshots the root element's current parameters and supplies
     * them again through this object as the element's parameter callback. The backup is replayed
     * with finishProcessing when the transaction is later harvested, dropped or claimed by the
     * transaction cache, and release() ends the callback.
     */
    private static final class HarvestCallbackWithFullBackup
    implements Callback,
    HighPerformanceTransactionCache.IDeepStackProvider,
    IInvocationDataParameterCallback
    {
        private IStackElement stckElement;
        private ThreadLocals.Backup threadLocalsBackup;
        private Map<String, String> savedRootParameters;

        private String downstreamTransactionGuid;

        private boolean invalid;

        HarvestCallbackWithFullBackup(IStackElement stckElement)
        {
            this.stckElement = stckElement;
        }

        /**
         * Terminal state: drops the element, the backup and the saved parameters, and sets invalid
         * so later answers are ignored.
         */
        private void release()
        {
            stckElement = null;
            threadLocalsBackup = null;
            savedRootParameters = null;

            invalid = true;
        }

        public synchronized void onSamplingDetermined(Answer answer)
        {
            if (invalid) 
                return;

            switch (answer.choice)
            {
            case YES:
                onYes(answer);
                return;

            case LEAD_IS_NOT_READY:
            case MAYBE:
                onMaybe();
                return;

            case NO:
                onNo();
                return;
            }

            return;
        }

        /**
         * Runs once; a repeated answer finds the backup set. Cross-process data is processed
         * before the GUID is read. Parameters that the virtual stack and the element's callbacks
         * produce now are captured before the thread locals are saved aside, and only a non-empty
         * snapshot replaces the element's parameter callback.
         */
        private void onMaybe()
        {
            if (threadLocalsBackup != null)
            {
                return;
            }

            HighPerformanceIntelligenceStackElementVirtualStack deepStack = HighPerformanceIntelligenceStackElementVirtualStack.getThreadLocal();

            deepStack.processCrossProcessBeforeTearDown();

            if (CrossProcessAutoTracingConfiguration.isCrossProcessAutoTracingEnabled() && IntelligentTransactionHarvesterHelper.isDownStreamAgentForTx(stckElement))
            {

                downstreamTransactionGuid = deepStack.getTransactionGUID();
            }

            Map<String, String> parameters = new HashMap<String, String>();

            VirtualStack.addParameterCallbacks(parameters, stckElement);
            stckElement.addParameterCallbacks(parameters);

            if (!parameters.isEmpty())
            {
                savedRootParameters = parameters;
                stckElement.setParameterCallback(this);
            }

            threadLocalsBackup = ThreadLocals.saveAside();

            if (downstreamTransactionGuid != null)
            {
                HighPerformanceTransactionCache cache = HighPerformanceTransactionCache.getInstance();
                cache.registerTransientProvider(this);
            }
        }

        /**
         * Copies the snapshot into the harvest's parameter map; it adds nothing when no snapshot
         * was taken.
         */
        public void IInvocationDataParameterCallback_addParameters(InvocationData data, Map parameters)
        {
            if (savedRootParameters == null)
            {
                return;
            }

            parameters.putAll(savedRootParameters);
        }

        /**
         * Without a backup the answer came before any MAYBE, so the thread state is still current
         * and the harvest runs directly. Otherwise the GUID, if any, is deregistered and recorded
         * as upstream, and the harvest runs inside finishProcessing with the saved thread locals.
         */
        private void onYes(final Answer answer)
        {
            if (threadLocalsBackup == null)
            { 
                finishProcessingYes(answer); 
                return;
            }

            if (downstreamTransactionGuid != null)
            {
                HighPerformanceTransactionCache cache = HighPerformanceTransactionCache.getInstance();

                cache.deregisterTransientProvider(this);

                cache.addUpstreamGUID(downstreamTransactionGuid);
            }

            threadLocalsBackup.finishProcessing(new Runnable() {
               public void run()
               {
                   finishProcessingYes(answer); 
               }
           });
        }

        /**
         * Sets the status to YES, harvests in full, and then ends the callback.
         */
        private void finishProcessingYes(Answer answer)
        {
            TransactionCollectStatus tcs = stckElement.getTransactionCollectionStatus();

            tcs.setSampled(SamplingResult.YES(answer.byWho));

            doHarvestSynchronously(stckElement, true, kMaxNumberTcdElementsFromNormalTracer);

            release();
        }

        /**
         * Without a backup, the live element goes straight to the transaction cache. Without a
         * GUID, the backup is simply dropped. Otherwise the saved thread locals are replayed, so
         * that the deep stack checked is the one that belongs to this transaction.
         */
        private void onNo()
        {
            if (threadLocalsBackup == null)
            { 
                submitTransactionToCache(stckElement);
                release();
                return;
            }

            if (downstreamTransactionGuid == null)
            { 
                release();
                return;
            }

            threadLocalsBackup.finishProcessing(new Runnable() {
               public void run()
               {
                   HighPerformanceTransactionCache cache = HighPerformanceTransactionCache.getInstance();

                   HighPerformanceIntelligenceStackElementVirtualStack deepStack = HighPerformanceIntelligenceStackElementVirtualStack.getThreadLocal();

                   // A stack already sent needs no caching; the callback only deregisters and
                   // ends.
                   if (deepStack.wasSentToEM()) 
                   {
                       cache.deregisterTransientProvider(HarvestCallbackWithFullBackup.this);

                       HarvestCallbackWithFullBackup.this.release();

                       return;
                   }

                   submitTransactionToCache(stckElement);
                   cache.deregisterTransientProvider(HarvestCallbackWithFullBackup.this);

                   HarvestCallbackWithFullBackup.this.release();
               }
           });
        }

        public String getTransactionGuid()
        {
            return downstreamTransactionGuid;
        }

        /**
         * Replays the backup, harvests every normal-tracer component into the thread's deep stack
         * inside it, and returns that stack after releasing the callback. A null top-level map
         * means the harvest failed; it is logged and null is returned. The one-element array
         * carries the result out of the Runnable, which can only capture final locals.
         */
        public synchronized HighPerformanceIntelligenceStackElementVirtualStack prepareDeepStackForHarvest()
        {
            HighPerformanceTransactionCache cache = HighPerformanceTransactionCache.getInstance();

            cache.deregisterTransientProvider(this);

            if (invalid || threadLocalsBackup == null)
            {
                return null;
            }

            final HighPerformanceIntelligenceStackElementVirtualStack ret[] = new HighPerformanceIntelligenceStackElementVirtualStack[1];

            threadLocalsBackup.finishProcessing(new Runnable() {
               public void run()
               {

                   HighPerformanceIntelligenceStackElementVirtualStack deepStack = HighPerformanceIntelligenceStackElementVirtualStack.getThreadLocal();

                   ITcdMap normalTcdMap = IntelligentTransactionHarvesterHelper.harvestTcdFromNormalTracer(
                   stckElement, 
                   deepStack, 
                   null,
                   kMaxNumberTcdElementsFromNormalTracer);

                   deepStack.sIntelligentThreadLocalObject.fTopTCDElements = normalTcdMap;

                   ret[0] = deepStack;
               }
           });

            release();

            HighPerformanceIntelligenceStackElementVirtualStack deepStack = ret[0];

            if (deepStack.sIntelligentThreadLocalObject.fTopTCDElements == null)
            {
                HighPerformanceIntelligenceStackElement.getAgent().IAgent_getModuleFeedback().warn("Transaction trace is corruped, will not harvest it");
                return null;
            }

            return deepStack;
        }

    }

    /**
     * Builds and reports the trace on the calling thread. In deep-tracing mode it delegates: a
     * marked transaction is harvested from the thread's deep stack with the given limit, and an
     * unmarked one is submitted to the transaction cache. Otherwise an unmarked transaction is
     * dropped, and a marked one is rebuilt from the instance list as a component tree, decorated
     * and reported.
     */
    private static void doHarvestSynchronously(IStackElement stckElement, boolean currentTxnMarkedForCollection, int maxNumberTcdFromNormalTracer)
    {

        if (fIntelligentInstrumentationEnabled && DeepTraceConfigurations.fDeepTracingEnabled)
        {
            if (currentTxnMarkedForCollection)
            {
                HighPerformanceIntelligenceStackElementVirtualStack deepStack = HighPerformanceIntelligenceStackElementVirtualStack.getThreadLocal();
                IntelligentTransactionHarvesterHelper.harvestTransaction(stckElement, deepStack, false, maxNumberTcdFromNormalTracer);
            }
            else
            {
                submitTransactionToCache(stckElement);
            }

            return;
        }

        if (currentTxnMarkedForCollection == false)
            return;

        TransactionCollectStatus tcs = stckElement.getTransactionCollectionStatus();
        List trace = stckElement.getTransactionInstanceList();
        TransactionComponentData root = null;

        // Open components. Walking the list backwards, each end instance is met before its start:
        // it opens a component under the current top, and the matching start-trace instance pops
        // it. For the list S1, S2, E2, E1, E1 opens the root, E2 opens its child, S2 pops the
        // child and S1 pops the root.
        Stack<TransactionComponentData> traversingStack = new Stack<TransactionComponentData>();

        // Sockets reported by backend components are collected here, and non-backend components
        // with sockets are queued, so the queued ones can skip the collected sockets once the walk
        // is finished.
        HashSet<SocketTransactionElement> socketTxnElementsWhichHaveMaskingBackends = new HashSet<SocketTransactionElement>();
        ArrayList<SocketRedundancyCheckPostProcessingTask> socketRedundancyCheckPostProcessingTasks = new ArrayList<SocketRedundancyCheckPostProcessingTask>();

        for (int position = trace.size() - 1; position >= 0; position--)
        {
            ITransactionInstance tend = (ITransactionInstance)trace.get(position);

            // A null instance or element stops the whole report; nothing is sent for this
            // transaction.
            if (tend == null) 
            {
                return;
            }

            ITransactionElement te = tend.getTransactionElement();

            if (te == null)  
            {
                return;
            }

            // Elements that are not blame elements neither open nor close a component, so they do
            // not disturb the nesting.
            if (!(te instanceof BlameTransactionElement)) 
            {
                continue;
            }

            BlameTransactionElement last = (BlameTransactionElement)te;

            if (!last.isStartTrace()) 
            {

                ITransactionInstance tStart = tend.getStartInstance();

                if (tStart == null)
                {
                    return;
                }

                // The start time comes from the start instance's data and the duration from the
                // end instance; a negative duration is reported as 0.
                long startTrace = tStart.getData().getWallClockStartTime();

                long duration = tend.getDuration();

                if (duration < 0)
                {
                    Assertion.wilyAssert(duration >= 0, "The duration should be bigger than zero");
                    duration = 0;
                }

                TransactionComponentData component = TransactionComponentData.createMilliSecTransactionComponentData(last.getResourceName(), startTrace, duration);
                // The first component opened is the root, and its start time is also put in a
                // thread-local for the business transaction under its key.
                if (traversingStack.isEmpty())
                {
                    root = component;
                    BTThreadLocalAdministrator.getInstance().insert("x-apm-brtm-tt-starttime", startTrace);
                }
                else
                {
                    TransactionComponentData peekedItem = traversingStack.peek();
                    peekedItem.addSubNode(component);
                }

                // Writes below go straight into the component's own map.
                Map<String, String> parameters = component.getParameters(); 

                IStackElement dataElement = tend.getData(); 

                if (dataElement != null)
                {
                    // Probe identity (method, descriptor, class, source line and resource) is
                    // added only for WilyTransactionElement components backed by InvocationData.
                    // Null entries in the static callback array are skipped.
                    if (last instanceof WilyTransactionElement && dataElement instanceof InvocationData)
                    {
                        ProbeInformation fInfo = ((InvocationData)dataElement).getProbeInformation();

                        if (fInfo != null)
                        {
                            ProbeIdentification probeIdentification = fInfo.getProbeIdentification();

                            parameters.put("Method", probeIdentification.getProbeMethodName());
                            parameters.put("Method Descriptor", probeIdentification.getProbeMethodDescriptor()); 
                            parameters.put("Class", probeIdentification.getRuntimeFullClassName()); 

                            String lineInfo = probeIdentification.getSourceFileLine();

                            if (lineInfo != null)
                            {
                                parameters.put("Source Line", lineInfo);
                            }

                            parameters.put("Resource Name", component.getResource());

                            IFactoryLevelParameterCallback[] staticCallbacks = fInfo.getCallbacks(); 

                            for (int i = 0; i < staticCallbacks.length; i++)
                            {
                                if (staticCallbacks[i] != null)
                                {
                                    staticCallbacks[i].IFactoryLevelParameterCallback_addParameters(parameters); 
                                }
                            }
                        }
                    }

                    VirtualStack.addParameterCallbacks(parameters, dataElement);
                    dataElement.addParameterCallbacks(parameters);

                    // Exception and error text are put after the parameter callbacks, so they
                    // replace any callback values under the same keys.
                    String error = (String)dataElement.get("Exception");
                    String errMsg = (String)dataElement.get("Error Message");

                    if (error != null)
                        parameters.put("Exception", error);

                    if (errMsg != null)
                        parameters.put("Error Message", errMsg);

                    // Backend sockets are added at once and recorded as masking; non-backend
                    // components with sockets wait for the post-processing step.
                    if (last.isBackend())
                    {
                        includeSocketParams(parameters, dataElement, socketTxnElementsWhichHaveMaskingBackends, null);
                    }
                    else if (dataElement.getAppMapSocketCursors() != null)
                    {
                        socketRedundancyCheckPostProcessingTasks.add(new SocketRedundancyCheckPostProcessingTask(dataElement, parameters));
                    }
                }

                // Only the root is considered for wrapping, and not if its resource already starts
                // with Business Segment. The wrapper becomes the reported root and is pushed below
                // the original one, so the root's start instance pops the original and leaves the
                // wrapper.
                if (root == component && !component.getResource().startsWith("Business Segment"))
                {
                    TransactionComponentData bizDefComponent = buildBusinessTransactionComponent(component);
                    if (bizDefComponent != null)
                    {
                        root = bizDefComponent;
                        traversingStack.push(bizDefComponent); 
                    }
                }   
                traversingStack.push(component);
            }
            else
                if (!traversingStack.isEmpty())
                {
                    traversingStack.pop();
                }
        }

        // Root parameters go on the final root, which is the wrapper when one was built. Socket
        // post-processing runs only after every backend has been recorded.
        includeRootParams(root.getParameters(), stckElement);
        removeRedundantSocketDecorationByPostProcessing(socketTxnElementsWhichHaveMaskingBackends, socketRedundancyCheckPostProcessingTasks);

        // includeRootParams has just set Trace Type to Normal; a YES answer overwrites it with
        // Sampled.
        Answer samplingAnswer = tcs.getSampled().shouldStartSampling();

        if (samplingAnswer.choice == Choice.YES)
        {
            root.setParameterValue("Trace Type", "Sampled");

            if (samplingAnswer.byWho != null)
            {
                root.setParameterValue("Trace Reason", samplingAnswer.byWho);
            }
        }
        else 
        {
            root.setParameterValue("Trace Type", "Normal");
        }

        // The status's collection reason is set last, so it replaces a reason that came from the
        // sampler.
        if (tcs.isComponentClampAlreadyHitForTxn())
        {
            root.setParameterValue("Components Not Shown", Integer.toString(tcs.getComponentClampAfterCount()));
        }
        if (tcs.getTraceCollectionReason() != null)
        {
            root.setParameterValue("Trace Reason", tcs.getTraceCollectionReason());
        }

        sAgent.IAgent_getTransactionTraceController().ITransactionTraceListener_reportTransaction(root);
    }

    /**
     * Adds the deferred socket parameters and skips sockets already reported by a backend.
     * Numbering counts only the sockets kept: with sockets A, B and C where B is masked, A is
     * written as Socket1 and C as Socket2.
     */
    public static void removeRedundantSocketDecorationByPostProcessing(HashSet<SocketTransactionElement> socketTransactionElementsMaskedByBackends,
                                                                       ArrayList<SocketRedundancyCheckPostProcessingTask> socketRedundancyCheckPostProcessingTasks)
    {
        for (SocketRedundancyCheckPostProcessingTask task: socketRedundancyCheckPostProcessingTasks)
        {
            includeSocketParams(task.parameters, task.data, null, socketTransactionElementsMaskedByBackends);
        }
    }

    /**
     * Returns true only when auto tracing passes its clamp check and the harvest succeeds. The
     * sampling status is set to NO before the harvest, and each successful send adds 1 to the
     * sustainability metrics.
     */
    private static boolean processAutoTracing(IStackElement stckElement)
    {
        if (fIntelligentInstrumentationEnabled && DeepTraceConfigurations.fDeepTracingEnabled)
        {
            HighPerformanceIntelligenceStackElementVirtualStack deepStack = HighPerformanceIntelligenceStackElementVirtualStack.getThreadLocal();
            if (!AutoTracingHelper.checkForAutoTracingWithClamp())
            {
                return false;
            }

            stckElement.getTransactionCollectionStatus().setSampled(ISamplingResult.NO);

            boolean result = IntelligentTransactionHarvesterHelper.harvestTransaction(stckElement, deepStack, true, 0);

            if (result)
            {
                SustainabilityMetricsHelper.reportAutoTracingSustainibilityMetricsSent(1);
            }

            return result;
        }

        return false;
    }

    /**
     * Does nothing unless both deep-instrumentation flags are on.
     */
    public static void submitTransactionToCache(IStackElement stckElement)
    {
        if (fIntelligentInstrumentationEnabled && DeepTraceConfigurations.fDeepTracingEnabled) 
        {
            IntelligentTransactionHarvesterHelper.submitTransactionToCache(stckElement);
            return;
        }
    }

    // Breadth-first search for the node holding a business definition; null entries mark level boundaries.
    private static IEventDataNode findFrontendNode(IEventDataNode root)
    {
        Queue<IEventDataNode> queue = new LinkedList<IEventDataNode>();
        queue.offer(root);
        int level = 0;
        queue.offer(null);
        while (!queue.isEmpty())
        {
            IEventDataNode node = queue.poll();
            // The root itself is checked first, so a definition on the root is found at level 0.
            if (node.getParameterValue("Business Definition") != null)
            {
                return node;
            }

            for (int i = 0; i < node.getSubNodeCount(); i++)
            {
                queue.offer(node.getSubNode(i));
            }

            // A marker at the head of the queue means the current level is finished. The search
            // stops with null after level 15, so levels 0 to 15 (16 in all) are searched;
            // otherwise the marker is dropped and a new one is queued if nodes remain.
            if (queue.peek() == null)
            {
                if (level >= 15)
                {
                    return null;
                }

                queue.poll();
                if (!queue.isEmpty())
                {
                    level++;
                    queue.offer(null);
                }
            }
        }

        return null;

    }

    /**
     * Wraps a root component in a new component named by a Business Definition value, found on the
     * root or on the nearest descendant within 16 levels. It returns null when none is found or
     * when that node carries Passthrough External BT. The wrapper takes the root's start and
     * duration, copies selected parameters from the defining node, and gets the root as its only
     * child.
     */
    public static TransactionComponentData buildBusinessTransactionComponent(TransactionComponentData component)
    {
        IEventDataNode frontendComponent = component;
        String bizDefStr = frontendComponent.getParameterValue("Business Definition");

        if (bizDefStr == null) 
        {
            frontendComponent = findFrontendNode(component);

            if (frontendComponent != null)
            {
                bizDefStr = frontendComponent.getParameterValue("Business Definition");
            }
        }

        if (bizDefStr == null)  
        {
            return null;
        }

        String isDownstreamBt = frontendComponent.getParameterValue("Passthrough External BT");

        if (isDownstreamBt != null)
        {
            return null;
        }

        TransactionComponentData bizDefComponent = TransactionComponentData.createMilliSecTransactionComponentData(bizDefStr, component.getStartTimeInMillisecs(), component.getDurationInMillisecs());
        Map<String, String> bizDefParameters = bizDefComponent.getParameters();
        Map<String, String> params = frontendComponent.getParameters();

        // The definition is moved: it is removed from the defining node so that it appears only on
        // the wrapper.
        bizDefParameters.put("Business Definition", bizDefStr);
        params.remove("Business Definition");

        bizDefParameters.put("Language", fLanguage);

        String experienceSource = frontendComponent.getParameterValue("ATTR_ExperienceSource");
        if (experienceSource != null)
        {
            bizDefParameters.put("ATTR_ExperienceSource", experienceSource);
            params.remove("ATTR_ExperienceSource");
        }

        // Of these values, the EUM business transaction, CorGUID and Trace Type are moved off the
        // defining node, while URL, TxnTraceId, Application Name and the correlation data are
        // copied and also stay on it.
        String ttParamName = frontendComponent.getParameterValue("EUM Business Transaction");
        String corGuid = frontendComponent.getParameterValue("CorGUID");
        String url = frontendComponent.getParameterValue("URL");
        String traceId = frontendComponent.getParameterValue("TxnTraceId");
        String corId = frontendComponent.getParameterValue("CorCrossProcessData");
        String traceType = frontendComponent.getParameterValue("Trace Type");
        String appName = frontendComponent.getParameterValue("Application Name");

        if (ttParamName != null)
        {
            bizDefParameters.put("EUM Business Transaction", ttParamName);
            params.remove("EUM Business Transaction");
        }
        if (corGuid != null)
        {
            bizDefParameters.put("CorGUID", corGuid);
            params.remove("CorGUID");
        }
        if (url != null)
        {
            bizDefParameters.put("URL", url);
        }   
        if (traceId != null)
        {
            bizDefParameters.put("TxnTraceId", traceId);
        }
        if (traceType != null)
        {
            bizDefParameters.put("Trace Type", traceType);
            params.remove("Trace Type");
        }
        if (appName != null)
        {
            bizDefParameters.put("Application Name", appName);
        }
        if (corId != null)
        {
            bizDefParameters.put("CorCrossProcessData", corId);
        }

        String error = frontendComponent.getParameterValue("Error Message");
        String exception = frontendComponent.getParameterValue("Exception");
        if (error != null)
        {
            bizDefParameters.put("Error Message", error);
        }
        if (exception != null)
        {
            bizDefParameters.put("Exception", exception);
        }

        // User ID and the x-apm-bt values below are read from the wrapped root, while their
        // removals apply to the defining node's map.
        String userId = component.getParameterValue("User ID"); 

        if (sAgent.IAgent_getModuleFeedback().isTraceEnabled())
        {
            sAgent.IAgent_getModuleFeedback().trace("BS/BT User Id Problem: UserId got is: " + userId);
        }

        if (userId != null)
        {
            bizDefParameters.put("User ID", userId);
        }

        // The x-apm-bt values are moved only when the property equals true, ignoring case; a
        // missing property leaves them in place.
        String EBTFeature = sAgent.IAgent_getConfigurationManager().getProperty("introscope.agent.external.biz.enabled");
        if (EBTFeature != null && "true".equalsIgnoreCase(EBTFeature))
        {
            String carrier = component.getParameterValue("x-apm-bt.Carrier");
            if (carrier != null)
            {
                bizDefParameters.put("x-apm-bt.Carrier", carrier);
                params.remove("x-apm-bt.Carrier");
            }
            String location = component.getParameterValue("x-apm-bt.Location");
            if (location != null)
            {
                bizDefParameters.put("x-apm-bt.Location", location);
                params.remove("x-apm-bt.Location");
            }
            String device = component.getParameterValue("x-apm-bt.Device");
            if (device != null)
            {
                bizDefParameters.put("x-apm-bt.Device", device);
                params.remove("x-apm-bt.Device");
            }
            String os = component.getParameterValue("x-apm-bt.OS Version");
            if (os != null)
            {
                bizDefParameters.put("x-apm-bt.OS Version", os);
                params.remove("x-apm-bt.OS Version");
            }
            String connection = component.getParameterValue("x-apm-bt.Connection");
            if (connection != null)
            {
                bizDefParameters.put("x-apm-bt.Connection", connection);
                params.remove("x-apm-bt.Connection");
            }
            String sdk = component.getParameterValue("x-apm-bt.Identifier Version");
            if (sdk != null)
            {
                bizDefParameters.put("x-apm-bt.Identifier Version", sdk);
                params.remove("x-apm-bt.Identifier Version");
            }
            String tenant = component.getParameterValue("x-apm-bt.Tenant");
            if (tenant != null)
            {
                bizDefParameters.put("x-apm-bt.Tenant", tenant);
                params.remove("x-apm-bt.Tenant");
            }
            String appname = component.getParameterValue("x-apm-bt.Application Name");
            if (appname != null)
            {
                bizDefParameters.put("x-apm-bt.Application Name", appname);
                params.remove("x-apm-bt.Application Name");
            }

        }

        bizDefComponent.addSubNode(component);
        return bizDefComponent;
    }

    /**
     * Copies correlation data from the component tracer's cross-process cache. Nothing is added
     * without a cache or a correlation ID; after that, each value is added only when present.
     */
    private static void includeCorParams(Map<String, String> parameters)
    {
        SharedCrossProcessData cache = sAgent.IAgent_getComponentTracer().getCrossProcessDataCache();

        if (cache == null)
        {
            return;
        }

        String corid = cache.getCorrelationID();

        if (corid == null)
        {
            return;
        }

        parameters.put("CorCrossProcessData", corid);

        SequenceId id = cache.getSeqID();  

        if (id != null)
        {
            String seqid = id.getSequenceId();

            if (seqid != null)
            {
                parameters.put("SeqNoCrossProcessData", seqid);
            }
        }

        String txnTraceId = cache.getStringParamIn("TxnTraceId");

        if (sAgent.IAgent_getModuleFeedback().isTraceEnabled())
            sAgent.IAgent_getModuleFeedback().trace("TransactionRecordingBlameStack my Caller GUID " + txnTraceId);
        if (txnTraceId != null)
            parameters.put("CallerTxnTraceId", txnTraceId);

        String callerTxnTime = cache.getStringParamIn("CallerTimestamp");

        if (sAgent.IAgent_getModuleFeedback().isTraceEnabled())
            sAgent.IAgent_getModuleFeedback().trace("TransactionRecordingBlameStack my Caller's timestamp " + callerTxnTime);

        if (callerTxnTime != null)
            parameters.put("CallerTimestamp", callerTxnTime);

        String nonBlockTxn = cache.getStringParamIn("NBThreadTxn");

        if 
        (sAgent.IAgent_getModuleFeedback().isTraceEnabled())
            sAgent.IAgent_getModuleFeedback().trace("TransactionRecordingBlameStack current Txn Non Blocking = " + nonBlockTxn);
        if (nonBlockTxn != null)
            parameters.put("NBThreadTxn", nonBlockTxn);

        String callerComponentID = cache.getStringParamIn("Caller Component ID");
        if (sAgent.IAgent_getModuleFeedback().isTraceEnabled())
            sAgent.IAgent_getModuleFeedback().trace("TransactionRecordingBlameStack current caller component ID = " + callerComponentID);
        if (callerComponentID != null) {
            parameters.put("Caller Component ID", callerComponentID);
        }

        String openTracingDownStream = cache.getStringParamIn("isOpenTracingDownstreamTrace");

        if (null != openTracingDownStream) {
            parameters.put("isOpenTracingDownstreamTrace", openTracingDownStream);
        }
    }

    /**
     * Sets Trace Type to Normal, then the name and group of the element's thread (or the current
     * thread), the language, and the correlation parameters. A thread object that is not a Thread
     * gives its toString value as the name and NA as the group.
     */
    public static void includeRootParams(Map<String, String> parameters, IStackElement data)
    {
        parameters.put("Trace Type", "Normal");   

        Object threadObj = null;

        if (data != null)
        {
            threadObj = data.getMyThread();
        }

        if (threadObj == null)
        {
            threadObj = Thread.currentThread();
        }

        String threadName;
        String threadGroupName;

        Object thread = threadObj; 

        if (thread instanceof Thread)
        {
            Thread t = (Thread)thread;
            // Names are passed through InvocationData.limitSize before they are stored.
            threadName = InvocationData.limitSize(t.getName());

            ThreadGroup threadGroup = t.getThreadGroup();

            if (threadGroup != null)
                threadGroupName = InvocationData.limitSize(threadGroup.getName());
            else
                threadGroupName = null;
        }
        else
        {
            threadName = thread.toString();
            threadGroupName = "NA";
        }

        if (threadName != null)
        {
            parameters.put("Thread Name", threadName);
        }

        if (threadGroupName != null)
        {
            parameters.put("Thread Group Name", threadGroupName);
        }

        parameters.put("Language", fLanguage);

        includeCorParams(parameters);
    }

    /**
     * Wraps an address in brackets when it contains a colon. For example, a local address L
     * without a colon, a remote address R with colons and port 80 give L->[R]:80.
     */
    static String formatSocketConnectionString(String localAddress, String remoteAddress, int port)
    {
        StringBuilder sb = new StringBuilder();

        if (localAddress.contains(":"))
        {
            sb.append("[").append(localAddress).append("]");
        }
        else
        {
            sb.append(localAddress);
        }

        sb.append("->");

        if (remoteAddress.contains(":"))
        {
            sb.append("[").append(remoteAddress).append("]");
        }
        else
        {
            sb.append(remoteAddress);
        }

        sb.append(":").append(port);

        return sb.toString();
    }

    public static void includeSocketParams(Map<String, String> parameters, IStackElement data)
    {
        includeSocketParams(parameters, data, null, null);
    }

    /**
     * Every socket is added to elements when that set is given, even one that filterElements then
     * skips. Numbering starts at 1 and counts only the sockets written.
     */
    public static void includeSocketParams(Map<String, String> parameters, IStackElement data, HashSet<SocketTransactionElement> elements, HashSet<SocketTransactionElement> filterElements)
    {
        if (data != null)
        {
            Iterator i = data.getAppMapSocketCursors();

            if (i != null)
            {
                int index = 1;

                while (i.hasNext())
                {
                    SocketTransactionElement element = (SocketTransactionElement)i.next();

                    if (elements != null)
                    {
                        elements.add(element);
                    }

                    if (filterElements != null && filterElements.contains(element))
                    {
                        continue;
                    }

                    int currentIndex = index++;

                    includeSocketParams(currentIndex, element, parameters);
                }
            }
        }
    }

    /**
     * Keys carry the socket index as a suffix. The description is written only when the socket has
     * metrics, the port only when it is positive, and the other values only when not null.
     */
    public static void includeSocketParams(int socketIndex, SocketTransactionElement element, Map<String, String> parameters)
    {
        if (element.hasMetrics())
        {
            parameters.put("Socket" + socketIndex, element.getSocketDescription());
        }

        String remoteServerHost = element.getHostName();
        String remoteServerAddress = element.getHostAddress();
        String localServerAddress = element.getLocalAddress();
        int port = element.getPort();

        if (remoteServerHost != null)
        {
            parameters.put("Remote Server Name" + socketIndex, remoteServerHost);
        }

        if (remoteServerAddress != null)
        {
            parameters.put("Remote Server Address" + socketIndex, remoteServerAddress);
        }

        if (port > 0)
        {
            parameters.put("Remote Port" + socketIndex, Integer.toString(port));
        }

        if (localServerAddress != null)
        {
            parameters.put("Local Address" + socketIndex, localServerAddress);
        } 
    }
}
