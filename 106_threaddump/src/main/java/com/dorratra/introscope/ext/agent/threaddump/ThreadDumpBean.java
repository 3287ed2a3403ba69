/*
 * Runs the agent's thread dump feature and exposes it as a remote thread dump service. activate
 * reads the agent properties into static flags, builds the AgentThreadDumpHelper that every dump
 * and stack lookup goes through, adds a deadlock-count poller to the common heartbeat and
 * registers a listener that flips those static flags when the configuration changes. When
 * automatic stack traces are enabled, an inner snapshot helper is installed into ErrorFeature; it
 * starts timed collection sessions on the heartbeat and turns each thread snapshot into a queued
 * transaction event. activate must run first, because it sets the agent, feedback, localizer and
 * helper fields that the other methods use; passivate undoes those registrations.
 */
package com.dorratra.introscope.ext.agent.threaddump;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.api.DataRecorderFactory;
import com.dorratra.introscope.agent.api.IllegalMetricNameException;
import com.dorratra.introscope.agent.api.IntCounterDataRecorder;
import com.dorratra.introscope.agent.beans.AAgentBean;
import com.dorratra.introscope.agent.feature.ErrorFeature;
import com.dorratra.introscope.agent.feature.IThreadStackSnapshotHelper;
import com.dorratra.introscope.agent.trace.IStackElement;
import com.dorratra.introscope.spec.metric.AgentMetricData;
import com.dorratra.introscope.spec.metric.BadlyFormedNameException;
import com.dorratra.introscope.spec.server.transactiontrace.TransactionComponentData;
import com.dorratra.introscope.thread.management.ThreadTracking;
import com.dorratra.introscope.threaddump.common.IAgentThreadDumpService;
import com.dorratra.introscope.threaddump.common.IThreadDumpServiceCommon;
import com.dorratra.introscope.threaddump.common.TDAgentException;
import com.dorratra.introscope.threaddump.common.ThreadDumpError;
import com.dorratra.introscope.threaddump.common.WilyThreadInfo;
import com.dorratra.introscope.threaddump.common.WilyThreadInfoExtended;
import com.dorratra.introscope.threaddump.common.WrapperWilyThreaddump;
import com.dorratra.isengard.IsengardError;
import com.dorratra.isengard.container.IMessageServiceReference;
import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.service.ServiceException;
import com.dorratra.isengard.util.tree.EntryAlreadyExistsException;
import com.dorratra.util.IConfigurationListener;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.heartbeat.IRegisteredBehavior;
import com.dorratra.util.heartbeat.ITimestampedRunnable;
import com.dorratra.util.heartbeat.IntervalHeartbeat;
import com.dorratra.util.properties.IndexedProperties;
import com.dorratra.util.text.IStringLocalizer;

import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Pattern;

/**
 * Configuration flags and the poller interval are static, so every instance shares them and the
 * configuration listener updates them; the helper, heartbeat handles and listener are per
 * instance.
 */
public class ThreadDumpBean extends AAgentBean implements IAgentThreadDumpService 
{	
    private AgentThreadDumpHelper fThreadDumpHelper;
    private ThreadStackSnapshotHelper fThreadStackSnapshotHelper;
    private ThreadTracking fThreadStats;
    /**
     * Starts at 15000 ms; activate overwrites it from the property only when the poller is
     * enabled, and the listener reuses whatever value it holds when it re-enables the poller.
     */
    private static long kDeadlockPollerInterval = 15000;
	/**
	 * destroyMessageService takes the reference with getAndSet, so it is cleared before unregister
	 * runs and only one caller gets a given reference to unregister.
	 */
	private AtomicReference<IMessageServiceReference>  fServiceReference = new AtomicReference<IMessageServiceReference>(null);
	
	private static final Module sModule = new Module("ThreadDump");

	private static long maxStackelemnt = 0;
	private static boolean enable = true;
	private static boolean deadLockPollerenable = true;
	private static boolean useLegacyTraceType = true;
	private static String MaxStackElementsKey = "introscope.agent.threaddump.MaxStackElementsClamp";
	private static String threadDumpEnableKey = "introscope.agent.threaddump.enable";
	private static String deadLockEnableKey = "introscope.agent.threaddump.deadlockpoller.enable";
    private static String deadLockPollerKey = "introscope.agent.threaddump.deadlockpollerinterval";
    private static String sendThreadSnapshotOnEventKey = "introscope.agent.threaddump.auto.stacktrace.enable";
    private static String useLegacyThreadSnapshotKey = "introscope.agent.threaddump.auto.stacktrace.legacy";
	/**
	 * Clamp passed to the helper when the MaxStackElementsClamp property is absent.
	 */
	private static int kMaxStackElementsDefault = 100000;
	private IAgent fAgent;
	private IRegisteredBehavior pollBehaviour; 
	private IRegisteredBehavior collectorSessionBehavior;
	private IConfigurationListener fListener;
	private IModuleFeedbackChannel fFeedback;
	private IStringLocalizer fLocalizer;
	
