/*
 * Models one element of a blame stack that stands in for a component rather than a real method
 * invocation, so it can sit among stack elements and report stalls. The constructor inherits the
 * thread and current cursor from its parent, stamps the start time and takes a blame snapshot
 * based on whether the shared transaction cache has a frontend at that moment. Transaction state
 * such as collect status, start element, stall point and discovery-trace marking is delegated to
 * that cache. Stall reporting chooses an accumulator name and snapshot from the component name,
 * the cache's frontend and backend, and any registered socket cursor.
 */
package com.dorratra.introscope.agent.blame;

import com.dorratra.introscope.agent.correlation.ICrossProcessCallback;
import com.dorratra.introscope.agent.stat.IIntegerFluctuatingCounterDataAccumulator;
import com.dorratra.introscope.agent.trace.IInvocationDataParameterCallback;
import com.dorratra.introscope.agent.trace.IStackElement;
import com.dorratra.introscope.agent.trace.cas.IIntegerFluctuatingCounterDataAccumulatorWrapper;
import com.dorratra.introscope.agent.trace.cas.INotAnOldModeStallSubscriber;
import com.dorratra.introscope.agent.trace.cas.IOldModeStallSubscriber;
import com.dorratra.introscope.agent.trace.cas.IStallPoint;
import com.dorratra.introscope.agent.trace.cas.ITransactionCache;
import com.dorratra.introscope.agent.trace.cas.ITransactionElement;
import com.dorratra.introscope.agent.trace.cas.ITransactionInstance;
import com.dorratra.introscope.agent.trace.hc2.SocketTransactionElement;
import com.dorratra.introscope.agent.transactiontrace.TransactionCollectStatus;
import com.dorratra.introscope.stat.blame.BlameStackSnapshot;
import com.dorratra.util.WilyStringBuilder;
import com.dorratra.util.clock.MasterClock;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Holds exactly one start cursor and one start position, so the indexed start-cursor accessors
 * ignore their index arguments.
 */
