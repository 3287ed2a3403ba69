/*
 * Keeps a blame stack for each thread, which instrumentation pushes components onto and pops them
 * from, and forwards each call to that stack. The thread's state is a ComponentTracerThreadLocal
 * held through the transaction cache provider factory. It is built on demand and rebuilt after a
 * teardown, taking its stacks from the allocators kept in a TimestampedAllocatorList. Timestamps
 * on the list and on each element tell a thread whether allocators were added, removed or changed
 * since it last built its stacks. The tracer can then rebuild everything or replace only the stale
 * delegates. setUseBoundaryBlame (usually through initializeBlame) must run before stacks are
 * built: with no default allocator a thread gets the NullBlameStack. Feature factories sit in a
 * static list shared by every instance, and each add or remove notifies the registered
 * feature-change listeners.
 */
package com.dorratra.introscope.agent.blame;

import com.dorratra.introscope.agent.ACommonAgent;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.blamestackfeature.BlameStackFeatureBlameStackAllocator;
import com.dorratra.introscope.agent.blamestackfeature.IBlameStackFeatureAdministrator;
import com.dorratra.introscope.agent.blamestackfeature.IBlameStackFeatureFactory;
import com.dorratra.introscope.agent.blamestackfeature.IFeatureChangeListener;
import com.dorratra.introscope.agent.correlation.CrossProcessCorrelationAdmin;
import com.dorratra.introscope.agent.probe.net.DefaultBackendFeatureFactory;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.cas.IBoundaryBlameStackHelperProvider;
import com.dorratra.introscope.agent.trace.cas.IThreadLocalObjectFactory;
import com.dorratra.introscope.agent.trace.cas.ITransactionCacheProviderFactory;
import com.dorratra.introscope.agent.transactiontrace.ITransactionEnvironment;
import com.dorratra.introscope.agent.transactiontrace.SharedCrossProcessData;
import com.dorratra.introscope.stat.blame.BlameStackSnapshot;
import com.dorratra.introscope.stat.blame.BlameStackSnapshotPolicy;
import com.dorratra.util.clock.MasterClock;
import com.dorratra.util.properties.IndexedProperties;
import com.dorratra.wilyassert.Assertion;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Acts as the allocator-change listener of the allocators it creates, so their changes reach the
 * timestamped list and, through it, every thread's next rebuild.
 */
public final class ComponentTracer implements IBlameStackFeatureAdministrator, IAllocatorChangeListener, ITransactionEnvironment {

	/**
	 * Supplies properties, feedback logging and, when it is an ACommonAgent, the old-mode setting.
	 */
	private IAgent fAgent;

	public static final String kNoComponent = null;

	/**
	 * Per-thread flag that starts as FALSE for every thread, so isURLTracingContext can unbox the
	 * value without a null check.
	 */
	private static final ThreadLocal fURLContextIndicator = new ThreadLocal() {    	
		@Override
		protected Object initialValue() {
			return Boolean.FALSE;
		}
	};

	/**
	 * Per-thread EJB context flag; it starts as FALSE for the same reason as the URL flag.
	 */
	private static final ThreadLocal fEJBContextIndicator = new ThreadLocal() {
		@Override
		protected Object initialValue() {
			return Boolean.FALSE;	
		}
	};

	/**
	 * Allocator whose stack becomes each thread's default delegate; it stays null until
	 * setUseBoundaryBlame runs.
	 */
	private IBlameStackAllocator fDefaultBlameStackAllocator;
	/**
	 * Ensures DefaultBackendFeatureFactory is added only once, even if boundary blame is selected
	 * again.
	 */
	private boolean fAddedDefaultFeatureFactory;
	/**
	 * Holds every registered allocator, including each default allocator, with the timestamps that
	 * threads compare against their own.
	 */
	private final TimestampedAllocatorList fBlameStackAllocators;
	private BlameStackSnapshotPolicy fSnapshotPolicy;
	private boolean fUseBoundaryBlame;
	/**
	 * Guarded by synchronizing on the list itself, both when adding and while notifying.
	 */
	private List fFeatureChangeListeners;

	/**
	 * Static, so factories added through one tracer are seen by all of them; access is
	 * synchronized on the list.
	 */
	private static List featureFactories = new java.util.ArrayList();
	
	/**
	 * Fixed at construction. In old mode, per-thread state is created only on request, and each
	 * teardown also invalidates the cross-process data cache.
	 */
	private final boolean fAgentOldMode;
	private final TracerSamplingHelper fSamplingHelper;


	static {
		// The registered factory returns null, so the tracer installs its own per-thread object in
		// getCurrentThreadStack instead of relying on this factory.
		IThreadLocalObjectFactory.ThreadLocalFactories.ComponentTracerThreadLocalFactory.setFactory(new IThreadLocalObjectFactory() {
			public Object makeNewThreadLocalObject(Runnable myThread) {
				return null;
			}    		
		});

	}
	