	public static final String kThreadDumpGenEnabledMessage = "ThreadDumpGenerator_Settings_Enabled";
	public static final String kThreadDumpGenDisabledMessage = "ThreadDumpGenerator_Settings_Disabled";
	public static final String KMaxStackLimitMessage = "ThreadDumpGenerator_Settings_MaxStackLimit";
	
	public static final String kDeadlockEnabledMessage = "Deadlockpoller_Settings_Enabled";
	public static final String kDeadlockDisabledMessage = "Deadlockpoller_Settings_Disabled";

	
	/**
	 * Companion poller object for provided deadlock poller service.
	 * @see com.dorratra.introscope.threaddump.common.IAgentThreadDumpService
	 */
	private class DeadlockPoller implements ITimestampedRunnable
	{
        /**
         * Stays null if the metric name is rejected; the error goes to the feedback channel.
         */
        private IntCounterDataRecorder fDeadlockCountMetric;
        /**
         * Holds the count from the most recent poll.
         */
        private int fLastDeadlockCount;

        public DeadlockPoller()
		{
            try
			{
                fDeadlockCountMetric = DataRecorderFactory.createIntCounterDataRecorder("Threads:Deadlock Count");
			} 
            catch (IllegalMetricNameException e) 
            {
                getFeedbackChannel().error(e);
			}
		}

        /**
         * On each heartbeat tick, asks the helper for the number of deadlocked threads and records
         * it as the current value, so the metric shows the latest poll rather than a running
         * total.
         */
        public void ITimestampedRunnable_execute(long nowInMillis)
		{
			int deadlockCount = fThreadDumpHelper.getDeadlockedThreadCount();
			fLastDeadlockCount = deadlockCount;
			fDeadlockCountMetric.recordCurrentValue(deadlockCount);			
		}
	}

	@Override
	public void activate() throws Exception 
	{
		super.activate();	
		fAgent = getAgent();
		fFeedback = fAgent.IAgent_getModuleFeedback();
		fLocalizer = fAgent.IAgent_getStringLocalizer();
		// Property defaults: dumps enabled, deadlock poller enabled, clamp 100000 elements.
		enable = getAgent().IAgent_getIndexedProperties().getBooleanProperty(threadDumpEnableKey, true);		
		deadLockPollerenable =  getAgent().IAgent_getIndexedProperties().getBooleanProperty(deadLockEnableKey, true);
		maxStackelemnt = getAgent().IAgent_getIndexedProperties().getLongProperty(MaxStackElementsKey, kMaxStackElementsDefault);
		fThreadDumpHelper = new AgentThreadDumpHelper(fFeedback, maxStackelemnt);
		if (fThreadDumpHelper!= null) {
			if(deadLockPollerenable) {
			// The interval is read only when the poller starts here; if the poller is disabled at
			// activation, the static value is left as it was.
			kDeadlockPollerInterval =  getAgent().IAgent_getIndexedProperties().getLongProperty(deadLockPollerKey, 15000L);			
			// The handle is kept so that passivate and the configuration listener can remove this
			// behavior.
			pollBehaviour = getAgent().IAgent_getCommonHeartbeat().addBehavior(new DeadlockPoller(),
					"Deadlock Poller", true, kDeadlockPollerInterval, false);
			}
			// The enable flag only chooses the log message here; the listener and snapshot helper
			// below are set up either way, and getThreadDump and getThreadStack check the flag on
			// each call.
			if (enable)
			{
				fFeedback.info(fLocalizer.IStringLocalizer_getLocalizedString(kThreadDumpGenEnabledMessage));
			}
			else
			{
				fFeedback.info(fLocalizer.IStringLocalizer_getLocalizedString(kThreadDumpGenDisabledMessage));

			}
			// The listener holds a reference to this bean; it is removed in passivate.
			fListener = new ThreadDumpConfigurationListener(this);
			fAgent.addConfigurationListener(fListener );
			// Selects the event format that sendThreadStackSnapshot(info, ...) builds: legacy
			// parameters or a JSON blob.
			useLegacyTraceType = getAgent().IAgent_getIndexedProperties().getBooleanProperty(useLegacyThreadSnapshotKey, true);
			// Defaults to false. Only when it is true is the snapshot helper created and made
			// visible to ErrorFeature, and collection sessions run only while that helper exists.
			boolean enableThreadSnapshot = getAgent().IAgent_getIndexedProperties().getBooleanProperty(sendThreadSnapshotOnEventKey, false);
			if (enableThreadSnapshot) {
				fThreadStackSnapshotHelper = new ThreadStackSnapshotHelper();
				ErrorFeature.setThreadStackHelper(fThreadStackSnapshotHelper);
			}
		}
		else {
			passivate();
		}
	}
	
