package com.dorratra.introscope.util.attributetree;

import com.dorratra.introscope.spec.metric.AgentMetric;
import com.dorratra.introscope.spec.metric.AgentName;
import com.dorratra.introscope.spec.metric.Metric;
import com.dorratra.introscope.spec.server.descriptor.ESEMetricReportingStateEnumeration;
import com.dorratra.introscope.spec.server.descriptor.MetricIntrinsics;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

/**
 * Leaf chunk for one metric. Its state is read from MetricIntrinsics, and its known,
 * data-available and recording flags are pushed up into the parent path chunk. Only the effective
 * shutoff value is cached here.
 */
public abstract class AMetricChunk extends ADefaultChunk implements IAgentChunk {
  private MetricIntrinsics fMetricIntrinsics;
  private boolean fEffectiveShutoff; 
  
  /**
   * chunkTree is not stored; the owning tree is reached through the parent, so parentChunk must
   * not be null. The chunk registers with its parent here but sends no state notices until
   * noticeExistsInTree.
   */
  public AMetricChunk(AAgentChunkTree chunkTree, @SuppressWarnings("hiding") APathChunk parentChunk, @SuppressWarnings("hiding") MetricIntrinsics metricIntrinsics) {
    super(parentChunk, false);
    fMetricIntrinsics = metricIntrinsics;
    // Starts false even if the intrinsics say shutoff; noticeExistsInTree brings it in line.
    fEffectiveShutoff = false;
    parentChunk.IChunk_addChild(this);
  }

  public IModuleFeedbackChannel getModuleFeedback() {
    return getOwningTree().getModuleFeedback();
  }

  public Object getTreeLock() {
    return getOwningTree().getTreeLock();
  }

  public AAgentChunkTree getOwningTree() {
    return getParentPathChunk().getOwningTree();
  }
  
  public APathChunk getParentPathChunk() {
    return (APathChunk)IChunk_getParent();
  }

  public MetricIntrinsics getMetricIntrinsics() {
    return fMetricIntrinsics;
  }
  
  public AgentName getAgentName() {
    return getOwningTree().getAgentName();
  }

  public AgentMetric getAgentMetric() {
    return getMetricIntrinsics().getAgentMetric();
  }
  
  public final Metric getMetric() {
    return getMetricIntrinsics().getMetric();
  }
  
  protected ESEMetricReportingStateEnumeration getMetricReportingState() {
    return getMetricIntrinsics().getReportingState();
  }
  
  // if this is true, the metric chunk is expected to record data to a database over time
  public boolean IAgentChunk_isEffectivelyRecordingToDatabase() {
    return isEffectivelyRecordingToDatabase();
  }
  
  public boolean IAgentChunk_exists() {
    return getMetricIntrinsics().exists();
  }
  
  public boolean IAgentChunk_isKnownToCurrentAgent() {
    return getMetricIntrinsics().isKnownToCurrentAgent();
  } 
    
  // DataAvailable will be true if the attribute is known to the agent
  // and has available data that can be requested via the live data API.
  public boolean IAgentChunk_isDataAvailable() {
    return getMetricIntrinsics().hasDataAvailable();
  }
  
  public boolean isShutoff() {
    return getMetricIntrinsics().isShutoff();
  }

  public boolean isAncestorShutoff() {
    return getParentPathChunk().isEffectivelyShutoff();
  }

  /**
   * Cached value, which can lag behind isShutoff() and isAncestorShutoff() until the handle method
   * below runs.
   */
  public boolean isEffectivelyShutoff() {
    return fEffectiveShutoff;
  }
  
  // this is how the attribute reported for data collection purposes
  public boolean liveDataIsAvailable() {
    return getMetricIntrinsics().hasDataAvailable();
  }
  
  protected boolean isEffectivelyRecordingToDatabase() {
    return liveDataIsAvailable();
  }
  
