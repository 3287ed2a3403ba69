/*
 * Runs the controller as a child process with no redirect on the builder, handling its output in
 * one of two ways chosen once at construction. When output consumption is off, the command builder
 * is asked to redirect the stream. When it is on, start launches a daemon thread after a
 * successful base start. That thread reads the process output line by line and optionally logs it.
 * cleanup then interrupts the thread repeatedly until it has ended.
 */
package com.dorratra.introscope.acc.controller.service.core;

import com.dorratra.introscope.acc.controller.service.utils.Utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;

public class AccControllerProcessJdk6 extends BaseControllerProcess {

    /**
     * Volatile so the thread assigned in start is visible to a cleanup call made on another
     * thread; it stays null when consumption is off or start returned false.
     */
    private volatile Thread outputStreamConsumer;
    /**
     * Read once here, so later changes to the property do not affect this instance.
     */
    private final boolean consumeOutputInThread;

    public AccControllerProcessJdk6() {
        consumeOutputInThread = AccCtrlServiceConfiguration.shouldConsumeOutput();
    }

    @Override
    public boolean start(final ServerEndPoint endpoint) throws Exception {
        boolean result = super.start(endpoint);

        if (result && consumeOutputInThread) {
            LOGGER.logDebugMessage("Starting agent thread to consume process output");
            outputStreamConsumer = startThreadToConsumeIO();
        }

        return result;
    }

    @Override
    protected ProcessBuilder newProcessBuilderInstance() {
        return new ProcessBuilder();
    }

    @Override
    protected List<String> createProcessCommand() {
        // The stream redirect is requested exactly when the reader thread is not used, so the
        // output is handled by one mechanism or the other, never both.
        List<String> command = new ControllerStartCommandBuilder()
                .setOS(Utils.CURRENT_OS)
                .setShouldRedirectStream(consumeOutputInThread == false)
                .setHeapSettings(AccCtrlServiceConfiguration.getHeapSetting())
                .setShouldMonitorPerformance(AccCtrlServiceConfiguration.shouldMonitorControllerPeformance())
                .setShouldDebug(AccCtrlServiceConfiguration.isDebuggingEnabled())
                .setTrustStore(AccCtrlServiceConfiguration.getTrustStore())
                .setTrustStorePassword(AccCtrlServiceConfiguration.getTrustStorePassword())
                .build();

        return command;
    }

    @Override
    protected void cleanup() {
        if (outputStreamConsumer != null) {
            while (outputStreamConsumer.isAlive()) {
                // Interrupt is re-sent for as long as the thread is alive, so cleanup does not
                // return until the reader has exited.
                outputStreamConsumer.interrupt();
            }
        }
    }

    private Thread startThreadToConsumeIO() {
        // Captured when the thread is created, so whether lines are logged stays fixed for the
        // life of that thread.
        final boolean shouldLogStreamOutput = AccCtrlServiceConfiguration.shouldLogOutput();

        Runnable r = new Runnable() {

            @Override
            public void run() {
                BufferedReader r = new BufferedReader(new InputStreamReader(
                        process.getInputStream()));
                String l = null;

                try {
                    // Loops until end of stream, which arrives when the process closes its output;
                    // lines are discarded unless logging is enabled.
                    while ((l = r.readLine()) != null) {

                        if (shouldLogStreamOutput) {
                            LOGGER.logInfoMessage(l);
                        }
                    }

                } catch (IOException e) {
                    LOGGER.logException(e);
                    // Returning here skips the interrupt check below, but the finally block still
                    // closes the reader.
                    return;
                } finally {
                    try {
                        r.close();
                    } catch (IOException e) {
                        LOGGER.logException(e);
                    }
                }

                if (Thread.currentThread().isInterrupted()) {
                    LOGGER.logDebugMessage(Thread.currentThread() + " interrupted");
                }
            }
        };
        Thread t = new Thread(r, "acc-ctrl-process-stream-handler");
        // Daemon, so this reader never keeps the JVM alive on its own.
        t.setDaemon(true);
        t.start();
        return t;
    }
}
