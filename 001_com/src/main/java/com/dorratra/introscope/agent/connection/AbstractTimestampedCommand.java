package com.dorratra.introscope.agent.connection;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.spec.server.beans.agent.IAgentBridgeService;
import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.heartbeat.IRegisteredBehavior;
import com.dorratra.util.heartbeat.ITimestampedRunnable;
import com.dorratra.util.heartbeat.IntervalHeartbeat;
import com.dorratra.util.task.IExecutableItem;

/**
 * An extended command that is run periodically by the agent's common heartbeat and
 * broadcasts updates to the agent bridge service when its condition is met.
 *
 */
public abstract class AbstractTimestampedCommand implements ITimestampedRunnable {
	private IAgent fAgent;
	private IModuleFeedbackChannel fFeedback;
	private boolean hasRegisteredConnectionListener;
	/**
	 * True from the moment a refresh is queued until its outcome is handled. While true, heartbeat
	 * ticks only resend on retry, so at most one refresh or broadcast is pending.
	 */
	private boolean fIsBroadcasting;
	/**
	 * Set on registration so the next tick refreshes without consulting checkExecuteCondition().
	 * That refresh calls executeOnAgentWhenRegistered() instead of executeOnAgent().
	 */
	private boolean fHasJustRegistered = false;
	/**
	 * Set by the failure handler when forceRetry() is true. fIsBroadcasting stays true, and the
	 * next tick queues the bridge command again.
	 */
	private boolean fRetry;
	private final static String kDIStatusCheckedBehaviorName = "AbstractTimestampedRunnable";
	private static final Module kModule = new Module(kDIStatusCheckedBehaviorName);

	/**
	 * AgentBridgeCommand sent to the backend. On completion, it adds an item to the
	 * shared agent queue that handles the result.
	 *
	 */
	private final class AAgentBridgeCommand implements IAgentBridgeCommand {
		public int fSuccess;
		
		public void handleAgentCommand(IAgentBridgeService connection) throws ConnectionException {
			if (getFeedback().isTraceEnabled(kModule))
				getFeedback().trace(kModule, "Brodcasting to bridge service");
			
			brodcastToAgentBridgeService(connection);

			if (getFeedback().isTraceEnabled(kModule))
				getFeedback().trace(kModule, "Done Brodcasting to bridge service");
		}

		public void onAgentCommandCompletion(int success) {
			fSuccess = success;
			// Handle the result in the agent queue
			if (success == 0) {
				fAgent.IAgent_getSharedAsyncQueue().IExecutionQueue_addExecutableItem(new IExecutableItem() {
					public void IExecutableItem_execute() {
						onBroadcastSuccess();
						if (getFeedback().isTraceEnabled(kModule))
							getFeedback().trace(kModule, "Setting Brodcasting");
						setBroadcasting(false);
						if (getFeedback().isTraceEnabled(kModule))
							getFeedback().trace(kModule, "Brodcasting set to false");
					}
					public void IExecutableItem_executionAborted() {}
					public boolean IExecutableItem_shouldStillExecute() {
						return true;
					}
				});
			} else {
				fAgent.IAgent_getSharedAsyncQueue().IExecutionQueue_addExecutableItem(new IExecutableItem() {
					public void IExecutableItem_execute() {
						onBroadcastFailure();
						// Without a forced retry the flag is cleared, and the next attempt waits
						// for checkExecuteCondition().
						if (!forceRetry()) {
							if (getFeedback().isTraceEnabled(kModule))
								getFeedback().trace(kModule, "Setting Brodcasting");
							setBroadcasting(false);
							if (getFeedback().isTraceEnabled(kModule))
								getFeedback().trace(kModule, "Brodcasting set to false");
						}
						else
							fRetry = true;
					}
					public void IExecutableItem_executionAborted() {}
					public boolean IExecutableItem_shouldStillExecute() {
						return true;
					}
				});
			}
		}
	}
	