	/**
	 * Registers this bean as IAgentThreadDumpService under the qualified agent name with the
	 * "Server" tag. A stored reference makes the call a no-op. An existing entry is logged at
	 * verbose only, and other failures log a warning. Either way the reference stays null, so a
	 * later call tries again.
	 */
	protected void createMessageService(String qualifiedAgentName) {
	    try
	    {
	    	if(fServiceReference.get() != null)
	    	{
				getFeedbackChannel().verbose(sModule, "The ThreadDump Extension has already registered its service with the EM");
				return;
	    	}
			
			getFeedbackChannel().verbose(sModule, "The ThreadDump Extension is attempting to register its service with the EM");
	    	fServiceReference.set(createMessageService2(IAgentThreadDumpService.class, qualifiedAgentName, new String[] {"Server"}));
		}
		catch(EntryAlreadyExistsException eae)
		{
			getFeedbackChannel().verbose(eae);
		}
		catch(Exception e)
		{
			getFeedbackChannel().warn(sModule, "The ThreadDump Extension failed to register its service with the EM");
			getFeedbackChannel().verbose(e);
		}
	}
	
	/**
	 * Failures while unregistering are logged at debug level; the reference has already been
	 * cleared, so a following createMessageService registers anew.
	 */
	protected void destroyMessageService(String qualifiedAgentName) {
	    try
	    {
	    	IMessageServiceReference ref = fServiceReference.getAndSet(null);
	    	if(ref != null)
	    	{
		    	ref.unregister();	 
	    	}
		}
		catch(Exception e)
		{
			getFeedbackChannel().debug(sModule, "The ThreadDump Extension failed to unregister its service with the EM");
			getFeedbackChannel().verbose(e);
		}
	}

	private void generateThreadMetrics() {
		if (this.fThreadStats == null)
			return;
		getAgent().IAgent_getCommonHeartbeat().addBehavior(new ThreadMetricPoller(),
				"Thread Metric Poller", true, 15000L, false);
	}

	@Override
	public void passivate() {
		// The listener, heartbeat behaviors and snapshot helper registered at activation are
		// released here. The service reference is handled elsewhere.
		if (fListener != null) {
			fAgent.removeConfigurationListener(fListener);
			fListener = null;
		}
		if (pollBehaviour != null) {
			fAgent.IAgent_getCommonHeartbeat().removeBehavior(pollBehaviour);
			pollBehaviour = null;
		}
		if (collectorSessionBehavior != null) {
			collectorSessionBehavior.close();
			collectorSessionBehavior = null;
		}
		if (fThreadStackSnapshotHelper != null) {
			// A bean that replaces this one is activated first; its helper stays.
			if (ErrorFeature.sThreadStackHelper == fThreadStackSnapshotHelper)
				ErrorFeature.setThreadStackHelper(null);
			fThreadStackSnapshotHelper = null;
		}
		super.passivate();

		return;
	}
	
	/**
	 * Reflects the shared static flag, so it can change after activation through the configuration
	 * listener.
	 */
	public boolean isThreadDumpSupported()
	{
		return enable;
	}

