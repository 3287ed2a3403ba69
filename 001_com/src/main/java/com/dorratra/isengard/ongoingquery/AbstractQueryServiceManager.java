package com.dorratra.isengard.ongoingquery;

import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.callback.CallbackConnector;
import com.dorratra.isengard.messageprimitives.callback.ICallbackConnectorCloseNotification;
import com.dorratra.isengard.messageprimitives.pipe.EndpointNotFoundException;
import com.dorratra.isengard.postoffice.PostOffice;
import com.dorratra.util.exception.UnexpectedExceptionError;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * The query service manager manages all the ongoing queries and informs them about
 * the current state of the world based on things that have changed.  This class provides
 * basic implementation and the foundation for query services, but it is up to subclasses
 * to define the concurrency behavior desired.
 *
 */
public abstract class AbstractQueryServiceManager {
	/** The id of the last query that was registered */
	private int id = 0;
	/** The post office we are communicating on */
	private final PostOffice po;
	
	/**
	 * Constructs an empty query service manager.
	 * 
	 * @param po The post office that all queries will be instantiated on
	 */
	protected AbstractQueryServiceManager(PostOffice po) {
		this.po = po;
	}
	
	/**
	 * Called by the manager to run the notifications on a given concurrency
	 * @param cmd
	 */
	protected abstract void runNotification(Runnable cmd);
	
	/**
	 * Gets the query map that is currently registered
	 * 
	 * @return The query map
	 */
	protected abstract Map<QueryID, OngoingQuery> getQueries();
	
	/**
	 * Called as the query manager goes into read mode.  Query maps will be read and so 
	 * locking must occur
	 * 
	 * @throws InterruptedException
	 */
	public abstract void acquireReadStateLock() throws InterruptedException;
	
	/**
	 * Called as the read operations are complete, unlock any locks that may be held after
	 * acquireReadStateLock completes
	 */
	public abstract void releaseReadStateLock();

	/**
	 * Acquires the write lock on the state.  Matched by a later call to releaseWriteStateLock.
	 * 
	 * @throws InterruptedException
	 */
	public abstract void acquireWriteStateLock() throws InterruptedException;
	
	/**
	 * Called once the write operations are complete, matched by a single call to
	 * acquireWriteStateLock.
	 */
	public abstract void releaseWriteStateLock();

