/*
 * Serves thread dumps on request, polls for deadlocked threads and can attach thread snapshots to
 * error events. activate reads its settings from the agent's indexed properties into static flags,
 * builds the ThreadDumpHelper, schedules a DeadlockPoller on the common heartbeat, registers a
 * configuration listener and, when enabled, installs a snapshot helper on ErrorFeature. The static
 * enable and deadlock flags are shared with the listener, which flips them at runtime.
 * getThreadDump and getThreadStack check enable on every call. passivate removes the listener and
 * the poller before delegating to the superclass.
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
import com.dorratra.introscope.threaddump.common.ThreadDumpHelper;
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
import com.dorratra.util.properties.IndexedProperties;
import com.dorratra.util.text.IStringLocalizer;

/**
 * Agent bean that exposes IAgentThreadDumpService; all dump and deadlock work goes through the
 * single ThreadDumpHelper built in activate.
 */
public class ThreadDumpBean extends AAgentBean implements IAgentThreadDumpService{
	private ThreadDumpHelper fThreadDumpHelper; 
	private ThreadTracking fThreadStats;
	/**
	 * Defaults to 15000 ms. It is overwritten from the property only when the poller is enabled at
	 * activation, and the listener reuses whatever value it holds when it re-enables the poller.
	 */
	private static long kDeadlockPollerInterval = 15 * 1000;
	private IMessageServiceReference fServiceReference;
	private static final Module sModule = new Module("Thread dump");
	/**
	 * Static, so every instance and the static listener class read and write the same flags; both
	 * start true and are reloaded on activation.
	 */
	private static boolean enable = true;
	private static boolean deadLockPollerenable = true;
	private static String CachedTimeKey = "introscope.agent.threaddump.timecached";
	private static String MaxStackElementsKey = "introscope.agent.threaddump.MaxStackElementsClamp";
	private static String threadDumpEnableKey = "introscope.agent.threaddump.enable";
	private static String deadLockEnableKey = "introscope.agent.threaddump.deadlockpoller.enable";
	private static String deadLockPollerKey = "introscope.agent.threaddump.deadlockpollerinterval";
	private static String sendThreadSnapshotOnErrorKey = "introscope.agent.threaddump.sendOnError.enable";
	private IAgent fAgent;
	private IRegisteredBehavior pollBehaviour;
	private IConfigurationListener fListener;
	private IModuleFeedbackChannel fFeedback;
	private IStringLocalizer fLocalizer;
	public final static String kThreadDumpGenEnabledMessage = "ThreadDumpGenerator_Settings_Enabled";
	public final static String kThreadDumpGenDisabledMessage = "ThreadDumpGenerator_Settings_Disabled";
	public final static String KMaxStackLimitMessage = "ThreadDumpGenerator_Settings_MaxStackLimit";
	public final static String kDeadlockEnabledMessage = "Deadlockpoller_Settings_Enabled";
	public final static String kDeadlockDisabledMessage = "Deadlockpoller_Settings_Disabled";

	
	/**
	 * Clamp handed to ThreadDumpHelper when the MaxStackElementsClamp property is absent.
	 */
	private static int kMaxStackElementsDefault=100000;
	private static long maxStackelemnt = 0;
	@Override
	public void	activate()throws Exception {
		super.activate();
		fAgent = this.getAgent();
		fFeedback = fAgent.IAgent_getModuleFeedback();
		fLocalizer = fAgent.IAgent_getStringLocalizer();
		
		// Both switches default to true when their property is missing, matching the defaults the
		// listener uses later.
		enable = getAgent().IAgent_getIndexedProperties().getBooleanProperty(threadDumpEnableKey,true);
		deadLockPollerenable = getAgent().IAgent_getIndexedProperties().getBooleanProperty(deadLockEnableKey, true);
		maxStackelemnt = getAgent().IAgent_getIndexedProperties().getLongProperty(MaxStackElementsKey, kMaxStackElementsDefault);
		
		fThreadDumpHelper = new ThreadDumpHelper(maxStackelemnt);
		
		if(fThreadDumpHelper != null){
			if (deadLockPollerenable) {
				kDeadlockPollerInterval = getAgent().IAgent_getIndexedProperties().getLongProperty(deadLockPollerKey, 15*1000);
				// The returned behavior is kept so that passivate or the listener can later remove
				// this exact poller from the heartbeat.
				pollBehaviour = getAgent().IAgent_getCommonHeartbeat().addBehavior(new DeadlockPoller(),"Deadlock Poller", true,kDeadlockPollerInterval, false);
			}
			if(enable){
				fFeedback.info(fLocalizer.IStringLocalizer_getLocalizedString(kThreadDumpGenEnabledMessage));
			}
			else{
				fFeedback.info(fLocalizer.IStringLocalizer_getLocalizedString(kThreadDumpGenDisabledMessage));
			}

			// Registered only after the flags are loaded, so the listener's change checks compare
			// against the values just read.
			fListener = new ThreadDumpConfigurationListener(this);
			fAgent.addConfigurationListener(fListener);
			
			// send thread snapshot on error
			boolean enableThreadSnapshot = (getAgent().IAgent_getIndexedProperties().getBooleanProperty(sendThreadSnapshotOnErrorKey, false));
			// Defaults to false and is read only here; the configuration listener does not watch
			// this key, so changing it takes effect on the next activation.
			if (enableThreadSnapshot) {
				ErrorFeature.setThreadStackHelper(new ThreadStackSnapshotHelper());
			}
		}
		else{
			passivate();
		}

	}

