/*
 * Runs the agent's connection loop: run calls connect, which retries attemptAdvancedConnection
 * until it reports the agent as connected, then calls sendData, which harvests once per harvest
 * interval until harvest returns false or the lost-connection flag is raised, then tells the
 * manager the server went away and reconnects. Each attempt asks the failover policy for the next
 * server, the cycle and attempt counts and the last available server, and writes results back to
 * it. FailbackTask shares the lost-connection and failback-scheduled flags through synchronized
 * setters, and raising the lost-connection flag is how it ends sendData. A static compatibility
 * version, kept current by a configuration property, decides whether disallowed mode keeps the
 * connection.
 */
package com.dorratra.introscope.agent.connection;

import com.dorratra.introscope.agent.AgentNotAvailableException;
import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.spec.server.beans.loadbalancing.AdvancedReconnectInfo;
import com.dorratra.introscope.spec.server.beans.loadbalancing.NoCollectorAvailableException;
import com.dorratra.introscope.spec.server.beans.loadbalancing.ReconnectInfo;
import com.dorratra.isengard.api.ServerInstanceLocator;
import com.dorratra.util.clock.MasterClock;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.heartbeat.IntervalHeartbeat;
import com.dorratra.util.properties.hot.ConfigurationManager;
import com.dorratra.util.properties.hot.ConfigurationProperty;
import com.dorratra.util.text.IStringLocalizer;

/**
 * The <code>ConnectionThread</code> provides a thread to connect
 * to an Introscope server and send data.
 *
 */
class ConnectionThread implements Runnable {

    private static final Module sModule =
        new Module("ConnectionThread");

    /**
     * Attempt count up to which connection-attempt and failure messages are logged when verbose
     * feedback is off. At exactly this count a one-time "logging stopped" message is also written.
     * For example, attempt 11 logs nothing unless verbose is enabled.
     */
    private static final int kMaxMessageCount = 10;

    private final IsengardServerConnectionManager fServerConnectionManager;
    private final IServerFailoverPolicy fFailoverPolicy;
    private final IModuleFeedbackChannel fFeedback;
    private final IStringLocalizer fLocalizer;
    private final ConfigurationManager fConfigurationManager;
    /**
     * Raised from outside, by FailbackTask, to make sendData stop so run reconnects. It is cleared
     * after every disconnect so that the next session does not end at once. Reads and writes go
     * through synchronized accessors on this object.
     */
    private boolean fLostConnection;
    /**
     * Keeps a second FailbackTask from being scheduled while one is registered. FailbackTask sets
     * it to true when it registers and back to false once failback succeeds.
     */
    private boolean fIsFailbackScheduled;
    /**
     * Counts failures seen at the message limit, so "logging stopped" is written only once per
     * pass over the policy's servers. With three servers, the third such failure logs the message
     * and resets the count to 1.
     */
    private int fServerCount = 1;

    /**
     * Static and volatile because the configuration property's callback writes it and connection
     * attempts read it, possibly on other threads. Every instance shares it, and it stays null
     * until the property supplies a value.
     */
    private static volatile String agentCompatibilityVersion = null;

    public ConnectionThread(
            IsengardServerConnectionManager connectionManager,
            ConfigurationManager configurationManager) {

        fServerConnectionManager = connectionManager;
        fFailoverPolicy = connectionManager.getFailoverPolicy();
        fFeedback = connectionManager.getFeedbackChannel();
        fLocalizer = connectionManager.getStringLocalizer();
        fConfigurationManager = configurationManager;

        // Anonymous property whose set stores the configured value in the static field, with no
        // default (null).
        ConfigurationProperty agentCompatibilityVersionProperty = new ConfigurationProperty(
                "introscope.agent.connection.compatibility.version", null,
                fFeedback, sModule, fLocalizer) {
            public void set(Object value) {
                agentCompatibilityVersion = (String) value;
            }
        };

        configurationManager.add(agentCompatibilityVersionProperty, true);
        // Logs whatever value the property has stored by the time add returns, which may be null.
        getFeedbackChannel().info(sModule,
                "introscope.agent.connection.compatibility.version is set to : "
                        + agentCompatibilityVersion);

        setLostConnection(false);
    }

    public void run() {
        boolean firstConnection = true;

        // Never exits: each pass connects (retrying until success), sends until the session ends,
        // then cleans up before the next connect.
        while (true) {

            // Only the first pass uses the "connect failed" message keys. Later passes use the
            // "reconnect failed" keys.
            connect(firstConnection);

            sendData();

            // If sendData() returns, the loop will attempt to reconnect

            // first tell the server manager to clean up
            getServerConnectionManager().serverWentAway();
            // Clears a lost-connection signal from the ended session so the next sendData loop is
            // not cut short.
            setLostConnection(false);
            firstConnection = false;
        }
    }

