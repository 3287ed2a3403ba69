package com.dorratra.introscope.agent.debug;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.heartbeat.ITimestampedRunnable;

/**
 * DebugModeHeartbeatBehavior determines the behavior for the debug mode heartbeat interval.
 * 
 * In debug mode, the agent writes out the agent debug information.
 */
public class DebugModeHeartbeatBehavior implements ITimestampedRunnable {
  protected final IAgent                       fAgent;

  /**
   * Constructor for DebugModeHeartbeatBehavior.
   * 
   * @param agent the running agent
   */
  public DebugModeHeartbeatBehavior(IAgent agent) {
    fAgent = agent;
  }

  /**
   * @see com.dorratra.util.heartbeat.ITimestampedRunnable#ITimestampedRunnable_execute(long)
   */
  public void ITimestampedRunnable_execute(long nowInMillis) {
    IModuleFeedbackChannel feedback = fAgent.IAgent_getModuleFeedback();
    feedback.info("Debug mode poll starting");

    // The catch stops a failed debug write from escaping into the heartbeat, so the "finished"
    // message is logged whether or not the write succeeds.
    try {
      fAgent.IAgent_writeDebugInfo(fAgent.IAgent_getModuleFeedback());
    } catch (Exception e) {
      fAgent.IAgent_safeReportError("Debug mode poll encountered exception", e);
    }

    feedback.info("Debug mode poll finished");
  }

}
