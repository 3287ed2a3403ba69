package com.dorratra.introscope.agent.async;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.async.AsyncTransactionContext.AsyncComponentInvocation;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.transactiontrace.ThreadCorrelationId;
import com.dorratra.util.adt.ConcurrentMapFactory;
import com.dorratra.util.adt.ConcurrentWeakIdentityHighPerformanceLRUHashMap;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.heartbeat.IntervalHeartbeat;
import com.dorratra.util.properties.AttributeListing;

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/**
 * This class uses a field injected into a class being traced to correlate between the enter and exit of
 * that method, passing information about the transaction to be correlated.
 */

public class InjectedFieldCorrelationHelper {
    /**
     * Every lookup calls getDeclaredField with this exact name, so it must match the field
     * injected into traced classes.
     */
    public static final String injectedFieldName = "__Wily_txnContext";
    static final String ASYN_THREAD_CORRELATION = "asyn.thread.correlation";
    static final String ASYN_THREAD_CORRELATION_INSERTED = "asyn.thread.correlation.inserted";

    protected IModuleFeedbackChannel feedback;

    protected static Module module = new Module("InjectedFieldCorrelationHelper");

    protected static final Object nullObject = new Object();

    // Name of the correlation map
    private static final String kContextReferenceMapName = "AsyncThreadContextReferenceMap";

    // Async stack for asynchronous correlation
    private final AsyncVirtualStack asyncStack;

    // In case we fail to use the injected field correlation, we switch permanently to the
    // standard reference map. This is to avoid the cost of checks every time and also lessen
    // exception overhead
    private AtomicBoolean useReferenceMap = new AtomicBoolean(false);

    // In case we discover that the same instrumentation point is used with multiple objects,
    // we have to always perform the field lookup.
    private AtomicBoolean alwaysLookupField = new AtomicBoolean(false);

    // Store the field for faster access
    private Field contextField = null;

    // Keep a pointer to the agent to initialize maps
    private static volatile IAgent theAgent = null;

    private static class MapHolder {
        /**
         * Initialization-on-demand holder: the map is built on the first call to getTxContextMap,
         * not when this class loads. createMap reads theAgent, so a constructor must have stored
         * an agent before any reference-map lookup runs.
         */
        static final ConcurrentWeakIdentityHighPerformanceLRUHashMap<Object, AsyncTransactionContext> map = createMap();

        private static ConcurrentWeakIdentityHighPerformanceLRUHashMap<Object, AsyncTransactionContext> createMap() {
            IAgent agent = theAgent;
            ConcurrentMapFactory factory = (ConcurrentMapFactory) agent.IAgent_getConcurrentMapFactory();
            // The map is keyed weakly by object identity and is capped. A traced object that is
            // garbage collected does not keep its context alive, and equals/hashCode overrides of
            // traced classes play no part.
            ConcurrentMapFactory.ConcurrentMapPolicy p = new ConcurrentMapFactory.ConcurrentMapPolicy(
                    kContextReferenceMapName,
                    ConcurrentMapFactory.ConcurrentMapType.CappedWeakIdentity, true,
                    ConcurrentMapFactory.ThreadLocalOption.NoThreadLocal,16, 1000, 0,
                            0.75F, 1000,0 );
            IntervalHeartbeat beat = agent.IAgent_getCommonHeartbeat();
            factory.addMapPolicy(kContextReferenceMapName, p, agent.IAgent_getModuleFeedback(), beat);
            return factory.getConcurrentCappedWeakIdentityHashMap(kContextReferenceMapName);

        }
    }

    public InjectedFieldCorrelationHelper(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject) {

        feedback = agent.IAgent_getModuleFeedback();

        // Register the agent globally
        IAgent localAgent = theAgent;
        // Double-checked registration: only the first non-null agent is stored globally. Later
        // helpers created with another agent leave theAgent unchanged.
        if (localAgent == null) {
            synchronized(InjectedFieldCorrelationHelper.class) {
                if (theAgent == null && agent != null) {
                    localAgent = agent;
                    theAgent = agent;
                }
            }
        }

        // With no sample object, the field is resolved lazily on the first insert or process call
        // instead.
        if (sampleTracedObject != null) {
            // Initialize the field to be used in the traced class
            contextField = initializeContextField(sampleTracedObject);
        }

        asyncStack = AsyncVirtualStack.getInstance(agent);
    }