    /**
     * Set lost connection
     */
    public synchronized void setLostConnection(boolean lostConnection) {
        fLostConnection = lostConnection;
    }

    /**
     * Set IsFailbackScheduled
     */
    public synchronized void setFailbackScheduled(boolean isScheduled) {
        fIsFailbackScheduled = isScheduled;
    }

    /**
     * Pauses the thread between connection attempts if a non-zero pause was configured;
     * otherwise returns immediately.
     */
    private void pauseBetweenAttempts() throws InterruptedException {
        long sleepTime = getFailoverPolicy().getPauseForConnectionInMillis();
        // A pause of zero means attempts follow each other with no delay.
        if (sleepTime != 0) {
            Thread.sleep(sleepTime);
        }
    }

    /**
     * Connects to the next failover server and follows redirects: a non-null ReconnectInfo means
     * the server redirected, so the session is dropped and the loop retries at the given host and
     * port in load-balanced mode. A null result means connected. Any Throwable is logged within
     * the message limit, reported to the policy as a failure, and turns into a false result.
     */
    private boolean attemptConnection(boolean firstConnectionAttempt) {
        int attemptCount = getFailoverPolicy().getCycleCount();
        ServerInstanceLocator serverLocator = getFailoverPolicy().getNextFailoverServer();
        boolean attemptSucceeded = false;
        boolean verbose = getFeedbackChannel().isVerboseEnabled(sModule);

        // Throttles the attempt message: it is always logged in verbose mode, and otherwise only
        // for the first kMaxMessageCount attempts.
        if (verbose || (attemptCount <= kMaxMessageCount)) {
            getFeedbackChannel().verbose(
                sModule,
                getStringLocalizer().IStringLocalizer_getFormattedLocalizedString("Agent_Enterprise_Manager_Connection_Attempt_Message", serverLocator.toString(), Integer.toString(attemptCount)));
        }

        ServerInstanceLocator locator = serverLocator;
        boolean isLoadBalanced = false;
        try {
            while (true) {

                ReconnectInfo info;
                try {
                    info = getServerConnectionManager().connectInternal(locator, isLoadBalanced);
                } catch (NoCollectorAvailableException e) {
                    getFeedbackChannel().info(sModule,
                        getStringLocalizer().IStringLocalizer_getLocalizedString("Agent_JIP_Protocol_No_Collector_Available_Message"));
                    // Cleans up the half-open session before rethrowing, so the outer catch logs
                    // the failure and notifies the policy.
                    getServerConnectionManager().serverWentAway();
                    setLostConnection(false);
                    throw e;
                }

                if (info != null) {
                    // redirected: drop this connection and retry at the given host and port
                    getServerConnectionManager().serverWentAway();
                    setLostConnection(false);
                    ServerInstanceLocator oldLocator = locator;
                    // Builds the redirect target from the reported host and port, passing the
                    // current locator to copyOf.
                    locator = ServerInstanceLocator.copyOf(info.getReconnectHost(), info.getReconnectPort(), locator);
                    getFeedbackChannel().info(
                        sModule,
                        getStringLocalizer().IStringLocalizer_getFormattedLocalizedString("Agent_Enterprise_Manager_Connection_Redirected_Message", locator.toString(), oldLocator.toString()));
                    isLoadBalanced = true;
                } else {
                    getFailoverPolicy().notifyOfSuccessfulConnection();

                    // Failback is scheduled only when the policy enables it and no task is already
                    // registered, so one task at most runs per thread.
                    if (getFailoverPolicy().failbackEnabled() && (!isFailbackScheduled())) {
                        getFailoverPolicy().getFailbackServer();
                        getFeedbackChannel().info(
                            sModule,
                            getStringLocalizer().IStringLocalizer_getFormattedLocalizedString("Agent_Enterprise_Manager_Failback_Attempt_Begin_Message", Integer.toString(getFailoverPolicy().getFailbackRetryIntervalInSeconds())));

                        IntervalHeartbeat heartbeat = AgentShim.getAgent().IAgent_getConfigHeartbeat();
                        FailbackTask task = new FailbackTask(getFailoverPolicy(), this, getServerConnectionManager(), heartbeat );
                        task.scheduleFailbackAttempts();
                    }

                    attemptSucceeded = true;
                    break;
                }

            }

        } catch (Throwable t) {
            if (verbose || (attemptCount <= kMaxMessageCount)) {
                String protocolFailedMessage;
                if ( ! firstConnectionAttempt) {
                    protocolFailedMessage = "Agent_JIP_Protocol_Reconnect_Failed_Message";
                } else {
                    protocolFailedMessage = "Agent_JIP_Protocol_Connect_Failed_Message";
                }
                getFeedbackChannel().warn(sModule,
                    getStringLocalizer().IStringLocalizer_getFormattedLocalizedString(
                            protocolFailedMessage, locator.toString(), Integer.toString(attemptCount)));

            }
            // Logged once, exactly at the limit, so the operator knows later failures go
            // unreported unless verbose is enabled.
            if (!verbose && (attemptCount == kMaxMessageCount)) {
                String loggingStoppedMessage;
                if ( ! firstConnectionAttempt) {
                    loggingStoppedMessage = "Agent_JIP_Protocol_Reconnect_Logging_Stopped_Message";
                } else {
                    loggingStoppedMessage = "Agent_JIP_Protocol_Connect_Logging_Stopped_Message";
                }
                getFeedbackChannel().info(sModule, getStringLocalizer().IStringLocalizer_getLocalizedString(loggingStoppedMessage));
            }

            getFeedbackChannel().debug(t);

            getFailoverPolicy().notifyOfConnectionFailure();
        }

        return attemptSucceeded;
    }