	/**
	 * Does not pick a blame type; initializeBlame or setUseBoundaryBlame must follow before
	 * threads can get real stacks. Old mode is read from the ACommonAgent configuration property,
	 * and any other agent counts as old mode.
	 */
	public ComponentTracer(IAgent agent, BlameStackSnapshotPolicy snapshotPolicy) {
		fAgent			    = agent;
		fBlameStackAllocators	= new TimestampedAllocatorList();
		fSnapshotPolicy		   	= snapshotPolicy;
		fFeatureChangeListeners	= new ArrayList(2);
		fSamplingHelper			= new TracerSamplingHelper( agent );
		
		if ( agent instanceof ACommonAgent ) {
			fAgentOldMode		= ( (Boolean)((ACommonAgent)fAgent).fAgentBlameConfigurationOldProperty.getValue() ).booleanValue();
		}
		else {
			fAgentOldMode		= true;
		}
	}

	/**
	 * @param allocator
	 */
	public synchronized void addBlameStackAllocator(IBlameStackAllocator allocator) {
		Assertion.wilyAssert(false);  // this is being deprecated
		fBlameStackAllocators.addBlameStackAllocator(allocator);
		allocator.addAllocatorChangeListener(this);
	}

	/**
	 * @param allocator
	 */
	public synchronized void removeBlameStackAllocator(IBlameStackAllocator allocator) {
		Assertion.wilyAssert(false);  // this is being deprecated
		fBlameStackAllocators.removeBlameStackAllocator(allocator);
	}

	/**
	 * Looks up the current stack without creating one; with no stack the answer is false.
	 */
	public boolean getHeadFilteringStatus() {
		return this.getHeadFilteringStatus(this.getCurrentThreadStack());
	}

	public boolean getHeadFilteringStatus(IBlameStack stack) {
		if (stack==null)
			return false;
		return stack.getHeadFilteringStatus();
	}
	
	/**
	 * Reports false when the thread has no stack, without creating one.
	 */
	public boolean shouldCurrentTraceBePropagated() {
		return this.shouldCurrentTraceBePropagated(this.getCurrentThreadStack());		
	}

	public boolean shouldCurrentTraceBePropagated(IBlameStack stack) {
		if (stack==null)
			return false;
		return stack.shouldCurrentTraceBePropagated();		
	}

	/**
	 * @param component
	 */
	public final void addComponent(String component) {
		// Asks for creation because adding a component starts a stack; the stack overload below
		// does no null check.
		addComponent(getCurrentThreadStack(true), component);
	}

	/**
	 * Overloads that take a stack let callers that already hold it skip the per-thread lookup.
	 */
	public final void addComponent(IBlameStack stack, String component) {
		stack.IBlameStack_addComponent(component);
	}

	/**
	 * @param component
	 * @param paramName
	 * @param paramValue
	 */
	public final void addComponent(String component, String paramName, String paramValue) {
		addComponent(getCurrentThreadStack(true), component, paramName, paramValue);
	}

	public final void addComponent(IBlameStack stack, String component, String paramName, String paramValue) {
		stack.IBlameStack_addComponent(component, paramName, paramValue);
	}

	/**
	 * @param component
	 * @param callback
	 */
	public final void addComponent(String component, IComponentParameterCallback callback) {	
		addComponent(getCurrentThreadStack(true), component, callback);
	}

	public final void addComponent(IBlameStack stack, String component, IComponentParameterCallback callback) {
		stack.IBlameStack_addComponent(component, callback);
	}


	public void addFeatureChangeListener(IFeatureChangeListener listener) {
		synchronized (fFeatureChangeListeners) {
			fFeatureChangeListeners.add(listener);
		}
	}

	public void addExtraParameter(
			String paramName,
			String paramValue) {

		// Does not create a stack, so the parameter is dropped when the thread has none.
		addExtraParameter( getCurrentThreadStack(), paramName, paramValue );
	}


	public void addExtraParameter(IBlameStack blameStack, String paramName,
			String paramValue) {
		
		// A null value is stored as the empty string; a null stack makes the call a no-op.
		if (blameStack != null) {
			if (paramValue == null)
				paramValue = "";
		
			blameStack.IBlameStack_addExtraParameter(paramName, paramValue);
		}
	}

	
	/**
	 * Prefixes the key with "Cor" unless it already starts with it: "TxId" becomes "CorTxId",
	 * while "CorTxId" stays as it is. A null key or value is logged as a warning and ignored.
	 */
	public void addCorrelationParameter(String key, String value) {
		if (key != null && value != null) {
			if (!key.startsWith("Cor")) {
				key = "Cor" + key;
			}
			addRootParameter(key, value);
		} else {
			fAgent.IAgent_getModuleFeedback().warn("Internal error: attempt to add correlation parameter with null key: operation will be ignored.");
		}
	}
	
	
	/**
	 * @param key
	 * @param value
	 */
	public final void addRootParameter(String key, String value) {
		addRootParameter(getCurrentThreadStack(), key, value);
	}

	/**
	 * Root parameters attach only to a stack that holds components. An empty stack logs at debug
	 * level and drops the parameter, and a null stack is ignored silently.
	 */
	public final void addRootParameter(IBlameStack stack, String key, String value) {
		if (stack != null) {
			if (!stack.IBlameStack_isEmpty()) {
				stack.addRootParameter(key, value);
			} else {
				fAgent.IAgent_getModuleFeedback().debug("Internal error: attempt to add parameter when blame stack is empty: operation will be ignored.");
			}
		}
	}