    /**
     * Get the singleton map
     * @return txn context map
     */
    private static ConcurrentWeakIdentityHighPerformanceLRUHashMap<Object, AsyncTransactionContext> getTxContextMap() {
        return MapHolder.map;
    }

    /**
     * Navigate the superclass
     * @param clazz
     * @return the context field for use in the traced class
     */
    private Field getContextField(Class<?> clazz) {
        // Walks up the superclass chain until some class declares the field. It returns null when
        // no class does, since Object's superclass is null, and also on a SecurityException,
        // without trying further superclasses.
        try {
            return clazz.getDeclaredField(injectedFieldName);
       } catch (SecurityException e) {
            feedback.debug(module, "Couldn't access injected field " + injectedFieldName, e);
        } catch (NoSuchFieldException e) {
            Class<?> superClass = clazz.getSuperclass();
            if (superClass != null)  {
                return getContextField(superClass);
            }
        }
        return null;
    }

    /**
     * Initialize the field
     * @param object the first sampled object
     * @return the field, or null if create fails
     */
    private Field initializeContextField(Object object) {
        if (object == null) {
            return null;
        }
        // Any failure here sets useReferenceMap for good, so every later call on this helper goes
        // straight to the reference map. getAndSet makes only the first thread that switches write
        // the detailed message.
        Field field = getContextField(object.getClass());
        if (field != null) {
            try {
                field.setAccessible(true);
            } catch (Exception e) {
                feedback.debug(module, "Could not make injected field accessible.");
                if (!useReferenceMap.getAndSet(true)) {
                    feedback.debug(module, "Injected field " + injectedFieldName + " cannot be made accessible " +
                            object.getClass().getCanonicalName() + ", using reference map correlation.", e);
                }

                return null;
            }
        } else {
            feedback.debug(module, "Could not find injected field " + injectedFieldName);
            if (!useReferenceMap.getAndSet(true)) {
                feedback.debug(module, "Injected field " + injectedFieldName + " is not found for " +
                        object.getClass().getCanonicalName() + ", using reference map correlation.");
            }
        }
        return field;
    }

    /**
     * Create a new context
     * @param data invocation data
     * @param invocationObject the traced object
     * @return newly constructed context
     */
    protected AsyncTransactionContext createContext(InvocationData data, Object invocationObject) {

        // Check for any sync frontend or backend and store them - we will update them later
        AsyncComponentInvocation frontendInfo = AsyncVirtualStack.getAsyncFrontendInfoFromTransactionCache(data);
        AsyncComponentInvocation backendInfo = asyncStack.getAsyncBackendInfoFromTransactionCache(data);

        // No frontend found, create a sync frontend info
        if (frontendInfo == null) {
            // A context always carries frontend info. When the transaction cache has none, a sync
            // frontend is created from this invocation.
            frontendInfo = asyncStack.createSyncFrontendInfo(data);
        }

        // Captures this thread's outgoing correlation data at insert time, so the exit side can
        // restore it on another thread.
        AsyncTransactionContext context = new AsyncTransactionContext(data.getWallClockStartTime(),
                new ThreadCorrelationId().getOutgoingNonSerializedCrossProcessData(), frontendInfo, backendInfo);

        if (feedback.isDebugEnabled(module)) {
            feedback.debug(module, "In thread " + Thread.currentThread().getName() + " created context in method " +
                    invocationObject.getClass().getName() + "." + data.getProbeInformation().getProbeIdentification().getProbeMethodName() + "() " +
                    context.getCorrelationData().getCorrelationID() + " -> " + System.identityHashCode(invocationObject));
        }
        return context;
    }

