package com.dorratra.isengard.util.thread;

import com.dorratra.util.thread.IThreadFactory;

import java.util.concurrent.CountDownLatch;

/**
 * @Title: AThreadedExecutable.java 
 *
 * @Description: Executable
 */
public abstract class AThreadedExecutable implements Runnable {
	private CountDownLatch fLetChildThreadDoInitialChecks;
	private Thread fExecutionThread;
	private volatile boolean fIsExecuting;
	private volatile boolean fExternalThreadAttemptedToStart;
	/**
	 * Zero-length array used only as a lock object around the writes to fIsExecuting.
	 */
	private final byte fSynch[] = new byte[0];

	/**
	 * Ctor.
	 */
	public AThreadedExecutable() {
		fLetChildThreadDoInitialChecks = new CountDownLatch(1);
	}

	/**
	 * Starts the executable running from the thread pool.
	 * @param threadFactory The thread factory to use to start the thread.
	 * @param nameFragment The thread name fragment.
	 */
	public final synchronized void start(IThreadFactory threadFactory, String nameFragment) {
		start(threadFactory, nameFragment, Thread.NORM_PRIORITY);
	}

	/**
	 * Starts the executable running from the thread pool.
	 * @param threadFactory The thread factory to use to start the thread.
	 * @param nameFragment The thread name fragment.
	 * @param priority The priority to start the thread at.
	 */
	public final synchronized void start(IThreadFactory threadFactory, String nameFragment, int priority) {
		// Reset so that a factory which starts the thread itself is detected below. In that case
		// run() reaches doInitialChecks before the executing flag is set.
		fExternalThreadAttemptedToStart = false;
		if (!isExecuting()) {
			fExecutionThread = threadFactory.IThreadFactory_createNewThread(priority, nameFragment, this);

			// Sanity check that the thread only got created
			if (!fExecutionThread.isAlive() && !fExternalThreadAttemptedToStart) {
				// Must be true before the thread starts, or doInitialChecks in run() would treat
				// the call as a direct invocation and throw.
				synchronized (fSynch) {
					fIsExecuting = true;
				}

				try {
					fExecutionThread.start();
				} catch (Error e) {
					// Dump threads if starting the thread failed with an error
					Thread[] threads = new Thread[Thread.activeCount()];
					Thread.enumerate(threads);

					// Notify user and then dump to system err
					System.err.println("Caught OutOfMemoryException: Dumping threads");
					for (int i = 0; i < threads.length; i++) {
						System.err.println("  Running thread " + i + ": " + threads[i]);
					}

					// Throw exception
					throw e;
				}

				try {
					// Waits until run() has passed doInitialChecks. The latch is created once with
					// a count of one, so on a later start() this no longer waits.
					fLetChildThreadDoInitialChecks.await();
				} catch (InterruptedException ie) {
					// Ignore.
				}
			} else {
				throw new IllegalThreadStateException("The thread factory: " + threadFactory + " attempted to start the execution thread itself.");
			}
		} else {
			throw new IllegalStateException("This " + getClass().getName() + " is already started.");
		}
	}

	/**
	 * Stops the executable running from the thread pool.
	 * @param blockUntilFinished Make the calling thread block until the
	 *            executable has finished.
	 */
	public final void stop(boolean blockUntilFinished) {
		if (isExecuting()) {
			// First notify the execution thread that we want to interrupt it.
			synchronized (fSynch) {
				// The flag is cleared before interrupting so that doTask, once woken, sees
				// isExecuting() as false.
				fIsExecuting = false;
			}

			// Interrupt the thread only if we aren't running on it.
			interruptExecutionIfNonReentrant();

			// Now block (if asked)
			if (blockUntilFinished) {
				// Integer.MAX_VALUE milliseconds is about 24.8 days, in effect an unbounded wait.
				blockUntilExecutionFinished(Integer.MAX_VALUE);			
			}
		}
	}

	/**
	 * Stops the executable running from the thread pool.
	 * @param blockTimeInMils The time to block in mils until the executable has
	 *            finished.
	 */
	public final synchronized void stop(int blockTimeInMils) {
		if (isExecuting()) {
			// First notify the execution thread that we want to interrupt it.
			synchronized (fSynch) {
				fIsExecuting = false;
			}

			// Interrupt the thread only if we aren't running on it.
			interruptExecutionIfNonReentrant();

			// Now block
			blockUntilExecutionFinished(blockTimeInMils);
		}
	}

	/**
	 * Checks whether the executable is executing or not.
	 * @return The executing status.
	 */
	public final boolean isExecuting() {
		return fIsExecuting;
	}

	/**
	 * @see java.lang.Runnable#run()
	 */
	public final void run() {
		// Now do our initial checks
		try {
			doInitialChecks();
		} finally {
			// Counted down in a finally so that start() is released even when the check throws.
			fLetChildThreadDoInitialChecks.countDown();
		}

		// Now perform the task, then indicate we're no longer executing.
		try {
			// The flag is cleared in a finally, so even when doTask throws, isExecuting() turns
			// false and start() may be called again.
			doTask();
		} finally {
			synchronized (fSynch) {
				if (isInvokingThreadSameAsExecutionThread()) {
					fIsExecuting = false;
				}
			}
		}
	}

	/**
	 * Blocks the invoking thread until the execution thread is finished. If you
	 * invoke it on the same thread as the execution thread is run, this method
	 * does nothing.
	 * @param blockTimeInMils The time to block.
	 */
	protected final void blockUntilExecutionFinished(int blockTimeInMils) {
		// Joining from the execution thread would make it wait on itself until the timeout ran
		// out.
		if (!isInvokingThreadSameAsExecutionThread()) {
			try {
				// Thread.join treats 0 as waiting forever and throws IllegalArgumentException for
				// a negative time.
				fExecutionThread.join(blockTimeInMils);
			} catch (InterruptedException ie) {
				// Ignore.
			}
		}
	}

	/**
	 * Returns whether the thread that is calling this function is the same
	 * thread that is being used for execution. If so, then no blocking or
	 * interruptions must be done.
	 * @return Whether the invoking thread is the same as the execution thread.
	 */
	protected final boolean isInvokingThreadSameAsExecutionThread() {
		if (Thread.currentThread() == fExecutionThread) {
			return true;
		}

		return false;
	}

	/**
	 * Do the work that this executable will do, such as listen, write, etc.
	 */
	protected abstract void doTask();

	/**
	 * Interrupts the execution thread if the calling thread is non-reentrant.
	 */
	private void interruptExecutionIfNonReentrant() {
		if (!isInvokingThreadSameAsExecutionThread()) {
			fExecutionThread.interrupt();
		}
	}

	/**
	 * Does initial checks on the thread to make sure that the run() method is
	 * not called directly.
	 */
	private void doInitialChecks() {
		// The flag is unset here only when run() is called without start(), or on a thread the
		// factory started itself. The flag set below lets start() tell which.
		if (!isExecuting()) {
			fExternalThreadAttemptedToStart = true;
			throw new IllegalStateException("run() should not be invoked directly.");
		}
	}
}