	/**
	 * Adds a new query to the set of currently running queries.  The query is matched
	 * against the current state and the matches are sent to the notification.
	 * 
	 * @param query The query to run on the current state machine
	 * @param notification The notification used to send back the current state.
	 * @return The query ID of this query to pass in to remove the query.
	 * @throws EndpointNotFoundException  
	 */
	public QueryID addOngoingQuery(IQueriable query, AQueryNotification notification) throws EndpointNotFoundException {
		// The read state lock is held while the query is registered and initially matched, so
		// state events cannot reach it before its connector is set or during matchState below.
		OngoingQuery ongoingQuery;

		try {
			acquireReadStateLock();
		} catch (InterruptedException e) {
			throw new UnexpectedExceptionError(e);
		}

		try {
			// Add the query under the state lock.
			ongoingQuery = new OngoingQuery(po, notification, query);

			// Get the matches
			Collection matches = query.matchState();

			// Send the initial matches
			runNotification(new NotifyAdded(ongoingQuery, matches, true));
		} finally {
			// Release the lock now no matter what.
			releaseReadStateLock();
		}
		
		// Return the query ID
		return ongoingQuery.getQueryID();
	}
	
	
	/**
	 * Adds a new query to the set of currently running queries under the read state lock.
	 * The initial matches are sent once the returned Runnable is run.
	 * 
	 * @param query The query to run on the current state machine
	 * @param notification The notification used to send back the current state.
	 * @return A runnable that will send the initial matches, potentially on an extra thread.
	 * @throws EndpointNotFoundException  
	 */
	public Runnable addOngoingQueryAsync(final IQueriable query, AQueryNotification notification) throws EndpointNotFoundException {
		
		// Acquire the state lock and add the query.
		try {
			// The lock is held only while the query is registered. Matching runs later, outside
			// the lock, when the caller runs the returned Runnable.
			acquireReadStateLock();
		} catch (InterruptedException e) {
			// Interruption becomes an unchecked error, since only EndpointNotFoundException is
			// declared. No query is added in that case.
			throw new UnexpectedExceptionError(e);
		}
		
		// Lock the state up and add the query to the notification...
		try {
			final OngoingQuery ongoingQuery = new OngoingQuery(po, notification, query);

			// matchState is deferred so the caller picks the thread. Until it runs, the query is
			// registered but has had no initial matches and no initialMatchesFinished.
			Runnable notifier = new Runnable() {
				public void run() {
					// Get the matches
					Collection matches = query.matchState();

					// Send the initial matches
					runNotification(new NotifyAdded(ongoingQuery, matches, true));
				}
			};
			
			// The finally block releases the lock before the caller receives the Runnable, so
			// running it never holds the read lock.
			return notifier;
		} finally {
			// Release the lock now no matter what.
			releaseReadStateLock();
		}
	}
	
	
	/**
	 * Adds a new query to the set of currently running queries under the read state lock.
	 * The query is then matched against the current state and the matches are sent to
	 * the notification.
	 * 
	 * @param query The query to run on the current state machine
	 * @param notification The notification used to send back the current state.
	 * @return The query ID of this query to pass in to remove the query.
	 * @throws EndpointNotFoundException  
	 */
	public QueryID addOngoingQuery2(IQueriable query, AQueryNotification notification) throws EndpointNotFoundException {
		OngoingQuery ongoingQuery = null;

		// Acquire the state lock and add the query.
		try {
			acquireReadStateLock();
		} catch (InterruptedException e) {
			throw new UnexpectedExceptionError(e);
		}
		
		// Lock the state up and add the query to the notification...
		try {
			// Only registration happens under the lock. matchState runs after release, so matching
			// does not keep a writer waiting.
			ongoingQuery = new OngoingQuery(po, notification, query);
		} finally {
			// Release the lock now no matter what.
			releaseReadStateLock();
		}

		// Get the matches
		Collection matches = query.matchState();
		
		// Send the initial matches
		runNotification(new NotifyAdded(ongoingQuery, matches, true));
		
		// Return the query ID
		return ongoingQuery.getQueryID();
	}
	
	/**
	 * Gets a new query ID that uniquely identifies the query.
	 * 
	 * @return The new ID
	 */
	private synchronized QueryID getNewID() {
		// Pre-increment, so the first ID is 1. The method is synchronized so concurrent adds never
		// share an ID. Past Integer.MAX_VALUE the int wraps to negative values.
		return new QueryID(++id);
	}
	
	/**
	 * Registers the ongoing query with the map so it becomes active and receives query
	 * events on state changed and state added.
	 * 
	 * @param ongoingQuery The ongoing query to start
	 */
	private void registerOngoingQuery(OngoingQuery ongoingQuery) {
		// Keyed by the ID from getNewID. A put with an existing key would replace that query.
		getQueries().put(ongoingQuery.getQueryID(), ongoingQuery);
	}
	
	/**
	 * Removes the given query from running in the system.  This is called by a query
	 * handler as it is about to become invalid.
	 * 
	 * @param queryID The ID of the current query
	 */
	public void removeOngoingQuery(QueryID queryID) {
		// Avoid concurrent modification problems by locking the system.
		OngoingQuery query;
		try {
			acquireReadStateLock();
		} catch (InterruptedException e) {
			// If interrupted, this returns quietly with the query still registered and nothing
			// closed.
			return;
		}

		// Get, and remove the query while we are in the lock.
		query = getQueries().get(queryID);
		// The entry was read first so its queriable can be closed after the lock is released.
		try {
			getQueries().remove(queryID);
		} finally {
			releaseReadStateLock();
		}
		
		// Null when the ID was never registered or was already removed, for example when a caller
		// and the closing connector both remove it. The second call then does nothing.
		if (query != null) {
			// Note that once the query has been moved out of the search field,
			// there will be no more state changes that get delivered... Even if
			// those changes occur in flight.
			IQueriable queriable = query.getQuery();
			// Only ClosableQueriable has a close(). A plain IQueriable is just dropped.
			if ( queriable instanceof ClosableQueriable ) {
				((ClosableQueriable)queriable).close();
			}
		}
	}
	
