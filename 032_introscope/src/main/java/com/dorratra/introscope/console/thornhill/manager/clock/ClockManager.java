package com.dorratra.introscope.console.thornhill.manager.clock;

import com.dorratra.introscope.client.AConnectionListener;
import com.dorratra.introscope.client.IConnectionManager;
import com.dorratra.introscope.spec.server.ServerNotAvailableException;
import com.dorratra.introscope.spec.server.beans.clocksync.ClockSyncException;
import com.dorratra.introscope.spec.server.beans.clocksync.ClockSyncHandshakeCallback;
import com.dorratra.introscope.spec.server.beans.clocksync.IClockSyncAgent;
import com.dorratra.introscope.spec.server.beans.clocksync.IClockSyncHandshakeCallback;
import com.dorratra.introscope.ui.Messages;
import com.dorratra.introscope.ui.internal.UIPluginActivator;
import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.service.MessageServiceFactory;
import com.dorratra.isengard.messageprimitives.service.ServiceException;
import com.dorratra.isengard.postoffice.PostOffice;
import com.dorratra.util.clock.IClockManager;
import com.dorratra.util.clock.MasterClock;
import com.dorratra.util.exception.UnexpectedExceptionError;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.heartbeat.IRegisteredBehavior;
import com.dorratra.util.heartbeat.ITimestampedRunnable;
import com.dorratra.util.heartbeat.IntervalHeartbeat;

import java.util.concurrent.atomic.AtomicLong;

/**
 * 
 * ClockManager implementation.
 *
 */
public class ClockManager implements IClockManager {
	
	
	private static Module sModule = new Module("ClockManager");
	/**
	 * The polling time for checking connection skew.
	 */
	private static final long kSkewCheckRate = 5*60 * 1000;

	/** Subsystem priority in launcher() startup */
	public static final int kStartupOrder = 20;

	/**
	 * Written under the ClockManager.class lock, the same monitor the static synchronized
	 * currentTimeMillis() holds while reading it.
	 */
	private static ClockManager INSTANCE;

	/**
	 * The estimated skew between this client and the server.
	 */
	private final AtomicLong fClockSkew = new AtomicLong(0);

	/**
	 * The post office for the main connection.
	 */
	private PostOffice fMainPO;

	private IRegisteredBehavior fClockSkewUpdateBehavior;
	private IntervalHeartbeat fIntervalHeartbeat;


	/**
	 * The listener is registered before the isConnected() check, so a connection is handled either
	 * by the listener or by the direct call below. If both run, startHeartbeatBehavior() still
	 * registers only one periodic update.
	 */
	public ClockManager(IConnectionManager conManager,IntervalHeartbeat intervalHeartbeat) {
		fIntervalHeartbeat = intervalHeartbeat;
		infoSubsystemStarting();
		conManager.addConnectionListener(new AConnectionListener(kStartupOrder) {
			public void connected(PostOffice mainPO) {
				ClockManager.this.connected(mainPO);
			}

			public void disconnected() {
				ClockManager.this.disconnected();
			}
		});
		
		synchronized(ClockManager.class) {
			INSTANCE = this;
		}
		
		// Covers a connection already up at construction. A ServerNotAvailableException is
		// reported, not thrown, and the skew stays 0 until a later connected() callback.
		if(conManager.isConnected()) {
			try {
				connected(conManager.getMainPO());
			} catch (ServerNotAvailableException e) {
				getModuleFeedback().error(sModule,e.getMessage());
			}
		}
		infoSubsystemInitialized();
	}
	
	public static IClockManager getDefault() {
		return INSTANCE;
	}

	private void infoSubsystemInitialized() {
	}

	private void infoSubsystemStarting() {
	}

	/**
	 * This method is a drop-in replacement for System.currentTimeMillis(). It produces a
	 * more accurate time reading from the client (backed by {@link MasterClock}), and
	 * accounts for skew between the local host clock and the server clock.
	 * 
	 * @return the expected current time, in milliseconds, using the server's clock.
	 */
	public static synchronized long currentTimeMillis() {
		// Before any ClockManager is constructed, time comes from MasterClock with no skew
		// applied.
		if ( INSTANCE == null)
			return MasterClock.currentTimeMillis();
		else
			return INSTANCE.getCurrentTimeMillis();
	}

	/**
	 * This method is a drop-in replacement for System.currentTimeMillis(). It produces a
	 * more accurate time reading from the client (backed by {@link MasterClock}), and
	 * accounts for skew between the local host clock and the server clock.
	 * <p>
	 * Unlike the static version, the non-static version is not synchronized.
	 * 
	 * @return the expected current time, in milliseconds, using the server's clock.
	 */
	public long getCurrentTimeMillis() {
		// Example: a MasterClock reading of 1,000,000 with a skew of -250 gives 999,750.
		return MasterClock.currentTimeMillis() + getClockSkew();
	}


