/*
 * Models a path node in an agent's chunk tree: either the root, which stands for the agent itself,
 * or a resource node that holds resource intrinsics. Each node keeps cached flags about itself.
 * The known-to-agent, data-available and recording-to-database flags are ORed up from the
 * children: a change reruns the check and climbs to the parent only if the cached value flips, and
 * from the root it goes to the owning tree. Effective shutoff flows the other way, from a node
 * down through its children. The intrinsics-change methods make these updates while holding the
 * owning tree's lock.
 */
package com.dorratra.introscope.util.attributetree;

import com.dorratra.introscope.spec.metric.AgentMetricPrefix;
import com.dorratra.introscope.spec.metric.AgentName;
import com.dorratra.introscope.spec.metric.MetricPrefix;
import com.dorratra.introscope.spec.server.descriptor.ESEAgentIntrinsics;
import com.dorratra.introscope.spec.server.descriptor.ESEResourceIntrinsics;
import com.dorratra.introscope.spec.server.descriptor.ESEResourceReportingStateEnumeration;

import java.util.Iterator;

public class APathChunk extends ADefaultChunk implements IAgentChunk {
  private final AAgentChunkTree fOwningTree;
  /**
   * This is null for the root, which takes its existence and shutoff state from the tree's agent
   * intrinsics instead, so methods that must also work on the root check isRootNode before reading
   * it.
   */
  private ESEResourceIntrinsics fResourceIntrinsics;
  /**
   * Holds the cached result of calculateEffectiveShutoff; non-root children read it through
   * isEffectivelyShutoff, so it must be updated before they are told to recompute.
   */
  private boolean fEffectiveShutoff; 
  /**
   * These three cached flags start false and change only through the handlePossible methods, which
   * compare a recomputed value against them.
   */
  private boolean fKnownToCurrentAgent; 
  private boolean fDataAvailable; 
  private boolean fEffectivelyRecordingToDatabase; 

  /**
   * Root constructor: there is no parent and no resource intrinsics, so isRootNode is true and no
   * parent registration happens.
   */
  protected APathChunk(AAgentChunkTree chunkTree) {
    super(null, true);
    fOwningTree = chunkTree;
    fResourceIntrinsics = null;
    fEffectiveShutoff = false;
    fKnownToCurrentAgent = false;
    fDataAvailable = false;
    fEffectivelyRecordingToDatabase = false;
  }

  public APathChunk(AAgentChunkTree chunkTree, @SuppressWarnings("hiding") APathChunk parentChunk, @SuppressWarnings("hiding") ESEResourceIntrinsics rezIntrinsics) {
    super(parentChunk, true);
    fOwningTree = chunkTree;
    fResourceIntrinsics = rezIntrinsics;
    fEffectiveShutoff = false;
    fKnownToCurrentAgent = false;
    fDataAvailable = false;
    fEffectivelyRecordingToDatabase = false;
    // The new child joins its parent's child list with all flags false, so the parent's cached
    // flags stay as they were until a later update reports a true state.
    parentChunk.IChunk_addChild(this);
  }

  public boolean isRootNode() {
    return !IChunk_hasParent();
  }
   
  public AAgentChunkTree getOwningTree() {
    return fOwningTree;
  }
  
  public Object getTreeLock() {
    return getOwningTree().getTreeLock();
  }
  
  public APathChunk getParentPathChunk() {
    return (APathChunk)IChunk_getParent();
  }

  public ESEResourceIntrinsics getResourceIntrinsics() {
    return fResourceIntrinsics;
  }
    
  public AgentName getAgentName() {
    return getOwningTree().getAgentName();
  }
  
  public AgentMetricPrefix getAgentMetricPrefix() {
    return fResourceIntrinsics.getResource();
  }
  
  public MetricPrefix getMetricPrefix() {
     return MetricPrefix.getMetricPrefix(getAgentName(), getAgentMetricPrefix());
   }
  
  protected ESEResourceReportingStateEnumeration getResourceReportingState() {
    return fResourceIntrinsics.getReportingState();
  }
  
  private boolean hasAgentIntrinsics() {
    return getOwningTree().hasESEAgentIntrinsics();
  }
  