	/**
	 * Synchronized together with destroyMessageService so that registration and unregistration
	 * cannot interleave. A non-null reference means the service is already registered and the call
	 * returns early. An EntryAlreadyExistsException is logged only at verbose level. On any other
	 * failure the reference stays null, so a later call tries again.
	 */
	protected synchronized void createMessageService(String qualifiedAgentName) {
	    try {
	    	if (fServiceReference != null) {
	            getFeedbackChannel().verbose(sModule, "The ThreadDump Extension has already registered its service with the EM");
	            return;
	        }
	        getFeedbackChannel().verbose(sModule, "The ThreadDump Extension is attempting to register its service with the EM");
	        fServiceReference = createMessageService2(IAgentThreadDumpService.class, qualifiedAgentName, new String[]{"Server"});
	    } catch (EntryAlreadyExistsException eae) {
	        getFeedbackChannel().verbose(eae);
	    } catch (Exception ex) {
	        getFeedbackChannel().error(sModule, "The ThreadDump Extension failed to register its service with the EM");
	        getFeedbackChannel().verbose(ex);
	    }
	}
	
	/**
	 * Clearing the reference lets createMessageService register again later. If unregister throws,
	 * the reference is left set and the failure is logged at debug level.
	 */
	protected synchronized void destroyMessageService(String qualifiedAgentName) {
	    try {
	        if (fServiceReference != null) {
	            fServiceReference.unregister();
	            fServiceReference = null;
	        }
	    } catch (Exception ex) {
	        getFeedbackChannel().debug(sModule, "The ThreadDump Extension failed to unregister its service with the EM");
	        getFeedbackChannel().verbose(ex);
	    }
	}

	private static final String kThreadMetricPrefix = "Threads|";
	private static final int kThreadMetricPollerInterval = 15000;
	/**
	 * Schedules a ThreadMetricPoller every 15000 ms. It returns early when no ThreadTracking is
	 * set, because the poller dereferences fThreadStats on every tick.
	 */
	@SuppressWarnings("unused")
	private void generateThreadMetrics() {
	    if (fThreadStats == null)
	        return;
	    getAgent().IAgent_getCommonHeartbeat().addBehavior(new ThreadMetricPoller(), "Thread Metric Poller", true, kThreadMetricPollerInterval, false);
	}
	