	/**
	 * Returns how many queries are currently running in the system.
	 * 
	 * @return Returns the integer count of running queries
	 */
	public int getNumQueries() {
		// Reads the map without the state lock, so the count can be out of date by the time it is
		// used.
		return getQueries().size();
	}
	
	/**
	 * Notifies that new runtime state showed up on the state machine.  This will be
	 * broadcast to the queries that are currently running.
	 * 
	 * @param stateData The state that was added on the state machine
	 */
	public void stateAdded(Object[] stateData) {
		stateAdded(stateData, null);
	}
	
	/**
	 * Notifies that new runtime state showed up on the state machine.  This will be
	 * broadcast to the queries that are currently running.
	 * 
	 * @param stateData The state that was added on the state machine
	 */
	public void stateAdded(final Object[] stateData, QueryExecutor exec) {
		// An empty batch notifies no query, including ClosableQueriable ones.
		if (stateData.length == 0)
			return;
		
		List futures = null;
		// With no executor, futures stays null and each task runs inline. runTask and joinTasks
		// both depend on this pairing.
		if (exec != null) {
			futures = new ArrayList();
		}
		
		// Iterates the live map without the state lock. A query added or removed during the loop
		// may or may not be visited.
		for (final OngoingQuery query : getQueries().values()) {
			Runnable runnable = new Runnable() {			
				public void run() {
					IQueriable queriable = query.getQuery();
					if ( queriable instanceof ClosableQueriable ) {
						// Added data goes in the first slot and the other two are null. The result
						// may still carry added, changed and removed collections together.
						FilteredStates states = ((ClosableQueriable)queriable).matchStates(stateData, null, null);
						runNotifications(query, states, false);
						
					} else {
						// Filter the data first
						Collection matches = queriable.matchAddedState(stateData);
						// Empty matches send nothing here. For ClosableQueriable, only null
						// collections are skipped.
						if (!matches.isEmpty()) {
							// Notify the query that the state that matched...
							runNotification(new NotifyAdded(query, matches, false));
						}
					}
				}
			};
			
			// One task per query, so with an executor the queries are matched in parallel.
			runTask(exec, futures, runnable);
		}								
		
		// When this returns, every matching task for this batch has finished.
		joinTasks(exec, futures);
	}
	
	/**
	 * Sends up to three notifications, always in the order added, changed, removed. Null
	 * collections are skipped. An empty added collection sends no dataAdded, but an empty changed
	 * or removed collection is still sent.
	 */
	protected void runNotifications(AbstractQueryServiceManager.OngoingQuery query, FilteredStates states, boolean initialMatchesFinished) {
		if ( states.getStateAdded() != null ) {
			runNotification(new NotifyAdded(query, states.getStateAdded(), initialMatchesFinished));
		}
		
		if ( states.getStateChanged() != null ) {
			runNotification(new NotifyChanged(query, states.getStateChanged()));
		}
		
		if ( states.getStateRemoved() != null ) {
			runNotification(new NotifyRemoved(query, states.getStateRemoved()));
		}
	}
	
	/**
	 * futures must be non-null whenever exec is non-null.
	 */
	public void runTask(QueryExecutor exec, List futures, Runnable runnable) {
		if (exec == null) {
			runnable.run();
		} else {
			futures.add(exec.submit(runnable));
		}
	}
	
	public void joinTasks(QueryExecutor exec, List futures) {
		if (exec == null) {
			return;
		}
		
		for (final Object obj : futures) {
			QueryFuture f = (QueryFuture)obj;
			// Waits for each task in submission order. The result is ignored.
			f.get();
		}
	}