	/**
	 * Closes any running session before adding the new one, so at most one collector is registered
	 * through this bean. The stop time is absolute: started at T with duration 60000, the
	 * collector closes itself on the first tick after T+60000. interval is the heartbeat period.
	 * Returns true whenever no exception is thrown.
	 */
	public boolean startThreadStackCollectionSession(String namePattern, String state, long interval, long duration, int minStack, int maxStack, boolean isInstrumented, boolean isNotInstrumented) throws ConnectionException {
		IntervalHeartbeat heartbeat = getAgent().IAgent_getCommonHeartbeat();
		if(collectorSessionBehavior != null) {
			collectorSessionBehavior.close();
			collectorSessionBehavior = null;
		}
		// The collector is constructed after the old session is closed, so an invalid name regex
		// (PatternSyntaxException from Pattern.compile) leaves no session running at all.
		collectorSessionBehavior = heartbeat.addBehavior(new StackSnapShotCollector(namePattern, System.currentTimeMillis() + duration, state, minStack, maxStack, isInstrumented, isNotInstrumented), "Thread Dump Collector", true, interval, false);
		return true;
	}
	
	/**
	 * Returns true even when no session is running.
	 */
	public boolean stopThreadStackCollectionSession() throws ConnectionException {
		if(collectorSessionBehavior != null) {
			collectorSessionBehavior.close();
			collectorSessionBehavior = null;
		}
		return true;
	}
	/**
	 * Heartbeat task for one collection session: it takes a filtered dump on every tick and sends
	 * each thread as a snapshot until the stop time passes.
	 */
	private class StackSnapShotCollector implements ITimestampedRunnable {

		private final Pattern pattern;
		private final long stopTime;
		private final String state;
		private final int minStack;
		private final int maxStack;
		private final boolean isIntrumented;
		private final boolean isNotInstrumented;

		public StackSnapShotCollector(String threadNameRegex, long stopTime, String state, int minStack, int maxStack, boolean isInstrumented, boolean isNotInstrumented) {
			this.stopTime = stopTime;
			pattern = Pattern.compile(threadNameRegex);
			this.state = state;
			this.minStack = minStack;
			this.maxStack = maxStack;
			isIntrumented = isInstrumented;
			this.isNotInstrumented = isNotInstrumented;
		}
		@Override
		public void ITimestampedRunnable_execute(long millis) {
			// Ticks at or before stopTime collect; the first later tick, or any tick while no
			// snapshot helper is installed, ends the session.
			if (millis <= stopTime && fThreadStackSnapshotHelper != null) {
				fFeedback.debug(sModule, "Scheduled stack collection. Thread pattern: " + pattern.toString());				
				// The filter arguments are passed through unchanged; the result is keyed by thread
				// id.
				Map<Long, WilyThreadInfo> dump = fThreadDumpHelper.getThreadDump(pattern, state, minStack, maxStack, isIntrumented, isNotInstrumented);
				fFeedback.debug(sModule, "Collected " + dump.size() + " snapshots.");
				for(WilyThreadInfo info : dump.values()) {
					// Each entry is cast to WilyThreadInfoExtended and sent with the thread name
					// as the event text and no message.
					fThreadStackSnapshotHelper.sendThreadStackSnapshot((WilyThreadInfoExtended) info, info.getThreadName(), null);
				}
			} else {
				// The collector closes itself through the outer field, which also lets a later
				// start or stop see that no session is active.
				collectorSessionBehavior.close();
				collectorSessionBehavior = null;
			}
		}

	}
	protected IThreadDumpServiceCommon getServerThreadDumpService() throws ConnectionException, ServiceException
	{
		return getMessageService(IThreadDumpServiceCommon.class);
	}
	
	/**
	 * Disabled dumps raise TDAgentException, while a missing helper is reported as an error dump
	 * inside the returned wrapper instead of being thrown.
	 */
	public WrapperWilyThreaddump getThreadDump(String agentName, String creationInfo)
			throws TDAgentException {

		if (!enable) {
			throw new TDAgentException(ThreadDumpError.Status.ThreadDumpNotActive, new Object[0]);
		}

		if (fThreadDumpHelper == null) {
			IsengardError isengError = new IsengardError("fThreadDumpHelper == null");
			ThreadDumpError e = new ThreadDumpError(isengError);
			return WrapperWilyThreaddump.createAnErrorTD(e);
		}
		WrapperWilyThreaddump td = fThreadDumpHelper.getThreadDump(creationInfo, false, agentName);
		
		return td;
	}
	

	/**
	 * Returns null when dumps are disabled, when the helper is missing, or when the lookup for the
	 * thread id fails; a failure is logged only at debug level.
	 */
	public WilyThreadInfo getThreadStack(Thread t) {
		WilyThreadInfoExtended extended = null;

		if ((enable) && (this.fThreadDumpHelper != null)) {
			try {
				extended = fThreadDumpHelper.getThreadInfo(t.getId());
			} catch (TDAgentException e) {
				fFeedback.debug(sModule, "getThreadInfo failed.", e);
			}

		}

		return extended;
	}

