/*
 * Static support that detects and reports stalled stack elements and keeps stall counters
 * balanced. It holds hot-configurable thresholds in milliseconds, a weak identity map from each
 * Runnable or thread to its StallPoint, and a map from weak keys of stack elements to the set of
 * repositories or accumulator wrappers updated when that element was found stalled.
 * startStallFeature must run first: it stores the agent, reads the enable flag, registers the
 * configuration properties, creates both maps and adds a heartbeat behavior whose period is the
 * resolution. reportStall queues a snapshot event. checkAndDecrementStallsIfFinished later
 * decrements every recorded repository for elements that finished or were collected, or for all
 * elements once the clamp is exceeded.
 */
package com.dorratra.introscope.agent.feature;

import com.dorratra.introscope.agent.AgentNotAvailableException;
import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.blame.VirtualElement;
import com.dorratra.introscope.agent.correlation.CrossProcessCorrelationAdmin;
import com.dorratra.introscope.agent.trace.IStackElement;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.WrappedInvocationData;
import com.dorratra.introscope.agent.trace.cas.IIntegerFluctuatingCounterDataAccumulatorWrapper;
import com.dorratra.introscope.agent.trace.cas.IRepository;
import com.dorratra.introscope.agent.trace.cas.IStackElementCallbackOnRecursion;
import com.dorratra.introscope.agent.trace.cas.IStallPoint;
import com.dorratra.introscope.agent.trace.cas.StackRecursionHelper;
import com.dorratra.introscope.agent.trace.cas.UpdaterFactory;
import com.dorratra.introscope.agent.trace.hc2.WilyTransactionStructure;
import com.dorratra.introscope.agent.trace.intelligent.DeepTraceConfigurations;
import com.dorratra.introscope.agent.trace.intelligent.HighPerformanceIntelligentStackHelper;
import com.dorratra.introscope.spec.server.transactiontrace.TransactionComponentData;
import com.dorratra.introscope.stat.blame.BlameStackSnapshot;
import com.dorratra.util.adt.IWeakIdentityMap;
import com.dorratra.util.adt.WeakReferenceKey;
import com.dorratra.util.heartbeat.IRegisteredBehavior;
import com.dorratra.util.properties.hot.ConfigurationManager;
import com.dorratra.util.properties.hot.PositiveIntegerConfigurationProperty;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicLong;

/** Shared stall detection and reporting support. */
public class StallFeatureBase {
    /** Actual threshold derived from the seconds specified by StallThresholdKey */
    public final static AtomicLong sStallThreshold = new AtomicLong();
    /** Resolution derived from the seconds specified by StallResolutionKey */
    public final static AtomicLong sStallResolution = new AtomicLong();
    /** Timeout for aborting a transaction. Derived from TxnAbortThresholdKey */
    public static final AtomicLong sTxnAbortThreshold = new AtomicLong();
    /**
     * Millisecond value written by TxnAsyncAbortThresholdProperty from TxnAsyncAbortThresholdKey;
     * the 300 second default becomes 300000.
     */
    public static final AtomicLong sTxnAsyncAbortThreshold = new AtomicLong();
    /**
     * Heartbeat handle from startStallFeature; it stays null while the feature is disabled, and
     * StallResolutionProperty.set checks it before changing the period.
     */
    private static IRegisteredBehavior sStallBehavior;
    /**
     * Read once at class load and used only by isDeepSnapshotEnabled.
     */
    private static boolean fIntelligentInstrumentationEnabled = false;
    public static final String StallThresholdKey = "introscope.agent.stalls.thresholdseconds";
    public static final int DefaultStallThresholdInSeconds = 30;
    public static final String StallResolutionKey = "introscope.agent.stalls.resolutionseconds";
    public static final int DefaultStallResolutionInSeconds = 10;
    public static final String StallEnableKey = "introscope.agent.stalls.enable";
    public static final String TxnAbortThresholdKey = "introscope.agent.stalls.transaction.untrack.thresholdseconds";
    /**
     * With the 0 second default, set stores 0 ms in sTxnAbortThreshold.
     */
    public static final int DefaultTxnAbortThresholdInSeconds = 0;
    public static final String TxnAsyncAbortThresholdKey = "introscope.agent.stalls.asynchronous.transaction.untrack.thresholdseconds";
    public static final int DefaultTxnAsyncAbortThresholdInSeconds = 300;
    