	@Override
	public void passivate() {
		// Undoes the listener and poller registrations made in activate, nulling each field so
		// that a repeated passivate skips them.
		if (fListener != null) {
			fAgent.removeConfigurationListener(fListener);
			fListener = null;
		}
		if (pollBehaviour != null) {
			fAgent.IAgent_getCommonHeartbeat().removeBehavior(pollBehaviour);
			pollBehaviour = null;
		}
		super.passivate();
	}
	@Override
	public boolean isThreadDumpSupported(){
		return enable;
	}
	protected IThreadDumpServiceCommon getServerThreadDumpService() throws ConnectionException, ServiceException {
	    // Looks up the server-side service by its interface class and casts the result to that
	    // interface.
	    return (IThreadDumpServiceCommon) getMessageService(IThreadDumpServiceCommon.class);
	}
	@Override
	public WrapperWilyThreaddump getThreadDump(String agentName,String creationInfo) throws TDAgentException {
		if(!enable){
			throw new TDAgentException(ThreadDumpError.Status.ThreadDumpNotActive);
		}
		if(fThreadDumpHelper == null){
			ThreadDumpError e = new ThreadDumpError(new IsengardError("fThreadDumpHelper == null"));
			return WrapperWilyThreaddump.createAnErrorTD(e);
		}
		return fThreadDumpHelper.getThreadDump(creationInfo,false,agentName);
	}
	@Override
	public void getThreadStack(Thread t) {
		if(enable){
			if(fThreadDumpHelper != null)
			{
				try {
					fThreadDumpHelper.getThreadInfo(t.getId());
				} catch (TDAgentException e) {
					fFeedback.debug(sModule, "getThreadInfo failed.", e);
				}
			}
		}
	}
	private class ThreadMetricPoller implements ITimestampedRunnable {
        @Override
        public void ITimestampedRunnable_execute(long nowInMillis) {
            // Uses the wall clock rather than nowInMillis, and passes the same instant as both
            // time arguments.
            long time = System.currentTimeMillis();
            try {
                AgentMetricData[] metrics = fThreadStats.harvestThreadMetrics(time, time, kThreadMetricPrefix);
                for (int i = 0; i < metrics.length; i++) {
                    // Creates one int counter per harvested metric, keyed by its attribute URL.
                    // The cast truncates the double value, so 3.9 is recorded as 3.
                    IntCounterDataRecorder recorder = DataRecorderFactory.createIntCounterDataRecorder(metrics[i].getAgentMetric().getAttributeURL());
                    recorder.recordCurrentValue((int)metrics[i].getDataValue().getValueAsDouble(0));
                }
            } catch (BadlyFormedNameException e) {
                // Either exception ends the loop, so metrics after the failing one are not
                // recorded on that tick.
                e.printStackTrace();
            } catch (IllegalMetricNameException e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * Records the helper's deadlocked-thread count on each heartbeat tick under the metric name
     * "Threads:Deadlock Count".
     */
    private class DeadlockPoller implements ITimestampedRunnable {
        private IntCounterDataRecorder fDeadlockCountMetric;
        private int fLastDeadlockCount;
        public DeadlockPoller() {
            try {
                // If the name is rejected, the error goes to the feedback channel and the recorder
                // stays null.
                fDeadlockCountMetric = DataRecorderFactory.createIntCounterDataRecorder("Threads:Deadlock Count");
            } catch (IllegalMetricNameException e) {
                getFeedbackChannel().error(e);
            }
        }
        @Override
        public void ITimestampedRunnable_execute(long nowInMillis) {
            int deadlockCount = fThreadDumpHelper.getDeadlockedThreadCount();
            if (deadlockCount != fLastDeadlockCount) {
                fLastDeadlockCount = deadlockCount;
            }
            // The current count is recorded on every tick, whether or not it changed since the
            // last tick.
            fDeadlockCountMetric.recordCurrentValue(deadlockCount);
        }
    }
	/**
	 * On each tick, requests a full thread dump under the agent's own name with "Perftester" as
	 * the creation info, printing any TDAgentException.
	 */
	private class Perftester implements ITimestampedRunnable{
		public Perftester() {

		}
		@Override
		public void ITimestampedRunnable_execute(long nowInMillis) {
			try{
				getThreadDump(getAgent().IAgent_getName(), "Perftester");
			}
			catch (TDAgentException E)
			{E.printStackTrace();
			}	
		}
	}

	/**
	 * Static nested class holding an explicit parent reference. On each configuration change it
	 * compares the new property values against the shared static flags and acts only when a flag
	 * actually changes, reporting each switch through the parent's localized feedback.
	 */
	private static class ThreadDumpConfigurationListener implements IConfigurationListener {
		ThreadDumpBean parent;
		public ThreadDumpConfigurationListener(ThreadDumpBean parent){
			this.parent = parent;
		}
		@Override
		public void onChange(IndexedProperties props) {
			boolean isenable = props.getBooleanProperty(threadDumpEnableKey, true);
			boolean isDpollerenabled = props.getBooleanProperty(deadLockEnableKey, true);
			if(isenable != enable ){
				enable = isenable;
				if(enable){
					parent.fFeedback.info(parent.fLocalizer.IStringLocalizer_getLocalizedString(kThreadDumpGenEnabledMessage));
				}
				else{
					parent.fFeedback.info(parent.fLocalizer.IStringLocalizer_getLocalizedString(kThreadDumpGenDisabledMessage));
				}

			}
			if(isDpollerenabled != deadLockPollerenable){
				deadLockPollerenable = isDpollerenabled;
				if(deadLockPollerenable){
					// Creates a fresh DeadlockPoller bound to the parent and replaces the stored
					// behavior reference, so the next disable removes this new poller.
					parent.pollBehaviour = parent.fAgent.IAgent_getCommonHeartbeat().addBehavior(parent.new DeadlockPoller(),"Deadlock Poller",true, kDeadlockPollerInterval, false);
					parent.fFeedback.info(parent.fLocalizer.IStringLocalizer_getLocalizedString(kDeadlockEnabledMessage));
				}
				else{
					// Removes whichever behavior is currently stored in pollBehaviour.
					parent.fAgent.IAgent_getCommonHeartbeat().removeBehavior(parent.pollBehaviour);
					parent.fFeedback.info(parent.fLocalizer.IStringLocalizer_getLocalizedString(kDeadlockDisabledMessage));
				}
			}
			
		}
	}
	
	/**
	 * The four overloads all end in the five-argument Thread version; the overloads without an
	 * error argument pass null for it.
	 */
	private class ThreadStackSnapshotHelper implements IThreadStackSnapshotHelper {	
		@Override
		public void sendThreadStackSnapshot(String event, String message, String txid, IStackElement data) {
			sendThreadStackSnapshot(event, message, null, txid, data);
		}

		@Override
		public void sendThreadStackSnapshot(String event, String message, String txid, Thread t) {
			sendThreadStackSnapshot(event, message, null, txid, t);
		}
		
		@Override
		public void sendThreadStackSnapshot(String event, String message, Throwable error, String txid, IStackElement data) {
			
			 // The element's owner is returned as a Runnable, and a snapshot is sent only when
			 // that owner is a Thread; otherwise the call does nothing.
			 Runnable r = data.getMyThread(); 
			 if (r instanceof Thread) {
				 Thread t = (Thread) r;
				 sendThreadStackSnapshot(event, message, error, txid, t);				 
			 }
		}
		
		@Override
		public void sendThreadStackSnapshot(String event, String message, Throwable error, String txid, Thread t) {
			long tid = 0L;
			

			tid = t.getId();
			
			try {
				WilyThreadInfo info = fThreadDumpHelper.getThreadInfo(tid);				

				// When a throwable is supplied, its stack trace replaces the captured one, so the
				// event shows where the error was created instead of where the snapshot was taken.
				if (error != null) {
					StackTraceElement[] stack = error.getStackTrace();
					info.setStackTrace(stack);
				}

			    // The event name gets a suffix, so an event "Error" becomes "Error thread
			    // snapshot". It is timestamped now with a duration of 0.
			    TransactionComponentData tcdata = TransactionComponentData.createMilliSecTransactionComponentData(event + " thread snapshot", System.currentTimeMillis(), 0);
			    tcdata.setParameterValue("Trace Type", "X");
			    tcdata.setParameterValue("Error Message", message);
			    
			    // A transaction id, when present, is written both as an event parameter and into
			    // the thread info, so the two can be matched.
			    if (txid != null) {
			    	tcdata.setParameterValue("TxnTraceId", txid);
			    	info.setTrxTraceId(txid);
			    }
			    
			    Gson gson = new GsonBuilder().create();
			    // The whole thread info is serialized with a default Gson and stored as the
			    // "Thread Info" parameter.
			    String jsonString = gson.toJson(info);
			    tcdata.setParameterValue("Thread Info", jsonString);
			    
			    // Hands the event to the agent's queue for sending.
			    fAgent.IAgent_queueEvent(tcdata);
			    
			} catch (TDAgentException e) {
				fFeedback.error(sModule, "Thread dump error " + e.getMessage());
				fFeedback.debug(sModule, "Caught exception: ", e);
			}
		}
	};	
}
