package com.dorratra.introscope.spec.server.beans.clw;

import com.dorratra.EDU.oswego.cs.dl.util.concurrent.Latch;
import com.dorratra.isengard.messageprimitives.ConnectionException;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;

/**
 * <code>DefaultCommandNotification</code> offers an implementation of the
 * ICommandNotification interface that writes notifications to the given
 * streams.
 */
public class DefaultCommandNotification implements ICommandNotification
{
    // latch that coordinates thread interactions; released on completion
    private final Latch fCompletionLatch;

    // Stream to which command output is sent
    private final Writer fOutputStream;

    // Stream to which error output is sent
    private final Writer fErrorStream;

    /**
     * 0 until any error output arrives, then -2; it is never reset.
     */
    private int fReturnStatus = 0;

    /**
     * Creates a new <code>DefaultCommandNotification</code> object.  The
     * implementation uses the given streams for the processing of notifications.
     * @param outputWriter the stream to which command-result output is sent.
     * @param errorWriter the stream to which error output is sent.
     */
    public DefaultCommandNotification(final Writer outputWriter, final Writer errorWriter) {
        this.fOutputStream = outputWriter;
        this.fErrorStream = errorWriter;
        this.fCompletionLatch = new Latch();
    }

    /**
     * Allows the caller to block until command completion.  Blocks until a
     * <code>{@link #finished()}</code> notification has been sent.
     */
    public void waitForCommandCompletion() {
        try {
            // Blocks until finished() releases the latch. Once released, the latch stays open, so
            // later calls return at once.
            fCompletionLatch.acquire();
        } catch (InterruptedException e) {
            // After an interrupt the trace goes to the error stream and this returns before the
            // command has finished.
            writeException(e);
        }
    }

    /**
     * Sends the given <code>Exception</code>'s stack trace to the error stream.
     * @param e the exception.
     */
    private void writeException(Exception e) {
        e.printStackTrace(new PrintWriter(fErrorStream));
    }

    /**
     * Invoked when the command has finished execution.  Flushes the streams
     * and releases any caller waiting for completion.
     */
    public void finished() throws ConnectionException {
        //clean up the streams
        try {
            fOutputStream.flush();
            fErrorStream.flush();
        } catch (IOException e) {
            writeException(e);
        }
        // Released after the flushes so a waiter sees all output written. A flush failure is
        // reported and the latch is still released.
        fCompletionLatch.release();
    }

    /**
     * Invoked when command output has been generated.  The output is written to
     * the given <code>Writer</code>
     * @param output the output text.
     */
    public void noticeCommandOutput(char[] output) {
        try {
            // Flushed per chunk so output appears as it arrives, not only at finish.
            fOutputStream.write(output);
            fOutputStream.flush();
        } catch (IOException e) {
            writeException(e);
        }
    }

    /**
     * Invoked when the serving connection is closing.  Does nothing.
     */
    public void closing() throws ConnectionException {
        //do nothing, just keep going
    }

    /**
     * Invoked when error output has been generated.  Marks the return status
     * as failed and writes the output to the error <code>Writer</code>
     * @param output the error text.
     */
    public void noticeErrorOutput(char[] output) throws ConnectionException {
        // Any error output marks the command failed, even if it then finishes normally.
        fReturnStatus = -2;
        try {
            fErrorStream.write(output);
            fErrorStream.flush();
        } catch (IOException e) {
            writeException(e);
        }
    }

    /**
     * Either 0 or -2; final once waitForCommandCompletion has returned.
     */
    public int getReturnStatus() {
        return fReturnStatus;
    }

}
