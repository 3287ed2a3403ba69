package com.dorratra.introscope.client;

import com.dorratra.introscope.spec.server.beans.session.SessionToken;
import com.dorratra.isengard.postoffice.PostOffice;
import com.dorratra.util.ObserverAction;
import com.dorratra.util.ObserverTracker;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

import java.util.TreeSet;
import java.util.concurrent.Executor;

/**
 * A list of delegates that fire at certain events in the life of a connection
 * manager.  Only interested parties need construct an instance of this. The
 * only notable method is <code>addConnectionListener</code>.
 */
public class ConnectionListenerList {

	public ConnectionListenerList(final IModuleFeedbackChannel moduleFeedback, Executor notificationExecutor) {
		// A TreeSet with no comparator orders listeners by AConnectionListener.compareTo, so lower
		// orders are notified first.
		fObserverTracker = new ObserverTracker(moduleFeedback, new TreeSet());
		fNotificationExecutor = notificationExecutor;
		// Starts as true, so a disconnect that comes before any connect still fires disconnecting
		// first.
		fShouldFireDisconnectingAction = true;
	}

	public void addConnectionListener(final AConnectionListener listener) {
		fObserverTracker.addObserver(listener);
	}

	public void removeConnectionListener(final AConnectionListener listener) {
		fObserverTracker.removeObserver(listener);
	}

	/**
	 * Fires the sessionCreated event.
	 * @param postOffice The postoffice.
	 * @param token The session token.
	 */
	public void fireSessionCreated(final PostOffice postOffice, final SessionToken token) {
		ObserverAction action = new ConnectionListenerObserverAction() {

			public void doAction(AConnectionListener listener) {
				listener.sessionCreated(postOffice, token);
			}
		};
		forEachConnectionObserverDoAsync(action);
	}

	/**
	 * Fires the connected event.
	 * @param postOffice The postoffice.
	 */
	public void fireConnected(final PostOffice postOffice) {
		ObserverAction action = new ConnectionListenerObserverAction() {

			public void doAction(AConnectionListener listener) {
				listener.connected(postOffice);
			}
		};
		forEachConnectionObserverDoAsync(action);
		// Re-armed after a connect, so the next disconnected event is again preceded by
		// disconnecting.
		fShouldFireDisconnectingAction = true;
	}

	/**
	 * Fires the disconnecting event.
	 */
	public void fireDisconnecting() {
		// Cleared before queueing. A later fireDisconnected then does not announce disconnecting a
		// second time.
		fShouldFireDisconnectingAction = false;
		ObserverAction action = new ConnectionListenerObserverAction() {
			public void doAction(AConnectionListener listener) {
				listener.disconnecting();
			}
		};
		forEachConnectionObserverDoAsync(action);
	}

	/**
	 * Fires the disconnected action. Guarantees that the disconnecting action is
	 * fired first.
	 */
	public void fireDisconnected() {
		// Covers a connection that is lost without disconnect() having been called first.
		if (fShouldFireDisconnectingAction) {
			fireDisconnecting();
		}
		ObserverAction action = new ConnectionListenerObserverAction() {
			public void doAction(AConnectionListener listener) {
				listener.disconnected();
			}
		};
		forEachConnectionObserverDoAsync(action);
	}

	/**
	 * Asynchronously calls the specified action on each observer, using the notification executor.
	 * @param action The action.
	 */
	private void forEachConnectionObserverDoAsync(final ObserverAction action) {
		// Each event is a separate executor task. Events arrive in order only if the executor runs
		// its tasks in order.
		Runnable runnable = new Runnable() {
			public void run() {
				fObserverTracker.forEachObserverDo(action, null);				
			}
		};
		fNotificationExecutor.execute(runnable);
	}

	private final ObserverTracker fObserverTracker;

	private final Executor fNotificationExecutor;

	/**
	 * Volatile because connect, disconnect and the client callbacks may set and read it from
	 * different threads.
	 */
	private volatile boolean fShouldFireDisconnectingAction;

	protected abstract class ConnectionListenerObserverAction extends ObserverAction {

		/**
		 * Final, so subclasses only implement the typed method and the cast here stays in one
		 * place.
		 */
		public final void doAction(Object observer, Object parameter) {
			AConnectionListener listener = ((AConnectionListener) observer);
			doAction(listener);
		}

		protected abstract void doAction(AConnectionListener listener);
	}

}
