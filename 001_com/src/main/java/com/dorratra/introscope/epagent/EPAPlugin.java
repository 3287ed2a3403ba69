package com.dorratra.introscope.epagent;

import com.dorratra.EDU.oswego.cs.dl.util.concurrent.Callable;
import com.dorratra.EDU.oswego.cs.dl.util.concurrent.TimedCallable;
import com.dorratra.EDU.oswego.cs.dl.util.concurrent.TimeoutException;
import com.dorratra.introscope.epagent.api.DataRecorderFactory;
import com.dorratra.introscope.epagent.api.IllegalMetricNameException;
import com.dorratra.introscope.epagent.api.IllegalValueException;
import com.dorratra.introscope.epagent.api.IntCounterDataRecorder;
import com.dorratra.introscope.epagent.api.LongAverageDataRecorder;
import com.dorratra.introscope.epagent.api.StringEventDataRecorder;
import com.dorratra.introscope.epagent.api.TimestampDataRecorder;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.properties.IndexedProperties;

import java.io.IOException;
import java.io.StreamTokenizer;
import java.io.StringReader;
import java.util.Vector;

/**
 * An EPAPlugin is an abstract superclass of two styles of concrete Metric Plugins:
 * Stateful and Stateless plugins.
 * 
 * Stateful plugins run until they stop on their own, and are then restarted after a delay.
 * 
 * Stateless plugins either run at a specified interval, or on a schedule. If stalled plugin
 * detection is enabled, each run is limited by a timeout.
 */

public abstract class EPAPlugin implements Runnable, Callable {

    private static final String kDelaySubKey    = "delayInSeconds";
    private static final String kScheduleSubKey = "schedule";
    private static final String kStatelessSearchKey  = ".stateless.";

    protected EPAPlugin(IndexedProperties configProps, String myKey, String myName)
    throws IllegalConfigurationException {
	// A plugin is stateless exactly when its property key contains ".stateless." anywhere. Every
	// other key makes the plugin stateful and ignores schedule and delay.
	fStateless = -1 != myKey.indexOf(kStatelessSearchKey);
	fThisPluginMetricPath = new StringBuilder("EPAgent|Plugins|").append(myName).toString();
	fModule = new Module(EPAgent.kModule.toString() + " " + myName);
	fName = myName;
	
	if (isStateless()) {
	    String schedule = configProps.getProperty(myKey + kScheduleSubKey);
	    String delayString = configProps.getProperty(myKey + kDelaySubKey);
	    // A stateless plugin must set exactly one of schedule or delayInSeconds. Setting both or
	    // neither is a configuration error.
	    if ((schedule != null) && (delayString != null)) {
		final String s = EPAgent.GetLocalizer().IStringLocalizer_getFormattedLocalizedString("stateless_plugin_both_types_1P", getName());
		throw new IllegalConfigurationException(s);
	    }
	    if (schedule != null) {
		fCronSchedule = schedule;
	    }
	    else if (delayString != null) {
		delayString = delayString.trim();
		int delay;
		try {
		    delay = Integer.parseInt(delayString);
		    // Zero and negative delays are sent down the same path as unparseable text, so one
		    // message covers every bad value.
		    if (delay < 1)
			throw new NumberFormatException(String.valueOf(delay));
		}
		catch(NumberFormatException e) {
		    String s = EPAgent.GetLocalizer().IStringLocalizer_getFormattedLocalizedString("invalid_delay_2P", delayString, getName());
		    throw new IllegalConfigurationException(s);
		}
		// Seconds become milliseconds, so a delay of 15 is stored as 15000.
		fInterval = delay * 1000;
	    }
	    else {
		String s = EPAgent.GetLocalizer().IStringLocalizer_getFormattedLocalizedString("need_schedule_or_delay_1P", getName());
		throw new IllegalConfigurationException(s);
	    }
	}
	    
	try {
	    fExectionCount = DataRecorderFactory.createIntCounterDataRecorder(fThisPluginMetricPath + ":Run Count");
	    fErrorCount = DataRecorderFactory.createIntCounterDataRecorder(fThisPluginMetricPath + ":Error Count");
	    fExecutionTime = DataRecorderFactory.createLongAverageDataRecorder(fThisPluginMetricPath + ":Response Time (ms)");
	    fLastRunTime = DataRecorderFactory.createTimestampDataRecorder(fThisPluginMetricPath + ":Last Run Time");
	    fSchedule = DataRecorderFactory.createStringEventDataRecorder(fThisPluginMetricPath + ":Schedule");
	    // The Schedule metric shows the cron string if one is set, else the interval in
	    // milliseconds (for example "15000"), or "stateful".
	    String schedule = isStateless() ? (fCronSchedule == null) ? String.valueOf(fInterval) : fCronSchedule : "stateful";
	    fSchedule.recordDataPoint(schedule);
	    if (isStateless()) {
		// The timeout counter exists only for stateless plugins. Only stateless runs reach
		// runOnceTimed, which uses it.
		fTimeoutCount = DataRecorderFactory.createIntCounterDataRecorder(fThisPluginMetricPath + ":Timeout Count");
	    }
	}
	catch(IllegalMetricNameException e) {
	    throw new IllegalConfigurationException(e);
	}
    }
    
