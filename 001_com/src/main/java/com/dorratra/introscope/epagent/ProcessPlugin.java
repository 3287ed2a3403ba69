/*
 * Runs an external command as a child process and turns each nonblank line of its standard output
 * into metric data through the agent's parser, logging standard error lines as errors. doRunPlugin
 * uses fIsRunning to prevent overlapping runs, starts the process, then polls every 100 ms: it
 * checks the exit status, drains whatever output is ready via processResults, and stops when the
 * process exits or the thread is interrupted. Non-stateless runs register their thread in a shared
 * static list and counter, so a JVM shutdown hook can interrupt them and wait up to 90 seconds for
 * the count to reach zero; their process is destroyed during cleanup. Stateless runs instead wait
 * for the process and may zero or reinitialize metrics that went unreported, according to
 * metricNotReportedAction.
 */
package com.dorratra.introscope.epagent;

import com.dorratra.introscope.epagent.api.DataRecorder;
import com.dorratra.introscope.epagent.api.DataRecorderFactory;
import com.dorratra.introscope.epagent.api.IllegalMetricNameException;
import com.dorratra.introscope.epagent.api.IllegalValueException;
import com.dorratra.introscope.epagent.api.StringEventDataRecorder;
import com.dorratra.introscope.epagent.api.TimestampDataRecorder;
import com.dorratra.util.properties.IndexedProperties;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

class ProcessPlugin extends EPAPlugin
{

    /**
     * Holds weak references to the threads of running non-stateless plugins, so the shutdown hook
     * can interrupt them without keeping finished threads reachable.
     */
    public final static List listOfPluginThreads = Collections.synchronizedList(new ArrayList(11));
    /**
     * Action codes are the indexes into metricNotReportedActionValue; the constructor stores the
     * index of the matching config word, so "zero" becomes 1 and "stop" becomes 2.
     */
    private static final int ACTION_SAME = 0;
    private static final int ACTION_ZERO = 1;
    private static final int ACTION_STOP = 2;
    private static final String[] metricNotReportedActionValue = {
                                                                 "same", "zero", "stop"
                                                                 };
    /**
     * Guards threadCount and beingShutdown, and is also the monitor the shutdown hook waits on and
     * the last finishing plugin thread notifies.
     */
    private static Object threadCountLock = new Object();
    private static int threadCount = 0;
    private static boolean beingShutdown = false;


    static {
        // Registers the hook by reflection; if the method cannot be found or invoked, the failure
        // is ignored and the class still loads.
        try {
            Class paramTypes[] = new Class[] {
                                             Thread.class
            };
            Method addShutdownHookMethod = Runtime.class.getMethod("addShutdownHook", paramTypes);
            Object args[] = new Object[] {
                new Thread() {
                    @Override
                    public void run() {
                        // Setting beingShutdown under the lock stops new plugin threads from
                        // registering from now on, because doRunPlugin checks it under the same
                        // lock.
                        synchronized (threadCountLock) {
                            beingShutdown = true;
                            Iterator iter = listOfPluginThreads.iterator();
                            WeakReference weakReference = null;
                            Thread thread = null;
                            while (iter.hasNext()) {
                                weakReference = (WeakReference) iter.next();
                                // A reference is cleared once its thread has been collected, and
                                // such entries are skipped.
                                thread = (Thread) weakReference.get();
                                if (thread != null) {
                                    thread.interrupt();
                                }
                            }
                            // wait releases the lock so exiting plugin threads can decrement
                            // threadCount; the hook resumes when the last one calls notify or
                            // after 90 seconds.
                            if (threadCount > 0) {
                                try {
                                    threadCountLock.wait(90000);
                                } catch (Throwable t) {
                                }
                            }
                        }
                    }
                }
            };
            addShutdownHookMethod.invoke(Runtime.getRuntime(), args);
        } catch (NoSuchMethodException nsme) {
            // ignore
        } catch (Exception e) {
            // ignore
        }
    }

