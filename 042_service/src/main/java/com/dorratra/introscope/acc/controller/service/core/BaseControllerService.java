/*
 * Keeps one external controller process running beside the agent by registering a periodic watcher
 * on the agent's common heartbeat. Each watcher run checks the shared static process handle and
 * the controller port, and if neither shows a controller it takes a cross-process file lock and
 * launches the process toward the endpoint a subclass supplies. A successful launch keeps the lock
 * held and schedules a confirmation task after the estimated start time; that task releases the
 * lock and works out whether this agent's process or a peer's is serving the port. start must set
 * the agent before registerWatcher runs, and stopControllerBusiness tears down watcher, process
 * and shutdown hook in that order.
 */
package com.dorratra.introscope.acc.controller.service.core;

import com.dorratra.introscope.acc.controller.service.exceptions.ProcessAlreadyRunningException;
import com.dorratra.introscope.acc.controller.service.utils.Pinger;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.intelligent.Logger;
import com.dorratra.introscope.agent.util.AgentProcessId;
import com.dorratra.util.heartbeat.IRegisteredBehavior;
import com.dorratra.util.heartbeat.ITimestampedRunnable;

public abstract class BaseControllerService {

    protected static final Logger.ILoggingHandler LOGGER = AccCtrlServiceConfiguration.getLogger();

    /**
     * Name of the heartbeat task that watches the controller process
     */
    private static final String WATCHER_NAME = "AccControllerWatcher";
    private static final ControllerProcessFactory FACTORY = new ControllerProcessFactory();
    /**
     * Static, so every service instance in this JVM shares one process handle, chosen once by Java
     * version when the class loads.
     */
    private static final ControllerProcess CONTROLLER_PROCESS = FACTORY.getProcess();

    /**
     * Set by start; registerWatcher and the confirmation task reach the heartbeat through it, and
     * stop does nothing while it is still null.
     */
    protected volatile IAgent agent;
    /**
     * Non-null exactly while a watcher is registered, which lets registerWatcher skip a second
     * registration and deregisterWatcher close the right one.
     */
    private IRegisteredBehavior watcher;

    /**
     * Written from the heartbeat thread after a launch and read when stopping; at most one hook is
     * registered while this field is set.
     */
    private volatile Thread shutdownHook;
    private final LaunchLock launchLock;

    protected BaseControllerService() {
        launchLock = AccCtrlServiceConfiguration.getLaunchLock();
    }

    // IAgentService extensions

    @SuppressWarnings("UnusedDeclaration")
    public int IAgentService_getServiceVersion() {
        return 2;
    }

    @SuppressWarnings("UnusedDeclaration")
    public void start(final IAgent agent) {
        // The base only records the agent; subclasses register the watcher after calling this.
        this.agent = agent;
    }

    @SuppressWarnings("UnusedDeclaration")
    public void stop(final IAgent agent) throws Exception {
        // Stops nothing unless start ran first and configuration asks for the process to be
        // stopped with the agent.
        if (this.agent != null && AccCtrlServiceConfiguration.shouldStopControllerProcess()) {
            stopControllerBusiness();
        }
    }

    @SuppressWarnings("UnusedDeclaration")
    public void restart(final IAgent agent) {
        LOGGER.logTraceMessage("Restarting ACC Controller service");

        try {
            // Stop runs first because it nulls the watcher, so a subclass start that calls
            // registerWatcher can add a fresh one; an exception from either step is only logged.
            stop(agent);

            start(agent);
        } catch (Exception e) {
            LOGGER.logException(e.getMessage(), e);
        }
    }

    // end IAgentService extensions

    protected void registerWatcher() {
        // No watcher is added when configuration disables launching, and none is added twice.
        if (watcher == null
                && AccCtrlServiceConfiguration.shouldStartControllerProcess()) {
            LOGGER.logDebugMessage("Registering controller watch behavior");
            long interval = AccCtrlServiceConfiguration.getWatcherInterval();
            // The returned handle is kept so deregisterWatcher can close this behavior later.
            watcher = agent.IAgent_getCommonHeartbeat().addBehavior(
                    createWatcherTask(),
                    WATCHER_NAME,
                    true,
                    interval,
                    true);
        }
    }

    private ProcessLaunchStatus startControllerProcess() {
        try {
            // False both when another process holds the file lock and when this JVM already holds
            // it, so a launch still awaiting confirmation blocks a second launch.
            boolean success = launchLock.tryLock();

            if (!success) {
                LOGGER.logDebugMessage(formatWatcherMessage("Could not get lock for launching ACC Controller Process. " +
                        "Agent will try again in " + AccCtrlServiceConfiguration.getWatcherInterval() + " ms if required."));
                return ProcessLaunchStatus.NOT_LAUNCHED;
            }

            // The lock stays held after a launch; the confirmation task releases it once the
            // start-up wait has passed.
            CONTROLLER_PROCESS.start(getServerEndPoint());
            return ProcessLaunchStatus.LAUNCHED;
        } catch (ProcessAlreadyRunningException e) {
            LOGGER.logDebugMessage(formatWatcherMessage("Previously started Controller Process is already running."));
            return ProcessLaunchStatus.NOT_LAUNCHED;
        } catch (Throwable e) {
            LOGGER.logError("Got exception while starting ACC Controller Process: " + e.getMessage());
            LOGGER.logDebugMessage(formatWatcherMessage("Exception:"), e);
            return ProcessLaunchStatus.FAILED;
        }
    }