    // Stateful plugins run forever; stateless plugins run once, with a
    // timeout if stalled plugin detection is enabled.
    public void run() {
	final String s = EPAgent.GetLocalizer().IStringLocalizer_getFormattedLocalizedString("starting_plugin_1P",getName());
	EPAgent.GetFeedback().info(fModule,s);
	if (!isStateless())
	    runForever();
	else {
	    if (EPAgent.GetInstance().getConfig().detectStalledPlugins()) {
		int timeout = EPAgent.GetInstance().getConfig().getPluginTimeout();	
		runOnceTimed(timeout);
	    }
	    else
		runPlugin();
	}
    }

    private void runOnceTimed(long limit) {
	try {
	    new TimedCallable(this, limit).call();
	}
	catch(TimeoutException e) {
	    fTimeoutCount.add(1);
	    final String s = EPAgent.GetLocalizer().IStringLocalizer_getFormattedLocalizedString("stateless_plugin_timeout_1P",getName());
	    EPAgent.GetFeedback().error(fModule,s);
	    // The plugin may or may not still be running at this point.
	}
	catch(Throwable e) {
	    fErrorCount.add(1);
	    final String s = EPAgent.GetLocalizer().IStringLocalizer_getFormattedLocalizedString("stateless_plugin_error_1P",getName());
	    EPAgent.GetFeedback().error(fModule,s,e);
	}
    }

    /**
     * This is the Callable entry point that TimedCallable invokes. Runs produce no result, so it
     * returns null.
     */
    public Object call() {
	runPlugin();
	return null;
    }
    
    private void runPlugin() {
	long start = System.currentTimeMillis();
	// The start time is recorded before the run, so Last Run Time is set even if the run never
	// returns.
	try { fLastRunTime.recordTimestamp(start); }
	catch (IllegalValueException e) { /* won't get here with current time */}
	fExectionCount.add(1);
	try {
	    doRunPlugin();
	}
	catch (InterruptedException t) {
	    fErrorCount.add(1);
        EPAgent.GetFeedback().debug(fModule,"Plugin: " + getName() + " got: " + t.toString() + " due to timeout");
	}
    	catch (Throwable t) {
	    fErrorCount.add(1);
	    final String s = EPAgent.GetLocalizer().IStringLocalizer_getFormattedLocalizedString("stateless_plugin_error_1P",getName());
	    EPAgent.GetFeedback().error(fModule,s,t);
	}

	// The duration is recorded for failed and interrupted runs as well as successful ones.
	long duration = System.currentTimeMillis() - start;
	fExecutionTime.recordDataPoint(duration);
    }

