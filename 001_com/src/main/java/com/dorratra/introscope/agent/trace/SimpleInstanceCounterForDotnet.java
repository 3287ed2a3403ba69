/*
 * Counts the live instances of a weaved class, plus any objects returned by its traced methods,
 * and regularly writes each count to every metric name seen for that class. The first factory
 * built creates a static map from runtime class name to InstanceSet and registers a heartbeat
 * behavior. Every factory then binds to the set for its probe's class name, so factories on the
 * same class share one set. On each finished call the tracer records the formatted metric name and
 * adds weak references to the receiver and the return value. The heartbeat queues a job that drops
 * collected references and then pushes each set's size into all of its counters.
 */
package com.dorratra.introscope.agent.trace;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.stat.IIntegerFluctuatingCounterDataAccumulator;
import com.dorratra.util.heartbeat.IRegisteredBehavior;
import com.dorratra.util.heartbeat.ITimestampedRunnable;
import com.dorratra.util.properties.AttributeListing;
import com.dorratra.util.task.ASimpleExecutableItem;
import com.dorratra.wilyassert.Assertion;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

/**
 * A tracer factory that counts 'live' instances of the class on which the traced method is being
 * called (and of the objects returned by it), and reports that count under each metric name
 * formatted for the tracer. Instances are tracked per class type on which the tracer is weaved.
 * 
 * Instance tracking is clamped.  To raise the clamp, increase the value of the property:
 * "com.dorratra.introscope.agent.simpleInstanceCounter.referenceTrackingLimit"
 * 
 */
public final class SimpleInstanceCounterForDotnet extends ASingleInstanceTracerFactory
{

    /**
     * Passed to toArray so that the map's values come back typed as InstanceSet[] rather than
     * Object[].
     */
    private static final InstanceSet[] kZeroLengthInstanceSetArray = new InstanceSet[0];

    /**
     * Raw map from runtime class name to InstanceSet. It is also the monitor that guards lookups,
     * inserts and value snapshots.
     */
    static private Map sClassToInstanceMap = null;
    /**
     * Stays null until setup has run, so initialize uses it as its "already set up" flag.
     */
    static private IRegisteredBehavior sBehavior = null;

    static private IAgent fAgent;
    /**
     * Read once, at first setup, from kTrackingProperty, with kInstanceTrackingClamp as the
     * default. noticeInstance stops adding to a set once that set's count exceeds it.
     */
    static private long sInstanceTrackingLimit;
    private static final String kTrackingProperty= "com.dorratra.introscope.agent.simpleInstanceCounter.referenceTrackingLimit";
    private static final int kInstanceTrackingClamp= 25000;
    
    /**
     * Synchronized on the class so that only the first caller builds the map and registers the
     * behavior. fAgent is still overwritten on every call, so it holds the agent of the most
     * recently built factory.
     */
    private static synchronized void initialize(IAgent agent)
    { 	
    	fAgent = agent;
        if(sBehavior == null)
        {
            sClassToInstanceMap = new HashMap();
            sInstanceTrackingLimit = agent.IAgent_getIndexedProperties()
            		.getLongProperty(kTrackingProperty, kInstanceTrackingClamp);
            sBehavior = agent.IAgent_getConfigHeartbeat()
                .addBehavior(new InstanceCountingBehavior(agent), "Simple Instance Counter", true, 7500, true);
        }

        
    }
    
    
    public SimpleInstanceCounterForDotnet(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject)
    {
        super(agent, parameters, probe, sampleTracedObject);
        // Must come before getInstanceSet, which synchronizes on sClassToInstanceMap, and that map
        // stays null until the first initialize.
        initialize(agent);
        // Factories for the same runtime class name get the same InstanceSet, so their counts are
        // combined.
        fInstanceSet = getInstanceSet(probe.getRuntimeFullClassName());
    }

    public boolean ITracerFactory_isShutoff() {
    	return false;
    }
    

    final public ReentrancyLevel ITracerFactory_getReentrancyLevel()
    {
        return ReentrancyLevel.kNone;
    }
    
    /**
     * All the bookkeeping happens in finishTrace, so an instance is only recorded once the call
     * completes.
     */
    final public void ITracer_startTrace(int index, InvocationData data)
    {
        // nothing to do here
    }

