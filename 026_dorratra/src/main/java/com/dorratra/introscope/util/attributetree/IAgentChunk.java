/*
 * Adds per-agent queries for existence and the aggregate flags to the tree-node contract, plus the
 * effective-shutoff recompute hook.
 */
package com.dorratra.introscope.util.attributetree;

public interface IAgentChunk extends IChunk {
  public boolean IAgentChunk_exists();
  public void IAgentChunk_handlePossibleEffectiveShutoffChange();
  public boolean IAgentChunk_isKnownToCurrentAgent();
  public boolean IAgentChunk_isDataAvailable();
  public boolean IAgentChunk_isEffectivelyRecordingToDatabase();
}