	/**
	 * @param component
	 */
	public final void removeComponent(String component) {
		removeComponent(getCurrentThreadStack(), component);
	}

	/**
	 * Removing the last component tears the stack down, which marks the thread's state so the next
	 * creating lookup rebuilds it. Otherwise only trace output is written.
	 */
	public final void removeComponent(IBlameStack stack, String component) {
		if (stack != null)  {
			stack.IBlameStack_removeComponent(component);
			if (stack.IBlameStack_isEmpty()) {
				internalTeardown(stack);
				if (fAgent.IAgent_getModuleFeedback().isTraceEnabled()) {
					fAgent.IAgent_getModuleFeedback().trace("Remove component for component " +component +" on Thread "+Thread.currentThread().getName()
					+" invalidating cross process cache ");
				}
			}
			else {
				if (fAgent.IAgent_getModuleFeedback().isTraceEnabled()) {
					fAgent.IAgent_getModuleFeedback().trace("Remove component for component " +component +" on Thread "+Thread.currentThread().getName()
					+" Stack not empty "+stack.toString());
				}
			}
		}
	}

	/**
	 * @param component
	 */
	public final void setBackend(String component) {
		// Creates the stack if needed and records the component as its end boundary.
		setBackend(getCurrentThreadStack(true), component);
	}

	public final void setBackend(IBlameStack stack, String component) {
		stack.setEndBoundary(component);
	}

	/**
	 * @param component
	 */
	public final void setFrontend(String component) {
		setFrontend(getCurrentThreadStack(), component);
	}

	public final void setFrontend(IBlameStack stack, String component) {
		Assertion.wilyAssert(false); // this is being deprecated
		if (stack != null) {
			stack.setFrontBoundary(component);
		}
	}

	public final boolean hasFrontend() {
		return hasFrontend(getCurrentThreadStack());
	}