    private void runForever() {
	// The runner runs forever; each time the plugin stops, it is restarted,
	// unless its sub process was destroyed.
	while (true) {
	    long start = System.currentTimeMillis();
	    try {
		fLastRunTime.recordTimestamp(start);
		fExectionCount.add(1);
		doRunPlugin();
	    } catch(InterruptedException ie) {
            // Only this message, compared case-insensitively, ends the loop. Any other interrupt
            // or throwable is treated as a quit, and the plugin restarts.
            if ("EPAgentSubProcessDestroyed".equalsIgnoreCase(ie.getMessage()))
                return;
        } catch (Throwable e) {
		// reported and restarted below
	    }
	    
	    final String s = EPAgent.GetLocalizer().IStringLocalizer_getFormattedLocalizedString("stateful_plugin_quit_1P",getName());
	    EPAgent.GetFeedback().error(fModule,s);
	    
	    // Every return from doRunPlugin counts as an error, even a normal one, because a stateful
	    // plugin is expected never to stop.
	    fErrorCount.add(1);
	    long duration = System.currentTimeMillis() - start;
	    fExecutionTime.recordDataPoint(duration);
	    
	    // restart no sooner than 30 seconds after the run started
	    final long kRestartDelay = 30000 ;
	    long runTime = System.currentTimeMillis() - start;
	    // For example, a run that quits after 5 s sleeps 25 s, while a run of 30 s or more
	    // restarts at once. An interrupt during the sleep is ignored and the restart still
	    // happens.
	    if ( runTime < kRestartDelay )
	    {
		    try
		    {
			    Thread.sleep( kRestartDelay - runTime );
		    }
		    catch (InterruptedException ie)
		    {
		    }
	    }
	    EPAgent.GetFeedback().error(EPAgent.GetLocalizer().IStringLocalizer_getFormattedLocalizedString("stateful_plugin_restart_1P",getName()));
	}
    }

    /**
     * Subclasses do one run here. For stateful plugins, an InterruptedException with message
     * "EPAgentSubProcessDestroyed" stops further restarts.
     */
    protected abstract void doRunPlugin() throws InterruptedException;
    
    public boolean isStateless() { return fStateless; }
    public int getInterval() { return fInterval; }
    public String getSchedule() { return fCronSchedule; }
    public String getName() { return fName; }

    private boolean fStateless;
    /**
     * -1 means no fixed interval: the plugin is stateful or runs on a cron schedule.
     */
    private int fInterval = -1;
    private String fCronSchedule;

    
    final String fThisPluginMetricPath;
    final Module fModule;
    final String fName;

    private IntCounterDataRecorder fExectionCount;
    private IntCounterDataRecorder fErrorCount;
    private LongAverageDataRecorder fExecutionTime;
    private TimestampDataRecorder fLastRunTime;
    private StringEventDataRecorder fSchedule;

    private IntCounterDataRecorder fTimeoutCount;
    
    
    // Creates argv-like array of Strings from a single String that provide a series
    // of tokens in double-quotes. EG:
    //
    //  "This file contains words" would result in four Strings, split at white space.
    //  "This"
    //  "file"
    //  "contains"
    //  "words"
    //
    //  "\"This is two.\" Tokens" would result in two Strings, split at white space,
    //  with quote marks encapsulating white space.
    //  "This is two."
    //  "Tokens"
    //
    //  "\"\"" results in one String, empty.
    //
    // A "\" is treated as you'd expect, that the next character is quoted.
    //
    // If a parse error occurrs, the rest of the String is ignored, and the tokens
    // read so far are returned.
    //
    protected static String[] QuotedStringToStringArray(String  quotedString) {
	Vector temp = new Vector();
	StreamTokenizer st = new StreamTokenizer(new StringReader(quotedString));
	st.resetSyntax();
	// We set wordChar below to allow everything and do not use any of the other
	// special StreamTokenizer parsing functionality.
	st.wordChars(0x21, 0xff);
	// Control characters and the space separate tokens.
	st.whitespaceChars(0x0, 0x20);
	// '"' (0x22) falls inside the word range set above. Calling quoteChar after wordChars makes it
	// a quote delimiter instead. Characters above 0xff are also read as word characters.
	st.quoteChar((int)'\"');

	try {
	    // -1 is TT_EOF. Every character is now either whitespace, word or quote, so each token is
	    // a word or quoted string and sval holds its text.
	    while(-1 != st.nextToken())
		temp.add(st.sval);
	} catch (IOException e) { // returns the list of tokens read so far.
	}
	    
	// Empty or all-whitespace input gives a zero-length array.
	String [] result = new String[temp.size()];
	temp.toArray(result);
	return result;
    }
}
