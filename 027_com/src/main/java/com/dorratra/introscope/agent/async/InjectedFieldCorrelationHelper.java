package com.dorratra.introscope.agent.async;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.async.AsyncTransactionContext.AsyncComponentInvocation;
import com.dorratra.introscope.agent.correlation.CrossProcessCorrelationAdmin;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.transactiontrace.ThreadCorrelationId;
import com.dorratra.util.adt.ConcurrentMapFactory;
import com.dorratra.util.adt.ConcurrentMapFactory.ConcurrentMapPolicy;
import com.dorratra.util.adt.ConcurrentMapFactory.ConcurrentMapType;
import com.dorratra.util.adt.ConcurrentWeakIdentityHighPerformanceLRUHashMap;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.heartbeat.IntervalHeartbeat;
import com.dorratra.util.properties.AttributeListing;

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/*
 * Logic to handle finding and creating injected fields and putting Correlation data associated with
 * an Async invocations
 */
/**
 * The Class InjectedFieldCorrelationHelper.
 */
public class InjectedFieldCorrelationHelper {

    // constants
    /** The Constant injectedFieldName. */
    public static final String injectedFieldName = "__Wily_txnContext";

    /** The Constant ASYN_THREAD_CORRELATION. */
    static final String ASYN_THREAD_CORRELATION = "asyn.thread.correlation";

    /** The Constant ASYN_THREAD_CORRELATION_INSERTED. */
    static final String ASYN_THREAD_CORRELATION_INSERTED = "asyn.thread.correlation.inserted";

    /** The feedback. */
    protected IModuleFeedbackChannel feedback;

    /** The module. */
    protected static Module module = new Module("InjectedFieldCorrelationHelper");

    /** The Constant nullObject. */
    protected static final Object nullObject = new Object();

    /** The Constant kContextReferenceMapName. */
    private static final String kContextReferenceMapName = "AsyncThreadContextReferenceMap";

    /** The async stack. */
    private final AsyncVirtualStack asyncStack;

    /** The use reference map. */
    private AtomicBoolean useReferenceMap = new AtomicBoolean(false);

    /** The always lookup field. */
    private AtomicBoolean alwaysLookupField = new AtomicBoolean(false);

    /** The context field. */
    private Field contextField = null;

    /** The agent. */
    private volatile static IAgent theAgent = null;

    /**
     * The Class MapHolder.
     */
    private static class MapHolder {

        /** The map. */
        static final ConcurrentWeakIdentityHighPerformanceLRUHashMap<Object, AsyncTransactionContext> map = createMap();

        /**
         * Creates the map.
         *
         * @return the concurrent weak identity high performance LRU hash map< object, async transaction context>
         */
        private static ConcurrentWeakIdentityHighPerformanceLRUHashMap<Object, AsyncTransactionContext> createMap() {
            // The holder is initialised on the first getTxContextMap call, not when a helper is
            // built, and it reads theAgent at that moment. theAgent must already hold a non-null
            // agent by then, or this dereference fails and the map can never be created.
            IAgent agent = theAgent;
            ConcurrentMapFactory factory = (ConcurrentMapFactory) agent.IAgent_getConcurrentMapFactory();
            // The same name registers the policy and fetches the map at the end, so both uses must
            // stay in step.
            ConcurrentMapPolicy p = new ConcurrentMapPolicy(kContextReferenceMapName,
                    ConcurrentMapType.CappedWeakIdentity, true, ConcurrentMapFactory.ThreadLocalOption.NoThreadLocal,
                    16, 1000, 0, 0.75F, 1000,
                    0);
            IntervalHeartbeat heartbeat = agent.IAgent_getCommonHeartbeat();
            factory.addMapPolicy(kContextReferenceMapName, p, agent.IAgent_getModuleFeedback(), heartbeat);
            return factory.getConcurrentCappedWeakIdentityHashMap(kContextReferenceMapName);
        }
    }