    static {
        try {
            // Defaults to true when the property is absent; if the agent is not available the
            // exception is swallowed and the flag keeps false.
            fIntelligentInstrumentationEnabled = AgentShim.getAgent().IAgent_getIndexedProperties().getBooleanProperty("introscope.agent.deep.instrumentation.enabled", true);
            
        } catch (AgentNotAvailableException e) {
           
        }
    }

	/**
	 * Keys are WeakReferenceKey wrappers of stack elements; values are CopyOnWriteArraySets of
	 * IRepository or accumulator wrapper objects. It stays null until startStallFeature runs with
	 * the feature enabled, so every method that reads it needs that call first.
	 */
	static volatile Map fInvocationDataThatReported;
	/**
	 * Runnable to StallPoint map, created by startStallFeature from the agent's concurrent map
	 * factory.
	 */
	static volatile IWeakIdentityMap fStallPointsMap;
    
	/**
	 * Reports a stall as a transaction event.
	 * @return True if a stall was successfully reported.
	 */
	public final static boolean reportStall(IStackElement data) {
		// An aborted transaction counts as handled: true is returned with no event queued.
		if (data.isTransactionAborted()) return true;
		
		// When no snapshot can be built, false is returned and neither the event nor the thread
		// stack is sent.
		TransactionComponentData root = getTCD(data);
		
		if (root == null) {
			return false;
		}
		// Correlation values from the cache are attached as snapshot parameters only when present.
		String txid = CrossProcessCorrelationAdmin.getTransactionIdFromCacheForSnapshot(data);
		if (txid != null)
			root.setParameterValue("TxnTraceId", txid);
		
		String corid = CrossProcessCorrelationAdmin.getCorrelationIdFromCacheForSnapshot(data);
		if (corid != null)
			root.setParameterValue("CorCrossProcessData", corid);
		
		// Uses the agent stored by startStallFeature.
		fAgent.IAgent_queueEvent(root);

		// Report the thread stack snapshot as well.
		if(ErrorFeature.sThreadStackHelper != null) {
			// The thread stack snapshot carries the same transaction and correlation ids as the
			// queued event.
			ErrorFeature.sThreadStackHelper.sendThreadStackSnapshot(root.getResource(), "Stall Event", "Stalled Transaction", corid, txid, data);
		}
		
		return true;
	}

    /**
     * Prefers the deep merged snapshot when isDeepSnapshotEnabled is true, falling back to the
     * virtual stack snapshot if it yields null; otherwise only the virtual stack snapshot is
     * built.
     */
    private static TransactionComponentData getTCD(IStackElement data) {
        TransactionComponentData tcd = null;
        if (isDeepSnapshotEnabled()) {
            tcd = getMergedTCD(data);
            if (tcd == null)
                tcd = VirtualStackFeatureHelper.getTransactionSnapshotFromStack(data, data.getMyThread(), null, "Stalled Transaction");
        }
        else
            tcd = VirtualStackFeatureHelper.getTransactionSnapshotFromStack(data, data.getMyThread(), null, "Stalled Transaction");
        return tcd;
    }

    /**
     * All three flags must be true: the load-time instrumentation flag and both deep trace
     * settings.
     */
    private static boolean isDeepSnapshotEnabled() {
        return fIntelligentInstrumentationEnabled && DeepTraceConfigurations.fDeepStallSnapshotEnabled && DeepTraceConfigurations.fDeepTracingEnabled;
    }
    
    private static TransactionComponentData getMergedTCD (IStackElement data) {
        return HighPerformanceIntelligentStackHelper.getTransactionSnapshotFromStack(data, data.getMyThread(), null, "Stalled Transaction");
    }
	
	
	/** Does nothing. */
	public final static void checkStallAndDecrement(IStackElement data, WilyTransactionStructure inst) {
	}
	
    /**
     * Updates the Stall CAS if it needs to be decremented.
     * @return True if the stall was successful AND was decremented.
     */
	public final static boolean checkStallAndDecrement(IStackElement data, boolean clampHit) {
        // Proceeds only when the element is both stalled and finished, or when clampHit forces it.
        // Example: stalled but still running with clampHit false gives false, and the caller keeps
        // the map entry.
        if ((! data.isStalled() || ! data.isFinished()) && ! clampHit) {
            return false;
        }
        
        // The finish time is used both as the stall point's last reported time and as the time
        // passed to the repository decrements.
        long endTime = data.getWallClockFinishTime();

        // Moves the thread's stall point forward so isComponentStalled measures from this time.
        updateLastReportedStallTime(data, endTime);

        // A fresh wrapper is built for the lookup; the stored sets are keyed by such wrappers.
        WeakReferenceKey<IStackElement> key = new WeakReferenceKey<IStackElement>(data);
        Set repositoriesUpdatedByStallChecker = (Set)fInvocationDataThatReported.get(key);
        if ((repositoriesUpdatedByStallChecker != null) && (!repositoriesUpdatedByStallChecker.isEmpty())) {
            decrementRepositories(repositoriesUpdatedByStallChecker, endTime, data);
        }

        // The map entry is not removed here; checkAndDecrementStallsIfFinished removes it through
        // its iterator when this returns true.
        data.unsetStalled();
        return true;
    }
	