    /**
     * Connects to the next failover server and applies the server list it returns.
     * @param firstConnectionAttempt whether this is the first connection since startup
     * @return true if the agent stays connected
     */
    private boolean attemptAdvancedConnection(boolean firstConnectionAttempt) {
        // A null locator means the policy has run through its server list.
        ServerInstanceLocator serverLocator = fFailoverPolicy.getNextFailoverServer();
        int cycleCount = fFailoverPolicy.getCycleCount();
        int attemptCount = fFailoverPolicy.getAttemptCount();
        boolean verbose = getFeedbackChannel().isVerboseEnabled(sModule);

        // When the list is exhausted, the code pauses (only if failback is off), waits the
        // failback interval when failback is on and the cycle count is 1, and resets the counters.
        // It then prefers the last available server, which is kept only after a
        // disallowed-but-stay-connected session, and otherwise restarts at the front of the list.
        if (serverLocator == null) {
            try
            {
                if (!fFailoverPolicy.failbackEnabled())
                {
                    pauseBetweenAttempts();
                }
            } catch (InterruptedException e) {
                getFeedbackChannel().trace(sModule,
                    "ConnectionThread interrupted while pausing between connection attempts");
            }
            if ((cycleCount == 1) && fFailoverPolicy.failbackEnabled()) {
                if (verbose || (attemptCount <= kMaxMessageCount)) {
                    getFeedbackChannel()
                        .info(sModule,
                                getStringLocalizer()
                                .IStringLocalizer_getFormattedLocalizedString(
                                "Agent_Enterprise_Manager_Failback_Attempt_Begin_Message",
                                Integer.toString(getFailoverPolicy().getFailbackRetryIntervalInSeconds())));
                }
                try {
                    // The interval is converted from seconds to milliseconds, so 30 becomes a
                    // 30000 ms sleep. An interrupt only cuts the wait short.
                    Thread.sleep(getFailoverPolicy().getFailbackRetryIntervalInSeconds() * 1000);
                }
                catch (InterruptedException e)
                {
                }
            }
            fFailoverPolicy.resetFailoverCounters();
            //try last available server before starting at front of list
            serverLocator = fFailoverPolicy.getLastAvailableServer();
            if (serverLocator == null) {
                // Zeroing the local cycle count skips the failback wait below for this restarted
                // attempt. It is also the value written back to the policy if the attempt fails.
                cycleCount = 0;
                serverLocator = fFailoverPolicy.getNextFailoverServer();

            }
        }
        if (verbose || (attemptCount <= kMaxMessageCount)) {
            getFeedbackChannel().verbose(
                sModule,
                getStringLocalizer().IStringLocalizer_getFormattedLocalizedString("Agent_Enterprise_Manager_Connection_Attempt_Message", serverLocator.toString(), Integer.toString(attemptCount)));
        }
        try {
            if ((cycleCount == 1) && fFailoverPolicy.failbackEnabled()) {
                getFeedbackChannel().info(
                    sModule,
                    getStringLocalizer().IStringLocalizer_getFormattedLocalizedString(
                            "Agent_Enterprise_Manager_Failback_Attempt_Begin_Message",
                            Integer.toString(getFailoverPolicy().getFailbackRetryIntervalInSeconds())));
                Thread.sleep(getFailoverPolicy().getFailbackRetryIntervalInSeconds() * 1000);
            }

            // Downloads the server list and send/stay flags from the chosen server, which also
            // tells it whether hardcoded fallback servers exist.
            AdvancedReconnectInfo infoList =
                getServerConnectionManager().connectInternalAdvanced(serverLocator, fFailoverPolicy.hasHardcodedFallbackServers());

            getFeedbackChannel().info(sModule, "New list " + infoList + " downloaded from " + serverLocator);
            // A successful download resets the attempt count, so message throttling starts over.
            fFailoverPolicy.setAttemptCount(1);
            if (fFailoverPolicy.setAdditionalFailoverServers(serverLocator, infoList)) {
                getFeedbackChannel().info("New list accepted");
                // An accepted, non-empty list clears the local cycle count, so the cycle-1 branch
                // below no longer keeps a disallowed connection.
                if (infoList.getNumConnections() > 0) {
                    cycleCount = 0;
                }
            }

            boolean sendData = infoList.getAllowSend();

            // The server is remembered only for a disallowed session that may stay, so the next
            // list exhaustion retries it first. Every other outcome clears it.
            if ((!sendData) && infoList.getStayConnected()) {
                fFailoverPolicy.setLastAvailableServer(serverLocator);
            } else {
                fFailoverPolicy.setLastAvailableServer(null);
            }
            // Stay connected in disallowed mode unless 10.7 compatibility mode is enabled
            if ((!sendData) && infoList.getStayConnected() && !is10dot7CompatibilityModeEnabled()) {
                fFailoverPolicy.setCycleCount(1);
                getFeedbackChannel().info(sModule, "Connected to " + serverLocator + " in disallowed mode.");

                return true;
            } else if (sendData || ((cycleCount == 1) && !fFailoverPolicy.failbackEnabled())) {

                scheduleFailbackAttempts();
                if (sendData) {
                    getFeedbackChannel().info(sModule, "Connected to " + serverLocator + " in allowed mode.");
                    return true;
                }

                fFailoverPolicy.setCycleCount(1);
                getFeedbackChannel().info(sModule, "Connected to " + serverLocator + " in disallowed mode.");
                return true;
            } else {
                getServerConnectionManager().serverWentAway();
                setLostConnection(false);
                return false;
            }

        } catch (Throwable t) {
            if (verbose || (attemptCount <= kMaxMessageCount)) {
                String protocolFailedMessage;

                if (!firstConnectionAttempt) {
                    protocolFailedMessage = "Agent_JIP_Protocol_Reconnect_Failed_Message";
                } else {
                    protocolFailedMessage = "Agent_JIP_Protocol_Connect_Failed_Message";
                }

                // Builds the detail as the exception class name, followed by ':' and the message
                // when one exists.
                String errorMsg = t.getMessage();
                String error = t.getClass().getName();
                if (null != errorMsg) {
                    error = error + ":" + errorMsg;
                }

                getFeedbackChannel().warn(
                    sModule,
                    getStringLocalizer().IStringLocalizer_getFormattedLocalizedString(protocolFailedMessage, serverLocator.toString(), error));

            }

            if (!verbose && (attemptCount == kMaxMessageCount)) {
                // The "logging stopped" message waits until the limit has been hit once per server
                // in the policy.
                if (fServerCount == fFailoverPolicy.getServerCount()) {
                    String loggingStoppedMessage;

                    if (!firstConnectionAttempt) {
                        loggingStoppedMessage = "Agent_JIP_Protocol_Reconnect_Logging_Stopped_Message";
                    } else {
                        loggingStoppedMessage = "Agent_JIP_Protocol_Connect_Logging_Stopped_Message";
                    }

                    getFeedbackChannel().info(
                        sModule,
                        getStringLocalizer().IStringLocalizer_getLocalizedString(loggingStoppedMessage));

                    fServerCount = 1;
                } else {
                    fServerCount++;
                }
            }

            getFeedbackChannel().debug(sModule, "Connection Exception: ", t);

            fFailoverPolicy.notifyOfConnectionFailure();
            // Writes back the local cycle count, which may have been zeroed above during a list
            // restart.
            fFailoverPolicy.setCycleCount(cycleCount);

            // Releases any partial session so the next attempt starts from a clean manager state.
            getServerConnectionManager().serverWentAway();
        }
        return false;
    }


