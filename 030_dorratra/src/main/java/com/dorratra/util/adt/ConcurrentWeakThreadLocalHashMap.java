package com.dorratra.util.adt;

import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.heartbeat.IntervalHeartbeat;

import java.lang.ref.ReferenceQueue;

/**
 * A ConcurrentThreadLocalHashMap whose keys are held weakly and compared with equals(); the map
 * stores IReferenceKey keys.
 */
public class ConcurrentWeakThreadLocalHashMap<K, V> extends AWeakKeyThreadLocalHashMap<K, IReferenceKey<K>, V>
{
    private static final long serialVersionUID = 1L;

    /**
     * Starts the stale check on beat at once when beat is not null.
     */
    public ConcurrentWeakThreadLocalHashMap(IntervalHeartbeat beat, IModuleFeedbackChannel feedback, boolean useThreadLocal,
            long staleCheckFrequency)
    {
        super(beat, feedback, useThreadLocal, staleCheckFrequency);
    }

    public ConcurrentWeakThreadLocalHashMap(IntervalHeartbeat beat, IModuleFeedbackChannel feedback, boolean useThreadLocal,
            int initialSize, int threadLocalSize, float loadFactor, int staleCheckFrequency, int numberOfThreads)
    {
        super(beat, feedback, useThreadLocal, initialSize, threadLocalSize, loadFactor, staleCheckFrequency, numberOfThreads);
    }

    @SuppressWarnings("unchecked")
    IReferenceKey<K> lookupKey(Object key)
    {
        return new SimpleReferenceKey<K>((K) key);
    }

    IReferenceKey<K> weakKey(K key, ReferenceQueue<Object> queue)
    {
        return new WeakReferenceKey<K>(key, queue);
    }
}