    final public void ITracer_finishTrace(int index, InvocationData data)
    {
    	Object instance = data.getInvocationObject();
    	// register the metric name for this invocation
    	fInstanceSet.noticeMetricName(fAgent, formatParameterizedName(data));
    	
        if (instance != null)  //static;  there was no instance to track.
        {
    		// The exact class names must match, so a receiver whose runtime class is a subclass of
    		// the weaved class is not counted here.
    		boolean nameCheck = instance.getClass().getName().equals(fInstanceSet.fClassName);
    		// only track the instance if its precise type is the one that was weaved
    		if(nameCheck )
    			fInstanceSet.noticeInstance(instance);
        }
        
        // track the returned object as well
        if(data.hasMethodResultAvailable())
        {
            // Return values are added with no type check, so any non-null returned object is
            // counted in this class's set.
            Object returnValue = data.getInvocationReturnValueAsObject();
            if(returnValue != null)
            	fInstanceSet.noticeInstance(returnValue);
        	
        }
        
    }
    
    private final InstanceSet fInstanceSet;
    
    /**
     * Creates sets lazily, one per class name, under the map lock, so two factories racing on the
     * same name still receive the same set.
     */
    private static InstanceSet getInstanceSet(String className)
    {
    	synchronized (sClassToInstanceMap)
		{
	    	InstanceSet instanceSet = (InstanceSet) sClassToInstanceMap.get(className);
	    	if (instanceSet == null)
	    	{
	    		instanceSet = new InstanceSet(className);
	    		sClassToInstanceMap.put(className, instanceSet);
	    	}
	    	return instanceSet;
		}
    }
    
    /**
     * Values are copied out under the lock, and the purge and update then run outside it, so
     * tracers calling getInstanceSet are not held up for the length of the scan.
     */
    private static void updateInstanceCounts(IAgent agent)
    {
    	InstanceSet[] instanceSets;
    	synchronized (sClassToInstanceMap)
    	{
    		instanceSets = (InstanceSet[]) sClassToInstanceMap.values().toArray(kZeroLengthInstanceSetArray);
    	}
    	
    	for (int i = 0; i < instanceSets.length; i++)
    	{
    		InstanceSet instanceSet = instanceSets[i];
    		purge(instanceSet);
    	}
    	
    	// Purging comes first so the counts written reflect only objects that have not yet been
    	// collected.
    	updateCountMetrics(agent);
    }	
    
    /**
     * Walks every bucket chain and unlinks each reference whose referent the garbage collector has
     * cleared.
     */
    private static void purge(InstanceSet instanceSet)
    {
    	InstanceReference[] fTable = instanceSet.getInstanceReferenceArray();
    	for(int i = 0, tabLen = fTable.length; i<tabLen; i++)
    	{
    		InstanceReference currentEntry = fTable[i];
    		if(currentEntry != null)
    		{
    			//keep looking at this index until there are no entries
    			InstanceReference nextEntry = null;
    			do
    			{
    				// The successor is read before any removal so the walk keeps moving along the
    				// chain past an entry that has just been unlinked.
    				nextEntry = currentEntry.fNext;
    				if(currentEntry.get() == null)
    				{
    					instanceSet.removeInstance(currentEntry);
    				}
    				currentEntry = nextEntry;
    			}
    			while(nextEntry != null);
    		}
    	}	
    }

    
    private static void updateCountMetrics(IAgent agent)
    {
    	InstanceSet[] instanceSets;
    	synchronized (sClassToInstanceMap)
    	{
    		instanceSets = (InstanceSet[]) sClassToInstanceMap.values().toArray(kZeroLengthInstanceSetArray);
   	}
    	
    	for (int i = 0; i < instanceSets.length; i++)
    	{
    		InstanceSet instanceSet = instanceSets[i];
    		instanceSet.updateCounters();
    	}
    }

    //
    // Nested types
    //

    private static final class InstanceCountingBehavior implements ITimestampedRunnable
    {
        private final IAgent fAgent;
        
        public InstanceCountingBehavior(IAgent agent)
        {
            super();
    	    fAgent = agent;
        }
        
        public void ITimestampedRunnable_execute(long nowInMillis)
        {
            // hand the update off to the shared async queue instead of
            // running it directly on the heartbeat
            fAgent.IAgent_getSharedAsyncQueue().IExecutionQueue_addExecutableItem(new ASimpleExecutableItem()
            {
                public void IExecutableItem_execute()
                {
                	// Runs later, on the queue's thread, using the agent captured when the
                	// behavior was built.
                	SimpleInstanceCounterForDotnet.updateInstanceCounts(fAgent);
                }
            }); 
        }
    }
    