	/**
	 * This method is called whenever the connection manager has established a connection to the
	 * server.
	 * 
	 * @param po
	 */
	private synchronized void connected(PostOffice po) {
		// Stored first, so the periodic ClockSkewUpdate finds this connection through getMainPO().
		fMainPO = po;
		try {
			// If the skew check throws ConnectionException, the heartbeat is not started and the
			// skew keeps its previous value.
			setClockSkew(checkClockSkew(po));
			startHeartbeatBehavior();
		}
		catch (ConnectionException e) {
			getModuleFeedback().error(sModule,Messages.getString("ClockManager.InitError",e.toString()));
		}
	}


	protected IModuleFeedbackChannel getModuleFeedback() {
		return UIPluginActivator.getDefault().getModuleFeedback();
	}

	/**
	 * This method is called whenever the connection manager has detected a disconnection from
	 * the server.
	 */
	private synchronized void disconnected() {
		fMainPO = null;
		// Reset to 0 so time readings fall back to plain MasterClock time while disconnected.
		fClockSkew.set(0);
		stopHeartbeatBehavior();
	}
	
	private void startHeartbeatBehavior() {
		if (fClockSkewUpdateBehavior == null) {
			fClockSkewUpdateBehavior = fIntervalHeartbeat.addBehavior(new ClockSkewUpdate(), "Clock skew update",true, kSkewCheckRate, false);
		}
	}

	private void stopHeartbeatBehavior() {
		if (fClockSkewUpdateBehavior != null) {
			fIntervalHeartbeat.removeBehavior(fClockSkewUpdateBehavior);
			fClockSkewUpdateBehavior = null;
		}
	}


	/**
	 * This is the ITimestampedRunnable entry point to periodically update the
	 * ClockManager.fClockSkew field.
	 */
	private class ClockSkewUpdate implements ITimestampedRunnable {

		/**
		 * With no connection or a ConnectionException, checkClockSkew() returns the current skew.
		 * setClockSkew() then sees no change and logs nothing.
		 */
		public void ITimestampedRunnable_execute(long timeInMillis) {
			setClockSkew(checkClockSkew());
		}
	}

	private synchronized PostOffice getMainPO() {
		return fMainPO;
	}

	private long getClockSkew() {
		return fClockSkew.get();
	}

	private void setClockSkew(long skew) {
		// getAndSet lets the debug message fire only when the value actually changes.
		long old = fClockSkew.getAndSet(skew);
		if ( skew != old )
			getModuleFeedback().debug(sModule, Messages.getString("ClockManager.ClockSkew", skew));
	}

	/**
	 * Checks for any differences ("skew") between this client's clock and the server's clock.
	 * 
	 * @return the estimated difference in milliseconds between the server's clock and
	 *         this client's clock, which may be a negative number. Otherwise, the current
	 *         difference between clocks is returned if no connection is established.
	 */
	private long checkClockSkew() {
		PostOffice po = getMainPO();
		if (po == null) return fClockSkew.get();

		try {
			return checkClockSkew(po);
		}
		catch (ConnectionException e) {
			return fClockSkew.get();
		}
	}

	/**
	 * Checks for any differences ("skew") between the server's clock and this client's
	 * clock, using the given <code>PostOffice</code> instance for performing the
	 * comparison.
	 * 
	 * @param connectedPO a PostOffice instance which should be an instance of a connection
	 *            to the server
	 * @return the estimated difference in milliseconds between the server's clock and
	 *         this client's clock, which may be a negative number.
	 * @throws ConnectionException thrown if the <code>PostOffice</code> instance is not
	 *             valid or not connected
	 */
	private long checkClockSkew(PostOffice connectedPO) throws ConnectionException {

		// Logs the raw System time, not MasterClock time, next to the skew messages.
		getModuleFeedback().debug(Messages.getString("ClockManager.CurrentTime", System.currentTimeMillis()));

		try {
			IClockSyncAgent remoteAgent = MessageServiceFactory.getService(connectedPO,
				IClockSyncAgent.class);
			// The callback answers with this client's System time. It is closed in the finally
			// block whether the estimate succeeds or fails.
			ClockSyncHandshakeCallback cb = new ClockSyncHandshakeCallback(connectedPO,
				new IClockSyncHandshakeCallback() {
					public long getCurrentTimeMillis() {
						return System.currentTimeMillis();
					}
				});

			try {
				return remoteAgent.getTimeSkew(cb);
			}
			catch (ClockSyncException e) {
				getModuleFeedback().debug(sModule, Messages.getString("ClockManager.SkewEstimateError", e.getMessage()));
				// A failed estimate keeps the last known skew instead of resetting it.
				return fClockSkew.get();
			}
			finally {
				cb.close();
			}
		}
		catch (ServiceException e) {
			// rethrow the service exception as an UnexpectedExceptionError
			throw new UnexpectedExceptionError(e);
		}
	}
}
