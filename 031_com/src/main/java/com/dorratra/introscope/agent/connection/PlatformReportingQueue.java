/*
 * Buffers agent commands (metric timeslices and transaction traces) between producers calling add
 * and a sending thread calling handleNextAgentCommand. The buffer is bounded three ways: by
 * element count, by the age of its head element, and by an estimated number of metric values.
 * Three hot configuration properties set these limits. Connection notifications and the
 * buffering-while-offline flag decide whether commands are accepted and whether the queue is
 * emptied. After an overflow or a restart, every command is dropped until one that is a first
 * timeslice arrives, so a refilled buffer starts from an initial timeslice. Running counters of
 * metric values, bytes and traces rise on enqueue and fall on dequeue, under the queue's monitor.
 */
package com.dorratra.introscope.agent.connection;

import com.dorratra.util.adt.BlockingQueue;
import com.dorratra.util.clock.MasterClock;
import com.dorratra.util.feedback.DelegatingFeedbackChannel;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.properties.hot.ConfigurationManager;
import com.dorratra.util.properties.hot.PositiveIntegerConfigurationProperty;
import com.dorratra.util.text.IStringLocalizer;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

class PlatformReportingQueue implements IServerConnectionNotification {
    private static Module sModule = new Module("PlatformReportingQueue");

    private static final String kTimeName = "introscope.agent.reportingqueue.size.minutes";
    private static final String kSizeName = "introscope.agent.reportingqueue.size";
    private static final String kMaxMemName = "introscope.agent.reportingqueue.memory.max";

    private static final int kTimeDefault = 3;
    private static final int kSizeDefault = 10000;
    private static final int kMaxMemDefault = 1024;

    private final BlockingQueue fQueue;
    /**
     * The constructor sets this to true, and every overflow sets it again; while it is true, add
     * drops every command that is not a first timeslice.
     */
    private final AtomicBoolean fIsWaitingForInitialTimeSlice = new AtomicBoolean(false);
    /**
     * Starts false, so add drops everything until connectionUp enables enqueuing.
     */
    private final AtomicBoolean fEnqueuingCommands = new AtomicBoolean(false);

    private final IModuleFeedbackChannel fFeedback;

    /**
     * Maximum element count, copied into fQueue by the size property so that enqueue fails once it
     * is reached.
     */
    private int fSizeLimit;

    /**
     * Maximum age of the head element, in minutes; zero disables offline buffering.
     */
    private int fTimeLimit;

    // The byte size is only tracked while debug logging is enabled.
    private final AtomicLong fSizeInBytes = new AtomicLong(0);
    // max metric limit is based on an estimate (rough)
    private int fMaxMetricLimit;
    /**
     * Sum of getSizeInMetrics over queued timeslices, compared against fMaxMetricLimit in add and
     * zeroed by clear.
     */
    private final AtomicLong fSizeInMetricValues = new AtomicLong(0);

    /**
     * Sum of getSize over queued transaction commands.
     */
    private final AtomicLong fSizeInTraces = new AtomicLong(0);

    /**
     * Starts true; it is switched off by a zero time limit or setSendHistoricalData(false), and
     * connectionUp switches it back on.
     */
    private final AtomicBoolean fIsBufferingWhileOffline = new AtomicBoolean(true);

    /**
     * Mirrors the last connection notification; handleQueueFull uses it to decide whether to stop
     * accepting commands.
     */
    private final AtomicBoolean connectionUp = new AtomicBoolean(false);

