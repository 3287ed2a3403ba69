/*
 * Serves thread dumps through an agent message service, publishes a deadlock count on the common
 * heartbeat, and turns thread stacks into queued transaction-trace events. activate reads
 * properties into static flags, builds the AgentThreadDumpHelper that every path queries,
 * schedules a DeadlockPoller, and registers a configuration listener that flips those flags and
 * the poller at runtime. When auto stack traces are on, it also installs a
 * ThreadStackSnapshotHelper into ErrorFeature. A collection session is one heartbeat behavior
 * whose StackSnapShotCollector feeds matching threads to that helper until its stop time.
 * passivate releases each registration and nulls its handle.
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
import java.util.regex.Pattern;

public class ThreadDumpBean extends AAgentBean implements IAgentThreadDumpService
{
	private static final String kThreadMetricPrefix = "Threads|";
	private AgentThreadDumpHelper fThreadDumpHelper;
	private ThreadStackSnapshotHelper fThreadStackSnapshotHelper;
	private ThreadTracking fThreadStats;
	/**
	 * Static, so it is shared by all instances. activate overwrites the default from the
	 * deadlockpollerinterval property, and the listener reuses the stored value when it re-adds
	 * the poller.
	 */
	private static long kDeadlockPollerInterval = 15000L;
	private static final int kThreadMetricPollerInterval = 15000;
	private IMessageServiceReference fServiceReference;
	private static final Module sModule = new Module("ThreadDump");
	/**
	 * Read once in activate and handed to the helper's constructor; the configuration listener
	 * does not re-read it.
	 */
	private static long maxStackelemnt = 0;
	/**
	 * Static and flipped by the listener, so the change is seen by every instance. It gates
	 * getThreadDump and getThreadStack and is what isThreadDumpSupported reports.
	 */
	private static boolean enable = true;
	private static boolean deadLockPollerenable = true;
	/**
	 * Chooses the payload format in sendThreadStackSnapshot(WilyThreadInfo, ...): separate string
	 * parameters when true, one JSON parameter when false.
	 */
	private static boolean useLegacyTraceType = true;
	private static String MaxStackElementsKey = "introscope.agent.threaddump.MaxStackElementsClamp";

	/**
	 * Defaults applied where these are read: enable true, deadlock poller true, auto stack trace
	 * false, legacy format true.
	 */
	private static String threadDumpEnableKey = "introscope.agent.threaddump.enable";
	private static String deadLockEnableKey = "introscope.agent.threaddump.deadlockpoller.enable";
	private static String deadLockPollerKey = "introscope.agent.threaddump.deadlockpollerinterval";
	private static String sendThreadSnapshotOnEventKey = "introscope.agent.threaddump.auto.stacktrace.enable";
	private static String useLegacyThreadSnapshotKey = "introscope.agent.threaddump.auto.stacktrace.legacy";
	private static int kMaxStackElementsDefault = 100000;
	private IAgent fAgent;
	/**
	 * Handle kept so passivate and the listener can remove the deadlock poller from the heartbeat.
	 */
	private IRegisteredBehavior pollBehaviour;
	/**
	 * Holds at most one collection session; starting a new session closes the previous one first.
	 */
	private IRegisteredBehavior collectorSessionBehavior;
	private IConfigurationListener fListener;
	private IModuleFeedbackChannel fFeedback;
	private IStringLocalizer fLocalizer;
	public static final String kThreadDumpGenEnabledMessage = "ThreadDumpGenerator_Settings_Enabled";
	public static final String kThreadDumpGenDisabledMessage = "ThreadDumpGenerator_Settings_Disabled";
	public static final String KMaxStackLimitMessage = "ThreadDumpGenerator_Settings_MaxStackLimit";
	public static final String kDeadlockEnabledMessage = "Deadlockpoller_Settings_Enabled";
	public static final String kDeadlockDisabledMessage = "Deadlockpoller_Settings_Disabled";

	public void activate()
			throws Exception
	{
		super.activate();
		fAgent = getAgent();
		fFeedback = fAgent.IAgent_getModuleFeedback();
		fLocalizer = fAgent.IAgent_getStringLocalizer();
		// The flags are read before the helper is built because the poller and the listener act on
		// them.
		enable = getAgent().IAgent_getIndexedProperties().getBooleanProperty(threadDumpEnableKey, true);
		deadLockPollerenable = getAgent().IAgent_getIndexedProperties().getBooleanProperty(deadLockEnableKey, true);
		maxStackelemnt = getAgent().IAgent_getIndexedProperties().getLongProperty(MaxStackElementsKey,
				kMaxStackElementsDefault);
		// Must exist before the DeadlockPoller is scheduled, since each poller tick calls
		// getDeadlockedThreadCount on it.
		fThreadDumpHelper = new AgentThreadDumpHelper(fFeedback, maxStackelemnt);

		if (fThreadDumpHelper != null)
		{
			if (deadLockPollerenable)
			{
				kDeadlockPollerInterval = getAgent().IAgent_getIndexedProperties().getLongProperty(deadLockPollerKey,
						15000L);
				pollBehaviour = getAgent().IAgent_getCommonHeartbeat().addBehavior(new DeadlockPoller(),
						"Deadlock Poller", true, kDeadlockPollerInterval, false);
			}

			if (enable)
			{
				fFeedback.info(fLocalizer.IStringLocalizer_getLocalizedString(kThreadDumpGenEnabledMessage));

			}
			else
			{
				fFeedback.info(fLocalizer.IStringLocalizer_getLocalizedString(kThreadDumpGenDisabledMessage));
			}
			// Registered only after the flags hold their initial values, because the listener acts
			// only when a new property value differs from the stored one.
			fListener = new ThreadDumpConfigurationListener(this);
			fAgent.addConfigurationListener(fListener);
			useLegacyTraceType = getAgent().IAgent_getIndexedProperties().getBooleanProperty(
					useLegacyThreadSnapshotKey, true);
			// Without this property no snapshot helper is installed, and a StackSnapShotCollector
			// then closes its own session on the first tick because fThreadStackSnapshotHelper is
			// null.
			boolean enableThreadSnapshot = getAgent().IAgent_getIndexedProperties().getBooleanProperty(sendThreadSnapshotOnEventKey, false);
			if (enableThreadSnapshot)
			{
				fThreadStackSnapshotHelper = new ThreadStackSnapshotHelper();
				ErrorFeature.setThreadStackHelper(fThreadStackSnapshotHelper);
			}
		}
		else
		{
			passivate();
		}
	}

	/**
	 * Synchronized together with destroyMessageService so that register and unregister cannot
	 * interleave on fServiceReference. A second call while registered only logs. An
	 * EntryAlreadyExistsException is logged at verbose level, and any other failure is logged as a
	 * warning.
	 */
	protected synchronized void createMessageService(String qualifiedAgentName)
	{
		try
		{
			if (fServiceReference != null)
			{
				getFeedbackChannel().verbose(sModule,
						"The ThreadDump Extension has already registered its service with the EM");

				return;
			}

			getFeedbackChannel().verbose(sModule,
					"The ThreadDump Extension is attempting to register its service with the EM");

			// Registers this bean as the IAgentThreadDumpService under the qualified agent name.
			fServiceReference = createMessageService2(IAgentThreadDumpService.class, qualifiedAgentName,
					new String[] { "Server" });
		}
		catch (EntryAlreadyExistsException eae)
		{
			getFeedbackChannel().verbose(eae);
		}
		catch (Exception e)
		{
			getFeedbackChannel().warn(sModule,
					"The ThreadDump Extension failed to register its service with the EM");
			getFeedbackChannel().verbose(e);
		}
	}

	/**
	 * Clears the reference only after unregister succeeds. If unregister throws, the reference
	 * stays set, and createMessageService will then keep reporting that the service is already
	 * registered.
	 */
	protected synchronized void destroyMessageService(String qualifiedAgentName)
	{
		try
		{
			if (fServiceReference != null)
			{
				fServiceReference.unregister();
				fServiceReference = null;
			}
		}
		catch (Exception e)
		{
			getFeedbackChannel().debug(sModule,
					"The ThreadDump Extension failed to unregister its service with the EM");
			getFeedbackChannel().verbose(e);
		}
	}

	private void generateThreadMetrics()
	{
		// The poller reads fThreadStats on every tick, so nothing is scheduled while it is null.
		if (fThreadStats == null)
		{
			return;
		}
		getAgent().IAgent_getCommonHeartbeat().addBehavior(new ThreadMetricPoller(), "Thread Metric Poller", true, 15000, false);
	}

	/**
	 * Each handle is nulled after release, so a repeated call skips the parts already released
	 * before delegating to the superclass.
	 */
	public void passivate()
	{
		if (fListener != null)
		{
			fAgent.removeConfigurationListener(fListener);
			fListener = null;
		}
		if (pollBehaviour != null)
		{
			fAgent.IAgent_getCommonHeartbeat().removeBehavior(pollBehaviour);
			pollBehaviour = null;
		}
		if (collectorSessionBehavior != null)
		{
			collectorSessionBehavior.close();
			collectorSessionBehavior = null;
		}
		if (fThreadStackSnapshotHelper != null)
		{
			// A bean that replaces this one is activated first; its helper stays.
			if (ErrorFeature.sThreadStackHelper == fThreadStackSnapshotHelper)
			{
				ErrorFeature.setThreadStackHelper(null);
			}
			fThreadStackSnapshotHelper = null;
		}
		super.passivate();
	}

	public boolean isThreadDumpSupported()
	{
		return enable;
	}

	/**
	 * Closes any running session before adding the new one, so only one collector is active. The
	 * stop time is an absolute millisecond value. For example, a start at time 1000 with duration
	 * 60000 gives stopTime 61000: a tick at 61000 still collects, and a tick at 61001 closes the
	 * session. Returns true whenever no exception escapes.
	 */
	public boolean startThreadStackCollectionSession(String namePattern, String state, long interval, long duration,
			int minStack, int maxStack, boolean isInstrumented, boolean isNotInstrumented)
			throws ConnectionException
	{
		IntervalHeartbeat heartbeat = getAgent().IAgent_getCommonHeartbeat();
		if (collectorSessionBehavior != null)
		{
			collectorSessionBehavior.close();
			collectorSessionBehavior = null;
		}
		collectorSessionBehavior = heartbeat.addBehavior(new StackSnapShotCollector(namePattern, System
				.currentTimeMillis() + duration, state, minStack, maxStack, isInstrumented, isNotInstrumented),
				"Thread Dump Collector", true, interval, false);

		return true;
	}

	/**
	 * Safe to call with no session running; returns true in both cases.
	 */
	public boolean stopThreadStackCollectionSession()
			throws ConnectionException
	{
		if (collectorSessionBehavior != null)
		{
			collectorSessionBehavior.close();
			collectorSessionBehavior = null;
		}

		return true;
	}

	protected IThreadDumpServiceCommon getServerThreadDumpService()
			throws ConnectionException, ServiceException
	{
		return (IThreadDumpServiceCommon) getMessageService(IThreadDumpServiceCommon.class);
	}

	/**
	 * A disabled generator is reported by exception, while a missing helper is reported as an
	 * error wrapper in the returned dump.
	 */
	public WrapperWilyThreaddump getThreadDump(String agentName, String creationInfo)
			throws TDAgentException
	{
		if (!enable)
		{
			throw new TDAgentException(ThreadDumpError.Status.ThreadDumpNotActive, new Object[0]);
		}

		if (fThreadDumpHelper == null)
		{

			ThreadDumpError e = new ThreadDumpError(new IsengardError("fThreadDumpHelper == null"));

			return WrapperWilyThreaddump.createAnErrorTD(e);
		}

		WrapperWilyThreaddump td = fThreadDumpHelper.getThreadDump(creationInfo, false, agentName);

		return td;
	}

	/**
	 * Returns nothing to the caller; a TDAgentException from the helper is only logged at debug
	 * level.
	 */
	public void getThreadStack(Thread t)
	{
		if ((enable) && (fThreadDumpHelper != null))
		{
			try
			{
				fThreadDumpHelper.getThreadInfo(t.getId());
			}
			catch (TDAgentException e)
			{
				fFeedback.debug(sModule, "getThreadInfo failed.", e);
			}
		}
	}

	/**
	 * Each tick harvests metrics under the "Threads|" prefix and records each one as an int
	 * counter named by its attribute URL. The double value is truncated by the cast, so 12.9
	 * becomes 12. A name exception thrown inside the loop ends that tick, and the remaining
	 * metrics wait for the next tick.
	 */
	private class ThreadMetricPoller
			implements ITimestampedRunnable
	{
		private ThreadMetricPoller()
		{
		}

		public void ITimestampedRunnable_execute(long nowInMillis)
		{
			long time = System.currentTimeMillis();
			try
			{
				// Uses the wall-clock time for both harvest timestamps rather than the nowInMillis
				// passed by the heartbeat.
				AgentMetricData[] metrics = fThreadStats.harvestThreadMetrics(time, time, "Threads|");

				for (int i = 0; i < metrics.length; i++)
				{
					IntCounterDataRecorder recorder = DataRecorderFactory
							.createIntCounterDataRecorder(metrics[i].getAgentMetric().getAttributeURL());
					recorder.recordCurrentValue((int) metrics[i].getDataValue().getValueAsDouble(0.0D));
				}
			}
			catch (BadlyFormedNameException e)
			{
				e.printStackTrace();
			}
			catch (IllegalMetricNameException e)
			{
				e.printStackTrace();
			}
		}
	}

	private class DeadlockPoller
			implements ITimestampedRunnable
	{
		/**
		 * Stays null if the metric name is rejected in the constructor; the failure is logged
		 * there.
		 */
		private IntCounterDataRecorder fDeadlockCountMetric;
		private int fLastDeadlockCount;

		public DeadlockPoller()
		{
			try
			{
				this.fDeadlockCountMetric = DataRecorderFactory
						.createIntCounterDataRecorder("Threads:Deadlock Count");
			}
			catch (IllegalMetricNameException e)
			{
				getFeedbackChannel().error(e);
			}
		}

		public void ITimestampedRunnable_execute(long nowInMillis)
		{
			// Each tick records the current deadlock count as an absolute value, not as a delta
			// from the previous tick.
			int deadlockCount = fThreadDumpHelper.getDeadlockedThreadCount();

			this.fLastDeadlockCount = deadlockCount;
			this.fDeadlockCountMetric.recordCurrentValue(deadlockCount);
		}
	}

	/**
	 * Heartbeat task for one collection session. It holds the filter criteria and the absolute
	 * stop time given by startThreadStackCollectionSession.
	 */
	private class StackSnapShotCollector
			implements ITimestampedRunnable
	{
		private final Pattern pattern;
		private final long stopTime;
		private final String state;
		private final int minStack;
		private final int maxStack;
		private final boolean isIntrumented;
		private final boolean isNotInstrumented;

		public StackSnapShotCollector(String threadNameRegex, long stopTime, String state, int minStack, int maxStack,
				boolean isInstrumented, boolean isNotInstrumented)
		{
			this.stopTime = stopTime;
			// An invalid regex makes Pattern.compile throw PatternSyntaxException.
			// startThreadStackCollectionSession then fails after it has already closed any
			// previous session.
			this.pattern = Pattern.compile(threadNameRegex);
			this.state = state;
			this.minStack = minStack;
			this.maxStack = maxStack;
			this.isIntrumented = isInstrumented;
			this.isNotInstrumented = isNotInstrumented;
		}

		public void ITimestampedRunnable_execute(long nowInMillis)
		{
			if ((nowInMillis <= this.stopTime) && (ThreadDumpBean.this.fThreadStackSnapshotHelper != null))
			{

				fFeedback.debug(sModule, "Scheduled stack collection. Thread pattern: " + this.pattern.toString());

				// Filters by name pattern, state, stack depth range and instrumented flags, and
				// returns the matching threads keyed by id.
				Map<Long, WilyThreadInfo> dump = fThreadDumpHelper.getThreadDump(this.pattern, this.state,
						this.minStack, this.maxStack, this.isIntrumented, this.isNotInstrumented);

				fFeedback.debug(sModule, "Collected " + dump.size() + " snapshots.");

				for (WilyThreadInfo info : dump.values())
				{
					// The thread name serves as the operation, so the event root name reads
					// "<thread name> Thread Snapshot (n frames)", with the component prefixed only
					// if the info carries one.
					fThreadStackSnapshotHelper.sendThreadStackSnapshot(info,
							info.getThreadName(), null);
				}
			}
			else
			{
				// session expired or snapshots unavailable: end the collection session
				collectorSessionBehavior.close();
				// Clearing the field lets a later start or stop see that no session is running.
				collectorSessionBehavior = null;
			}
		}
	}

	/**
	 * A static nested class, so it reaches bean state through the explicit parent field. It
	 * compares each new property value with the static flag and acts only on a change, so repeated
	 * notifications with unchanged values do nothing.
	 */
	private static class ThreadDumpConfigurationListener
			implements IConfigurationListener
	{
		ThreadDumpBean parent;

		public ThreadDumpConfigurationListener(ThreadDumpBean parent)
		{
			this.parent = parent;
		}

		public void onChange(IndexedProperties props)
		{
			boolean isenable = props.getBooleanProperty(ThreadDumpBean.threadDumpEnableKey, true);
			boolean isDpollerenabled = props.getBooleanProperty(ThreadDumpBean.deadLockEnableKey, true);

			if (isenable != ThreadDumpBean.enable)
			{
				ThreadDumpBean.enable = isenable;

				if (ThreadDumpBean.enable)
				{
					this.parent.fFeedback.info(this.parent.fLocalizer
							.IStringLocalizer_getLocalizedString(ThreadDumpBean.kThreadDumpGenEnabledMessage));
				}
				else
				{
					this.parent.fFeedback.info(this.parent.fLocalizer
							.IStringLocalizer_getLocalizedString(ThreadDumpBean.kThreadDumpGenDisabledMessage));
				}
			}

			if (isDpollerenabled != ThreadDumpBean.deadLockPollerenable)
			{
				ThreadDumpBean.deadLockPollerenable = isDpollerenabled;

				if (ThreadDumpBean.deadLockPollerenable)
				{
					// Builds a fresh DeadlockPoller with the interval stored at activation; the
					// interval property is not re-read here.
					this.parent.pollBehaviour = this.parent.fAgent.IAgent_getCommonHeartbeat().addBehavior(
							this.parent.new DeadlockPoller(), "Deadlock Poller", true,
							ThreadDumpBean.kDeadlockPollerInterval, false);

					this.parent.fFeedback.info(this.parent.fLocalizer
							.IStringLocalizer_getLocalizedString(ThreadDumpBean.kDeadlockEnabledMessage));
				}
				else
				{
					this.parent.fAgent.IAgent_getCommonHeartbeat().removeBehavior(this.parent.pollBehaviour);
					this.parent.fFeedback.info(this.parent.fLocalizer
							.IStringLocalizer_getLocalizedString(ThreadDumpBean.kDeadlockDisabledMessage));
				}
			}
		}
	}

	/**
	 * Installed into ErrorFeature by activate. Its overloads funnel into the eight-argument form,
	 * which resolves a WilyThreadInfo and passes it to the form that builds and queues the event.
	 */
	private class ThreadStackSnapshotHelper
			implements IThreadStackSnapshotHelper
	{
		private ThreadStackSnapshotHelper()
		{
		}

		public boolean startThreadDumpSession(String namePattern, String state, long interval, long duration,
				int minStack, int maxStack, boolean includeActive, boolean includeInactive)

		{
			// A ConnectionException is swallowed, and the caller sees false instead.
			try
			{
				return ThreadDumpBean.this.startThreadStackCollectionSession(namePattern, state, interval,
						duration, minStack, maxStack, includeActive, includeInactive);
			}
			catch (ConnectionException e)
			{
			}
			return false;
		}

		public boolean stopThreadDumpSession()
		{
			try
			{
				return ThreadDumpBean.this.stopThreadStackCollectionSession();
			}
			catch (ConnectionException e)
			{
			}
			return false;
		}
 
		public void sendThreadStackSnapshot(String component, String event, String message, String corid, String txid, IStackElement data)
		{
			// Passes a null Throwable, so the stack comes from the element's thread unless that
			// thread is missing.
			sendThreadStackSnapshot(component, event, message, null, corid, txid, data);
		}
		
		public void sendThreadStackSnapshot(String component, String event, String message, String corid, String txid,
				Thread t)
		{
			sendThreadStackSnapshot(component, event, message, null, corid, txid, t);
		}

		public void sendThreadStackSnapshot(String component, String op, String message, Throwable error, String corid, String txid,
				IStackElement data)
		{
			// Only a Runnable that is a Thread can be snapshotted; for any other value nothing is
			// sent.
			Runnable r = data.getMyThread();

			if ((r instanceof Thread))
			{
				Thread t = (Thread) r;
				sendThreadStackSnapshot(component, op, message, error, corid, txid, t);
			}
 
		}

		public void sendThreadStackSnapshot(String component, String op, String message, Throwable error, String corid, String txid,
				Thread t)
		{
			sendThreadStackSnapshot(component, op, message, error, null, corid, txid, t);
		}

		public void sendThreadStackSnapshot(String component, String op, String message, Throwable error,
				StackTraceElement[] stack, String corid, String txid, Thread t)
		{
			// A null thread throws NullPointerException here, outside the try block, so it reaches
			// the caller.
			long tid = 0L;
			tid = t.getId();
			try
			{
				WilyThreadInfo info = null;
				// prefer an explicit stack, then the error's stack, else take a live snapshot of the thread
				if ((stack == null) && (error != null))
				{
					stack = error.getStackTrace();
				}
				if (stack == null)
				{
					info = fThreadDumpHelper.getThreadInfo(tid);
				}
				else
				{
					// A stack taken from an error or passed by the caller has no live thread data,
					// so the thread name is given as "UNKNOWN".
					info = new WilyThreadInfo("UNKNOWN", stack);
					info.setStackTrace(stack);
				}
				// The ids and component are stored on the info because the overload below reads
				// them back from it.
				info.setTrxTraceId(txid);
				info.setCorrelationId(corid);
				info.setComponent(component);
				sendThreadStackSnapshot(info, op, message);
			}
			catch (TDAgentException e)
			{
				fFeedback.error(sModule, "Thread dump error "+e.getMessage());
				fFeedback.debug(sModule, "Caught exception: ", e);
			}
		}

		/**
		 * Example: component "Servlet", op "Exception" and a 42-frame stack give the root name
		 * "Servlet Exception Thread Snapshot (42 frames)". The transaction id and correlation id
		 * are read back from the info, which is why the caller stores them there first.
		 */
		public void sendThreadStackSnapshot(WilyThreadInfo info, String op, String message)
		{
			String component = info.getComponent();
			StringBuilder rootname = new StringBuilder();
			String txid = info.getTrxTraceId();
			String corid = info.getCorrelationId();

			if (component != null)
			{
				rootname.append(component).append(" ");
			}

			rootname.append(op).append(" Thread Snapshot (").append(info.getStackLen()).append(" frames)");

			long timestamp = info.getTimestamp();
			// A zero timestamp is replaced with the current time and written back, so the JSON
			// form also carries it.
			if (timestamp == 0L)
			{
				timestamp = System.currentTimeMillis();
				info.setTimestamp(timestamp);
			}

			// Created with a zero duration; the snapshot is a single point in time.
			TransactionComponentData tcdata = TransactionComponentData
					.createMilliSecTransactionComponentData(rootname.toString(), timestamp, 0L);
			
			// legacy format sends the stack as separate parameters, otherwise the whole info as JSON
			if(ThreadDumpBean.useLegacyTraceType){
				tcdata.setParameterValue("Trace Type", "ErrorSnapshot");
				
				StackTraceElement[] stacktrace = info.getStackTrace();
				StringBuilder sb = new StringBuilder();
				// Each frame is followed by "<br>", so frames a and b become "a<br>b<br>".
				for (StackTraceElement e : stacktrace)
				{
					sb.append(e.toString()).append("<br>");
				}
				tcdata.setParameterValue("Thread Name", info
						.getThreadName());
				tcdata.setParameterValue("Thread Id", Long.toString(info
						.getThreadID()));

				tcdata.setParameterValue("Thread Stack", sb.toString());
				tcdata.setParameterValue("Thread Stack Length", Integer
						.toString(info.getStackLen()));
				tcdata.setParameterValue("Thread State", info
						.getThreadState());
			}else{
				tcdata.setParameterValue("Trace Type", "X");
				// Pretty-printed JSON serialization of the whole info object, including the ids
				// and component set earlier.
				Gson gson = new GsonBuilder().setPrettyPrinting().create();
				String jsonString = gson.toJson(info);
				tcdata.setParameterValue("Thread Info", jsonString);
				if( fFeedback.isTraceEnabled(sModule))
					fFeedback.trace(sModule, jsonString);
			}
			// The ids are added only when present, so events without a transaction carry neither
			// parameter.
			if (txid != null)
			{
				tcdata.setParameterValue("TxnTraceId", txid);
				info.setTrxTraceId(txid);
			}
			if (corid != null)
			{
				tcdata.setParameterValue("CorGUID", corid);
			}
			// Hands the finished event to the agent's queue for sending.
			fAgent.IAgent_queueEvent(tcdata);
		}
	}
}