    private void scheduleFailbackAttempts() throws AgentNotAvailableException
    {
        // Records the success first, then registers a failback task if failback is enabled and
        // none is scheduled yet.
        fFailoverPolicy.notifyOfSuccessfulConnection();

        if (fFailoverPolicy.failbackEnabled() && (!isFailbackScheduled()))  {
            fFailoverPolicy.getFailbackServer();
            getFeedbackChannel().info(
                    sModule,
                    getStringLocalizer().IStringLocalizer_getFormattedLocalizedString("Agent_Enterprise_Manager_Failback_Attempt_Begin_Message", Integer.toString(getFailoverPolicy().getFailbackRetryIntervalInSeconds())));

            IntervalHeartbeat heartbeat = AgentShim.getAgent().IAgent_getConfigHeartbeat();
            FailbackTask task = new FailbackTask(fFailoverPolicy, this, getServerConnectionManager(), heartbeat );
            task.scheduleFailbackAttempts();
        }
    }

    /**
     * Loops until attemptAdvancedConnection returns true. Each round pauses only when failback is
     * disabled, because with failback on the waits come from the failback interval instead.
     */
    private void connect(boolean firstConnection) {
        boolean connected = false;
        while (!connected) {
            try {

                // Saved so that a cycle count of 1 set during the attempt can be restored after
                // observers are told.
                int previousCycleCount = getFailoverPolicy().getCycleCount();

                try
                {
                    if (!fFailoverPolicy.failbackEnabled())
                    {
                        pauseBetweenAttempts();
                    }
                }
                catch (InterruptedException ie)
                {
                    getFeedbackChannel().trace(sModule,
                            "ConnectionThread interrupted while pausing between connection attempts");
                }

                connected = attemptAdvancedConnection(firstConnection);

                // A cycle count of 1 is reported to the observers,
                // then the previous cycle count is restored.
                int currentCycleCount = getFailoverPolicy().getCycleCount();
                if (currentCycleCount == 1)
                {
                    getServerConnectionManager().tellObserversAboutFailedConnectionCycle(currentCycleCount);

                    getFailoverPolicy().setCycleCount(previousCycleCount);
                }

            } catch (Throwable t) {
                // Anything thrown here is logged at debug level and the loop tries again, so
                // connect returns only once connected.
                getFeedbackChannel().debug(sModule, "ConnectionThread caught throwable while attempting a server connection");
            }
        }
    }