  private boolean calculateEffectiveShutoff() {
    if (isShutoff() || isAncestorShutoff()) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * The override hook fires only when the cached value actually flips. A leaf has no children to
   * pass it on to.
   */
  public void IAgentChunk_handlePossibleEffectiveShutoffChange() {
    boolean actualEffectiveShutoff = calculateEffectiveShutoff();
    if (fEffectiveShutoff != actualEffectiveShutoff) {
      fEffectiveShutoff = actualEffectiveShutoff;
      doNoticeEffectiveShutoffChange(fEffectiveShutoff);
    }
  }
  
  // call noticeExistsInTree exactly once after the attribute has been added to the tree for the first time
  void noticeExistsInTree() {
    // Only true states are pushed to the parent, because a false leaf can never turn a parent flag
    // on.
    IAgentChunk_handlePossibleEffectiveShutoffChange();
    if (IAgentChunk_isKnownToCurrentAgent()) {
      getParentPathChunk().handlePossibleKnownToAgentChange(true);
    }
    if (IAgentChunk_isDataAvailable()) {
      getParentPathChunk().handlePossibleDataAvailableChange(true);
    }
    if (IAgentChunk_isEffectivelyRecordingToDatabase()) {
      getParentPathChunk().handlePossibleEffectivelyRecordingToDatabaseChange(true);
    }
  }

  protected final void changeESEMetricIntrinsics(@SuppressWarnings("hiding") MetricIntrinsics newIntrinsics) {
    changeESEMetricIntrinsics(newIntrinsics, false);
  }

  /**
   * The lock is taken before the current intrinsics are read, so reading the old value and
   * swapping it happen as one step. Java monitors are re-entrant, so the nested synchronized below
   * is fine.
   */
  protected final void changeESEMetricIntrinsics(@SuppressWarnings("hiding") MetricIntrinsics newIntrinsics, boolean entireTreeRemoval) {
    synchronized(getTreeLock()) {
      changeESEMetricIntrinsics(newIntrinsics, getMetricIntrinsics(), entireTreeRemoval);
    }
  }

  // the metric chunk's parent path chunk will always exist
  protected final void changeESEMetricIntrinsics(@SuppressWarnings("hiding") MetricIntrinsics newIntrinsics, MetricIntrinsics oldIntrinsics, boolean entireTreeRemoval) {
    synchronized(getTreeLock()) {
      // nulls are not allowed for these calls
      assert(oldIntrinsics != null);
      assert(newIntrinsics != null);
      // everything but the metric's status should be identical
      assert(oldIntrinsics.getAgent() == newIntrinsics.getAgent());
      assert(oldIntrinsics.getAgentMetric() == newIntrinsics.getAgentMetric());
      // The field is replaced before the tree and the parent are told, so listeners calling
      // getMetricIntrinsics() already see the new value.
      fMetricIntrinsics = newIntrinsics;
      getOwningTree().noticeMetricIntrinsicsChanged(this, newIntrinsics, oldIntrinsics, entireTreeRemoval);
      noticeIntrinsicsChanged(newIntrinsics, oldIntrinsics);
    }
  }

  // This version replaces the intrinsics without any notifications to the owning tree
  // or the parent chunk.
  protected final void silentChangeESEMetricIntrinsics(@SuppressWarnings("hiding") MetricIntrinsics newIntrinsics) {
    // The cached effective shutoff and the parent's flags are left as they were, even if the new
    // intrinsics differ.
    synchronized(getTreeLock()) {
      MetricIntrinsics oldIntrinsics = getMetricIntrinsics();
      // nulls are not allowed for these calls
      assert(oldIntrinsics != null);
      assert(newIntrinsics != null);
      // everything but the metric's status should be identical
      assert(oldIntrinsics.getAgent() == newIntrinsics.getAgent());
      assert(oldIntrinsics.getAgentMetric() == newIntrinsics.getAgentMetric());
      fMetricIntrinsics = newIntrinsics;
    }
  }

  private void noticeIntrinsicsChanged(MetricIntrinsics newIntrinsics, MetricIntrinsics oldIntrinsics) {
    // Only this metric's own shutoff flag is checked here. Changes to an ancestor's shutoff arrive
    // through the parent's notifyChildrenOfPossibleEffectiveShutoffChange.
    if (oldIntrinsics.isShutoff() != newIntrinsics.isShutoff()) {
      IAgentChunk_handlePossibleEffectiveShutoffChange();
    }
    if (oldIntrinsics.isKnownToCurrentAgent() != newIntrinsics.isKnownToCurrentAgent()) {
      getParentPathChunk().handlePossibleKnownToAgentChange(newIntrinsics.isKnownToCurrentAgent());
    }
    if (oldIntrinsics.hasDataAvailable() != newIntrinsics.hasDataAvailable()) {
      getParentPathChunk().handlePossibleDataAvailableChange(newIntrinsics.hasDataAvailable());
    }
    // Same test as above because isEffectivelyRecordingToDatabase() is derived from data
    // availability. A subclass override of it is re-evaluated only when data availability flips.
    if (oldIntrinsics.hasDataAvailable() != newIntrinsics.hasDataAvailable()) {
      getParentPathChunk().handlePossibleEffectivelyRecordingToDatabaseChange(isEffectivelyRecordingToDatabase());
    }
    doNoticeIntrinsicsChanged(newIntrinsics, oldIntrinsics);
  }
  
  // the most derived version may want to do something special 
  // when the effective shutoff state changes
  protected void doNoticeEffectiveShutoffChange(@SuppressWarnings("unused") boolean effectivelyShutoff) {
    // do nothing, but feel free to override
  }  
  
  // the most derived version may want to do something special 
  // when the intrinsics change
  protected void doNoticeIntrinsicsChanged(@SuppressWarnings("unused") MetricIntrinsics newIntrinsics, @SuppressWarnings("unused") MetricIntrinsics oldIntrinsics) {
    // do nothing, but feel free to override
  }  
  
  /**
   * Order is subclass cleanup, then detach from the parent, then the tree notice. Detaching does
   * not recompute the parent's aggregate flags.
   */
  public final void tearDownMetricChunk(boolean entireTreeRemoval) {
    doTearDownMetricChunk();
    getParentPathChunk().IChunk_removeChild(this);
    getOwningTree().noticeAttributeUnavailable(this, entireTreeRemoval);
  }
  
  protected void doTearDownMetricChunk() {
    // do nothing, but feel free to override
  }  
  
  public void reset() {

  }

}