    private boolean stopControllerProcess() {
        // When the handle reports nothing running, stop is not called and false is returned, so
        // stopController logs the trace message in that case too.
        return CONTROLLER_PROCESS.isRunning() ? CONTROLLER_PROCESS.stop() : false;
    }

    private void stopController() {
        if (stopControllerProcess()) {
            LOGGER.logInfoMessage("Successfully stopped ACC Controller Process");
        } else {
            LOGGER.logTraceMessage("Could not stop ACC Controller Process");
        }
    }

    protected void stopControllerBusiness() {
        // The watcher is closed first so later watcher runs do not relaunch the process being
        // stopped; the hook goes last because the process it would stop is already gone.
        deregisterWatcher();
        stopController();
        removeShutdownHook();
    }

    private void deregisterWatcher() {
        if (watcher != null) {
            LOGGER.logDebugMessage("Closing watcher: " + WATCHER_NAME);
            watcher.close();
            watcher = null;
        }
    }

    private void removeShutdownHook() {
        if (shutdownHook != null) {
            try {
                /*shutdown hook not required because process has already been stopped*/
                boolean result = Runtime.getRuntime().removeShutdownHook(shutdownHook);
                LOGGER.logDebugMessage("removed shutdown hook: " + result);
            } catch (Exception e) {
                // Runtime throws IllegalStateException if the JVM is already shutting down; that
                // and any other exception are only logged.
                LOGGER.logDebugMessage("Got exception while removing shutdown hook: " + e.getMessage(), e);
            }
        }
    }

    private Thread createShutdownHookInstance() {
        // The hook calls stopController, which stops the process only if the shared handle still
        // reports it running.
        Thread hook = new Thread(new Runnable() {
            @Override
            public void run() {
                LOGGER.logInfoMessage("Executing ACC Controller Process shutdown hook");
                stopController();
            }
        }, "acc-ctrl-process-shutdown");
        hook.setDaemon(true);
        return hook;
    }

    /**
     * Outcome of one launch attempt; each value selects a branch in WatcherTask.
     */
    private enum ProcessLaunchStatus {
        LAUNCHED, FAILED, NOT_LAUNCHED;
    }

    /**
     * RUNNING_SELF_INSTANCE means the controller answering the port belongs to this agent,
     * RUNNING_PEER_INSTANCE to another agent, STARTING_UP means our process is alive but the port
     * does not answer yet.
     */
    private enum ControllerStatus {
        RUNNING_SELF_INSTANCE, RUNNING_PEER_INSTANCE, STARTING_UP, NOT_RUNNING;
    }

    //Must be implemented in subclass
    protected abstract ServerEndPoint getServerEndPoint();

    /**
     * The ephemeral variant deregisters the watcher once a launch is confirmed or found dead; the
     * plain one keeps watching.
     */
    private ITimestampedRunnable createWatcherTask() {
        return AccCtrlServiceConfiguration.shouldStopWatcherAfterControllerLaunch() ? new EphemeralWatcherTask() :
                new WatcherTask();
    }

    /**
     * Runs on every heartbeat interval; it launches only when both the process handle and the port
     * show no controller, otherwise it just logs who owns the running one.
     */
    private class WatcherTask implements ITimestampedRunnable {

        public void ITimestampedRunnable_execute(final long timestamp) {
            boolean startNewProcess = shouldStartControllerProcess();

            if (startNewProcess) {
                LOGGER.logTraceMessage(formatWatcherMessage("ACC Controller Process not running. Starting a new one."));

                // A switch over all three launch outcomes; FAILED stops watching entirely while
                // NOT_LAUNCHED leaves the watcher to retry next interval.
                switch (startControllerProcess()) {
                    case LAUNCHED:
                        LOGGER.logDebugMessage(formatWatcherMessage("Successfully launched ACC Controller Process"));
                        // Scheduled before the hook is added so the lock will be released even
                        // though this branch keeps it held now.
                        submitStartConfirmationTask();

                        // The hook is added only when the process should die with the agent, and
                        // only once.
                        if (AccCtrlServiceConfiguration.shouldStopControllerProcess() && shutdownHook == null) {
                            shutdownHook = createShutdownHookInstance();
                            Runtime.getRuntime().addShutdownHook(shutdownHook);
                        }

                        break;

                    case FAILED:
                        LOGGER.logError(formatWatcherMessage("Failed to launch ACC Controller Process"));
                        releaseLock();
                        deregisterWatcher();
                        break;

                    case NOT_LAUNCHED:
                        // Has no effect when tryLock returned false, since release acts only on a
                        // held lock.
                        releaseLock();
                        LOGGER.logDebugMessage(formatWatcherMessage("Skipped launching new ACC Controller Process."));
                        break;
                }
            } else {
                logControllerStatus();
            }
        }