  private ESEAgentIntrinsics getAgentIntrinsics() {
    return getOwningTree().getESEAgentIntrinsics();
  }
  
  /**
   * When the tree has no agent intrinsics yet, the agent is treated as existing here and as not
   * shut off below.
   */
  private boolean agentExists() {
    if (hasAgentIntrinsics()) {
      return getAgentIntrinsics().exists();
    } else {
      return true;
    }
  }
  
  private boolean agentIsShutoff() {
    if (hasAgentIntrinsics()) {
      return getAgentIntrinsics().isShutoff();
    } else {
      return false;
    }
  }
    
  public boolean IAgentChunk_exists() {
    if (isRootNode()) {
      return agentExists();
    } else {
      return fResourceIntrinsics.exists();
    }
  }
  
  // True if at least one of the resource's children is known.
  public boolean IAgentChunk_isKnownToCurrentAgent() {
    return fKnownToCurrentAgent;
  } 

  // IAgentChunk_isDataAvailable() will be true if the resource is known to the agent
  // and has available data that can be requested via the live data API.
  public boolean IAgentChunk_isDataAvailable() {
    return fDataAvailable;
  }
  
  // if this is true, the resource status or one of its descendants is
  // expected to record data to a database over time
  public boolean IAgentChunk_isEffectivelyRecordingToDatabase() {
    return fEffectivelyRecordingToDatabase;
  }
    
  /**
   * A true report from the caller returns at once; a false one must scan every child, since a
   * sibling may still be known. Example: children A and B are both known and B turns unknown, so
   * the scan finds A, the result stays true and nothing propagates.
   */
  private boolean calculateKnownToCurrentAgent(boolean newChildState) {
    if (newChildState) {
      return true;
    } else {
      Iterator children = IChunk_getChildren();
      while (children.hasNext()) {
        IAgentChunk child = (IAgentChunk)children.next();
        if (child.IAgentChunk_isKnownToCurrentAgent()) {
          return true;
        }
      }
      return false;
    }
  }
  
  /**
   * This follows the known-to-agent rule: a true report wins at once, and a false one yields true
   * only if some child still reports data available.
   */
  private boolean calculateDataAvailable(boolean newChildState) {
    if (newChildState) {
      return true;
    } else {
      Iterator children = IChunk_getChildren();
      while (children.hasNext()) {
        IAgentChunk child = (IAgentChunk)children.next();
        if (child.IAgentChunk_isDataAvailable()) {
          return true;
        }
      }
      return false;
    }
  }

  /**
   * This follows the same rule for recording to the database: a true report wins at once,
   * otherwise some child must still be recording.
   */
  private boolean calculateEffectivelyRecordingToDatabase(boolean newChildState) {
    if (newChildState) {
      return true;
    } else {
      Iterator children = IChunk_getChildren();
      while (children.hasNext()) {
        IAgentChunk child = (IAgentChunk)children.next();
        if (child.IAgentChunk_isEffectivelyRecordingToDatabase()) {
          return true;
        }
      }
      return false;
    }
  }
  
  /**
   * Only a real flip of the cached value fires the hook and moves on to the parent, so the climb
   * stops at the first level whose OR result is unchanged; at the root the climb ends without
   * telling the tree.
   */
  protected void handlePossibleKnownToAgentChange(boolean newChildState) {
    boolean actualKnownToCurrentAgent = calculateKnownToCurrentAgent(newChildState);
    if (fKnownToCurrentAgent != actualKnownToCurrentAgent) {
      fKnownToCurrentAgent = actualKnownToCurrentAgent;
      doNoticeKnownToCurrentAgentChange(fKnownToCurrentAgent);
      if (IChunk_hasParent()) {
        getParentPathChunk().handlePossibleKnownToAgentChange(fKnownToCurrentAgent);
      }
    }
  }
  
  /**
   * The node's new value, not the caller's, goes to the parent, so a grandparent sees this whole
   * subtree as a single child. When the root flips, the owning tree is told instead.
   */
  protected void handlePossibleDataAvailableChange(boolean newChildState) {
    boolean actualDataAvailable = calculateDataAvailable(newChildState);
    if (fDataAvailable != actualDataAvailable) {
      fDataAvailable = actualDataAvailable;
      doNoticeDataAvailableChange(fDataAvailable);
      if (IChunk_hasParent()) {
        getParentPathChunk().handlePossibleDataAvailableChange(fDataAvailable);
      } else {
        getOwningTree().doNoticeDataAvailableChange(fDataAvailable);
      }
    }
  }
  