    /**
     * Instantiates a new injected field correlation helper.
     *
     * @param agent
     *            the agent
     * @param probeAttributes
     *            the probe attributes
     * @param pid
     *            the pid
     * @param sampleTracedObject
     *            the sample traced object
     */
    public InjectedFieldCorrelationHelper(IAgent agent, AttributeListing probeAttributes, ProbeIdentification pid,
            Object sampleTracedObject) {
        this.feedback = agent.IAgent_getModuleFeedback();
        // Double-checked locking on the volatile theAgent. The first non-null agent given to any
        // helper is kept for the static map, and agents passed to later helpers are ignored for
        // it.
        IAgent localAgent = theAgent;
        if (localAgent == null) {
            synchronized (InjectedFieldCorrelationHelper.class) {
                if ((theAgent == null) && (agent != null)) {
                    localAgent = agent;
                    theAgent = agent;
                }
            }
        }
        // With no sample object the field stays unresolved and is looked up on first use in
        // getContextField(Object).
        if (sampleTracedObject != null) {
            this.contextField = initializeContextField(sampleTracedObject);
        }
        asyncStack = AsyncVirtualStack.getInstance(agent);
    }

    /**
     * Gets the tx context map.
     *
     * @return the tx context map
     */
    private static ConcurrentWeakIdentityHighPerformanceLRUHashMap<Object, AsyncTransactionContext> getTxContextMap() {
        return MapHolder.map;
    }

    /**
     * Gets the context field.
     *
     * @param instrumentedClass
     *            the instrumented class
     * @return the context field
     */
    private Field getContextField(Class<?> instrumentedClass) {
        try {
            // getDeclaredField sees only fields declared by this exact class, so the search walks
            // up the superclasses. It ends with null after Object, whose superclass is null.
            return instrumentedClass.getDeclaredField(injectedFieldName);
        } catch (SecurityException e) {
            // A security failure ends the search with null, which makes the caller use the
            // reference map.
            feedback.debug(module, "Couldn't access injected field " + injectedFieldName, e);
        } catch (NoSuchFieldException e) {
            // we couldn't find the field, we will leave it to caller to decide whether to set the field
            Class<?> superclass = instrumentedClass.getSuperclass();
            if (superclass != null) {
                return getContextField(superclass); // try the super class
            }
        }
        return null;

    }

    /**
     * Initialize context field.
     *
     * @param sampleTracedObject
     *            the sample traced object
     * @return the field
     */
    private Field initializeContextField(Object sampleTracedObject) {
        if (sampleTracedObject == null) {
            return null;
        }

        Field field = getContextField(sampleTracedObject.getClass());
        if (field != null) {
            // Without this, get and set on the injected field throw IllegalAccessException where
            // it is not accessible, which would push every call to the reference map.
            field.setAccessible(true);
        } else { // could not find the field, using reference map instead
            feedback.debug(module, "Could not find injected field " + injectedFieldName);
            // getAndSet logs the info message once per helper. The flag is never cleared, so from
            // now on insert, process and get always use the reference map.
            if (!useReferenceMap.getAndSet(true)) { // the reference map is not yet in use
                feedback.info(module, "Injected field " + injectedFieldName + " is not found for "
                        + sampleTracedObject.getClass().getCanonicalName() + ", using reference map correlation.");
            }
        }
        return field;
    }

