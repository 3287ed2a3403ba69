package com.dorratra.introscope.agent.connection;

import com.dorratra.isengard.api.ServerInstanceLocator;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.heartbeat.IRegisteredBehavior;
import com.dorratra.util.heartbeat.ITimestampedRunnable;
import com.dorratra.util.heartbeat.IntervalHeartbeat;
import com.dorratra.util.text.IStringLocalizer;

import java.io.IOException;
import java.net.Socket;

/**
 * This class handles failback connection attempts.
 */
class FailbackTask implements ITimestampedRunnable
{
    private static Module sModule = new Module("Failback Task");

    private final IServerFailoverPolicy fFailoverPolicy;
    private final ConnectionThread fConnectionThread;
    private final IsengardServerConnectionManager fConnectionManager;
    private final IntervalHeartbeat fHeartbeat;
    private final IModuleFeedbackChannel fFeedback;
    private final IStringLocalizer fLocalizer;
    private IRegisteredBehavior fHandle;
    /**
     * Static, so the count is shared by all failback tasks. It is reset only by a successful
     * failback, so after 10 failures the messages stay silent until then.
     */
    private static int attemptCounter = 0;
    private static final int kMaxAttempt = 10;

    /**
     * Class to handle dispatching failback tasks.
     * @param failoverPolicy The failover strategy.
     * @param connectionThread The Agent's connection thread.
     * @param connectionManager The Agent's connection manager.
     * @param heartbeat The connection heartbeat for scheduling the failback tasks.
     */
    public FailbackTask(
            IServerFailoverPolicy failoverPolicy,
            ConnectionThread connectionThread,
            IsengardServerConnectionManager connectionManager,
            IntervalHeartbeat heartbeat)
    {
        fFailoverPolicy = failoverPolicy;
        fConnectionThread = connectionThread;
        fConnectionManager = connectionManager;
        fHeartbeat = heartbeat;
        fFeedback = connectionManager.getFeedbackChannel();
        fLocalizer = connectionManager.getStringLocalizer();
    }

    /**
     * Registers this task with the heartbeat so that failback is attempted
     * at the failback retry interval.
     */
    public void scheduleFailbackAttempts()
    {
        // Set before registering so ConnectionThread does not schedule a second task while this
        // one is active.
        fConnectionThread.setFailbackScheduled(true);

        // Seconds to milliseconds: 60 becomes 60000.
        long interval = fFailoverPolicy.getFailbackRetryIntervalInSeconds() * 1000;
        setHandle(fHeartbeat.addBehavior(this, "Failback Task", true, interval, false));
    }


    /**
     * Checks whether the primary EM is reachable and, if so, drops the
     * failover connection and stops the failback attempts.
     */
    public void ITimestampedRunnable_execute(long nowInMillis)
    {
        // we should bail ASAP if we do not have the handle as we could be invoked
        // by the thread starting initially before the handle is assigned
        if (!isHandleSet())
        {
            return;
        }

        // On success the observer is added first, because it records the current (failover) server
        // before the disconnect. Setting the lost-connection flag makes sendData return so the
        // thread reconnects. Removing the behavior stops further probes.
        if (isPrimaryEMAvailable(fFailoverPolicy.getFailbackServer()))
        {
            fConnectionManager.addConnectionObserver(new FailbackStateNotification(fConnectionManager));
            fFailoverPolicy.notifyOfSuccessfulFailbackConnection();
            fConnectionThread.setFailbackScheduled(false);
            disconnectFromFailoverEM();
            fHeartbeat.removeBehavior(getHandle());

            //reset attempt counter for subsequent failback attempts
            attemptCounter = 0;
        }
         else
         {
            attemptCounter++;
            
            // Only the first 10 failed probes are logged. The 10th also logs that logging has
            // stopped.
            if(attemptCounter <= kMaxAttempt)
            {
            	fFeedback.info(sModule, fLocalizer.IStringLocalizer_getFormattedLocalizedString
                        ( "Agent_JIP_Protocol_Reconnect_Failed_Message" ,
                        		fFailoverPolicy.getFailbackServer ().toString (),
                                Integer.toString ( attemptCounter)));
            
            	if(attemptCounter == kMaxAttempt)
                {
					fFeedback.info(sModule,
							fLocalizer
									.IStringLocalizer_getLocalizedString("Agent_JIP_Protocol_Reconnect_Logging_Stopped_Message"));
				}
            }
         }
    }