    /**
     * Process the context for invocation data
     * @param data invocation data
     * @param invocationObject the traced object - for logging
     * @param context existing transaction context
     * @param overrideThreadCorrelationId true to override thread correlation id with data from context, false otherwise
     * @return true if the exit event should be processed, false otherwise
     */
    protected boolean processContext(InvocationData data, Object invocationObject, AsyncTransactionContext context, boolean overrideThreadCorrelationId) {

        if (feedback.isDebugEnabled(module)) {
            feedback.debug(module, "In thread " + Thread.currentThread().getName() + " found context in method " +
                    invocationObject.getClass().getName() + "." + data.getProbeInformation().getProbeIdentification().getProbeMethodName() + "() " +
                    context.getCorrelationData().getCorrelationID() + " <- " + System.identityHashCode(invocationObject));
        }

        // Skip the context when its frontend is no longer alive, unless fragments after the frontend are reported
        AsyncComponentInvocation frontendInfo = context.getFrontendInfo();
        // A null isFrontendAlive counts as not alive. The context is then dropped unless fragments
        // after the frontend are reported.
        if (frontendInfo != null && (frontendInfo.isFrontendAlive == null || !frontendInfo.isFrontendAlive.get()) && !AsyncVirtualStack.reportFragmentsAfterFrontend()) {
            if (feedback.isDebugEnabled(module)) {
                feedback.debug(module, "In thread " + Thread.currentThread().getName() + " skipping context after completed frontend, corId: " +
                    context.getCorrelationData().getCorrelationID());
            }
            return false;
        }

        // The instance is not stored. The call is made with the context's correlation data before
        // the frontend and backend info are put back into the transaction cache.
        new ThreadCorrelationId(context.getCorrelationData(), overrideThreadCorrelationId);
        // Restore the frontend and backend info into the transaction cache
        if (frontendInfo != null) {
            asyncStack.putAsyncFrontendInfoToTransactionCache(data, frontendInfo);
        }
        AsyncComponentInvocation backendInfo = context.getBackendInfo();
        if (backendInfo != null) {
            asyncStack.putAsyncBackendInfoToTransactionCache(data, backendInfo);
        }

        return true;
    }

    /**
     * Returns the cached context field, or looks it up for the class of the given object
     * when it is not cached yet or must always be looked up.
     */
    private Field getContextField(Object contextObject) {
        // Once alwaysLookupField is set, the cached field is ignored and the field is resolved
        // from each object's own class. contextField is not volatile, so threads that race may
        // each do the first lookup.
        Field field = contextField;
        if (alwaysLookupField.get()) {
            field = initializeContextField(contextObject);
        } else if (contextField == null) {
            // Need to check the field
            contextField = initializeContextField(contextObject);
            field = contextField;
        }
        return field;
    }

    private boolean processReferenceMapContext(InvocationData data, Object invocationObject, boolean keepContext, boolean overrideThreadCorrelationId) {
        AsyncTransactionContext context;
        // With keepContext the entry stays for later exits. Otherwise it is removed, so only one
        // exit consumes it.
        if (keepContext) {
            context = getTxContextMap().getWeak(invocationObject);
        } else {
            context = getTxContextMap().removeWeak(invocationObject);
        }
        if (context != null) {
            return processContext(data, invocationObject, context, overrideThreadCorrelationId);
        }
        return false;
    }

    private boolean insertReferenceMapContext(InvocationData data, Object invocationObject) {
        // Create the correlation data
        AsyncTransactionContext context = createContext(data, invocationObject);
        getTxContextMap().putWeak(invocationObject, context);
        return true;
    }

    private boolean processInjectedFieldContext(Field field, InvocationData data, Object contextObject, boolean keepContext, boolean overrideThreadCorrelationId) {
        AtomicReference<AsyncTransactionContext> holder = null;
        try {
            Object holderObject = field.get(contextObject);
            if (holderObject instanceof AtomicReference) {
                holder = (AtomicReference<AsyncTransactionContext>)holderObject;
            }
        } catch (IllegalArgumentException e) {
            // Field.get throws IllegalArgumentException when the object is not an instance of the
            // field's declaring class, meaning one probe sees several classes. The flag is set
            // before the single retry, so the retry resolves the field per class and cannot
            // recurse again.
            if (!alwaysLookupField.get() && field.getDeclaringClass() != contextObject.getClass()) {
                feedback.info(module,"Multiple context object classes used by same instrumentation point: " +
                        contextObject.getClass() + " and " + field.getDeclaringClass());
                alwaysLookupField.set(true);
                return processContext(data, contextObject, keepContext, overrideThreadCorrelationId);
            } else {
                return false;
            }
        } catch (IllegalAccessException e) {
            feedback.debug(module, "Couldn't access injected field " + injectedFieldName, e);
            // getAndSet lets only the first thread that hits the access failure retry through the
            // reference map. Threads that lose the race return false for this event.
            if (!useReferenceMap.getAndSet(true)) {
                feedback.info(module,"Couldn't access injected field of " + contextObject.getClass() + ", switching to reference map.");

                return processContext(data, contextObject, keepContext, overrideThreadCorrelationId);
            }
            return false;
        }
        if (holder == null) {
            // Field not initialized, this means the entry event hasn't been processed
            return false;
        }

        AsyncTransactionContext context = holder.get();
        if (context == null) {
            return false;
        }

        boolean result = processContext(data, contextObject, context, overrideThreadCorrelationId);
        // When keepContext is false the holder is cleared after use, so a second exit on the same
        // object finds no context.
        if (!keepContext) {
            // Do not clear the field in case we keep the context
            holder.set(null);
        }

        return result;
    }