    /**
     * Creates an asynchronous context for the frontend invocation and stores it.
     *
     * @param data            the invocation data
     * @param instrumentedObject the object that contains the context
     * @return the AsyncTransactionContext object.
     */
    protected AsyncTransactionContext createContext(InvocationData data, Object instrumentedObject) {
        AsyncComponentInvocation aci = this.asyncStack.getAsyncFrontendInfoFromTransactionCache(data);
        AsyncComponentInvocation aaci = this.asyncStack.getAsyncBackendInfoFromTransactionCache(data);

        // The backend and frontend infos are read before the context is built, because it takes
        // both. Either may be null.
        AsyncTransactionContext context = new AsyncTransactionContext(data.getWallClockStartTime(),
                new ThreadCorrelationId().getOutgoingNonSerializedCrossProcessData(), aci, aaci);

        // The frontend transaction id is taken from the transaction cache first, then from the
        // cached frontend info, then from the current thread. It may still end up null.
        String frontendTxId = AsyncVirtualStack.getFrontendTransactionIdFromTransactionCache(data);
        if (frontendTxId == null) {
            if (aci != null) {
                frontendTxId = aci.frontendTxId;
            }
            if (frontendTxId == null) {
                frontendTxId = this.asyncStack.getFrontendTxIdInCurrentThread(data);
            }
        }
        context.setFrontendTransactionId(frontendTxId);

        // Same fallback order as the transaction id above.
        String feComponentName = AsyncVirtualStack.getFrontendComponentNameFromTransactionCache(data);
        if (feComponentName == null) {
            if (aci != null) {
                feComponentName = aci.frontendComponentName;
            }
            if (feComponentName == null) {
                feComponentName = this.asyncStack.getFrontendNameInCurrentThread(data);
            }
        }
        context.setFrontendComponentName(feComponentName);

        // The guard avoids building the message when debug output is off.
        if (feedback.isDebugEnabled(module)) {
            feedback.debug(
                    module,
                    "In thread "
                            + Thread.currentThread().getName()
                            + " created context in method "
                            + instrumentedObject.getClass().getName()
                            + "."
                            + data.getProbeInformation().getProbeIdentification().getProbeMethodName()
                            + "() "
                            + context.getCorrelationData().getCorrelationID());
        }
        return context;
    }

    /**
     * Set the thread correlation info based on the AsyncTxContext object available in the method's parameter, if present.
     *
     * @param data
     *            the invocation data
     * @param instrumentedObject
     *            the object that contains the context
     * @param context
     *            the context info.
     */
    protected void processContext(InvocationData data, Object instrumentedObject, AsyncTransactionContext context) {
        if (feedback.isDebugEnabled(module)) {
            feedback.debug(
                    module,
                    "In thread "
                            + Thread.currentThread().getName()
                            + " found context in method "
                            + instrumentedObject.getClass().getName()
                            + "."
                            + data.getProbeInformation().getProbeIdentification().getProbeMethodName()
                            + "() "
                            + context.getCorrelationData().getCorrelationID());
        }

        // The variable is never read; only constructing it from the context's correlation data
        // matters here, so it must not be removed as dead code.
        @SuppressWarnings("unused")
        ThreadCorrelationId tcid = new ThreadCorrelationId(context.getCorrelationData());

        AsyncComponentInvocation aci = context.getFrontendInfo();
        if (aci != null) {
            this.asyncStack.putAsyncFrontendInfoToTransactionCache(data, aci);
        }

        String txId = context.getFrontendTransactionId();
        // The id falls back to the frontend info's transactionId, or to the snapshot cache only
        // when there is no frontend info. A null result is still written to the cache below.
        if (txId == null) {
            if (aci != null) {
                txId = aci.transactionId;
            } else {
                txId = CrossProcessCorrelationAdmin.getTransactionIdFromCacheForSnapshot(data);
            }
        }
        AsyncVirtualStack.putFrontendTransactionIdToTransactionCache(data, txId);

        String feComponentName = context.getFrontendComponentName();
        // With no frontend info a null name is stored as-is.
        if (feComponentName == null) {
            if (aci != null) {
                feComponentName = aci.frontendComponentName;
            }
        }
        AsyncVirtualStack.putFrontendComponentNameToTransactionCache(data, feComponentName);

        AsyncComponentInvocation aaci = context.getBackendInfo();
        if (aaci != null) {
            this.asyncStack.putAsyncBackendInfoToTransactionCache(data, aaci);
        }
    }

    /**
     * Retrieve the context field (if it exists) from the instrumented object.
     *
     * @param instrumentedObject
     *            the object that contains the context
     * @return the context field
     */
    private Field getContextField(Object instrumentedObject) {
        // look the field up when it is not cached yet, or every time if classes vary
        Field field = null;
        field = contextField;
        // Once per-call lookup is on, the field is resolved for each object and the cached
        // contextField is left untouched. Otherwise it is resolved only once, from the first
        // object, and reused.
        if (alwaysLookupField.get()) {
            field = initializeContextField(instrumentedObject);
        } else if (contextField == null) {
            field = contextField = initializeContextField(instrumentedObject);
        }
        return field;
    }

