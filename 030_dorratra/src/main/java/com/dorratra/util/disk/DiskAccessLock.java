package com.dorratra.util.disk;

import com.dorratra.util.clock.MasterClock;

import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * DiskAccessLock is the disk access manager for concurrent threads.
 * 
 * Most operations acquire a disk access by calling acquireRandomIOLock who
 * sometime later call releaseRandomIOLock. Some operations require exclusive
 * access to the disk and thus acquireSequentialIOLock and
 * releaseSequentialIOLock should be used. Sequential access requires that no
 * random IO Lock is in use.
 * 
 * A reader/writer lock is employed to handle concurrency of readers (random IO)
 * and writers (sequential IO). Multiple readers can acquire the read lock
 * simultaneously. Once a writer acquires the write lock, all other readers and
 * writes are blocked until the write lock is released. Writers block all
 * readers.
 * 
 * Both locks are reentrant per thread: a per-thread count is kept and the
 * underlying lock is only acquired on the first call and released on the last.
 * 
 *  
 */
public class DiskAccessLock {

    private static final boolean sDebug = false;

    private static class TimingAndStackTrace {
        private static long kWarningTime = 6000;

        private Exception fStack;

        private long fStartTime;

        public TimingAndStackTrace() {
        }

        public void release() {
        }
    }

    public static final long kRandomIOReleaseRateMS = 500;

    /**
     * Fair mode grants the lock roughly in arrival order, so a waiting writer is not starved by a
     * steady stream of readers.
     */
    private final ReadWriteLock fLock = new ReentrantReadWriteLock(true);

    /**
     * Per-thread nesting counts. A missing value counts as 0.
     */
    private final ThreadLocal<Integer> fRandomThreadLocal = new ThreadLocal();

    private final ThreadLocal<Integer> fSequentialThreadLocal = new ThreadLocal();

    private final ThreadLocal<TimingAndStackTrace> fTimingAndStackTrace = new ThreadLocal();

    private int getRandomThreadCount() {
        Integer i = fRandomThreadLocal.get();
        if (i == null)
            return 0;
        else
            return i.intValue();
    }

    private void setRandomThreadCount(int i) {
        fRandomThreadLocal.set(new Integer(i));
    }

    private int getSequentialThreadCount() {
        Integer i = fSequentialThreadLocal.get();
        if (i == null)
            return 0;
        else
            return i.intValue();
    }

    private void setSequentialThreadCount(int i) {
        fSequentialThreadLocal.set(new Integer(i));
    }

    public DiskAccessLock() {
    }

    /**
     * The method will repeatedly attempt to acquire the read lock until success.
     * 
     * Acquiring the read lock allows random IO to be performed.
     */
    public void acquireRandomIOLock() {
        // Only the outermost acquire on a thread takes the read lock. Nested calls only raise the
        // count.
        if (getRandomThreadCount() == 0) {
            boolean success = false;
            // Interrupts are swallowed and the attempt repeated, so this returns only once the
            // lock is held.
            while (!success) {
                try {
                    fLock.readLock().lockInterruptibly();
                    fTimingAndStackTrace.set(new TimingAndStackTrace());
                    success = true;
                } catch (InterruptedException e) {
                    // Delibrately do nothing and retry to acquire the lock.
                }
            }
        }
        setRandomThreadCount(getRandomThreadCount() + 1);
    }

    /**
     * Release a readers hold on the read lock.
     */
    public void releaseRandomIOLock() {
        // Only the release that brings the count back to 0 unlocks. Each acquire needs exactly one
        // release on the same thread, because a read lock cannot be unlocked by another thread.
        int count = getRandomThreadCount();
        count = count - 1;
        setRandomThreadCount(count);
        if (count == 0) {
            // Set by the outermost acquire on this thread, so it is present whenever the count
            // reaches 0 after a matching acquire.
            fTimingAndStackTrace.get().release();
            fLock.readLock().unlock();
        }
    }

    /**
     * The method will repeatedly attempt to acquire the write lock until
     * success.
     * 
     * Acquiring the write lock allows bulk IO to be performed.
     */
    public void acquireSequentialIOLock() {
        // A thread already holding the random IO lock blocks here for good, because
        // ReentrantReadWriteLock cannot upgrade a read lock to a write lock. Taking the random
        // lock while holding this one is allowed.
        if (getSequentialThreadCount() == 0) {
            boolean success = false;
            while (!success) {
                try {

                    long start = MasterClock.currentTimeMillis();
                    fLock.writeLock().lockInterruptibly();
                    long acquireTime = (MasterClock.currentTimeMillis() - start);
                    success = true;

                } catch (InterruptedException e) {
                    // Delibrately do nothing and retry to acquire the lock.
                }
            }
        }
        setSequentialThreadCount(getSequentialThreadCount() + 1);
    }

    /**
     * Release a writers hold on the write lock.
     */
    public void releaseSequentialIOLock() {
        int count = getSequentialThreadCount();
        count = count - 1;
        setSequentialThreadCount(count);
        // Unlocks only when the outermost acquire is matched. It must be called on the thread that
        // acquired the lock.
        if (count == 0) {
            fLock.writeLock().unlock();
        }
    }

}