    private boolean insertInjectedFieldContext(Field field, InvocationData data, Object contextObject) {
        AtomicReference<AsyncTransactionContext> holder = null;
        try {
            Object context = field.get(contextObject);
            if (context instanceof AtomicReference) {
                holder = (AtomicReference<AsyncTransactionContext>)context;
            }
        } catch (IllegalArgumentException e) {
            // The same mismatch handling as on the process side, with one retry through
            // insertContext after per-class lookup is switched on.
            if (!alwaysLookupField.get() && field.getDeclaringClass() != contextObject.getClass()) {
                feedback.info(module,"Multiple context object classes used by same instrumentation point: " +
                        contextObject.getClass() + " and " + field.getDeclaringClass());
                alwaysLookupField.set(true);
                return insertContext(data, contextObject);
            } else {
                return false;
            }
        } catch (IllegalAccessException e) {
            feedback.debug(module, "Couldn't access injected field " + injectedFieldName, e);
            if (!useReferenceMap.getAndSet(true)) {
                feedback.info(module,"Couldn't access injected field of " + contextObject.getClass() + ", switching to reference map.");
                return insertContext(data, contextObject);
            }
            return false;
        }

        // The holder is created lazily on the first insert for this object. Later inserts reuse
        // it, so the field is written only once per object when there is no race.
        if (holder == null) {
            // Field not initialized
            holder = new AtomicReference<AsyncTransactionContext>();
            try {
                // The same failures are possible on write as on read, and they are handled the
                // same way.
                field.set(contextObject, holder);
            } catch (IllegalArgumentException e) {
                feedback.debug(module, "Couldn't set injected field " + injectedFieldName, e);
                if (!alwaysLookupField.get() && field.getDeclaringClass() != contextObject.getClass()) {
                    feedback.debug(module,"Multiple context object classes used by same instrumentation point: " +
                            contextObject.getClass() + " and " + field.getDeclaringClass());
                    alwaysLookupField.set(true);
                    return insertContext(data, contextObject);
                } else {
                    return false;
                }
            } catch (IllegalAccessException e) {
                feedback.debug(module, "Couldn't access injected field " + injectedFieldName, e);
                if (!useReferenceMap.getAndSet(true)) {
                    feedback.debug(module,"Couldn't access injected field of " + contextObject.getClass() + ", switching to reference map.");

                    // Switch to using the reference map for all classes from now on
                    return insertContext(data, contextObject);
                }
                return false;
            }

            if (feedback.isDebugEnabled(module)) {
                feedback.debug(module, "In thread " + Thread.currentThread().getName() + " set the context holder in the field for class " + contextObject.getClass().getName());
            }
        }

        AsyncTransactionContext context = holder.get();

        if (context == null) {
            // Create the correlation data
            context = createContext(data, contextObject);
            // compareAndSet keeps a context that another thread stored first. An existing context
            // is never replaced, and insertion still reports true.
            if (!holder.compareAndSet(null, context)) {
                context = holder.get();
            }
        }

        return true;
    }

    /**
     * Insert an asynchronous transaction context for this invocation
     * @param data invocation data
     * @param contextObject the traced object
     * @return true if context insertion succeeded, false otherwise
     */
    protected boolean insertContext(InvocationData data, Object contextObject) {
        Field field = null;
        // useReferenceMap is checked first, so once it is set no reflection is attempted. A null
        // field also falls back to the reference map.
        if (!useReferenceMap.get()) {
            field = getContextField(contextObject);
        }
        if (field == null) {
            return insertReferenceMapContext(data, contextObject);
        } else {
            return insertInjectedFieldContext(field, data, contextObject);
        }

    }