    private String fCommand;
    private Process fProcess;
    private BufferedReader inBuffer;
    private BufferedReader errReader;
    private String[] fCommandArray;
    /**
     * The default "same" turns off tracking of reported metrics entirely, so both maps below stay
     * empty.
     */
    private int metricNotReportedAction = ACTION_SAME;
    /**
     * currentRecorders collects the metrics seen during the current run, and previousRecorders
     * holds the previous run's metrics not yet seen again; both map a metric name to a weak
     * reference to its recorder.
     */
    private Map currentRecorders = new HashMap();
    private Map previousRecorders = new HashMap();
    private StringEventDataRecorder fCommandRecorder;
    private boolean fIsRunning;


    ProcessPlugin(IndexedProperties configProps, String myKey, String myName, String cmd)
        throws IllegalConfigurationException
    {
        super(configProps, myKey, myName);
        fCommand = cmd;
        fCommandArray = QuotedStringToStringArray(fCommand);
        /*
         * What to do with a metric not reported by a process on this agent iteration.
         * It may be just missed or the process may not exist anymore.
         */
        String metricNotReportedActionPropName = myKey + "metricNotReportedAction";
        String notReportedActionStr = configProps.getProperty(metricNotReportedActionPropName);
        if (notReportedActionStr != null) {
            boolean valueValid = false;
            // The loop index becomes the action code, so the order of metricNotReportedActionValue
            // must match the ACTION_ constants.
            for (int i = 0; i < metricNotReportedActionValue.length; i++) {
                if (notReportedActionStr.equals(metricNotReportedActionValue[i])) {
                    metricNotReportedAction = i;
                    valueValid = true;
                    EPAgent.GetInstance().getFeedback().info(fModule, "Plugin " + fName
                            + " metric not reported action set to '" + notReportedActionStr + "'");
                    break;
                }
            }
            if (!valueValid) {
                EPAgent.GetInstance().getFeedback().warn(fModule, "Plugin " + fName
                        + " invalid value '" + notReportedActionStr + "' for configuration property '"
                        + metricNotReportedActionPropName + "'");
            }
        }
        try {
            // Records the command line as a string event under the plugin's metric path with
            // ":Command" appended; a rejected metric name turns construction into a configuration
            // error.
            fCommandRecorder = DataRecorderFactory.createStringEventDataRecorder(fThisPluginMetricPath
                    + ":Command");
            fCommandRecorder.recordDataPoint(fCommand);
        } catch (IllegalMetricNameException imne) {
            throw new IllegalConfigurationException(imne);
        }
    }

