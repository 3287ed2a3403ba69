/*
 * Runs an endless harvest loop for the Isengard connection manager, calling its harvest once per
 * harvest period while the reporting queue is enqueuing commands. Each call passes the current
 * slice type and whether traces should be harvested, which follows the manager's connected state
 * at that moment. The queue controls both gating and restarts: when it goes back to waiting for an
 * initial time slice, the slice type returns to 0. The time each call takes is subtracted from the
 * next sleep, so calls stay about one period apart.
 */
package com.dorratra.introscope.agent.connection;

import com.dorratra.util.clock.MasterClock;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.properties.hot.ConfigurationManager;

class HarvestThread implements Runnable
{
  private static final Module sModule = new Module("HarvestThread");
  private final IsengardServerConnectionManager fServerConnectionManager;
  private final IModuleFeedbackChannel fFeedback;
  private final ReportingQueue fQueue;
  /**
   * Slice type handed to the manager, starting at 0 after construction; only harvest() and
   * shouldHarvest() change it, both on the thread running run().
   */
  private int fTimesliceType = 0;

  public HarvestThread(IsengardServerConnectionManager connectionManager, ReportingQueue queue, ConfigurationManager configurationManager) {
    fServerConnectionManager = connectionManager;
    fFeedback = connectionManager.getFeedbackChannel();
    fQueue = queue;
  }

  public void run() {
    // harvest() returns when the manager reports false, or after a caught Throwable and a pause of
    // one harvest period, and this loop starts it again.
    while (true) {
      harvest();
    }
  }

  private void harvest() {
    try {
      boolean keepHarvesting = true;
      while (keepHarvesting) {
        long startTime = MasterClock.currentTimeMillis();
        // When the queue is not enqueuing, the manager is not called and keepHarvesting keeps its
        // value, so the loop just sleeps and checks again next period.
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
        // Example with a 7500 ms period: a harvest taking 200 ms leaves 7300 ms of sleep; one
        // taking 9000 ms gives -1500, raised to 1 ms; a clock step backwards makes elapsed time
        // negative and the result larger than the period, so it is cut back to the period.
        long sleepTime = getServerConnectionManager().getAgentHarvestTimeMillis() - (MasterClock.currentTimeMillis() - startTime);
        if (sleepTime < 1L) {
          sleepTime = 1L;
        } else if (sleepTime > getServerConnectionManager().getAgentHarvestTimeMillis()) {
          sleepTime = getServerConnectionManager().getAgentHarvestTimeMillis();
        }
        Thread.sleep(sleepTime);
      }
    } catch (Throwable t) {
      getFeedbackChannel().debug(sModule, "HarvestThread caught throwable while harvesting data", t);
      try {
        // Math.max keeps the pause at 1 ms or more, since Thread.sleep rejects a negative value.
        Thread.sleep(Math.max(1L, getServerConnectionManager().getAgentHarvestTimeMillis()));
      } catch (Throwable ignored) {
        // run() starts harvesting again
      }
    }
  }

  private boolean shouldHarvest() {
    boolean shouldHarvest = fQueue.isEnqueuingCommands();
    // The reset happens only from slice type 2, so a queue that starts waiting again makes the
    // next harvest send slice type 0 and repeat the 0, 1, 2 sequence; at 0 or 1 the sequence
    // simply continues.
    if ((shouldHarvest) && (fTimesliceType == 2) && (fQueue.isWaitingForInitialTimeSlice())) {

      fTimesliceType = 0;
    }
    return shouldHarvest;
  }

  private boolean shouldHarvestTraces() {
    return getServerConnectionManager().isConnected();
  }

  private IsengardServerConnectionManager getServerConnectionManager() {
    return fServerConnectionManager;
  }

  private IModuleFeedbackChannel getFeedbackChannel() {
    return fFeedback;
  }
}