	/**
	 * Abort-path variant: acts only on a stalled element, decrements with its finish time, unsets
	 * the stall and removes the map entry itself. A non-stalled element leaves the map untouched
	 * and returns false.
	 */
	private final static boolean decrementAndUnset(IStackElement data) {
	    if (data.isStalled()) {
	        WeakReferenceKey<IStackElement> key = new WeakReferenceKey<IStackElement>(data);
	        Set repositoriesUpdatedByStallChecker = (Set)fInvocationDataThatReported.get(key);
            if ((repositoriesUpdatedByStallChecker != null) && (!repositoriesUpdatedByStallChecker.isEmpty())) {
                decrementRepositories(repositoriesUpdatedByStallChecker, data.getWallClockFinishTime(), data);
            }
	        data.unsetStalled();
	        fInvocationDataThatReported.remove(key);
	        return true;
	    }
	    
	    return false;
	}
	
    /**
     * For keys whose element was collected: the current time stands in for the finish time and
     * null data makes repositories receive hash 1. The entry is left in the map for the caller to
     * remove.
     */
    public final static void decrementForGCedInvocationData(WeakReferenceKey<IStackElement> key, WilyTransactionStructure inst) {
        long endTime = System.currentTimeMillis();
        
        Set repositoriesUpdatedByStallChecker = (Set)fInvocationDataThatReported.get(key);
        if ((repositoriesUpdatedByStallChecker != null) && (!repositoriesUpdatedByStallChecker.isEmpty())) {
            decrementRepositories(repositoriesUpdatedByStallChecker, endTime, null);
        }
    }
	
	/**
	 * Each recorded object is decremented once: accumulator wrappers with their own snapshot,
	 * repositories with the decreasing updater, value 0, the end time and the element's hash (1
	 * when data is null). Objects of any other type are skipped.
	 */
	private static void decrementRepositories(Set repositorisUpdatedByStallChecker, long endTime, IStackElement data) {
	    Iterator itr = repositorisUpdatedByStallChecker.iterator();
	    while (itr.hasNext() ){
	        Object o = itr.next();
	        if (o instanceof IIntegerFluctuatingCounterDataAccumulatorWrapper) {
	            IIntegerFluctuatingCounterDataAccumulatorWrapper accumulator = (IIntegerFluctuatingCounterDataAccumulatorWrapper) o;
	            BlameStackSnapshot snap = accumulator.getSnapshot();
	            accumulator.getAccumulator().IIntegerFluctuatingCounterDataAccumulator_decrement(snap);
	        }
	        else if (o instanceof IRepository) {
	            IRepository repository = (IRepository) o;
	            int hashcode = data != null ? data.hashCode() : 1;
	            repository.update(UpdaterFactory.getDecreasingUpdater(), 0, endTime, hashcode);
	        }

	    }
	    // Clearing the set means a second call for the same element decrements nothing more.
	    repositorisUpdatedByStallChecker.clear();
	}

	/** This map is concurrent and weak-identity referenced */
	public static IWeakIdentityMap getStallPoints() {
		return fStallPointsMap;
	}