    /**
     * Process an asynchronous transaction context for this invocation
     * @param data invocation data
     * @param contextObject the traced object
     * @param overrideThreadCorrelationId true to override thread correlation id with data from context, false otherwise
     * @return true if processing succeeded, false otherwise
     */
    protected boolean processContext(InvocationData data, Object contextObject, boolean keepContext, boolean overrideThreadCorrelationId) {
        Field field = null;
        // Uses the same routing as insertContext, so exit events read from the store the entry
        // event wrote to.
        if (!useReferenceMap.get()) {
            field = getContextField(contextObject);
        }
        if (field == null) {
            return processReferenceMapContext(data, contextObject, keepContext, overrideThreadCorrelationId);
        } else {
                return processInjectedFieldContext(field, data, contextObject, keepContext, overrideThreadCorrelationId);
        }
    }

    private AsyncTransactionContext getContext(Object contextObject) {
        Field field = null;
        if (!useReferenceMap.get()) {
            field = getContextField(contextObject);
        }
        if (field == null) {
            return getReferenceMapContext(contextObject);
        } else {
                return getInjectedFieldContext(field, contextObject);
        }
    }

    /**
     * Read-only counterpart of processInjectedFieldContext. It never clears the holder and never
     * restores thread state.
     */
    private AsyncTransactionContext getInjectedFieldContext(Field field, Object contextObject) {
        AtomicReference<AsyncTransactionContext> holder = null;
        try {
            Object holderObject = field.get(contextObject);
            if (holderObject instanceof AtomicReference) {
                holder = (AtomicReference<AsyncTransactionContext>)holderObject;
            }
        } catch (IllegalArgumentException e) {
            feedback.debug(module, "Couldn't read injected field " + injectedFieldName, e);
            if (!alwaysLookupField.get() && field.getDeclaringClass() != contextObject.getClass()) {
                feedback.info(module,"Multiple context object classes used by same instrumentation point: " +
                        contextObject.getClass() + " and " + field.getDeclaringClass());
                alwaysLookupField.set(true);
                return getContext(contextObject);
            } else {
                return null;
            }
        } catch (IllegalAccessException e) {
            feedback.debug(module, "Couldn't access injected field " + injectedFieldName, e);
            if (!useReferenceMap.getAndSet(true)) {
                feedback.info(module,"Couldn't access injected field of " + contextObject.getClass() + ", switching to reference map.");
                return getContext(contextObject);
            }
            return null;
        }
        // A missing holder means no entry event was recorded for this object, and null is
        // returned.
        if (holder == null) {
            // Field not initialized, this means the entry event hasn't been processed
            return null;
        }
        return holder.get();
    }

    private AsyncTransactionContext getReferenceMapContext(Object contextObject) {
        return getTxContextMap().getWeak(contextObject);
    }
    /**
     * Update an asynchronous transaction context for this backend invocation
     * @param data invocation data
     * @return true if the exit event should be processed, false otherwise
     */
    protected boolean updateContextForBackend(InvocationData data, Object contextObject) {
        // An existing context has its backend info replaced with whatever the transaction cache
        // holds now, which may be null. With no context yet, a new one is inserted instead. The
        // result is true either way.
        AsyncTransactionContext context = getContext(contextObject);
        if (context != null)  {
            // See if there is backend info from the backend component
            AsyncComponentInvocation backendInfo =  asyncStack.getAsyncBackendInfoFromTransactionCache(data);
            context.setBackendInfo(backendInfo);
        } else {
            // No context yet, create one
            insertContext(data, contextObject);
        }
        return true;
    }

    /**
     * Update an asynchronous transaction context for this frontend invocation
     * @param data invocation data
     * @return true if the exit event should be processed, false otherwise
     */
    protected boolean updateContextForFrontend(InvocationData data, Object contextObject) {
        // Mirrors updateContextForBackend for the frontend side. The frontend info is overwritten
        // with the cached value, which may be null.
        AsyncTransactionContext context = getContext(contextObject);
        if (context != null)  {
            AsyncComponentInvocation frontendInfo =  AsyncVirtualStack.getAsyncFrontendInfoFromTransactionCache(data);
            context.setFrontendInfo(frontendInfo);
        } else {
            // No context yet, create one
            insertContext(data, contextObject);
        }
        return true;
    }
}