    /**
     * Process the reference map context.
     *
     * @param data
     *            the data
     * @param instrumentedObject
     *            the instrumented object
     * @param keepContext
     *            true to keep the context in the map, false to remove it
     * @return true, if successful
     */
    private boolean processReferenceMapContext(InvocationData data, Object instrumentedObject, boolean keepContext) {
        AsyncTransactionContext ctx = null;
        if (keepContext) {
            // Keeping reads the entry; not keeping removes it, so the context is handed over only
            // once.
            ctx = getTxContextMap().getWeak(instrumentedObject);
        } else {
            ctx = getTxContextMap().removeWeak(instrumentedObject);
        }
        if (ctx != null) {
            processContext(data, instrumentedObject, ctx);
            return true;
        }
        return false;
    }

    /**
     * Store context to map.
     *
     * @param data
     *            the data
     * @param instrumentedObject
     *            the instrumented object
     * @return true, if successful
     */
    private boolean insertReferenceMapContext(InvocationData data, Object instrumentedObject) {
        AsyncTransactionContext context = createContext(data, instrumentedObject);
        // Unlike the field path, a new context is built on every call, even when one is already
        // stored for this object.
        getTxContextMap().putWeak(instrumentedObject, context);
        return true;
    }

    /**
     * Process the injected field context.
     *
     * @param field
     *            the field
     * @param data
     *            the data
     * @param instrumentedObject
     *            the instrumented object
     * @param keepContext
     *            true to keep the context in the field, false to clear it
     * @return true, if successful
     */
    private boolean processInjectedFieldContext(Field field, InvocationData data, Object instrumentedObject,
            boolean keepContext) {
        AtomicReference<AsyncTransactionContext> contextHolder = null;
        try {
            // field.get throws IllegalArgumentException when the object is not an instance of the
            // field's declaring class.
            Object obj = field.get(instrumentedObject);
            if (obj instanceof AtomicReference) {
                contextHolder = (AtomicReference<AsyncTransactionContext>) obj;
            }
        } catch (IllegalArgumentException e) {
            // The field was resolved from an object of another class, so this object does not
            // carry it. Switching to per-call lookup and retrying through processContext resolves
            // the field again for this object's class. The flag check lets this happen once, so
            // the retry cannot recurse endlessly; a mismatch on the same class just fails.
            if (!alwaysLookupField.get() && (field.getDeclaringClass() != instrumentedObject.getClass())) {
                feedback.info(module,
                        "Multiple context object classes used by same instrumentation point: "
                                + instrumentedObject.getClass() + " and " + field.getDeclaringClass());
                alwaysLookupField.set(true);
                return processContext(data, instrumentedObject, keepContext);
            }
            return false;
        } catch (IllegalAccessException e) {
            feedback.debug(module, "Couldn't access injected field " + injectedFieldName, e);
            // getAndSet makes the switch to the reference map permanent and lets only the first
            // failing call retry. The retry then skips the field entirely, so it cannot loop.
            if (!useReferenceMap.getAndSet(true)) { // reference map is not in use
                feedback.info(module,
                        "Couldn't access injected field of " + instrumentedObject.getClass()
                                + ", switching to reference map.");
                return processContext(data, instrumentedObject, keepContext);
            }
            return false;
        }
        // The field holds no AtomicReference yet, so nothing was ever stored for this object.
        if (contextHolder == null) {
            return false;
        }
        AsyncTransactionContext context = contextHolder.get();
        if (context == null) { // assert contextHolder != null
            return false;
        }

        processContext(data, instrumentedObject, context);

        // Only the holder's value is cleared. The holder stays in the field and is reused by a
        // later insert.
        if (!keepContext) {
            contextHolder.set(null);
        }
        return true;
    }