	/**
	 * The cast requires the weak identity map from the factory to also implement Map.
	 */
	public static Set getStallPointsEntrySet() {
		return ((Map)fStallPointsMap).entrySet();
	}

	
	/** Current agent reference, set at start-up.  */
	private static volatile IAgent fAgent = null;
	/**
	 * False until startStallFeature reads StallEnableKey; initializeStallPoint, putStallPoint and
	 * removeStallPoint do nothing while it is false.
	 */
	private static volatile boolean enableFeature=false;
	/**
	 * Returns null when the feature is disabled, leaving both maps null and no heartbeat
	 * registered.
	 */
	public static IWeakIdentityMap startStallFeature (IAgent agent) {
		// save our own reference to the agent
		fAgent = agent;
		enableFeature = fAgent.IAgent_getIndexedProperties().safeGetBooleanProperty(StallEnableKey, 
							true, 
							fAgent.IAgent_getModuleFeedback(), 
							fAgent.IAgent_getStringLocalizer());
		if(!enableFeature)
		  return null;
		
		
		
		// get the configuration manager
		ConfigurationManager cm = fAgent.IAgent_getConfigurationManager();
		
		// add ourselves as a configuration listener; this call will give
		// us an initial poke so we don't have to poke ourselves
		cm.add(new StallThresholdProperty(fAgent), true);
		// The resolution property is registered, with its initial poke, before the heartbeat is
		// added, so sStallResolution already holds the configured period at that point;
		// sStallBehavior is still null during this poke, so set skips the period update.
		cm.add(new StallResolutionProperty(fAgent), true);
		cm.add(new TxnAbortThresholdProperty(agent), true);
		cm.add(new TxnAsyncAbortThresholdProperty(agent), true);
		
		// Tracks the repositories updated for each stalled invocation.
		fInvocationDataThatReported = new ConcurrentHashMap();
		
        fStallPointsMap = fAgent.IAgent_getConcurrentMapFactory().getConcurrentWeakIdentityMap("StalledThreads");
        
        // The heartbeat period is the resolution in milliseconds, 10000 by default.
        sStallBehavior = fAgent.IAgent_getCommonHeartbeat().addBehavior(new StallCheckBehaviorCorrect(), "High Concurrency Stall Feature", true, sStallResolution.get(),false);
	
        return fStallPointsMap;
	}
	
	/** Property for configuration of stall threshold period in ms.
     * The underlying configuration value is in seconds.   
     */
    private static class StallThresholdProperty extends PositiveIntegerConfigurationProperty {
        public StallThresholdProperty(IAgent agent) { 
            super(StallThresholdKey, 
					DefaultStallThresholdInSeconds, 
                  agent.IAgent_getModuleFeedback(), 
                  agent.IAgent_getModule(), 
                  agent.IAgent_getStringLocalizer()); 
        }

        /**
         * Converts seconds to milliseconds: the default 30 becomes 30000.
         */
        public void set(Object newValue) {
        	// save milli-seconds value
        	sStallThreshold.set(((Integer)newValue).intValue()*1000);
        }
    }

	/** Property for configuration of stall thread checking resolution/period in ms.
     * The underlying configuration value is in seconds.   
     */
    private static class StallResolutionProperty extends PositiveIntegerConfigurationProperty {
        public StallResolutionProperty(IAgent agent) { 
            super(StallResolutionKey, 
					DefaultStallResolutionInSeconds, 
                  agent.IAgent_getModuleFeedback(), 
                  agent.IAgent_getModule(), 
                  agent.IAgent_getStringLocalizer()); 
        }

        /**
         * Converts seconds to milliseconds and, once the heartbeat exists, retimes it to the new
         * period; the default 10 becomes 10000.
         */
        public void set(Object newValue) {
        	// save milli-seconds value
        	long newLongValue =	((Integer)newValue).intValue()*1000;
            sStallResolution.set(newLongValue);
            // If the feature was enabled at startup, then service this change
            // go ahead and notify the any related registered behavior
            if (sStallBehavior != null)
            	sStallBehavior.IRegisteredBehavior_setPeriod(newLongValue);
        }
    }
    
    /**
     * Hot property converting TxnAbortThresholdKey seconds into sTxnAbortThreshold milliseconds.
     */
    private static class TxnAbortThresholdProperty extends PositiveIntegerConfigurationProperty {
        
        public TxnAbortThresholdProperty(IAgent agent) {
            super(TxnAbortThresholdKey, DefaultTxnAbortThresholdInSeconds, agent.IAgent_getModuleFeedback(), agent.IAgent_getModule(), agent.IAgent_getStringLocalizer());
        }

        public void set(Object newValue) {
            // save milli-seconds value
            sTxnAbortThreshold.set(  ((Integer)newValue).intValue() * 1000  );
        }
    }
    
    /**
     * Hot property converting TxnAsyncAbortThresholdKey seconds into sTxnAsyncAbortThreshold
     * milliseconds.
     */
    private static class TxnAsyncAbortThresholdProperty extends PositiveIntegerConfigurationProperty {
        
