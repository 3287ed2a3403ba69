package com.dorratra.util.adt;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class ConcurrentStripLockByKey {
	private static class ConcurrentStripLock {
		/**
		 * counter counts threads that hold or wait for this lock, nested holds included; the map
		 * entry lives while it is above zero.
		 */
		public final ReentrantLock lock = new ReentrantLock();
		// for cleanup of lock object
		private final AtomicInteger counter = new AtomicInteger(0);
	}
	
	private final ReentrantLock lockInternal = new ReentrantLock();
	private final ConcurrentHashMap<String, ConcurrentStripLock> lockCache = new ConcurrentHashMap<>();


	/**
	 * Receives a String key, e.g. a traceId.
	 * Internally maps the key to lock in strip-lock ADT. Allows only for a single thread with this specific key
	 * to proceed (all other threads with this key will block)
	 * @param key
	 * The key to lock
	 * @return
	 * The lock held for the key, to be passed to {@link #unlock(String, Lock)}
	 */
	public Lock lock(String key) {
		ConcurrentStripLock keyLock;

		// this lock is for the map itself, not for the entries in it
		lockInternal.lock();

		try {
			if (lockCache.containsKey(key) == false) {
				keyLock = new ConcurrentStripLockByKey.ConcurrentStripLock();
				ConcurrentStripLock prevRetryLock = lockCache.putIfAbsent(key, keyLock);
				if (prevRetryLock != null) {
					keyLock = prevRetryLock;
				}
			} else {
				keyLock = lockCache.get(key);
			}
			// Counted while lockInternal is held and before blocking, so a concurrent unlock()
			// cannot see zero and drop an entry a waiter is about to use.
			keyLock.counter.incrementAndGet();
		} finally {
			// Released before blocking on the key lock, so a wait on one key never stalls lock()
			// or unlock() for other keys.
			lockInternal.unlock();
		}

		// actual lock using the lock instance from the cache map
		keyLock.lock.lock();

		return keyLock.lock;
	}
	
	/**
	 * Unlocks a pre-locked key.
	 * Note: that the lock ref must be obtained by a prior call to {@link #lock(String)}
	 * @param key
	 * The key to unlock
	 * @param lock
	 * The associated lock
	 */
	public void unlock(String key, Lock lock) {
		ConcurrentStripLock keyLock = null;
		
		
		// this lock is for the map itself, not for the entries in it
		lockInternal.lock();

		try {
			// An unknown key is ignored.
			if (lockCache.containsKey(key)) {
				keyLock = lockCache.get(key);
				if (lock != keyLock.lock) {
					// lock ref pointed to an invalid or stale map entry?! something went wrong... bailing
					throw new IllegalArgumentException();
				}
				keyLock.counter.decrementAndGet();
				keyLock.lock.unlock();

				// if no one is holding the specific key lock, clear up the key in the cache
				if (keyLock.counter.get() == 0) {
					lockCache.remove(key);
				}
			}
		} finally {
			lockInternal.unlock();
		}
	}

	public int size() {
		int rc = 0;

		lockInternal.lock();

		try {
			rc = lockCache.size();
		} finally {
			lockInternal.unlock();
		}

		return rc;
	}
}
