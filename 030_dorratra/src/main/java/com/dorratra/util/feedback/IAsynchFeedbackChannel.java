package com.dorratra.util.feedback;

import com.dorratra.util.ConfigurationWatcher;
import com.dorratra.util.heartbeat.IntervalHeartbeat;
import com.dorratra.util.resource.IResource;

/**
 * Application feedback channel that buffers its messages at start and can then write them from a
 * heartbeat instead of the logging thread.
 */
public interface IAsynchFeedbackChannel extends IApplicationFeedbackChannel {

    /**
     * Writes the queued messages from the heartbeat from now on, and ends the buffering.
     */
    public void addAsyncLoggingToHeartbeat(IntervalHeartbeat heartbeat);

    /**
     * Stops writing the queued messages from the heartbeat.
     */
    public void removeAsyncLoggingFromHeartbeat();

    /**
     * Writes the queued messages now, on the caller's thread.
     */
    public void flush();

    /**
     * Turns the buffering of the messages on or off; turning it off writes the buffered messages.
     */
    public void setShouldBuffer(boolean shouldBuffer);

    /**
     * Reconfigures the logging whenever the watcher sees the resource change.
     */
    public void setConfiguration(ConfigurationWatcher watcher, IResource configurationResource);
}
