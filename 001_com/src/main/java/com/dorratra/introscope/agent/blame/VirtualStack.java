/*
 * Keeps a per-thread virtual call stack whose elements are linked to build blame transactions.
 * Each thread's VirtualStackCursor, taken from ThreadLocals or carried by an InvocationData, holds
 * three things: the top element in its data field, a transaction cache with root and aborted
 * state, and a decoration map of extra parameters keyed by element. Every push links the new
 * element to the old top as its parent, and pops restore that parent. Component-name calls go
 * through pushFromOldAPI/popFromOldAPI, which create VirtualElement entries and submit start and
 * end transitions to the WilyTransactionStructure singleton through the bridge providers below.
 * Placeholder push and pop do the same with providers supplied by the caller. When the root ends
 * or the transaction aborts, tearDownMe resets the cursor, so the next push opens a new
 * transaction; a separate AppMapCursor chain tracks InvocationData together with cross-correlation
 * providers.
 */
package com.dorratra.introscope.agent.blame;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.correlation.CrossProcessCorrelationAdmin;
import com.dorratra.introscope.agent.feature.StallFeatureBase;
import com.dorratra.introscope.agent.filter.FilterController;
import com.dorratra.introscope.agent.trace.AbortedStackElement;
import com.dorratra.introscope.agent.trace.IStackElement;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeInformation;
import com.dorratra.introscope.agent.trace.StartTransactionStackElement;
import com.dorratra.introscope.agent.trace.WrappedInvocationData;
import com.dorratra.introscope.agent.trace.cas.IBlameTransactionElement;
import com.dorratra.introscope.agent.trace.cas.IBoundaryBlameStackHelper;
import com.dorratra.introscope.agent.trace.cas.IBoundaryBlameStackHelperProvider;
import com.dorratra.introscope.agent.trace.cas.IPlaceholderElement;
import com.dorratra.introscope.agent.trace.cas.IRepository;
import com.dorratra.introscope.agent.trace.cas.ITransactionCache;
import com.dorratra.introscope.agent.trace.cas.ITransactionCacheProvider;
import com.dorratra.introscope.agent.trace.cas.ITransactionCacheProviderFactory;
import com.dorratra.introscope.agent.trace.cas.ITransactionElement;
import com.dorratra.introscope.agent.trace.cas.ITransactionElementCallbackOnRecursion;
import com.dorratra.introscope.agent.trace.cas.ITransactionElementProvider;
import com.dorratra.introscope.agent.trace.cas.ITransactionInstance;
import com.dorratra.introscope.agent.trace.cas.ITransactionInstanceProvider;
import com.dorratra.introscope.agent.trace.cas.StackRecursionHelper;
import com.dorratra.introscope.agent.trace.cas.TransactionTransitionException;
import com.dorratra.introscope.agent.trace.cas.UpdaterFactory;
import com.dorratra.introscope.agent.trace.hc2.BlamePointTracer;
import com.dorratra.introscope.agent.trace.hc2.SocketTransactionElement;
import com.dorratra.introscope.agent.trace.hc2.TransactionHarvestHelper;
import com.dorratra.introscope.agent.trace.hc2.WilyEndTransactionInstance;
import com.dorratra.introscope.agent.trace.hc2.WilyStartTransactionInstance;
import com.dorratra.introscope.agent.trace.hc2.WilyTransactionElement;
import com.dorratra.introscope.agent.trace.hc2.WilyTransactionStructure;
import com.dorratra.introscope.agent.transactiontrace.CrossCorrelationStringParameterProvider;
import com.dorratra.introscope.agent.transactiontrace.ISamplingResult;
import com.dorratra.introscope.agent.transactiontrace.TransactionCollectStatus;
import com.dorratra.introscope.stat.blame.BlameStackSnapshot;
import com.dorratra.util.clock.MasterClock;
import com.dorratra.util.feedback.Module;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class VirtualStack implements IBlameStack, IBoundaryBlameStackHelperProvider, ITransactionCacheProvider 
{

    /**
     * Static and replaced by every constructor, so all instances and all static methods share the
     * last agent given. The debug trace paths dereference it without a null check, so they need an
     * instance to have been built first.
     */
    protected static volatile IAgent fAgent;
    static final Module kModule = new Module("VirtualStack");
    /**
     * Set once the mixed-mode warning has been logged, so later legacy calls skip the warning.
     */
    private static volatile boolean sIsMixedModeWarningGiven = false;
    /**
     * Shared stateless callback for isTxnAbortedDueToInvalidCursor, used when it walks a
     * transaction cursor's parents.
     */
    private static final TxnElementRecursionHelper kTxnElementRecusrsionHelper = new TxnElementRecursionHelper();

    /**
     * Stores the agent in the static field, so the newest instance decides which agent every
     * thread's static calls log through.
     */
    public VirtualStack(IAgent agent)
    {
        fAgent = agent;
    }
    
  
    private static final class TxnElementRecursionHelper implements ITransactionElementCallbackOnRecursion
    {

        /**
         * Returns true for a null element. For an invalid element it first marks the current
         * thread's transaction as aborted and then returns true. It returns false for a valid
         * element.
         */
        public boolean doOnElement(ITransactionElement pivot)
        {
            if (pivot == null)
                return true;
            if (pivot.isNotValid())
            {
                VirtualStack.abortTransaction();
                return true;
            }
            return false;
        }
        
    }
    
    /**
     * The factory is a static field shared by every instance, so this setting is not limited to
     * this stack object.
     */
    public void setUseExternalThreadId() {
        sCacheProviderFactory.setUseExternalThreadId();
    }
    
    public static final boolean isParentDummyVirtualElement( InvocationData data )
    {
        // Prefers the cursor carried by the invocation and falls back to the calling thread's
        // cursor; the same lookup is repeated in push and pop.
        VirtualStackCursor cursor = (VirtualStackCursor)data.getVirtualCursor();
        if (cursor == null) {
            cursor = ThreadLocals.getStack();
        }
        if ( cursor.data != null) { // depending on the order in the methods the data should have already been pushed to the top of the stack
            // Returns true only when the top element has a parent that is a placeholder Dummy
            // pushed by pushPlaceholder; an empty stack or a parentless top gives false.
            if ( cursor.data.getParent()!= null ) {
                if(cursor.data.getParent() instanceof VirtualElement.Dummy)
                    return true;
            } 
        }
        return false;
    }
    
    
    /**
     * Pushes a new {@link WrappedInvocationData} on to the stack.
     */
    private static final IStackElement push(WrappedInvocationData wrappedData)
    {
        // The wrapper always accepts the current top as its parent. Unlike push(InvocationData),
        // this path never records a transaction root, even when the stack was empty.
        InvocationData data = wrappedData.getInvocationData();
        VirtualStackCursor cursor = (VirtualStackCursor)data.getVirtualCursor();
        if (cursor == null) {
            cursor = ThreadLocals.getStack();
        }
        // An aborted transaction leaves the stack unchanged and hands back the shared aborted
        // marker, so callers can tell that nothing was pushed.
        if (cursor.transactionCache.isTransactionAborted()) {
            return AbortedStackElement.getInstance();
        }
        // Returns the old top, which may be null; pop(WrappedInvocationData) later restores it
        // from the wrapper's parent link.
        IStackElement previous = cursor.data;
        wrappedData.setParent(previous);
        cursor.data = wrappedData;
        if (WilyTransactionStructure.developmentDebug) { 
            fAgent.IAgent_getModuleFeedback().trace(WilyTransactionStructure.kStackModule, Thread.currentThread().getName() + ";" + "WrappedInvocationData  Pushed to stack: "  + data );
        }
        return previous;
    }
    
    
    /**
     * Pushes an {@link InvocationData} instance on to the stack, wrapping it when it
     * cannot take the current top of the stack as its parent.
     */
    public static final IStackElement push(InvocationData data)
    {
        VirtualStackCursor cursor = (VirtualStackCursor)data.getVirtualCursor();
        if (cursor == null) {
            cursor = ThreadLocals.getStack();
        }
        if (cursor.transactionCache.isTransactionAborted()) {
            return AbortedStackElement.getInstance();
        }
        // Example: with A on top, pushing B sets B's parent to A, makes B the top and returns A;
        // pushing A again while it is on top leaves the link untouched.
        IStackElement previous = cursor.data;
        // When the data refuses the current top as parent, a fresh WrappedInvocationData carries
        // the link instead, and the data's own parent is left as it was.
        if ((previous != data) && (!data.setParent(previous))) {
            return VirtualStack.push(new WrappedInvocationData(data));
        }
        cursor.data = data;
        // An empty stack makes this data the transaction root and flags it as the transaction's
        // start. The caller then receives the StartTransactionStackElement marker instead of null.
        if (previous == null) {
            cursor.transactionCache.setRoot(data);
            data.setStartedTransaction();
        }
        if (WilyTransactionStructure.developmentDebug) { 
            fAgent.IAgent_getModuleFeedback().trace(WilyTransactionStructure.kStackModule, Thread.currentThread().getName() + ";" + "InvocationData  Pushed to stack: "  + data );
        }
        return previous == null ? StartTransactionStackElement.getInstance() : previous;
    }


    /**
     * Mirror of {@link VirtualStack#push(InvocationData)} for AppMap Data Structures.
     */
    public final static void pushAppMap(CrossCorrelationStringParameterProvider provider, InvocationData data)
    {
        // The AppMap chain is separate from the virtual stack: it has no abort check and always
        // uses the thread's AppMap cursor, never one carried by the data.
        AppMapCursor cursor = ThreadLocals.getAppMapStack();
        InvocationData previous = cursor.data;
        CrossCorrelationStringParameterProvider previousProvider = cursor.provider;

        // The previous data and its provider are recorded on the new data so popAppMap can restore
        // both. A repeated push of the top data only replaces the provider.
        if (previous != data) {
            data.setAppMapParent(previousProvider, previous);
        }

        cursor.data = data;        
        cursor.provider = provider;        
    }
    
    /**
     * Tolerates a thread that tears down before any instance supplied an agent.
     */
    private static void attemptIBlameStack_tearDown() {
        if (fAgent != null) {
            fAgent.IAgent_getComponentTracer().teardown();
        }
    }


    /**
     * Resets this thread's stacks first and then asks the agent's component tracer to tear down;
     * popPlaceholder calls this when a root placeholder ends.
     */
    public static final void tearDown() {
        tearDownMe();
        attemptIBlameStack_tearDown(); 
    }
    
    private static final void tearDownMe()
    {
        // A thread that never obtained a cursor has nothing to reset and returns at once.
        VirtualStackCursor cursor = ThreadLocals.getStackOrNull();
        if (cursor == null) return;
        cursor.data = null;
        StallFeatureBase.removeStallPoint(cursor.getCurrentCache().getStallPoint(), cursor.data);
        // Dropping decorations, the clamp flag and the cache means the next push starts a fresh
        // transaction with no leftover parameters, and clampDecoration may log at info level
        // again.
        cursor.decoration.clear();
        cursor.decorationClampHit = false;
        cursor.transactionCache.clear();
        // Also clear the App Map Bridge stack
        AppMapCursor appCursor = ThreadLocals.getAppMapStackOrNull();
        if (appCursor != null) {
            appCursor.clear();
        }

        if (WilyTransactionStructure.developmentDebug) { 
            fAgent.IAgent_getModuleFeedback().trace(WilyTransactionStructure.kStackModule, Thread.currentThread().getName() + ";" + "Virtual Stack has been reset " );
        }
    }


    public static final void pop(InvocationData data)
    {
        // The parent comes from the popped data's own link, not from the current top, so the
        // restored top is whatever the data was pushed over.
        IStackElement parent = data.getParent();

        // If the parent is the data then there is no change to stack
        if (parent != data) {
            VirtualStackCursor cursor = (VirtualStackCursor)data.getVirtualCursor();
            if (cursor == null) {
                cursor = ThreadLocals.getStack();
            }
            IStackElement element = cursor.data;

            // If the almost certainly the reason that the element is a wrapped data is because, the tracers in a
            // Circular fashion are first submitted with a WrappedInvocationData, and then following the end boundary
            // with an InvocationData. Hence the InvocationData should be popped now.
            if (element != null && element instanceof WrappedInvocationData) {
                // Pops the wrapper in place of the data; the wrapper's parent link then decides
                // the new top.
                pop((WrappedInvocationData)element);
                return;
            }

            // Restores the parent as top and hands it the popped element's transaction cursor, so
            // the parent continues from the point the child reached.
            cursor.data = parent;
             // Update the parent with the cursors needed to propagate instance counting etc
            if (parent != null) {
                parent.setCursor(data.getCursor()); // TODO: Massive hack
                // When that cursor is a placeholder element, its end is submitted through
                // popPlaceholder with the placeholder's own provider and the component name "end".
                if (parent.getCursor() instanceof IPlaceholderElement) {
                    popPlaceholder("end", ((IPlaceholderElement)parent.getCursor()).getProvider()); // Hack 2 to mock popping the legacy PlaceHolder call.
                }
            }
            if (WilyTransactionStructure.developmentDebug) { 
                fAgent.IAgent_getModuleFeedback().trace(WilyTransactionStructure.kStackModule, Thread.currentThread().getName() + ";" + "InvocationData  Popped from stack: "  + data );
            }
        }
    }


    private static final void pop(WrappedInvocationData wrappedData)
    {
        // Works like pop(InvocationData), but takes the parent from the wrapper while resolving
        // the cursor and transaction cursor through the wrapped data.
        IStackElement parent = wrappedData.getParent();
        InvocationData data = wrappedData.getInvocationData();

        // If the parent is same as the data, then the stack is not modified
        if (parent != wrappedData) {
            VirtualStackCursor cursor = (VirtualStackCursor)data.getVirtualCursor();
            if (cursor == null) {
                cursor = ThreadLocals.getStack();
            }
            cursor.data = parent;

            // Update the parent with the cursors needed to propagate instance counting etc
            if (parent != null) {
                parent.setCursor(data.getCursor()); // TODO: Massive hack
                if (parent.getCursor() instanceof IPlaceholderElement) {
                    popPlaceholder("end", ((IPlaceholderElement)parent.getCursor()).getProvider()); // Hack 2 to mock popping the legacy PlaceHolder call.
                }
            }

            if (WilyTransactionStructure.developmentDebug) { 
                fAgent.IAgent_getModuleFeedback().trace(WilyTransactionStructure.kStackModule, Thread.currentThread().getName() + ";" + "WrappedInvocationData  Popped from stack: "  + data );
            }
        }
    }
    

    /**
     * Mirror of {@link VirtualStack#pop(InvocationData)} for AppMap data structures
     */
    public final static void popAppMap(InvocationData data)
    {
        // Pops only when the data is on top, so an unmatched pop leaves the AppMap chain
        // unchanged. On a pop it restores the parent data and the provider the data holds for it.
        AppMapCursor cursor = ThreadLocals.getAppMapStack();
        if (cursor.data == data) {
            cursor.data = data.getAppMapParent();
            cursor.provider = data.getCrossProcessStringParentProvider();
        }
    }


    public final static IStackElement peekIfNew(Object caller)
    {
        VirtualStackCursor cursor = ThreadLocals.getStack();
        // Returns the top element only when the thread's cache reports that this caller has not
        // yet seen it, and null otherwise; an empty stack also yields null.
        if (!cursor.getCurrentCache().hasCallerSeenStackElement(caller, cursor.data))
        {
            return cursor.data;
        }
        else
        {
            return null;
        }
    }
    
    

    public final static IStackElement peek()
    {
        // Null means the thread's stack is empty.
        VirtualStackCursor cursor = ThreadLocals.getStack();
        return cursor.data;
    }
    
    /**
     * Mirror of {@link VirtualStack#peek()} for AppMap data structures.
     */
    public final static InvocationData peekAppMap()
    {
        AppMapCursor cursor = ThreadLocals.getAppMapStack();
        return cursor.data;
    }
    
    /**
     * Transaction element for components pushed by name. The name serves as both key and display
     * name, the blame status is 0, no repositories or probe information are kept, and false, false
     * and Long.MAX_VALUE are passed on to the superclass.
     */
    private static class WilyBridgeTransactionElement extends WilyTransactionElement {
        
        /**
         * Create a blame trace element
         * 
         * @param key              Unique identifier for base WilyTransactionElement using agent.
         * @param componentName    name to display
         * @param blameStatus      boundary status and integer used to fast-path filter frontend boundaries.
         * @param isStartTrace     true if a start trace element
         */
        private WilyBridgeTransactionElement(Object key, String componentName, int blameStatus, boolean isStartTrace, ITransactionElement parent,
                IBlameTransactionElement previous,
                IBlameTransactionElement start,
                Map agentMetrics,
                IRepository timerDataStructure,
                IRepository perIntervalDataStructure,
                IRepository concurrentInvocationDataStructure,
                IRepository errorsDataStructure,
				IRepository stallsDataStructure,
                ProbeInformation info,
                String nodeType, String ownerType, String appMapName, String btcMapName, String nodeLevel, String boundaryType )
        {
            super(key, componentName, blameStatus, isStartTrace, parent, previous, start, agentMetrics, timerDataStructure, perIntervalDataStructure, concurrentInvocationDataStructure,  errorsDataStructure, stallsDataStructure, info, false, false, Long.MAX_VALUE);
        }
        

        /**
         * create a non-boundary blame trace element
         * @param component   name to display
         * @param isStartTrace true if a start trace element
         * @param parent parent
         * @param prev previous
         * @param start start
         */
        public WilyBridgeTransactionElement(String component, boolean isStartTrace, ITransactionElement parent,
                                            IBlameTransactionElement prev, IBlameTransactionElement start)
        {
            // Delegates with every repository, metric map, probe and map-name argument set to
            // null.
            this(component, component, 0, isStartTrace, parent, prev, start, null, null, null, null, null, null, null, null, null, null, null, null, null); 
        }        
    }
    
    
    /**
     * Legacy bridge implementation of {@link ITransactionElementProvider}
     */
    private static class ADefaultTransactionElementProvider implements ITransactionElementProvider {
        /**
         * Stateless singleton used by every name-based push and pop; it supplies elements only at
         * start and end traces, while getElement gives null.
         */
        final static ADefaultTransactionElementProvider kInstance = new ADefaultTransactionElementProvider();
        public ITransactionElement getElement(Object invocationData, ITransactionElement parent) {
            return null;
        }
        public ITransactionElement getElementOnEndTrace(Object key,
                int tracerIndex, IStackElement data, ITransactionElement parent) {
            // The end element's start is the start cursor the data recorded for this tracer index.
            // The key must be non-null because its toString() becomes the component name.
            return new WilyBridgeTransactionElement(key.toString(), false, parent, null, (IBlameTransactionElement) data.getStartCursorAt(tracerIndex));
        }
        public ITransactionElement getElementOnStartTrace(Object key,
                int tracerIndex, IStackElement data, ITransactionElement parent) {
            // A start element carries the previous blame point derived from the parent cursor and
            // has no start element of its own.
            return new WilyBridgeTransactionElement(key.toString(), true, parent, BlamePointTracer.getPreviousBlamePoint(parent), (IBlameTransactionElement) null);
        }
    }
    
    /**
     * Legacy bridge implementation of {@link ITransactionInstanceProvider} which records start and end
     * transaction instances and harvests or caches the transaction at its end.
     */
    private static class ADefaultTransactionInstanceProvider  implements ITransactionInstanceProvider {
        /**
         * Stateless singleton that pairs start and end transaction instances through positions in
         * the data's instance list.
         */
        final static ADefaultTransactionInstanceProvider kInstance = new ADefaultTransactionInstanceProvider();
        public void offerNewTransactionInstanceElementOnEndTrace(int tracerIndex, IStackElement data, ITransactionElement newElement){
            List<ITransactionInstance> current = data.getTransactionInstanceList();
            ITransactionInstance instance;
            
            // Example: if the list holds 2 entries when the start arrives, the start is stored at
            // position 2. The end then reads index 2, casts it to the start instance and appends
            // the end at position 3. A negative position means no start was recorded, so nothing
            // is added.
            int position = data.getStartInstancePositionAt(tracerIndex);
            if (position >= 0) {
                WilyStartTransactionInstance _start = (WilyStartTransactionInstance) current.get(position);
                instance = new WilyEndTransactionInstance(data.getWallClockElapsedTime(), newElement, _start);
                current.add(instance);
            }
        }
        public void offerNewTransactionInstanceElementOnStartTrace(int tracerIndex, IStackElement data, ITransactionElement newElement){
            WilyStartTransactionInstance instance = new WilyStartTransactionInstance(data, newElement);
            List<ITransactionInstance> current = data.getTransactionInstanceList();
            // The position is recorded before appending, so current.size() equals the index the
            // new start instance will occupy.
            data.setStartInstancePositionAt( current.size(), tracerIndex );
            current.add(instance);
        }
        public void suggestEndTrace(int tracerIndex, IStackElement invocationData, ITransactionElement lastCursor) {
            // Transactions chosen for instance tracing are harvested at once, and all others are
            // handed to the transaction cache.
            if (WilyTransactionStructure.getInstance().shouldTraceTransactionInstances(invocationData)) {
                TransactionHarvestHelper.doHarvest(WilyTransactionStructure.getInstance(),invocationData);
            } else {
                TransactionHarvestHelper.submitTransactionToCache( invocationData );
            }
        }
        
        /**
         * Always active and never pre-samples, so sampling decisions are left to other parts of
         * the trace structure.
         */
        public boolean isActive() {
            return  true;
        }
        public ISamplingResult preSample(IStackElement invocationData) {
            return ISamplingResult.NO;
        }
    } 

	/**
	 * Identity token: the map-component methods act only when given this exact instance (reference
	 * comparison) and ignore any other stack type.
	 */
	public static IStackType kStackType = new IStackType() { };

	private static void addParamToDecoration(IComponentParameterCallback callback, IStackElement newTopElement,
			VirtualStackCursor cursor) 
	{
		// Callers set cursor.data to newTopElement before calling, so the lookup and the
		// putIfAbsent below use the same key.
		StackDecoration sd = cursor.decoration.get(newTopElement);
		if (sd == null) { 
			sd = new StackDecoration();
		}
		sd.callbacks.offer(callback);
		// If the clamp empties the map between lookup and store, the decoration being built is
		// stored afresh as the map's only entry.
		clampDecoration(cursor);
		StackDecoration alreadyExisting = cursor.decoration.putIfAbsent(cursor.data, sd);	
		if (alreadyExisting != null) {
			alreadyExisting.callbacks.offer(callback);
		}
	}

	private static void addParamToDecoration(String paramName, String paramValue, IStackElement newTopElement,
			VirtualStackCursor cursor) 
	{
		StackDecoration sd = cursor.decoration.get(newTopElement);
		if (sd == null) { 
			sd = new StackDecoration();
		}
		// A repeated parameter name overwrites its earlier value for that element.
		sd.parameters.put(paramName, paramValue);
		clampDecoration(cursor);
		StackDecoration alreadyExisting = cursor.decoration.putIfAbsent(cursor.data, sd);	
		if (alreadyExisting != null) {
			alreadyExisting.parameters.put(paramName, paramValue);
		}	
	}
	
	/* Legacy API below */
	
	private void giveMixedModeWarning()
	{
		// The flag is set before logging, so the warning is emitted once; the stack trace that
		// follows is logged at debug level so the caller can be located.
		sIsMixedModeWarningGiven = true;
		fAgent.IAgent_getModuleFeedback().warn(kModule, "An agent tracer using legacy APIs has been detected." ); 
		fAgent.IAgent_getModuleFeedback().warn(kModule, "Running legacy tracers with the agent in new mode is not recommended."); 
		fAgent.IAgent_getModuleFeedback().warn(kModule, "Please contact support who can refer you to documentation on how to upgrade your legacy tracers."); 
		fAgent.IAgent_getModuleFeedback().warn(kModule, "In the interim, please configure the agent to use legacy mode or use the pre-configured version of the legacy agent package."); 
		fAgent.IAgent_getModuleFeedback().warn(kModule, "For example, the legacy package for the Oracle WebLogic agent on UNIX is IntroscopeAgentFiles-Legacy-NoInstallerx.x.x.xweblogic.unix.tar"); 
		StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
		for (int i = 0; i < stackTrace.length; i++) {
			fAgent.IAgent_getModuleFeedback().debug(kModule, Thread.currentThread().getStackTrace()[i].toString()); 
		}
	}
		/**
	 * @see com.dorratra.introscope.agent.blame.IBlameStack#IBlameStack_addComponent(java.lang.String, com.dorratra.introscope.agent.blame.IComponentParameterCallback)
	 */
	public void IBlameStack_addComponent(String component, IComponentParameterCallback callback)
	{
		// Warns once about mixed legacy and new tracer use, then pushes a VirtualElement with the
		// callback attached; the marker returned by the push is discarded.
		if (! sIsMixedModeWarningGiven)
		{
			giveMixedModeWarning();
		}
		pushFromOldAPI(component, callback);
	}

	/* (non-Javadoc)
	 * @see com.dorratra.introscope.agent.blame.IBlameStack#IBlameStack_addComponent(java.lang.String)
	 */
	public void IBlameStack_addComponent(String component)
	{
		// Same as the callback variant, but pushes the component without any decoration.
		if (! sIsMixedModeWarningGiven)
		{
			giveMixedModeWarning();
		}
		pushFromOldAPI(component);
	}
	
	/**
	 * @see com.dorratra.introscope.agent.blame.IBlameStack#IBlameStack_addComponent(java.lang.String, java.lang.String, java.lang.String)
	 */
	public void IBlameStack_addComponent(String component, String paramName, String paramValue)
	{
		// Pushes the component with one parameter stored in its decoration before the start
		// transition is submitted.
		if (! sIsMixedModeWarningGiven)
		{
			giveMixedModeWarning();
		}
		pushFromOldAPI(component, paramName, paramValue);
	}
	
	/* (non-Javadoc)
	 * @see com.dorratra.introscope.agent.blame.IBlameStack#IBlameStack_addExtraParameter(java.lang.String, java.lang.String)
	 */
	public void IBlameStack_addExtraParameter(String paramName, String paramValue)
	{

		// Targets the current top element; an empty stack makes the call a no-op in the overload
		// below.
		VirtualStackCursor cursor = ThreadLocals.getStack();
		IBlameStack_addExtraParameter( paramName, paramValue, cursor.data );
	}

	public void IBlameStack_addExtraParameter(String paramName, String paramValue, IStackElement stackElement)
	{
		VirtualStackCursor cursor = ThreadLocals.getStack();
		// Returns without change while the stack is empty, even when a non-null stackElement is
		// given.
		if (cursor.data == null) {
			return;
		}
		StackDecoration sd = cursor.decoration.get(stackElement);
		if (sd == null) { 
			sd = new StackDecoration();
		}
		sd.parameters.put(paramName, paramValue);
		clampDecoration(cursor);
		// Unlike the push helpers, this stores under the given element rather than under the top
		// of the stack.
		StackDecoration alreadyExisting = cursor.decoration.putIfAbsent(stackElement, sd);	
		if (alreadyExisting != null) {
			alreadyExisting.parameters.put(paramName, paramValue);
		}
	}

	public BlameStackSnapshot IBlameStack_getSnapshot(String backendTypeRequested)
	{
		// Snapshots are not produced by this stack; callers always receive null.
		return null;
	}

	/* (non-Javadoc)
	 * @see com.dorratra.introscope.agent.blame.IBlameStack#IBlameStack_isEmpty()
	 */
	public boolean IBlameStack_isEmpty()
	{
		VirtualStackCursor cursor = ThreadLocals.getStack();
		// True only while no element is on this thread's stack.
		return cursor.data == null;
	}

	/* (non-Javadoc)
	 * @see com.dorratra.introscope.agent.blame.IBlameStack#IBlameStack_removeComponent(java.lang.String)
	 */
	public void IBlameStack_removeComponent(String component)
	{
		// Removal emits no mixed-mode warning; only the add methods do.
		popFromOldAPI(component);
	}
    /* (non-Javadoc)
     * @see com.dorratra.introscope.agent.blame.IBlameStack#IBlameStack_tearDown()
     */
    public void IBlameStack_tearDown()
    {
        // Resets the stack first, then checks whether the finished transaction was ended by a
        // legacy root pop or a root placeholder pop.
        tearDownMe();
        VirtualStackCursor vcs = ThreadLocals.getStackOrNull();
        if (vcs == null) return;
        TransactionCache transactionCache = vcs.transactionCache;
        // If the cache still reports such an end, the cross-process data cache is invalidated and
        // both flags are reset, so invalidation happens once per ended transaction.
        if (transactionCache.isVirtualElementEndedTxn() || transactionCache.isCrossCorrelationElementEndedTxn())
        { //if endtxn is invoked due to the end of txn then it will call path change event
            CrossProcessCorrelationAdmin.invalidateCrossProcessDataCache();
            transactionCache.setfVirtualElementEndedTxn(false);
            transactionCache.setfCrossCorrelationElementEndedTxn(false);

        }

    }
	/**
	 * @see com.dorratra.introscope.agent.blame.IBlameStack#addMapComponent(com.dorratra.introscope.agent.blame.IStackType, java.lang.String)
	 */
	public void addMapComponent(IStackType type, String component)
	{
		// Other stack types are ignored without any effect.
		if (type == kStackType)
		{
			IBlameStack_addComponent( component );
		}
		
	}

	/**
	 * @see com.dorratra.introscope.agent.blame.IBlameStack#addMapComponent(com.dorratra.introscope.agent.blame.IStackType, java.lang.String, java.lang.String, java.lang.String)
	 */
	public void addMapComponent(IStackType type, String component, String paramName, String paramVal)
	{
		if (type == kStackType)
		{
			IBlameStack_addComponent(component, paramName, paramVal);
		}
	}

	/**
	 * @see com.dorratra.introscope.agent.blame.IBlameStack#addMapComponent(com.dorratra.introscope.agent.blame.IStackType, java.lang.String, java.util.HashMap)
	 */
	public void addMapComponent(IStackType type, String component, HashMap<String, String> params)
	{
		// Pushes the component, then merges every entry of params into the decoration stored under
		// the new top; params must be non-null, because putAll rejects null.
		if (type == kStackType)
		{
			if (! sIsMixedModeWarningGiven)
			{
				giveMixedModeWarning();
			}
			IStackElement newTopElement = pushFromOldAPI(component);
			
			VirtualStackCursor cursor = ThreadLocals.getStack();
			StackDecoration sd = cursor.decoration.get(newTopElement);
			if (sd == null) {
				sd = new StackDecoration();
			}
			sd.parameters.putAll(params);
			// A clamp between lookup and store can clear earlier decorations, after which only
			// this merged entry remains.
			clampDecoration(cursor);
			StackDecoration alreadyExisting = cursor.decoration.putIfAbsent(cursor.data, sd);
			if (alreadyExisting != null) {
				alreadyExisting.parameters.putAll(params);
			}
		}
	}

	private static void clampDecoration(final VirtualStackCursor cursor) {
		// Triggers only when the size exceeds a positive maximum; a maximum of zero or less
		// disables clamping. Example: with a maximum of 100, a map of 101 entries is cleared,
		// while one of 100 is kept, so a map can briefly hold max + 1 entries.
		if (!(cursor.decoration.size() > VirtualStackCursor.sMaxDecorations && VirtualStackCursor.sMaxDecorations > 0)) return;

		String msg = "Clearing VirtualStackCursor.decoration which has " + cursor.decoration.size() + " elements, more than max allowed: " + VirtualStackCursor.sMaxDecorations;
		// Only the first clamp per cursor is logged at info level; later ones go to debug until
		// tearDownMe resets the flag.
		if (! cursor.decorationClampHit) {
			fAgent.IAgent_getModuleFeedback().info(kModule, msg);
			cursor.decorationClampHit = true;
		} else {
			fAgent.IAgent_getModuleFeedback().debug(kModule, msg);
		}

		// Clears the whole map, so every element's stored parameters and callbacks are lost, not
		// only the oldest.
		cursor.decoration.clear();
	}

	/* (non-Javadoc)
	 * @see com.dorratra.introscope.agent.blame.IBlameStack#addRootParameter(java.lang.String, java.lang.String)
	 */
	public void addRootParameter(String key, String value) {
		VirtualStackCursor cursor = ThreadLocals.getStack();
		// The root is recorded by the push that found an empty stack, whether it came from push,
		// pushFromOldAPI or pushPlaceholder.
		IStackElement dataComponent = cursor.transactionCache.getRoot();
		if (dataComponent != null) {
			StackDecoration sd = cursor.decoration.get(dataComponent);
			if (sd == null) { 
				sd = new StackDecoration();
			}
			sd.parameters.put(key, value);
			clampDecoration(cursor);
			StackDecoration alreadyExisting = cursor.decoration.putIfAbsent(dataComponent, sd);	
			if (alreadyExisting != null) {
				alreadyExisting.parameters.put(key, value);
			}	
		} else {
			// Can't add anything unless the stack has a transaction.			
			throw new RuntimeException("Cannot add parameter to an empty virtual stack.");
		}		
	}
	
	/**
	 * Boundary pops need no bookkeeping on this stack, so both notifications are ignored.
	 */
	public void endBoundaryPopped(String component) {
		;
	}

	public void frontBoundaryPopped(String component) {
		;
	}

	/**
	 * No default backend data or snapshot is kept, so both return null.
	 */
	public String[] getDefaultBackendData()
	{
		return null;
	}
	
	public BlameStackSnapshot getDefaultBackendSnapshot()
	{
		return null;
	}

	public boolean getHeadFilteringStatus()
	{
		// Head filtering is decided by FilterController from the thread's transaction cache alone.
		return FilterController.canCurrentTransactionBeMarkedForCollection(ThreadLocals.getStack().transactionCache);
	}

	public boolean hasFrontBoundary() {
	    // True once the thread's cache has recorded a frontend boundary.
	    return ThreadLocals.getStack().transactionCache.getFrontend() != null; 
	}
	
    /**
     * Static form of hasFrontBoundary for callers without an instance; it performs the same cache
     * check.
     */
    public static boolean staticHasFrontBoundary() {
        return ThreadLocals.getStack().transactionCache.getFrontend() != null; 
    }

	public boolean noteBoundaryError() {
		// Boundary errors are never recorded here, so callers always see false.
		return false;
	}

	/**
	 * Same effect as removeMapComponent: both pop the named component for this stack type only.
	 */
	public void popMapComponent(IStackType stackType, String component) {
		if (stackType == kStackType)
		{
			IBlameStack_removeComponent(component);
		}
	}

	/* (non-Javadoc)
	 * @see com.dorratra.introscope.agent.blame.IBlameStack#removeMapComponent(com.dorratra.introscope.agent.blame.IStackType, java.lang.String)
	 */
	public void removeMapComponent(IStackType stackType, String component)
	{
		if (stackType == kStackType)
		{
			IBlameStack_removeComponent(component);
		}
	}

	/**
	 * Boundaries are tracked by the transaction cache, not by these setters, so the setters do
	 * nothing.
	 */
	public void setDefaultBackendComponent(String componentToTransform, String defaultComponent)
	{
	    ;
	}

	public void setEndBoundary(String component)
	{
	
	}
	
	public static boolean staticHasEndBoundary()
	{
	    // True once the thread's cache has recorded a backend boundary.
	    return ThreadLocals.getStack().transactionCache.getBackend() != null;
	}

	public void setFrontBoundary(String component)
	{
	
	}

	public boolean shouldCurrentTraceBePropagated()
	{
	    // Propagation is decided by FilterController from the thread's transaction cache.
	    return FilterController.shouldCurrentTraceBePropagated(ThreadLocals.getStack().transactionCache); 
	}
	
	/** Returns the collection status of the current thread's transaction.
	 */
	public static TransactionCollectStatus getTransactionCollectStatus() {
	        // Reads the collection status that FilterController keeps on the thread's transaction
	        // cache.
	        return ThreadLocals.getStack().transactionCache.getTransactionCollectionStatus();

	}
	
	static private final IStackElement pushFromOldAPI(final String component)
	{
		VirtualStackCursor cursor = ThreadLocals.getStack();
		IStackElement data;
		IStackElement previous;
		
		// A null cursor makes the push a no-op returning null.
		if (cursor != null) 
		{
		    // While the transaction is aborted, no element is created and the aborted marker is
		    // returned.
		    if ( cursor.transactionCache.isTransactionAborted() ) {
		        return AbortedStackElement.kInstance;
		    }
			previous = cursor.data;
			// The new element becomes the top before its start transition is submitted, so the
			// transaction structure sees it as current.
			data = new VirtualElement(component, previous, cursor.transactionCache);
			cursor.data = data;
			try {
				// With a parent, the start continues from the parent's transaction cursor; on an
				// empty stack a new transaction is started. Tracer index 0 is used throughout.
				if (previous != null) {
					ITransactionElement currentCursor = previous.getCursor();
					ITransactionElement newTransactionCursor = WilyTransactionStructure.getInstance().submitNextStartTransaction(component, 
                            currentCursor, 
                            0, 
                            data,
                            ADefaultTransactionElementProvider.kInstance, 
                            ADefaultTransactionInstanceProvider.kInstance);
					// The resulting cursor is stored both as current and as start cursor; the
					// start cursor is later read through getStartCursorAt when the end element is
					// built.
					cursor.data.setCursor(newTransactionCursor); 					
					((VirtualElement)(cursor.data)).setStartCursor(newTransactionCursor);
				} else {	
					ITransactionElement newTransactionCursor = WilyTransactionStructure.getInstance().submitStartTransaction(component, 
							0, 
							data,
							ADefaultTransactionElementProvider.kInstance, 
                            ADefaultTransactionInstanceProvider.kInstance );
					cursor.data.setCursor(newTransactionCursor); 					
					((VirtualElement)(cursor.data)).setStartCursor(newTransactionCursor);
				}
				if (WilyTransactionStructure.fSuggestStallTraceProperty) {
					StallFeatureBase.putStallPoint(data);
				}
			} finally {
				// Runs even if submission throws, so popFromOldAPI's root comparison and the
				// teardown it triggers still find the right root.
				if ( previous == null ) { 
					cursor.transactionCache.setRoot( data ); // Must reset the root correctly even if swizzling.
				}
			}
			if (WilyTransactionStructure.developmentDebug) { 
				fAgent.IAgent_getModuleFeedback().trace(WilyTransactionStructure.kStackModule, Thread.currentThread().getName() + ";" + "VirtualElement  Pushed on to stack: " + component);
			}
			// Example: pushing "A" on an empty stack makes A the root and returns the start
			// marker; pushing "B" then links B to A and returns A.
			return previous == null ? StartTransactionStackElement.kInstance : previous;
		}
		return null;
	}
	
	/**
	 * Same as {@link #pushFromOldAPI(String)}, but also registers the given parameter
	 * callback on the new element's decoration.
	 * @param component
	 * @param callback
	 */
	static private final IStackElement pushFromOldAPI(final String component, final IComponentParameterCallback callback)
	{
		VirtualStackCursor cursor = ThreadLocals.getStack();
		VirtualElement data;
		IStackElement previous;
		
		if (cursor != null) 
		{
		    if ( cursor.transactionCache.isTransactionAborted() ) {
		        return AbortedStackElement.kInstance;
		    }
			previous = cursor.data;
			data = new VirtualElement(component, previous, cursor.transactionCache);
			cursor.data = data;
			// The callback is attached before the start transition is submitted, so it is already
			// present if anything reads the decoration during submission.
			addParamToDecoration(callback, data, cursor);
			try {
				if (previous != null) {
					ITransactionElement currentCursor = previous.getCursor();
					ITransactionElement newTransactionCursor = WilyTransactionStructure.getInstance().submitNextStartTransaction(component, 
                            currentCursor, 
                            0, 
                            data,
                            ADefaultTransactionElementProvider.kInstance, 
                            ADefaultTransactionInstanceProvider.kInstance);
					cursor.data.setCursor(newTransactionCursor); 					
					((VirtualElement)(cursor.data)).setStartCursor(newTransactionCursor);
				} else {	
					ITransactionElement newTransactionCursor = WilyTransactionStructure.getInstance().submitStartTransaction(component, 
							0, 
							data,
							ADefaultTransactionElementProvider.kInstance, 
                            ADefaultTransactionInstanceProvider.kInstance );
					cursor.data.setCursor(newTransactionCursor); 					
					((VirtualElement)(cursor.data)).setStartCursor(newTransactionCursor);
				}
				if (WilyTransactionStructure.fSuggestStallTraceProperty) {
					StallFeatureBase.putStallPoint(data);
				}
			} finally {
				if ( previous == null ) { 
					cursor.transactionCache.setRoot( data ); // Must reset the root correctly even if swizzling.
				}
			}
			if (WilyTransactionStructure.developmentDebug) { 
				fAgent.IAgent_getModuleFeedback().trace(WilyTransactionStructure.kStackModule, Thread.currentThread().getName() + ";" + "VirtualElement  Pushed on to stack: " + component);
			}
            return previous == null ? StartTransactionStackElement.kInstance : previous;
        } 
        return null;
    }
	
		static private final IStackElement pushFromOldAPI(final String component, final String param, final String value)
		{
			VirtualStackCursor cursor = ThreadLocals.getStack();
			VirtualElement data;
			IStackElement previous;
			
			if (cursor != null) 
			{
			    if ( cursor.transactionCache.isTransactionAborted() ) {
			        return AbortedStackElement.kInstance;
			    }
				previous = cursor.data;
				data = new VirtualElement(component, previous, cursor.transactionCache);
				cursor.data = data;
				// The parameter is stored before the start transition is submitted, like the
				// callback in the variant above.
				addParamToDecoration(param, value, data, cursor);
				try {
					if (previous != null) {
						ITransactionElement currentCursor = previous.getCursor();
						ITransactionElement newTransactionCursor = WilyTransactionStructure.getInstance().submitNextStartTransaction(component, 
                                currentCursor, 
                                0, 
                                data,
                                ADefaultTransactionElementProvider.kInstance, 
                                ADefaultTransactionInstanceProvider.kInstance);
						cursor.data.setCursor(newTransactionCursor); 					
						((VirtualElement)(cursor.data)).setStartCursor(newTransactionCursor);
					} else {	
						ITransactionElement newTransactionCursor = WilyTransactionStructure.getInstance().submitStartTransaction(component, 
								0, 
								data,
								ADefaultTransactionElementProvider.kInstance, 
								ADefaultTransactionInstanceProvider.kInstance );
						cursor.data.setCursor(newTransactionCursor); 					
						((VirtualElement)(cursor.data)).setStartCursor(newTransactionCursor);
					}
					if (WilyTransactionStructure.fSuggestStallTraceProperty) {
						StallFeatureBase.putStallPoint(data);
					}
				} finally {
					if ( previous == null ) { 
						cursor.transactionCache.setRoot( data ); // Must reset the root correctly even if swizzling.
					}
				}
				if (WilyTransactionStructure.developmentDebug) { 
					fAgent.IAgent_getModuleFeedback().trace(WilyTransactionStructure.kStackModule, Thread.currentThread().getName() + ";" + "VirtualElement  Pushed on to stack: " + component);
				}
				return previous == null ? StartTransactionStackElement.kInstance : previous;
			}
			return null;
        }

    /**
     * Pops a legacy component from the stack. When the root is popped, or the transaction
     * had to be aborted, the stack is torn down and the transaction ended.
     */
	static private final void popFromOldAPI(final String component)
	{
		VirtualStackCursor cursor = ThreadLocals.getStack();
		boolean bAbortTransaction = false;
		// A null cursor makes the pop a no-op.
		if (cursor != null) {
			// The labeled block lets a corrupted placeholder case skip the end submission while
			// still reaching the cleanup after the try.
			popBody:
			try {
				IStackElement  element = cursor.data;
				// With an aborted transaction or an empty stack no end transition is submitted,
				// but the cleanup below still runs.
				if ( ! cursor.transactionCache.isTransactionAborted() && element != null) {
					// A Dummy on top means a placeholder was pushed but never popped. The pop
					// skips to the nearest non-dummy ancestor and makes it the top, aborting the
					// transaction when no such ancestor exists.
					if ( element instanceof VirtualElement.Dummy) {	
						element = ((VirtualElement.Dummy)element).getImmediateNonDummyParent();
						if ( element == null) {
							bAbortTransaction = true;
							WilyTransactionStructure.getInstance().abortTransaction( new TransactionTransitionException( "The stack is corrupted due to a tracer which removes component but does not add "), cursor.data);
							break popBody;
						}
						cursor.data = element;					
					}
					ITransactionElement oldTransactionCursor = element.getCursor(); 
					// The element's cursor must be a WilyTransactionElement named after the
					// component being popped. Otherwise the transaction is aborted, with a reason
					// chosen by walking the cursor's parents for an invalid element.
					if (!checkStackRobustness(element, oldTransactionCursor, component))
					{	
					    if ( isTxnAbortedDueToInvalidCursor(oldTransactionCursor) ) {
					         WilyTransactionStructure.getInstance().abortTransaction( new TransactionTransitionException("The cursor is invalid due to some reason " + element ), element);
					    } else {
					        WilyTransactionStructure.getInstance().abortTransaction( new TransactionTransitionException("The stack is corrupted on element " + element ), element); //Aborting txn due to corrupoted stack
					    }
						bAbortTransaction = true;
					} else 	{
						((VirtualElement)element).setWallClockFinishTime(MasterClock.currentTimeMillis());					
						updateDefaultBackendMetrics( cursor, element);
	                    // Popping the root submits a final end (trailing true) and keeps no new
	                    // cursor. Any other element stores the returned cursor, which is handed to
	                    // its parent below.
	                    if ( cursor.transactionCache.getRoot() == cursor.data ) {
							WilyTransactionStructure.getInstance().submitNextEndTransaction( component, 
																							oldTransactionCursor,
																							0,
																							element,
																							ADefaultTransactionElementProvider.kInstance,
																							ADefaultTransactionInstanceProvider.kInstance,
                                                                                            true );							
	                    } else {
							ITransactionElement newTransactionCursor = WilyTransactionStructure.getInstance().submitNextEndTransaction( component, 
																							oldTransactionCursor,
																							0,
																							element,
																							ADefaultTransactionElementProvider.kInstance,
																							ADefaultTransactionInstanceProvider.kInstance );
							element.setCursor(newTransactionCursor); 					
						}
					}
				}
				if (WilyTransactionStructure.developmentDebug) { 
					fAgent.IAgent_getModuleFeedback().trace(WilyTransactionStructure.kStackModule, Thread.currentThread().getName() + ";" + "VirtualElement  Popped from stack: " + component);
				}
			} catch ( Throwable e ) {
				if ( !bAbortTransaction && ( cursor.data == null || cursor.transactionCache.getRoot() != cursor.data )) {
					IStackElement current = cursor.getTopOfStack();
					IStackElement parent = null;
					if ( current != null ) {
						parent = current.getParent();
						if ( parent != null )
						{
							parent.setCursor(current.getCursor());
						}
						cursor.data = parent;
						if (parent != null && parent.getCursor() instanceof IPlaceholderElement) {
							popPlaceholder("end", ((IPlaceholderElement)(parent.getCursor())).getProvider());
							parent = ((VirtualElement.Dummy)parent).getImmediateNonDummyParent();
						}
						if ( parent != null ) {
							StallFeatureBase.putValidParentInStallPoint(parent);
						}
					}
				} else {
					cursor.data.setCursor(null); // Grab trailing
					if ( cursor.transactionCache.isTransactionAborted() ) {
						FilterController.updateTransactionCollectStatus(cursor.data, false, false, 0);
					}
					StallFeatureBase.removeStallPoint(cursor.data.getStallPoint(), cursor.data);				
					tearDownMe();
					cursor.transactionCache.setfVirtualElementEndedTxn(true);
				}
				throw e;
			} 
			// Non-root pop: the top's parent becomes the top and inherits the child's cursor.
			// Example: with root A and top B, pop("B") leaves A on top holding B's end cursor.
			if ( !bAbortTransaction && ( cursor.data == null || cursor.transactionCache.getRoot() != cursor.data )) {
				IStackElement current = cursor.getTopOfStack();
				IStackElement parent = null;
				if ( current != null ) {
					parent = current.getParent();
					if ( parent != null )
					{
						parent.setCursor(current.getCursor());
					}
					cursor.data = parent;
					// If the inherited cursor is a placeholder element, its end is submitted, and
					// the stall point is then given the nearest non-dummy ancestor.
					if (parent != null && parent.getCursor() instanceof IPlaceholderElement) {
						popPlaceholder("end", ((IPlaceholderElement)(parent.getCursor())).getProvider());
						parent = ((VirtualElement.Dummy)parent).getImmediateNonDummyParent();
					}
					if ( parent != null ) {
						StallFeatureBase.putValidParentInStallPoint(parent);
					}
				}
			} else {
				// Root pop or abort: the trailing cursor is dropped and an aborted transaction's
				// collect status is updated. Then the stall point is removed, the stack torn down
				// and the virtual-element flag set for IBlameStack_tearDown. Example: with only A
				// left, pop("A") ends the transaction.
				cursor.data.setCursor(null); // Grab trailing
				if ( cursor.transactionCache.isTransactionAborted() ) { 
					FilterController.updateTransactionCollectStatus(cursor.data, false, false, 0);
				}
				StallFeatureBase.removeStallPoint(cursor.data.getStallPoint(), cursor.data);				
				tearDownMe();
				cursor.transactionCache.setfVirtualElementEndedTxn(true);
			}
		}		
	}

    private static boolean isTxnAbortedDueToInvalidCursor(final ITransactionElement oldTransactionCursor)
    {
        // The walk visits at most kMaxRecursive parents, and the helper aborts the transaction at
        // the first invalid one. The result is the cache's aborted flag, which may also come from
        // an earlier abort.
        StackRecursionHelper.staticSafeRecurseAccessParent(oldTransactionCursor, kTxnElementRecusrsionHelper, StackRecursionHelper.kMaxRecursive);
        //No exception is thrown if depth of recursion crosses kMaxRecursive, assume all OK, let it be written later   
        return getTransactionCache().isTransactionAborted();
    }

    private static void updateDefaultBackendMetrics(VirtualStackCursor cursor, IStackElement element)
    {
        // The socket cursors are read from the current top, which equals element here because the
        // Dummy case above has already moved the top.
        Iterator socketCursors = cursor.data.getAppMapSocketCursors();
        if (socketCursors != null) {
            long elapsed;
            long timestamp;
            int hashcode;   
            // Every registered socket cursor receives the same elapsed time, finish time and
            // element hash code; the per-interval repository gets the increasing updater with
            // value 0. A null iterator means there are no sockets and no update is made.
            elapsed = element.getWallClockElapsedTime();
            timestamp = element.getWallClockFinishTime();
            hashcode = element.hashCode();
            while (socketCursors.hasNext()) {    
                SocketTransactionElement socketCursor = (SocketTransactionElement)socketCursors.next();
                // Update default timer metrics here
                socketCursor.getTimerRepository().update(UpdaterFactory.getCombiningUpdater(), elapsed, timestamp, hashcode);
                socketCursor.getPerIntervalRepository().update(UpdaterFactory.getIncreasingUpdater(), 0, timestamp, hashcode); 
            }
        }
    }


    private static final boolean checkStackRobustness(final IStackElement element, final ITransactionElement oldTransactionCursor, final String component)
	{
		// Returns true only for a non-null element that is not an InvocationData and whose cursor
		// is a WilyTransactionElement with a blame name equal to the component. Example: popping
		// "B" over a cursor named "B" passes, over one named "C" fails.
		if (element == null || element instanceof InvocationData)
		{
			if (WilyTransactionStructure.developmentDebug) { 
				fAgent.IAgent_getModuleFeedback().trace(WilyTransactionStructure.kStackModule, Thread.currentThread().getName() + ";" + "Stack is corrupt, element is null or is instance of Invocation data where it is expected to be popped from legacy mode");
			}
			return false;
		}
		if (oldTransactionCursor == null) 
		{
			if (WilyTransactionStructure.developmentDebug) { 
				fAgent.IAgent_getModuleFeedback().trace(WilyTransactionStructure.kStackModule, Thread.currentThread().getName() + ";" + "Stack is corrupt, the element does not have a current transaction cursor");
			}
			return false;
		}
		else if (oldTransactionCursor instanceof WilyTransactionElement)
		{
			// A case-sensitive equals check, so "b" does not match a cursor named "B".
			boolean result = ((WilyTransactionElement)oldTransactionCursor).getBlameName().equals(component);
			if (WilyTransactionStructure.developmentDebug && result == false) { 
				fAgent.IAgent_getModuleFeedback().trace(WilyTransactionStructure.kStackModule, Thread.currentThread().getName() + ";" + "Stack is corrupt, attempting at popping " + component + " where in the stack there is a cursor with name: " + ((WilyTransactionElement)oldTransactionCursor).getBlameName() );
			}
			return result;
		}
		else  //Corrupted stack which is the last element is not WilyTransactionElement but TxElement which is not WilyTransactionElement
		{ 
			if (WilyTransactionStructure.developmentDebug) { 
				fAgent.IAgent_getModuleFeedback().trace(WilyTransactionStructure.kStackModule, Thread.currentThread().getName() + ";" + "Stack is corrupt, the transaction cursor is not a wily blame cursor but an instance of " + oldTransactionCursor.getClass().getName());
			}
			return false;
		}
	}
    
	/**
	 * @see com.dorratra.introscope.agent.trace.cas.IBoundaryBlameStackHelperProvider#getCurrentThreadHelper()
	 */
	public IBoundaryBlameStackHelper getCurrentThreadHelper()
	{
		// The thread's TransactionCache serves both as the boundary helper and, below, as the
		// transaction cache.
		return ThreadLocals.getStack().transactionCache;
	}
	
	/**
	 * @see com.dorratra.introscope.agent.trace.cas.ITransactionCacheProvider#getCurrentCache()
	 */
	public ITransactionCache getCurrentCache()
	{
		return ThreadLocals.getStack().transactionCache;
	}
	
	public IStackElement getTopOfStack()
	{
		// Same value as the static peek, exposed through an instance method.
		return ThreadLocals.getStack().data;
	}
	 /**
	  * Shared with ThreadLocals, so setUseExternalThreadId acts on the factory every thread's
	  * cursor comes from.
	  */
	 public static final ITransactionCacheProviderFactory sCacheProviderFactory = ThreadLocals.sCacheProviderFactory;

    public static TransactionCache getTransactionCache() {
        return ThreadLocals.getStack().transactionCache;
    }
    
    
    public static void setAborted(){
        
         
    }
    
    /**
     * Pushes a VirtualElement.Dummy driven by the caller's providers. No stall point is
     * registered, and on an empty stack it returns null instead of the start marker.
     */
    public static final IStackElement pushPlaceholder(String component, ITransactionElementProvider provider, ITransactionInstanceProvider instanceProvider)
    {
        VirtualStackCursor cursor = ThreadLocals.getStack();
        IStackElement previous;
        IStackElement data;
        
        if (cursor != null) 
        {
            if ( cursor.transactionCache.isTransactionAborted() ) {
                return AbortedStackElement.kInstance;
            }
            previous = cursor.data;
            if (previous != null) {
                ITransactionElement currentCursor = previous.getCursor();
                // The start is submitted before the Dummy becomes the top, so if submission throws
                // the stack and the root stay unchanged.
                data = new VirtualElement.Dummy(component, previous, cursor.transactionCache);
                ITransactionElement newTransactionCursor = WilyTransactionStructure.getInstance().submitNextStartTransaction(component, 
                        currentCursor, 
                        0, 
                        data,
                        provider, 
                        instanceProvider);
                cursor.data  = data;
                cursor.data.setCursor(newTransactionCursor);                    
                ((VirtualElement)(cursor.data)).setStartCursor(newTransactionCursor);
            } else {    
                data = new VirtualElement.Dummy(component, null, cursor.transactionCache); 
                ITransactionElement newTransactionCursor = WilyTransactionStructure.getInstance().submitStartTransaction(component, 
                        0, 
                        data,
                        provider, 
                        instanceProvider);
                cursor.data  = data;
                cursor.transactionCache.setRoot( data ); // Must reset the root correctly even if swizzling.                
                cursor.data.setCursor(newTransactionCursor);
                ((VirtualElement)(cursor.data)).setStartCursor(newTransactionCursor);
            }
            if (WilyTransactionStructure.developmentDebug) { 
                fAgent.IAgent_getModuleFeedback().trace(WilyTransactionStructure.kStackModule, Thread.currentThread().getName() + ";" + "VirtualElementPushed on to stack by PlaceHolder: " + component);
            }
            
            // Every successful placeholder push records that a correlation id was invoked on the
            // thread's cache.
            cursor.transactionCache.setCorrelationIdWasInvoked();
            return previous;
        }
        return null;
    }

    public static final void popPlaceholder(String component, ITransactionElementProvider provider)
    {
        // Pops whatever is on top without matching the component name; the top must be a
        // VirtualElement, because its finish time is set through that cast.
        VirtualStackCursor cursor = ThreadLocals.getStack();
        IStackElement element = null;
        IStackElement parent   = null;
        if (cursor != null) 
        {
            element = cursor.data;
            if ( element != null && !element.isTransactionAborted() ) {
                ((VirtualElement)element).setWallClockFinishTime(MasterClock.currentTimeMillis());   
                parent = element.getParent();
                // A non-root placeholder submits its end with the caller's provider only, and its
                // parent then continues from the returned cursor.
                if ( parent != null ) {
                    ITransactionElement newTransactionCursor = WilyTransactionStructure.getInstance().submitNextEndTransaction( component, 
                                                                                                            element.getCursor(), 
                                                                                                            0, 
                                                                                                            element, 
                                                                                                            provider); 
                    element.setCursor(newTransactionCursor);    
                    parent.setCursor(element.getCursor()); // Grab cursor
                } else {
                    // A root placeholder flags the cross-correlation end, submits a final end with
                    // the default instance provider, and drops its cursor. It then calls tearDown,
                    // which also tears down the agent's component tracer.
                    cursor.transactionCache.setfCrossCorrelationElementEndedTxn(true);
                    WilyTransactionStructure.getInstance().submitNextEndTransaction( component, 
                                                                                     element.getCursor(), 
                                                                                     0, 
                                                                                     element, 
                                                                                     provider, ADefaultTransactionInstanceProvider.kInstance, true); // Reset root
                    element.setCursor(null);
                    
                    tearDown(); // Calling in the absence of a parent because in this case this will be the last call on the stack : Edge Case
                }
            } else if ( element != null && element.isTransactionAborted() ){
                  // With an aborted transaction no end is submitted. Only a root placeholder
                  // resets the stack, and it does so without the component tracer teardown.
                  parent = element.getParent();
                  if (parent == null) {
                      cursor.transactionCache.setfCrossCorrelationElementEndedTxn(true);
                      element.setCursor(null);
                      
                      tearDownMe(); // Calling in the absence of a parent because in this case this will be the last call on the stack : Edge Case
                  }
            }
            // After a root pop, parent is null, so the stack stays empty after teardown; otherwise
            // the parent becomes the top.
            cursor.data = parent;
            if (WilyTransactionStructure.developmentDebug) { 
                fAgent.IAgent_getModuleFeedback().trace(WilyTransactionStructure.kStackModule, Thread.currentThread().getName() + ";" + "VirtualElementPopped from stack by PlaceHolder: " + component);
            }
        }      
    }
    /**
     * Per-thread top of the AppMap chain, holding the current data and the provider pushed with
     * it.
     */
    public static class AppMapCursor
    {
        public volatile InvocationData data;
        public CrossCorrelationStringParameterProvider provider;
        
        AppMapCursor()
        {
            
        }
        public void clear()
        {
            data = null;
            provider = null;
        }
    }

    public static void addParameterCallbacks(Map<String, ?> parameters, IStackElement element)
    {
        VirtualStackCursor cursor = ThreadLocals.getStack();
        // If the element has no decoration, the caller's map is left unchanged.
        StackDecoration sd = cursor.decoration.get(element);
        if (sd == null) return;
        ((Map) parameters).putAll(sd.parameters);
        for (IComponentParameterCallback callback: sd.callbacks) {
            callback.IComponentParameterCallback_addParameters(parameters);
        }
                
    }


    /**
     * Marks the current thread's transaction as aborted.
     */
    public static void abortTransaction()
    {
        // While the flag is set, the push methods return the aborted marker and the legacy pop
        // only cleans up.
        getTransactionCache().setAborted();
        
    }

    public static void clear() {
        VirtualStackCursor cursor = ThreadLocals.getStackOrNull();
        if (cursor == null) return;
        // Relies on VirtualStackCursor.clear for the main cursor instead of the field-by-field
        // reset in tearDownMe, and then empties the AppMap chain as well.
        cursor.clear();
        
        // Also clear the App Map Bridge stack
        AppMapCursor appMapCursor = ThreadLocals.getAppMapStackOrNull();
        if (appMapCursor != null) {
            appMapCursor.clear();
        }
    }
}