  /**
   * This mirrors the data-available update and ends at the owning tree's recording hook when the
   * root's value flips.
   */
  protected void handlePossibleEffectivelyRecordingToDatabaseChange(boolean newChildState) {
    boolean actualEffectivelyRecordingToDatabase = calculateEffectivelyRecordingToDatabase(newChildState);
    if (fEffectivelyRecordingToDatabase != actualEffectivelyRecordingToDatabase) {
      fEffectivelyRecordingToDatabase = actualEffectivelyRecordingToDatabase;
      doNoticeEffectivelyRecordingToDatabaseChange(fEffectivelyRecordingToDatabase);
      if (IChunk_hasParent()) {
        getParentPathChunk().handlePossibleEffectivelyRecordingToDatabaseChange(fEffectivelyRecordingToDatabase);
      } else {
        getOwningTree().doNoticeEffectivelyRecordingToDatabaseChange(fEffectivelyRecordingToDatabase);
      }
    }
  }

  // the most derived version may want to do something special 
  // when the known-to-agent state changes
  protected void doNoticeKnownToCurrentAgentChange(@SuppressWarnings("unused") boolean knownToCurrentAgent) {
    // do nothing, but feel free to override
  }  
  
  // the most derived version may want to do something special 
  // when the data-available state changes
  protected void doNoticeDataAvailableChange(@SuppressWarnings("unused") boolean dataAvailable) {
    // do nothing, but feel free to override
  }
  
  // the most derived version may want to do something special 
  // when the recording-to-database state changes
  protected void doNoticeEffectivelyRecordingToDatabaseChange(@SuppressWarnings("unused") boolean recordingToDatabase) {
    // do nothing, but feel free to override
  }
    
  public boolean isShutoff() {
    if (isRootNode()) {
      return agentIsShutoff();
    } else {
      return fResourceIntrinsics.isShutoff();
    }
  }

  public boolean isAncestorShutoff() {
    if (isRootNode()) {
      return false;
    } else {
      return getParentPathChunk().isEffectivelyShutoff();
    }
  }

  /**
   * The root skips its cached field and reads the agent intrinsics live, so its children always
   * see the agent's current shutoff state.
   */
  public boolean isEffectivelyShutoff() {
    if (isRootNode()) {
      return agentIsShutoff();
    } else {
      return fEffectiveShutoff;
    }
   }