public class VirtualElement
implements IStackElement,
           IOldModeStallSubscriber {
  private long fWallClockElapsedTime;
  private long fWallClockFinishTime;
  private final long fWallClockStartTime;
  private long fWallClockStartTransactionTime;
  private final IStackElement fParent;
  private final String fComponentName;
  private final Runnable fThread;
  /**
   * Set only by addAppMapSocketCursor to "<socket component>:Stall Count"; while non-null it
   * redirects stall accounting to the socket's component.
   */
  private String fstallDefaultBackendComponentName;
  private ITransactionElement fStartCursor;
  private volatile ITransactionElement fCursor;
  private volatile boolean fIsStalled;
  private IInvocationDataParameterCallback fCallback;
  
  private int position;
  private final ITransactionCache fCache;
  private Set fSocketSet;
  
  private final BlameStackSnapshot snap;
  
  /**
   * Cache for getBlameSnapshot, filled on the first call and never recomputed afterwards, even if
   * a socket cursor is added later.
   */
  private volatile BlameStackSnapshot fUsedForStall;
  
  /**
   * A placeholder element that records the nearest ancestor which is not itself a Dummy.
   */
  public static class Dummy extends VirtualElement implements INotAnOldModeStallSubscriber {
 	  private IStackElement immediateNonDummyParent;
 	  
    protected Dummy(final String componentName, final IStackElement parent, final ITransactionCache cache) {
      super(componentName, parent, cache);
      
      // Because every Dummy stores an already resolved ancestor, a chain collapses in one step:
      // for A <- D1 <- D2, D1 stores A, and D2 copies D1's A rather than walking further up. A
      // null parent leaves the field null.
      if( parent instanceof Dummy ) {
      	immediateNonDummyParent = ((Dummy)parent).getImmediateNonDummyParent();
      } else {
      	immediateNonDummyParent = parent;
      }
    }
    
	public IStackElement getImmediateNonDummyParent() {
			return immediateNonDummyParent;
		}
  }
  
  private Map<String, Object> fDataStorage = new HashMap<String, Object>(4);
  
  VirtualElement( final String componentName,
                  final IStackElement parent,
                  final ITransactionCache cache ) {
    this.fComponentName = componentName;
    this.fParent = parent;
    this.fCache = cache;
    
    // A root element belongs to the constructing thread; a child takes its parent's thread,
    // falling back to the current thread if the parent reports none, and starts at the parent's
    // cursor.
    if( this.fParent == null ) {
      this.fThread = Thread.currentThread();
    } else {
      Runnable t = this.fParent.getMyThread();
      
      if( t == null ) {
      	t = Thread.currentThread();
      }
      
      this.fThread = t;
      
      this.fCursor = this.fParent.getCursor();
    }
    
    this.fWallClockStartTime = MasterClock.currentTimeMillis();
    // -1 marks each time as not yet known; the getters and markStartTransaction test for a
    // negative value to fill it lazily.
    this.fWallClockStartTransactionTime = -1;
    this.fWallClockFinishTime = -1;
    this.fWallClockElapsedTime = -1;
    
    // Depends on fCache being set just above; the frontend is read only once here, so a frontend
    // assigned to the cache later does not change snap.
    this.snap = computeSnapshot();
  }
  
  /**
   * Yields the empty snapshot when the cache has no frontend, otherwise a snapshot derived from
   * the empty one and the frontend.
   */
  private BlameStackSnapshot computeSnapshot() {
  	BlameStackSnapshot result = BlameStackSnapshot.kEmptyBlameStackSnapshot;
  	
  	if( fCache.getFrontend() != null ) {
  		result = BlameStackSnapshot.getBlameStackSnapshot(BlameStackSnapshot.kEmptyBlameStackSnapshot, fCache.getFrontend());
  	}
  	
  	return result;
  }
  
  

  public Object get(String name) {
  	return fDataStorage.get(name);
  }
  
  public Object put(String name, Object value) {
  	return fDataStorage.put(name, value);
  }
  
  public String getComponentName() {
    return this.fComponentName;
  }
  
  public ITransactionElement  getCursor() {
    return this.fCursor;
  }
  
  public Iterator<ITransactionElement> getStartCursorsIterator() {
  	return Arrays.asList( fStartCursor ).iterator();
  }
  
  public Runnable getMyThread() {
    return this.fThread;
  }
  
  public IStackElement getParent() {
    return this.fParent;
  }
  
  public ITransactionElement getStartCursorAt( int index ) {
    return this.fStartCursor;
  }
  
  public int getStartCursorsCount() {
    return 1;
  }
  
  /**
   * Computed on the first call and cached. If no finish time was set, that call also fixes the
   * finish time to now: start 1000, called at 1250, gives finish 1250 and elapsed 250, and a later
   * setWallClockFinishTime does not change the cached 250.
   */
  public long getWallClockElapsedTime() {
    if( this.fWallClockElapsedTime < 0 ) {
      this.fWallClockElapsedTime = this.getWallClockFinishTime() - this.getWallClockStartTime();
    }
    
    return this.fWallClockElapsedTime;
  }
  
  public long getWallClockFinishTime() {
    if( this.fWallClockFinishTime < 0 ) {
      this.setWallClockFinishTime( MasterClock.currentTimeMillis() );
    }
    
    return this.fWallClockFinishTime;
  }
  
  public long getWallClockStartTime() {
    return this.fWallClockStartTime;
  }
  
  public void setWallClockFinishTime( long value ) {
    this.fWallClockFinishTime = value;
  }
public boolean hasInvocationThrownException() {
    return false;
  }
  
  public boolean isStalled() {
    return fIsStalled;
  }
  public void unsetStalled() {
    this.fIsStalled = false;
  }
  public void setEndCursor( ITransactionElement cursor ) {
  }
  
  /**
   * Only cross-process callbacks are kept and any other type is ignored, which is what makes the
   * cast in addParameterCallbacks hold.
   */
  public void setParameterCallback( IInvocationDataParameterCallback invocationDataCallback ) {
    if( invocationDataCallback instanceof ICrossProcessCallback ) {
      this.fCallback = invocationDataCallback;
    }
  }
  
  public void setStalled() {
    this.fIsStalled = true;
  }
  
  public void addParameterCallbacks( Map parameters ) {
    if( this.fCallback != null ) {
      ICrossProcessCallback callback = (ICrossProcessCallback)this.fCallback;
      callback.IInvocationDataParameterCallback_addParameters(this,parameters);
    }
  }
  
  public void setCursor( ITransactionElement cursor ) {
    this.fCursor = cursor;
  }
  
  public void setStartCursor( ITransactionElement cursor ) {
    this.fStartCursor = cursor;
  }
  
  /**
   * Only the first call records a time; later calls keep the original value.
   */
  public void markStartTransaction() {
    if( this.fWallClockStartTransactionTime < 0 ) {
      this.fWallClockStartTransactionTime = MasterClock.currentTimeMillis();
    }
  }
  
  public boolean hasFrontBoundary() {
    return fCache.getFrontend() != null;
  }
  
  
  public ITransactionElement getLastFrontendCursor() {
  	return null;
  }
  
  public void setLastFrontendCursor(ITransactionElement frontendCursor) {
  }
  
  public void setStartInstancePositionAt( int pos, int tracerIndex ) {
  	this.position = pos;
  }
  
  public int getStartInstancePositionAt( int tracerIndex ) {
  	return this.position;
  }
  
  public Map getParameterCallbacks(Map parameters) {
  	addParameterCallbacks(parameters);
  	
  	return parameters;
  }
  
  /**
   * Reads the list from the transaction cache of the stack returned by ThreadLocals.getStack(),
   * not from this element's own fCache.
   */
  public List<ITransactionInstance> getTransactionInstanceList() {
  	return ThreadLocals.getStack().transactionCache.transactionInstanceList;
  }
  
  /**
   * Returns true if the cache, when present, reports the transaction aborted; otherwise it falls
   * back to whether the current cursor is invalid, with no cursor counting as not aborted.
   */
  public boolean isTransactionAborted() {
  	if( this.fCache == null ) {
  		if( this.fCursor == null ) {
  			return false;
  		}
  		
  		return this.fCursor.isNotValid();
  	} else if( this.fCache.isTransactionAborted() ) {
  		return true;
  	}
  	
  	if( this.fCursor == null ) {
  		return false;
  	}
  	
  	return this.fCursor.isNotValid();
  }
  
  public TransactionCollectStatus getTransactionCollectionStatus() {
  	return this.fCache.getTransactionCollectionStatus();
  }
  
  public void setTransactionCollectStatus( final TransactionCollectStatus tcs ) {
  	this.fCache.setTransactionCollectStatus( tcs );
  }
  
  public ITransactionElement getStartTransactionElement() {
  	return this.fCache.getStartTransactionElement();
  }
  public void setStartTransactionElement( final ITransactionElement element ) {
  	this.fCache.setStartTransactionElement( element );
  }
  
  public IStallPoint getStallPoint() {
  	return this.fCache.getStallPoint();
  }
  
  public BlameStackSnapshot getBlameSnapshot() {
  	if( fUsedForStall == null ) {
  		fUsedForStall = computeStallSnapshot();
  	}
  	
  	return fUsedForStall;
  }
  
  /**
   * Picks which stall-count accumulator to use. A stalled element uses the socket's stall name if
   * one was registered, else "<component>:Stall Count". Otherwise the element's own stall name is
   * used when it is the cache's frontend or backend, the socket's name when one was registered,
   * and null when neither applies. The snapshot is computed once per call and captured by the
   * returned wrapper, while the accumulator is looked up each time getAccumulator runs.
   */
  public IIntegerFluctuatingCounterDataAccumulatorWrapper getSubscriptionStallAccumulator( boolean isStalledItself ) {
  	final BlameStackSnapshot fUsedForStallLocal = computeStallSnapshot();
  	
  	if( isStalledItself ) {
  		if( this.fstallDefaultBackendComponentName != null ) {
  			return new IIntegerFluctuatingCounterDataAccumulatorWrapper() {
					public IIntegerFluctuatingCounterDataAccumulator getAccumulator() {
						return VirtualStack.fAgent.IAgent_getDataAccumulatorFactory().safeGetIntegerAggregatingFluctuatingCounterDataAccumulator(VirtualElement.this.fstallDefaultBackendComponentName);
					}
					
					public BlameStackSnapshot getSnapshot() {
						return fUsedForStallLocal;
					}
				};
  		} else {
	  		return new IIntegerFluctuatingCounterDataAccumulatorWrapper() {
					public IIntegerFluctuatingCounterDataAccumulator getAccumulator() {
						return VirtualStack.fAgent.IAgent_getDataAccumulatorFactory().safeGetIntegerAggregatingFluctuatingCounterDataAccumulator( VirtualElement.this.getStallComponentName() );
					}
					
					public BlameStackSnapshot getSnapshot() {
						return fUsedForStallLocal;
					}
				};
  		}
  	}
  	
  	
  	if( this.fComponentName.equals( fCache.getFrontend() ) || this.fComponentName.equals( this.fCache.getBackend() ) ) {
  		return new IIntegerFluctuatingCounterDataAccumulatorWrapper() {
				public IIntegerFluctuatingCounterDataAccumulator getAccumulator() {
					return VirtualStack.fAgent.IAgent_getDataAccumulatorFactory().safeGetIntegerAggregatingFluctuatingCounterDataAccumulator( VirtualElement.this.getStallComponentName() );
				}
				
				public BlameStackSnapshot getSnapshot() {
					return fUsedForStallLocal;
				}
			};
  	} else {
  		if( this.fstallDefaultBackendComponentName != null ) {
  			return new IIntegerFluctuatingCounterDataAccumulatorWrapper() {
					public IIntegerFluctuatingCounterDataAccumulator getAccumulator() {
						return VirtualStack.fAgent.IAgent_getDataAccumulatorFactory().safeGetIntegerAggregatingFluctuatingCounterDataAccumulator(VirtualElement.this.fstallDefaultBackendComponentName);
					}
					
					public BlameStackSnapshot getSnapshot() {
						return fUsedForStallLocal;
					}
				};
  		}
  	}
  	return null;
  }
  
  private String getStallComponentName() {
    return new WilyStringBuilder(128).append(fComponentName).append(":").append( "Stall Count" ).toString();
  }
  
  /**
   * The snapshot taken at construction is reused only if it is non-empty and this element is
   * either the cache's backend or has a socket cursor registered; all other cases get the empty
   * snapshot.
   */
  private BlameStackSnapshot computeStallSnapshot() {
  	if( this.snap == BlameStackSnapshot.kEmptyBlameStackSnapshot ) {
  		return this.snap;
  	}
  	
  	
  	if( this.fComponentName.equals( this.fCache.getBackend() ) || (this.fstallDefaultBackendComponentName != null) ) {
  		return this.snap;
  	}
  	
  	return BlameStackSnapshot.kEmptyBlameStackSnapshot;
  }
  
  
  /**
   * The cursor must be a SocketTransactionElement because of the cast below. The set drops
   * duplicates, but the stall name is overwritten on every call, so the most recently added socket
   * decides it.
   */
  public void addAppMapSocketCursor( ITransactionElement result ) {
  	if( this.fSocketSet == null ) {
  		this.fSocketSet = new HashSet(2);
  	}
  	this.fSocketSet.add( result );
  	this.fstallDefaultBackendComponentName = new StringBuilder().append(((SocketTransactionElement)result).getComponentName()).append(":").append( "Stall Count" ).toString();
  }
  
  /**
   * Returns null, not an empty iterator, until a socket cursor has been added.
   */
  public Iterator getAppMapSocketCursors() {
  	if( this.fSocketSet != null ) {
  		return this.fSocketSet.iterator();
  	}
  	
  	return null;
  }
  public void notifyStackElementOfNewCrossCorrelation(Object key) {
  	fCache.notifyStackElementOfNewCrossCorrelation(key);
  }
  
  public boolean isFinished() {
    
    return false;
  }
  public void setFinished (boolean isFinished) {
  }
  public void setMarkedForDiscoveryTrace(boolean discoveryTrace){
    this.fCache.setMarkedForDiscoveryTrace(discoveryTrace);
  }
  public boolean isMarkedForDiscoveryTrace(){
    return (this.fCache.isMarkedForDiscoveryTrace());
   }
}
