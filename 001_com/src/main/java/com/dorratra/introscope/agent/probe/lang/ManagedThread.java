package com.dorratra.introscope.agent.probe.lang;

/**
 * A thread monitored by the ThreadMonitor, which counts the live ones per thread class.
 */
public class ManagedThread extends Thread implements IManagedThread {

  public ManagedThread() {
    super();
  }

  /**
   * @return the name of the thread's own class, which its metrics are counted under.
   */
  public String getfThreadClassName() {
    return getClass().getName();
  }
}