	/**
	 * Harvests the thread metrics under the "Threads|" prefix, using the current time as both
	 * bounds, and records each one through a recorder named by its attribute URL. Values are
	 * truncated to int: 12.7 is recorded as 12.
	 */
	private class ThreadMetricPoller implements ITimestampedRunnable {
		@Override
		public void ITimestampedRunnable_execute(long nowInMillis) {
			long time = System.currentTimeMillis();
			try {
				AgentMetricData[] metrics = ThreadDumpBean.this.fThreadStats.harvestThreadMetrics(time, time,
						"Threads|");
				for (int i = 0; i < metrics.length; i++) {
					IntCounterDataRecorder recorder = DataRecorderFactory.createIntCounterDataRecorder(
							metrics[i].getAgentMetric().getAttributeURL());
					recorder.recordCurrentValue((int) metrics[i].getDataValue().getValueAsDouble(0.0D));
				}
			} catch (BadlyFormedNameException e) {
				e.printStackTrace();
			} catch (IllegalMetricNameException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Compares the new property values with the shared static flags so that only real changes log
	 * a message or touch the heartbeat.
	 */
	private static class ThreadDumpConfigurationListener implements IConfigurationListener {

		ThreadDumpBean parent;
		public ThreadDumpConfigurationListener(ThreadDumpBean parent) {
			this.parent = parent;
		}
		@Override
		public void onChange(IndexedProperties props) {
			// Defaults match those used in activate, so a property that is removed reads as
			// enabled.
			boolean isenable = props.getBooleanProperty(threadDumpEnableKey, true);
			boolean isDpollerenabled = props.getBooleanProperty(deadLockEnableKey, true);
			if (isenable != enable) {
				enable = isenable;
				if (enable) {
					parent.fFeedback.info(parent.fLocalizer.IStringLocalizer_getLocalizedString(kThreadDumpGenEnabledMessage));
				}
				else {
					parent.fFeedback.info(parent.fLocalizer.IStringLocalizer_getLocalizedString(kThreadDumpGenDisabledMessage));
					
				}
			}
			if (isDpollerenabled != deadLockPollerenable) {
				deadLockPollerenable = isDpollerenabled;
				if (deadLockPollerenable) {
					// Re-enabling reuses kDeadlockPollerInterval; the interval property is not
					// read again here.
					parent.pollBehaviour = parent.fAgent.IAgent_getCommonHeartbeat().addBehavior(parent.new DeadlockPoller(),
							"Deadlock Poller", true, kDeadlockPollerInterval, false);
					parent.fFeedback.info(parent.fLocalizer.IStringLocalizer_getLocalizedString(kDeadlockEnabledMessage));
				}
				else {
					// Removes the behavior stored by activate or by the last re-enable.
					parent.fAgent.IAgent_getCommonHeartbeat().removeBehavior(parent.pollBehaviour);
					parent.fFeedback.info(parent.fLocalizer.IStringLocalizer_getLocalizedString(kDeadlockDisabledMessage));				
				}
			}
			
		}
		
	}
	/**
	 * Adapter installed into ErrorFeature. The overloads funnel down to the eight-argument
	 * variant, which resolves a thread stack, and then to the info-based variant, which builds and
	 * queues the event; the session methods delegate to the bean.
	 */
	private class ThreadStackSnapshotHelper implements IThreadStackSnapshotHelper {
		@Override
		public boolean startThreadDumpSession(String namePattern, String state, long interval, long duration, int minStack, int maxStack, boolean isInstrumented, boolean isNotInstrumented) {
			try {
				// A ConnectionException is reported as false instead of propagating.
				return startThreadStackCollectionSession(namePattern, state, interval, duration, minStack, maxStack, isInstrumented, isNotInstrumented);
			} catch (ConnectionException e) {
				return false;
			}
		}
		@Override
		public boolean stopThreadDumpSession() {
			try {
				return stopThreadStackCollectionSession();
			} catch (ConnectionException e) {
				return false;
			}
		}
		@Override
		public void sendThreadStackSnapshot(String component, String event, String message, String corid, String txid, IStackElement data) {
			sendThreadStackSnapshot(component, event, message, null, corid, txid, data);
		}
		@Override
		public void sendThreadStackSnapshot(String component, String event, String message, String corid, String txid, Thread t) {
			sendThreadStackSnapshot(component, event, message, null, corid, txid, t);
		}
		@Override
		public void sendThreadStackSnapshot(String component, String event, String message, Throwable error, String corid, String txid, IStackElement data) {
			// Sends nothing unless the element's runnable is a Thread.
			Runnable r = data.getMyThread();
			if(r instanceof Thread) {
				Thread t = (Thread) r;
				sendThreadStackSnapshot(component, event, message, error, corid, txid, t);
			}
		}
		@Override
		public void sendThreadStackSnapshot(String component, String event, String message, Throwable error, String corid, String txid, Thread t) {
			sendThreadStackSnapshot(component, event, message, error, null, corid, txid, t);
		}

		@Override
		public void sendThreadStackSnapshot(String component, String event, String message, Throwable error, StackTraceElement[] stack, String corid, String txid, Thread t) {
			long tid = 0;
			tid = t.getId();
			WilyThreadInfoExtended info;
			try {
				// Stack precedence: an explicit stack first, then the error's stack trace, and
				// only when both are absent a live lookup of the thread by id through the helper.
				if(stack == null && error != null) {
					stack = error.getStackTrace();
		    	}
				if (stack == null) {
					info = fThreadDumpHelper.getThreadInfo(tid);
				}
				else {					
						// Builds the info from the supplied stack and thread without querying the
						// helper.
						info = new WilyThreadInfoExtended(t, stack);				
				}
				info.setTrxTraceId(txid);
				info.setCorrelationId(corid);
				info.setComponent(component);
				
				sendThreadStackSnapshot(info, event, message);
			} catch (TDAgentException e) {
				fFeedback.error(sModule, "Thread dump error " + e.getMessage());
				fFeedback.debug(sModule, "Caught exception: ", e);
			}

		}
		
		@Override
		public void sendThreadStackSnapshot(WilyThreadInfoExtended info, String event, String message) {
			String component = info.getComponent();
			StringBuilder rootname = new StringBuilder();
			String txid = info.getTrxTraceId();
			String corid = info.getCorrelationId();
			if(component != null) {
				rootname.append(component);
				rootname.append(" ");
			}
			rootname.append(event);
			rootname.append(" Thread Snapshot ");
			rootname.append("(");
			rootname.append(info.getStackLen());
			rootname.append(" frames)");
			long timestamp = info.getTimestamp();
			// A zero timestamp counts as unset; the current time is written back into the info so
			// that the JSON form carries it too.
			if(timestamp == 0L) {
				timestamp = System.currentTimeMillis();
				info.setTimestamp(timestamp);
			}
			// The component is created with a duration of 0 ms.
			TransactionComponentData tcdata = TransactionComponentData.createMilliSecTransactionComponentData(rootname.toString(), timestamp, 0L);

			// The non-legacy form tags the trace type "X" and carries the whole info as
			// pretty-printed JSON. The legacy form sets separate parameters, with each stack frame
			// followed by "<br>" and a newline.
			if(!useLegacyTraceType) {
				tcdata.setParameterValue("Trace Type", "X");
				Gson gson = (new GsonBuilder()).setPrettyPrinting().create();
				String jsonString = gson.toJson(info);
				tcdata.setParameterValue("Thread Info", jsonString);
				if (fFeedback.isTraceEnabled(sModule)) {
					fFeedback.trace(sModule, jsonString);
				}
			} else {				
				tcdata.setParameterValue("Trace Type", "ErrorSnapshot");
				StackTraceElement[] stacktrace = info.getStackTrace();
				StringBuilder sb = new StringBuilder();
				for(StackTraceElement e : stacktrace) {
					sb.append(e.toString());
					sb.append("<br>");
					sb.append("\n");
				}
				tcdata.setParameterValue("Thread Name", info.getThreadName());
				tcdata.setParameterValue("Thread Id", Long.toString(info.getThreadID()));
				tcdata.setParameterValue("Thread Stack", sb.toString());
				tcdata.setParameterValue("Thread Stack Length", Integer.toString(info.getStackLen()));
				tcdata.setParameterValue("Thread State", info.getThreadState());
				
			}
			// Transaction trace and correlation ids are added only when present.
			if(txid != null) {
				tcdata.setParameterValue("TxnTraceId", txid);
				info.setTrxTraceId(txid);
			}
			if(corid != null) {
				tcdata.setParameterValue("CorGUID", corid);
			}			
			// The finished component is handed to the agent's event queue rather than sent
			// directly.
			fAgent.IAgent_queueEvent(tcdata);
		}
	}
}