    public PlatformReportingQueue(ConfigurationManager manager, IStringLocalizer localizer, IModuleFeedbackChannel feedback) {
        fFeedback = new DelegatingFeedbackChannel(feedback, sModule);

        fQueue = new BlockingQueue(sModule.getName(), fFeedback);

        PositiveIntegerConfigurationProperty timeProperty = new PositiveIntegerConfigurationProperty(kTimeName, kTimeDefault,
                fFeedback, sModule, localizer) {
            @Override
            public void set(Object value) {
                fTimeLimit = ((Integer) value).intValue();
                if (fTimeLimit == 0) {
                    PlatformServerConnectionManager.turnOffSendHistoricalData();
                    turnOffBufferingWhileOffline();
                    fFeedback.info(sModule, "Reporting Queue time limit set 0. There will be no metric buffering when EM connection is down.");
                }
            }
        };
        manager.add(timeProperty, true);

        PositiveIntegerConfigurationProperty sizeProperty = new PositiveIntegerConfigurationProperty(kSizeName, kSizeDefault,
                fFeedback, sModule, localizer) {
            @Override
            public void set(Object value) {
                fSizeLimit = ((Integer) value).intValue();
                // Both copies must change together: the queue enforces the limit, and the field is
                // only used in the overflow message.
                fQueue.setLimit(fSizeLimit);
            }

        };
        manager.add(sizeProperty, true);

        PositiveIntegerConfigurationProperty maxMemProperty = new PositiveIntegerConfigurationProperty(kMaxMemName, kMaxMemDefault,
                fFeedback, sModule, localizer) {
            @Override
            public void set(Object value) {
                // the setting is in kilobytes; convert to bytes and divide
                // by a conservative estimate of 70 bytes per metric value
                fMaxMetricLimit = ((Integer) value).intValue() * 1024 / 70;
            }
        };
        manager.add(maxMemProperty, true);

        // The first command ever accepted must therefore be an initial timeslice.
        setEnqueuingStartingWithInitialTimeslice();
        fQueue.setLimit(fSizeLimit);
        fQueue.setDebuggingFeature("com.dorratra.util.adt.LimitingQueue.log.drops", null, 1);
    }