	/**
	 * False both when the thread has no stack and when the stack has no front boundary.
	 */
	public final boolean hasFrontend(IBlameStack stack) {
		if (stack != null) {
			if (stack.hasFrontBoundary()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Does nothing when a front boundary is popped.
	 */
	public void frontBoundaryPopped(String component)	{
	}
	
	/**
	 * Does nothing when an end boundary is popped.
	 */
	public void endBoundaryPopped(String component)	{
	}
	
	/**
	 * @param component
	 * @param flag
	 */
	public final void setComponentMetricPropagateFlag(String component, int flag) {
		setComponentMetricPropagateFlag(getCurrentThreadStack(), component, flag);
	}

	/**
	 * Only boundary blame stacks take a propagate flag; other stacks and a null stack ignore the
	 * call.
	 */
	public final void setComponentMetricPropagateFlag(IBlameStack stack, String component, int flag) {
		if (stack != null) {
			if (stack instanceof IBoundaryBlameStack) {
				((IBoundaryBlameStack) stack).setComponentMetricPropagateFlag(component, flag);
			}
		}
	}


	/**
	 * @param type
	 * @param component
	 */
	public final void addMapComponent(IStackType type, String component) {

		addMapComponent(getCurrentThreadStack(true), type, component);
	}

	/**
	 * The stack overloads of addMapComponent do no null check; the current-thread overloads create
	 * the stack first.
	 */
	public final void addMapComponent(IBlameStack stack, IStackType type, String component) {
		stack.addMapComponent(type, component);
	}

	/**
	 * @param type
	 * @param component
	 * @param paramName
	 * @param paramVal
	 */
	public final void addMapComponent(IStackType type, String component, String paramName, String paramVal) {
		addMapComponent(getCurrentThreadStack(true), type, component, paramName, paramVal);
	}

	public final void addMapComponent(IBlameStack stack, IStackType type, String component, String paramName, String paramVal) {
		stack.addMapComponent(type, component, paramName, paramVal);
	}

	/**
	 * @param type
	 * @param component
	 * @param params
	 */
	public final void addMapComponent(IStackType type, String component, HashMap<String, String> params) {

		addMapComponent(getCurrentThreadStack(true), type, component, params);
	}

	public final void addMapComponent(IBlameStack stack, IStackType type, String component, HashMap<String, String> params) {
		stack.addMapComponent(type, component, params);
	}	

	/**
	 * Legacy map call without a stack type: it goes to the virtual stack's type.
	 */
	public final void addMapComponent(String component, HashMap<String, String> params) {
		// A call without a stack type uses VirtualStack.kStackType.
		addMapComponent(VirtualStack.kStackType, component, params);
	}

	/**
	 * Legacy map call without a stack type: it goes to the virtual stack's type.
	 */
	public final void removeMapComponent(String component) {
		removeMapComponent(VirtualStack.kStackType, component);
	}
	
	
	/**
	 * Tears down only state that already exists. A thread with no per-thread object, or whose
	 * lookup yields no stack, is left untouched.
	 */
	public void teardown() 
	{
		ComponentTracerThreadLocal tLocal = getComponentTracerThreadLocal();
		if (tLocal == null) {
			return;
		}
		
		IBlameStack stack = getCurrentThreadStack(tLocal, false);
		if(stack != null)
		{
			internalTeardown(stack);
		}
	}

	/**
	 * @param type
	 * @param component
	 */
	public final void removeMapComponent(IStackType type, String component) {
		removeMapComponent(getCurrentThreadStack(true), type, component);
	}

	/**
	 * After the removal, checkEmptyStack tears the stack down if it is now empty.
	 */
	public final void removeMapComponent(IBlameStack stack, IStackType type, String component) {
		if (stack != null) {
			stack.removeMapComponent(type, component);
			checkEmptyStack(component, stack);			
		}
	}

	/**
	 * @param type
	 * @param component
	 * @param callback
	 */
	public final void removeMapComponent(IStackType type, String component, IComponentParameterCallback callback) {
		removeMapComponent(getCurrentThreadStack(true), type, component, callback);
	}

	/**
	 * The callback variant is supported only by IAppMapStack; other stacks ignore it.
	 */
	public final void removeMapComponent(IBlameStack stack, IStackType type, String component, IComponentParameterCallback callback) {
		if (stack != null) {
			if (stack instanceof IAppMapStack) {
				((IAppMapStack) stack).removeMapComponent(type, component, callback);
				checkEmptyStack(component, stack);
			}
		}
	}

	/**
	 * Shared by both map removals: an empty stack is torn down, and a non-empty one is only logged
	 * at trace level.
	 */
	private final void checkEmptyStack(String component,
			IBlameStack stack) {
		if (stack.IBlameStack_isEmpty()) {
			internalTeardown(stack);
		}
		else {
			if (fAgent.IAgent_getModuleFeedback().isTraceEnabled()) {
				fAgent.IAgent_getModuleFeedback().trace("Remove Map component for component "+component +" on Thread "+Thread.currentThread().getName()
							+" Stack not empty "+stack.toString());
			}
		}
	}

	/**
	 * The stack is torn down first, then the thread's state is flagged, so the next lookup that
	 * asks for creation builds fresh stacks rather than reusing this one. In old mode the
	 * cross-process cache is also invalidated.
	 */
	private final void internalTeardown(IBlameStack stack) {
		stack.IBlameStack_tearDown();
		ComponentTracerThreadLocal tLocal = getComponentTracerThreadLocal();
		if (tLocal != null) {
			tLocal.teardownStacks();
		}
		if (isAgentOldMode()) {
			CrossProcessCorrelationAdmin.invalidateCrossProcessDataCache();
		}	
	}
	
	/**
	 * @param component
	 * @return
	 */
	public final BlameStackSnapshot getSnapshot(String component) {
		return getSnapshot(getCurrentThreadStack(), component);
	}

	/**
	 * With no stack, returns the shared empty snapshot constant rather than null.
	 */
	public final BlameStackSnapshot getSnapshot(IBlameStack stack, String component) {
		if (stack != null) {
			return stack.IBlameStack_getSnapshot(component);
		}
		else {
			return BlameStackSnapshot.kEmptyBlameStackSnapshot;
		}
	}

	/**
	 * Static and instance forms both return the same shared correlation cache.
	 */
	public final static SharedCrossProcessData staticGetCrossProcessDataCache() {
		return CrossProcessCorrelationAdmin.getCrossProcessCorrelationCache();
	}

	public final SharedCrossProcessData getCrossProcessDataCache() {
		return CrossProcessCorrelationAdmin.getCrossProcessCorrelationCache();
	}

	public final void invalidateCrossProcessDataCache() {
		// deprecated.
		Assertion.wilyAssert(false, "This method is deprecated and calling this method is a NOOP");
	}

	/**
	 * Passes no request for creation. In new mode, though, a thread with no state still gets one
	 * built; see the private overload.
	 */
	public final IBlameStack getCurrentThreadStack() {
		return getCurrentThreadStack(false);
	}
	
	/**
	 * Filled from InvocationData.getCacheHelper on the first lookup if still null;
	 * debug_reinitialize can replace it.
	 */
	public static ITransactionCacheProviderFactory sTransactionCacheProviderFactory;
	
	/**
	 * Returns null when nothing has been stored for this thread yet, or after debug_reinitialize
	 * cleared it.
	 */
	private static  final ComponentTracerThreadLocal getComponentTracerThreadLocal() {
		if (sTransactionCacheProviderFactory == null) {
			sTransactionCacheProviderFactory = InvocationData.getCacheHelper();
		}
		
		ComponentTracerThreadLocal cacheObject = null;
		
		cacheObject = (ComponentTracerThreadLocal) sTransactionCacheProviderFactory.getExternalThreadLocalObjectOrNull(
				IThreadLocalObjectFactory.ThreadLocalFactories.ComponentTracerThreadLocalFactory);
		
		return cacheObject;
	}
	
	/**
	 * Expects the provider factory to be set already, which getComponentTracerThreadLocal does
	 * before any state is created.
	 */
	private static  final void setComponentTracerThreadLocal(ComponentTracerThreadLocal value) {
		sTransactionCacheProviderFactory.setExternalThreadLocalObject(
			IThreadLocalObjectFactory.ThreadLocalFactories.ComponentTracerThreadLocalFactory, value);
	}
	
	public final IBlameStack getCurrentThreadStack(boolean createIfNecessary) {

		return getCurrentThreadStack(getComponentTracerThreadLocal(), createIfNecessary);
		
	}
	
	/**
	 * In old mode a missing state is created only when creation is requested; otherwise null is
	 * returned. In new mode a missing state is always created, and creation is forced for that
	 * first lookup. Once state exists, the flag passes through unchanged: getThreadStack rebuilds
	 * only after a teardown with creation requested, and otherwise returns the last stack it
	 * built.
	 */
	private final IBlameStack getCurrentThreadStack(ComponentTracerThreadLocal tLocal, boolean createIfNecessary) {
		IBlameStack stack = null;
		
		if (tLocal == null && (createIfNecessary || isAgentOldMode() == false)) {
			tLocal = new ComponentTracerThreadLocal(fDefaultBlameStackAllocator);
			setComponentTracerThreadLocal(tLocal);
			if (isAgentOldMode() == false) {
				createIfNecessary = true;
			}
		}
		if (tLocal != null) {
			stack = tLocal.getThreadStack(fBlameStackAllocators, fSnapshotPolicy, createIfNecessary);		
		}
		return stack;
	}

	/**
	 * Boundary blame is the default. The property value is compared ignoring case, so "Boundary"
	 * selects boundary blame and any other value, such as "basic", selects basic blame.
	 */
	public void initializeBlame() {
		IndexedProperties props = fAgent.IAgent_getIndexedProperties();
		fUseBoundaryBlame = true;
		if (props != null) {			
			String blameType = props.getProperty("introscope.agent.blame.type");
			if (blameType != null) {
				fUseBoundaryBlame = blameType.equalsIgnoreCase("boundary");
			}
		}
		setUseBoundaryBlame(fUseBoundaryBlame);
	}

	/**
	 * Each call creates a new default allocator, registers it as a feature-change listener,
	 * listens for its changes, and appends it to the allocator list. Allocators from earlier calls
	 * stay in both lists.
	 */
	public void setUseBoundaryBlame(boolean useBoundaryBlame) {
		if (useBoundaryBlame) {
			BoundaryBlameStackAllocator boundaryStackAllocator = new BoundaryBlameStackAllocator(this);
			fDefaultBlameStackAllocator = boundaryStackAllocator;
			this.addFeatureChangeListener(boundaryStackAllocator);
			boundaryStackAllocator.addAllocatorChangeListener(this);
			if (!fAddedDefaultFeatureFactory) {
				this.addFeatureFactory(new DefaultBackendFeatureFactory());
				fAddedDefaultFeatureFactory = true;
			}
		}
		else {
			BasicBlameStackAllocator basicStackAllocator = new BasicBlameStackAllocator(this);
			fDefaultBlameStackAllocator = basicStackAllocator;
			this.addFeatureChangeListener(basicStackAllocator);
			basicStackAllocator.addAllocatorChangeListener(this);
		}
		
		// Adding moves the list-size timestamp, so every thread does a full rebuild of its
		// compound stack on its next creating lookup.
		fBlameStackAllocators.addBlameStackAllocator(fDefaultBlameStackAllocator);
	}

	/**
	 * The factory is added before the listeners run, so each listener sees the new list when it
	 * calls back through getFeatureFactories. Listeners are called while the listener lock is
	 * held.
	 */
	public void addFeatureFactory(IBlameStackFeatureFactory featureFactory)
	{
		synchronized (featureFactories) {
			featureFactories.add(featureFactory);
		}
		// notify listeners;
		synchronized (fFeatureChangeListeners) {
			for (Iterator it = fFeatureChangeListeners.iterator(); it.hasNext();) {
				IFeatureChangeListener listener = (IFeatureChangeListener) it.next();
				listener.featureListChanged(this);
			}
		}
		
	}
	
	public void removeFeatureFactory(IBlameStackFeatureFactory featureFactory)
	{
		synchronized (featureFactories) {
			featureFactories.remove(featureFactory);
		}
		// notify listeners;
		synchronized (fFeatureChangeListeners) {
			for (Iterator it = fFeatureChangeListeners.iterator(); it.hasNext();) {
				IFeatureChangeListener listener = (IFeatureChangeListener) it.next();
				listener.featureListChanged(this);
			}
		}

	}

	/**
	 * Returns a copy taken under the lock, so callers can iterate while other threads add or
	 * remove factories.
	 */
	public List getFeatureFactories()
	{
		ArrayList list;
		synchronized (featureFactories) {
			list = new ArrayList(featureFactories);
		}
		return list;
	}
	
	
	/**
	 * Only basic blame adds the feature allocator; in boundary mode the call does nothing.
	 */
	public void registerBlameStackFeatureService() {
		if (!fUseBoundaryBlame) {			
			this.addBlameStackAllocator(new BlameStackFeatureBlameStackAllocator(this));
		}
	}


	/**
	 * listSizeTimestamp moves on each add or remove. allocatorChangeTimestamp moves on those and
	 * also on allocatorChanged, and each element keeps the time of its own add or last change. A
	 * thread whose timestamp is older than listSizeTimestamp rebuilds everything. One older only
	 * than allocatorChangeTimestamp replaces just the elements stamped after it.
	 */
	private static class TimestampedAllocatorList implements IAllocatorChangeListener {
		long listSizeTimestamp;
		long allocatorChangeTimestamp;

		List allocators;

		TimestampedAllocatorList() {
			allocators = new ArrayList();
			listSizeTimestamp = MasterClock.currentTimeMillis();
			allocatorChangeTimestamp = listSizeTimestamp;
		}

		/**
		 * Both timestamps take the same reading, so the new element is newer than any thread built
		 * before it.
		 */
		void addBlameStackAllocator(IBlameStackAllocator allocator) {
			synchronized (allocators) {
				listSizeTimestamp = MasterClock.currentTimeMillis();
				allocatorChangeTimestamp = listSizeTimestamp;
				allocators.add(new AllocatorListElement(allocator, listSizeTimestamp));
			}
		}

		void removeBlameStackAllocator(IBlameStackAllocator allocator) {
			synchronized (allocators) {
				Iterator it = allocators.iterator();
				boolean wasRemoved = false;
				// Removes only the first matching element. Timestamps move only when something was
				// removed, so removing an unknown allocator triggers no rebuilds.
				while (!wasRemoved && it.hasNext()) {
					AllocatorListElement elem = (AllocatorListElement) it.next();
					if (elem.allocator.equals(allocator)) {
						it.remove();
						wasRemoved = true;  // this precludes the need for 'break'
					}
				}
				if (wasRemoved) {
					listSizeTimestamp = MasterClock.currentTimeMillis();
					allocatorChangeTimestamp = listSizeTimestamp;
				}
			}
		}

		public boolean contains(IBlameStackAllocator allocator) {
			return find(allocator) != null;
		}

		/**
		 * An allocator not in the list is ignored and leaves the timestamps alone.
		 */
		public void allocatorChanged(IBlameStackAllocator allocator) {
			synchronized (allocators) {
				AllocatorListElement elem = find(allocator);
				if (elem != null) {
					allocatorChangeTimestamp = MasterClock.currentTimeMillis();
					elem.setTimestamp(allocatorChangeTimestamp);
				}
			}
		}

		private AllocatorListElement find(IBlameStackAllocator allocator) {
			AllocatorListElement result = null;
			// The loop stops at the first match because it runs only while result is still null.
			for (int i = 0; result == null && i < allocators.size(); i++) {
				AllocatorListElement elem = (AllocatorListElement) allocators.get(i);
				if (elem.allocator.equals(allocator)) {
					result   = elem;
				}
			}
			return result;
		}

		int size() {
			return allocators.size();
		}

		IBlameStack allocateStackAt(int index, BlameStackSnapshotPolicy policy) {
			// this is deprecated.
			Assertion.wilyAssert(false);
			AllocatorListElement elem = (AllocatorListElement) allocators.get(index);
			// Asks the element's allocator for a new stack under the given policy.
			return elem.allocator.allocateBlameStack(policy);
		}

        public AllocatorListElement getElementAt(int i) {
            return (AllocatorListElement) allocators.get(i);
        }
	}

	/**
	 * A thread's state starts torn down, with timestamp -1, so the first lookup that asks for
	 * creation runs update and builds its stacks.
	 */
	private static class ComponentTracerThreadLocal {

		private IBlameStackAllocator defaultAllocator;
		private IBlameStack           defaultStack;
		private CompoundBlameStack    compoundStack;
		private IBlameStack			  currentThreadStack;
		private long timestamp;
		private boolean hasCompoundDelegates;
		private boolean hasTorndown;

		
		ComponentTracerThreadLocal(IBlameStackAllocator defaultAllocator) {
			this.defaultAllocator = defaultAllocator;
			timestamp = -1;
			currentThreadStack = null;
			hasTorndown = true;
		}
				
		public void teardownStacks() {
			this.hasTorndown = true;
		}
		
		void setDefaultAllocator(IBlameStackAllocator defaultAllocator) {
			this.defaultAllocator = defaultAllocator;
		}

		/**
		 * Returns false only when there is no default allocator, which makes getThreadStack fall
		 * back to the NullBlameStack. When a rebuild happens, timestamp becomes the current time,
		 * so later calls skip elements stamped before it.
		 */
		private boolean update(TimestampedAllocatorList timestampedAllocatorList, BlameStackSnapshotPolicy policy) {
			boolean result = false;
			if (defaultAllocator != null) {
				result = true;
				boolean hasUpdated = false;

				if (hasAnyAllocatorChanged(timestampedAllocatorList)) {

					if (hasAllocatorListSizeChanged(timestampedAllocatorList)) {
						updateFullBlameStack(timestampedAllocatorList, policy);
						hasUpdated = true;
					}
					else {
						int allocatorListSize = timestampedAllocatorList.size();
						for (int i = 0; i < allocatorListSize; i++) {
							AllocatorListElement elem = timestampedAllocatorList.getElementAt(i);
							// Example: a thread built at 100, with listSizeTimestamp 90 and one
							// allocator changed at 150, takes this branch and replaces only that
							// allocator's delegate at its index.
							if (timestamp < elem.timestamp) {
								IBlameStack newlyAllocatedStack = timestampedAllocatorList.allocateStackAt(i, policy);
								updateDelegateStackAt(i, newlyAllocatedStack);
								// If the replaced delegate belongs to the default allocator, the
								// compound stack's default delegate must follow it.
								if (elem.allocator.equals(defaultAllocator)) {
									defaultStack = newlyAllocatedStack;
									compoundStack.setDefaultDelegate(defaultStack);	
								}
								hasUpdated = true;
							}
						}
					}
				}

				if (hasUpdated) {
					timestamp = MasterClock.currentTimeMillis();
				}
			}
			return result;
		}

		private void updateDelegateStackAt(int i, IBlameStack newlyAllocatedStack) {
			compoundStack.setDelegateAt(i, newlyAllocatedStack);
		}

		private boolean hasAllocatorListSizeChanged(
				TimestampedAllocatorList timestampedAllocatorList) {
			return timestamp < timestampedAllocatorList.listSizeTimestamp;
		}

		private boolean hasAnyAllocatorChanged(TimestampedAllocatorList timestampedAllocatorList) {
			return timestamp < timestampedAllocatorList.allocatorChangeTimestamp;
		}
		
		/**
		 * Delegates are added in list order, so index i of the compound stack matches element i of
		 * the list, as setDelegateAt in update relies on. hasCompoundDelegates becomes true as
		 * soon as the list holds one allocator.
		 */
		private boolean updateFullBlameStack(TimestampedAllocatorList timestampedAllocatorList, BlameStackSnapshotPolicy policy) {
			boolean result = false;
			hasCompoundDelegates = false;
			if (defaultAllocator != null) {
				result = true;
				// Records the list's timestamp here; update then overwrites it with the current
				// time.
				timestamp = timestampedAllocatorList.listSizeTimestamp;
				if (compoundStack == null) {
					compoundStack = new CompoundBlameStack();
				}
				else {
					compoundStack.clearDelegates();
				}
				for (int i = 0; i < timestampedAllocatorList.size(); i++) {
					IBlameStack stack = timestampedAllocatorList.allocateStackAt(i, policy);
					compoundStack.addDelegate(stack);
					AllocatorListElement elem = timestampedAllocatorList.getElementAt(i);
					if (elem.allocator.equals(defaultAllocator)) {
						defaultStack = stack;
						compoundStack.setDefaultDelegate(defaultStack);
					}
					hasCompoundDelegates = true;
				}
			}
			return result;
		}

		/**
		 * Rebuilds only when the state was torn down and creation is requested. Otherwise it
		 * returns the last stack, which is null if none was ever built.
		 */
		IBlameStack getThreadStack(TimestampedAllocatorList timestampedAllocatorList, BlameStackSnapshotPolicy policy, boolean createIfNecessary) {
			
			if (this.hasTorndown && createIfNecessary) {
				/*
				 * hasTorndown indicates the stack was torn down,
				 * so it has to be re-initialized here
				 */
				if (update(timestampedAllocatorList, policy)) {
					
					// With no delegates the default stack is used directly; otherwise the compound
					// stack fans calls out to every allocator's stack.
					if (! hasCompoundDelegates) {
						currentThreadStack = defaultStack;
					}
					else {
						currentThreadStack = compoundStack;
					}
				}
				else {
					// No default allocator: the shared NullBlameStack serves as both current and
					// default stack.
					currentThreadStack = NullBlameStack.getInstance();
					hasCompoundDelegates = false;
					defaultStack = currentThreadStack;
				}
				hasTorndown = false;
			}
			
			return currentThreadStack;
		}
	}

	/**
	 * Pairs an allocator with the time it was added or last reported a change.
	 */
	private static class AllocatorListElement {
		IBlameStackAllocator allocator;
	    long timestamp;

		AllocatorListElement(IBlameStackAllocator allocator, long timestamp) {
			this.allocator = allocator;
			setTimestamp(timestamp);
		}

		void setTimestamp(long timestamp) {
			this.timestamp = timestamp;
		}
	}

	
	/**
	 * @param stackType
	 * @param component 
	 * @return boolean true if the last component that was put here is equal to this component
	 */
	public final boolean peekLastMapComponentWasMe(IStackType stackType, String component) {
		return peekLastMapComponentWasMe(getCurrentThreadStack(true), stackType, component);
	}

	/**
	 * The instanceof test also covers null, so a missing stack returns false.
	 */
	public final boolean peekLastMapComponentWasMe(IBlameStack stack, IStackType stackType, String component) {
		if ( stack != null && stack instanceof IAppMapStack ) {
			return ((IAppMapStack)stack).peekLastMapComponentWasMe(stackType, component);
		}			
		return false;
	}

	/**
	 * Only in old mode with boundary blame; otherwise false. It never creates a stack.
	 */
	public boolean noteBoundaryError() {
		boolean result = false;
		if (isAgentOldMode() && fUseBoundaryBlame) {
			IBlameStack bs = getCurrentThreadStack();
			if (bs != null) {
				result |= bs.noteBoundaryError();
			}
		}
		return result;
	}

	/**
	 * Returns null under basic blame, without looking up a stack.
	 */
	public final String[] getDefaultBackendData() {
		if (fUseBoundaryBlame) {
			return getDefaultBackendData(getCurrentThreadStack());
		}
		else {
			return null;
		}
	}

	public final String[] getDefaultBackendData(IBlameStack bs) {
		String[] result = null;
		if (fUseBoundaryBlame && bs != null) {
			result = bs.getDefaultBackendData();
		}
		return result;
	}

	/**
	 * @param component
	 * @param backendComponent
	 */
	public final void setDefaultBackendComponent(String component, String backendComponent) {
		// Ignored under basic blame or when the thread has no stack.
		if (fUseBoundaryBlame) {
			IBlameStack bs = getCurrentThreadStack();
			if (bs != null) {
				bs.setDefaultBackendComponent(component, backendComponent);
			}
		}
	}
	
	/**
	 * Returns null under basic blame or when the thread has no stack.
	 */
	public final BlameStackSnapshot getDefaultBackendSnapshot() {
		if (fUseBoundaryBlame) {
			return getDefaultBackendSnapshot(getCurrentThreadStack());
		}
		else {
			return null;
		}
	}

	public final BlameStackSnapshot getDefaultBackendSnapshot(IBlameStack bs) {
		BlameStackSnapshot result = null;
		if (fUseBoundaryBlame && bs != null) {
			result = bs.getDefaultBackendSnapshot();
		}
		return result;
	}

	
	public final boolean  getSamplingSkipFlag(IBlameStack stack)	{
		return fSamplingHelper.getSamplingSkipFlag(stack);
	}
	
	public final boolean  checkSamplingCounter()	{
		return fSamplingHelper.checkSamplingCounter();
	}
	
	public final void setSamplingSkipFlag(IBlameStack stack, boolean b)	{
		fSamplingHelper.setSamplingSkipFlag(stack, b);
	}	
	
	/**
	 * @param data
	 * @param defaultTracerIndex
	 * @return
	 */
	public final boolean setSamplingTracer(InvocationData data, int defaultTracerIndex) {
		return fSamplingHelper.setSamplingTracer(data, defaultTracerIndex);
	}	

	
	/**
	 * No null check: the caller must pass a real stack.
	 */
	public void popMapComponent(IBlameStack stack, IStackType stackType, String component) {
		stack.popMapComponent(stackType, component);
	}
	
	/*
	 * Utility methods 
	 */
	
	public final void allocatorChanged(IBlameStackAllocator allocator) {
		fBlameStackAllocators.allocatorChanged(allocator);
	}

	public final boolean isURLTracingContext() {
		Boolean indicator = (Boolean) fURLContextIndicator.get();
		return indicator.booleanValue();
	}

	public final void setInURLTracingContext(){
		fURLContextIndicator.set(Boolean.TRUE);
	}

	public final void clearInURLTracingContext() {
		fURLContextIndicator.set(Boolean.FALSE);
	}
	
	public final boolean isEJBTracingContext() {
		Boolean indicator = (Boolean) fEJBContextIndicator.get();
		return indicator.booleanValue();
	}

	public final void setInEJBTracingContext(){
		fEJBContextIndicator.set(Boolean.TRUE);
	}

	public final void clearInEJBTracingContext() {
		fEJBContextIndicator.set(Boolean.FALSE);
	}

    public final boolean isAgentOldMode() {
        return fAgentOldMode;
    }

    
    public int debug_getBlameStackAllocatorCount() {
        return fBlameStackAllocators.size() + 1;
    }
    
    public IBlameStackAllocator debug_getDefaultBlameStackAllocator() {
        return fDefaultBlameStackAllocator;
    }
    
    IBlameStack debug_getCurrentThreadStack() {
        return getCurrentThreadStack(true);
    }
    
    /**
     * Swaps the provider factory, then clears the calling thread's state so its next lookup starts
     * fresh.
     */
    public void debug_reinitialize(ITransactionCacheProviderFactory factory) {
    	sTransactionCacheProviderFactory = factory;
    	debug_reinitialize();
	}
    
    public void debug_reinitialize() {
		  // Clears only the calling thread's object; other threads keep theirs.
		  ComponentTracer.setComponentTracerThreadLocal(null);
	}

	/**
	 * Volatile so a provider set by one thread is seen by others; it starts as a null-provider
	 * object rather than null.
	 */
	private static volatile IBoundaryBlameStackHelperProvider defaultProvider = new NullBoundaryBlameStackHelperProvider();
	
	public static void setDefaultBoundaryBlameStackHelperProvider(IBoundaryBlameStackHelperProvider defaultProvider) {
		ComponentTracer.defaultProvider = defaultProvider;
	}
	
	public static IBoundaryBlameStackHelperProvider getDefaultBoundaryBlameStackHelperProvider() {
		return ComponentTracer.defaultProvider;
	}
}
