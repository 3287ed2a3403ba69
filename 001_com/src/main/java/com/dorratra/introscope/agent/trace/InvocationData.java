/*
 * Records one traced method invocation: its probe, target object, parameter and return values,
 * thrown exception and timings, plus one tracer per tracer factory of the probe.
 * IMethodTracer_startTrace allocates and starts the tracers in factory order, and
 * IMethodTracer_finishTrace finishes them in reverse order, releases them and then runs the
 * end-of-trace callback. A per-thread InvocationDataThreadLocal, taken from the transaction cache
 * when the object is built, holds a reentrant flag and the instance and method-name sets used to
 * decide which tracers run. Transaction-element state is delegated to a
 * TransactionElementSupportClass or to a shared emergency stub held in fTes. Boundary, cache and
 * status calls are forwarded to the current cache of a provider obtained from a static,
 * replaceable factory.
 */
package com.dorratra.introscope.agent.trace;

import static com.dorratra.wilyassert.Assertion.wilyAssert;
import static com.dorratra.wilyassert.Assertion.wilyFail;

import com.dorratra.agent.main.IIntelligentInstrumentationTracerHelper;
import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.blame.ComponentTracer;
import com.dorratra.introscope.agent.blame.IBlameStack;
import com.dorratra.introscope.agent.blame.IComponentParameterCallback;
import com.dorratra.introscope.agent.blame.IStackType;
import com.dorratra.introscope.agent.correlation.CrossProcessCorrelationAdmin;
import com.dorratra.introscope.agent.stat.IIntegerFluctuatingCounterDataAccumulator;
import com.dorratra.introscope.agent.sustainability.ISustainabilityServiceTrace;
import com.dorratra.introscope.agent.trace.automatic.AutoTracingCollectStatus;
import com.dorratra.introscope.agent.trace.cas.IStallPoint;
import com.dorratra.introscope.agent.trace.cas.ITransactionCacheProvider;
import com.dorratra.introscope.agent.trace.cas.ITransactionCacheProviderFactory;
import com.dorratra.introscope.agent.trace.cas.ITransactionElement;
import com.dorratra.introscope.agent.trace.cas.ITransactionInstance;
import com.dorratra.introscope.agent.trace.parameter.Parameter;
import com.dorratra.introscope.agent.trace.parameter.ParameterAllocator;
import com.dorratra.introscope.agent.trace.servlet.IHttpRequestHelper;
import com.dorratra.introscope.agent.trace.servlet.LoaderContext;
import com.dorratra.introscope.agent.transactiontrace.CrossCorrelationStringParameterProvider;
import com.dorratra.introscope.agent.transactiontrace.SharedCrossProcessData;
import com.dorratra.introscope.agent.transactiontrace.TransactionCollectStatus;
import com.dorratra.introscope.agent.transformer.dynamic.OverheadAdministrator;
import com.dorratra.introscope.agent.transformer.dynamic.OverheadMode;
import com.dorratra.util.adt.IdentityHashSet;
import com.dorratra.util.adt.LazyMap;
import com.dorratra.util.adt.TwoObjectIdentityHashSet;
import com.dorratra.util.classfile.IMethodSignature;
import com.dorratra.util.clock.MasterClock;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.text.IStringLocalizer;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