        public TxnAsyncAbortThresholdProperty(IAgent agent) {
            super(TxnAsyncAbortThresholdKey, DefaultTxnAsyncAbortThresholdInSeconds, agent.IAgent_getModuleFeedback(), agent.IAgent_getModule(), agent.IAgent_getStringLocalizer());
        }

        public void set(Object newValue) {
            // save milli-seconds value
            sTxnAsyncAbortThreshold.set(  ((Integer)newValue).intValue() * 1000  );
        }
    }
    
	/**
	 * Returns the stall point of the given thread (or the current thread
	 * if none is given), creating it if not done yet.
	 */
	public final static StallPoint initializeStallPoint (Runnable thread) {
		// Returns null when the feature is disabled; a null argument means the current thread.
		if (enableFeature) {
                if(thread == null)
                    thread = Thread.currentThread();
                IWeakIdentityMap map = getStallPoints();
                StallPoint sp = (StallPoint)map.getWeak(thread);
                
                // check if we already have a stall point else create it
                if (sp == null){
                    sp = new StallPoint();
                    map.putWeak(thread, sp);
                }
                return sp;
		}
		return null;
	}

	/** Adds the passed in Invocation Data to the StallPoint associated
	 * with current thread. This is a STALL POINT shortcut.
	 */
	public final static void putStallPoint (IStackElement data) {
	    
	    putStallPoint(data.getStallPoint(), data);
	}
	
	/** Adds the passed in Invocation Data to the StallPoint associated
     * with current thread. This is a STALL POINT shortcut.
     */
    public final static void putStallPoint (IStallPoint s, IStackElement data) {
           
        // The stall point is resolved in order: the given one, then the element's own, then the
        // map entry for the element's thread; if none is found the call does nothing.
        if (enableFeature) {
            IStallPoint sp = s;
            if (sp == null){
                sp = data.getStallPoint();
                if (sp == null){
                    sp = getStallPoint(data);
                }
            }
            if (sp != null)
                sp.setInvocationData(data);
        } 
    }

    /**
     * Hands the stall point to the nearest accepted ancestor. The callback accepts InvocationData,
     * WrappedInvocationData and VirtualElement, but tests Dummy before VirtualElement so a Dummy
     * is rejected even if it is also a VirtualElement.
     */
    public static void putValidParentInStallPoint(IStackElement data) {
        IStackElement parent = data.getParent();
        final IStallPoint stallPoint = data.getStallPoint();
        parent = StackRecursionHelper.staticSafeRecurseAccessParent(parent, new IStackElementCallbackOnRecursion() {
            @Override
            public boolean doOnElement(IStackElement pivot) {
                if (pivot instanceof InvocationData) {
                    return true;
                } else if (pivot instanceof VirtualElement.Dummy) {
                    return false;
                } else if (pivot instanceof VirtualElement) {
                    return true;
                }else if (pivot instanceof WrappedInvocationData) {
                    return true;
                }
                return false;
            }
        });
        // A wrapped ancestor is unwrapped so the stall point holds the underlying invocation data;
        // when no ancestor qualifies, the stall point is cleared instead.
        if (parent != null) {
            if(parent instanceof WrappedInvocationData){
                IStackElement invocationData = ((WrappedInvocationData)parent).getInvocationData();
                StallFeatureBase.putStallPoint(stallPoint, invocationData);
            }else{
                StallFeatureBase.putStallPoint(stallPoint, parent);
            }
        } else {
            StallFeatureBase.removeStallPoint(stallPoint, data);
        }
    }

    /**
     * Looks up by the element's thread, or the current thread when the element or its thread is
     * null; returns null when nothing was registered for that thread.
     */
    private static StallPoint getStallPoint(IStackElement data) {
        Runnable myThread = null;
        if (data != null) {
            myThread = data.getMyThread();
        }
        if(myThread == null)
            myThread = Thread.currentThread();
        return (StallPoint)getStallPoints().getWeak(myThread);
    }

	private static void updateLastReportedStallTime(IStackElement data, long timeToUpdate) {
	    StallPoint stallPoint = getStallPoint(data);
		if ( stallPoint != null) {
			stallPoint.updateLastReportedStallTime(timeToUpdate);
		}	
	}

