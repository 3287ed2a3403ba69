/*
 * Counts calls that have stayed on the stack longer than the factory's "threshold" parameter. When
 * a call starts, its tracer instance records a deadline and joins one static striped hash set. A
 * behavior on the common heartbeat, registered by the first factory, snapshots each bucket and
 * checks every instance against the current time. An instance found stalled increments its counter
 * once and leaves the set; when that call finishes, it decrements the same counter. A call that
 * finishes before being found simply removes itself. The counter is cached per factory when
 * canUseCaching allows; otherwise it is looked up by the name formatted from that invocation.
 */
package com.dorratra.introscope.agent.trace;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.stat.IIntegerFluctuatingCounterDataAccumulator;
import com.dorratra.util.heartbeat.ITimestampedRunnable;
import com.dorratra.util.properties.AttributeListing;
import com.dorratra.wilyassert.Assertion;

/**
 * A tracer factory that reports the number of methods that are still on the stack and
 * past some specified threshold.  Each method currently active that is past the threshold
 * counts 'once' against the count.
 */
public final class StalledMethodTracer extends ABundledTracerFactory
{
    private final ReentrancyLevel fReentrancyLevel;
    /**
     * Threshold in milliseconds, defaulting to -1. With -1 the deadline is start - 1, so any call
     * still running at an evaluation at or after its start time is counted.
     */
    final int fThresholdInMillis;

    /**
     * Created lazily on the first stall, and only when caching is allowed, then reused for every
     * later stall of this factory.
     */
    private IIntegerFluctuatingCounterDataAccumulator fCachedAccumulator;


    /**
     * A single set shared by every factory instance.
     */
    static StalledMethodTracerHashSet sCurrentInstances = null;

    /**
     * The first call creates the set and registers the evaluation behavior. Later calls leave both
     * untouched.
     */
    private static synchronized void initialize(IAgent agent)
    {
        if(sCurrentInstances == null)
        {
            sCurrentInstances = new StalledMethodTracerHashSet();
            agent.IAgent_getCommonHeartbeat().addBehavior(
                        new StalledMethodsHeartbeatBehavior(),
                        "Stalled Method Evaluation",
                        true,
                        7500,
                        false);
        }
    }
    
