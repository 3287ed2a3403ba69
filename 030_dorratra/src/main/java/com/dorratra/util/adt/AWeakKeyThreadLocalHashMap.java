package com.dorratra.util.adt;

import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.heartbeat.IntervalHeartbeat;

import java.lang.ref.ReferenceQueue;

/**
 * A ConcurrentThreadLocalHashMap whose keys are held weakly. The xxxWeak methods take the plain
 * key; the map itself stores the weak keys that the subclass makes (of type R), which is what
 * keySet() and entrySet() show. Entries whose keys have been collected are dropped on the stale
 * check and whenever a key is stored.
 */
abstract class AWeakKeyThreadLocalHashMap<K, R, V> extends ConcurrentThreadLocalHashMap<R, V>
{
    private static final long serialVersionUID = 1L;

    final transient CollectedKeySweeper fSweeper = new CollectedKeySweeper(new CollectedKeySweeper.IRemover() {
        @SuppressWarnings("unchecked")
        public void removeCollectedKey(Object key)
        {
            enqueueRemove((R) key);
        }
    }, getClass().getSimpleName() + " Stale Check");

    /**
     * Starts the stale check on beat at once when beat is not null.
     */
    AWeakKeyThreadLocalHashMap(IntervalHeartbeat beat, IModuleFeedbackChannel feedback, boolean useThreadLocal,
            long staleCheckFrequency)
    {
        super(feedback, useThreadLocal, false);
        startStaleCheck(beat, staleCheckFrequency);
    }

    AWeakKeyThreadLocalHashMap(IntervalHeartbeat beat, IModuleFeedbackChannel feedback, boolean useThreadLocal,
            int initialSize, int threadLocalSize, float loadFactor, int staleCheckFrequency, int numberOfThreads)
    {
        super(feedback, useThreadLocal, false, initialSize, threadLocalSize, loadFactor, numberOfThreads);
        startStaleCheck(beat, staleCheckFrequency);
    }

    /**
     * @return a key that finds the entry of key, holding key only while it is used
     */
    abstract R lookupKey(Object key);

    /**
     * @return the key to store for key, put on queue once key has been collected
     */
    abstract R weakKey(K key, ReferenceQueue<Object> queue);

    /**
     * Removes collected keys every staleCheckFrequency ms, in place of an earlier stale check.
     */
    public void startStaleCheck(IntervalHeartbeat beat, long staleCheckFrequency)
    {
        fSweeper.start(beat, staleCheckFrequency);
    }

    public boolean containsWeakKey(Object key)
    {
        return containsKey(lookupKey(key));
    }

    public V getWeak(Object key)
    {
        return get(lookupKey(key));
    }

    /**
     * @return the previous value, or null
     */
    @SuppressWarnings("unchecked")
    public V putWeak(Object key, V value)
    {
        fSweeper.sweep();
        return put(weakKey((K) key, fSweeper.getQueue()), value);
    }

    public V removeWeak(Object key)
    {
        return remove(lookupKey(key));
    }
}