	/**
	 * Item run in the agent's shared queue when the backend needs an update. It queues
	 * a bridge command if the subclass asks for a broadcast.
	 *
	 */
	private final class RefresherInBehavior implements IExecutableItem {
		AbstractTimestampedCommand fRunnable;
		
		public RefresherInBehavior(AbstractTimestampedCommand runnable) {
			fRunnable = runnable;
		}

		public void IExecutableItem_execute() {
			if (getFeedback().isTraceEnabled(kModule))
				getFeedback().trace(kModule, "Executing Refresh Behavior");
			
			boolean addToBroadcast = false;
			// The just-registered flag is consumed here in the queue, not in the heartbeat tick.
			if (fHasJustRegistered) {
				fHasJustRegistered = false;
				addToBroadcast = executeOnAgentWhenRegistered(fAgent);
			}else
				addToBroadcast = executeOnAgent(fAgent);
			if(addToBroadcast){
				if (getFeedback().isTraceEnabled(kModule))
					getFeedback().trace(kModule, "Adding for brodcast");
				fAgent.IAgent_getIsengardServerConnection().addToCommandQueue(new AAgentBridgeCommand());
			}
			else{
				// Clearing the flag lets later ticks check the condition again when the subclass
				// declines to broadcast.
				setBroadcasting(false);
			}

		}

		public void IExecutableItem_executionAborted() {
		}


		public boolean IExecutableItem_shouldStillExecute() {
			return true;
		}
	};
	
	/**
	 * Returns the agent object for this command.
	 *
	 * @return The agent.
	 * @see IAgent
	 */
	protected IAgent getAgent()
	{
		return fAgent;
	}
	
	private IRegisteredBehavior fBehaviorHandle;
	
	/**
	 * Create a new timestamped command.
	 *
	 * @param agent		The agent running on this VM.
	 */
	protected AbstractTimestampedCommand(IAgent agent) {
		fAgent = agent;
		setFeedback(agent.IAgent_getModuleFeedback());
	}
	
	/**
	 * Start managing this command. This means that the command will be executed periodically and send
	 * data updates according to its policies.
	 */
	public void start() {
		registerBehavior();
	}
	
	/**
	 * Stops the command. Note that this does not stop any messages currently in the queue.
	 */
	public void stop() {
		unregisterBehavior();
	}
	
	/**
	 * Heartbeat that first registers a connection listener, then calls the subclass's checkExecuteCondition() and,
	 * if it passes, updates the backend. If a transmission is pending and a retry was requested, it is queued again.
	 */
	public void ITimestampedRunnable_execute(long nowInMillis) {
		if (getFeedback().isTraceEnabled(kModule))
			getFeedback().trace(kModule, "Executing Behavior");
		// The first tick only installs the connection listener and never checks the condition. The
		// flag is set only when adding the observer succeeds, so a null manager or an exception
		// means another attempt on the next tick.
		if (!hasRegisteredConnectionListener) {
			IsengardServerConnectionManager cm = fAgent.IAgent_getIsengardServerConnection();
			if (cm != null) {
				try {
					cm.addConnectionObserver(new IServerConnectionNotification() {
						public void connectionDown() {
							// A lost connection closes the heartbeat behavior, and connectionUp
							// registers it again. The first tick after reconnecting therefore
							// refreshes through the just-registered path.
							unregisterBehavior();
						}
						
						public void connectionUp() {
							registerBehavior();
						}
					});
					hasRegisteredConnectionListener = true;
				} catch( Exception e ) { /* ignore */ }
			}
		}else if (isBroadcasting()) {
			if (getFeedback().isTraceEnabled(kModule))
				getFeedback().trace(kModule, "Executing Behavior: Is Brodcasting");
			if (fRetry) {
				if (getFeedback().isTraceEnabled(kModule))
					getFeedback().trace(kModule, "Executing Behavior: Is Retrying");
				// Cleared before requeuing, so each failure handler run causes exactly one resend.
				fRetry = false;
				fAgent.IAgent_getIsengardServerConnection().addToCommandQueue(new AAgentBridgeCommand());
			}
		} else {
			if (getFeedback().isTraceEnabled(kModule))
				getFeedback().trace(kModule, "Executing Behavior: Is Not Broadcasting");
			if (fHasJustRegistered || checkExecuteCondition()) {
				if (getFeedback().isTraceEnabled(kModule))
					getFeedback().trace(kModule, "Executing Behavior: Executing refresh");
				// Set before queueing so the next tick cannot queue a second refresh while this
				// one is pending.
				setBroadcasting(true);
				//	Run the refresh in the agent's shared queue
				fAgent.IAgent_getSharedAsyncQueue().IExecutionQueue_addExecutableItem(
					new RefresherInBehavior(this));
			}
		}
	}
	