        /*check port and agent process (peer) to compute status */
        private ControllerStatus getControllerStatus() {
            // A fresh pinger per call, aimed at the configured controller port.
            Pinger pinger = new Pinger(AccCtrlServiceConfiguration.getControllerPort());

            boolean up = pinger.ping();

            if (up) {
                /*determine whether this was started by the agent*/
                String gotPid = pinger.queryAgentPid();

                // If the controller cannot report an owning pid, ownership is judged by our own
                // handle: port up and handle running gives RUNNING_SELF_INSTANCE, port up and
                // handle idle gives RUNNING_PEER_INSTANCE.
                if (gotPid == null || gotPid.equals("unknown")) {
                    return BaseControllerService.CONTROLLER_PROCESS.isRunning() ?
                            ControllerStatus.RUNNING_SELF_INSTANCE : ControllerStatus.RUNNING_PEER_INSTANCE;
                } else {
                    return gotPid.equals(AgentProcessId.get()) ?
                            ControllerStatus.RUNNING_SELF_INSTANCE : ControllerStatus.RUNNING_PEER_INSTANCE;
                }
            } else {
                // Port silent but our process alive means it is still booting; both silent means
                // it died or never started.
                return BaseControllerService.CONTROLLER_PROCESS.isRunning() ? ControllerStatus.STARTING_UP
                        : ControllerStatus.NOT_RUNNING;
            }
        }

        private boolean shouldStartControllerProcess() {
            // The handle is checked first so a running process of our own is never relaunched; the
            // port ping then catches a controller started by a peer agent.
            return !BaseControllerService.CONTROLLER_PROCESS.isRunning()
                    && !(new Pinger(AccCtrlServiceConfiguration.getControllerPort())).ping();
        }

        /**
         * Each call registers a new one-shot confirmation behavior after the estimated start time,
         * so a controller still starting up is rechecked after another full wait.
         */
        private void submitStartConfirmationTask() {
            long confirmationWait = AccCtrlServiceConfiguration.getEstimatedTimeToStartController();

            agent.IAgent_getCommonHeartbeat().addBehavior(new ITimestampedRunnable() {

                public void ITimestampedRunnable_execute(long nowInMillis) {
                    // Released first on every outcome; repeated releases on STARTING_UP rechecks
                    // have no effect because the lock is already free.
                    releaseLock();

                    ControllerStatus status = getControllerStatus();

                    switch (status) {
                        case RUNNING_SELF_INSTANCE:
                            LOGGER.logInfoMessage(formatWatcherMessage("ACC Controller Process launched by agent is up and running"));
                            onSuccess();
                            break;

                        case RUNNING_PEER_INSTANCE:
                            LOGGER.logInfoMessage(formatWatcherMessage("ACC Controller Process is up and running"));
                            break;

                        case NOT_RUNNING:
                            LOGGER.logError(formatWatcherMessage("ACC Controller Process launched by agent is not available"));
                            onFailure();
                            break;

                        case STARTING_UP:
                            LOGGER.logDebugMessage(formatWatcherMessage("ACC Controller Process launched by agent is still starting up"));
                            // Reschedules itself rather than failing, so a slow start keeps being
                            // polled until it answers or dies.
                            submitStartConfirmationTask();
                            break;
                    }
                }
            }, "ControllerStartConfirmationTask", true, confirmationWait, false, 1);
        }

        /**
         * Queries the port only when trace logging is on, so routine watcher runs with a live
         * controller cost no extra connection.
         */
        private void logControllerStatus() {
            if (LOGGER.isTraceEnabled()) {
                int controllerPort = AccCtrlServiceConfiguration.getControllerPort();
                Pinger pinger = new Pinger(controllerPort);
                String gotPid = pinger.queryAgentPid();

                if (AgentProcessId.get().equals(gotPid)) {
                    LOGGER.logTraceMessage(formatWatcherMessage("ACC Controller process started by this agent instance is already running."));
                } else {
                    LOGGER.logTraceMessage(formatWatcherMessage("ACC Controller process started by different agent instance (pid " + gotPid + ") is already running."));
                }
            }
        }

        void onSuccess() {
            /*no operation for infinite length watcher*/
        }

        void onFailure() {
            /*for now, infinite length watcher does not need to act on failure to launch controller*/
        }
    }

    /**
     * Calls the base hooks first, then removes the watcher, so after one confirmed launch or
     * confirmed failure no further launches are attempted.
     */
    private class EphemeralWatcherTask extends WatcherTask {

        @Override
        void onSuccess() {
            super.onSuccess();
            deregisterWatcher();
        }

        @Override
        void onFailure() {
            super.onFailure();
            deregisterWatcher();
        }
    }

    /**
     * For "Skipped" this yields "AccControllerWatcher - Skipped".
     */
    protected static String formatWatcherMessage(String message) {
        return String.format("%s - %s", WATCHER_NAME, message);
    }

    /**
     * Shared by the watcher branches and the confirmation task.
     */
    private void releaseLock() {
        launchLock.release();
    }
}
