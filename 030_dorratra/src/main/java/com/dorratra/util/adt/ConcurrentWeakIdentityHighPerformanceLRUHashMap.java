package com.dorratra.util.adt;

import com.dorratra.util.heartbeat.IntervalHeartbeat;

/**
 * A ConcurrentHighPerformanceLRUHashMap whose keys are held weakly and compared by identity. The
 * xxxWeak methods take the plain key; the map itself stores IIdentityKey keys (WeakIdentityKey),
 * which is what callbacks and iterateThrougEntries see. Entries whose keys have been collected are
 * dropped on the stale check and whenever a key is stored.
 */
public class ConcurrentWeakIdentityHighPerformanceLRUHashMap<K, V> extends ConcurrentHighPerformanceLRUHashMap<IIdentityKey<K>, V>
{
    private final CollectedKeySweeper fSweeper = new CollectedKeySweeper(new CollectedKeySweeper.IRemover() {
        public void removeCollectedKey(Object key)
        {
            remove(key);
        }
    }, "Capped Weak Identity Map Stale Check");

    /**
     * @param concurrency the number of independently locked segments
     * @param maxSize the entry limit of each segment
     */
    public ConcurrentWeakIdentityHighPerformanceLRUHashMap(int concurrency, int maxSize)
    {
        super(concurrency, maxSize);
    }

    /**
     * Removes collected keys every staleCheckFrequency ms, in place of an earlier stale check.
     */
    public void startStaleCheck(IntervalHeartbeat beat, long staleCheckFrequency)
    {
        fSweeper.start(beat, staleCheckFrequency);
    }

    public boolean containsWeakKey(Object key)
    {
        return containsKey(new SimpleIdentityKey<Object>(key));
    }

    public V getWeak(Object key)
    {
        return get(new SimpleIdentityKey<Object>(key));
    }

    /**
     * @return the previous value, or null
     */
    @SuppressWarnings("unchecked")
    public V putWeak(Object key, V value)
    {
        fSweeper.sweep();
        return put(new WeakIdentityKey<K>((K) key, fSweeper.getQueue()), value);
    }

    public V removeWeak(Object key)
    {
        return remove(new SimpleIdentityKey<Object>(key));
    }
}
