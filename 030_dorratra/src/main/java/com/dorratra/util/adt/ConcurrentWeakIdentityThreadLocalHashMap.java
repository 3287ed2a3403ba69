package com.dorratra.util.adt;

import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.heartbeat.IntervalHeartbeat;

import java.lang.ref.ReferenceQueue;

/**
 * A ConcurrentThreadLocalHashMap whose keys are held weakly and compared by identity; the map
 * stores IIdentityKey keys.
 */
public class ConcurrentWeakIdentityThreadLocalHashMap<K, V> extends AWeakKeyThreadLocalHashMap<K, IIdentityKey<K>, V>
{
    private static final long serialVersionUID = 1L;

    /**
     * Starts the stale check on beat at once when beat is not null.
     */
    public ConcurrentWeakIdentityThreadLocalHashMap(IntervalHeartbeat beat, IModuleFeedbackChannel feedback, boolean useThreadLocal,
            long staleCheckFrequency)
    {
        super(beat, feedback, useThreadLocal, staleCheckFrequency);
    }

    public ConcurrentWeakIdentityThreadLocalHashMap(IntervalHeartbeat beat, IModuleFeedbackChannel feedback, boolean useThreadLocal,
            int initialSize, int threadLocalSize, float loadFactor, int staleCheckFrequency, int numberOfThreads)
    {
        super(beat, feedback, useThreadLocal, initialSize, threadLocalSize, loadFactor, staleCheckFrequency, numberOfThreads);
    }

    @SuppressWarnings("unchecked")
    IIdentityKey<K> lookupKey(Object key)
    {
        return new SimpleIdentityKey<K>((K) key);
    }

    IIdentityKey<K> weakKey(K key, ReferenceQueue<Object> queue)
    {
        return new WeakIdentityKey<K>(key, queue);
    }

    /**
     * Takes the stale check off its heartbeat, so that nothing keeps the map once its users drop
     * it. Collected keys are still dropped whenever a key is stored.
     */
    public void markForGC()
    {
        fSweeper.stop();
    }
}
