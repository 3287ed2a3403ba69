package com.dorratra.introscope.agent.trace;

/**
 * Checked for a stack element to decide whether it collapses.
 */
public interface IEntryPointShutoff {
  /** Returns true if the StackElement is to be collapsed.
   *  
   * @return true if the StackElement is to be collapsed.
   */
  public boolean shutoff(); 
}
