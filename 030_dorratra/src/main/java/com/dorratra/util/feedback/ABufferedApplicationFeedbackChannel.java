package com.dorratra.util.feedback;

import com.dorratra.util.feedback.backend.NativeFeedbackBackendRegistry;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Implementation of a {@link AApplicationFeedbackChannel} that buffers the logged messages until buffering is
 * turned off with {@link #setShouldBuffer(boolean)}.
 */
public class ABufferedApplicationFeedbackChannel extends AApplicationFeedbackChannel {

    /** system property that disables feedbackchannel buffering **/
    public static final String  kDisableFeedbackChannelBufferKey     = "com.dorratra.introscope.disableStartupMessageBuffering";
    /** logging module **/
    public static final Module  kModule                              = new Module("BufferedLogging");
    /** list of events to log when logging enabled **/
    private final List<BufferedLogMessage> fEventList;
    /** represents if the event should be logged to buffer **/
    private volatile boolean    fShouldBuffer;

    /**
     * Creates a new instance
     *
     * @param applicationName the name of the application owning this logger
     * @param moduleName the name of the module in the application
     * @param targetBufferedMessages default output target (typically one of {@link #kDefaultToSystemError}
     * or {@link #kDefaultToSystemOut})
     */
    public ABufferedApplicationFeedbackChannel (String applicationName, String moduleName, String targetBufferedMessages) {
        super (applicationName, moduleName, targetBufferedMessages);
        fEventList = new ArrayList<BufferedLogMessage>(10);
        // Starting at false means the call below can never see a buffering-to-not-buffering
        // change, so it never flushes from the constructor.
        fShouldBuffer = false;

        // Buffering is on unless the system property is set to "true", ignoring case.
        setShouldBuffer(!Boolean.getBoolean(kDisableFeedbackChannelBufferKey));
    }

    public ABufferedApplicationFeedbackChannel(String applicationName, String moduleName) {
        this(applicationName, moduleName, kDefaultToSystemOut);
    }

    public ABufferedApplicationFeedbackChannel(String applicationName) {
        this(applicationName, null, kDefaultToSystemOut);
    }

    /**
     * Determine if <code>FeedbackChannel</code> is buffering messages. Turning buffering off flushes the buffered
     * messages.
     *
     * @param shouldBuffer <code>true</code> if the feedbackchannel should buffer the events; <code>false</code> otherwise
     */
    public void setShouldBuffer(boolean shouldBuffer) {
        // Held across the switch and the flush, so logbottleneck cannot append to the list between
        // the flush emptying it and the flag changing.
        synchronized (getFeedbackChannelLock()) {
            fBackend            = NativeFeedbackBackendRegistry.getInstance().getNativeFeedbackBackend();
            // Flushes only on the change from buffering to not buffering; repeated false or any
            // true leaves the list alone.
            boolean shouldFlush = fShouldBuffer && !shouldBuffer;
            fShouldBuffer       = shouldBuffer;
            if (shouldFlush) {
                flushBufferedMessages();
            }
        }
    }

    /**
     * Flush buffered events to target log.
     */
    private void flushBufferedMessages() {
        long startLoggingTime = 0;
        long lastLoggedTime = 0;
        long endLoggingTime = 0;
        // A "Time t +" marker is written when a message is more than 100 ms after the last marker.
        // Since lastLoggedTime starts at 0, the second message always gets one: start 1000, then
        // 1050 gives "t + 50", 1120 gives none (not above 1150), 1200 gives "t + 200".
        long timeLoggingInterval = 100;

        while (!fEventList.isEmpty()) {
            // Messages are written in the order they were buffered.
            BufferedLogMessage e = fEventList.remove(0);
            // Zero marks "no message seen yet"; real timestamps from currentTimeMillis are never
            // zero.
            if (startLoggingTime == 0) {
                startLoggingTime = e.fTimestamp;
                Date date = new Date(startLoggingTime);
                DateFormat formatter = new SimpleDateFormat("HH:mm:ss.SSS");
                String dateFormatted = formatter.format(date);
                doLog(SeverityLevel.DEBUG, kModule, "Start Log Flush t = " + dateFormatted, null, false);
            } else if (e.fTimestamp > (lastLoggedTime + timeLoggingInterval)) {
                lastLoggedTime = e.fTimestamp;
                long diff = lastLoggedTime - startLoggingTime;
                doLog(SeverityLevel.DEBUG, kModule, "Time t + " + diff + " ms", null, false);
            }
            endLoggingTime = e.fTimestamp;
            // Buffered messages go straight to doLog, without the isLogEnabled check applied to
            // live messages in logbottleneck.
            doLog(e.fSeverity, e.fModule, e.fMessage, e.fThrowable, false);
        }

        // An empty buffer writes no start or completion lines.
        if (endLoggingTime != 0) {
            long diff = endLoggingTime - startLoggingTime;
            doLog(SeverityLevel.DEBUG, kModule, "Flush complete t + " + diff + " ms.", null, false);
        }
    }

    /** {@inheritDoc} */
    @Override
    protected final void logbottleneck(SeverityLevel severity, Module module, String message, Throwable throwable) {
        boolean shouldLog = true;
        // The volatile read is a lock-free fast path. It is checked again under the lock because a
        // flush may have ended buffering in between. A message that misses the buffer is written
        // after the flush, so order is kept.
        if (fShouldBuffer) {
            synchronized (getFeedbackChannelLock()) {
                if (fShouldBuffer) {
                    shouldLog = false;
                    fEventList.add(new BufferedLogMessage(severity, module, message, throwable));
                }
            }
        }
        if (shouldLog && this.isLogEnabled(severity, module)) {
            synchronized (getFeedbackChannelLock()) {
                doLog(severity, module, message, throwable, false);
            }
        }
    }

    /**
     * A buffer that persists messages and their information for logging.
     */
    private static class BufferedLogMessage {
        public SeverityLevel    fSeverity;
        public Module           fModule;
        public String           fMessage;
        public Throwable        fThrowable;
        public long             fTimestamp;

        public BufferedLogMessage (final SeverityLevel severity,final Module module,final String message,final Throwable t) {
            fSeverity   = severity;
            fModule     = module;
            fMessage    = message;
            fThrowable  = t;
            // Stamped when buffered, so the flush markers show when messages were logged, not when
            // they were flushed.
            fTimestamp  = System.currentTimeMillis();
        }
    }
}