    /**
     * Checks whether a socket can be opened to the primary EM.
     */
    private boolean isPrimaryEMAvailable(ServerInstanceLocator serverLocator) {

        boolean isAvailable = false;
        Socket socket = null;

        try {
            // Availability means only that a plain TCP connect succeeds. Any exception counts as
            // unavailable, and the socket is closed in finally on both paths.
            socket = new Socket(serverLocator.getHostName(), serverLocator.getPort());
            isAvailable = true;
            fFeedback.info(sModule,
                    fLocalizer.IStringLocalizer_getFormattedLocalizedString("Agent_Enterprise_Manager_Failback_Connection_Established_Message", serverLocator.toString()
                    ));
        } catch (Exception e) {
            if (fFeedback.isTraceEnabled(sModule)) {
                fFeedback.trace(sModule,
                        "Primary EM not available: " + serverLocator);
            }
            return isAvailable;
        } finally {
            closeSocket(socket);
        }
        return isAvailable;
    }

    /**
     * Disconnect from the failover EM.
     */
    private void disconnectFromFailoverEM() {
        // Only raises the flag. The actual teardown happens when the connection thread's send loop
        // sees it and reconnects.
        fConnectionThread.setLostConnection(true);
    }

    private void closeSocket(Socket socket) {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * Synchronized method to query the handle during the execution of the
     * connection attempt
     */
    private synchronized boolean isHandleSet()
    {
        return (getHandle() != null);
    }

    /**
     * Synchronized method to access the handle during the execution of the
     * connection attempt
     */
    private synchronized IRegisteredBehavior getHandle()
    {
        return fHandle;
    }

    /**
     * Synchronized method to set the handle during the execution of the
     * connection attempt
     */
    private synchronized void setHandle(IRegisteredBehavior handle)
    {
        fHandle = handle;
    }

    /**
     * Connection observer that logs the outcome of failing back to the primary EM.
     */
    private static class FailbackStateNotification implements
            IServerConnectionNotification {

        private final IsengardServerConnectionManager fConnectionManager;
        private final ServerInstanceLocator fPrimaryEM;
        private final ServerInstanceLocator fFailoverEM;
        private final IModuleFeedbackChannel fFeedback;
        private final IStringLocalizer fLocalizer;

        /**
         * Captures the failback server and the current server at construction, before the failover
         * connection is dropped.
         */
        public FailbackStateNotification(
                IsengardServerConnectionManager connectionManager) {
            fConnectionManager = connectionManager;
            fPrimaryEM = connectionManager.getFailoverPolicy()
                    .getFailbackServer();
            fFailoverEM = connectionManager.getCurrentServer();
            fFeedback = connectionManager.getFeedbackChannel();
            fLocalizer = connectionManager.getStringLocalizer();
        }

        /**
         * Handle connection up events.
         */
        public void connectionUp() {
            // Success is logged only when connected to the primary. The observer removes itself
            // either way, so it reports at most one connection-up event.
            try {
                if (fConnectionManager.isConnectedToPrimaryEM()) {
                    fFeedback.info(
                            sModule,
                            fLocalizer
                                    .IStringLocalizer_getFormattedLocalizedString("Agent_Enterprise_Manager_Failback_Successful_Message", fPrimaryEM.toString()));
                }
            } finally {
                fConnectionManager.removeConnectionObserver(this);
            }
        }

        /**
         * Handle connection down events.
         */
        public void connectionDown() {
            // Logged on every connection-down event; this does not unregister the observer.
            fFeedback.info(
                    sModule,
                    fLocalizer.IStringLocalizer_getFormattedLocalizedString("Agent_Enterprise_Manager_Failback_Cleanly_Disconnected_Message", fFailoverEM.toString()));
        }
    }
}