    /**
     * Store the context to the injected field.
     *
     * @param field
     *            the field
     * @param data
     *            the data
     * @param instrumentedObject
     *            the instrumented object
     * @return true, if successful
     */
    private boolean insertInjectedFieldContext(Field field, InvocationData data, Object instrumentedObject) {
        AtomicReference<AsyncTransactionContext> contextHolder = null;
        try {
            Object obj = field.get(instrumentedObject);
            if (obj instanceof AtomicReference) {
                contextHolder = (AtomicReference<AsyncTransactionContext>) obj;
            }
        } catch (IllegalArgumentException e) {
            // Same one-time switch to per-call lookup as when reading, retried through
            // insertContext.
            if (!alwaysLookupField.get() && (field.getDeclaringClass() != instrumentedObject.getClass())) {
                feedback.info(module,
                        "Multiple context object classes used by same instrumentation point: "
                                + instrumentedObject.getClass() + " and " + field.getDeclaringClass());
                alwaysLookupField.set(true);
                return insertContext(data, instrumentedObject);
            }
            return false;
        } catch (IllegalAccessException e) {
            feedback.debug(module, "Couldn't access injected field " + injectedFieldName, e);
            // Same one-time switch to the reference map, retried through insertContext.
            if (!useReferenceMap.getAndSet(true)) { // reference map is not in use
                feedback.info(module,
                        "Couldn't access injected field of " + instrumentedObject.getClass()
                                + ", switching to reference map.");
                return insertContext(data, instrumentedObject);
            }
            return false;
        }

        // The holder is installed lazily on the first insert for this object.
        if (contextHolder == null) {
            contextHolder = new AtomicReference<AsyncTransactionContext>();
            try {
                field.set(instrumentedObject, contextHolder);
            } catch (IllegalArgumentException e) {
                feedback.debug(module, "Couldn't set injected field " + injectedFieldName, e);
                if (!alwaysLookupField.get() && (field.getDeclaringClass() != instrumentedObject.getClass())) {
                    feedback.info(module,
                            "Multiple context object classes used by same instrumentation point: "
                                    + instrumentedObject.getClass() + " and " + field.getDeclaringClass());
                    alwaysLookupField.set(true);
                    return insertContext(data, instrumentedObject);
                }
                return false;
            } catch (IllegalAccessException e) {
                feedback.debug(module, "Couldn't access injected field " + injectedFieldName, e);
                if (!useReferenceMap.getAndSet(true)) { // reference map is not in use
                    feedback.info(module,
                            "Couldn't access injected field of " + instrumentedObject.getClass()
                                    + ", switching to reference map.");
                    return insertContext(data, instrumentedObject);
                }
                return false;
            }

            if (feedback.isDebugEnabled(module)) {
                feedback.debug(
                        module,
                        "In thread " + Thread.currentThread().getName() + " set the context holder in the field for class "
                                + instrumentedObject.getClass().getName());
            }
        }

        AsyncTransactionContext context = contextHolder.get();
        if (context == null) {
            context = createContext(data, instrumentedObject);
            // Another thread may have stored a context between get() and here. compareAndSet keeps
            // that earlier context instead of overwriting it, so all callers share one context per
            // holder.
            if (!contextHolder.compareAndSet(null, context)) {
                context = contextHolder.get();
            }
        }
        return true;
    }

    /**
     * Store context info in the instrumented object (field or reference map).
     *
     * @param data
     *            the invocation data
     * @param instrumentedObject
     *            the object that contains the context
     * @return true, if successful
     */
    protected boolean insertContext(InvocationData data, Object instrumentedObject) {
        Field field = null;
        // After the switch to the reference map the field is no longer consulted.
        if (!useReferenceMap.get()) {
            field = getContextField(instrumentedObject);
        }
        if (field == null) {
            return insertReferenceMapContext(data, instrumentedObject);
        } else {
            return insertInjectedFieldContext(field, data, instrumentedObject);
        }
    }