public final class InvocationData implements IComponentParameterCallback,
        IParameterizedMethodTracer, IStackElement, IExternalTracer
{
    /**
     * Initial capacity of fDataStorage when the invocation was flagged as containing a frontend
     * tracer before the first put.
     */
    private static final int kBigParameterMap = 16;
    /**
     * Initial capacity of fDataStorage otherwise, and of the parameter callback list.
     */
    private static final int kSmallParameterMap = 2;


    /**
     * Shared by all instances; each start that gets past the reentrancy guard takes the next
     * value, so the first id handed out is 1.
     */
    private static final AtomicInteger invocationIdCount = new AtomicInteger();
    /**
     * Set when startTrace returned at once in ABSOLUTE_LOW overhead mode, so finishTrace can skip
     * as well.
     */
    private boolean fStartTraceSkipped = false;
    
    /**
     * Default end-of-trace action: only removes this invocation's keys from the thread's
     * reentrancy sets.
     */
    public static final class ExecuteOnEndTrace implements ICallbackOnEndTrace{
		public final void executeOnEndTransaction(InvocationData data, InvocationDataThreadLocal dataInfo) {
			data.cleanupReentrancyTracking(dataInfo);
		}

		public void executeOnFinally(InvocationData data, InvocationDataThreadLocal dataInfo) {
		}
    	
    }
    
    /**
     * End-of-trace action installed by markStartTransaction; after the reentrancy cleanup it
     * clears the attached cross-process data, or invalidates the admin's cache when none was
     * attached.
     */
    public static final class ExecuteOnEndTransactionTrace implements ICallbackOnEndTrace{
		public final void executeOnEndTransaction(InvocationData data, InvocationDataThreadLocal dataInfo) {
			data.cleanupReentrancyTracking(dataInfo);
			SharedCrossProcessData cache = data.getSharedCrossProcessData();
			if (cache != null) {
				cache.clear();
			} else {
				CrossProcessCorrelationAdmin.invalidateCrossProcessDataCache();
			}
		}

		public void executeOnFinally(InvocationData data, InvocationDataThreadLocal dataInfo) {
		}
    	
    }
    /**
     * Runs once per finishTrace that gets past the reentrancy guard; markStartTransaction swaps it
     * for the transaction variant.
     */
    private ICallbackOnEndTrace actualCallbackOnEndTrace = kCallbackOnEndTrace;
    private static final ICallbackOnEndTrace kCallbackOnEndTrace = new ExecuteOnEndTrace();
    private static final ICallbackOnEndTrace kCallbackOnEndTransaction = new ExecuteOnEndTransactionTrace();
    private static final ITransactionCacheProviderFactory kDefaultFactory = new TransactionCacheProviderFactory();
    /**
     * Volatile so setCacheHelper on one thread is seen by constructors and startTrace calls on
     * others.
     */
    private static volatile ITransactionCacheProviderFactory fFactory = kDefaultFactory;

    private final ProbeInformation fProbeInformation;
    private Object fInvocationObject;
    private Parameter[] fInvocationParameterList;
    private Parameter fInvocationReturnValue;
    private Throwable fInvocationThrownException;
    /**
     * -1 means not yet stored; storeWallClockStartTime fills it only once.
     */
    private long fWallClockStartTime;
    /**
     * -1 until the first getWallClockFinishTime call, which then fixes the value.
     */
    private volatile long fWallClockFinishTime;
    private long fWallClockElapsedTime;
    /**
     * Created on first use of any nanosecond or CPU accessor, with every field set to -1.
     */
    private SpecialTimes st;
	/**
	 * Holds the first counter offered to storeConcurrentInovocationCounter; later offers are
	 * refused.
	 */
	private IIntegerFluctuatingCounterDataAccumulator fCounter;
	/**
	 * Indexed by tracer position, sized to fTracers when first written.
	 */
	private IIntegerFluctuatingCounterDataAccumulator[] fCounters;
	private String[] fComponentNames;
    /**
     * Created on the first put; also holds the set of socket cursors under fAppMapSocketKey.
     */
    private Map<String, Object> fDataStorage;
    private Object fSyncStorage;
	private String fComponentName;
	private String fOrigComponentName;
	private Object fPartialSocketFormattedName;
	private boolean fIsSocketRequired;
	private boolean fHasSocketResource;
	/**
	 * Per-tracer state codes, read back through getAppMapTransactionalStateAt.
	 */
	private int[] fAppMapTransactionalState;

    /**
     * Registered callbacks, run in registration order when parameters are collected.
     */
    private List<IInvocationDataParameterCallback> fParameterCallback;
    public IPostfinishTraceCallback getPostfinishTraceCallback() {
		return postfinishTraceCallback;
	}

	public void setPostfinishTraceCallback(IPostfinishTraceCallback postfinishTraceCallback) {
		this.postfinishTraceCallback = postfinishTraceCallback;
	}

    
    /**
     * Nanosecond and CPU timings kept apart so invocations that never use them skip this
     * allocation.
     */
    static class SpecialTimes
    {
    	long fWallClockStartTimeNanos;
    	long fWallClockFinishTimeNanos;
	    long fCPUStartTime;
	    long fCPUFinishTime;
	    long fCPUStartTimeNanos;
	    long fCPUFinishTimeNanos;
    }
    /**
     * Filled by the first getStack call and reused afterwards.
     */
    private IBlameStack fStack = null;
    /**
     * -1 until setSamplingTracer records the first tracer index.
     */
    private int fSamplingTracer = -1 ;

    /**
     * True when the probed method is a constructor; reentrancy keys then use the class name
     * instead of the object.
     */
    private boolean fIsCtorMethodTraced;
    /**
     * When set, supplies start and finish times instead of MasterClock.
     */
    IWallClockDelegate fWallClockDelegate;
	boolean fStartedTransaction = false;
	private IMethodTracer fIntelligentInstrumentationTracer = null;
	private IIntelligentInstrumentationTracerHelper fIntelligentInstrumentationService;

	private int fInvocationId = -1;
	/**
	 * Per-thread flags and sets shared by every invocation on the thread that reads the same
	 * cache; reentrant is true only while a start or finish is running its tracers.
	 */
	public static class InvocationDataThreadLocal {
		boolean reentrant;
		IdentityHashSet instanceSet;
		TwoObjectIdentityHashSet methodSet;			
		Object fHighPerformanceIntelligenceStackElementVirtualStack;
		boolean reentrancyOverwrite;
	}
	
	/**
	 * The service is asked for an intelligent tracer in the finally block of startTrace.
	 */
	public void setIntelligentInstrumentationService(IIntelligentInstrumentationTracerHelper intelligentInstrumentation,
													int probeHashCode)
	{
		fIntelligentInstrumentationService = intelligentInstrumentation;
	}

	/**
	 * Reads through the provider's current cache on each call rather than the fThreadLocal
	 * captured at construction.
	 */
	public Object getHighPerformanceIntelligenceStackElementVirtualStack() {
		return fCacheProvider.getCurrentCache().getInvocationDataThreadLocal().fHighPerformanceIntelligenceStackElementVirtualStack;
	}

	public void setHighPerformanceIntelligenceStackElementVirtualStack(
			Object highPerformanceIntelligenceStackElementVirtualStack) {
		fCacheProvider.getCurrentCache().getInvocationDataThreadLocal().fHighPerformanceIntelligenceStackElementVirtualStack = highPerformanceIntelligenceStackElementVirtualStack;
	}
    /**
     * -1 until a start gets past the reentrancy guard.
     */
    public int getInvocationId() {
    	return fInvocationId;
    }
    
    private boolean shouldReportAllocatedBytes;
    private boolean shouldDecorateCPUTiming;
    private boolean fShouldTrackInstance;
	private boolean fShouldTrackMethodName;
    private boolean fShouldSkipIntelligentTrace;
    /**
     * Parallel to the probe's tracer factories; null until the first start and null in slots whose
     * factory did not run.
     */
    private ITracer[] fTracers;
	/**
	 * Upper bound in characters applied by limitSize.
	 */
	public static final int kMaximumAllowableMessageSize = 4096;
	/**
	 * Status codes returned by getTransactionStatus and getAppMapTransactionalStateAt: tracer
	 * began a transaction, began blame only, or neither.
	 */
	public static final int kStartedTransaction = 2;
	public static final int kStartedBlame = 1;
	public static final int kNone = 0;
	private ISustainabilityServiceTrace sustainabilityTrace;
	/**
	 * Set at most once, and only before a transaction started, by setParent.
	 */
	private volatile IStackElement fParent;
	/**
	 * Replaced with the factory's provider at the start of each startTrace.
	 */
	private ITransactionCacheProvider fCacheProvider;
	private volatile boolean fIsStalled;
	private volatile boolean fFinished;
	private volatile boolean fNotTop;
	/**
	 * fDataStorage key for the socket cursor set.
	 */
	private static final String fAppMapSocketKey = "appMapSocketKey";
	private boolean fHasSockets;
	/**
	 * Makes getAppMapSocketCursorsForMetricUpdate hand out the cursors only once.
	 */
	private boolean fHasUpdatedSocketMetrics;
	private IPostfinishTraceCallback postfinishTraceCallback;

	/**
	 * Read only when fDataStorage is first created, to pick its capacity.
	 */
	private volatile boolean fContainsFrontendTracer;



	/**
	 * The thread-local state is taken from the provider obtained here, so it belongs to the thread
	 * and cache current at construction. fTes stays null until initializeForTransactionElements
	 * runs in non-old mode or setEmergencyMode is called; many accessors below dereference it
	 * without a check.
	 */
	InvocationData(IAgent agent, ProbeInformation probeInformation, Object invocationObject, boolean canBeRecycled)
    {
        super();
        fProbeInformation = probeInformation;
        fInvocationObject = invocationObject;
		// The constructor flag matters only for the reentrancy key computation, so it is set only
		// when a reentrancy mode is needed.
		if (fProbeInformation.needsInstanceReentrancy() || fProbeInformation.needsMethodNameReentrancy()) {
			String methodName = fProbeInformation.getProbeIdentification().getProbeMethodName();
			fIsCtorMethodTraced = methodName.equals("<init>");
		}
		// -1 sentinels let the lazy time accessors tell "not yet taken" from a real timestamp.
		fWallClockStartTime = -1;
        fWallClockFinishTime = -1;
        fWallClockElapsedTime = -1;
		st = null;
		fParameterCallback = null;
        fComponentName = null;
        fSyncStorage = null;
        fShouldStub = false;
        fShouldRunSpecialTracer = false;
        fWallClockDelegate = null;
        // Must come before the thread-local lookup, which reads the current cache through this
        // provider.
        fCacheProvider = fFactory.getProvider();
        fThreadLocal = fCacheProvider.getCurrentCache().getInvocationDataThreadLocal(); 

		this.shouldReportAllocatedBytes = false;
		this.shouldDecorateCPUTiming = false;

    }

	/**
	 * Same setup as the other constructor, with a clock delegate that supplies start and finish
	 * times.
	 */
	InvocationData(IAgent agent, ProbeInformation probeInformation, Object invocationObject, boolean canBeRecycled, IWallClockDelegate clockDelegate)
	{
		super();
		fProbeInformation = probeInformation;
		fInvocationObject = invocationObject;
		if (fProbeInformation.needsInstanceReentrancy() || fProbeInformation.needsMethodNameReentrancy()) {
			String methodName = fProbeInformation.getProbeIdentification().getProbeMethodName();
			fIsCtorMethodTraced = methodName.equals("<init>");
		}
		fWallClockStartTime = -1;
        fWallClockFinishTime = -1;
        fWallClockElapsedTime = -1;
        st = null;
		fParameterCallback = null;
		fComponentName = null;
		fSyncStorage = null;
		fWallClockDelegate = clockDelegate;
        fCacheProvider = fFactory.getProvider();
		fThreadLocal = fCacheProvider.getCurrentCache().getInvocationDataThreadLocal(); 

	}

	private IAgent getAgent()
	{
		return fProbeInformation.getAgent();
	}

    private IStringLocalizer getStringLocalizer()
    {
        return getAgent().IAgent_getStringLocalizer();
    }

    private IModuleFeedbackChannel getModuleFeedback()
    {
        return getAgent().IAgent_getModuleFeedback();
    }

    public final ProbeInformation getProbeInformation()
    {
        return fProbeInformation;
    }

    /**
     * Probe class, method and descriptor are read through the probe identification and used in
     * error messages and parameter maps.
     */
    private final String getProbeClassName()
    {
        return getProbeInformation().getProbeIdentification().getProbeClassName();
    }

    private final String getRuntimeFullClassName()
    {
        return getProbeInformation().getProbeIdentification().getRuntimeFullClassName();
    }

    private final String getProbeMethodName()
    {
        return getProbeInformation().getProbeIdentification().getProbeMethodName();
    }

    private final String getProbeMethodDescriptor()
    {
        return getProbeInformation().getProbeIdentification().getProbeMethodDescriptor();
    }

    public final Object getInvocationObject()
    {
        return fInvocationObject;
    }

    /**
     * True once allocateSpaceForParameters has run with a non-null descriptor.
     */
    public final boolean hasInvocationParametersAvailable()
    {
        return fInvocationParameterList != null;
    }

    /**
     * Returns 0 when parameters were never allocated, so callers can loop safely.
     */
    public final int getInvocationParameterCount()
    {
        return fInvocationParameterList == null ? 0 : fInvocationParameterList.length;
    }

    /**
     * Requires allocated parameters and an index below getInvocationParameterCount, otherwise a
     * runtime exception is thrown.
     */
    public final Object getInvocationParameterAsObject(int index)
    {
        return fInvocationParameterList[index].toObject();
    }

    public final boolean hasMethodResultAvailable()
    {
        return fInvocationParameterList != null;
    }

    /**
     * Requires the return slot allocated by allocateSpaceForParameters.
     */
    public final Object getInvocationReturnValueAsObject()
    {
        return fInvocationReturnValue.toObject();
    }

    public final boolean hasInvocationThrownException()
    {
        return getInvocationThrownException() != null;
    }

    public final Throwable getInvocationThrownException()
    {
        return fInvocationThrownException;
    }

    /**
     * Formats the pattern with the captured parameters and never throws anything except
     * ThreadDeath.
     */
    public final String formatWithParameters(String original)
    {
        return safeFormat(original);
    }

    /**
     * MessageFormat receives the Parameter array as its arguments, so "{0}" is replaced by the
     * first Parameter's string form. With no parameters, no slots or a null pattern, the pattern
     * is returned unchanged.
     */
    private final String safeFormat(String original)
    {
        try
        {
            if (fInvocationParameterList != null
                    && fInvocationParameterList.length > 0
                    && original != null)
            {
                original = MessageFormat.format(original, fInvocationParameterList);
            }
        }
        catch (ThreadDeath td)
        {
            // ThreadDeath is rethrown so a stopped thread still terminates; every other failure is
            // only reported.
            throw td;
        }
        catch (Throwable t)
        {
            // On failure the error is reported with the probe's class, method and descriptor, and
            // the unformatted pattern is returned.
            getModuleFeedback().error(
                    getStringLocalizer().IStringLocalizer_getFormattedLocalizedString(
                            "Agent_Tracer_Factory_Formatting_Name_Error_Message",
                            original, getProbeClassName(), getProbeMethodName(),
                            getProbeMethodDescriptor() ));
            getModuleFeedback().verbose(t);
        }
        return original;
    }

    /**
     * The list is created on first use; registering the same callback twice makes it run twice.
     */
    public final void setParameterCallback(IInvocationDataParameterCallback parameterCallback)
    {
        if (fParameterCallback == null)
        {
            fParameterCallback = new ArrayList<IInvocationDataParameterCallback>(
                    kSmallParameterMap);
        }
        fParameterCallback.add(parameterCallback);
    }

    public final boolean isParameterCallbackInitialized()
    {
        return false;
    }

    /**
     * Fills the map with method, descriptor and runtime class, then an "Exception" entry, then
     * whatever each registered callback adds; callbacks run last and can overwrite these keys.
     */
    public final void IComponentParameterCallback_addParameters(Map parameters)
    {
        parameters.put("Method", getProbeMethodName());
        parameters.put("Method Descriptor", getProbeMethodDescriptor());
        parameters.put("Class", getRuntimeFullClassName());
        
        if (hasInvocationThrownException())
        {
        	try {
                Throwable thrown = getInvocationThrownException();
                // Class name and message joined with ": " (a null message prints as "null") and
                // cut to 4096 characters.
                parameters.put("Exception", limitSize(thrown.getClass().getName()+": "+thrown.getMessage()));
        	}
        	catch (Exception e) {
        		// A failure while reading the exception is logged at verbose level and does not
        		// stop the callbacks.
        		getAgent().IAgent_getModuleFeedback().verbose(getAgent().IAgent_getStringLocalizer().IStringLocalizer_getLocalizedString("Agent_Transaction_Trace_Error_Accessing_Parameters"));
        		getAgent().IAgent_getModuleFeedback().verbose(e);
        	}
        }
        
        if (fParameterCallback != null)
        {
            for (int i = 0; i < fParameterCallback.size(); i++)
            {
                IInvocationDataParameterCallback callback = fParameterCallback.get(i);
                callback.IInvocationDataParameterCallback_addParameters(this, parameters);
            }
        }
    }

    /**
     * Only the first call takes a time; later calls return the stored value. Example: first call
     * at 1000 ms stores 1000, and a call at 1300 ms still returns 1000.
     */
    public final long storeWallClockStartTime()
    {
        if (fWallClockStartTime < 0)
        {
        	if(fWallClockDelegate!=null)
        		fWallClockStartTime = fWallClockDelegate.getStartTime();
        	else
        		fWallClockStartTime = MasterClock.currentTimeMillis();
        }

        return fWallClockStartTime;
    }

    /**
     * Returns a fresh reading without storing it; with a delegate this is the delegate's start
     * time.
     */
    public final long getWallClockTime()
    {
		long wallClockTime;
		
		if(fWallClockDelegate!=null)
			wallClockTime = fWallClockDelegate.getStartTime();
		else
			wallClockTime = MasterClock.currentTimeMillis();

		return wallClockTime;
    }

    /**
     * Returns -1 when storeWallClockStartTime has not run.
     */
    public final long getWallClockStartTime()
    {
    	wilyAssert(false);
        return fWallClockStartTime;
    }

    /**
     * The first call fixes the finish time, from the delegate if present, otherwise from
     * MasterClock.
     */
    public final long getWallClockFinishTime()
    {
        if (fWallClockFinishTime < 0)
        {
            if(fWallClockDelegate!=null)
            	fWallClockFinishTime = fWallClockDelegate.getFinishTime();
            else
            	fWallClockFinishTime = MasterClock.currentTimeMillis();
        }

        return fWallClockFinishTime;
    }

    /**
     * Computed once from finish minus start and cached. Example: start 1000 and finish 1250 give
     * 250 on this and every later call.
     */
    public final long getWallClockElapsedTime()
    {
        if (fWallClockElapsedTime < 0)
        {
            fWallClockElapsedTime = getWallClockFinishTime() - getWallClockStartTime();
        }

        return fWallClockElapsedTime;
    }

    /**
     * The narrowing cast keeps only the low 32 bits of the millisecond count.
     */
    public final int getWallClockElapsedTimeAsInt()
    {
        return (int)getWallClockElapsedTime();
    }

    /**
     * Each CPU and nanosecond accessor creates the SpecialTimes holder on first use; a getter
     * called before its setter returns -1.
     */
    public final void setCPUStartTime(long startTime)
    {
		if (st == null) initializeForSpecialTimes();
    	wilyAssert(false);
        st.fCPUStartTime = startTime;
    }

    public final long getCPUStartTime()
    {
		if (st == null) initializeForSpecialTimes();
        return st.fCPUStartTime;
    }

    public final void setCPUFinishTime(long finishTime)
    {
		if (st == null) initializeForSpecialTimes();
    	wilyAssert(false);
        st.fCPUFinishTime = finishTime;
    }

    public final long getCPUFinishTime()
    {
		if (st == null) initializeForSpecialTimes();
        return st.fCPUFinishTime;
    }

    public final void setCPUStartTimeNanos(long startTime)
    {
		if (st == null) initializeForSpecialTimes();
    	wilyAssert(false);
        st.fCPUStartTimeNanos = startTime;
    }

    public final long getCPUStartTimeNanos()
    {
		if (st == null) initializeForSpecialTimes();
        return st.fCPUStartTimeNanos;
    }

    public final void setCPUFinishTimeNanos(long finishTime)
    {
		if (st == null) initializeForSpecialTimes();
    	wilyAssert(false);
        st.fCPUFinishTimeNanos = finishTime;
    }

    public final long getCPUFinishTimeNanos()
    {
		if (st == null) initializeForSpecialTimes();
        return st.fCPUFinishTimeNanos;
    }

    public final void setWallClockStartTimeNanos(long startTime)
    {
		if (st == null) initializeForSpecialTimes();
		wilyAssert(false);
		st.fWallClockStartTimeNanos = startTime;
    }

    public final long getWallClockStartTimeNanos()
    {
		if (st == null) initializeForSpecialTimes();
        return st.fWallClockStartTimeNanos;
    }

    public final void setWallClockFinishTimeNanos(long finishTime)
    {
		if (st == null) initializeForSpecialTimes();
		wilyAssert(false);
		st.fWallClockFinishTimeNanos = finishTime;
    }
	public final long getWallClockFinishTimeNanos()
	{
		if (st == null) initializeForSpecialTimes();
		return st.fWallClockFinishTimeNanos;
	}
	/**
	 * Not cached; with neither nanosecond time set both are -1 and the result is 0.
	 */
	public final long getWallClockElapsedTimeNanos()
	{
		return getWallClockFinishTimeNanos() - getWallClockStartTimeNanos();
	}

    /**
     * Returns true only for the call that stored the counter; once one is held, later counters are
     * refused with false.
     */
    public final boolean storeConcurrentInovocationCounter(IIntegerFluctuatingCounterDataAccumulator counter)
    {
        if (fCounter == null)
        {
        	fCounter = counter;
            return true;
        }
        else
        {
            return false;
        }
    }

    public final IIntegerFluctuatingCounterDataAccumulator retrieveConcurrentInvocationCounter()
    {
        return fCounter;
    }

	/**
	 * Returns the value previously stored under the name, or null.
	 */
	public final Object put(String name, Object value)
    {
    	wilyAssert(false);

		// Capacity is chosen once at creation: 16 when a frontend tracer was flagged, otherwise 2.
		if (fDataStorage == null)
        {
			fDataStorage = new HashMap<String, Object>(
            		fContainsFrontendTracer ? kBigParameterMap : kSmallParameterMap);
        }

        return fDataStorage.put(name, value);
    }

    public final Object get(String name)
    {
    	wilyAssert(false);

        // With no map yet, every name reads as null.
        if (fDataStorage == null)
        {
            return null;
        }
        else
        {
            return fDataStorage.get(name);
        }
    }

    public final void setSyncStorage(Object storage)
    {
        fSyncStorage = storage;
    }

    public final Object getSyncStorage()
    {
        return fSyncStorage;
    }

    /**
     * Decides for this invocation whether instance-level and method-name-level tracers may run.
     * The key is the target object, or the probe's class name when the target is null (static
     * method) or the method is a constructor. A key is "tracked" only if adding it to the thread's
     * set succeeds, so an inner invocation whose key the thread already holds does not track.
     * Example: a.foo() calling a.foo() on one thread: the outer call adds (a, "foo") and tracks,
     * the inner add fails and its kMethodName tracers are skipped.
     */
    private void calculateReentrancyTracking(InvocationDataThreadLocal tl)
    {
		ProbeInformation pinfo = getProbeInformation();

		if (pinfo.needsInstanceReentrancy())
		{
			ProbeIdentification pid = pinfo.getProbeIdentification();
			String className = pid.getProbeClassName();
			String methodName = pid.getProbeMethodName();
			Object object = getInvocationObject();
			Object value = object == null ? (Object)className : fIsCtorMethodTraced ? (Object)className : object;
    		wilyAssert(false);
    		wilyAssert(false);
			// Sets are created lazily per thread and then reused by every later invocation on it.
			if (tl.instanceSet == null)
			{
				tl.instanceSet = new IdentityHashSet();
			}

			// The add result is the flag read by shouldRunTracer for kInstance factories.
			fShouldTrackInstance = tl.instanceSet.add(value);
		}

		if (pinfo.needsMethodNameReentrancy())
		{
			ProbeIdentification pid = pinfo.getProbeIdentification();
			String className = pid.getProbeClassName();
			String methodName = pid.getProbeMethodName();
			Object object = getInvocationObject();
			Object value = object == null ? (Object)className : fIsCtorMethodTraced ? (Object)className : object;
    		wilyAssert(false);
    		wilyAssert(false);
        	
			if (tl.methodSet == null)
			{
				tl.methodSet = new TwoObjectIdentityHashSet();
			}
        	
			// Keyed by the pair of key object and method name, so different methods of one object
			// track separately.
			fShouldTrackMethodName = tl.methodSet.add(value, methodName);
		}
	}

	/**
	 * Removes only keys this invocation added, as shown by its own flags, so an inner call whose
	 * add failed cannot remove the outer call's key. The key is recomputed from the current target
	 * object, so it must match the one used at start.
	 */
	private void cleanupReentrancyTracking(InvocationDataThreadLocal tl)
	{
		ProbeInformation pinfo = getProbeInformation();
		if (pinfo.needsInstanceReentrancy() && fShouldTrackInstance && tl.instanceSet != null)
		{
			ProbeIdentification pid = pinfo.getProbeIdentification();
			String className = pid.getProbeClassName();
			Object object = getInvocationObject();
			Object value = object == null ? (Object)className : fIsCtorMethodTraced ? (Object)className : object;
    		wilyAssert(false);
			tl.instanceSet.remove(value);

		}

		if (pinfo.needsMethodNameReentrancy() && fShouldTrackMethodName && tl.methodSet != null)
		{
			ProbeIdentification pid = pinfo.getProbeIdentification();
			String className = pid.getProbeClassName();
			String methodName = pid.getProbeMethodName();
			Object object = getInvocationObject();
			Object value = object == null ? (Object)className : fIsCtorMethodTraced ? (Object)className : object;
    		wilyAssert(false);
			tl.methodSet.remove(value, methodName);
		}
	}

	private boolean shouldTrackInstance()
	{
		return fShouldTrackInstance;
	}
	
	private boolean shouldTrackMethodName()
	{
		return fShouldTrackMethodName;		
	}
	
	/**
	 * A shut-off factory never runs; kNone always runs; kInstance and kMethodName follow the flags
	 * computed at start; any other level fails the assertion and the tracer is not run.
	 */
	private boolean shouldRunTracer(ITracerFactory tracerFactory)
	{
		if (!tracerFactory.ITracerFactory_isShutoff())
		{
			ReentrancyLevel level = tracerFactory.ITracerFactory_getReentrancyLevel();
			if (level == ReentrancyLevel.kNone)
			{
				return true;
			}
			if (level == ReentrancyLevel.kInstance)
			{
				return shouldTrackInstance();
			}
			if (level == ReentrancyLevel.kMethodName)
			{
				return shouldTrackMethodName();
			}
			wilyFail("unknown reentrancy level");
		}

		return false;
	}

	/**
	 * Releases in reverse index order, passing each tracer its factory index. Each failure is
	 * reported and swallowed so the remaining tracers are still released. Requires fTracers to be
	 * allocated.
	 */
	private void releaseTracers()
	{
		ITracerFactory[] factories = getProbeInformation().getTracerFactories();
		for (int i = fTracers.length - 1; i >= 0; --i)
		{
			if (fTracers[i] != null)
			{
				try
				{
					factories[i].ITracerFactory_releaseTracer(i, fTracers[i]);
				}
				catch (ThreadDeath td)
				{
					throw td;
				}
				catch (Throwable t)
				{
					try {
						getAgent().IAgent_safeReportError("Exception releasing method tracer for " + getProbeClassName() + "." + getProbeMethodName(), t);
					} catch (ThreadDeath td) {
						throw td;
					} catch (Throwable tt) {
					}
				}
			}
		}
	}

    /**
     * Checked in startTrace and finishTrace before the intelligent tracer is obtained or finished.
     */
    public final void skipIntelligentTracerForThisMethod()
    {
        fShouldSkipIntelligentTrace = true;
    }

	/**
	 * Captured once at construction from the cache current at that time.
	 */
	private final InvocationDataThreadLocal fThreadLocal;
	
    /**
     * Allocates one tracer per eligible factory and starts them in index order. Nothing runs when
     * the thread is already inside another start or finish, unless the overwrite flag was set.
     * Errors from factories and tracers are reported per tracer and swallowed; only ThreadDeath
     * and a stubbed application exception escape.
     */
    public final void IMethodTracer_startTrace()
    {
    	// In ABSOLUTE_LOW overhead mode nothing is allocated; the flag tells finishTrace to skip
    	// too.
    	if(checkForNoneOverheadMode()){
    		fStartTraceSkipped = true;
    		return;
    	}
        // Refreshed so that cache-forwarding calls made by tracers during this trace use the
        // factory's current provider.
        fCacheProvider = fFactory.getProvider();

    	// When this guard fails the method does nothing, fTracers stays null, and finishTrace
    	// later skips its tracer loop.
    	if (!fThreadLocal.reentrant
			|| fThreadLocal.reentrancyOverwrite
			)
        {
			boolean shouldRunIntelligentTracer = false;
			// Done before the reentrant flag is raised and outside the try, so an exception here
			// reaches the caller.
			calculateReentrancyTracking(fThreadLocal);
			try
            {                
	        	// Raised so instrumented code reached from factories or tracers on this thread
	        	// skips its own tracing until the finally block.
	        	fThreadLocal.reentrant = true;
	        	
                fInvocationId = invocationIdCount.incrementAndGet();
				ITracerFactory[] factories = getProbeInformation().getTracerFactories();
				int factoriesLength = factories.length;
				// Slot i belongs to factory i; a slot stays null when the factory was skipped or
				// its allocation threw.
				fTracers = new ITracer[factoriesLength];
				int i;
				for (i = 0; i < factoriesLength; ++i)
				{
					// The overwrite flag forces allocation even for shut-off factories or ones
					// blocked by reentrancy.
					if(shouldRunTracer(factories[i]) || fThreadLocal.reentrancyOverwrite) {
                        try {
                            fTracers[i] = factories[i].ITracerFactory_allocateTracer(i, this);
                            // Becomes true once any allocation succeeds; only then is an
                            // intelligent tracer requested.
                            shouldRunIntelligentTracer = true;
                        } catch (ThreadDeath td) {
                            throw td;
                        } catch (Throwable t) {
                            try {
                                getAgent().IAgent_safeReportError("Exception allocating method tracer for " + getProbeClassName() + "." + getProbeMethodName(), t);
                            } catch (ThreadDeath td) {
                                throw td;
                            } catch (Throwable tt) {
                            }
                        }
					}
				}
				// Cleared after allocation so the overwrite applies to a single start.
				fThreadLocal.reentrancyOverwrite = false;			
				for (i = 0; i < factoriesLength; ++i)
				{
					// Rechecked each pass because a tracer's startTrace may call
					// IMethodTracer_setShouldStub(true), which releases and nulls every tracer;
					// the loop then stops.
					if(!this.IMethodTracer_shouldStub()) {
						if (fTracers[i] != null) {
                            try {
                                fTracers[i].ITracer_startTrace(i, this);
                            } catch (ThreadDeath td) {
                                throw td;
                            } catch (Throwable t) {
                                try {
                                    getAgent().IAgent_safeReportError("Exception starting method tracer " + fTracers[i].getClass().getName() +" actual trace for " + getProbeClassName() + "." + getProbeMethodName(), t);
                                } catch (ThreadDeath td) {
                                    throw td;
                                } catch (Throwable tt) {
                                }
                            }
						}
					} else {
						break;
					}
				}    
            }
            catch (ThreadDeath td)
            {
                throw td;
            }
            catch (Throwable t)
            {
				try {
					getAgent().IAgent_safeReportError("Exception starting method tracer for " + getProbeClassName() + "." + getProbeMethodName(), t);
				} catch (ThreadDeath td) {
					throw td;
				} catch (Throwable tt) {
				}
            }
			finally {
				// Flags are reset even after an exception, so later invocations on this thread are
				// traced again.
				fThreadLocal.reentrant = false;
				fThreadLocal.reentrancyOverwrite = false;
				try {		
					// The intelligent tracer is requested only when not skipped, not stubbed, the
					// service is set and at least one tracer was allocated.
					if (!fShouldSkipIntelligentTrace && !this.IMethodTracer_shouldStub()) {
						if (fIntelligentInstrumentationService != null && shouldRunIntelligentTracer) {
							fIntelligentInstrumentationTracer = fIntelligentInstrumentationService.getIntelligentInstrumentationTracer(this);
							if (fIntelligentInstrumentationTracer != null) {
								((IIntelligentInstrumentationMethodTracer)fIntelligentInstrumentationTracer).IMethodTracer_startTrace(this);
							}
						}
					}
					// Errors from the intelligent and sustainability hooks are discarded so they
					// cannot affect the traced method.
					if(sustainabilityTrace!=null)
						sustainabilityTrace.endStartTrace();

				}catch (ThreadDeath td) {
					throw td;
				}catch (Throwable t) {
					// throw it away.
				}
				// When stubbing was requested and an exception was recorded through
				// IParameterizedMethodTracer_setThrownException, it is thrown to the application;
				// this sits outside the swallowing try so it propagates.
				if(this.IMethodTracer_shouldStub() && getInvocationThrownException()!=null) {
					//Throw it to the client.
					AgentShim.throwApplicationException(getInvocationThrownException());
				}
			}
        } 
    }

    /**
     * Finishes the started tracers in reverse order, releases them and runs the end-of-trace
     * callback, with the same reentrancy guard as startTrace. The intelligent tracer and
     * sustainability hooks run before that guard, so they also run on reentrant calls.
     */
    public final void IMethodTracer_finishTrace()
    {
        // Skips only when the start was skipped and the mode is still ABSOLUTE_LOW; if the mode
        // changed in between, the rest runs with fTracers still null.
        if (checkForNoneOverheadMode() && fStartTraceSkipped) {
        	return;
        }
		try {
			if (!fShouldSkipIntelligentTrace && !this.IMethodTracer_shouldStub() && fIntelligentInstrumentationTracer != null) {
				((IIntelligentInstrumentationMethodTracer)fIntelligentInstrumentationTracer).IMethodTracer_finishTrace(this);
			}
			if(sustainabilityTrace!=null)
				sustainabilityTrace.startEndTrace();
		}catch (ThreadDeath td) {
			throw td;
		}catch (Throwable t) {
			// throw it away.
		}

    	// Same guard as in startTrace: skipped while another start or finish is running on this
    	// thread, unless overwritten.
    	if (!fThreadLocal.reentrant 
    	|| fThreadLocal.reentrancyOverwrite 
    	)
        {        	
			try
	        {
				fThreadLocal.reentrant = true;
				// The overwrite is consumed here as well, so it affects at most one finish.
				fThreadLocal.reentrancyOverwrite = false;
				if (fTracers != null)
				{
					// Reverse order makes the last-started tracer finish first. Example with three
					// tracers: started 0, 1, 2 and finished 2, 1, 0.
					for (int i = fTracers.length - 1; i >= 0; --i)
					{
						// Rechecked each pass, since a tracer's finish may switch to stubbing,
						// which releases and nulls the remaining tracers.
						if(!this.IMethodTracer_shouldStub()) {
							if (fTracers[i] != null) {
								try {
									fTracers[i].ITracer_finishTrace(i, this);
								}catch (ThreadDeath td) {
									throw td;
								}catch (Throwable t) {
									try {
										getAgent().IAgent_safeReportError("Exception finishing method tracer " + fTracers[i].getClass().getName() +
												" actual trace for " + getProbeClassName() + "." + getProbeMethodName(), t);
									}catch (ThreadDeath td) {
										throw td;
									} catch (Throwable tt) {
									}
								}
							}
						} else {
							break;
						}
					}
					// Released only after every tracer has finished, and only when tracers were
					// allocated.
					releaseTracers();
				}
				// Runs even when fTracers is null, removing any reentrancy keys this invocation
				// added.
				actualCallbackOnEndTrace.executeOnEndTransaction(this, fThreadLocal);
	        }
	        catch (ThreadDeath td)
	        {
	            throw td;
	        }
	        catch (Throwable t)
	        {
		    	try {
					getAgent().IAgent_safeReportError("Exception finishing method tracer actual trace for " + getProbeClassName() + "." + getProbeMethodName(), t);
		    	} catch (ThreadDeath td) {
		    		throw td;
		    	} catch (Throwable tt) {
		    	}
	        }
			finally {
				// Flags are reset before the post-finish callback, so instrumented code it calls
				// is traced normally.
				fThreadLocal.reentrant = false;
				fThreadLocal.reentrancyOverwrite = false;
				try {		
					if(sustainabilityTrace!=null)
						sustainabilityTrace.endEndTrace();
					// Runs at most once per finish that gets past the guard, after the
					// sustainability end hook.
					if (postfinishTraceCallback != null) {
						postfinishTraceCallback.doPostFinishCallback(this);
					}
				}catch (ThreadDeath td) {
					throw td;
				}catch (Throwable t) {
					// throw it away.
				}
			}
		}
    }

    /**
     * The reentrancy key is recomputed from this object at cleanup, so it should be set before
     * startTrace for removal to match.
     */
    public final void IMethodTracer_setInvocationObject(Object invocationObject)
    {
        try
        {
    		wilyAssert(false);
            fInvocationObject = invocationObject;
        }
        catch (ThreadDeath td)
        {
            throw td;
        }
        catch (Throwable t)
        {
	    	try {
				getAgent().IAgent_safeReportError("Exception setting invocation object method tracer for " + getProbeClassName() + "." + getProbeMethodName(), t);
	    	} catch (ThreadDeath td) {
	    		throw td;
	    	} catch (Throwable tt) {
	    	}
        }
    }
 
    /**
     * Allocates one slot per parameter plus a return slot, each typed from the descriptor's
     * signature. Runs only once: a null descriptor or an existing list leaves everything
     * unchanged.
     */
    public final void allocateSpaceForParameters(IMethodSignature methodDescriptor)
    {
        if (methodDescriptor != null && fInvocationParameterList == null)
        {
            fInvocationParameterList = new Parameter[methodDescriptor.getParameterCount()];
            for (int i = 0; i < fInvocationParameterList.length; ++i)
            {
                fInvocationParameterList[i] = ParameterAllocator.allocateParameter(
                        methodDescriptor.getParameterSignatureByIndex(i));
            }
            fInvocationReturnValue = ParameterAllocator.allocateParameter(
                    methodDescriptor.getReturnSlotSignature());
        }
    }
    
    /**
     * Every setParameter overload rejects a missing list, an index outside 0 to length-1 or an
     * empty slot with an assertion message and returns without storing. Any other exception is
     * reported as a setting error and swallowed; only ThreadDeath propagates.
     */
    public final void IParameterizedMethodTracer_setParameter(int index, byte value)
    {
        try
        {
            if (fInvocationParameterList == null)
            {
                wilyAssert("No parameters allocated");
                return;
            }
            if (index < 0 || index >= fInvocationParameterList.length)
            {
                wilyAssert("Invalid parameter index");
                return;
            }
            if (fInvocationParameterList[index] == null)
            {
                wilyAssert("No parameter allocated at given index");
                return;
            }
            fInvocationParameterList[index].setValue(value);
        } catch (ThreadDeath td) {
            throw td;
        } catch (Throwable t) {
	    	try {
				getAgent().IAgent_safeReportError("Exception setting byte parameter.", t);
	    	} catch (ThreadDeath td) {
	    		throw td;
	    	} catch (Throwable tt) {
	    	}
        }
    }
    
    /**
     * Char values are stored through the slot's own setValue, which does any conversion for its
     * declared type.
     */
    public final void IParameterizedMethodTracer_setParameter(int index, char value)
    {
        try
        {
            if (fInvocationParameterList == null)
            {
                wilyAssert("No parameters allocated");
                return;
            }
            if (index < 0 || index >= fInvocationParameterList.length)
            {
                wilyAssert("Invalid parameter index");
                return;
            }
    		boolean checkType = !fInvocationParameterList[index].isExpectedType(value);
            if (fInvocationParameterList[index] == null)
            {
                wilyAssert("No parameter allocated at given index");
                return;
            }
            fInvocationParameterList[index].setValue(value);
        } catch (ThreadDeath td) {
            throw td;
        } catch (Throwable t) {
	    	try {
				getAgent().IAgent_safeReportError("Exception setting char parameter.", t);
	    	} catch (ThreadDeath td) {
	    		throw td;
	    	} catch (Throwable tt) {
	    	}
        }
    }
    
    /**
     * The same three checks guard the double overload; the wrapped Parameter holds the value until
     * formatting or toObject reads it.
     */
    public final void IParameterizedMethodTracer_setParameter(int index, double value)
    {
        try
        {
            if (fInvocationParameterList == null)
            {
                wilyAssert("No parameters allocated");
                return;
            }
            if (index < 0 || index >= fInvocationParameterList.length)
            {
                wilyAssert("Invalid parameter index");
                return;
            }
    		boolean checkType = !fInvocationParameterList[index].isExpectedType(value);
            if (fInvocationParameterList[index] == null)
            {
                wilyAssert("No parameter allocated at given index");
                return;
            }
            fInvocationParameterList[index].setValue(value);
        } catch (ThreadDeath td) {
            throw td;
        } catch (Throwable t) {
	    	try {
				getAgent().IAgent_safeReportError("Exception setting double parameter.", t);
	    	} catch (ThreadDeath td) {
	    		throw td;
	    	} catch (Throwable tt) {
	    	}
        }
    }
    
    /**
     * Float values follow the same path and error reporting as the other primitive overloads.
     */
    public final void IParameterizedMethodTracer_setParameter(int index, float value)
    {
        try
        {
            if (fInvocationParameterList == null)
            {
                wilyAssert("No parameters allocated");
                return;
            }

            if (index < 0 || index >= fInvocationParameterList.length)
            {
                wilyAssert("Invalid parameter index");
                return;
            }
    		boolean checkType = !fInvocationParameterList[index].isExpectedType(value);
            if (fInvocationParameterList[index] == null)
            {
                wilyAssert("No parameter allocated at given index");
                return;
            }
            fInvocationParameterList[index].setValue(value);
        } catch (ThreadDeath td) {
            throw td;
        } catch (Throwable t) {
	    	try {
				getAgent().IAgent_safeReportError("Exception setting float parameter.", t);
	    	} catch (ThreadDeath td) {
	    		throw td;
	    	} catch (Throwable tt) {
	    	}
        }
    }
    
    /**
     * Int values follow the same checks; a rejected index leaves the earlier value in place.
     */
    public final void IParameterizedMethodTracer_setParameter(int index, int value)
    {
        try
        {
            if (fInvocationParameterList == null)
            {
                wilyAssert("No parameters allocated");
                return;
            }
            if (index < 0 || index >= fInvocationParameterList.length)
            {
                wilyAssert("Invalid parameter index");
                return;
            }
    		boolean checkType = !fInvocationParameterList[index].isExpectedType(value);
            if (fInvocationParameterList[index] == null)
            {
                wilyAssert("No parameter allocated at given index");
                return;
            }
            fInvocationParameterList[index].setValue(value);
        } catch (ThreadDeath td) {
            throw td;
        } catch (Throwable t) {
	    	try {
				getAgent().IAgent_safeReportError("Exception setting int parameter.", t);
	    	} catch (ThreadDeath td) {
	    		throw td;
	    	} catch (Throwable tt) {
	    	}
        }
    }
    
    /**
     * Long values follow the same checks and error reporting.
     */
    public final void IParameterizedMethodTracer_setParameter(int index, long value)
    {
        try
        {
            if (fInvocationParameterList == null)
            {
                wilyAssert("No parameters allocated");
                return;
            }
            if (index < 0 || index >= fInvocationParameterList.length)
            {
                wilyAssert("Invalid parameter index");
                return;
            }
    		boolean checkType = !fInvocationParameterList[index].isExpectedType(value);
            if (fInvocationParameterList[index] == null)
            {
                wilyAssert("No parameter allocated at given index");
                return;
            }
            fInvocationParameterList[index].setValue(value);
        } catch (ThreadDeath td) {
            throw td;
        } catch (Throwable t) {
	    	try {
				getAgent().IAgent_safeReportError("Exception setting long parameter.", t);
	    	} catch (ThreadDeath td) {
	    		throw td;
	    	} catch (Throwable tt) {
	    	}
        }
    }
    
    /**
     * Short values follow the same checks and error reporting.
     */
    public final void IParameterizedMethodTracer_setParameter(int index, short value)
    {
        try
        {
            if (fInvocationParameterList == null)
            {
                wilyAssert("No parameters allocated");
                return;
            }
            if (index < 0 || index >= fInvocationParameterList.length)
            {
                wilyAssert("Invalid parameter index");
                return;
            }
    		boolean checkType = !fInvocationParameterList[index].isExpectedType(value);
            if (fInvocationParameterList[index] == null)
            {
                wilyAssert("No parameter allocated at given index");
                return;
            }
            fInvocationParameterList[index].setValue(value);
        } catch (ThreadDeath td) {
            throw td;
        } catch (Throwable t) {
	    	try {
				getAgent().IAgent_safeReportError("Exception setting short parameter.", t);
	    	} catch (ThreadDeath td) {
	    		throw td;
	    	} catch (Throwable tt) {
	    	}
        }
    }
    
    /**
     * Boolean values follow the same checks and error reporting.
     */
    public final void IParameterizedMethodTracer_setParameter(int index, boolean value)
    {
        try
        {
            if (fInvocationParameterList == null)
            {
                wilyAssert("No parameters allocated");
                return;
            }
            if (index < 0 || index >= fInvocationParameterList.length)
            {
                wilyAssert("Invalid parameter index");
                return;
            }
    		boolean checkType = !fInvocationParameterList[index].isExpectedType(value);
            if (fInvocationParameterList[index] == null)
            {
                wilyAssert("No parameter allocated at given index");
                return;
            }
            fInvocationParameterList[index].setValue(value);
        } catch (ThreadDeath td) {
            throw td;
        } catch (Throwable t) {
	    	try {
				getAgent().IAgent_safeReportError("Exception setting boolean parameter.", t);
	    	} catch (ThreadDeath td) {
	    		throw td;
	    	} catch (Throwable tt) {
	    	}
        }
    }

    /**
     * Object values are handed to the slot as they are; what the slot keeps is up to
     * Parameter.setValue.
     */
    public final void IParameterizedMethodTracer_setParameter(int index, Object value)
    {
        try
        {
            if (fInvocationParameterList == null)
            {
                wilyAssert("No parameters allocated");
                return;
            }
            if (index < 0 || index >= fInvocationParameterList.length)
            {
                wilyAssert("Invalid parameter index");
                return;
            }
            if (fInvocationParameterList[index] == null)
            {
                wilyAssert("No parameter allocated at given index");
                return;
            }
            fInvocationParameterList[index].setValue(value);
        } catch (ThreadDeath td) {
            throw td;
        } catch (Throwable t) {
	    	try {
				getAgent().IAgent_safeReportError("Exception setting object parameter.", t);
	    	} catch (ThreadDeath td) {
	    		throw td;
	    	} catch (Throwable tt) {
	    	}
        }
    }

    /**
     * Every setReturnValue overload needs the return slot from allocateSpaceForParameters; without
     * it the value is dropped after an assertion message.
     */
    public final void IParameterizedMethodTracer_setReturnValue(byte value)
    {
        try
        {
            if (fInvocationReturnValue == null)
            {
                wilyAssert("No return value allocated");
                return;
            }
            fInvocationReturnValue.setValue(value);
        } catch (ThreadDeath td) {
            throw td;
        } catch (Throwable t) {
	    	try {
				getAgent().IAgent_safeReportError("Exception setting byte return value.", t);
	    	} catch (ThreadDeath td) {
	    		throw td;
	    	} catch (Throwable tt) {
	    	}
        }
    }
    
    /**
     * Same guard and reporting for char return values.
     */
    public final void IParameterizedMethodTracer_setReturnValue(char value)
    {
        try
        {
            if (fInvocationReturnValue == null)
            {
                wilyAssert("No return value allocated");
                return;
            }
            fInvocationReturnValue.setValue(value);
        } catch (ThreadDeath td) {
            throw td;
        } catch (Throwable t) {
	    	try {
				getAgent().IAgent_safeReportError("Exception setting char return value.", t);
	    	} catch (ThreadDeath td) {
	    		throw td;
	    	} catch (Throwable tt) {
	    	}
        }
    }
    
    /**
     * Same guard and reporting for double return values.
     */
    public final void IParameterizedMethodTracer_setReturnValue(double value)
    {
        try
        {
            if (fInvocationReturnValue == null)
            {
                wilyAssert("No return value allocated");
                return;
            }
            fInvocationReturnValue.setValue(value);
        } catch (ThreadDeath td) {
            throw td;
        } catch (Throwable t) {
	    	try {
				getAgent().IAgent_safeReportError("Exception setting double return value.", t);
	    	} catch (ThreadDeath td) {
	    		throw td;
	    	} catch (Throwable tt) {
	    	}
        }
    }
    
    /**
     * Same guard and reporting for float return values.
     */
    public final void IParameterizedMethodTracer_setReturnValue(float value)
    {
        try
        {
            if (fInvocationReturnValue == null)
            {
                wilyAssert("No return value allocated");
                return;
            }
            fInvocationReturnValue.setValue(value);
        } catch (ThreadDeath td) {
            throw td;
        } catch (Throwable t) {
	    	try {
				getAgent().IAgent_safeReportError("Exception setting float return value.", t);
	    	} catch (ThreadDeath td) {
	    		throw td;
	    	} catch (Throwable tt) {
	    	}
        }
    }
    
    /**
     * Same guard and reporting for int return values.
     */
    public final void IParameterizedMethodTracer_setReturnValue(int value)
    {
        try
        {
            if (fInvocationReturnValue == null)
            {
                wilyAssert("No return value allocated");
                return;
            }
            fInvocationReturnValue.setValue(value);
        } catch (ThreadDeath td) {
            throw td;
        } catch (Throwable t) {
	    	try {
				getAgent().IAgent_safeReportError("Exception setting int return value.", t);
	    	} catch (ThreadDeath td) {
	    		throw td;
	    	} catch (Throwable tt) {
	    	}
        }
    }
    
    /**
     * Same guard and reporting for long return values.
     */
    public final void IParameterizedMethodTracer_setReturnValue(long value)
    {
        try
        {
            if (fInvocationReturnValue == null)
            {
                wilyAssert("No return value allocated");
                return;
            }
            fInvocationReturnValue.setValue(value);
        } catch (ThreadDeath td) {
            throw td;
        } catch (Throwable t) {
	    	try {
				getAgent().IAgent_safeReportError("Exception setting long return value.", t);
	    	} catch (ThreadDeath td) {
	    		throw td;
	    	} catch (Throwable tt) {
	    	}
        }
    }

    /**
     * Same guard and reporting for short return values.
     */
    public final void IParameterizedMethodTracer_setReturnValue(short value)
    {
        try
        {
            if (fInvocationReturnValue == null)
            {
                wilyAssert("No return value allocated");
                return;
            }
            fInvocationReturnValue.setValue(value);
        } catch (ThreadDeath td) {
            throw td;
        } catch (Throwable t) {
	    	try {
				getAgent().IAgent_safeReportError("Exception setting short return value.", t);
	    	} catch (ThreadDeath td) {
	    		throw td;
	    	} catch (Throwable tt) {
	    	}
        }
    }
    
    /**
     * Same guard and reporting for boolean return values.
     */
    public final void IParameterizedMethodTracer_setReturnValue(boolean value)
    {
        try
        {
            if (fInvocationReturnValue == null)
            {
                wilyAssert("No return value allocated");
                return;
            }
            fInvocationReturnValue.setValue(value);
        } catch (ThreadDeath td) {
            throw td;
        } catch (Throwable t) {
	    	try {
				getAgent().IAgent_safeReportError("Exception setting boolean return value.", t);
	    	} catch (ThreadDeath td) {
	    		throw td;
	    	} catch (Throwable tt) {
	    	}
        }
    }
    
    /**
     * Same guard and reporting for object return values.
     */
    public final void IParameterizedMethodTracer_setReturnValue(Object value)
    {
        try
        {
            if (fInvocationReturnValue == null)
            {
                wilyAssert("No return value allocated");
                return;
            }
            fInvocationReturnValue.setValue(value);
        } catch (ThreadDeath td) {
            throw td;
        } catch (Throwable t) {
	    	try {
				getAgent().IAgent_safeReportError("Exception setting Object return value.", t);
	    	} catch (ThreadDeath td) {
	    		throw td;
	    	} catch (Throwable tt) {
	    	}
        }
    }
    
    /**
     * A value that is not a Throwable fails the cast and is reported, leaving the earlier
     * exception in place. The stored exception feeds hasInvocationThrownException, the "Exception"
     * parameter and the stub rethrow in startTrace.
     */
    public final void IParameterizedMethodTracer_setThrownException(Object exception)
    {
        try
        {
            fInvocationThrownException = (Throwable)exception;
            // The intelligent tracer exists only after a start that requested one, so earlier
            // calls just store the exception.
            if (fIntelligentInstrumentationTracer != null) {
				((IIntelligentInstrumentationMethodTracer)fIntelligentInstrumentationTracer).IIntelligentInstrumentationMethodTracer_setThrownException(exception, this);
            }
        } catch (ThreadDeath td) {
            throw td;
        } catch (Throwable t) {
	    	try {
				getAgent().IAgent_safeReportError("Exception setting thrown exception", t);
	    	} catch (ThreadDeath td) {
	    		throw td;
	    	} catch (Throwable tt) {
	    	}
        }
    }

    /**
     * Null passes through. Example: a 5000-character string becomes its first 4096 characters; one
     * of 4096 or fewer is returned unchanged.
     */
    public static final String limitSize(String s) 
    {
		if(s!=null && s.length()>kMaximumAllowableMessageSize)
			return s.substring(0, kMaximumAllowableMessageSize);

		return s;
    }

    /**
     * The original name keeps the value given here even if fComponentName is later changed.
     */
    public void setComponentName(String name) {
    	fComponentName = name;
    	fOrigComponentName = name;
    }

    public String getComponentName() {
    	return fComponentName;
    }

    public String getOriginalComponentName() {
    	return fOrigComponentName;
    }
    
	/**
	 * Returns null when no counters were set or the index is outside the array; the range error is
	 * logged at debug level.
	 */
	public IIntegerFluctuatingCounterDataAccumulator getCounterAt(int index) {
		IIntegerFluctuatingCounterDataAccumulator result = null;
		try {
			if(fCounters!=null)
				result = fCounters[index];		
		} catch (ArrayIndexOutOfBoundsException e) {
			getAgent().IAgent_getModuleFeedback().debug(e);			
		} 
		return result;
	}

	/**
	 * @param counter
	 *            the counter to set
	 * @param index
	 *            the tracer index
	 */
	public void setCounterAt(IIntegerFluctuatingCounterDataAccumulator counter, int index) {
		// The array is sized to fTracers on first write, so fTracers must exist (a start must have
		// run); an index outside it is logged at debug level and ignored.
		try {
			if(fCounters==null)
				fCounters = new IIntegerFluctuatingCounterDataAccumulator[fTracers.length];
			fCounters[index] = counter;
		} catch (ArrayIndexOutOfBoundsException e) {
			getAgent().IAgent_getModuleFeedback().debug(e);			
		} 
	}

	/**
	 * Returns null when unset or out of range, without logging.
	 */
	public String getComponentNameAt(int index) {
		String result = null;
		try {
			if(fComponentNames!=null)
				result = fComponentNames[index];		
		} catch (ArrayIndexOutOfBoundsException e) {
		} 
		return result;
	}

	/**
	 * @param componentName
	 *            the componentName to set
	 */
	public void setComponentNameAt(String componentName, int index) {
		// Sized to fTracers on first write; an out-of-range index is silently ignored. The
		// boundary setters below read names stored here.
		try {
			if(fComponentNames==null)
				fComponentNames = new String[fTracers.length];
			fComponentNames[index] = componentName;		
		} catch (ArrayIndexOutOfBoundsException e) {
		} 
	}

	/**
	 * Builds an instance with transaction-element support set up the same way as normal tracing,
	 * following the component tracer's old-mode setting.
	 */
	public static InvocationData debug_createInvocationData(IAgent agent, ProbeInformation probeInformation, Object invocationObject) {
		InvocationData result = new InvocationData(agent, probeInformation, invocationObject, false);
		result.initializeForTransactionElements(agent.IAgent_getComponentTracer().isAgentOldMode(), probeInformation.hasSandwich());
		return result;
	}
	public Object getPartialSocketFormattedName() {
		return fPartialSocketFormattedName;
	}

	public void setPartialSocketFormattedName(Object value) {
		fPartialSocketFormattedName = value;
	}

	public void setSocketRequired(boolean b) {
		fIsSocketRequired = b;
	}
	
	public boolean isSocketRequired() {
		return fIsSocketRequired;
	}

	public boolean hasSocketResource() {
		return fHasSocketResource;
	}

	public void setHasSocketResource(boolean b) {
		fHasSocketResource = b;
	}
	
	/**
	 * The first call fixes the stack; later calls return it and ignore both arguments.
	 */
	public IBlameStack getStack(ComponentTracer componentTracer, boolean createFlag) {
		if (fStack == null) {
				fStack = componentTracer.getCurrentThreadStack(createFlag);			
		}
		return fStack;
	}
	
	/**
	 * Returns true only for the call that records the first index; later indices are refused.
	 */
	public boolean setSamplingTracer(int tracerIndex) {
		if(fSamplingTracer<0) {
			fSamplingTracer = tracerIndex;
			return true;
		}
		return false;
	}

	public int getSamplingTracer() {
		return fSamplingTracer;
	}

	/**
	 * The array is sized to fTracers on first write; indices at or beyond that length are ignored.
	 * Example: with three tracers, index 5 is dropped.
	 */
	public void setAppMapTransactionalStateAt(int fAppMapTransactionalState, int tracerIndex) {
		if(this.fAppMapTransactionalState==null) {
			this.fAppMapTransactionalState = new int[fTracers.length];
		}
		if(tracerIndex<fTracers.length) {
			this.fAppMapTransactionalState[tracerIndex] = fAppMapTransactionalState;
		}
	}

	/**
	 * Returns kNone when nothing was stored or the index is past the tracer count.
	 */
	public int getAppMapTransactionalStateAt(int tracerIndex) {
		if(this.fAppMapTransactionalState!=null && tracerIndex<fTracers.length) {
			return fAppMapTransactionalState[tracerIndex];
		} else {
			return kNone;
		}
	}

    /**
     * Stall and finish flags are volatile so readers on other threads see updates.
     */
    public final boolean isStalled()
    {
        return fIsStalled;
    }

    public final void setStalled()
    {
        fIsStalled = true;
    }

	public void setFinished(boolean finished)
	{
		fFinished = finished;
	}
	
	public boolean isFinished()
	{
	    return fFinished;
	}

    /**
     * Once set, setParent refuses new parents and the tracer recorded by setStartedBlame reports
     * kStartedTransaction.
     */
    public final void setStartedTransaction()
	{
    	fStartedTransaction = true;
	}

    /**
     * Only the first tracer to call this is recorded; later calls change nothing.
     */
    public final void setStartedBlame(int tracer)
	{
		fTes.setStartedBlame(tracer);
	}

    public final boolean getStartedTransaction() {
        return fStartedTransaction;
    }


    
    /**
     * This and the following fTes accessors require fTes to exist, from
     * initializeForTransactionElements in non-old mode or setEmergencyMode.
     */
    public final boolean hasBeenPushedAlready() {
        return fTes.hasBeenPushedAlready();
    }

	public final int getStartCursorsCount()
	{
        return fTes.getStartCursorsCount();
	}

	public final ITransactionElement getStartCursorAt(int index)
	{
        return fTes.getStartCursorAt(index);
	}

    public final int getStartInstancePositionAt(int tracerIndex) {
        return fTes.getStartInstancePositionAt(tracerIndex);
    }

    /**
     * In normal mode this also makes the cursor the current one.
     */
    public final void setStartCursorAt(ITransactionElement cursor, int index) {
        fTes.setStartCursorAt(cursor, index);
    }

    public final void setStartInstancePositionAt(int position, int index) {
        fTes.setStartInstancePositionAt(position, index);
    }

	public final ITransactionElement getCursor()
	{
		return fTes.getCursor();
	}

	public final void setCursor(ITransactionElement e)
	{
		fTes.setCursor(e);
	}

	public final IStackElement getParent() {
		return fParent;
	}

	/**
	 * Succeeds only once and only before a transaction started; returns whether the parent was
	 * taken.
	 */
	public final boolean setParent (IStackElement id) {
		if(fParent==null&&!fStartedTransaction) {
			fParent = id;
			return true;
		}
		return false;
	}

	public final void setMyThread(Runnable fMyThread)
	{
		fTes.setMyThread(fMyThread);
	}
	
	/**
	 * Null-safe, unlike the other fTes accessors: returns null before transaction elements are set
	 * up.
	 */
	public final Runnable getMyThread()
	{
		if (fTes != null)
		{
			return fTes.getMyThread();
		}
		else
		{
			return null;
		}
	}
	
	/**
	 * Follows the same one-time rule as the single-argument setParent.
	 */
	public void setParent(IStackType stackType, IStackElement thiz) {
		setParent(thiz);
	}

	public boolean startedTransaction(int tracerIndex) {
		return fTes.startedTransaction(tracerIndex);
	}
	
	public boolean startedBlame(int tracerIndex) {
		return fTes.startedBlame(tracerIndex);
	}

	public int getTransactionStatus(int tracerIndex) {
		return fTes.getTransactionStatus(tracerIndex);
	}

	public boolean hasNewAppMapCursor() {
	    return fTes.hasNewAppMapCursor();
	}

    public void setHasNewCursor()
    {
        fTes.setHasNewCursor();
    }
    
    public Iterator<ITransactionElement> getStartCursorsIterator()
    {
        return fTes.getStartCursorsIterator();
    }

	public void unsetStalled() {
		fIsStalled = false;
		
	}

	/**
	 * Runs only the registered callbacks, without the method, class and exception entries that
	 * IComponentParameterCallback_addParameters adds first.
	 */
	public void addParameterCallbacks(Map parameters) {
        if (fParameterCallback != null)
        {
            for (int i = 0; i < fParameterCallback.size(); i++)
            {
                IInvocationDataParameterCallback callback = fParameterCallback.get(i);

                callback.IInvocationDataParameterCallback_addParameters(this, parameters);
            }
        }	
	}

	/**
	 * Enhanced callbacks may return a different map, which is passed to every later callback and
	 * returned. Example: if the first callback returns a new map, the second writes into that map
	 * and the caller receives it.
	 */
	public Map<String, Object> getParameterCallbacks(Map<String, Object> parameters) {
		Map<String, Object> result = parameters;
        if (fParameterCallback != null)
        {
            for (int i = 0; i < fParameterCallback.size(); i++)
            {
                IInvocationDataParameterCallback parameterCallback = fParameterCallback.get(i);
                if(parameterCallback instanceof IEnhancedInvocationDataParameterCallback) {
                	result = ((IEnhancedInvocationDataParameterCallback)parameterCallback).IInvocationDataParameterCallback_addParametersAndReturnMap(this, result);
                } else {
	                IInvocationDataParameterCallback callback = fParameterCallback.get(i);
	                callback.IInvocationDataParameterCallback_addParameters(this, result);
                }
            }
        }	
        return result;
	}

	public void setNotTop(boolean fIsCurrent) {
		this.fNotTop = fIsCurrent;
	}

	public boolean isNotTop() {
		return fNotTop;
	}

	/**
	 * Cursors are kept in a set inside fDataStorage, so duplicates collapse; fHasSockets lets the
	 * readers skip the map lookup.
	 */
	public void addAppMapSocketCursor(ITransactionElement result) {
		fHasSockets = true;
		Set set = (Set)this.get(fAppMapSocketKey);
		if(set==null) {
			set = new HashSet<Object>(2);
			put(fAppMapSocketKey, set);
		}
		set.add(result);	
	}

	/**
	 * Returns null when no socket cursor was ever added.
	 */
	public Iterator getAppMapSocketCursors() {
		if(fHasSockets) {
			Set set = (Set)this.get(fAppMapSocketKey);
			if(set!=null) {
				return set.iterator();
			}
		}
		return null;
	}

	/**
	 * Hands out the cursors once; every later call returns null, so socket metrics are updated a
	 * single time.
	 */
	public Iterator getAppMapSocketCursorsForMetricUpdate() {
		if(fHasSockets&&!fHasUpdatedSocketMetrics) {
			Set set = (Set)this.get(fAppMapSocketKey);
			if(set!=null) {
				fHasUpdatedSocketMetrics = true;
				return set.iterator();
			}
		}
		return null;
	}

	/**
	 * From now on finishTrace also clears cross-process data after the reentrancy cleanup.
	 */
	public void markStartTransaction() {
		actualCallbackOnEndTrace = kCallbackOnEndTransaction;
	}

	
    /**
     * Each boundary setter uses the component name stored for that tracer index, so
     * setComponentNameAt must have run for it first.
     */
    public final void setFrontBoundary(int tracerIndex)
    {
        fCacheProvider.getCurrentCache().setFrontBoundary(fComponentNames[tracerIndex]);
    }
    
    public final void setEndBoundary(int tracerIndex)
    {
        fCacheProvider.getCurrentCache().setEndBoundary(fComponentNames[tracerIndex]);
    }

    public final void setEntryPointBoundary(int tracerIndex)
    {
        fCacheProvider.getCurrentCache().setEntryPointBoundary(fComponentNames[tracerIndex]);
    }

	public final void unsetFrontBoundary(int tracerIndex)
    {
        fCacheProvider.getCurrentCache().unsetFrontBoundary(fComponentNames[tracerIndex]);
    }
    
    public final void unsetEndBoundary(int tracerIndex)
    {
        fCacheProvider.getCurrentCache().unsetEndBoundary(fComponentNames[tracerIndex]);
    }
    
    public final void unsetEntryPointBoundary(int tracerIndex)
    {
        fCacheProvider.getCurrentCache().unsetEntryPointBoundary(fComponentNames[tracerIndex]);
    }
    
    /**
     * True when the current cache holds a frontend name, on whatever thread the provider's cache
     * belongs to.
     */
    public final boolean hasFrontBoundary()
    {
        return fCacheProvider.getCurrentCache().getFrontend() != null;
    }
    
    public final String getFrontBoundary()
    {
        return fCacheProvider.getCurrentCache().getFrontend();
    }

    public String getEndBoundary()
    {
        return fCacheProvider.getCurrentCache().getBackend();
    }

    public String getEntryPointBoundary()
    {
        return fCacheProvider.getCurrentCache().getEntryPoint();
    }

    public void incrementErrorMetric()
    {
        fCacheProvider.getCurrentCache().incrementErrorMetric();
    }

	public ITransactionElement getLastFrontendCursor() {
	    return fTes.getLastFrontendCursor();
	}

	public void setLastFrontendCursor(ITransactionElement frontend) {
	    fTes.setLastFrontendCursor(frontend);
	}

	/**
	 * Keeps index positions: the result has one slot per tracer, with null where a tracer is
	 * absent or not of the type. A null class copies every tracer; before any start the result is
	 * empty.
	 */
	public ITracer[] getTracersByType(Class c)
	{
		ITracer[] result = new ITracer[fTracers != null ? fTracers.length : 0];
		for (int i = 0; i < result.length; ++i)
		{
			if (c == null || (fTracers[i] != null && c.isInstance(fTracers[i])))
			{
				result[i] = fTracers[i];
			}
		}

		return result;
	}

	/**
	 * Checks the probe's factories by type, not the allocated tracers.
	 */
	public boolean hasTraceFactoryClass(Class<?> traceClass) {
		ITracerFactory[] a;
		for (int i = 0, max = (a = getProbeInformation().getTracerFactories()).length; i < max; ++i)
		{
			if (a[i] != null && traceClass.isInstance(a[i]))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Matches by reference identity, not equals.
	 */
	public boolean hasTracerFactory(Object tracerFactory) {
		ITracerFactory[] a;
		for (int i = 0, max = (a = getProbeInformation().getTracerFactories()).length; i < max; ++i)
		{
			if (tracerFactory == a[i])
			{
				return true;
			}
		}
		return false;
	}

    public SharedCrossProcessData getSharedCrossProcessData() {
		return fCrossProcessCache;
	}

	/**
	 * Creates the support holder on demand; the provider stays null until setAppMapParent supplies
	 * one.
	 */
	public CrossCorrelationStringParameterProvider getCrossProcessStringParentProvider() {
		if(fAppMapSupport==null)
			fAppMapSupport = new AppMapSupportClass();
		return fAppMapSupport.fProvider;
	}

	/**
	 * An existing cross-process cache is kept; otherwise the parent's cache is shared, and without
	 * a parent the admin's cache is used. Example: a child with no cache and a parent holding one
	 * ends up sharing the parent's cache.
	 */
	public void setAppMapParent(CrossCorrelationStringParameterProvider provider,
			InvocationData fAppMapParent) {
		this.fCrossProcessCache = fCrossProcessCache==null?fAppMapParent!=null?fAppMapParent.fCrossProcessCache : CrossProcessCorrelationAdmin.getCrossProcessCorrelationCache():fCrossProcessCache;
		if(fAppMapSupport==null)
			fAppMapSupport = new AppMapSupportClass();
		fAppMapSupport.fAppMapParent = fAppMapParent;
		fAppMapSupport.fProvider = provider;
		
	}

	/**
	 * Requires an earlier setAppMapParent or getCrossProcessStringParentProvider, otherwise the
	 * support holder is null.
	 */
	public InvocationData getAppMapParent() {
		return fAppMapSupport.fAppMapParent;
	}

	/**
	 * Fills the cross-process cache from the admin only when none is attached yet.
	 */
	public void ensureCrossProcessCache() {
		if(fCrossProcessCache==null) {
			fCrossProcessCache = CrossProcessCorrelationAdmin.getCrossProcessCorrelationCache();
		}
	}

    public void setContainsFrontendTracer(boolean fContainsFrontendTracer)
    {
        this.fContainsFrontendTracer = fContainsFrontendTracer;
    }

	public ITransactionElement getStartTransactionElement()
	{
		return fCacheProvider.getCurrentCache().getStartTransactionElement();
	}

	public void setStartTransactionElement(ITransactionElement element)
	{
		fCacheProvider.getCurrentCache().setStartTransactionElement(element);
	}

	/**
	 * Affects instances built or started afterwards; existing ones keep their provider until their
	 * next startTrace.
	 */
	public static void setCacheHelper(ITransactionCacheProviderFactory cacheHelper) {
		fFactory = cacheHelper;
	}

	public static ITransactionCacheProviderFactory getCacheHelper() {
		return fFactory;
	}
	
	/**
	 * The next startTrace replaces this with the current factory's provider again.
	 */
	public void setDefaultCacheProvider() {
		fCacheProvider = kDefaultFactory.getProvider();
	}

	/**
	 * Static check against the factory's provider for whatever cache is current on the calling
	 * thread.
	 */
	public static boolean isFrontendMarkedForThisThread()
	{
		if (fFactory != null) {
			ITransactionCacheProvider cacheProvider = fFactory.getProvider();
			if (cacheProvider != null)
					return cacheProvider.getCurrentCache().getFrontend() != null;
		}
		return false;
	}

    /**
     * Stored in the shared transaction cache, not in this invocation's own fDataStorage.
     */
    public final Object putInTransactionCache(final Object key, Object value)
    {
    	return fCacheProvider.getCurrentCache().putInCache(key, value);
    }

    public final Object getFromTransactionCache(final Object key)
    {
    	return fCacheProvider.getCurrentCache().getFromCache(key);
    }

    public List<ITransactionInstance> getTransactionInstanceList() {
		return fCacheProvider.getCurrentCache().getTransactionInstanceList();
	}

    public TransactionCollectStatus getTransactionCollectionStatus() {
    	return fCacheProvider.getCurrentCache().getTransactionCollectionStatus();
	}

	public void setTransactionCollectStatus(TransactionCollectStatus tcs) {
		fCacheProvider.getCurrentCache().setTransactionCollectStatus(tcs);
	}

    public IStallPoint getStallPoint() {
    	return fCacheProvider.getCurrentCache().getStallPoint();
	}

	/**
	 * Comes from the current cache, not from this object.
	 */
	public int getThreadHashCode() {
		return fCacheProvider.getCurrentCache().getThreadHashCode();
	}

	/**
	 * Returns the provider itself, which resolves the current cache on each use.
	 */
	public ITransactionCacheProvider getVirtualCursor() {
		return fCacheProvider;
	}

	public void setMarkedForDiscoveryTrace(boolean discoveryTrace) {
		fCacheProvider.getCurrentCache().setMarkedForDiscoveryTrace(discoveryTrace);
	}

	public boolean isMarkedForDiscoveryTrace() {
		return fCacheProvider.getCurrentCache().isMarkedForDiscoveryTrace();
	}

    /**
     * Reports not aborted before transaction-element support exists.
     */
    public boolean isTransactionAborted()
    {
        if (fTes != null)
        {
            return fTes.isTransactionAborted();
        }
        else
        {
            return false;
        }
    }

    public void notifyStackElementOfNewCrossCorrelation(Object cid) {
    	fCacheProvider.getCurrentCache().notifyStackElementOfNewCrossCorrelation(cid);
	}

	/**
	 * Registers for later notification only while the cache's correlation id has not yet been
	 * invoked.
	 */
	public void submitForLateCrossCorrelationNotification() {
		if (!fCacheProvider.getCurrentCache().isCorrelationIdWasInvoked())
		{
			fCacheProvider.getCurrentCache().addStackElementForNotificationOnCrossCorrelation(this); 
		}
	}

    /**
     * When true, start and finish loops stop and startTrace may rethrow the recorded exception.
     */
    private boolean fShouldStub;
    private boolean fShouldRunSpecialTracer;
    
    public boolean hasSandwich()
    {
        return fTes.hasSandwich();
    }

	
	/**
	 * Created lazily so invocations without cross-process correlation do not pay for it.
	 */
	static class AppMapSupportClass {
		CrossCorrelationStringParameterProvider fProvider;
		volatile InvocationData fAppMapParent;
	}
	
	private volatile SharedCrossProcessData fCrossProcessCache;
	private AppMapSupportClass fAppMapSupport;
	/**
	 * Null, a per-invocation TransactionElementSupportClass, or the shared emergency stub.
	 */
	private volatile BaseTransactionElementSupportClass fTes;

	/**
	 * Every invocation in emergency mode shares one stub that reports aborted and ignores writes.
	 */
	public void setEmergencyMode() {
		fTes = EmergencyTransactionSupportClass.kEmergencyTes;
	}

	/**
	 * Inner class so it can read the outer provider and fStartedTransaction; arrays are sized to
	 * the factory count and created on first use.
	 */
	class TransactionElementSupportClass extends BaseTransactionElementSupportClass
	{
		ITransactionElement[] fStartCursors;
		ITransactionElement fCursor;
		ITransactionElement fLastFrontend;
		boolean kHasDefaultBackend;
		final int fSize;
		int fStartedTransactionTracer = -1;
		int[] fStartInstancePosition;

        public TransactionElementSupportClass()
		{
		    fSize = InvocationData.this.getProbeInformation().getTracerFactories().length;
		}

		/**
		 * With no provider only the cursor's validity counts; otherwise an aborted cache wins,
		 * then an invalid cursor. With no cursor the transaction is not aborted.
		 */
		public boolean isTransactionAborted()
		{
			if (InvocationData.this.fCacheProvider == null)
			{
			    if (fCursor == null)
			    {
			        return false;
			    }
			    else
			    {
			    	return fCursor.isNotValid();
			    }
			}
			else if (InvocationData.this.fCacheProvider.getCurrentCache().isTransactionAborted())
			{
				return true;
			}
			else if (fCursor == null)
			{
				return false;
			}
			else
			{
				return fCursor.isNotValid();
			}
		}

		/**
		 * Returns the factory count, not the number of filled slots; unset slots are null.
		 */
		final public int getStartCursorsCount()
		{
			if(fStartCursors==null)
				fStartCursors = new ITransactionElement[fSize];
			return fSize;
		}

		/**
		 * The index must be below the factory count.
		 */
		final public ITransactionElement getStartCursorAt(int index)
		{
			if (fStartCursors == null)
			{
				fStartCursors = new ITransactionElement[fSize];
			}        
            return fStartCursors[index];
		}
		
		/**
		 * The array is wrapped, not copied, so the iterator reflects later setStartCursorAt calls.
		 */
		final public Iterator<ITransactionElement> getStartCursorsIterator() {
			if(fStartCursors==null)
				fStartCursors = new ITransactionElement[fSize];
			List<ITransactionElement> result = Arrays.asList(fStartCursors);
			return result.iterator();
		}

		/**
		 * Also makes the cursor current, so getCursor returns the most recently set start cursor.
		 */
		final public void setStartCursorAt(ITransactionElement cursor, int index) {
			if(fStartCursors==null)
				fStartCursors = new ITransactionElement[fSize];
			fStartCursors[index] = cursor;
			this.setCursor(cursor);
		}
		
		/**
		 * Returns 0 until a position has been set for any tracer.
		 */
		final public int getStartInstancePositionAt(int tracerIndex) {
			if(fStartInstancePosition!=null) {
				return fStartInstancePosition[tracerIndex];
			} else {
				return 0;
			}
		}

		final public void setStartInstancePositionAt(int position, int index) {
			if(fStartInstancePosition==null)
				fStartInstancePosition = new int[fSize];
			fStartInstancePosition[index] = position;
			
		}

		final public ITransactionElement getCursor()
		{
			return fCursor;
		}

		final public void setCursor(ITransactionElement e)
		{
			fCursor = e;
		}

		final public ITransactionElement getLastFrontendCursor()
		{
		    return fLastFrontend;
		}
		
		final public void setLastFrontendCursor(ITransactionElement frontend)
		{
		    fLastFrontend = frontend;
		}

		/**
		 * Reads the flag raised by setHasNewCursor; it is never reset here.
		 */
		final public boolean hasNewAppMapCursor()
		{
		    return kHasDefaultBackend;
		}

        public final void setHasNewCursor()
        {
            kHasDefaultBackend = true;
        }

        /**
         * The first tracer to start blame is recorded; later tracers are ignored.
         */
        public final void setStartedBlame(int tracer) {
            if(fStartedTransactionTracer<0) {
                fStartedTransactionTracer = tracer;
            }
        }
        
        public final boolean hasBeenPushedAlready() {
            return fStartedTransactionTracer>=0;
        }


		/**
		 * True only for the recorded tracer and only after setStartedTransaction.
		 */
		public final boolean startedTransaction(int tracerIndex) {
			return InvocationData.this.fStartedTransaction && tracerIndex == fStartedTransactionTracer;
		}
		
		public final boolean startedBlame(int tracerIndex) {
			return tracerIndex == fStartedTransactionTracer;
		}

		/**
		 * Example: tracer 1 recorded and a transaction started gives kStartedTransaction for index
		 * 1 and kNone for index 0; without a started transaction index 1 gives kStartedBlame.
		 */
		public final int getTransactionStatus(int tracerIndex) {
			if(tracerIndex==fStartedTransactionTracer) {
				if(InvocationData.this.fStartedTransaction) {
					return kStartedTransaction;
				} else {
					return kStartedBlame;
				}
			} else {
				return kNone;
			}
		}
	}
	
	static class EmergencyTransactionSupportClass extends BaseTransactionElementSupportClass
    {
        /**
         * One shared instance serves every invocation in emergency mode.
         */
        public static final EmergencyTransactionSupportClass kEmergencyTes = new EmergencyTransactionSupportClass();

        public boolean isTransactionAborted()
        {
            // Always aborted, so callers stop recording transaction elements.
            return true;
        }

        public ITransactionElement getLastFrontendCursor()
        {
            return null;
        }
        
        public void setLastFrontendCursor(ITransactionElement frontEnd)
        {
            /* Nothing */
        }

        public boolean hasNewAppMapCursor()
        {
            return false;
        }

        public void setHasNewCursor() {
           /* Nothing */
        }

        public int getStartCursorsCount()
        {
            return 0;
        }

        public ITransactionElement getStartCursorAt(int index)
        {
            return null;
        }
        
        /**
         * Returns null rather than an empty iterator, so callers must check.
         */
        public Iterator getStartCursorsIterator()
        {
            return null;
        }
        
        public void setStartCursorAt(ITransactionElement cursor, int index)
        {
            // Nothing;
        }
        
        public int getStartInstancePositionAt(int tracerIndex)
        {
            return 0;
        }
        
        public void setStartInstancePositionAt(int position, int index)
        {
            // Nothing
        }
        
        public ITransactionElement getCursor()
        {
            return null;
        }
        
        public void setCursor(ITransactionElement e)
        {
            // Nothing
        }

        public void setStartedBlame(int tracer)
        {
        }

        public boolean hasBeenPushedAlready()
        {
            return false;
        }

        public boolean startedTransaction(int tracerIndex)
        {
            return false;
        }
        
        public boolean startedBlame(int tracerIndex)
        {
            return false;
        }

        public int getTransactionStatus(int tracerIndex)
        {
            return InvocationData.kNone;
        }
    }
	
	/**
	 * Holds thread and sandwich state common to both modes; the rest is per-mode.
	 */
	abstract static class BaseTransactionElementSupportClass
	{
		/**
		 * Volatile because it may be read from threads other than the one that set it.
		 */
		volatile Runnable fMyThread;
		private boolean fHasSandwich;

		public final void setMyThread(Runnable thread)
		{
			fMyThread = thread;
		}
		
		public final Runnable getMyThread()
		{
			return fMyThread;
		}

        public void setHasSandwich(boolean hasSandwich)
        {
            fHasSandwich = hasSandwich;
        }

        public boolean hasSandwich()
        {
            return fHasSandwich;
        }

        abstract boolean isTransactionAborted();
        
        public abstract int getStartCursorsCount();

        public abstract ITransactionElement getStartCursorAt(int index);

        public abstract Iterator<ITransactionElement> getStartCursorsIterator();
        
        public abstract void setStartCursorAt(ITransactionElement cursor, int index);

        public abstract int getStartInstancePositionAt(int tracerIndex);

        public abstract void setStartInstancePositionAt(int position, int index);

        public abstract ITransactionElement getCursor();

        public abstract void setCursor(ITransactionElement e);

        public abstract ITransactionElement getLastFrontendCursor();

        public abstract void setLastFrontendCursor(ITransactionElement frontend);

        public abstract boolean hasNewAppMapCursor();

        public abstract void setHasNewCursor();

        public abstract void setStartedBlame(int tracer);

        public abstract boolean hasBeenPushedAlready();

        public abstract boolean startedTransaction(int tracerIndex);

        public abstract boolean startedBlame(int tracerIndex);

        public abstract int getTransactionStatus(int tracerIndex);
	}

	/**
	 * The trace must not be null; it receives this probe's information before any hook runs.
	 */
	public final void setSustainabilityTrace(ISustainabilityServiceTrace trace)
	{
		this.sustainabilityTrace = trace;
		trace.setProbeInfo(this.getProbeInformation());
	}

	/**
	 * Replaces any existing holder, so values set earlier are lost; -1 marks each time as not set.
	 */
	public final void initializeForSpecialTimes()
	{
		st = new SpecialTimes();
        st.fCPUFinishTime = -1;
        st.fCPUFinishTimeNanos = -1;
		st.fCPUStartTime = -1;
		st.fCPUStartTimeNanos = -1;
		st.fWallClockFinishTimeNanos = -1;
		st.fWallClockStartTimeNanos = -1;
	}

	/**
	 * In old mode fTes is left as it was, normally null, so fTes-delegating methods must not be
	 * used.
	 */
	public final void initializeForTransactionElements(boolean isOldMode, boolean hasSandwich)
	{
		if (!isOldMode)
    	{
    		fTes = new TransactionElementSupportClass();
    		fTes.setHasSandwich(hasSandwich);
    		// Records the thread held by the current cache as the owner of these elements.
    		setMyThread(fCacheProvider.getCurrentCache().getThread());
    	}
	}

	public boolean hasASPSupport() { return false; }
    /**
     * True once setServletSupport has run.
     */
    public boolean hasServletSupport() { return servletSupport!=null; }
	
	/**
	 * Volatile so servlet data set on one thread is seen by others.
	 */
	private volatile ServletSupportClass servletSupport;
    
    /**
     * Groups the request, servlet, helper, loader context, cached attributes, map provider and
     * lazy parameter map of one servlet call.
     */
    public static class ServletSupportClass {
		public LazyMap servletParametersMap;
		public Object request;
		public Object servlet;
		private Map cacheAttributeRequestMap;
		public IHttpRequestHelper helper;
		private LazyMap.ILazyMapProvider provider;
		private LoaderContext context;
		public String appName;
    	
		public ServletSupportClass(final Object frequest,
				final Object fservlet, 
				final IHttpRequestHelper fhelper, 
				final LoaderContext fcontext, 
				final Map fcacheParameterMap, 
				final LazyMap.ILazyMapProvider fprovider, 
				final LazyMap map) {
			request = frequest;
			servlet = fservlet;
			helper = fhelper;
			context = fcontext;
			cacheAttributeRequestMap = fcacheParameterMap;
			provider = fprovider;
			servletParametersMap = map;
		}
    }

    /**
     * Replaces any earlier servlet support with a new holder built from the arguments.
     */
    public void setServletSupport(final Object request, final Object servlet, final IHttpRequestHelper helper, final LoaderContext context, final Map cacheParameterMap,
            final LazyMap.ILazyMapProvider provider, final LazyMap servletParameterMap)
	{
	    servletSupport = new ServletSupportClass(request, servlet, helper, context, cacheParameterMap, provider, servletParameterMap);
	}

	/**
	 * Returns null when no servlet support was set.
	 */
	public Map getServletParameterMap()
	{
	    return servletSupport==null?null:servletSupport.servletParametersMap;
	}

    public ServletSupportClass getServletSupport() {
        return servletSupport;
    }
    
    /**
     * Stores the support in the shared transaction cache so other invocations in the same
     * transaction can reach it.
     */
    public void setServletSupportInTransactionCache(final ServletSupportClass support) {
        fCacheProvider.getCurrentCache().setServletSupport(support);
    }
    
    private boolean socketClamped =  false;
    
    public boolean isSocketClamped() {
		return socketClamped;
	}

	public void setSocketClamp(boolean clamp) {
		this.socketClamped = clamp;
	}

	public AutoTracingCollectStatus getAutoTracingCollectStatus() {
    	return fCacheProvider.getCurrentCache().getAutoTracingCollectStatus();
	}

	public void setAutoTracingCollectStatus(AutoTracingCollectStatus aTCS) {
		fCacheProvider.getCurrentCache().setAutoTracingCollectStatus(aTCS);
	}

    public boolean IMethodTracer_shouldStub()
    {
        return fShouldStub;
    }

    /**
     * Enabling stubbing releases every tracer and clears its slot, which also stops the start and
     * finish loops at their next check. Requires fTracers to exist; a second call finds only empty
     * slots.
     */
    public void IMethodTracer_setShouldStub(boolean flag)
    {
        fShouldStub = flag;
        if (flag) {
	        releaseTracers();
			for (int i = 0; i < fTracers.length; i++) {
				fTracers[i] = null;
			}
        }
    }

    public boolean IMethodTracer_shouldReportAllocatedBytesMetric()
    {
        return shouldReportAllocatedBytes;
    }

    public void IMethodTracer_setShouldReportAllocatedBytesMetric(boolean flag)
    {
        shouldReportAllocatedBytes = flag;
    }

    public boolean IMethodTracer_shouldDecorateCPUTiming()
    {
        return shouldDecorateCPUTiming;
    }

    public void IMethodTracer_setShouldDecorateCPUTiming(boolean flag)
    {
        shouldDecorateCPUTiming = flag;
    }

    /**
     * Writes the thread-shared state, so the next startTrace or finishTrace on this thread, for
     * any invocation reading it, bypasses the reentrancy guard once.
     */
    public void IMethodTracer_setReentrancyOverwrite(boolean flag)
    {
        fThreadLocal.reentrancyOverwrite = flag;
    }
    
	/**
	 * Called after the tracers finish and the reentrancy flags are reset, with this invocation as
	 * argument.
	 */
	public static interface IPostfinishTraceCallback {
		public void doPostFinishCallback(InvocationData id);
	}

    /**
     * Read on every call, so the mode may differ between startTrace and finishTrace.
     */
    private boolean checkForNoneOverheadMode(){
    	return OverheadMode.ABSOLUTE_LOW == OverheadAdministrator.getOverheadMode();
    }

    /**
     * Action run at the end of finishTrace; the two implementations differ in whether
     * cross-process data is cleared.
     */
    private interface ICallbackOnEndTrace{
    	void executeOnFinally(InvocationData data, InvocationDataThreadLocal dataInfo);
    	void executeOnEndTransaction(InvocationData data, InvocationDataThreadLocal dataInfo);
    }
}
