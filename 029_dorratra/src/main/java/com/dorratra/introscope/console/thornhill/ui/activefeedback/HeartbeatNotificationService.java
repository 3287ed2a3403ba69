/*
 * Subscribes to system health status updates from the server and passes each update on to
 * registered listeners. initialize wraps the inner handler in an asynchronous callback and
 * subscribes through the health status service. Each pushed status reaches the handler and goes
 * through notifyListeners, which caches it and forwards it. A counter tracks muting, and while it
 * is above zero updates are cached but not delivered. All access to the listener list is
 * synchronized on the list, and clear closes the callback that initialize creates, so initialize
 * must run first.
 */
package com.dorratra.introscope.console.thornhill.ui.activefeedback;

import com.dorratra.apm.em.monitor.isengard.ISystemHealthStatusMonitorService;
import com.dorratra.apm.em.monitor.isengard.notification.AsyncNotificationCallback;
import com.dorratra.apm.em.monitor.isengard.notification.ISystemHealthStatusMonitorNotificationCallbackHandler;
import com.dorratra.apm.monitor.EventMonitorParams;
import com.dorratra.apm.monitor.MonitorType;
import com.dorratra.apm.monitor.SystemHealthStatus;
import com.dorratra.introscope.isengard.MessageServiceFactory2;
import com.dorratra.introscope.spec.server.beans.session.IllegalActivityException;
import com.dorratra.introscope.spec.server.beans.session.IllegalSessionException;
import com.dorratra.introscope.spec.server.beans.session.SessionToken;
import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.service.ServiceException;
import com.dorratra.isengard.postoffice.PostOffice;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * This class is used to subscribe to the system status updates and
 * maintains the list of listeners
 */
public class HeartbeatNotificationService implements IFeedbackHeartbeatNotificationService {

	private ISystemHealthStatusMonitorService fStatusService;
	private SystemHealthStatus fStatus;
	private ISystemHealthStatusMonitorNotificationCallbackHandler fStatusNotifiactionHandler;
	private ArrayList<IFeedbackHeartbeatNotificationListener> fListeners;
	private AsyncNotificationCallback<ISystemHealthStatusMonitorNotificationCallbackHandler>  fCallback;
	private SessionToken fSessionToken;
	private PostOffice fMainPostOffice;
	/**
	 * Holds the mute depth: muteNotifications increments it, enableNotifications decrements it,
	 * and delivery happens only at zero. Muting twice and enabling once leaves it at 1, still
	 * muted.
	 */
	private AtomicInteger fCounter;

	public HeartbeatNotificationService(PostOffice mainPOffice, SessionToken sessionToken) {
		fListeners = new ArrayList<IFeedbackHeartbeatNotificationListener>();
		fStatus = new SystemHealthStatus();
		fStatusNotifiactionHandler = new AStatusNotifiactionHandler();
		fSessionToken = sessionToken;
		fMainPostOffice = mainPOffice;
		fCounter = new AtomicInteger(0);

	}

	@Override
	public void initialize() {

		EventMonitorParams<MonitorType> statusBuilder = new EventMonitorParams.Builder(
				fSessionToken).build();

		fCallback = new AsyncNotificationCallback<ISystemHealthStatusMonitorNotificationCallbackHandler>(fMainPostOffice, ISystemHealthStatusMonitorNotificationCallbackHandler.class,
				fStatusNotifiactionHandler);
		try {
			fStatusService = MessageServiceFactory2.getService(fMainPostOffice,  ISystemHealthStatusMonitorService.class);
			// Connection, session and service failures below are swallowed, which leaves no
			// subscription and gives listeners only the cached status.
			fStatusService.subscribeToHealthStatus(statusBuilder.getSessionToken(),fCallback);
			  
		} catch (ConnectionException e) {
			// subscription failure is ignored
		} catch (IllegalSessionException e) {
			// subscription failure is ignored
		} catch (ServiceException e) {
			// subscription failure is ignored
		} catch (IllegalActivityException e) {
			e.printStackTrace();
		}

	}

	@Override
	public void addNotificationListener(IFeedbackHeartbeatNotificationListener listener) {
		synchronized(fListeners) {
			if (!fListeners.contains(listener)) {
				fListeners.add(listener);
				// A listener added while muted gets nothing now and waits for the next delivered
				// update.
				if (fCounter.get() == 0) {
					/**
					 * a new listener immediately gets the cached status on registering itself
					 */
					listener.updateSystemStatus(fStatus);
				}
			}
		}
	}

	@Override
	public void removeNotificationListener(IFeedbackHeartbeatNotificationListener listener) {
		synchronized(fListeners) {
			if (fListeners != null) {
				fListeners.remove(listener);
			}
		}
	}

	@Override
	public void notifyListeners(SystemHealthStatus status) {
		synchronized(fListeners) {
			// The status is cached even while muted, so a listener added after unmuting receives
			// the latest one.
			fStatus = status;
			if (fCounter.get() == 0) {
				for (IFeedbackHeartbeatNotificationListener  listener : fListeners) {
					listener.updateSystemStatus(status);
				}
			}
		}
	}

	

	@Override
	public void clear() {
		synchronized(fListeners) {
			fCallback.close();
			fListeners.clear();
		}
	}

	
	@Override
	public void muteNotifications() {
		// publish an empty system status update - this will make sure the status is in sync
		// with the UI updates
		notifyListeners(new SystemHealthStatus());
		fCounter.incrementAndGet();

	}

	@Override
	public void enableNotifications() {
		fCounter.decrementAndGet();

	}

	private class AStatusNotifiactionHandler implements ISystemHealthStatusMonitorNotificationCallbackHandler{


		@Override
		public void handleHealthStatus(SystemHealthStatus status) throws ConnectionException {
       
			// Server pushes enter here and share notifyListeners, including its lock and its mute
			// check.
			notifyListeners(status);
		}

		@Override
		public void closing() throws ConnectionException {

		}
		
	}
	
	
}
