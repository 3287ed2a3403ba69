/*
 * Hands out one reentrant lock per string key from a singleton map, and removes a key's entry once
 * every caller that locked it has unlocked. A per-entry counter tracks holders and waiters, and
 * lockInternal guards both the map and the counters, so an entry cannot be removed while another
 * thread is about to wait on it. The pattern is lock(key), then unlock(key, returnedLock) in a
 * finally block.
 */
package com.dorratra.introscope.agent.grizzly.connections;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class StripLockByKey {

    private static final StripLockByKey INSTANCE = new StripLockByKey();

    private StripLockByKey() {

    }

    public static StripLockByKey getInstance() {
        return INSTANCE;
    }

    private class StripLock {
        public final ReentrantLock stripLock = new ReentrantLock();
        private final AtomicInteger counter = new AtomicInteger(0);
    }

    private final ReentrantLock lockInternal = new ReentrantLock();
    private final ConcurrentHashMap<String, StripLock> lockCache = new ConcurrentHashMap<>();

    public Lock lock(String key) {
        StripLock retryLock;
        lockInternal.lock();
        try {
            if (!lockCache.containsKey(key)) {
                retryLock = new StripLock();
                StripLock prevRetryLock = lockCache.putIfAbsent(key, retryLock);
                if (prevRetryLock != null) {
                    retryLock = prevRetryLock;
                }
            } else {
                retryLock = lockCache.get(key);
            }
            // The count is raised before blocking on the key lock, so waiters keep the entry
            // alive. For example, A holds and B waits gives a count of 2. When A unlocks the count
            // drops to 1 and the entry stays; when B unlocks it drops to 0 and the entry is
            // removed.
            retryLock.counter.incrementAndGet();
        } finally {
            lockInternal.unlock();
        }
        // Blocking happens outside lockInternal, so waiting on one key does not stop other keys
        // from being locked or unlocked. Re-locking on the same thread raises the count again, and
        // each lock needs its own unlock.
        retryLock.stripLock.lock();
        return retryLock.stripLock;
    }

    /**
     * A key with no entry is ignored. A lock that is not the entry's own lock throws
     * IllegalArgumentException before the counter is touched.
     */
    public void unlock(String key, Lock lock) {
        StripLock retryLock = null;
        lockInternal.lock();
        try {
            if (lockCache.containsKey(key)) {
                retryLock = lockCache.get(key);
                if (lock != retryLock.stripLock) {
                    throw new IllegalArgumentException();
                }
                retryLock.counter.decrementAndGet();
                retryLock.stripLock.unlock();
                if (retryLock.counter.get() == 0) {
                    lockCache.remove(key);
                }
            }
        } finally {
            lockInternal.unlock();
        }
    }

    public int cacheSize() {
        lockInternal.lock();
        try {
            return lockCache.size();
        } finally {
            lockInternal.unlock();
        }
    }

}