	private synchronized void setBroadcasting(boolean value) {
		fIsBroadcasting = value;
	}
	
	private synchronized boolean isBroadcasting() {
		return fIsBroadcasting;
	}
	
	private void unregisterBehavior() {
		if (getFeedback().isTraceEnabled(kModule))
			getAgent().IAgent_getModuleFeedback().trace(kModule, "Unregistering Behavior");
		// Closing the handle is guarded, but onUnregister() is still called when nothing was
		// registered.
		if (fBehaviorHandle != null) {
			fBehaviorHandle.close();
			fBehaviorHandle = null;
		}
		setBroadcasting(false);
		fHasJustRegistered = false;
        onUnregister();
	}
	
	private void registerBehavior() {
		if (getFeedback().isTraceEnabled(kModule))
			getFeedback().trace(kModule, "Registering Behavior");
		
		IntervalHeartbeat heartbeat = fAgent.IAgent_getCommonHeartbeat();
		// A second registration while a handle exists does nothing, so connectionUp after start()
		// does not add a duplicate behavior. Without a heartbeat nothing is registered and
		// onRegister() is not called.
		if (heartbeat != null && fBehaviorHandle == null) {
			long period = 7500;
	      String behaviorName = getName();
	      fBehaviorHandle = heartbeat.addBehavior(this, (behaviorName == null)?kDIStatusCheckedBehaviorName:behaviorName, true, period, false );
			fHasJustRegistered = true;
			onRegister();			
		}
	}

	/**
	 * Returns the behavior name; null selects a default name.
	 */
	protected abstract String getName();
	
	/**
	 * Invoked when the behavior is registered with the heartbeat.
	 */
	protected abstract void onRegister();
	
	/**
	 * Invoked when this Behavior is unregistered, on stop or after a loss of server connectivity.
	 */
	protected abstract void onUnregister();
		
	/**
	 * Call repeatedly by the behavior to check conditions of subclass
	 */
	protected abstract boolean checkExecuteCondition();
	
	/**
	 * Invoked by the behavior when the execute condition is met.
	 *
	 * This code will be run in the async queue.
	 *
	 * Should return true if the command should be broadcast to the backend
	 */
	protected abstract boolean executeOnAgent(IAgent agent);
	
	/**
	 * Used instead of executeOnAgent() for the first refresh after registration. Return true to
	 * broadcast.
	 */
	protected abstract boolean executeOnAgentWhenRegistered(IAgent agent);

	/**
	 * Invoked when the queued bridge command is handled; sends the update to the agent bridge service.
	 */
	protected abstract void brodcastToAgentBridgeService(IAgentBridgeService connection) throws ConnectionException;
	
	/**
	 * Invoked after the above brodcastToAgentBridgeService() has completed successfully.
	 *
	 * This code will be run in the agent's shared async queue.
	 */
	protected abstract void onBroadcastSuccess();
	
	/**
	 * Runs in the shared queue when the bridge command completes with a nonzero status.
	 */
	protected abstract void onBroadcastFailure();
	
	/**
	 * Returning true keeps the broadcasting state and resends on the next heartbeat tick.
	 */
	protected abstract boolean forceRetry();
	
	protected void setFeedback(IModuleFeedbackChannel fFeedback) {
		this.fFeedback = fFeedback;
	}
	
	protected IModuleFeedbackChannel getFeedback() {
		return fFeedback;
	}
}
