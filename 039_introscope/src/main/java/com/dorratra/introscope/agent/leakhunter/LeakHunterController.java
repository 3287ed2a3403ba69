/*
 * Creates one leak-hunting controller per process and shares it, building settings, the log file,
 * the tracker and the ID factory from the agent. getController builds it lazily under the class
 * lock. The constructor first registers the new controller with ATrackedLeakReference and then
 * builds the settings, which the log file and the tracker both take. The debug methods build or
 * install controllers outside that singleton path.
 */
package com.dorratra.introscope.agent.leakhunter;

import com.dorratra.introscope.agent.IAgent;

public final class LeakHunterController
{
  private final LeakHunterSettings fSettings;
  private final LeakHunterLogFile fLogFile;
  private final PotentialLeakTracker fTracker;
  private final PotentialLeakIDFactory fIDFactory;
  private final IAgent fAgent;
  private static LeakHunterController sController = null;

  public static synchronized LeakHunterController getController(IAgent agent)
  {
    // Only the first caller's agent is used, and later calls return the same instance whatever
    // agent they pass.
    if (sController == null)
      sController = new LeakHunterController(agent);
    return sController;
  }

  /**
   * Returns a new controller without storing it, although its constructor still registers it with
   * ATrackedLeakReference.
   */
  public static LeakHunterController debug_getController(IAgent agent)
  {
    return new LeakHunterController(agent);
  }

  public static void debug_setController(LeakHunterController controller) {
    sController = controller;
    ATrackedLeakReference.setController(sController);
  }

  private LeakHunterController(IAgent agent) {
    ATrackedLeakReference.setController(this);
    this.fSettings = new LeakHunterSettings(agent.IAgent_getIndexedProperties(), agent.IAgent_getModuleFeedback(), agent.IAgent_getStringLocalizer(), agent.IAgent_getConfigurationResource());
    boolean enableLogFileAutoNaming = agent.IAgent_isLogFileAutoNamingEnabled();
    this.fLogFile = new LeakHunterLogFile(this.fSettings, enableLogFileAutoNaming);
    if (enableLogFileAutoNaming) {
      agent.IAgent_addNameChangeListener(this.fLogFile);
    }
    this.fTracker = new PotentialLeakTracker(agent, this.fSettings, this.fLogFile);
    this.fIDFactory = new PotentialLeakIDFactory();
    this.fAgent = agent;
  }

  IAgent getAgent() { return this.fAgent; }

  boolean isEnabled()
  {
    return this.fSettings.isEnabled();
  }

  /**
   * New references are tracked only when the settings enable the feature and the tracker reports
   * itself active.
   */
  boolean shouldTrackNewReferences() {
    if ((isEnabled()) && (getPotentialLeakTracker().isActive())) {
      return true;
    }
    return false;
  }

  LeakHunterSettings getLeakHunterSettings()
  {
    return this.fSettings;
  }

  LeakHunterLogFile getLeakHunterLogFile()
  {
    return this.fLogFile;
  }

  PotentialLeakTracker getPotentialLeakTracker() {
    return this.fTracker;
  }

  PotentialLeakIDFactory getPotentialLeakIDFactory() {
    return this.fIDFactory;
  }

  public int debug_getTrackedLeakCount() {
    return getPotentialLeakTracker().debug_getTrackedLeakCount();
  }
}