	/**
	 * Notifies that runtime state was removed from the state machine.  This will be
	 * broadcast to the queries that are currently running.
	 * 
	 * @param stateData The state that was removed from the state machine
	 */
	public void stateRemoved(Object[] stateData) {
		stateRemoved(stateData, null);
	}

	
	/**
	 * Notifies that runtime state was removed from the state machine.  This will be
	 * broadcast to the queries that are currently running.
	 * 
	 * @param stateData The state that was removed from the state machine
	 */
	public void stateRemoved(final Object[] stateData, QueryExecutor exec) {
		if (stateData.length == 0)
			return;

		List futures = null;
		if (exec != null) {
			futures = new ArrayList();
		}
		
		for (final OngoingQuery query : getQueries().values()) {
			Runnable runnable = new Runnable() {
				public void run() {
					IQueriable queriable = query.getQuery();
					if ( queriable instanceof ClosableQueriable ) {
						// Removed data goes in the third slot.
						FilteredStates states = ((ClosableQueriable)queriable).matchStates(null, null, stateData);
						runNotifications(query, states, false);
						
					} else {
						
						// Filter the data first
						Collection matches = queriable.matchRemovedState(stateData);
						if (matches.isEmpty()) {
							return;
						}

						// Notify the query that the state that matched...
						runNotification(new NotifyRemoved(query, matches));

						// Check to see if the IQueriable signals that the query should be re-run.
						Collection moreMatches = query.getQuery().matchState();
						// After a removal the query is matched again against the whole state.
						// Anything it still matches is sent as added data directly on this task's
						// thread, and a ConnectionException is ignored.
						if (!moreMatches.isEmpty()) {
							try {
								query.getMatchInterface().dataAdded(moreMatches);
							} catch (ConnectionException e) {
							}
						}
					}
				}
				};
				
				runTask(exec, futures, runnable);
			}
			
			joinTasks(exec, futures);
	}
	
	/**
	 * Notifies that runtime state changed on the state machine.  This will be
	 * broadcast to the queries that are currently running.
	 * 
	 * @param stateData The state that changed on the state machine
	 */
	public void stateChanged(Object[] stateData) {
		stateChanged(stateData, null);
	}

	/**
	 * Notifies that runtime state changed on the state machine.  This will be
	 * broadcast to the queries that are currently running.
	 * 
	 * @param stateData The state that changed on the state machine
	 */
	public void stateChanged(final Object[] stateData, QueryExecutor exec) {
		if (stateData.length == 0)
			return;

		List futures = null;
		if (exec != null) {
			futures = new ArrayList();
		}
		
		for (final OngoingQuery query : getQueries().values()) {
			Runnable runnable = new Runnable() {
				public void run() {
					IQueriable queriable = query.getQuery();
					if ( queriable instanceof ClosableQueriable ) {
						// Changed data goes in the middle slot.
						FilteredStates states = ((ClosableQueriable)queriable).matchStates(null, stateData, null);
						runNotifications(query, states, false);
						
					} else {
						
						// Filter the data first
						Collection matches = queriable.matchChangedState(stateData);
						if (matches.isEmpty()) {
							return;
						}

						// Notify the query that the state that matched...
						runNotification(new NotifyChanged(query, matches));
					}
				}
			};
			
			runTask(exec, futures, runnable);
		}
		
		joinTasks(exec, futures);
	}
	
	/**
	 * Ties one query to its ID and to the connector leading to its notification. It listens for
	 * its connector's close, so a closing connector removes the query from the map.
	 */
	protected final class OngoingQuery implements ICallbackConnectorCloseNotification {
		private final QueryID queryID;
		private final IQueriable query;
		private final QueryNotificationConnector connector;
		
