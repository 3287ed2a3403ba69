/*
 * Records a per-thread call tree of instrumented methods in flat int and long arrays, so that a
 * push or pop writes array slots instead of creating an element object per call. The nested
 * virtual stack owns the arrays, counters and limits, while the outer class is only a view that
 * reads one element's nine-int block at its cursor; the stack keeps fixed views for the top, the
 * parent, the last popped element, the exception element and the element with the largest own
 * time. Callers obtain a tracer from getThreadLocalTracerInstance, which returns either the stack
 * itself, a front-end candidate or a fallback tracer; start calls push and finish calls pop. When
 * the popped element is the transaction's root, the stack reports visibility-gap and
 * sustainability figures and tears itself down. Teardown either resets the stack in place or
 * checks it into a cache under its correlation GUID and installs a fresh stack for the thread.
 */
package com.dorratra.introscope.agent.trace.intelligent;

import com.dorratra.agent.main.DesperationIntelligentTracerHelper;
import com.dorratra.agent.main.IIntelligentInstrumentationTracerHelper;
import com.dorratra.introscope.agent.AgentNotAvailableException;
import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.blame.VirtualStack;
import com.dorratra.introscope.agent.correlation.CrossProcessCorrelationAdmin;
import com.dorratra.introscope.agent.errors.ErrorReportingService;
import com.dorratra.introscope.agent.feature.ErrorFeature;
import com.dorratra.introscope.agent.trace.ICallbackOnTraceSendEvent;
import com.dorratra.introscope.agent.trace.IEntryPointShutoff;
import com.dorratra.introscope.agent.trace.IIntelligentInstrumentationMethodTracer;
import com.dorratra.introscope.agent.trace.IIntelligentInstrumentationStackElement;
import com.dorratra.introscope.agent.trace.IInvocationDataParameterCallback;
import com.dorratra.introscope.agent.trace.IMethodTracer;
import com.dorratra.introscope.agent.trace.IStackElement;
import com.dorratra.introscope.agent.trace.ITracerFactory;
import com.dorratra.introscope.agent.trace.IWallClockDelegate;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ProbeInformation;
import com.dorratra.introscope.agent.trace.StartTransactionStackElement;
import com.dorratra.introscope.agent.trace.cas.AMixedTransactionElement;
import com.dorratra.introscope.agent.trace.cas.BlameTransactionElement;
import com.dorratra.introscope.agent.trace.cas.IStallPoint;
import com.dorratra.introscope.agent.trace.cas.IThreadLocalObjectFactory;
import com.dorratra.introscope.agent.trace.cas.ITransactionCache;
import com.dorratra.introscope.agent.trace.cas.ITransactionCacheProvider;
import com.dorratra.introscope.agent.trace.cas.ITransactionCacheProviderFactory;
import com.dorratra.introscope.agent.trace.cas.ITransactionElement;
import com.dorratra.introscope.agent.trace.cas.ITransactionInstance;
import com.dorratra.introscope.agent.trace.cas.TransactionTransitionException;
import com.dorratra.introscope.agent.trace.hc2.EntryPointTracer;
import com.dorratra.introscope.agent.trace.hc2.WilyTransactionStructure;
import com.dorratra.introscope.agent.trace.intelligent.frontend.FrontEndCandidateAnalyzer;
import com.dorratra.introscope.agent.trace.intelligent.frontend.FrontendCandidate;
import com.dorratra.introscope.agent.trace.intelligent.frontend.FrontendCandidatePerformance;
import com.dorratra.introscope.agent.transactiontrace.SharedCrossProcessData;
import com.dorratra.introscope.agent.transactiontrace.TransactionCollectStatus;
import com.dorratra.introscope.spec.server.transactiontrace.TransactionComponentData;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.properties.AttributeListing;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Lightweight view of an element kept in a HighPerformanceIntelligenceStackElementVirtualStack.
 * The actual stack data is kept in the HighPerformanceIntelligenceStackElementVirtualStack.
 * <p>
 * Each element occupies {@link #kSpaceNeededForElement} consecutive integers in the
 * virtual stack, starting at the element's cursor; each integer corresponds to a conceptual field.
 */
public class HighPerformanceIntelligenceStackElement implements IIntelligentInstrumentationStackElement
{
	static final Module kModule = new Module("IISustainability");

	/**
	 * Slot offsets inside an element's block: parent cursor (-1 for the root), index of the start
	 * time in fTimeStack (the end time is at that index plus one), recursion count (-1 when not
	 * re-entered), tracer code (-1 for elements pushed from InvocationData), and index into the
	 * per-element object arrays (-1 for tracer-code elements).
	 */
	private static final int kOffsetToParent = 0;
	private static final int kOffsetToTime = 1;
	private static final int kOffsetToRecursionCount = 2;
	private static final int kOffsetToTracerCode = 3;
	private static final int kOffsetToStackElement = 4;
	/**
	 * Further slots: started-transaction flag (written only by setStartedTransaction), index into
	 * fExceptions, cursor of the most recently pushed child, and the summed durations of popped
	 * children, from which the element's own time is derived.
	 */
	private static final int kOffsetToStartedTransaction = 5;
	private static final int kOffsetToException = 6;
	private static final int kOffsetToLastChild = 7;
	private static final int kOffsetToChildrenDuration = 8;

	/**
	 * The first push advances the free-space cursor from 0 to 9 before writing, so element n
	 * (counting from 1) starts at cursor n*9, e.g. the third at 27, and the block at cursor 0
	 * holds no element.
	 */
	public static final int kSpaceNeededForElement = 9;

	/**
	 * Lazily resolved from the agent in getHelper; stays null while no agent is known.
	 */
	private static volatile IIntelligentInstrumentationTracerHelper helper = null;
	private static volatile IAgent fAgent = null;

	// this flag is the master flag for activating the VisibilityGap processor in context of the Deeptrace Agent
	private volatile static boolean sIsVisibilityGapProcessorEnabled = false;

	/**
	 * Initial capacities: 256 element blocks with two time slots each, 128 object slots (slot 0
	 * stays unused because the counter is pre-incremented) and 16 exception slots.
	 */
	private static final int kInitialSize = 256;
	private static final int kInitialObjectStackSize = 128;
	private static final int kInitialExceptionSize = 16;

	/**
	 * Backing stack this view reads; every view created by one stack shares that stack's arrays,
	 * so views stay valid only while the stack holds the same transaction.
	 */
	final HighPerformanceIntelligenceStackElementVirtualStack fStack;

	public static void setIsVisibilityGapProcessorEnabled(boolean val)
	{
		HighPerformanceIntelligenceStackElement.sIsVisibilityGapProcessorEnabled = val;
	}

	/**
	 * Fetches the helper from the agent's tracer administrator on first use; a failure is logged
	 * and leaves the field null, so the next call tries again. Returns null while no agent has
	 * been obtained.
	 */
	public static IIntelligentInstrumentationTracerHelper getHelper()
	{
		if (helper == null && fAgent != null)
		{
			try
			{
				helper = fAgent.IAgent_getTracerAdministrator().getIntelligentInstrumentationService();
			} catch (Exception e)
			{
				Logger.logException(e);
			}
		}
		return helper;
	}

	/**
	 * Retries AgentShim.getAgent while no agent is cached; any exception is swallowed and null is
	 * returned.
	 */
	public static IAgent getAgent()
	{
		if (fAgent == null)
		{
			try
			{
				fAgent = AgentShim.getAgent();
			} catch (Exception e)
			{
			}
		}

		return fAgent;
	}

	/**
	 * Defaults copied into each stack by initialize and reinit, so a change takes effect from the
	 * next transaction on a thread: the cap on deep-trace elements and the cap on deep-trace
	 * pushes in a row without an InvocationData start or finish in between.
	 */
	static public volatile int sMaxCount = 1000;
	static public volatile int sMaxCountSinceLastInvocationData = 10;

	/**
	 * state: index of this element's first slot in the Virtual Stack
	 * (HighPerformanceIntelligenceStackElementVirtualStack).
	 */
	int fCurrentCursor = 0;

	/**
	 * Placeholder returned by getTracer when no naming data can be found; it has five entries, so
	 * getProbeMethodScoreLevel's length check yields null for it.
	 */
	private static String[] fFakeProbeInfo = null;

	/**
	 * Resolves the agent when the class loads; the placeholder array is assigned only when that
	 * succeeds.
	 */
	static
	{
		try
		{
			fAgent = AgentShim.getAgent();
			fFakeProbeInfo = new String[]{"fakeProbeClassName", "fakeProbeMethodName", "fakeString", "fakeParameter", "fakeProbeClassName::fakeProbeMethodName"};
		} catch (AgentNotAvailableException e)
		{
		}
	}

	/**
	 * Per-thread owner of the element arrays, also acting as the method tracer for deep-trace
	 * calls and as the callback target for harvest start and trace send. A thread obtains its
	 * instance through the thread-local factory registered in the static block below.
	 */
	public static final class HighPerformanceIntelligenceStackElementVirtualStack implements IIntelligentInstrumentationMethodTracer, com.dorratra.introscope.agent.trace.ICallbackOnStartHarvestTransaction, ICallbackOnTraceSendEvent
	{
		AtomicBoolean fUseFlag = new AtomicBoolean(false);
		String fTransactionGUID = null;
		private List<OnSentCallback> fOnSentCallbacks;

			/**
			 * Per-thread flags and the transaction-trace top snapshot; reset by
			 * resetUnusedObjectsInStack, and its sampling flags also by checkForTransactionEnd.
			 */
			public final IntelligentInstrumentationThreadLocalObject sIntelligentThreadLocalObject = new IntelligentInstrumentationThreadLocalObject(false);

		ErrorElementsParameterContainer fErrorElementsParameterContainer = new ErrorElementsParameterContainer();
		public static ITransactionCacheProviderFactory sCacheProviderFactory;
		/**
		 * Reusable views into fStack for the current top, the element that last recorded an
		 * exception, the parent of the top and the last popped element. Callers receive these same
		 * objects, so a returned view changes on the next push or pop.
		 */
		final HighPerformanceIntelligenceStackElement fTopStackElement;
		final HighPerformanceIntelligenceStackElement fExceptionElement;
		final HighPerformanceIntelligenceStackElement prevElement;
		final HighPerformanceIntelligenceStackElement poppedElement;

		/**
		 * Growth steps: 64 elements per growth of the int and long arrays (576 ints and 128
		 * longs), 32 slots per growth of the object arrays.
		 */
		private static final int kIncreaseBatchCardinality = 64;
        private static final int kIncreaseBatch = kIncreaseBatchCardinality * kSpaceNeededForElement; // 576
        private static final int kIncreaseLongBatch = kIncreaseBatchCardinality * 2; // 128
        private static final int kIncreaseObjectBatchCardinality = 32;


		/**
		 * Every view starts at cursor -1, meaning an empty stack, so the first push sees parent -1
		 * and starts a transaction.
		 */
		HighPerformanceIntelligenceStackElementVirtualStack ()
		{
			fTopStackElement = new HighPerformanceIntelligenceStackElement(-1, this);
			prevElement = new HighPerformanceIntelligenceStackElement(-1, this);
			poppedElement = new HighPerformanceIntelligenceStackElement(-1, this);
			fExceptionElement = new HighPerformanceIntelligenceStackElement(-1, this);
			fMaxResponseTimeElement = new HighPerformanceIntelligenceStackElement(-1, this);
			fLastReportedVisibilityGapElement = new VisibilityGapElement();
			fSuggestedFrontEnd = new FrontendCandidate(this, fAgent);
			initialize();
			sCacheProviderFactory = InvocationData.getCacheHelper();
		}

		/**
		 * Clears counters and flags, copies the static caps into the instance, derives the total
		 * clamp from them, and registers the stack with the front-end analyzer.
		 */
		private void initialize()
		{
			fCount = 0;
			fDeepCompCount = 0;
			fRuntimeCompCount = 0;
			fNormalStackElementCount = 0;
			fCountExceptions = 0;
			fCountSinceLastInvocationData = 0;
			fCurrentFreeSpace = 0;
			fAgentShimThreadLocal = null;
			fTraced = false;
			fShouldSetTracerFlag = false;
			fHasFrontendFlag = false;
			fIsBadEntryPointCheckComplete = false;
			fIncreased = false;
			fErrorSnapshotTriggered = false;

			fMaxCount = sMaxCount;
			fMaxNormalComponentCount = WilyTransactionStructure.fComponentCountClamp;
			initTotalCompCount();

			fMaxCountSinceLastInvocationData = sMaxCountSinceLastInvocationData;
			registerWithFrontendAnalyzer();
		}

		private void registerWithFrontendAnalyzer()
		{
			FrontEndCandidateAnalyzer.registerDeepStack(this);
		}

		/**
		 * Agent-shim handle cached per transaction; used to flag the thread as being in agent code
		 * around deep-trace pushes and pops.
		 */
		Object fAgentShimThreadLocal = null;
		/**
		 * Set while a pushed InvocationData has a backend in its current cache; while set, popped
		 * elements cannot become the element with the largest own duration.
		 */
		boolean bWithinBackendCall = false;
		/**
		 * Elements pushed since the last reset, of both kinds; it also names each element's time
		 * slots, 2*fCount and 2*fCount+1.
		 */
		int fCount;
		int fDeepCompCount;	// How many DeepTrace components have been collected
		int fRuntimeCompCount;
		/**
		 * Number of InvocationData elements; pre-incremented, so it is also the object-array index
		 * of the latest one, starting at 1.
		 */
		int fNormalStackElementCount;
                int fCountExceptions;
		/**
		 * Counter values at which arrays must grow before the next push; each is kept one below
		 * the current capacity.
		 */
		int fIncreaseSize = kInitialSize - 1;
		int fIncreaseSizeStackElements = kInitialObjectStackSize - 1;
		int fIncreaseSizeExceptions = 15;
		int fProbeHashCode;
		/**
		 * Deep-tracing switch for this thread; turned on when an InvocationData push starts a
		 * transaction and read by shouldSetTracer.
		 */
		boolean fShouldSetTracerFlag = false;
		boolean fHasFrontendFlag = false;
		boolean fIsBadEntryPointCheckComplete = false;
		int fCurrentFreeSpace = 0;
		/**
		 * Set by prepareOnStartHarvestTransaction; while false, tearMeDown only drops the shim
		 * handle and reinit clears only the call counters.
		 */
		boolean fTraced = false;
		/**
		 * Whether teardown hands this stack to the transaction cache instead of resetting it in
		 * place; see markShouldCache.
		 */
		private boolean fShouldBeCached = false;
		boolean fIncreased = false;
		boolean fErrorSnapshotTriggered = false;
		int fCountSinceLastInvocationData = 0;
		public int fMaxCount;
		private int fMaxCountSinceLastInvocationData;

		/*
		 * Clamp on the total number of elements (deep trace and normal) collected in one transaction.
		 */
		private int fMaxTotalComponentCount;
		private int fMaxNormalComponentCount;

		/**
		 * Diagnostic counters: tracer requests, deep-trace starts and InvocationData starts.
		 */
		int fAllCallCounts = 0;
		int fCallCounts = 0;
		int fInvocationDataCounts = 0;
		/**
		 * Element blocks and their start and end times; element n's times live at 2n and 2n+1, and
		 * the end stays -1 until the element is popped.
		 */
		int[] fStack = new int[ kInitialSize * kSpaceNeededForElement];
		long[] fTimeStack = new long[kInitialSize * 2];
		/**
		 * Per-InvocationData-element objects, indexed by the object index in the element's block.
		 */
		ProbeInformation[] fProbeInfos = new ProbeInformation[kIncreaseObjectBatchCardinality * 4 ];
		int[] fInvocationIds = new int[kIncreaseObjectBatchCardinality * 4 ];
		/**
		 * TransactionComponentData per element, indexed by cursor; allocated by prepareTcdStorage
		 * and dropped on trace send and on reinit.
		 */
		TransactionComponentData[] fTcds;
		/**
		 * Recorded exceptions, indexed by the element's exception slot.
		 */
		Throwable[] fExceptions = new Throwable[kInitialExceptionSize ];
		/**
		 * Scratch fields filled by getTracer for the view being named; each name getter refreshes
		 * them immediately before reading.
		 */
		String[] fProbeInfo;
		ProbeInformation fProbeInformation;
		/**
		 * Optional source of start and finish times for deep-trace elements, set by the clock
		 * variant of getThreadLocalTracerInstance; without it wall-clock milliseconds are used.
		 */
		private IWallClockDelegate fClockDelegate = null;
		/**
		 * Weak references to the first and last AMixedTransactionElement among an InvocationData's
		 * start cursors, so a kept stack does not keep those elements reachable.
		 */
		WeakReference<AMixedTransactionElement>[] fFirstStartTransactionElement = new WeakReference[kIncreaseObjectBatchCardinality * 4 ];
		WeakReference<AMixedTransactionElement>[] fLastStartTransactionElement = new WeakReference[kIncreaseObjectBatchCardinality * 4 ];

		/**
		 * Front-end candidate tracer handed out while deep tracing is off for the thread.
		 */
		final FrontendCandidate fSuggestedFrontEnd;
		/**
		 * Largest own duration seen in the transaction, its percentage of the root duration, and
		 * the view on that element.
		 */
		int fMaxResponseTimeSoFar = 0;
		long fMaxResponseTimeSoFarPercentage = 0;
		final HighPerformanceIntelligenceStackElement fMaxResponseTimeElement;
		/**
		 * Identity of the element last reported as a visibility gap, used to skip reporting the
		 * same element twice in a row.
		 */
		final VisibilityGapElement fLastReportedVisibilityGapElement;

		/**
		 * indicates whether the deep trace transaction was sent to EM already or not
		 */
		private final AtomicBoolean fTransactionWasSentToEM = new AtomicBoolean(false);

		/**
		 * Index of this stack among the stacks kept for one transaction GUID.
		 */
		private int fPerDeepStackGuidIndex;

		/**
		 * Counter shared among stacks of one GUID; only set and read through the accessors below.
		 */
		private AtomicInteger fPerGuidCounterRef;

		public ITransactionCacheProvider getProvider()
		{
			return null;
		}

		/**
		 * Factory the thread-local machinery calls to create a stack on a thread's first access.
		 */
		private static final IThreadLocalObjectFactory kStackFactory = new IThreadLocalObjectFactory()
		{
			public Object makeNewThreadLocalObject(final Runnable myThread)
			{
				return new HighPerformanceIntelligenceStackElementVirtualStack();
			}
		};

		/**
		 * Registers the factory when the class loads, before any getThreadLocal call can need it.
		 */
		static
		{
			IThreadLocalObjectFactory.ThreadLocalFactories.IntelligentInstrumentationFactory.setFactory(kStackFactory);
		}

		/**
		 * Returns the calling thread's stack through the registered factory; the cache-provider
		 * factory is fetched here if no constructor has set it yet.
		 */
		public final static HighPerformanceIntelligenceStackElementVirtualStack getThreadLocal()
		{
			if (sCacheProviderFactory == null)
			{
				sCacheProviderFactory = InvocationData.getCacheHelper();
			}
			return (HighPerformanceIntelligenceStackElementVirtualStack) sCacheProviderFactory.getExternalThreadLocalObject(
					IThreadLocalObjectFactory.ThreadLocalFactories.IntelligentInstrumentationFactory);
		}

		/**
		 * Like getThreadLocal but through the OrNull lookup; callers treat a null result as no
		 * stack for this thread and return.
		 */
		public final static HighPerformanceIntelligenceStackElementVirtualStack getThreadLocalOrNull()
		{
			if (sCacheProviderFactory == null)
			{
				sCacheProviderFactory = InvocationData.getCacheHelper();
			}
			return (HighPerformanceIntelligenceStackElementVirtualStack) sCacheProviderFactory.getExternalThreadLocalObjectOrNull(
					IThreadLocalObjectFactory.ThreadLocalFactories.IntelligentInstrumentationFactory);
		}

		/**
		 * Installs the replacement as the calling thread's stack; used after the current stack was
		 * checked into the cache.
		 */
		public final static void replaceStack(HighPerformanceIntelligenceStackElementVirtualStack replacement)
		{
			sCacheProviderFactory.setExternalThreadLocalObject(
					IThreadLocalObjectFactory.ThreadLocalFactories.IntelligentInstrumentationFactory, replacement);
		}

		public final static IStackElement push(InvocationData stackElement)
		{
			HighPerformanceIntelligenceStackElementVirtualStack stack = getThreadLocal();
			return stack.myPush(stackElement);
		}

		/**
		 * Re-entry of the invocation id already on top only bumps the top's recursion count and
		 * returns the top. Otherwise a new element is pushed; if it is the first, it is flagged as
		 * transaction start, the InvocationData is given this thread's stack, and the
		 * StartTransactionStackElement instance is returned as a signal; else the parent view is
		 * returned.
		 */
		public final IStackElement myPush(InvocationData stackElement)
		{
			HighPerformanceIntelligenceStackElement cursor = fTopStackElement;
			if (stackElement.getInvocationId() == cursor.getInvocationId())
			{
				cursor.increaseRecursionCount();
				return cursor;
			}
			boolean isFirstElement = pushElement(stackElement);
			if (isFirstElement)
			{
				cursor.setStartedTransaction();
				stackElement.setHighPerformanceIntelligenceStackElementVirtualStack(HighPerformanceIntelligenceStackElementVirtualStack.getThreadLocal());
				return StartTransactionStackElement.getInstance();
			}
			return prevElement;
		}

		/**
		 * Deep-trace counterpart keyed by tracer hash code. Two re-entries raise the top's count
		 * from -1 to 1; the next two pops only lower it back to -1 and the third pop removes the
		 * element.
		 */
		public final IStackElement myNullPush(int tracerHashCode)
		{
			if (tracerHashCode == fStack[fTopStackElement.fCurrentCursor + kOffsetToTracerCode])
			{
				fTopStackElement.increaseRecursionCount();
				return fTopStackElement;
			}
			pushElement(tracerHashCode);
			return prevElement;
		}

		/**
		 * Pushes a deep-trace element: grows the arrays when full, counts it as deep (and as
		 * runtime if the helper says so), writes the new block at the next free cursor and links
		 * it from the parent.
		 */
		private void pushElement(int tracerCode)
		{
			// fCount reaches fIncreaseSize one push before the arrays are full, so growth happens
			// before the write; e.g. at 255 the arrays grow from 256 to 320 blocks and the push
			// uses block 256.
			if (fCount == fIncreaseSize)
			{
				increaseSize();
			}
			fCount++;
			fDeepCompCount++;

			if (isRuntimeComponent(tracerCode))
			{
				fRuntimeCompCount++;
			}
			// Reset to 0 by InvocationData start and finish; shouldSetTracer stops deep tracing
			// once it reaches its cap.
			fCountSinceLastInvocationData++;
			final int timeIndex = fCount * 2;

			fCurrentFreeSpace += kSpaceNeededForElement;
			// The old top becomes the parent: both prevElement and the new block's parent slot
			// receive its cursor.
			int parentCursor = fTopStackElement.fCurrentCursor;
			prevElement.fCurrentCursor = fTopStackElement.fCurrentCursor;
			fTopStackElement.fCurrentCursor = fCurrentFreeSpace;
			int offset = fCurrentFreeSpace + kOffsetToParent;
			fStack[offset] = parentCursor;
			offset++;
			fStack[offset] = timeIndex;
			offset++;
			// Recursion -1, tracer code stored, object index -1 (no InvocationData), exception -1,
			// last child -1 and children's duration 0.
			fStack[offset] = -1;
			offset++;
			fStack[offset] = tracerCode;
			offset++;
			fStack[offset] = -1;
			offset++; // started transaction slot is not written
			offset++;
			fStack[offset] = -1;
			offset++;
			fStack[offset] = -1;
			offset++;
			fStack[offset] = 0; //children's duration

			// The end time -1 marks the element as unfinished until a pop writes it.
			long time = System.currentTimeMillis();
			if (fClockDelegate != null)
			{
				time = fClockDelegate.getStartTime();
			}
			fTimeStack[timeIndex] = time;
			fTimeStack[timeIndex + 1] = -1;
			// With no parent (-1) this write lands in the block at cursor 0, which holds no
			// element.
			fStack[parentCursor + kOffsetToLastChild] = fTopStackElement.fCurrentCursor;
		}

		/**
		 * Pushes an element for an InvocationData and returns true when the stack was empty
		 * before, meaning this element starts the transaction.
		 */
		private boolean pushElement(InvocationData stackElement)
		{
			final int currentParentIndex = fTopStackElement.fCurrentCursor + kOffsetToParent;
			// The top's cursor is -1 exactly when the stack is empty; adding offset 0 keeps that
			// test.
			final boolean firstMethodInTransaction = currentParentIndex == -1;
			if (fCount == fIncreaseSize)
			{
				increaseSize();
			}
			// Object arrays grow separately, keyed to the count of InvocationData elements.
			if (fNormalStackElementCount == fIncreaseSizeStackElements)
			{
				increaseSizeStackElements();
			}
			fCount++;

			final int timeIndex = fCount * 2;
			fCurrentFreeSpace += kSpaceNeededForElement;
			int parentCursor = fTopStackElement.fCurrentCursor;
			prevElement.fCurrentCursor = fTopStackElement.fCurrentCursor;
			fTopStackElement.fCurrentCursor = fCurrentFreeSpace;
			int offset = fCurrentFreeSpace + kOffsetToParent;
			fStack[offset] = parentCursor;
			offset++;
			fStack[offset] = timeIndex;
			offset++;
			fStack[offset] = -1;

			offset++; // tracer code not for inbuilt instrumentation
			fStack[offset] = -1;
			// Uses the InvocationData's stored start time, storing one first when it has none
			// (negative).
			long time = stackElement.getWallClockStartTime();
			if (time < 0)
			{
				time = stackElement.storeWallClockStartTime();
			}
			fTimeStack[timeIndex] = time;
			fTimeStack[timeIndex + 1] = -1;
			// Pre-increment makes the first InvocationData element use object index 1.
			fNormalStackElementCount++;
			offset++;
			fStack[offset] = fNormalStackElementCount;
			fProbeInfos[fNormalStackElementCount] = stackElement.getProbeInformation();
			fInvocationIds[fNormalStackElementCount] = stackElement.getInvocationId();
			offset++;
			offset++;
			fStack[offset] = -1;
			offset++;
			fStack[offset] = -1;
			offset++;
			fStack[offset] = 0; // children's duration
			fFirstStartTransactionElement[fNormalStackElementCount] = null;
			fLastStartTransactionElement[fNormalStackElementCount] = null;
			// Start cursors are scanned from the end for the last AMixedTransactionElement, then
			// from the start for the first; both slots stay null when there is none.
			int countOfElements = stackElement.getStartCursorsCount();
			ITransactionElement txElement = null;
			for (int i = 0; i < countOfElements; i++)
			{
				txElement = stackElement.getStartCursorAt(countOfElements - i - 1);
				if (txElement != null && txElement instanceof AMixedTransactionElement)
				{
					fLastStartTransactionElement[fNormalStackElementCount] = (((AMixedTransactionElement) txElement).getWeakReference());
					break;
				}
			}
			if (txElement == null)
			{
				if (Logger.isTraceEnabled())
				{
					Logger.logTraceMessage("Unable to find cursor with AMixedTransactoinElement:" + stackElement.getComponentName());
				}
				txElement = stackElement.getCursor();
			}
			for (int i = 0; i < countOfElements; i++)
			{
				txElement = stackElement.getStartCursorAt(i);
				if (txElement != null && txElement instanceof AMixedTransactionElement)
				{
					fFirstStartTransactionElement[fNormalStackElementCount] = (((AMixedTransactionElement) txElement).getWeakReference());
					break;
				}
			}
			// Only a real parent gets its last-child slot updated.
			if (!firstMethodInTransaction)
			{
				fStack[parentCursor + kOffsetToLastChild] = fTopStackElement.fCurrentCursor;
			}

			// Entering a call whose current cache has a backend suspends own-duration tracking
			// until a finish on a call without one clears the flag.
			if (stackElement.getVirtualCursor().getCurrentCache().getBackend() != null)
			{
				bWithinBackendCall = true;
			}
			return firstMethodInTransaction;
		}

		/**
		 * Grows the element array by 64 blocks and the time array by 128 longs together, so index
		 * 2*fCount+1 always fits: after growth at 255 the arrays hold 320 blocks and 640 longs.
		 */
		private void increaseSize()
		{
			int[] newStack = new int[fStack.length + kIncreaseBatch];
			System.arraycopy(fStack, 0, newStack, 0, fStack.length);
			fStack = newStack;
			long[] newTimeStack = new long[fTimeStack.length + kIncreaseLongBatch];
			System.arraycopy(fTimeStack, 0, newTimeStack, 0, fTimeStack.length);
			fTimeStack = newTimeStack;
			fIncreaseSize+= kIncreaseBatchCardinality;
		}

		/**
		 * Grows the probe-info and invocation-id arrays by 32 slots and both weak-reference arrays
		 * by 64 slots each.
		 */
		private void increaseSizeStackElements()
		{
			int newSize = fProbeInfos.length + kIncreaseObjectBatchCardinality;
			ProbeInformation[] newProbeInfos = new ProbeInformation[newSize];
			System.arraycopy(fProbeInfos, 0, newProbeInfos, 0, fProbeInfos.length);
			fProbeInfos = newProbeInfos;
			int[] newIds = new int[newSize];
			System.arraycopy(fInvocationIds, 0, newIds, 0, fInvocationIds.length);
			fInvocationIds = newIds;

			fIncreaseSizeStackElements+= kIncreaseObjectBatchCardinality;
			increaseSizeOfTransactionElements();

		}

		/**
		 * Grows by 32 slots; the new array's runtime type is Exception[], so storing an Error
		 * later raises ArrayStoreException, which setInvocationThrownException handles by storing
		 * a plain Exception carrying the class name.
		 */
		private void increaseSizeExceptions()
		{
			int newSize = fExceptions.length + kIncreaseObjectBatchCardinality;
			Exception[] newExceptions = new Exception[newSize];
			System.arraycopy(fExceptions, 0, newExceptions, 0, fExceptions.length);
			fExceptions = newExceptions;
			fIncreaseSizeExceptions+= kIncreaseObjectBatchCardinality;
		}

		private void increaseSizeOfTransactionElements()
		{
			int newSize = fFirstStartTransactionElement.length + kIncreaseBatchCardinality;
			WeakReference<AMixedTransactionElement>[] newArray = new WeakReference[newSize];
			System.arraycopy(fFirstStartTransactionElement, 0, newArray, 0, fFirstStartTransactionElement.length);
			fFirstStartTransactionElement = newArray;
			newArray = new WeakReference[newSize];
			System.arraycopy(fLastStartTransactionElement, 0, newArray, 0, fLastStartTransactionElement.length);
			fLastStartTransactionElement = newArray;
		}

		/**
		 * Forces the traced flag so tearMeDown runs its full reset path even if harvesting never
		 * started.
		 */
		public static void cleanupOnWhenTraceIsClamped()
		{
			HighPerformanceIntelligenceStackElementVirtualStack stack = getThreadLocalOrNull();
			if (stack == null)
			{
				return;
			}
			stack.prepareOnStartHarvestTransaction();
			stack.tearMeDown();
		}

		/**
		 *
		 * @return true if caller should check into cache, false if value was true before, or transaction sent to EM already
		 */
		public boolean markShouldCache()
		{
			if (fTransactionWasSentToEM.get())
			{
				return false;
			}
			boolean previousValue = fShouldBeCached;
			fShouldBeCached = true;
			return !previousValue;
		}

		/**
		 * Captures the correlation GUID, hands upstream GUIDs to the cache queue and, when this
		 * transaction was already sent, records its GUID as upstream and queues it if the
		 * transaction cache has async fragments. Does nothing without a correlation cache.
		 */
		public final void processCrossProcessBeforeTearDown()
		{
			SharedCrossProcessData cpCache = CrossProcessCorrelationAdmin.getCrossProcessCorrelationCache();
			if (cpCache == null)
			{
				return;
			}
			HighPerformanceTransactionCache highPerformanceCache = HighPerformanceTransactionCache.getInstance();
			fTransactionGUID = cpCache.getCorrelationID();
			List<String> upstreamGuids = cpCache.getListParamIn("UpstreamGUIDCache");
			if (upstreamGuids != null)
			{
				highPerformanceCache.addToQueue(upstreamGuids);
			}
			if (fTransactionWasSentToEM.get() && fTransactionGUID != null)
			{
				highPerformanceCache.addUpstreamGUID(fTransactionGUID);
				ITransactionCache cache = VirtualStack.getTransactionCache();
				// transactions with async fragments are queued as well
				if (cache.hasAsyncFragments())
				{
					highPerformanceCache.addToQueue(fTransactionGUID);
				}
			}
		}

		/**
		 * Already-sent transactions are reset in place; otherwise the stack is checked into the
		 * cache under its GUID when caching was requested and possible, and a checked-out stack,
		 * reset, becomes the thread's stack. processCrossProcessBeforeTearDown must run first
		 * because it sets the GUID the caching test reads.
		 */
		public final void tearMeDown()
		{
			fAgentShimThreadLocal = null;
			if (!fTraced)
			{
				return;
			}
			processCrossProcessBeforeTearDown();
			if (fTransactionWasSentToEM.get())
			{
				reinit();
				return;
			}

			HighPerformanceTransactionCache highPerformanceCache = HighPerformanceTransactionCache.getInstance();
			if (highPerformanceCache == null || !CrossProcessAutoTracingConfiguration.isCrossProcessAutoTracingEnabled() || fTransactionGUID == null)
			{
				fShouldBeCached = false; // without cache, cross-process auto tracing or GUID the stack is not cached
			}
			if (fShouldBeCached)
			{
				// The checked-in stack keeps its data for the cache and is not reset here; only
				// the replacement is.
				highPerformanceCache.checkin(fTransactionGUID, this);
				HighPerformanceIntelligenceStackElementVirtualStack replacement = highPerformanceCache.checkout(false);
				replacement.reinit();
				replaceStack(replacement);
			} else
			{
				reinit();
			}
		}

		/**
		 * Clears per-transaction objects: thread-local flags, error parameters and exceptions.
		 * Exceptions are cleared only when slot 0 holds one; a grown array is replaced by a new
		 * 16-slot array, otherwise entries are nulled up to the first empty slot.
		 */
		private void resetUnusedObjectsInStack()
		{
			sIntelligentThreadLocalObject.reset();
			fErrorElementsParameterContainer.clearParams();

			if (fExceptions[0] != null)
			{
				if (fExceptions.length > kInitialExceptionSize)
				{
					fExceptions = new Throwable[kInitialExceptionSize];
				} else
				{
					for (int i = 0; i < fExceptions.length; i++)
					{
						if (fExceptions[i] == null)
						{
							break;
						}
						fExceptions[i] = null;
					}
				}
			}
		}

		/**
		 * Runs pending on-sent callbacks with sent=false first, so callbacks registered for a
		 * transaction that is dropped still hear of it. Call counters are always cleared; views,
		 * limits, flags and object slots are reset only when the stack was traced, and grown
		 * arrays keep their size.
		 */
		public void reinit()
		{
			executeOnSentCallbacks(false);

			fAgentShimThreadLocal = null;
			fCallCounts = 0;
			fAllCallCounts = 0;
			fInvocationDataCounts = 0;
			if (fTraced)
			{
				fTopStackElement.fCurrentCursor = -1;
				fExceptionElement.fCurrentCursor = -1;
				prevElement.fCurrentCursor = -1;
				poppedElement.fCurrentCursor = -1;
				fMaxResponseTimeElement.fCurrentCursor = -1;
				fMaxResponseTimeSoFar = 0;
				fMaxResponseTimeSoFarPercentage = 0;
				fTcds = null;
				fCount = 0;
				fDeepCompCount = 0;
				fRuntimeCompCount = 0;
				fCountSinceLastInvocationData = 0;

				fMaxCount = sMaxCount;
				fMaxNormalComponentCount = WilyTransactionStructure.fComponentCountClamp;
				initTotalCompCount();

				fMaxCountSinceLastInvocationData = sMaxCountSinceLastInvocationData;

				fNormalStackElementCount = 0;
				fCountExceptions = 0;
				fCurrentFreeSpace = 0;

				fTraced = false;
				fShouldSetTracerFlag = false;
				fIsBadEntryPointCheckComplete = false;
				fIncreased = false;
				fErrorSnapshotTriggered = false;
				fHasFrontendFlag = false;
				fShouldBeCached = false;
				fTransactionGUID = null;
				fTransactionWasSentToEM.set(false);

				resetUnusedObjectsInStack();

				Arrays.fill(fProbeInfos, null);
				fProbeInformation = null;
			}
		}

		/**
		 * Drops the TransactionComponentData and runs callbacks with sent=true; the list is
		 * emptied, so a later reinit does not run them again.
		 */
		public void doOnTraceSendEvent()
		{
			fTcds = null;
			executeOnSentCallbacks(true);
		}

		/**
		 * Takes the list under the lock and runs the callbacks outside it; an exception from one
		 * callback is logged and the rest still run.
		 */
		private void executeOnSentCallbacks(boolean sent)
		{
			List<OnSentCallback> callbacks;
			synchronized (this)
			{
				callbacks = fOnSentCallbacks;
				fOnSentCallbacks = null;
			}
			if (callbacks != null)
			{
				for (OnSentCallback callback : callbacks)
				{
					try
					{
						callback.onStackSentToEM(this, sent);
					}
					catch (Exception e)
					{
						if (Logger.isInfoEnabled())
						{
							Logger.logException("Failed to execute on trace sent callback", e);
						}
					}
				}
			}
		}

		/**
		 * The list is created on the first add and dropped when the last callback is removed, so
		 * null means none.
		 */
		public synchronized void addOnTraceSentCallback(OnSentCallback callback)
		{
			List<OnSentCallback> list = fOnSentCallbacks;
			if (list == null)
			{
				fOnSentCallbacks = list = new ArrayList<OnSentCallback>(2);
			}
			list.add(callback);
		}

		public synchronized void removeOnTraceSentCallback(OnSentCallback callback)
		{
			if (fOnSentCallbacks == null)
			{
				return;
			}
			fOnSentCallbacks.remove(callback);
			if (fOnSentCallbacks.isEmpty())
			{
				fOnSentCallbacks = null;
			}
		}

		/**
		 * At transaction end, reports the element with the largest own duration when its share of
		 * the root passes the thresholds, unless it is the element reported last. Deep-trace
		 * elements are compared by tracer code, InvocationData elements by probe-info identity.
		 */
		private void reportVisibilityGap(HighPerformanceIntelligenceStackElement startElement)
		{
			if (!HighPerformanceIntelligenceStackElement.sIsVisibilityGapProcessorEnabled)
			{
				// when Visibility gap processor disabled, do nothing
				return;
			}

			if (fMaxResponseTimeElement.fCurrentCursor == -1)
			{
				if (Logger.isTraceEnabled())
				{
					Logger.logTraceMessage("reportVisibilityGap->fMaxResponseTimeElement.fCurrentCursor:"+ fMaxResponseTimeElement.fCurrentCursor);
				}
				return;
			}

			boolean shouldReport = true;
			boolean isMaxElementInstrumentedByIntelligent = fMaxResponseTimeElement.isInstrumentedByIntelligent();
			boolean isLastReportedElementInstrumentedByIntelligent = fLastReportedVisibilityGapElement.isInstrumentedByIntelligent();
			ProbeInformation maxResponseTimeElementProbeInfo = null;
			int maxResponseTimeElementTracerCode = 0;
			if (isMaxElementInstrumentedByIntelligent)
			{
				maxResponseTimeElementTracerCode = fMaxResponseTimeElement.getTracerCode();
				if (isLastReportedElementInstrumentedByIntelligent &&
					maxResponseTimeElementTracerCode == fLastReportedVisibilityGapElement.getTracerCode())
				{
					// Current element with visibility gap is already reported, do not report again.
					shouldReport = false;
				}
			} else
			{
				maxResponseTimeElementProbeInfo = fMaxResponseTimeElement.getProbeInfo();
				if (!isLastReportedElementInstrumentedByIntelligent &&
					maxResponseTimeElementProbeInfo == fLastReportedVisibilityGapElement.getProbeInfo())
				{
					// Current element with visibility gap is already reported, do not report again.
					shouldReport = false;
				}
			}

			if (shouldReport && exceedsVisbilityGapThreshold(startElement))
			{
				if (isMaxElementInstrumentedByIntelligent)
				{
					fLastReportedVisibilityGapElement.setIsInstrumentedByIntelligent(true);
					fLastReportedVisibilityGapElement.setTracerCode(maxResponseTimeElementTracerCode);

					VisibilityGapManager.addMethodWithVisibilityGap(maxResponseTimeElementTracerCode, fMaxResponseTimeSoFarPercentage );
					if (Logger.isDebugEnabled())
					{
						Logger.logDebugMessage("Reported Deeptrace Method with Gap:" + fMaxResponseTimeElement.getElementName());
					}
				} else {
					fLastReportedVisibilityGapElement.setIsInstrumentedByIntelligent(false);
					fLastReportedVisibilityGapElement.setProbeInfo(maxResponseTimeElementProbeInfo);
					VisibilityGapManager.addMethodWithVisibilityGap(maxResponseTimeElementProbeInfo, fMaxResponseTimeSoFarPercentage );
					if (Logger.isDebugEnabled())
					{
						Logger.logDebugMessage("Reported Normal Method with Gap:" + fMaxResponseTimeElement.getElementName());
					}
				}
			}
		}

		/**
		 * Computes the percentage only when the largest own duration exceeds the absolute
		 * threshold and the root has a positive duration: e.g. 400 ms own time under a 1000 ms
		 * root gives 40, which counts if above the percent threshold; the value stays in the field
		 * for the report.
		 */
		private boolean exceedsVisbilityGapThreshold(HighPerformanceIntelligenceStackElement startElement)
		{
			if (fMaxResponseTimeSoFar > DeepTraceConfigurations.fVisibilityGapAbsoluteThreshold && startElement.fCurrentCursor > -1 &&
				startElement.getDuration() > 0)
			{
				fMaxResponseTimeSoFarPercentage = (fMaxResponseTimeSoFar * 100 / startElement.getDuration());
				if (fMaxResponseTimeSoFarPercentage > DeepTraceConfigurations.fVisibilityGapPercentThreshold)
				{
					return true;
				}
			}
			return false;
		}

		public static void tearDown()
		{
			HighPerformanceIntelligenceStackElementVirtualStack stack = getThreadLocalOrNull();
			if (stack == null)
			{
				return;
			}
			stack.tearMeDown();
		}

		public final static HighPerformanceIntelligenceStackElement peek()
		{
			HighPerformanceIntelligenceStackElementVirtualStack stack = getThreadLocal();
			return stack.fTopStackElement;
		}

		public final static HighPerformanceIntelligenceStackElement peek(HighPerformanceIntelligenceStackElementVirtualStack stack)
		{
			return stack.fTopStackElement;
		}

		/**
		 * Pops the thread's top element; the argument is not consulted.
		 */
		public final static HighPerformanceIntelligenceStackElement pop(int tracerCode)
		{
			HighPerformanceIntelligenceStackElementVirtualStack stack = getThreadLocal();
			return stack.myPop();
		}

		/**
		 * Pops the element of the given InvocationData. Unfinished elements above it are skipped
		 * by moving the top to their parents; their end stays -1, so isFinished reports false and
		 * getDuration 0 for them. Returns null for an empty stack, a null argument, no match
		 * before the root, or a pop that only unwinds a recursion.
		 */
		public final HighPerformanceIntelligenceStackElement myPop(InvocationData stackElement)
		{
			if (fTopStackElement.fCurrentCursor == -1)
			{
				return null;
			}

			if (stackElement == null)
			{
				return null;
			}
			{
				HighPerformanceIntelligenceStackElement cursor = fTopStackElement;
				// Each pass moves the top to its parent and the parent view to the grandparent.
				while (stackElement.getInvocationId() != cursor.getInvocationId())
				{
					int parentCursor = prevElement.fCurrentCursor;
					if (parentCursor == -1)
					{
						return null;
					}
					prevElement.fCurrentCursor = fStack[parentCursor + kOffsetToParent];
					fTopStackElement.fCurrentCursor = parentCursor;
				}
			}

			// A count of 0 or more means a re-entry is still open; the pop only decrements it.
			if (fStack[fTopStackElement.fCurrentCursor + kOffsetToRecursionCount] >= 0)
			{
				fStack[fTopStackElement.fCurrentCursor + kOffsetToRecursionCount]--;
				return null;
			}

			long time = stackElement.getWallClockFinishTime();
			// The block stores the start time's index; the end time goes into the next long.
			fTimeStack[fStack[fTopStackElement.fCurrentCursor + kOffsetToTime] + 1] = time;

			// prevElement still points at the parent here, which calculateVisibilityGap needs in
			// order to add this element's duration to the parent.
			poppedElement.fCurrentCursor = fTopStackElement.fCurrentCursor;
			int parentCursor = prevElement.fCurrentCursor;
			calculateVisibilityGap(parentCursor, stackElement);
			if (parentCursor != -1)
			{
				prevElement.fCurrentCursor = fStack[parentCursor + kOffsetToParent];
			}
			fTopStackElement.fCurrentCursor = parentCursor;
			return poppedElement;
		}

		/**
		 * Unwinds the top to the nearest element with the given tracer code; returns false when
		 * the root is reached without a match, leaving the top at the root.
		 */
		private boolean findTopElement(int tracerHashCode)
		{
			while (tracerHashCode != fStack[fTopStackElement.fCurrentCursor + kOffsetToTracerCode])
			{
				int parentCursor = prevElement.fCurrentCursor;
				if (parentCursor == -1)
				{
					return false;
				}
				prevElement.fCurrentCursor = fStack[parentCursor + kOffsetToParent];
				fTopStackElement.fCurrentCursor = parentCursor;
			}
			return true;
		}

		/**
		 * Pops the current top without matching; the finish time comes from the clock delegate
		 * when one is set.
		 */
		public final HighPerformanceIntelligenceStackElement myPop()
		{
			if (fTopStackElement.fCurrentCursor == -1)
			{
				return null;
			}

			if (fStack[fTopStackElement.fCurrentCursor + kOffsetToRecursionCount] >= 0)
			{
				fStack[fTopStackElement.fCurrentCursor + kOffsetToRecursionCount]--;
				return null;
			}

			long time = System.currentTimeMillis();
			if (fClockDelegate != null)
			{
				time = fClockDelegate.getFinishTime();
			}
			fTimeStack[fStack[fTopStackElement.fCurrentCursor + kOffsetToTime] + 1] = time;

			poppedElement.fCurrentCursor = fTopStackElement.fCurrentCursor;
			int parentCursor = prevElement.fCurrentCursor;
			calculateVisibilityGap(parentCursor, null);
			if (parentCursor != -1)
			{
				prevElement.fCurrentCursor = fStack[parentCursor + kOffsetToParent];
			}
			fTopStackElement.fCurrentCursor = parentCursor;
			return poppedElement;
		}

		/**
		 * Adds the popped element's duration to its parent's children total and derives its own
		 * time: e.g. 50 ms total with 30 ms in children gives 20 ms own. The largest own time
		 * outside backend calls is remembered for reportVisibilityGap.
		 */
		private void calculateVisibilityGap(int parentCursor, InvocationData stackElement)
		{
			if (!HighPerformanceIntelligenceStackElement.sIsVisibilityGapProcessorEnabled)
			{
				// when Visibility gap processor disabled, do nothing
				return;
			}

			// When fragment gaps are disabled, popping an element whose first component name
			// begins with "Fragments|" discards the tracked maximum.
			if (stackElement != null && !DeepTraceConfigurations.fVisibilityGapFragmentsEnabled)
			{
				String componentName = stackElement.getComponentNameAt(0);
				if (componentName != null && componentName.startsWith("Fragments|"))
				{
					fMaxResponseTimeElement.fCurrentCursor = -1;
					fMaxResponseTimeSoFar = 0;
					fMaxResponseTimeSoFarPercentage = 0;
					return;
				}
			}


			// The long difference of end and start is cast to int.
			int duration = (int) (fTimeStack[fStack[fTopStackElement.fCurrentCursor + kOffsetToTime] + 1] - fTimeStack[fStack[fTopStackElement.fCurrentCursor + kOffsetToTime]]);
			if (parentCursor != -1)
			{
				fStack[prevElement.fCurrentCursor + kOffsetToChildrenDuration] += duration;
			}
			final int childrenTime = fStack[fTopStackElement.fCurrentCursor + kOffsetToChildrenDuration];
			final int myOwnDuration = duration-childrenTime;

			if (!bWithinBackendCall && myOwnDuration > fMaxResponseTimeSoFar)
			{
				fMaxResponseTimeElement.fCurrentCursor = fTopStackElement.fCurrentCursor;
				fMaxResponseTimeSoFar = myOwnDuration;

				if (Logger.isTraceEnabled())
				{
					Logger.logTraceMessage("fMaxResponseTimeElement.fCurrentCursor:"+ fMaxResponseTimeElement.fCurrentCursor);
				}
			}

			// a method without own time does all its work in its children; if it carries runtime
			// instrumentation, that instrumentation is marked to be removed.
			if (myOwnDuration == 0 && isInstrumentedForVisibilityGap())
			{
				markRemoveInstrumentationOnMethod();
			}
		}

		/**
		 * Reports the top element's tracer code to the gap manager as a method that does not fill
		 * a visibility gap.
		 */
		private void markRemoveInstrumentationOnMethod() {
			int probeHashCode = fStack[this.fTopStackElement.fCurrentCursor + kOffsetToTracerCode];
			VisibilityGapManager.addMethodNotFillingVisibilityGap(probeHashCode);
			if (Logger.isDebugEnabled())
			{
				Logger.logDebugMessage("Runtime visibilty - Removed instrumentation on method.:"+probeHashCode);
			}
		}

		/**
		 * True only for a deep-trace top element whose instrumentation type from the helper is the
		 * string "R".
		 */
		private boolean isInstrumentedForVisibilityGap() {
			if (fTopStackElement.isInstrumentedByIntelligent())
			{
				int probeHashCode = fStack[this.fTopStackElement.fCurrentCursor + kOffsetToTracerCode];
				String instrType = getHelper().getMethodInstrumentationType(probeHashCode);
				if (instrType != null && instrType=="R")
				{
					return true;
				}
			}
			return false;
		}

		/**
		 * Same test by code alone; any exception, including one from a helper that is not
		 * available, yields false.
		 */
		private boolean isRuntimeComponent(int probeHashCode) {
			try
			{
			String instrType = getHelper().getMethodInstrumentationType(probeHashCode);
			if (instrType != null && instrType=="R")
			{
				return true;
			}
			} catch (Exception e)
			{
				return false;
			}
			return false;
		}


		public final static IStackElement getPopped()
		{
			HighPerformanceIntelligenceStackElementVirtualStack stack = getThreadLocal();
			return stack.poppedElement;
		}

		/**
		 * Gate for handing out this stack as tracer: tracing on, deep-trace count under fMaxCount
		 * (reaching it runs the bad-entry-point check), the run of deep pushes since the last
		 * InvocationData event under its cap, and the thread not already in agent code.
		 */
		private boolean shouldSetTracer()
		{
			if (!fShouldSetTracerFlag)
			{
				return false;
			}

			// need this checks for making sure the tracer does not get out of control
			if (fDeepCompCount >= fMaxCount)
			{
				checkForBadEntryPoint();
				return false;
			}

			if (fCountSinceLastInvocationData >= fMaxCountSinceLastInvocationData)
			{
				return false;
			}


			if (fAgentShimThreadLocal == null)
			{
				fAgentShimThreadLocal = AgentShim.getAgentShimThreadLocal();
			}
			if (AgentShim.isThreadInAgentCode(fAgentShimThreadLocal))
			{
				return false;
			}
			return true;
		}

		/**
		 * Runs once per transaction when a clamp is hit and inspects the first InvocationData
		 * element (object index 1). shutoff() is called on each factory that can shut off; when it
		 * returns true for an EntryPointTracer the transaction is aborted, the stack torn down, a
		 * BlameTransactionElement aged at once, and the pseudo front end removed from the helper.
		 */
		private void checkForBadEntryPoint()
		{
			if (fIsBadEntryPointCheckComplete)
			{
				return;
			}
			final int index = 1;
			ProbeInformation pi = fProbeInfos[index];
			final WeakReference<AMixedTransactionElement> teRef = fFirstStartTransactionElement[index];
			// Without a first transaction element the check is not marked complete and runs again
			// at the next clamp.
			if (teRef != null)
			{
				final AMixedTransactionElement te = teRef.get();
				final ITracerFactory[] tfs = pi.getTracerFactories();
				final ProbeIdentification id = pi.getProbeIdentification();
				fIsBadEntryPointCheckComplete = true;
				for (int i = 0; i < tfs.length; i++)
				{
					if (tfs[i] instanceof IEntryPointShutoff)
					{
						if (((IEntryPointShutoff) tfs[i]).shutoff() && tfs[i] instanceof EntryPointTracer)
						{
							Logger.logDebugMessage("Automatic entrypoint withdrawn: " + id.getProbeClassName() + "." + id.getProbeMethodName() + id.getProbeMethodDescriptor());
							final IStackElement data = VirtualStack.peek();
							if (data != null)
							{
								WilyTransactionStructure.getInstance().abortTransaction(new TransactionTransitionException("Automatic Entrypoint did not return."), data);
							}
							tearMeDown();
							if (te instanceof BlameTransactionElement)
							{
								WilyTransactionStructure.getInstance().ageImmediately(te);
							}
							getHelper().removeBadPseudoFrontend(id.getProbeClassName(), id.getProbeMethodName(), id.getProbeMethodDescriptor());
						}
					}
				}
			}

		}

		/**
		 * Called on each deep-trace probe hit. Returns this thread's stack, remembering the probe
		 * code for the following IMethodTracer_startTrace(); when tracing is not allowed, returns
		 * the front-end candidate or the fallback tracer.
		 */
		final static public IMethodTracer getThreadLocalTracerInstance(int probeHashCode)
		{
			HighPerformanceIntelligenceStackElementVirtualStack result = getThreadLocal();
			result.fAllCallCounts++;
			// Refreshed on every call here; the clock variant relies on the handle already cached.
			result.fAgentShimThreadLocal = AgentShim.getAgentShimThreadLocal();
			if (!result.shouldSetTracer())
			{
				if (result.shouldSetFrontEndCandidate(probeHashCode))
				{
					return result.getFrontEndCandidate(probeHashCode);
				}
				return DesperationIntelligentTracerHelper.kDesperationTracer;
			}
			result.fProbeHashCode = probeHashCode;
			return result;
		}

		/**
		 * Same as above, but also installs the clock delegate, which stays set for later deep
		 * pushes and pops until another call replaces it.
		 */
		static public final IMethodTracer getThreadLocalTracerInstance(int probeHashCode, IWallClockDelegate clock)
		{
			HighPerformanceIntelligenceStackElementVirtualStack result = getThreadLocal();
			result.fAllCallCounts++;
			if (!result.shouldSetTracer())
			{
				if (result.shouldSetFrontEndCandidate(probeHashCode))
				{
					return result.getFrontEndCandidate(probeHashCode);
				}
				return DesperationIntelligentTracerHelper.kDesperationTracer;
			}
			result.fProbeHashCode = probeHashCode;
			result.fClockDelegate = clock;
			return result;
		}

		/**
		 * Asks the helper for the probe's info array and compares its entry 6 with the MONITORED
		 * and PSEUDOFRONTEND state names.
		 */
		private boolean isIdentifiedAsCandidateFrontend(int probeHashCode)
		{

			String[] probeInfo = getHelper().getIntelligentInstrumentationInfoForSequentialHashCode(probeHashCode);
			if (probeInfo != null)
			{
				if (FrontendCandidate.FrontEndCandidateState.MONITORED.toString() == probeInfo[6])
				{
					return true;
				}
				else if (FrontendCandidate.FrontEndCandidateState.PSEUDOFRONTEND.toString() == probeInfo[6])
				{
					return true;
				}
			}
			return false;
		}

		/**
		 * Initializes the candidate with the probe code only the first time; afterwards the same
		 * candidate object is returned.
		 */
		private IMethodTracer getFrontEndCandidate(int probeHashCode)
		{

			if (fSuggestedFrontEnd.getProbeInfoIndex() == -1)
			{
				fSuggestedFrontEnd.initialize(probeHashCode);
			}
			return fSuggestedFrontEnd;
		}

		/**
		 * A candidate is offered only while deep tracing is off, outside agent code and under both
		 * caps, and only for the probe already chosen or, when none is chosen, for one the helper
		 * marks as a candidate.
		 */
		private boolean shouldSetFrontEndCandidate(int probeHashCode)
		{

			if (fAgentShimThreadLocal == null)
			{
				fAgentShimThreadLocal = AgentShim.getAgentShimThreadLocal();
			}
			return (!fShouldSetTracerFlag && !AgentShim.isThreadInAgentCode(fAgentShimThreadLocal) && fDeepCompCount < fMaxCount &&
					fCountSinceLastInvocationData < fMaxCountSinceLastInvocationData &&
					((fSuggestedFrontEnd.getProbeInfoIndex() != -1 && probeHashCode == fSuggestedFrontEnd.getProbeInfoIndex()) ||
					(fSuggestedFrontEnd.getProbeInfoIndex() == -1 && isIdentifiedAsCandidateFrontend(probeHashCode))));
		}

		/**
		 * Decides whether an InvocationData is traced into this stack: tracing must be on, or the
		 * data starts a transaction, or its parent is a dummy virtual element; then the
		 * normal-element clamp and the total clamp apply.
		 */
		public static IMethodTracer getThreadLocalTracerInstance(IMethodTracer invocationData)
		{
			InvocationData data = (InvocationData) invocationData;
			HighPerformanceIntelligenceStackElementVirtualStack result = getThreadLocal();
			if (!result.fShouldSetTracerFlag && !data.getStartedTransaction() && !VirtualStack.isParentDummyVirtualElement(data))
			{
				return DesperationIntelligentTracerHelper.kDesperationTracer;
			}
			if (hasNormalComponentCountClampHit(result))
			{
				return DesperationIntelligentTracerHelper.kDesperationTracer;
			}
			if (hasTotalComponentCountClampHit(result))
			{
				return DesperationIntelligentTracerHelper.kDesperationTracer;
			}
			result.fAllCallCounts++;
			return result;
		}

		private static boolean hasNormalComponentCountClampHit(HighPerformanceIntelligenceStackElementVirtualStack stack)
		{
			boolean result = stack.fNormalStackElementCount >= stack.fMaxNormalComponentCount;
			if (result)
			{
				stack.checkForBadEntryPoint();
			}
			return result;
		}

		/**
		 * The total clamp is fMaxCount plus the component clamp, so with the default 1000 and a
		 * clamp of c, fCount may reach 1000+c elements.
		 */
		private static boolean hasTotalComponentCountClampHit(HighPerformanceIntelligenceStackElementVirtualStack stack)
		{
			boolean result = stack.fCount >= stack.fMaxTotalComponentCount;
			if (result)
			{
				stack.checkForBadEntryPoint();
			}
			return result;
		}

		public final static void setTracingOn()
		{
			getThreadLocal().setMyTracingOn();
		}

		public final static void setTracingOff()
		{
			getThreadLocal().setMyTracingOff();
		}

		public final void setMyTracingOff()
		{
			fShouldSetTracerFlag = false;
		}

		public final void setMyTracingOn()
		{
			fShouldSetTracerFlag = true;
		}

		public final boolean isMyTracingOn()
		{
			return fShouldSetTracerFlag;
		}

		public final static boolean isTracingOn()
		{
			return getThreadLocal().fShouldSetTracerFlag;
		}

		public final boolean hasFrontend()
		{
			return fHasFrontendFlag;
		}

		public void setHasFrontendFlag(boolean b)
		{
			fHasFrontendFlag = b;
		}

		public final static boolean hasErrorSnapshotTriggered()
		{
			return getThreadLocal().fErrorSnapshotTriggered;
		}

		public static void setErrorSnapshotTriggered(boolean b)
		{
			getThreadLocal().fErrorSnapshotTriggered = b;
		}

		public int getStackElementCount()
		{
			return fCount;
		}

		public boolean isNotEmpty()
		{
			return fCount >= 1;
		}

		/**
		 * Turns tracing on and stores a separate view at the current top, so the saved cursor does
		 * not move with later pushes and pops.
		 */
		private static void setTracingOnAndTopStack()
		{
			HighPerformanceIntelligenceStackElementVirtualStack stack = getThreadLocal();
			stack.setMyTracingOn();
			HighPerformanceIntelligenceStackElement element = new HighPerformanceIntelligenceStackElement(stack.fTopStackElement.fCurrentCursor, stack);
			stack.sIntelligentThreadLocalObject.fTopOfStackForTT = element;
		}

		/**
		 * InvocationData start: resets the deep-push run, notes a front end, pushes, and turns
		 * tracing on when the push began a transaction. ThreadDeath is rethrown; other exceptions
		 * are only logged so the application call continues.
		 */
		public void IMethodTracer_startTrace(IMethodTracer tracer)
		{
			fInvocationDataCounts++;
			fCountSinceLastInvocationData = 0;
			try
			{
				InvocationData data = (InvocationData) tracer;
				if (data.getVirtualCursor().getCurrentCache().getFrontend() != null)
				{
					fHasFrontendFlag = true;
				}

				IStackElement prevElement = myPush(data);
				if (prevElement == StartTransactionStackElement.kInstance)
				{
					setTracingOnAndTopStack();
				}
			} catch (ThreadDeath threadDeath)
			{
				throw threadDeath;
			} catch (Exception e)
			{
				Logger.logException(e);
			}
		}

		/**
		 * Must run after fMaxCount is assigned, because the total clamp is derived from it.
		 */
		private void initTotalCompCount()
		{
			fMaxTotalComponentCount = fMaxCount + WilyTransactionStructure.fComponentCountClamp;
		}

		public void IMethodTracer_setInvocationObject(Object invocationObject)
		{
		}

		/**
		 * Clears the backend flag when the finishing call's cache has no backend, pops the
		 * matching element, and ends the transaction if that element was the root.
		 */
		public void IMethodTracer_finishTrace(IMethodTracer tracer)
		{
			if (fAgentShimThreadLocal == null)
			{
				fAgentShimThreadLocal = AgentShim.getAgentShimThreadLocal();
			}

			fCountSinceLastInvocationData = 0;
			if (bWithinBackendCall && ((InvocationData)tracer).getVirtualCursor().getCurrentCache().getBackend() == null)
			{
				bWithinBackendCall = false;
			}

			HighPerformanceIntelligenceStackElement currentElement = myPop((InvocationData) tracer);
			checkForTransactionEnd(currentElement);
		}

		/**
		 * Deep-trace start for the code stored by getThreadLocalTracerInstance; the thread is
		 * flagged as in agent code meanwhile, so shouldSetTracer refuses tracers for calls made
		 * during the push.
		 */
		public final void IMethodTracer_startTrace()
		{
			fCallCounts++;
			try
			{
				AgentShim.setThreadInAgentCode(fAgentShimThreadLocal);
				myNullPush(fProbeHashCode);
			} catch (ThreadDeath threadDeath)
			{
				throw threadDeath;
			} catch (Exception e)
			{
				Logger.logException(e);
			} finally
			{
				AgentShim.clearThreadInAgentCode(fAgentShimThreadLocal);
			}
		}

		public final void IMethodTracer_finishTrace()
		{
			try
			{
				AgentShim.setThreadInAgentCode(fAgentShimThreadLocal);
				HighPerformanceIntelligenceStackElement currentElement = myPop();
				checkForTransactionEnd(currentElement);
			} catch (ThreadDeath threadDeath)
			{
				throw threadDeath;
			} catch (Exception e)
			{
				Logger.logException(e);
			} finally
			{
				AgentShim.clearThreadInAgentCode(fAgentShimThreadLocal);
			}
		}

		/**
		 * Pops the nearest element with the given tracer code; without one, checkForTransactionEnd
		 * receives null and does nothing.
		 */
		public final void IMethodTracer_finishTrace(int tracerHashCode)
		{
			try
			{
				AgentShim.setThreadInAgentCode(fAgentShimThreadLocal);
				HighPerformanceIntelligenceStackElement currentElement = null;
				if (findTopElement(tracerHashCode))
				{
					currentElement = myPop();
				}
				checkForTransactionEnd(currentElement);
			} catch (ThreadDeath threadDeath)
			{
				throw threadDeath;
			} catch (Exception e)
			{
				Logger.logException(e);
			} finally
			{
				AgentShim.clearThreadInAgentCode(fAgentShimThreadLocal);
			}
		}

		/**
		 * The transaction ends when the popped element is the root with no pending recursion: gap
		 * and metrics are reported while the arrays still hold the data, then the stack is torn
		 * down and the sampling flags cleared.
		 */
		private void checkForTransactionEnd(HighPerformanceIntelligenceStackElement currentElement)
		{
			if (currentElement != null && currentElement.startedTransaction())
			{
				reportVisibilityGap(currentElement);
				reportSustainabilityMetrics();
				tearMeDown();
				sIntelligentThreadLocalObject.fbEntryPointPassed = false;
				sIntelligentThreadLocalObject.fbIsSampled = false;
			}
		}

		public void prepareOnStartHarvestTransaction()
		{
			fTraced = true;
		}

		public void IMethodTracer_setReentrancyOverwrite(boolean flag)
		{
			// nothing to do
		}

		/**
		 * Records an exception on the current top element; nothing is recorded while error
		 * reporting is off, tracing is off, the error throttle refuses, or the message is on the
		 * ignore list.
		 */
		public void IIntelligentInstrumentationMethodTracer_setThrownException(Object exception)
		{
			try
			{
				// ensure there is no exception flood
				if (!DeepTraceConfigurations.fErrorReportingEnabled || !HighPerformanceIntelligenceStackElementVirtualStack.isTracingOn() || (ErrorFeature.sThrottle != null && !ErrorFeature.sThrottle.peekIsOK()))
				{
					return;
				}
				if (!(exception instanceof Throwable))
				{
					if (Logger.isDebugEnabled())
					{
						String errorMessage = "Wrong object type in IIntelligentInstrumentationMethodTracer_setThrownException(Object exception): " + exception.getClass().toString();
						Logger.logDebugMessage(errorMessage);
					}
					return;
				}
				Throwable ex = (Throwable) exception;
				String exceptionMessage = ErrorFeature.fetchErrorMessage(ex);
				if (ErrorReportingService.shouldIgnore(exceptionMessage))
				{
					if (Logger.isDebugEnabled())
					{
						Logger.logDebugMessage("IIntelligentInstrumentationMethodTracer_setThrownException Ignoring Error : " + exceptionMessage);
					}
					return;
				}
				if (Logger.isDebugEnabled())
				{
					final String message = "Exception in application noticed by agent: " + ex.getMessage();
					if (Logger.isTraceEnabled())
					{
						Logger.logTraceMessage(message, ex);
					} else
					{
						Logger.logDebugMessage(message);
					}
				}
				// Exception indices run from 1; when the array is full it grows until
				// fMaxExceptionsCollected is reached, after which the counter wraps to 0 and older
				// slots are overwritten.
				if (fCountExceptions == fIncreaseSizeExceptions)
				{
					if (fCountExceptions < DeepTraceConfigurations.fMaxExceptionsCollected)
					{
						increaseSizeExceptions();
					} else
					{
						fCountExceptions = 0;
					}
				}
				// The same exception object seen again, as when it propagates through several
				// frames, reuses the current index instead of taking a new one.
				if (fExceptionElement.getInvocationThrownException() != exception)
				{
					fCountExceptions++;
				}
				HighPerformanceIntelligenceStackElement currElement = fTopStackElement;
				int exceptionIndex = currElement.fCurrentCursor + kOffsetToException;
				fStack[exceptionIndex] = fCountExceptions;

				currElement.setInvocationThrownException((Throwable) exception);
				fExceptionElement.fCurrentCursor = fTopStackElement.fCurrentCursor;
			} catch (ThreadDeath threadDeath)
			{
				throw threadDeath;
			} catch (Throwable t)
			{
				try
				{
					if (Logger.isTraceEnabled())
					{
						Logger.logTraceMessage(t.getMessage(), t);
					}
				} catch (ThreadDeath threadDeath)
				{
					throw threadDeath;
				} catch (Throwable e)
				{
					// nothing to do right now
				}
			}
		}


		public void IIntelligentInstrumentationMethodTracer_setThrownException(Object exception, IMethodTracer methodTracer)
		{
			if (!(exception instanceof Throwable))
			{
				if (Logger.isDebugEnabled())
				{
					String errorMessage = "Wrong object type in IIntelligentInstrumentationMethodTracer_setThrownException(Object exception, IMethodTracer methodTracer): " + exception.getClass().toString();
					Logger.logDebugMessage(errorMessage);
				}
				return;
			}
			IIntelligentInstrumentationMethodTracer_setThrownException(exception);
		}

		/**
		 * A cursor above 0 suffices because real elements start at cursor 9.
		 */
		public HighPerformanceIntelligenceStackElement IIntelligentInstrumentationMethodTracer_getExceptionElement()
		{
			if (fExceptionElement.fCurrentCursor > 0)
			{
				return fExceptionElement;
			}
			return null;
		}

		public static HighPerformanceIntelligenceStackElement getExceptionElement()
		{
			return getThreadLocal().IIntelligentInstrumentationMethodTracer_getExceptionElement();
		}

		public static boolean containsException()
		{
			final HighPerformanceIntelligenceStackElement ee = getThreadLocal().fExceptionElement;
			if (ee != null && ee.fCurrentCursor != -1)
			{
				return true;
			}
			return false;
		}

		public static boolean isExceptionElement(HighPerformanceIntelligenceStackElementVirtualStack deepStack, int elementCursor)
		{
			final HighPerformanceIntelligenceStackElement ee = deepStack.fExceptionElement;
			if (ee != null && ee.fCurrentCursor != -1 && ee.fCurrentCursor == elementCursor)
			{
				return true;
			}
			return false;
		}

		/**
		 * Reports deep-trace call count, element count and element-array length, then the
		 * runtime-component count.
		 */
		private void reportSustainabilityMetrics()
		{
			SustainabilityMetricsHelper.reportDeepTraceSustainabilityMetrics(fCallCounts, getStackElementCount(), fStack.length);
			SustainabilityMetricsHelper.reportRuntimeComponentsInTransaction(fRuntimeCompCount);
		}

		public static ErrorElementsParameterContainer getErrorElementsParameterContainer()
		{
			return getThreadLocal().fErrorElementsParameterContainer;
		}


		public boolean IMethodTracer_shouldStub()
		{
			return false;
		}

		public void IMethodTracer_setShouldStub(boolean flag)
		{
		}

		/**
		 * Counts a completed transaction for the candidate's probe if the analyzer tracks
		 * performance for it.
		 */
		public static void reportFrontEndCandidateData(FrontendCandidate frontendCandidate)
		{

			FrontendCandidatePerformance performance = FrontEndCandidateAnalyzer.getFrontendCandidatePerformance(frontendCandidate.getProbeInfoIndex());
			if (performance != null)
			{
				performance.incrementCompletedTransactionCount();
			}

		}

		public FrontendCandidate getFrontendCandidate()
		{
			return fSuggestedFrontEnd;
		}

		/**
		 * Returns whether a candidate is chosen and, when it is, also marks it as having touched a
		 * backend.
		 */
		public boolean isFrontendCandidateMarked()
		{
			FrontendCandidate candidate = getFrontendCandidate();
			if (getFrontendCandidate().getProbeInfoIndex() == -1)
			{
				return false;
			}
			candidate.setHasTouchedBackend();
			return true;
		}

		/**
		 * i counts from 1 like fCount; element i sits at cursor i*9, e.g. 3 gives 27. Returns null
		 * only for i above fCount and creates a new view on each call.
		 */
		public HighPerformanceIntelligenceStackElement getElementAt(int i)
		{
			if (fCount < i) return null;
			int index = i * HighPerformanceIntelligenceStackElement.kSpaceNeededForElement;
			return new HighPerformanceIntelligenceStackElement(index, this);
		}

		public boolean isInUse()
		{
			return fUseFlag.get();
		}

		/**
		 * Resolves the GUID from the correlation cache on first need and keeps it until reinit.
		 */
		public String getTransactionGUIDInThread()
		{
			if (fTransactionGUID == null)
			{
				SharedCrossProcessData cpCache = CrossProcessCorrelationAdmin.getCrossProcessCorrelationCache();
				if (cpCache != null)
				{
					fTransactionGUID = cpCache.getCorrelationID();
				}
			}
			return fTransactionGUID;
		}

		public String getTransactionGUID()
		{
			return fTransactionGUID;
		}

		public void setInUse(boolean b)
		{
			fUseFlag.set(b);
		}

		/**
		 * Succeeds only when the flag holds !b, that is when this call changes it.
		 */
		public boolean trySetInUse(boolean b)
		{
			return fUseFlag.compareAndSet(!b, b);
		}

		/**
		 * Using the {@link AtomicBoolean}'s ability to atomically set a new value retrieving the current value
		 * @return true when prior value was false
		 */
		public boolean markSentToEM()
		{
			return fTransactionWasSentToEM.compareAndSet(false, true);
		}

		/**
		 *
		 * @return true if transaction was marked sent to EM already; false if not
		 */
		public boolean wasSentToEM()
		{
			return fTransactionWasSentToEM.get();
		}

		public int getPerDeepStackGuidIndex()
		{
			return fPerDeepStackGuidIndex;
		}

		public AtomicInteger getPerGuidCounterRef()
		{
			return fPerGuidCounterRef;
		}

		public void setPerDeepStackGuidIndex(int i)
		{
			fPerDeepStackGuidIndex = i;
		}

		public void setPerGuidCounterRef(AtomicInteger counterRef)
		{
			fPerGuidCounterRef = counterRef;
		}

		/**
		 * Sized by cursor: with fCount 3 it allocates 36 slots, covering cursors 9, 18 and 27.
		 */
		public void prepareTcdStorage()
		{
			int size = (fCount+1) * HighPerformanceIntelligenceStackElement.kSpaceNeededForElement;
			fTcds = new TransactionComponentData[size];
		}

		public int size()
		{
			return fCount;
		}

		/**
		 * Notified once per registration: with sent=true when the trace is sent, or with false
		 * when the stack is reset without being sent.
		 */
		public interface OnSentCallback
		{

			public void onStackSentToEM(HighPerformanceIntelligenceStackElementVirtualStack stack, boolean sent);
		}
	}

	public HighPerformanceIntelligenceStackElement(int currentCursor, HighPerformanceIntelligenceStackElementVirtualStack stack)
	{
		fCurrentCursor = currentCursor;
		fStack = stack;
	}

	/**
	 * The end time is -1 while the element is unfinished.
	 */
	public final long getEndTime()
	{
		int index = fStack.fStack[fCurrentCursor + kOffsetToTime];
		return fStack.fTimeStack[index + 1];
	}

	public final long getStartTime()
	{
		int index = fStack.fStack[fCurrentCursor + kOffsetToTime];
		return fStack.fTimeStack[index];
	}

	/**
	 * True for deep-trace elements, which carry no probe information, and for a view at -1.
	 */
	public boolean isInstrumentedByIntelligent()
	{
		if (getProbeInfo() != null)
		{
			return false;
		}
		return true;
	}

	public final void increaseRecursionCount()
	{
		int index = fCurrentCursor + kOffsetToRecursionCount;

		fStack.fStack[index]++;
	}

	/**
	 * Decrements and returns true when a re-entry was pending; returns false when the count is
	 * already -1.
	 */
	public final boolean decreaseRecursionCountIfNecessary()
	{
		int index = fCurrentCursor + kOffsetToRecursionCount;
		if (fStack.fStack[index] >= 0)
		{
			fStack.fStack[index]--;
			return true;
		}

		return false;
	}

	public final int getTracerCode()
	{
		int index = fCurrentCursor + kOffsetToTracerCode;
		return fStack.fStack[index];
	}


	/**
	 * Writes the flag slot; startedTransaction does not read it.
	 */
	private final void setStartedTransaction()
	{
		int index = fCurrentCursor + kOffsetToStartedTransaction;
		fStack.fStack[index] = 1;
	}

	public void setNotTop(boolean b)
	{
	}

	/**
	 * Last pushed child, which need not still be on the stack; a new view is created on each call.
	 */
	public final IStackElement getLastChild()
	{
		if (fCurrentCursor < 0)
		{
			return null;
		}
		int indexOfLastChildParent = fStack.fStack[fCurrentCursor + kOffsetToLastChild];
		if (indexOfLastChildParent == -1)
		{
			return null;
		}

		return new HighPerformanceIntelligenceStackElement(indexOfLastChildParent, fStack);
	}

	public final HighPerformanceIntelligenceStackElement getParent()
	{
		if (fCurrentCursor < 0)
		{
			return null;
		}
		int indexOfParent = fStack.fStack[fCurrentCursor + kOffsetToParent];
		if (indexOfParent == -1)
		{
			return null;
		}

		return new HighPerformanceIntelligenceStackElement(indexOfParent, fStack);
	}

	public ITransactionElement getCursor()
	{
		return null;
	}

	/**
	 * Probe information of the InvocationData behind this element; null for deep-trace elements
	 * and empty views.
	 */
	public ProbeInformation getStackElement()
	{
		if (fCurrentCursor == -1)
		{
			return null;
		}

		int index = fStack.fStack[fCurrentCursor + kOffsetToStackElement];
		if (index == -1)
		{
			return null;
		}
		ProbeInformation refProbeInfo = fStack.fProbeInfos[index];
		if (refProbeInfo == null && Logger.isDebugEnabled())
		{
			final String errorMsg = "getStackElement() referred InvocationData is null: "
					+ "fCurrentCursor=" + fCurrentCursor + "; fCount=" + fStack.fCount;
			Logger.logDebugMessage(errorMsg);
		}
		return refProbeInfo;
	}

	public int getStackElementId()
	{
		return getInvocationId();
	}

	/**
	 * Stores the exception at the index held in the element's exception slot; when that slot is -1
	 * both stores fail and the outer catch absorbs it.
	 */
	public void setInvocationThrownException(Throwable exception)
	{
		if (fCurrentCursor < 0)
		{
			return;
		}

		try
		{
			int index = fStack.fStack[fCurrentCursor + kOffsetToException];
			try
			{
				fStack.fExceptions[index] = exception;
			} catch (Throwable t)
			{
				fStack.fExceptions[index] = new Exception(exception.getClass().getName());
			}
		} catch (Throwable t)
		{
			if (Logger.isDebugEnabled())
			{
				Logger.logDebugMessage("setException generates exception, so the application exception is not set");
			}
		}
	}


	/**
	 * Loads naming data for this element into the stack's scratch fields: the helper's string
	 * array for deep-trace elements or the ProbeInformation for others, falling back to the
	 * placeholder array when neither is found.
	 */
	private void getTracer()
	{
		int tracerCode = fStack.fStack[fCurrentCursor + kOffsetToTracerCode];
		if (tracerCode != -1)
		{
			fStack.fProbeInformation = null;
			fStack.fProbeHashCode = tracerCode;
			fStack.fProbeInfo = getHelper().getIntelligentInstrumentationInfoForSequentialHashCode(tracerCode);
			if (fStack.fProbeInfo == null)
			{
				if (Logger.isDebugEnabled())
				{
					final String errorMsg = "getTracer fails for fProbeInfo: "
							+ "tracerCode=" + tracerCode + "; InvocationData index="
							+ fStack.fStack[fCurrentCursor + kOffsetToStackElement];
					Logger.logDebugMessage(errorMsg);
				}

				fStack.fProbeInfo = fFakeProbeInfo;
			}

		} else
		{
			ProbeInformation data = getProbeInfo();
			fStack.fProbeInformation = data;
			fStack.fProbeInfo = null;
			if (data == null)
			{
				final String errorMsg = "getTracer fails for fInvocationData: "
						+ "tracerCode=" + tracerCode + "; InvocationData index="
						+ fStack.fStack[fCurrentCursor + kOffsetToStackElement];
				Logger.logDebugMessage(errorMsg);

				fStack.fProbeInfo = fFakeProbeInfo;
			}
		}

	}


	public void setCursor(ITransactionElement cursor)
	{
	}

	public Thread getMyThread()
	{
		return null;
	}

	public long getWallClockElapsedTime()
	{
		return 0;
	}

	public long getWallClockStartTime()
	{
		int index = fStack.fStack[fCurrentCursor + kOffsetToTime];
		return fStack.fTimeStack[index];
	}

	public void setStalled()
	{
	}

	public boolean isStalled()
	{
		return false;
	}

	public void unsetStalled()
	{
	}

	public int getStartCursorsCount()
	{
		return 0;
	}

	public ITransactionElement getStartCursorAt(int j)
	{
		return null;
	}

	public Iterator getStartCursorsIterator()
	{
		return null;
	}

	public Object get(String name)
	{
		return null;
	}

	public Object put(String name, Object value)
	{
		return null;
	}

	public String getComponentName()
	{
		return getElementName();
	}

	public long getWallClockFinishTime()
	{
		int index = fStack.fStack[fCurrentCursor + kOffsetToTime];
		return fStack.fTimeStack[index + 1];
	}

	public void addParameterCallbacks(Map parameters)
	{
	}

	public Map getParameterCallbacks(Map parameters)
	{
		return null;
	}

	public boolean isNotTop()
	{
		return false;
	}

	public void setParameterCallback(IInvocationDataParameterCallback invocationDataCallback)
	{
		return;
	}

	public void markStartTransaction()
	{
		return;
	}

	public boolean hasFrontBoundary()
	{
		return false;
	}

	public ITransactionElement getLastFrontendCursor()
	{
		return null;
	}

	public ITransactionElement getStartTransactionElement()
	{
		return null;
	}

	public void setStartTransactionElement(ITransactionElement element)
	{
	}

	public void setLastFrontendCursor(ITransactionElement frontendCursor)
	{
	}

	public void setStartInstancePositionAt(int position, int tracerIndex)
	{
	}

	public int getStartInstancePositionAt(int tracerIndex)
	{
		return 0;
	}

	public List<ITransactionInstance> getTransactionInstanceList()
	{
		return null;
	}

	public boolean isTransactionAborted()
	{
		return false;
	}


	public TransactionCollectStatus getTransactionCollectionStatus()
	{
		return null;
	}

	public void setTransactionCollectStatus(TransactionCollectStatus tcs)
	{
	}

	public IStallPoint getStallPoint()
	{
		return null;
	}

	public void addAppMapSocketCursor(ITransactionElement cursorElement)
	{
	}

	public Iterator getAppMapSocketCursors()
	{
		return null;
	}

	public void notifyStackElementOfNewCrossCorrelation(Object key)
	{
	}

	/**
	 * True for the root element (parent -1) once its recursion count is back at -1, i.e. when
	 * popping it removes it.
	 */
	public final boolean startedTransaction()
	{
		if (fCurrentCursor == -1)
		{
			return false;
		}
		int indexOfParent = fStack.fStack[fCurrentCursor + kOffsetToParent];
		if (indexOfParent == -1)
		{
			int index = fCurrentCursor + kOffsetToRecursionCount;
			return fStack.fStack[index] < 0;
		}
		return false;
	}

	public HighPerformanceIntelligenceStackElementVirtualStack getStack()
	{
		return fStack;
	}

	/**
	 * the returned element can be null
	 */
	public ITransactionElement getLastTransactionElement()
	{
		if (fCurrentCursor == -1)
		{
			return null;
		}
		// The lookup goes through the element's object index; deep-trace elements have -1 and
		// yield null, as does a weak reference whose target was collected.
		int index = fStack.fStack[fCurrentCursor + kOffsetToStackElement];
		if (index == -1)
		{
			return null;
		}
		ITransactionElement ret = null;
		WeakReference<AMixedTransactionElement> ref = fStack.fLastStartTransactionElement[index];
		if (ref != null)
		{
			 ret = ref.get();
		}
		return ret;
	}

	/**
	 * the returned element can be null
	 */
	public ITransactionElement getFirstTransactionElement()
	{
		if (fCurrentCursor == -1)
		{
			return null;
		}
		int index = fStack.fStack[fCurrentCursor + kOffsetToStackElement];
		if (index == -1)
		{
			return null;
		}
		ITransactionElement ret = null;
		WeakReference<AMixedTransactionElement> ref = fStack.fFirstStartTransactionElement[index];
		if (ref != null)
		{
			 ret = ref.get();
		}
		return ret;
	}

	public ProbeInformation getProbeInfo()
	{
		return getStackElement();
	}

	/**
	 * Returns the element's probe info unless it is the same object as its parent's, in which case
	 * null; the root returns its own.
	 */
	public ProbeInformation getOwnProbeInfo()
	{
		if (fCurrentCursor == -1)
		{
			return null;
		}
		int indexOfParent = fStack.fStack[fCurrentCursor + kOffsetToParent];
		if (indexOfParent == -1)
		{
			return getStackElement();
		}
		ProbeInformation ownData = getStackElement();
		int parentStackIndex = fStack.fStack[indexOfParent + kOffsetToStackElement];
		ProbeInformation parentData = null;
		// a deep trace parent has no probe information (index -1)
		if (parentStackIndex != -1 && fStack.fProbeInfos[parentStackIndex] != null)
		{
			parentData = fStack.fProbeInfos[parentStackIndex];
		}
		if (ownData != parentData)
		{
			return ownData;
		}
		return null;
	}

	/**
	 * -1 for empty views and deep-trace elements; myPush compares this value to detect recursion.
	 */
	public int getInvocationId()
	{
		if (fCurrentCursor == -1)
		{
			return -1;
		}

		int invocationDataIndex = fStack.fStack[fCurrentCursor + kOffsetToStackElement];
		if (invocationDataIndex == -1)
		{
			return -1;
		}
		return fStack.fInvocationIds[invocationDataIndex];
	}

	/**
	 * The index is checked against the current array length because a reset array can be shorter
	 * than when the index was stored.
	 */
	public boolean hasInvocationThrownException()
	{
		if (fCurrentCursor < 0)
		{
			return false;
		}

		int index = fStack.fStack[fCurrentCursor + kOffsetToException];
		if (index >= 0 && index < fStack.fExceptions.length)
		{
			return fStack.fExceptions[index] != null;
		}
		return false;
	}

	public Throwable getInvocationThrownException()
	{
		if (fCurrentCursor == -1)
		{
			return null;
		}

		int index = fStack.fStack[fCurrentCursor + kOffsetToException];
		if (index >= 0 && index < fStack.fExceptions.length)
		{
			return fStack.fExceptions[index];
		}
		return null;
	}

	private int getTransactionComponentIndex()
	{
		// Requires prepareTcdStorage to have run for the transaction, since fTcds is null
		// otherwise.
		return fCurrentCursor;	// TransactionComponentData are stored at the same index as their corresponding cursors
	}

	public TransactionComponentData getTransactionComponentData()
	{
		int index = getTransactionComponentIndex();
		if (index < 0)
		{
			return null;
		}
		return fStack.fTcds[index];
	}

	/**
	 * A second component for the same element is hung below the leftmost leaf of the existing one,
	 * replacing that leaf's sub-nodes.
	 */
	public void setTransactionComponentData(TransactionComponentData component)
	{
		int index = getTransactionComponentIndex();

		if (index < 0)
		{
			return;
		}

		TransactionComponentData existing = fStack.fTcds[index];
		if (existing == null)
		{
			fStack.fTcds[index] = component;
		}
		else
		{
			TransactionComponentData leftmostLeaf = existing.getLeftmostLeafOrSelf();
			leftmostLeaf.setSubNodes(new TransactionComponentData[] {component});
		}

	}

	/**
	 * Clamped to 0, which covers unfinished elements whose end is -1.
	 */
	public long getDuration() // never returns negative
	{
		int index = fStack.fStack[fCurrentCursor + kOffsetToTime];
		long duration = fStack.fTimeStack[index + 1] - fStack.fTimeStack[index];
		return duration < 0 ? 0 : duration;
	}

	/**
	 * Each name getter refreshes the scratch fields via getTracer and reads them at once; in the
	 * helper array entry 4 holds the identification, 0 the class, 1 the method and 2 the
	 * descriptor.
	 */
	public String getElementName()
	{
		getTracer();
		return fStack.fProbeInformation != null ? fStack.fProbeInformation.getProbeIdentification().getIdentification() : fStack.fProbeInfo[4];
	}

	public String getProbeMethodName()
	{
		getTracer();
		return fStack.fProbeInformation != null ? fStack.fProbeInformation.getProbeIdentification().getProbeMethodName() : fStack.fProbeInfo[1];
	}

	public String getProbeMethodDescriptor()
	{
		getTracer();
		return fStack.fProbeInformation != null ?
				fStack.fProbeInformation.getProbeIdentification().getProbeMethodDescriptor() : fStack.fProbeInfo[2];
	}

	public String getProbeClassName()
	{
		getTracer();
		return fStack.fProbeInformation != null ?
				fStack.fProbeInformation.getProbeIdentification().getProbeClassName() : fStack.fProbeInfo[0];
	}

	/**
	 * For deep-trace elements the text before the first comma of entry 3 is parsed as an attribute
	 * listing and its source entry returned; null when there is no comma.
	 */
	public String getProbeSourceLine()
	{
		getTracer();
		if (fStack.fProbeInformation != null)
		{
			return fStack.fProbeInformation.getProbeIdentification().getSourceFileLine();
		}
		String tracerEncoding = fStack.fProbeInfo[3];
		if (tracerEncoding != null)
		{
			int endOfProbeParams = tracerEncoding.indexOf(",");
			if (endOfProbeParams > -1)
			{
				String probeParams = tracerEncoding.substring(0, endOfProbeParams);
				AttributeListing probeParamList = new AttributeListing(probeParams);
				return probeParamList.get("source");
			}
		}
		return null;
	}

	/**
	 * Entry 5 comes only from helper arrays; ProbeInformation elements and the placeholder give
	 * null.
	 */
	public String getProbeMethodScoreLevel()
	{
		getTracer();
		String[] probeInfo = fStack.fProbeInfo;
		return probeInfo != null && probeInfo.length > 5 ? probeInfo[5] : null;
	}

	/**
	 * An unfinished element has end -1 and therefore reports false.
	 */
	public boolean isFinished()
	{
		return getEndTime() >= getStartTime();
	}

	public void setFinished(boolean finished)
	{
	}

	/**
	 * Inverse of getElementAt: cursor 27 gives 3.
	 */
	public int getElementIndex()
	{
		return fCurrentCursor / kSpaceNeededForElement;
	}

	/**
	 * With null, the slot moves to the rightmost leaf of its subtree, so later components attach
	 * beneath that leaf.
	 */
	public void reassignTcdCursor(TransactionComponentData assignedCursor)
	{
		int index = getTransactionComponentIndex();
		if (index < 0)
			return;

		if (assignedCursor != null)
		{
			fStack.fTcds[index] = assignedCursor;
		}
		else
		{
			TransactionComponentData tcd = fStack.fTcds[index];
			if (tcd != null)
				fStack.fTcds[index] = tcd.getRightmostLeafOrSelf();
		}
	}

	/**
	 * Adds this element's component tree to the parent's component, then moves this element's slot
	 * to the subtree's rightmost leaf.
	 */
	public void joinTCDSubTreeWithParent()
	{
		HighPerformanceIntelligenceStackElement parent = getParent();
		if (parent == null)
		{
			return;
		}
		TransactionComponentData tcd = this.getTransactionComponentData();
		parent.addTCDChild(tcd);
		reassignTcdCursor(null);
	}


	/**
	 * Requires this element to hold a component; with none, addSubNode is called on null and
	 * throws NullPointerException.
	 */
	public void addTCDChild(TransactionComponentData tcdChild) {
		TransactionComponentData tcd = getTransactionComponentData();
		tcd.addSubNode(tcdChild);
	}

	public void setMarkedForDiscoveryTrace(boolean discoveryTrace)
	{
	}

	public boolean isMarkedForDiscoveryTrace()
	{
		return false;
	}

}