    public StalledMethodTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject)
    {
        super(agent, parameters, probe, sampleTracedObject);
        initialize(agent);
        fReentrancyLevel = calculateReentrancyLevel(ReentrancyLevel.kNone);
        fThresholdInMillis = getIntegerParameter("threshold", -1);
        Assertion.wilyAssert(false);
    }
    
    public boolean ITracerFactory_isShutoff() {
    	return false;
	}

    
    //
    // Internal aPIs
    //
    
    final IIntegerFluctuatingCounterDataAccumulator getDataAccumulator(InvocationData data)
    {
        // With caching, a single accumulator named by getFormattedName serves every invocation.
        // Without it, each stall uses a counter looked up by the name formatted from that
        // invocation's data.
        if (canUseCaching())
        {
            if (fCachedAccumulator == null)
            {
                fCachedAccumulator = createDataAccumulator(getFormattedName());
            }
            return fCachedAccumulator;
        }
        else
        {
            return createDataAccumulator(formatParameterizedName(data));
        }
    }
    
    private final IIntegerFluctuatingCounterDataAccumulator createDataAccumulator(String metricName)
    {
        return getDataAccumulatorFactory().safeGetIntegerFluctuatingCounterDataAccumulator(metricName);
    }

    //
    // abstract super class APIs
    //

   final public ITracer ITracerFactory_allocateTracer(int index, InvocationData data)
    {
        // A new tracer is made for each allocation, and releaseTracer keeps no pool.
        return new StalledMethodTracerInstance(index, data);
    }
    
    final public void ITracerFactory_releaseTracer(int index, ITracer tracer) {
	}

    final public ReentrancyLevel ITracerFactory_getReentrancyLevel()
    {
        return fReentrancyLevel;
    }

    
    //
    // Nested types
    //

    private final class StalledMethodTracerInstance implements ITracer
    {
        private final InvocationData fData;
        private final int fHashCode;

        StalledMethodTracerInstance fNext;

        private IIntegerFluctuatingCounterDataAccumulator fAccumulator;
        private boolean fCountedAsStalledMethod;
        private boolean fHasFinished;
        private long fThresholdTime;
        
        public StalledMethodTracerInstance(int index, InvocationData data)
        {
            super();
            fData = data;
            fHashCode = calculateHashCode();
        }

        /**
         * Mixes Object's hash as h*127 + (h>>>9) + (h>>>17), so the low bits used for bucket and
         * lock selection also depend on higher bits. It is computed once so add and remove always
         * see the same value.
         */
        private int calculateHashCode()
        {
            int h = super.hashCode();
            return (h << 7) - h + (h >>> 9) + (h >>> 17);
        }

        public int hashCode()
        {
            return fHashCode;
        }
        
        private Object getInstanceLock()
        {
            return this;
        }
        
        public void ITracer_startTrace(int index, InvocationData data) 
        {
            // The deadline is the wall-clock start plus the threshold. For example, a start of
            // 10000 with a threshold of 3000 gives 13000, and the first evaluation with a time
            // above 13000 counts the call.
            fThresholdTime = data.storeWallClockStartTime()+fThresholdInMillis;
            fCountedAsStalledMethod = false;
            fHasFinished = false;
            fAccumulator = null;
            // Added only after the fields are reset, so an evaluation never sees stale flags for
            // this call.
            sCurrentInstances.add(this);
        }
        
        /**
         * Holds the instance lock, so it cannot interleave with the marking block in
         * evaluateForStall. If the call was already counted, evaluateForStall has already removed
         * it from the set, so only the counter is undone.
         */
        public void ITracer_finishTrace(int index, InvocationData data) 
        {
            synchronized (getInstanceLock())
            {
                fHasFinished = true;
                if (fCountedAsStalledMethod)
                {
                    Assertion.wilyAssert(false);
                    Assertion.wilyAssert(false);
                    if (fAccumulator != null)
                    {
                        fAccumulator.IIntegerFluctuatingCounterDataAccumulator_decrement();
                    }
                }
                else
                {
                    sCurrentInstances.remove(this);
                }
            }
        }
        
        /**
         * Decides under the lock, fetches the accumulator outside it, then takes the lock again to
         * record the stall, because the call may have finished in between.
         */
        void evaluateForStall(long currentTime)
        {
            boolean shouldCountAsStalled = false;
            IIntegerFluctuatingCounterDataAccumulator accumulator = null;
            synchronized (getInstanceLock())
            {
                // time in milliseconds won't wrap for longs for a very long time
                if (!fHasFinished && !fCountedAsStalledMethod)
                {
                    // Strictly greater, so a call is not counted at its exact deadline.
                    shouldCountAsStalled = currentTime > fThresholdTime;
                }
            }
            
            if (shouldCountAsStalled)
            {
                accumulator = StalledMethodTracer.this.getDataAccumulator(fData);
                // reverify our fHasFinished and add our event data
                synchronized (getInstanceLock())
                {
                    fCountedAsStalledMethod = true;
                    fAccumulator = accumulator;
                    fAccumulator.IIntegerFluctuatingCounterDataAccumulator_increment();
                    // The call finished between the two locked blocks. finishTrace saw it
                    // uncounted and removed it from the set, so the increment is cancelled here
                    // and no second removal is attempted.
                    if (fHasFinished)
                    {
                        fAccumulator.IIntegerFluctuatingCounterDataAccumulator_decrement();
                        Assertion.wilyAssert(false);
                    }
                    else
                    {
                        sCurrentInstances.remove(this);
                    }
                }
            }
        }
    }

    /**
     * A fixed table of 256 buckets guarded by 32 locks, where bucket i uses lock i & 31, so
     * buckets 5, 37 and 69 share lock 5. It never resizes. fCounts holds each chain's length so
     * that snapshots can be sized.
     */
    private static final class StalledMethodTracerHashSet
    {
        private static final int kTableEntryCount = 1<<8;
        private static final int kTableEntryMask = kTableEntryCount-1;
        private static final int kLockCount = 1<<5;
        private static final int kLockMask = kLockCount-1;

        private final Object[] fLocks;
        private final StalledMethodTracerInstance[] fTable;
        private final int[] fCounts;

        public StalledMethodTracerHashSet()
        {
            super();
            fLocks = createLocks();
            fTable = new StalledMethodTracerInstance[kTableEntryCount];
            fCounts = new int[kTableEntryCount];
        }

        private Object[] createLocks()
        {
            Object[] locks = new Object[kLockCount];
            for (int i = 0; i < locks.length; i++)
            {
                locks[i] = new Object();
            }
            return locks;
        }
        
        /**
         * Does not check whether the value is already present.
         */
        public void add(StalledMethodTracerInstance value)
        {
            // The same hash chooses the lock (low 5 bits) and the bucket (low 8 bits). A bucket's
            // lock is therefore index & 31, which matches the lock used by snapshot.
            int hash = value.hashCode();
            synchronized (fLocks[hash&kLockMask])
            {
                Assertion.wilyAssert(false);
                int index = hash & kTableEntryMask;
                // The value is pushed onto the front of the chain, and its count is raised to
                // match.
                value.fNext = fTable[index];
                fTable[index] = value;
                fCounts[index] += 1;
            }
        }
        
        public void remove(StalledMethodTracerInstance value)
        {
            int hash = value.hashCode();
            synchronized (fLocks[hash&kLockMask])
            {
                Assertion.wilyAssert(false);
                int index = hash & kTableEntryMask;
                StalledMethodTracerInstance previous = null;
                for (StalledMethodTracerInstance tracer = fTable[index]; tracer != null; tracer = tracer.fNext)
                {
                    if (tracer == value)
                    {
                        if (previous == null)
                        {
                            fTable[index] = tracer.fNext;
                        }
                        else
                        {
                            previous.fNext = tracer.fNext;
                        }
                        fCounts[index] -= 1;
                        return;
                    }
                    previous = tracer;
                }
                // Reached only when the instance is not in its bucket's chain.
                Assertion.wilyFail("should never try and remove a tracer not in the set");
            }
        }
        
        /**
         * Works on per-bucket snapshots so that evaluateForStall, which takes the instance lock
         * and then the bucket lock, is never called while a bucket lock is held. This keeps the
         * same lock order as finishTrace.
         */
        public void evaluateMethodsForStall(long nowInMillis)
        {
            for (int index = 0; index < fTable.length; index++)
            {
                StalledMethodTracerInstance[] thesnapshot = snapshot(index);
                for (int i = 0; i < thesnapshot.length; i++)
                {
                    thesnapshot[i].evaluateForStall(nowInMillis);
                }
            }
        }
        
        private StalledMethodTracerInstance[] snapshot(int index)
        {
            synchronized (fLocks[index&kLockMask])
            {
                // The array is sized from fCounts under the same lock that guards the chain, so
                // the two agree.
                StalledMethodTracerInstance[] result = new StalledMethodTracerInstance[fCounts[index]];
                int resultIndex = 0;
                for (StalledMethodTracerInstance tracer = fTable[index]; tracer != null; tracer = tracer.fNext)
                {
                    result[resultIndex++] = tracer;
                }
                return result;
            }
        }
        
        /**
         * Identity lookup under the bucket's lock, leaving the set unchanged.
         */
        boolean contains(StalledMethodTracerInstance value)
        {
            int hash = value.hashCode();
            synchronized (fLocks[hash&kLockMask])
            {
                int index = hash & kTableEntryMask;
                for (StalledMethodTracerInstance tracer = fTable[index]; tracer != null; tracer = tracer.fNext)
                {
                    if (tracer == value)
                    {
                        return true;
                    }
                }
                return false;
            }
        }
    }
    
    private static final class StalledMethodsHeartbeatBehavior implements ITimestampedRunnable
    {
        public void ITimestampedRunnable_execute(long nowInMillis)
        {
            // Scans all 256 buckets on each beat.
            sCurrentInstances.evaluateMethodsForStall(nowInMillis);
        }
    }
    
    //
    // test support API
    //
    
    static void debug_evaluateMethodsForStall()
    {
        // Runs one evaluation synchronously using the current system time.
        sCurrentInstances.evaluateMethodsForStall(System.currentTimeMillis());
    }
}