    @Override
    protected void doRunPlugin() throws InterruptedException
    {
        // The check and the set happen together under the lock, so a second call during a run
        // returns at once instead of starting another process.
        synchronized (this) {
            if (fIsRunning)
                return;
            fIsRunning = true;
        }
        // Only non-stateless runs are tracked for shutdown; once shutdown has begun, they clear
        // the flag and return without starting a process.
        if (!isStateless()) {
            synchronized (threadCountLock) {
                if (!beingShutdown) {
                    listOfPluginThreads.add(new WeakReference(Thread.currentThread()));
                    threadCount++;
                } else {
                    fIsRunning = false; // release
                    return;
                }
            }
        }
        fProcess = null;
        startProcess();
        // If exec failed, fProcess stays null, the loop is skipped and control goes straight to
        // cleanup.
        boolean running = fProcess != null;
        try {
            while (!Thread.currentThread().isInterrupted() && running) {
                try {
                    // exitValue throws IllegalThreadStateException while the process is alive, so
                    // it works as a non-blocking liveness test.
                    int status = fProcess.exitValue();
                    running = false;
                    EPAgent.GetInstance().getFeedback()
                            .debug(fModule, "Process has exited with: " + status);
                } catch (IllegalThreadStateException itse) {
                    /* the process is still running */
                }
                // Output is drained once more after the exit is detected, so lines written just
                // before exiting are still parsed.
                processResults();
                if (!Thread.currentThread().isInterrupted() && running) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException ie) {
                        // Restoring the interrupt flag lets the loop condition see it and end the
                        // loop.
                        Thread.currentThread().interrupt();
                    }
                }
            }
        } finally {
            try {
                closeIOStreams();
            } finally {
                if (Thread.currentThread().isInterrupted()) {
                    EPAgent.GetInstance().getFeedback().info(fModule, "Plugin " + fName + " is stopping...");
                }
                if (!isStateless()) {
                    // The child is destroyed before threadCount is decremented, so by the time the
                    // shutdown hook is notified the process has already been told to end.
                    destroyOSProcess();
                    synchronized (threadCountLock) {
                        threadCount--;
                        if (threadCount == 0) {
                            // Wakes the shutdown hook waiting on this lock once no tracked plugin
                            // threads remain.
                            threadCountLock.notify();
                        }
                    }
                    if (Thread.currentThread().isInterrupted()) {
                        // After cleanup, the interruption is passed on to the caller with a marker
                        // message.
                        throw new InterruptedException("EPAgentSubProcessDestroyed");
                    }
                } else {
                    // A stateless run compares its metrics against the previous run's before
                    // waiting for the process to finish.
                    processMissingResults();
                    if (fProcess != null) {
                        try {
                            fProcess.waitFor();
                        } catch (InterruptedException e) {
                        }
                    }
                } // !isStateless
                // Cleared last, so a new run cannot start until all cleanup has completed.
                synchronized (this) {
                    fIsRunning = false;
                }
            }
        }
    }

    private void startProcess()
    {
        EPAgent.GetFeedback().debug(fModule, "Starting plugin process: " + fCommand);
        IOException ex = null;
        try {
            // Passing an array hands the arguments directly to the process, with no further
            // splitting of the command string.
            fProcess = Runtime.getRuntime().exec(fCommandArray);
        } catch (IOException e) {
            ex = e;
            EPAgent.GetInstance().getFeedback()
                    .error(fModule, "Error starting plugin process: " + e.getMessage());
            EPAgent.GetInstance().getFeedback()
                    .debug(fModule, "Error starting plugin process: " + e.getMessage()
                            + stack2string(e));
        } finally {
            if (fProcess != null) {
                try {
                    // The child's standard input is closed right away because the plugin never
                    // writes to it.
                    fProcess.getOutputStream().close();
                } catch (IOException e) {
                    EPAgent.GetInstance().getFeedback()
                            .debug(fModule, "Error closing outputStream. Plugin " + fName
                                    + stack2string(e));
                } finally {
                    if (ex != null) {
                        closeIOStreams();
                    }
                }
            }
        }
    }

    private void processResults()
    {
        // Wraps the child's standard output and standard error for line reading.
        inBuffer = new BufferedReader(new InputStreamReader(fProcess.getInputStream()));
        errReader = new BufferedReader(new InputStreamReader(fProcess.getErrorStream()));
        try {
            String inString;
            // The ready() check keeps reading from blocking: only lines already available are
            // consumed, and the rest wait for the next poll. Lines that are empty after trimming
            // are skipped.
            while (!Thread.currentThread().isInterrupted() && inBuffer.ready() && ((inString = inBuffer.readLine()) != null)) {
                inString = inString.trim();
                if (inString.length() == 0) {
                    continue;
                }
                EPAgent.GetFeedback().debug("Process plugin parsing line: " + inString);
                Object result = EPAgent.GetInstance().parseResults("Plugin " + getName(), inString);
                // Only parse results that are DataRecorders are tracked; results of any other type
                // are ignored here.
                if (result != null && result instanceof DataRecorder) {
                    DataRecorder recorder = (DataRecorder) result;
                    // remember metric for possible corrective action
                    String name = recorder.getMetricName();
                    if (metricNotReportedAction != ACTION_SAME) {
                        // Marking a metric as seen moves it out of previousRecorders, so what
                        // remains there afterwards is exactly the set of unreported metrics. For
                        // example, if the previous run reported A and B and this run reports A and
                        // C, current becomes {A, C} and previous becomes {B}, so only B is acted
                        // on.
                        currentRecorders.put(name, new WeakReference(recorder));
                        previousRecorders.remove(name);
                    }
                }
            } // while inBuffer
            String errString;
            // Each available stderr line is logged as an error with a "[ stderr ]" prefix.
            while (!Thread.currentThread().isInterrupted() && errReader.ready() && ((errString = errReader.readLine()) != null)) {
                EPAgent.GetInstance().getFeedback().error(fModule, "[ stderr ] " + errString);
            }
        } catch (InterruptedIOException ioe) {
            EPAgent.GetFeedback().debug(fModule, "Plugin " + getName() + ", got an InterruptedIOException while stopping this plugin", ioe);
            Thread.currentThread().interrupt();
        } catch (IOException ioe) {
            EPAgent.GetInstance().getFeedback().error(fModule, "Error in plugin " + getName(), ioe);
        }
    }

    // called after processResults to act on metrics that were not reported;
    // does nothing when metricNotReportedAction is "same"
    private void processMissingResults()
    {
        if (metricNotReportedAction == ACTION_SAME) {
            return;
        }
        WeakReference wref = null;
        DataRecorder recorder = null;
        for (Iterator i = previousRecorders.values().iterator(); i.hasNext();) {
            wref = (WeakReference) i.next();
            if (wref == null) {
                continue;
            }
            // check if not GC'ed
            recorder = (DataRecorder) wref.get();
            // The recorder was already garbage collected, so there is nothing to update.
            if (recorder == null) {
                continue;
            }
            switch (metricNotReportedAction) {
                case ACTION_ZERO:
                    // do not try 0 value to string event, time stamp recorders
                    if (!(recorder instanceof StringEventDataRecorder) && !(recorder instanceof TimestampDataRecorder)) {
                        try {
                            recorder.recordValue("0");
                        } catch (IllegalValueException ive) {
                            // ignore
                        }
                    }
                    break;
                case ACTION_STOP:
                    // For "stop", the recorder is reinitialized instead of being given a value.
                    recorder.reinitialize();
                    break;
            } // switch
        } // for
        // Rotates the maps: this run's seen metrics become the next run's candidates, and current
        // starts empty.
        previousRecorders.clear();
        previousRecorders.putAll(currentRecorders);
        currentRecorders.clear();
    }

    public void destroyOSProcess()
    {
        try {
            if (fProcess != null) {
                fProcess.destroy();
            }
        } finally {
            // Nulled in finally, so even if destroy throws, later calls find no process and only
            // log.
            fProcess = null;
        }
        EPAgent.GetInstance().getFeedback()
                .info(fModule, "The process started by plugin " + fName + " was destroyed");
    }

    private void closeIOStreams()
    {
        // The nested finally makes sure errReader is closed even if closing inBuffer throws
        // unchecked; both fields are nulled whatever the outcome.
        try {
            if (inBuffer != null) {
                try {
                    inBuffer.close();
                } catch (IOException e) {
                    EPAgent.GetInstance().getFeedback()
                            .debug(fModule, "Error closing inBuffer. Plugin " + fName + stack2string(e));
                } finally {
                    inBuffer = null;
                }
            }
        } finally {
            if (errReader != null) {
                try {
                    errReader.close();
                } catch (IOException e) {
                    EPAgent.GetInstance().getFeedback()
                            .debug(fModule, "Error closing errReader. Plugin " + fName
                                    + stack2string(e));
                } finally {
                    errReader = null;
                }
            }
        }
    }

    /**
     * Returns the stack trace framed by dashed lines with CRLF line ends, used as a suffix for
     * debug messages; if printing fails, a fixed text is returned instead.
     */
    public static String stack2string(Exception e)
    {
        try {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            e.printStackTrace(pw);
            return "------\r\n" + sw.toString() + "------\r\n";
        } catch (Exception e2) {
            return "bad stack2string";
        }
    }
}