    /**
     * Retrieve context info in the instrumented object (field or reference map).
     *
     * @param data
     *            the invocation data
     * @param instrumentedObject
     *            the object that contains the context
     * @param keepContext
     *            true if the context should be kept, false if it should be removed
     * @return true, if successful
     */
    protected boolean processContext(InvocationData data, Object instrumentedObject, boolean keepContext) {
        Field field = null;
        if (!useReferenceMap.get()) {
            field = getContextField(instrumentedObject);
        }
        if (field == null) { // no field for the context
            return processReferenceMapContext(data, instrumentedObject, keepContext);
        } else {
            return processInjectedFieldContext(field, data, instrumentedObject, keepContext);
        }

    }

    /**
     * Gets the context, injected field or reference map.
     *
     * @param instrumentedObject
     *            the instrumented object
     * @return the context
     */
    private AsyncTransactionContext getContext(Object instrumentedObject) {
        Field field = null;
        if (!useReferenceMap.get()) {
            field = getContextField(instrumentedObject);
        }
        if (field == null) { // no field for the context
            return getReferenceMapContext(instrumentedObject);
        } else {
            return getInjectedFieldContext(field, instrumentedObject);
        }
    }

    /**
     * Gets the injected field context.
     *
     * @param field
     *            the field
     * @param instrumentedObject
     *            the instrumented object
     * @return the injected field context
     */
    private AsyncTransactionContext getInjectedFieldContext(Field field, Object instrumentedObject) {
        AtomicReference<AsyncTransactionContext> contextHolder = null;
        try {
            Object obj = field.get(instrumentedObject);
            if (obj instanceof AtomicReference) {
                contextHolder = (AtomicReference<AsyncTransactionContext>) obj;
            }
        } catch (IllegalArgumentException e) {
            feedback.debug(module, "Couldn't read injected field " + injectedFieldName, e);
            if (!alwaysLookupField.get() && (field.getDeclaringClass() != instrumentedObject.getClass())) {
                feedback.info(module,
                        "Multiple context object classes used by same instrumentation point: "
                                + instrumentedObject.getClass() + " and " + field.getDeclaringClass());
                alwaysLookupField.set(true);
                return getContext(instrumentedObject);
            }
            return null;
        } catch (IllegalAccessException e) {
            feedback.debug(module, "Couldn't access injected field " + injectedFieldName, e);
            if (!useReferenceMap.getAndSet(true)) { // reference map is not in use
                feedback.info(module,
                        "Couldn't access injected field of " + instrumentedObject.getClass()
                                + ", switching to reference map.");
                return getContext(instrumentedObject);
            }
            return null;
        }
        if (contextHolder == null) {
            return null;
        }
        return contextHolder.get();
    }

    /**
     * Gets the reference map context.
     *
     * @param instrumentedObject
     *            the instrumented object
     * @return the reference map context
     */
    private AsyncTransactionContext getReferenceMapContext(Object instrumentedObject) {
        return getTxContextMap().getWeak(instrumentedObject);
    }

    /**
     * Update context info for the backend call.
     *
     * @param data
     *            the invocation data
     * @param instrumentedObject
     *            the object that contains the context
     * @return true, if successful
     */
    protected boolean updateContextForBackend(InvocationData data, Object instrumentedObject) {
        // When no context exists yet, a full one is inserted. createContext already takes the
        // backend info from the transaction cache. The result is true in both cases.
        AsyncTransactionContext atc = getContext(instrumentedObject);
        if (atc != null) {
            AsyncComponentInvocation aaci = this.asyncStack.getAsyncBackendInfoFromTransactionCache(data);
            atc.setBackendInfo(aaci);
        } else {
            insertContext(data, instrumentedObject);
        }
        return true;
    }

    /**
     * Update the context for the frontend (same image callback but not within the same thread).
     *
     * @param data
     *            the invocation data
     * @param instrumentedObject
     *            the object that contains the context
     * @return true, if successful
     */
    protected boolean updateContextForFrontend(InvocationData data, Object instrumentedObject) {
        // Same as the backend update, but for the frontend info.
        AsyncTransactionContext atc = getContext(instrumentedObject);
        if (atc != null) {
            AsyncComponentInvocation aci = this.asyncStack.getAsyncFrontendInfoFromTransactionCache(data);
            atc.setFrontendInfo(aci);
        } else {
            insertContext(data, instrumentedObject);
        }
        return true;
    }
}