	/**
	 * The reference time is the component's start time, or the last reported stall time when that
	 * is nonzero and later. The component counts as stalled when the reference time is before
	 * stallStart.
	 */
	public static final boolean isComponentStalled(IStackElement data, long stallStart) {
	    StallPoint stallPoint = getStallPoint(data);
		long lastReportedStallTime = 0;
		if (stallPoint != null)
			lastReportedStallTime = stallPoint.getLastReportedStallTime();
		
		long componentStartedTime = data.getWallClockStartTime();
		
		// Example: start 1000, last reported 6000 and stallStart 5000 give reference 6000, not
		// stalled; with last reported 0 the reference is 1000, stalled.
		long timeToUseForStallCheck = (lastReportedStallTime == 0 || lastReportedStallTime < componentStartedTime) ? componentStartedTime : lastReportedStallTime;
		if (timeToUseForStallCheck < stallStart) {
			// This component almost surely has stalled
			return true;
		}
		else
			return false;
	}
	

	/** Removes the stall info from the StallPoint associated
	 * with current thread. This is a STALL POINT shortcut.
	 */
	public final static void removeStallPoint (IStallPoint s, IStackElement data) {
		if (enableFeature) {
		    IStallPoint sp = s;
		    if (sp == null){
		        if (data != null)
                    sp = data.getStallPoint();
                if (sp == null){
                    sp = getStallPoint(data);
                }
                
		    }
		    if (sp == null)
		        return;
		    
            // Resetting to 0 makes the next isComponentStalled fall back to the component's start
            // time.
            sp.updateLastReportedStallTime(0);
            sp.setInvocationData(null);
			
		}
	}

    /**
     * Creates the set on first use for the element; the set keeps one copy of a repository added
     * more than once.
     */
    public static void addReportingInvocationData(IStackElement invocationData, IRepository sds) {
        WeakReferenceKey<IStackElement> key = new WeakReferenceKey<IStackElement>(invocationData);
        Set repositoriesUpdated = (Set)fInvocationDataThatReported.get(key);
        if (repositoriesUpdated == null) {
            repositoriesUpdated = new CopyOnWriteArraySet();
            fInvocationDataThatReported.put(key, repositoriesUpdated);
        }
        
        repositoriesUpdated.add(sds);
    }

    /**
     * Same as the repository overload, for accumulator wrappers, which decrementRepositories
     * decrements using their snapshot.
     */
    public static void addReportingInvocationData(IStackElement invocationData, IIntegerFluctuatingCounterDataAccumulatorWrapper sds) {
        WeakReferenceKey<IStackElement> key = new WeakReferenceKey<IStackElement>(invocationData);
        Set repositoriesUpdated = (Set)fInvocationDataThatReported.get(key);
        if (repositoriesUpdated == null) {
            repositoriesUpdated = new CopyOnWriteArraySet();
            fInvocationDataThatReported.put(key, repositoriesUpdated);
        }
        
        repositoriesUpdated.add(sds);
    }
    /**
     * True from the first recorded repository until the entry is removed by
     * checkAndDecrementStallsIfFinished or decrementAndUnset.
     */
    public static boolean hasAlreadyReported(IStackElement currentInvocationData) {
        WeakReferenceKey<IStackElement> key = new WeakReferenceKey<IStackElement>(currentInvocationData);
        return fInvocationDataThatReported.containsKey(key);
    }

    public static void checkAndDecrementStallsIfFinished() {
        WilyTransactionStructure inst = WilyTransactionStructure.getInstance();
        int size = fInvocationDataThatReported.size();
        // The clamp is decided once from the size before the loop. Example: with a threshold of
        // 100 and 101 entries, every live entry is decremented and removed whether or not it
        // finished.
        boolean isClampHit = size > WilyTransactionStructure.fstalledInvocationDataThreshold;
        Iterator itr = fInvocationDataThatReported.keySet().iterator();
        while (itr.hasNext() ){
            WeakReferenceKey<IStackElement> key = (WeakReferenceKey<IStackElement>) itr.next();
            // Keys are cast to InvocationData, so entries are expected to wrap that type.
            InvocationData data = (InvocationData) key.get();
            
            if (data != null) {
                boolean stallDecremented = checkStallAndDecrement(data, isClampHit);
                if (stallDecremented) {
                    itr.remove();
                }
            } else {
                // A collected element cannot be checked, so its repositories are decremented at
                // once and the entry dropped.
                decrementForGCedInvocationData(key, inst);
                itr.remove();
            }
        }
    }

    /**
     * Stops counting the element as stalled and forgets its recorded repositories once its
     * transaction is aborted.
     */
    public static void doOnTransactionAbort(IStackElement data) {
        decrementAndUnset(data);
    }
}