    /**
     * A chained hash table of weak references keyed by identity hash, together with the counters
     * that receive its size. Both lock getters return this object, so metric updates and instance
     * updates share one monitor.
     */
    private static final class InstanceSet
    {

        private static final IIntegerFluctuatingCounterDataAccumulator[] kZeroLengthMetricArray = new IIntegerFluctuatingCounterDataAccumulator[0];

        /**
         * Initial bucket count. Each rehash grows the table to 2n+1, so 95 becomes 191 and then
         * 383.
         */
        private static final int kDefaultInitialCapacity = 95;
        /**
         * A rehash happens when fCount exceeds length × 0.75. With 95 buckets the limit is 71.25,
         * so the 72nd add triggers it.
         */
        private static final float kLoadFactor = 0.75f;
        

        public final String fClassName;
        /**
         * Copy-on-write: noticeMetricName replaces the whole array, so updateCounters can read the
         * current array without taking the lock.
         */
        private IIntegerFluctuatingCounterDataAccumulator[] fMetrics;
        private InstanceReference[] fTable;
        private int fCount;


        
        public InstanceSet(String className)
        {
            super();
            fClassName = className;
            fMetrics = kZeroLengthMetricArray;
            fTable = new InstanceReference[kDefaultInitialCapacity];
            fCount = 0;

        }

        private Object getMetricLock()
        {
            return this;
        }
        
        private Object getInstanceLock()
        {
            return this;
        }
        public InstanceReference[] getInstanceReferenceArray(){
        	return fTable;
        }

        /**
         * Fetches the counter before locking, then appends it only if no existing element equals
         * it. It also remembers the agent in myagent, which noticeInstance uses to log its
         * warning.
         */
        public void noticeMetricName(IAgent agent, String metricName)
        {      
        	// Add the metric name if necessary
        	myagent = agent;
        	IIntegerFluctuatingCounterDataAccumulator counter =
        	    agent.IAgent_getDataAccumulatorFactory().safeGetIntegerFluctuatingCounterDataAccumulator(metricName);
    	
        	synchronized (getMetricLock())
        	{
        		boolean containsCounter = false;
        		for (int i = 0; i < fMetrics.length; i++) {
        			if (fMetrics[i].equals(counter)) {
        				containsCounter = true;
        			}
        		}
        		if (!containsCounter)
        		{
        			IIntegerFluctuatingCounterDataAccumulator[] newMetrics = new IIntegerFluctuatingCounterDataAccumulator[fMetrics.length+1];
        			System.arraycopy(fMetrics, 0, newMetrics, 0, fMetrics.length);
        			newMetrics[fMetrics.length] = counter;
        			fMetrics = newMetrics;
        		}
        	}
        }
    	
        /**
         * Every registered counter gets the same value. For example, with three metric names and
         * 40 live instances, all three are set to 40.
         */
        public void updateCounters()
        {
        	IIntegerFluctuatingCounterDataAccumulator[] metrics = fMetrics;
        	int count = size();
        	for (int i = 0; i < metrics.length; i++) {
        		metrics[i].IIntegerCounterDataAccumulator_setValue(count);
        	}
        }
        /**
         * Static, so the cap of 20 warnings is shared by every set, not counted per class.
         */
        private static int sWarnLoggerCount = 0;
        private static final int kWarnLogLimit = 20;
        private IAgent myagent=null;
        
        private int size()
        {
            synchronized (getInstanceLock())
            {
                return fCount;
            }
        }
    	
        /**
         * With the default limit of 25000, adds proceed while fCount ≤ 25000, so a set can reach
         * 25001. After that each call returns early until a purge lowers the count.
         */
        public void noticeInstance(Object instance)
        {
    		if (fCount > sInstanceTrackingLimit) //Clamping noise in case of tracking too many instances
    		{
    			if (sWarnLoggerCount < kWarnLogLimit ) 
    			{
    				// each tracked class has its own InstanceSet, so logging the class name is meaningful
    				myagent.IAgent_getModuleFeedback().warn(
    						"SimpleInstanceCounter: while tracking instances of type " + instance.getClass().getName() + 
    						" , too many instances are being tracked in a " +
    						" short interval. Clamp limit of " + sInstanceTrackingLimit +
    						" has reached and " +
    						" tracking new instances will stop. To raise clamp limit, add property " +
    						kTrackingProperty);
    				sWarnLoggerCount++;
    			}
    			return;			
    		}
    		
    		synchronized (getInstanceLock())
            {
                // An identity hash, together with the == check in contains, tells objects apart by
                // reference even when they override equals or hashCode.
                int hashcode = System.identityHashCode(instance);
                if (!contains(instance, hashcode))
                {
                	InstanceReference reference = new InstanceReference(instance, hashcode, this);
                    add(reference);
                }
            }
        }
    	