  /**
   * A non-root node is effectively shut off when its own resource is shut off or its parent is
   * effectively shut off; for example, a resource that is on under a shut-off parent yields true.
   */
  private boolean calculateEffectiveShutoff() {
    if (isRootNode()) {
      return agentIsShutoff();
    } 
    if (isShutoff() || isAncestorShutoff()) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * The field is set before the children are told, because each child's isAncestorShutoff reads
   * this node's isEffectivelyShutoff; an unchanged result stops the downward walk here.
   */
  public void IAgentChunk_handlePossibleEffectiveShutoffChange() {
    boolean actualEffectiveShutoff = calculateEffectiveShutoff();
    if (fEffectiveShutoff != actualEffectiveShutoff) {
      fEffectiveShutoff = actualEffectiveShutoff;
      doNoticeEffectiveShutoffChange(fEffectiveShutoff);
      notifyChildrenOfPossibleEffectiveShutoffChange();
    }
  }

  /**
   * Every child recomputes, metric chunks included, and each recurses further only if its own
   * result flipped.
   */
  public void notifyChildrenOfPossibleEffectiveShutoffChange() {
    Iterator children = IChunk_getChildren();
    while (children.hasNext()) {
      IAgentChunk child = (IAgentChunk)children.next();
      child.IAgentChunk_handlePossibleEffectiveShutoffChange();
    }
  }

  // the most derived version may want to do something special 
  // when the effective shutoff state changes
  protected void doNoticeEffectiveShutoffChange(@SuppressWarnings("unused") boolean effectivelyShutoff) {
    // do nothing, but feel free to override
  }  

  protected final void changeESEResourceIntrinsics(@SuppressWarnings("hiding") ESEResourceIntrinsics newIntrinsics) {
    changeESEResourceIntrinsics(newIntrinsics, false);
  }

  protected final void changeESEResourceIntrinsics(@SuppressWarnings("hiding") ESEResourceIntrinsics newIntrinsics, boolean entireTreeRemoval) {
    synchronized(getTreeLock()) {
      // The lock is taken here and again in the three-argument form; Java monitors are reentrant,
      // so the nested acquire by the same thread does not block.
      changeESEResourceIntrinsics(newIntrinsics, getResourceIntrinsics(), entireTreeRemoval);
    }
  }
  
  /**
   * The assertions run only when they are enabled in the JVM; the identity checks require the same
   * agent and resource objects, so only status may differ.
   */
  protected final void changeESEResourceIntrinsics(@SuppressWarnings("hiding") ESEResourceIntrinsics newIntrinsics, ESEResourceIntrinsics oldIntrinsics, boolean entireTreeRemoval) {
    synchronized(getTreeLock()) {
      // nulls are not allowed for these calls
      assert(oldIntrinsics != null);
      assert(newIntrinsics != null);
      // everything but the resource's status should be identical
      assert(oldIntrinsics.getAgent() == newIntrinsics.getAgent());
      assert(oldIntrinsics.getResource() == newIntrinsics.getResource());
      // The new intrinsics are stored before any notification because isShutoff, used in the
      // shutoff recalculation, reads fResourceIntrinsics.
      fResourceIntrinsics = newIntrinsics;
      // The owning tree hears of the change before the local flags are recomputed and the
      // ancestors are updated.
      getOwningTree().noticeResourceIntrinsicsChanged(this, newIntrinsics, oldIntrinsics, entireTreeRemoval);
      noticeIntrinsicsChanged(newIntrinsics, oldIntrinsics);
    }
  }

  private void noticeIntrinsicsChanged(ESEResourceIntrinsics newIntrinsics, ESEResourceIntrinsics oldIntrinsics) {
    // Each aspect compares old and new values, so an unchanged aspect triggers no recomputation.
    boolean shutoffStateChanged = oldIntrinsics.isShutoff() != newIntrinsics.isShutoff(); 
    if (shutoffStateChanged) {
      // also notifies the children if the effective state changed
      IAgentChunk_handlePossibleEffectiveShutoffChange();
    }
    
    boolean dataAvailableStateChanged = oldIntrinsics.isDataAvailable() != newIntrinsics.isDataAvailable(); 
    if (dataAvailableStateChanged) {
      // The resource's own new value is passed in as if it came from a child: true sets the flag
      // at once, and false falls back to what the children report.
      handlePossibleDataAvailableChange(newIntrinsics.isDataAvailable());
    }
    
    boolean knownToCurrentAgentStateChanged = oldIntrinsics.isKnownToCurrentAgent() != newIntrinsics.isKnownToCurrentAgent(); 
    if (knownToCurrentAgentStateChanged) {
      handlePossibleKnownToAgentChange(newIntrinsics.isKnownToCurrentAgent());
    }

    doNoticeIntrinsicsChanged(newIntrinsics, oldIntrinsics);
  }
  
  // the most derived version may want to do something special 
  // when the intrinsics change
  protected void doNoticeIntrinsicsChanged(@SuppressWarnings("unused") ESEResourceIntrinsics newIntrinsics, @SuppressWarnings("unused") ESEResourceIntrinsics oldIntrinsics) {
    // do nothing, but feel free to override
  }
  
  /**
   * The subclass hook runs first while the node is still linked, then the node is detached from
   * its parent if it has one, and last the owning tree is told the path is gone.
   */
  public final void tearDownResourceChunk(boolean entireTreeRemoval) {
    doTearDownResourceChunk();
    if (IChunk_hasParent()) {
      getParentPathChunk().IChunk_removeChild(this);
    }
    getOwningTree().noticePathUnavailable(this, entireTreeRemoval);
  }
  
  // the most derived version may want to do something special 
  // just before it is removed
  protected void doTearDownResourceChunk() {
    // do nothing, but feel free to override
  }

}
