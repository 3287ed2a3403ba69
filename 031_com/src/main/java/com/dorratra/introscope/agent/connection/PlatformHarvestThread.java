/*
 * Drives periodic harvesting for the platform connection manager from an endless loop. The manager
 * is called only while the platform reporting queue is enqueuing commands. Each call passes a
 * slice type that steps 0, 1, 2 and returns to 0 when the queue again waits for an initial time
 * slice. A trace flag taken from the manager's connection state goes with every call. Sleep
 * between passes is the harvest period minus the time spent, clamped between 1 ms and the period.
 */
package com.dorratra.introscope.agent.connection;

import com.dorratra.util.clock.MasterClock;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.properties.hot.ConfigurationManager;

class PlatformHarvestThread implements Runnable
{
  private static final Module sModule = new Module("PlatformHarvestThread");
  private final PlatformServerConnectionManager fServerConnectionManager;
  private final IModuleFeedbackChannel fFeedback;
  private final PlatformReportingQueue fQueue;
  /**
   * Only the thread running run() reads or writes this, through harvest() and shouldHarvest(); a
   * new instance starts at 0.
   */
  private int fTimesliceType = 0;

  public PlatformHarvestThread(PlatformServerConnectionManager connectionManager, PlatformReportingQueue queue, ConfigurationManager configurationManager) {
    fServerConnectionManager = connectionManager;
    fFeedback = connectionManager.getFeedbackChannel();
    fQueue = queue;
  }

  public void run() {
    // Restarts harvest() after it stops on a false result from the manager, or after a logged
    // Throwable and a pause of one harvest period.
    while (true) {
      harvest();
    }
  }

  private void harvest() {
    try {
      boolean keepHarvesting = true;
      while (keepHarvesting) {
        long startTime = MasterClock.currentTimeMillis();
        // If the queue is not enqueuing, nothing is harvested and keepHarvesting is unchanged, so
        // the loop keeps waiting one period at a time.
        if (shouldHarvest()) {
          fFeedback.debug(sModule, "Harvesting slice type: " + fTimesliceType);
          keepHarvesting = getServerConnectionManager().harvest(fTimesliceType, shouldHarvestTraces());
          // slice types advance 0 -> 1 -> 2 and then stay at 2
          if (fTimesliceType == 0) {
            fTimesliceType = 1;
          } else if (fTimesliceType == 1) {
            fTimesliceType = 2;
          }
        }
        // Example with a 7500 ms period: 200 ms spent leaves 7300 ms; 9000 ms spent gives -1500,
        // raised to 1; negative elapsed time from a clock step back would exceed the period, so
        // the period is used.
        long sleepTime = getServerConnectionManager().getAgentHarvestTimeMillis() - (MasterClock.currentTimeMillis() - startTime);
        if (sleepTime < 1L) {
          sleepTime = 1L;
        } else if (sleepTime > getServerConnectionManager().getAgentHarvestTimeMillis()) {
          sleepTime = getServerConnectionManager().getAgentHarvestTimeMillis();
        }
        Thread.sleep(sleepTime);
      }
    } catch (Throwable t) {
      getFeedbackChannel().debug(sModule, "PlatformHarvestThread caught throwable while harvesting data", t);
      try {
        // The 1 ms floor keeps Thread.sleep from receiving a negative period, which it would
        // reject.
        Thread.sleep(Math.max(1L, getServerConnectionManager().getAgentHarvestTimeMillis()));
      } catch (Throwable ignored) {
        // run() starts harvesting again
      }
    }
  }

  private boolean shouldHarvest() {
    boolean shouldHarvest = fQueue.isEnqueuingCommands();
    // Only type 2 is reset, so a queue that waits again restarts the sequence at 0 on the next
    // harvest, while types 0 and 1 keep advancing normally.
    if ((shouldHarvest) && (fTimesliceType == 2) && (fQueue.isWaitingForInitialTimeSlice())) {

      fTimesliceType = 0;
    }
    return shouldHarvest;
  }

  /**
   * Evaluated on every harvest call, so a dropped connection stops trace harvesting from the next
   * call onward.
   */
  private boolean shouldHarvestTraces() {
    return getServerConnectionManager().isConnected();
  }

  private PlatformServerConnectionManager getServerConnectionManager() {
    return fServerConnectionManager;
  }

  private IModuleFeedbackChannel getFeedbackChannel() {
    return fFeedback;
  }
}