        public void removeInstance(InstanceReference reference)
        {
            synchronized (getInstanceLock())
            {
                remove(reference);
            }
        }
        
        private void add(InstanceReference value)
        {
        	// Masking the sign bit keeps the modulo non-negative, so a negative hash still maps to
        	// a valid bucket.
        	int index = (value.hashCode() & 0x7FFFFFFF) % fTable.length;
            // The new reference is pushed onto the front of the bucket's chain.
            value.fNext = fTable[index];
            fTable[index] = value;
            fCount++;
            if (fCount > fTable.length*kLoadFactor)
            {
            	rehash();
            }
        }
        
        /**
         * Matches on the InstanceReference object itself rather than its referent, so it still
         * finds entries whose referent has already been cleared.
         */
        private void remove(InstanceReference value)
    	{
    		int index = (value.hashCode() & 0x7FFFFFFF) % fTable.length;
    		InstanceReference previous = null;
            for (InstanceReference reference = fTable[index]; reference != null; reference = reference.fNext)
            {
        		if (reference == value)
        		{
        			if (previous == null)
        			{
        				fTable[index] = reference.fNext;
        			}
        			else
        			{
        				previous.fNext = reference.fNext;
        			}
        			fCount--;
        			return;
        		}
        		previous = reference;
        	}
            // Reached only when the chain holds no matching reference.
            Assertion.wilyFail("should never try and remove an instance reference not in the set");   
    	}
        

    	/**
    	 * Compares referents with ==. A cleared reference returns null from get(), so it never
    	 * matches a live instance.
    	 */
    	private boolean contains(Object instance, int hashcode)
    	{
    		int index = (hashcode & 0x7FFFFFFF) % fTable.length;
            for (InstanceReference reference = fTable[index]; reference != null; reference = reference.fNext)
            {
        		if (reference.get() == instance)
        		{
        			return true;
        		}
        	}
            return false;
    	}
        
        /**
         * Each entry is re-bucketed using its stored fHashCode, which stays valid even after the
         * referent has been collected.
         */
        private void rehash()
        {
        	InstanceReference[] newTable = new InstanceReference[fTable.length*2+1];
        	for (int i = 0; i < fTable.length; i++)
            {
    			InstanceReference reference = fTable[i];
    			InstanceReference nextReference = null;
    			while (reference != null)
    			{
    				nextReference = reference.fNext;
    				int newIndex = (reference.hashCode() & 0x7FFFFFFF) % newTable.length;
    				InstanceReference newNext = newTable[newIndex];
    				reference.fNext = newNext;
    				newTable[newIndex] = reference;
    				reference = nextReference;
    			}
            }
        	fTable = newTable;
        }
    	
    }
    
    /**
     * A weak reference, so counting never keeps an instance alive. It carries the identity hash
     * captured when it was created and the link to the next entry in its bucket.
     */
    private static final class InstanceReference extends WeakReference
    {
        public final InstanceSet fInstanceSet;
        private final int fHashCode;
        public InstanceReference fNext;

        public InstanceReference(Object instance, int hashCode, InstanceSet instanceSet)
        {
            super(instance);
            fInstanceSet = instanceSet;
            fHashCode = hashCode;
        }
    
        /**
         * Compares referents by identity. Two references that have both been cleared therefore
         * compare equal, because get() returns null for each.
         */
        public boolean equals(Object o)
        {
            if (this == o)
            {
                return true;
            }

            if (!(o instanceof InstanceReference))
            {
                return false;
            }

            Object t = get();
            Object u = ((InstanceReference) o).get();
            return t == u;
        }
        
        public int hashCode()
        {
        	return fHashCode;
        }
    }
    
    //
    // test support methods
    //
    static void debug_updateInstanceCounts(IAgent agent)
    {
        // Runs the purge and update synchronously on the caller's thread instead of going through
        // the async queue.
        SimpleInstanceCounterForDotnet.updateInstanceCounts(agent);
    }
}
