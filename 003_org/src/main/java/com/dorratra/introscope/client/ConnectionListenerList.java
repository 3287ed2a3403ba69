package com.dorratra.introscope.client;

import com.dorratra.introscope.spec.server.beans.session.SessionToken;
import com.dorratra.isengard.postoffice.PostOffice;
import com.dorratra.util.ObserverAction;
import com.dorratra.util.ObserverTracker;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

import java.util.TreeSet;
import java.util.concurrent.Executor;

/**
 * A collection of clients linked to a connection manager.
 */
public class ConnectionListenerList
{
	/**
	 * The list of connection listeners to be notified.
	 */
	private final ObserverTracker fObserverTracker;
	
	/**
	 * An executor to use to notify the observers
	 */
	private final Executor fNotificationExecutor;

	/**
	 * Used to ensure that clients are notified of disconnecting 
	 * only once per connection. This is
	 * set to true by fireConnected and false by fireDisconnecting.
	 */		
	private volatile boolean fShouldFireDisconnectingAction;
	
	public ConnectionListenerList(IModuleFeedbackChannel moduleFeedback, Executor notificationExecutor)
	{
		fObserverTracker = new ObserverTracker(moduleFeedback, new TreeSet());
		fNotificationExecutor = notificationExecutor;
		// The flag starts true, so a loss before any connect still sends disconnecting.
		fShouldFireDisconnectingAction = true;
	}
	
	/**
	 * Adds a connection listener.
	 * 
	 * @param listener the listener to <code>add</code>
	 * @pre listener != null
	 */
	public void addConnectionListener(AConnectionListener listener) {
		fObserverTracker.addObserver(listener);
	}

	/**
	 * Removes a connection listener.
	 * 
	 * @param listener the listener to <code>remove</code>
	 * @pre listener != null
	 */
	public void removeConnectionListener(AConnectionListener listener) {
		fObserverTracker.removeObserver(listener);
	}

	/**
	 * Add a listener action to notify that a session has been created.
	 * The listeners are notified asynchronously.
	 * @param postOffice The PostOffice through which this occurred - any listener for this event
	 * needs access to this PostOffice to successfully communicate during processing.
	 */
	public void fireSessionCreated(final PostOffice postOffice, final SessionToken token)
	{
		ObserverAction action = new ConnectionListenerObserverAction()
		{
			public void doAction(AConnectionListener listener)
			{
				listener.sessionCreated(postOffice, token);
			}
		};
		
		forEachConnectionObserverDoAsync(action);
	}
	/**
	 * Add a listener action to notify that a connection has
	 * been established.
	 * The listeners are notified asynchronously.
	 * @param postOffice The PostOffice through which this occurred - any listener for this event
	 * needs access to this PostOffice to successfully communicate during processing.
	 */
	public void fireConnected(final PostOffice postOffice)
	{
		ObserverAction action = new ConnectionListenerObserverAction()
		{
			public void doAction(AConnectionListener listener)
			{
				listener.connected(postOffice);
			}
		};

		forEachConnectionObserverDoAsync(action);
		// This is set only after connected is queued, so the next loss or disconnect produces
		// exactly one disconnecting event.
		fShouldFireDisconnectingAction = true;	// we will need to fire a disconnecting action when the connection is lost
	}

	/**
	 * Add a listener action to notify that a connection is about to be dropped.
	 */
	public void fireDisconnecting()
	{
		// The flag is cleared before queuing, so the fireDisconnected that follows an explicit
		// disconnect does not send disconnecting a second time.
		fShouldFireDisconnectingAction = false;	// there will be exactly one disconnecting action per connect
		
		ObserverAction action = new ConnectionListenerObserverAction()
		{
			public void doAction(AConnectionListener listener)
			{
				listener.disconnecting();
			}
		};
		
		forEachConnectionObserverDoAsync(action);
	}

	/**
	 * Add a listener action to notify that the connection was dropped.
	 */
	public void fireDisconnected()
	{
		// A connection lost without an explicit disconnect still gives listeners disconnecting
		// before disconnected. Both go through the same executor, so they keep that order if it
		// runs tasks in submission order.
		if (fShouldFireDisconnectingAction) {
			fireDisconnecting();
		}
		ObserverAction action = new ConnectionListenerObserverAction()
		{
			public void doAction(AConnectionListener listener)
			{
				listener.disconnected();
			}
		};
		
		forEachConnectionObserverDoAsync(action);
	}
	
	/**
	 * Executes the <code>action</code> for each observer, using the executor
	 * @param action
	 */
	private void forEachConnectionObserverDoAsync(final ObserverAction action)
	{
		Runnable runnable = new Runnable()
		{
			public void run()
			{
				// Observers are read when the task runs, not when it is queued, so listeners added
				// or removed in between are affected.
				fObserverTracker.forEachObserverDo(action, null);
			}
		};
		
		fNotificationExecutor.execute(runnable);
	}
	
	/**
	 * An abstract implementation of ObserverAction, for actions that operate on
	 * ConnectionListener instances.
	 *
	 */
	protected abstract class ConnectionListenerObserverAction extends ObserverAction
	{
		/**
		 * Finishes implementation of the method doAction(Object,Object) in ObserverAction
		 * @param observer	a listener
		 * @param notUsed	unused
		 */
		public final void doAction(Object observer, Object notUsed)
		{
			// The cast holds because observers are only added through addConnectionListener.
			AConnectionListener listener = (AConnectionListener)observer;
			doAction(listener);
		}

		/**
		 * A Connection-specific version of doAction(Object,Object) in ObserverAction
		 * @param listener	a listener
		 */
		protected abstract void doAction(AConnectionListener listener);
	}
}