    /**
     * Harvests repeatedly until harvest returns false or the lost-connection flag is raised,
     * either before a harvest or right after one. Any Throwable, including an interrupted sleep,
     * ends the session, and run then reconnects.
     */
    private void sendData() {
        try {
            boolean keepSending = true;

            while (keepSending && !lostConnection()) {
                long startTime = MasterClock.currentTimeMillis();

                keepSending = getServerConnectionManager().harvest();
                
                if (lostConnection())
                {
                    // if the call to harvest discovered the connection was lost, we are done
                    break;
                }

                // Sleeps for the rest of the harvest interval, clamped to between 1 ms and the
                // full interval. With a 15000 ms interval, a 2000 ms harvest sleeps 13000 ms and a
                // 16000 ms harvest sleeps 1 ms. A negative elapsed time, as from a clock moving
                // back, is capped at 15000 ms.
                long sleepTime = getServerConnectionManager().getAgentHarvestTimeMillis() - (MasterClock.currentTimeMillis() - startTime);
                if (sleepTime < 1) {
                    sleepTime = 1;
                } else if (sleepTime > getServerConnectionManager().getAgentHarvestTimeMillis()){
                    sleepTime = getServerConnectionManager().getAgentHarvestTimeMillis();
                }

                Thread.sleep(sleepTime);
            }
        } catch (Throwable t) {
            // This IS normally a safety net, so it is okay to catch
            // Throwable or Exception here
            getFeedbackChannel().debug(sModule, "ConnectionThread caught throwable while sending data", t);
        }
    }


    private synchronized boolean isFailbackScheduled() {
        return fIsFailbackScheduled;
    }

    private synchronized boolean lostConnection() {
        return fLostConnection;
    }

    private IsengardServerConnectionManager getServerConnectionManager() {
        return fServerConnectionManager;
    }

    private IServerFailoverPolicy getFailoverPolicy() {
        return fFailoverPolicy;
    }

    private IModuleFeedbackChannel getFeedbackChannel() {
        return fFeedback;
    }

    private IStringLocalizer getStringLocalizer() {
        return fLocalizer;
    }

    /**
     * Checks the agent compatibility version property.
     *
     * @return true if the configured compatibility version starts with 10.7
     * */
    public boolean is10dot7CompatibilityModeEnabled() {
        // Returns false whenever no configuration manager was given, whatever the static value is.
        // Otherwise the value must start with "10.7": "10.7.2" enables the mode and "11.0" does
        // not.
        if (this.fConfigurationManager != null) {
            return (agentCompatibilityVersion != null)
                    && (agentCompatibilityVersion.startsWith("10.7"));
        }

        return false;
    }
}