    /**
     * Returns false only when the head is a timeslice or transaction command with a positive
     * timestamp older than fTimeLimit minutes. An empty queue or a head of another type counts as
     * within the limit.
     */
    private boolean checkQueueTimeLimit() {
        // The age of the queue is judged by the timestamp of its head element.
        long oldestElementTime = 0;
        IAgentCommand head = (IAgentCommand) fQueue.peek();
        if (head instanceof PlatformTimesliceAgentCommand) {
            oldestElementTime = ((PlatformTimesliceAgentCommand) head).getTimestamp();
        } else if (head instanceof TransactionAgentCommand) {
            oldestElementTime = ((TransactionAgentCommand) head).getTimestamp();
        } else {
            // A head element without a timestamp stays queued for the sending thread
            return true;
        }
        // A zero or negative timestamp skips the age check entirely.
        if (oldestElementTime > 0) {
            long now = System.currentTimeMillis();
            long age = now - oldestElementTime;
            // For example, the default of 3 gives 180000 ms, so a head stamped 200000 ms ago fails
            // the check.
            long limitInMillis = fTimeLimit *60000;
            if (fFeedback.isDebugEnabled(sModule)) {
                fFeedback.debug(sModule, "Queue age is " + age);
            }
            if (age > limitInMillis) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns true if the command was enqueued, and false otherwise.
     */
    public boolean add(IAgentCommand command) {
        // Dropped commands never touch the queue or the counters.
        if (shouldDropData(command)) {
            return false;
        }
        // Holds the same monitor as getNextAgentCommand so that the queue and its counters change
        // together.
        synchronized (fQueue) {
            boolean result = fQueue.enqueue(command);
            if (!result) {
                // A rejected enqueue counts as hitting the size limit: the whole queue is cleared,
                // the waiting state is restored, and false is returned.
                handleQueueFull("Reporting Queue has reached size limit " + fSizeLimit);
            } else {
                // The age check runs after the new command is queued, so on failure the clear also
                // discards that command.
                if (!checkQueueTimeLimit()) {
                    handleQueueFull("Reporting Queue has reached time limit " + fTimeLimit);
                }

                String commandType = "";
                if (command instanceof PlatformTimesliceAgentCommand) {
                    commandType = "M";
                    PlatformTimesliceAgentCommand c = (PlatformTimesliceAgentCommand) command;
                    // The running total already includes this command when it is compared against
                    // the limit.
                    long metrics = fSizeInMetricValues.addAndGet(c.getSizeInMetrics());
                    // make sure we have at least 4 elements before
                    // checking for a need to clear out if memory is high.
                    if (fMaxMetricLimit > 0 && fQueue.size() > 4) {
                        // Example: with the limit at 14979 and more than four elements queued, a
                        // total that reaches 15000 clears the queue and makes add return false.
                        if (metrics > fMaxMetricLimit) {
                            handleQueueFull("Reporting Queue has reached max metric limit " + fMaxMetricLimit);
                            result = false;
                        }
                    }

                    if (fFeedback.isDebugEnabled(sModule)) {
                        fSizeInBytes.addAndGet(c.getSizeInBytes());
                    }
                } else if (command instanceof TransactionAgentCommand) {
                    commandType = "T";
                    TransactionAgentCommand c = (TransactionAgentCommand) command;
                    // Trace counts are tracked whatever the debug setting.
                    fSizeInTraces.addAndGet(c.getSize());
                }
                if (fFeedback.isDebugEnabled(sModule)) {
                    fFeedback.debug(sModule, commandType + " -> Reporting Queue length is " + fQueue.size() + ", and size is " + fSizeInMetricValues
                            + " metrics or " + fSizeInBytes + " bytes and " + fSizeInTraces + " traces.");
                }
            }
            return result;
        }
    }

    /**
     * Logs the reason and empties the queue. Accepting then restarts from the next initial
     * timeslice. If the connection is down, enqueuing stops altogether until connectionUp.
     */
    private void handleQueueFull(String msg) {
        fFeedback.info(sModule, msg);
        if (!connectionUp.get()) {
            setEnqueuingCommands(false);
        }
        clear();
        setEnqueuingStartingWithInitialTimeslice();
    }

    /**
     * Removes one command under the queue monitor and subtracts its sizes from the counters.
     * Returns null when the dequeue throws, which includes the case where nothing arrives within
     * the value passed to it.
     */
    private IAgentCommand getNextAgentCommand() throws Exception {
        // NB: enqueue, dequeue , and add are synchronized.
        synchronized (fQueue) {
            IAgentCommand command;
            try {
                command = (IAgentCommand) fQueue.interruptableDequeue(1000);
            } catch (Exception e) {
                // When the queue is empty, the metric and byte counters are reset to zero; the
                // trace counter is not.
                if (fQueue.size() == 0) {
                    fSizeInBytes.set(0);
                    fSizeInMetricValues.set(0);
                }
                return null;
            }

            String commandType = "";
            if (command instanceof PlatformTimesliceAgentCommand) {
                commandType = "M";
                PlatformTimesliceAgentCommand c = (PlatformTimesliceAgentCommand) command;
                // Mirrors the addition in add, so the counter falls by exactly what this command
                // contributed.
                fSizeInMetricValues.addAndGet(-c.getSizeInMetrics());

                if (fFeedback.isDebugEnabled(sModule)) {
                    fSizeInBytes.addAndGet(-c.getSizeInBytes());
                    long timeStamp = c.getTimestamp();

                    if (timeStamp > 0) {
                        fFeedback.debug(sModule, "Time lag is " + (MasterClock.currentTimeMillis() - timeStamp));
                    }
                }
            } else if (command instanceof TransactionAgentCommand) {
                commandType = "T";
                TransactionAgentCommand c = (TransactionAgentCommand) command;
                fSizeInTraces.addAndGet(-c.getSize());
            }
            if (fFeedback.isDebugEnabled(sModule)) {
                fFeedback.debug(sModule, commandType + " <- Reporting Queue length is " + fQueue.size() + ", and size is " + fSizeInMetricValues
                        + " metrics or " + fSizeInBytes + " bytes and " + fSizeInTraces + " traces.");
            }
            // The command leaves the queue here, even if handling it later fails.
            return command;
        }
    }

    /**
     * Takes the next command from the queue and handles it. Returns false if no command was available.
     */
    public boolean handleNextAgentCommand() throws Exception {
        // The command runs on the caller's thread after the queue monitor is released, so
        // producers can keep adding meanwhile; exceptions from handleAgentCommand reach the
        // caller.
        IAgentCommand command = getNextAgentCommand();
        if (command != null) {
            command.handleAgentCommand();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Zeroes the metric-value and byte counters along with the elements, but not the trace
     * counter.
     */
    public void clear() {
        fQueue.removeAllElements();
        fSizeInBytes.set(0);
        fSizeInMetricValues.set(0);
    }


    @Override
    public void connectionUp() {
        // clear & restart queue only if we are not in buffering mode.
        if (!fIsBufferingWhileOffline.get()) {
            clear();
            setEnqueuingStartingWithInitialTimeslice();
            setEnqueuingCommands(true);
        }

        // buffering while offline is always turned on when the connection is up
        turnOnBufferingWhileOffline();

        connectionUp.set(true);
        // Enqueuing is enabled in both branches.
        setEnqueuingCommands(true);
    }

    @Override
    public void connectionDown() {
        // if we're buffering while offline, let our producers add content to the queue
        // otherwise, stop queue operations
        if (!fIsBufferingWhileOffline.get()) {
            setEnqueuingCommands(false);
            clear();
        }
        connectionUp.set(false);
    }

    /**
     * Decides if we should drop agent data. Data is dropped while no commands are being enqueued, and while
     * waiting for an initial timeslice until one arrives.
     */
    private boolean shouldDropData(IAgentCommand command) {
        boolean dropData = false;
        if (!isEnqueuingCommands()) {
            getFeedbackChannel().trace("dropping data.");
            dropData = true;
        } else if (isWaitingForInitialTimeSlice()) {
            if (!isInitialTimeslice(command)) {
                getFeedbackChannel().trace("dropping data: not an initial timeslice");
                dropData = true;
            } else {
                // now that we're not waiting for the initial timeslice,
                // we enqueue commands until the connection goes away
                setFoundInitialTimeslice();

                // clear the queue of any pending commands, to ensure that we start with the initial timeslice
                clear();

                dropData = false;
            }
        }
        return dropData;
    }

    private boolean isInitialTimeslice(IAgentCommand command) {
        // Transaction commands never count as an initial timeslice.
        return command instanceof PlatformTimesliceAgentCommand && ((PlatformTimesliceAgentCommand) command).isFirstTimeslice();
    }

    private IModuleFeedbackChannel getFeedbackChannel() {
        return fFeedback;
    }

    public boolean isEnqueuingCommands() {
        return fEnqueuingCommands.get();
    }

    private void setEnqueuingStartingWithInitialTimeslice() {
        fIsWaitingForInitialTimeSlice.set(true);
    }

    public boolean isWaitingForInitialTimeSlice() {
        return fIsWaitingForInitialTimeSlice.get();
    }

    private void setFoundInitialTimeslice() {
        fIsWaitingForInitialTimeSlice.set(false);
    }

    private void setEnqueuingCommands(boolean enqueuingCommands) {
        fEnqueuingCommands.set(enqueuingCommands);
    }

    public void turnOnBufferingWhileOffline() {
        fFeedback.info(sModule, "Turning on metric buffering when EM connection is down or slow.");
        fIsBufferingWhileOffline.set(true);
    }

    /**
     * Disabling buffering discards everything already queued.
     */
    public void turnOffBufferingWhileOffline() {
        fFeedback.info(sModule, "Turning off metric buffering when EM connection is down or slow.");
        fIsBufferingWhileOffline.set(false);
        clear();
    }

    public boolean isBufferingWhileOffline() {
        return fIsBufferingWhileOffline.get();
    }

}