		public OngoingQuery(PostOffice po, AQueryNotification notification, IQueriable query) throws EndpointNotFoundException {
			// The ID is assigned first because registerOngoingQuery keys the map by it.
			this.queryID = getNewID();
			this.query = query;
			
			// Register the ongoing query with the system.
			registerOngoingQuery(this);
			
			// If connecting fails, unregister the query again before rethrowing.
			try {
				// If connecting fails, the query is removed again before the exception propagates,
				// so no entry without a connector stays in the map afterwards.
				this.connector = new QueryNotificationConnector(po, notification, this);
			} catch (EndpointNotFoundException t) {
				removeOngoingQuery(queryID);
				throw t;
			}
			
		}

		/*
		 * Closes the connector of this ongoing query
		 */
		public void close() {
			connector.close();
		}
		
		/**
		 * Gets the query associated with this OngoingQuery
		 *
		 * @return The query executed by this object 
		 */
		public IQueriable getQuery() {
			return query;
		}

		/**
		 * @return The query ID of this query
		 */
		public QueryID getQueryID() {
			return queryID;
		} 

		/*
		 * Our connector has closed so we need to remove the query 
		 * from the list of ongoing queries
		 */
		public void closing(CallbackConnector<?> which) {
			// Removal closes a ClosableQueriable but does not call close() on the connector.
			closeQuery(this);
		}
		
		public IQueryMatch getMatchInterface() {
			return connector.getInterface();
		}
	}
	
	private void closeQuery(OngoingQuery query) {
		removeOngoingQuery(query.getQueryID());
	}
	
	private class NotifyAdded implements Runnable {
		private final OngoingQuery notify;
		private final Collection state;
		private final boolean initialMatchesFinished;
		
		/**
		 * Instantiates a new notify added data
		 * 
		 * @param notify The query to notify
		 * @param state The state selected for that query
		 * @param initialMatchesFinished Whether to signal that the initial matches are finished
		 */
		public NotifyAdded(OngoingQuery notify, Collection state, boolean initialMatchesFinished) {
			this.notify = notify;
			this.state = state;
			this.initialMatchesFinished = initialMatchesFinished;
		}

		/**
		 * Sends the added state to the query
		 * 
		 * {@inheritDoc}
		 */
		public void run() {
			try {				
				// initialMatchesFinished is sent even when state is empty, so a query with no
				// initial matches still learns the initial pass is over.
				if (!state.isEmpty()) {
					notify.getMatchInterface().dataAdded(state);
				}

				if ( initialMatchesFinished ) {
					notify.getMatchInterface().initialMatchesFinished();
				}
			} catch (ConnectionException e) {
				// It is okay if this fails.
			}
		}
	}
	
	private class NotifyRemoved implements Runnable {
		private final OngoingQuery notify;
		private final Collection state;
		
		/**
		 * Instantiates a new removal notification
		 * 
		 * @param notify The query that should get the notifications
		 * @param state The state that has been removed and matched by the query.
		 */
		public NotifyRemoved(OngoingQuery notify, Collection state) {
			this.notify = notify;
			this.state = state;
		}

		/**
		 * Notifies the query that some state has been removed. 
		 * The state has already been matched against the query. 
		 * 
		 * {@inheritDoc}
		 */
		public void run() {
			try {
				notify.getMatchInterface().dataRemoved(state);
			} catch (ConnectionException e) {
				// We do not care if this fails, the query has gone away
			}
		}
	}

	private class NotifyChanged implements Runnable {
		private final OngoingQuery notify;
		private final Collection state;
		
		/**
		 * Instantiates a new update notification
		 * 
		 * @param notify The query that should get the notifications
		 * @param state The state that has been updated and matched by the query.
		 */
		public NotifyChanged(OngoingQuery notify, Collection state) {
			this.notify = notify;
			this.state = state;
		}

		/**
		 * Notifies the query that the state that it had issued changed. 
		 * The state has already been matched against the query. 
		 * 
		 * {@inheritDoc}
		 */
		public void run() {
			try {
				notify.getMatchInterface().dataChanged(state);
			} catch (ConnectionException e) {
				// We do not care if this fails, the query has gone away
			}
		}
	}

}
