package com.dorratra.isengard.ongoingquery;

import com.dorratra.EDU.oswego.cs.dl.util.concurrent.DirectExecutor;
import com.dorratra.EDU.oswego.cs.dl.util.concurrent.Executor;
import com.dorratra.isengard.postoffice.PostOffice;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * A basic query service manager simply runs queries based on the data
 * using an underlying fair read/write lock.  Notifications are run directly
 * on the calling thread.
 */
@Deprecated
public class QueryServiceManager extends AbstractQueryServiceManager {
	/** The currently running queries that are being listened to by state machines */
	private Map<QueryID, OngoingQuery> queries;
	/** The lock that protects queries from concurrently changing the list of available queries */
	private ReadWriteLock stateLock;
	/** The executor used to run the notifications */
	private Executor notifier;
	
	
	/**
	 * Constructs an empty query service manager.
	 *
	 */
	public QueryServiceManager(PostOffice po) {
		super(po);
		// Concurrent map, so state events can iterate it while queries are added or removed
		// without a ConcurrentModificationException.
		this.queries = new ConcurrentHashMap();
		// true selects the fair policy: threads get the lock roughly in arrival order, so a
		// waiting writer is not starved by a stream of readers.
		this.stateLock = new ReentrantReadWriteLock(true);
		// Each notification runs on the calling thread before execute returns.
		this.notifier = new DirectExecutor();
	}

	/**
	 * {@inheritDoc}
	 */
	protected void runNotification(Runnable cmd) {
		try {
			// An InterruptedException from execute is ignored and the caller carries on.
			notifier.execute(cmd);
		} catch (InterruptedException e) {
		}
		
	}
	
	/**
	 * {@inheritDoc}
	 */
	protected Map<QueryID, OngoingQuery> getQueries() {
		return queries;
	}

	/**
	 * {@inheritDoc}
	 */
	public void acquireReadStateLock() throws InterruptedException {
		// lock() is not interruptible, so this never throws the declared InterruptedException.
		stateLock.readLock().lock();
	}

	/**
	 * {@inheritDoc}
	 */
	public void releaseReadStateLock() {
		stateLock.readLock().unlock();
	}

	/**
	 * {@inheritDoc}
	 */
	public void acquireWriteStateLock() throws InterruptedException {
		stateLock.writeLock().lock();
	}

	/**
	 * {@inheritDoc}
	 */
	public void releaseWriteStateLock() {
		stateLock.writeLock().unlock();
	}

}
