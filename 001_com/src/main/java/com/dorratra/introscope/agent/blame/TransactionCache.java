/*
 * Holds the tracing state of one transaction on one thread or Runnable. It tracks servlet and
 * socket tracing flags, the frontend, backend and entry-point boundary names, the collect status,
 * the filter arrays, the errors already seen, and three caches. The constructor sets the
 * thread-derived values once, and clear() resets the per-transaction state so the same instance
 * can serve the next transaction. Once a BoundaryBlameStack is attached, the boundary setters
 * forward to it; until then they only record names locally. Each cache has a limit read from
 * configuration at class load and is emptied wholesale when that limit is passed, rather than
 * evicting single entries.
 */
package com.dorratra.introscope.agent.blame;

import com.dorratra.introscope.agent.feature.ErrorFeature;
import com.dorratra.introscope.agent.feature.StallFeatureBase;
import com.dorratra.introscope.agent.feature.StallPoint;
import com.dorratra.introscope.agent.filter.FilterController;
import com.dorratra.introscope.agent.trace.IStackElement;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.automatic.AutoTracingCollectStatus;
import com.dorratra.introscope.agent.trace.cas.IBoundaryBlameStackHelper;
import com.dorratra.introscope.agent.trace.cas.IStallPoint;
import com.dorratra.introscope.agent.trace.cas.ITransactionCache;
import com.dorratra.introscope.agent.trace.cas.ITransactionElement;
import com.dorratra.introscope.agent.trace.cas.ITransactionInstance;
import com.dorratra.introscope.agent.transactiontrace.TransactionCollectStatus;
import com.dorratra.introscope.spec.agent.bizdef.IBizTrx;
import com.dorratra.introscope.spec.server.transactiontrace.ITransactionTraceFilter;
import com.dorratra.util.adt.CacheHashSet;
import com.dorratra.util.adt.WeakIdentityHashMap;
import com.dorratra.util.adt.WeakWeakIdentityHashMap;
import com.dorratra.util.properties.hot.ConfigurationManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Implements both the transaction-cache and the boundary-blame-helper interfaces, so the same
 * object serves the tracer and the boundary stack.
 */
public class TransactionCache implements ITransactionCache, IBoundaryBlameStackHelper
{
  /**
   * Public and written from outside; clear() resets it to false for the next transaction.
   */
  public boolean fHasAlreadyCheckedAppMapLazyName;
  
  /**
   * fThread must be assigned first, because both the stall-point and hash-code initializers read
   * it. The error set starts with capacity 2, and its upper size comes from ErrorFeature.
   */
  public TransactionCache(Runnable t)
  {
    fThread = t;
    initializeStallPoint();
    initializeHashCode();
    this.fInvocationDataThreadLocal = new InvocationData.InvocationDataThreadLocal();
    this.fErrorsSeenInThisTxn = new CacheHashSet(2, ErrorFeature.getMaxErrorCacheSize(VirtualStack.fAgent));
  }

  
  /**
   * Captured once. A null Runnable falls back to the hash of the thread running the constructor,
   * so the hash depends on where the object is built.
   */
  private void initializeHashCode()
  {
    if (this.fThread == null) 
    {
    	this.hashcode = Thread.currentThread().hashCode();
    } 
    else 
    {
    	this.hashcode = this.fThread.hashCode();
    }
  }

  public Runnable getThread()
  {
    return this.fThread;
  }

  /**
   * Replaces only the reference; the stored hash code and stall point stay those computed in the
   * constructor.
   */
  public void setThread(Runnable t)
  {
    this.fThread = t;
  }
  
  private void initializeStallPoint()
  {
    this.fStallPoint = StallFeatureBase.initializeStallPoint(this.fThread);
  }

  /**
   * Fields that keep their values across clear() are fVirtualElementEndedTxn,
   * fCrossProcessElementEndedTxn, the pending and tail filter arrays, fBoundaryBlameStack,
   * startComponent and the invocation-data thread local.
   */
  public void clear()
  {
    this.fHasAlreadyCheckedAppMapLazyName = false;
    this.isDownstreamServletTracing = true;
    this.hasAsyncFragments = false;
    this.isServletTracingInProgress = false;
    this.isSocketTracingDisabled = false;
    this.fServletStackDepthValue = 0;
    this.fRoot = null;
    this.fFirstElement = null;
    this.fBizTrx = null;

    this.fCache.clear();
    
    // Skips the clear call on an already empty set.
    if (this.fErrorsSeenInThisTxn.size() > 0) 
    {
      this.fErrorsSeenInThisTxn.clear();
    }
    
    // This must run before setNotAborted below, because only an aborted transaction gets a fresh
    // stall point; the others reuse the existing one.
    if (isTransactionAborted()) 
    {
      initializeStallPoint();
    }

    setNotAborted();
    // The collect status object is kept and only its values are reset, so the link made in
    // setTransactionCollectStatus survives.
    if (this.tcs != null)
    {
      FilterController.resetTransactionCollectStatusValues(this.tcs, false, false, 0);
    }
    this.transactionInstanceList.clear();
    // Releases the backing array that a large transaction may have grown, keeping idle caches
    // small.
    this.transactionInstanceList.trimToSize();
    this.fFrontendString = null;
    this.fBackendString = null;
    this.fEntryPointString = null;
    this.fBackendsCount = 0;
    // Nulling this lets setServletSupport accept a new value in the next transaction.
    this.fServletSupport = null;
    this.fCorrelationIdWasInvoked = false;
    if (this.fInvocationDatasFromWebServices.size() > 0) 
    {
      this.fInvocationDatasFromWebServices.clear();
    }

    this.fTriggerHeadFilterPass = false;
    this.fMarkedForDiscoveryTrace = false;
    this.fCallerHasSeenStackElementMap.clear();

    this.fAutoTCS = null;
  }

  public boolean isfTriggerHeadFilterPass()
  {
    return this.fTriggerHeadFilterPass;
  }

  public void setfTriggerHeadFilterPass(boolean fTriggerHeadFilterPass) {
    this.fTriggerHeadFilterPass = fTriggerHeadFilterPass;
  }

  public boolean isVirtualElementEndedTxn()
  {
    return this.fVirtualElementEndedTxn;
  }

  public void setfVirtualElementEndedTxn(boolean virtualElementEndedTxn) {
    this.fVirtualElementEndedTxn = virtualElementEndedTxn;
  }

  public void disableDownstreamServletTracing()
  {
    this.isDownstreamServletTracing = false;
  }

  public void enableDownstreamServletTracing()
  {
    this.isDownstreamServletTracing = true;
  }

  public boolean isDownstreamServletTracing()
  {
    return this.isDownstreamServletTracing;
  }

  public void clearServletTracingInProgress()
  {
    this.isServletTracingInProgress = false;
  }

  public void setServletTracingInProgress()
  {
    this.isServletTracingInProgress = true;
  }

  public boolean isServletTracingInProgress()
  {
    return this.isServletTracingInProgress;
  }

  public void disableSocketTracing()
  {
    this.isSocketTracingDisabled = true;
  }

  public void enableSocketTracing()
  {
    this.isSocketTracingDisabled = false;
  }

  public boolean isSocketTracingDisabled()
  {
    return this.isSocketTracingDisabled;
  }

  public int getStackDepthValue()
  {
    return this.fServletStackDepthValue;
  }

  /**
   * A plain counter with no bounds check; only clear() brings it back to 0.
   */
  public void incrementStackDepth()
  {
    this.fServletStackDepthValue += 1;
  }

  public void decrementStackDepth()
  {
    this.fServletStackDepthValue -= 1;
  }

  public void setRoot(IStackElement fRoot)
  {
    this.fRoot = fRoot;
  }

  public IStackElement getRoot()
  {
    return this.fRoot;
  }

  public IBizTrx getBizTrx()
  {
    return this.fBizTrx;
  }

  public void setBizTrx(IBizTrx bizTrx)
  {
    this.fBizTrx = bizTrx;
  }


  /**
   * Returns the live set, so callers' additions are seen by clear().
   */
  public HashSet<Object> getErrorsSeenInThisTxn()
  {
    return this.fErrorsSeenInThisTxn;
  }

  /**
   * Returns the live list; clear() empties and trims it.
   */
  public List<ITransactionInstance> getTransactionInstanceList()
  {
    return this.transactionInstanceList;
  }

  public boolean isTransactionAborted()
  {
    return this.fAborted;
  }

  public void setAborted()
  {
    this.fAborted = true;
  }

  public void setNotAborted()
  {
    this.fAborted = false;
  }

  public boolean isMarkedForDiscoveryTrace()
  {
    return this.fMarkedForDiscoveryTrace;
  }

  public void setMarkedForDiscoveryTrace(boolean setDiscoveryTrace)
  {
    this.fMarkedForDiscoveryTrace = setDiscoveryTrace;
  }
  
  /**
   * The cache is active only when sMaxDBConnections > 0. With a limit of 100 and 100 entries
   * already stored, the whole cache is emptied and then the new pair is stored, leaving 1 entry.
   * The method returns whatever fCache.put returns. When the limit is 0 or less, nothing is stored
   * and the given value itself is returned.
   */
  public Object putInCache(Object key, Object value) 
  {
    if (sMaxDBConnections > 0)
    {
    	if(this.fCache.size() >= sMaxDBConnections)
    	{
	        // The check avoids building the message string when debug output is off.
	        if (VirtualStack.fAgent.IAgent_getModuleFeedback().isDebugEnabled())
	        {
	        	VirtualStack.fAgent.IAgent_getModuleFeedback().debug(VirtualStack.kModule, "Clearing TransactionCache.fCache which has " + this.fCache.size() + " elements. Maximum number of connections cached are: " + sMaxDBConnections);
	        }
	        this.fCache.clear();
    	}
    	return this.fCache.put(key, value);
    }
    return value;
  }
  
  public Object getFromCache(Object key) 
  {
    return this.fCache.get(key);
  }
  
  public TransactionCollectStatus getTransactionCollectionStatus()
  {
    return this.tcs;
  }
  
  /**
   * tcs must not be null; it is linked back to this cache before being stored.
   */
  public void setTransactionCollectStatus(TransactionCollectStatus tcs)
  {
    tcs.setTransactionCache(this);
    this.tcs = tcs;
  }
  
  public void setStartTransactionElement(ITransactionElement fFirstElement)
  {
    this.fFirstElement = fFirstElement;
  }
  
  public ITransactionElement getStartTransactionElement()
  {
    return this.fFirstElement;
  }

  public Map.Entry<ITransactionTraceFilter, Long>[] getPendingFilterArray()
  {
    return this.fPendingFilterArray;
  }

  public Object[] getPendingFilterStatusArray()
  {
    return this.fPendingFilterStatusArray;
  }

  /**
   * Both arrays are replaced in one call, so the two fields always come from the same caller.
   */
  public void setPendingFilterArray(Map.Entry<ITransactionTraceFilter, Long>[] pendingFilterArray, Object[] pendingFilterStatusArray)
  {
    this.fPendingFilterArray = pendingFilterArray;
    this.fPendingFilterStatusArray = pendingFilterStatusArray;
  }
  
  public ITransactionTraceFilter[] getfTailFilterArray()
  {
    return this.fTailFilterArray;
  }
  
  public void setfTailFilterArray(ITransactionTraceFilter[] fTailFilterArray)
  {
    this.fTailFilterArray = fTailFilterArray;
  }
  
  public IStallPoint getStallPoint()
  {
    return this.fStallPoint;
  }
   
  public int getThreadHashCode()
  {
    return this.hashcode;
  }
 
  /**
   * After this is set, the front, end and error methods below forward to the stack instead of only
   * storing names.
   */
  public void setBoundaryBlameStack(BoundaryBlameStack boundaryBlameStack)
  {
    this.fBoundaryBlameStack = boundaryBlameStack;
  }
  
  /**
   * Records the name directly, whether or not a stack is attached; setFrontBoundary compares
   * against this value.
   */
  public void signalNewFrontend(String fHeadNode)
  {
    this.fFrontendString = fHeadNode;
  }
  
  public void signalNewBackend(String fEndNode)
  {
    this.fBackendString = fEndNode;
  }
  
  /**
   * With a stack attached, frontend must be non-null because equals is called on it. For example,
   * signalNewFrontend("A") followed by setFrontBoundary("A") both sets A on the stack and adds A
   * as a vetoed frontend.
   */
  public void setFrontBoundary(String frontend)
  {
    if (this.fBoundaryBlameStack != null) 
    {
      this.fBoundaryBlameStack.setFrontBoundary(frontend);
      if (frontend.equals(this.fFrontendString)) 
      {
        this.fBoundaryBlameStack.addVetoedFrontendInErrors(frontend);
      }
    }
    else 
    {
      this.fFrontendString = frontend;
    }
  }
  
  /**
   * Same as setFrontBoundary for the backend side: the name is vetoed when it matches the one from
   * signalNewBackend, and it must be non-null once a stack is attached.
   */
  public void setEndBoundary(String backend)
  {
    if (this.fBoundaryBlameStack != null) 
    {
      this.fBoundaryBlameStack.setEndBoundary(backend);
      if (backend.equals(this.fBackendString)) 
      {
        this.fBoundaryBlameStack.addVetoedBackendInErrors(backend);
      }
    }
    else 
    {
      this.fBackendString = backend;
    }
  }
  
  public void setEntryPointBoundary(String entryPoint)
  {
    this.fEntryPointString = entryPoint;
  }
  
  /**
   * A null frontend skips the stack unset but can still remove the veto. The veto is removed only
   * when no frontend name is recorded locally. Without a stack, the argument is ignored and the
   * local name is cleared.
   */
  public void unsetFrontBoundary(String frontend)
  {
    if (this.fBoundaryBlameStack != null) 
    {
      if (frontend != null) 
      {
        this.fBoundaryBlameStack.unsetFrontBoundary(frontend);
      }
      if (this.fFrontendString == null) 
      {
        this.fBoundaryBlameStack.removeVetoedFrontendInErrors();
      }
    }
    else 
    {
      this.fFrontendString = null;
    }
  }
  
  /**
   * Unlike unsetFrontBoundary, the backend is passed to the stack even when null.
   */
  public void unsetEndBoundary(String backend)
  {
    if (this.fBoundaryBlameStack != null) 
    {
      this.fBoundaryBlameStack.unsetEndBoundary(backend);
      if (this.fBackendString == null) 
      {
        this.fBoundaryBlameStack.removeVetoedBackendInErrors();
      }
    }
    else 
    {
      this.fBackendString = null;
    }
  }
  
  /**
   * The argument is ignored; the entry point is always cleared.
   */
  public void unsetEntryPointBoundary(String entryPoint)
  {
    this.fEntryPointString = null;
  }
  
  public String getFrontend()
  {
    return this.fFrontendString;
  }
  
  public String getBackend()
  {
    return this.fBackendString;
  }
  
  public String getEntryPoint()
  {
    return this.fEntryPointString;
  }
    
  /**
   * The argument is ignored; only the local frontend name is cleared.
   */
  public void signalFrontendPopped(String fHeadNode)
  {
    this.fFrontendString = null;
  }
  
  public void signalBackendPopped(String fEndNode)
  {
    this.fBackendString = null;
  }
  
  /**
   * Without a stack, setEndBoundary sets this name. With a stack, only signalNewBackend sets it,
   * so the answer depends on which path recorded the backend.
   */
  public boolean isInBackend()
  {
    return this.fBackendString != null;
  }
  
  /**
   * Pre-increment, so the first call returns 1; clear() resets the count to 0.
   */
  public int incrementAndGetBackendsCount()
  {
    return ++this.fBackendsCount;
  }
  
  public int decrementAndGetBackendsCount()
  {
    return --this.fBackendsCount;
  }
  
  public int getBackendsCount()
  {
    return this.fBackendsCount;
  }
   
  /**
   * Does nothing until a BoundaryBlameStack is attached.
   */
  public void incrementErrorMetric()
  {
    if (this.fBoundaryBlameStack != null) 
    {
      this.fBoundaryBlameStack.noteBoundaryError();
    }
  }

  public void setCorrelationIdWasInvoked()
  {
    this.fCorrelationIdWasInvoked = true;
  }

  public boolean isCorrelationIdWasInvoked()
  {
    return this.fCorrelationIdWasInvoked;
  }

  /**
   * The list is cleared only when its size is strictly above the limit, so with a limit of 50 it
   * can reach 51 entries; the 52nd add clears it first and leaves 1 entry. A limit of 0 or less
   * disables the bound.
   */
  public void addStackElementForNotificationOnCrossCorrelation(InvocationData data)
  {
    if (this.fInvocationDatasFromWebServices.size() > sMaxInvocationDatasFromWebServices && sMaxInvocationDatasFromWebServices > 0) 
    {
      VirtualStack.fAgent.IAgent_getModuleFeedback().debug(VirtualStack.kModule, "Clearing TransactionCache.fInvocationDatasFromWebServices which has " + this.fInvocationDatasFromWebServices.size() + " elements, more than max allowed: " + sMaxInvocationDatasFromWebServices);

      this.fInvocationDatasFromWebServices.clear();
    }
    this.fInvocationDatasFromWebServices.add(data);
  }

  /**
   * The key is not used. Every InvocationData in the list is marked, other stack elements are
   * skipped, and the list is then emptied and trimmed so each element is notified once.
   */
  public void notifyStackElementOfNewCrossCorrelation(Object key)
  {
    Iterator iterator = this.fInvocationDatasFromWebServices.iterator();

    while (iterator.hasNext()) 
    {
      IStackElement element = (IStackElement)iterator.next();
      if (element instanceof InvocationData) 
      {
        ((InvocationData)element).setHasNewCursor();
      }
    }
    this.fInvocationDatasFromWebServices.clear();
    this.fInvocationDatasFromWebServices.trimToSize();
  }
  
  public InvocationData.InvocationDataThreadLocal getInvocationDataThreadLocal()
  {
    return this.fInvocationDataThreadLocal;
  }

  public boolean isCrossCorrelationElementEndedTxn()
  {
    return this.fCrossProcessElementEndedTxn;
  }

  public void setfCrossCorrelationElementEndedTxn(boolean crossCorrelationElementEndedTxn) {
    this.fCrossProcessElementEndedTxn = crossCorrelationElementEndedTxn;
  }
  
  /**
   * A null element returns false without touching the map. The map is bounded like
   * fInvocationDatasFromWebServices. The put replaces any earlier mapping. A first call for a
   * caller returns false, a repeat with the same element instance returns true, and a different
   * element returns false and remaps the caller.
   */
  public boolean hasCallerSeenStackElement(Object caller, IStackElement data)
  {
    if (null == data) {
      return false;
    }
    if ((this.fCallerHasSeenStackElementMap.size() > sMaxCallerHasSeenStackElements) && 
      (sMaxCallerHasSeenStackElements > 0)) 
    {
      VirtualStack.fAgent.IAgent_getModuleFeedback().debug(VirtualStack.kModule, "Clearing TransactionCache.fCallerHasSeenStackElementMap which has " + this.fCallerHasSeenStackElementMap.size() + " elements, more than max allowed: " + sMaxCallerHasSeenStackElements);

      this.fCallerHasSeenStackElementMap.clear();
    }

    // true when the caller was already mapped to this very element
    return data == this.fCallerHasSeenStackElementMap.put(caller, data);
  }
  
  public int getSizeOfCallerHasSeenStackElementMap()
  {
    return this.fCallerHasSeenStackElementMap.size();
  }
  
  /**
   * The first non-null value wins until clear() resets the field, so later calls in the same
   * transaction are ignored.
   */
  public void setServletSupport(InvocationData.ServletSupportClass servletSupport)
  {
    if (this.fServletSupport == null) {
      this.fServletSupport = servletSupport;
    }
  }

  public InvocationData.ServletSupportClass getServletSupport()
  {
    return this.fServletSupport;
  }
  
  public AutoTracingCollectStatus getAutoTracingCollectStatus()
  {
    return this.fAutoTCS;
  }

  public void setAutoTracingCollectStatus(AutoTracingCollectStatus aTCS)
  {
    this.fAutoTCS = aTCS;
  }
  
  public boolean hasAsyncFragments() {
	  return hasAsyncFragments;
  }
  
  public void setHasAsyncFragments() {
	  this.hasAsyncFragments = true;
  }


  /**
   * True by default and after clear(); only disableDownstreamServletTracing turns it off.
   */
  private boolean isDownstreamServletTracing = true;
  private boolean isServletTracingInProgress;
  private boolean isSocketTracingDisabled = false;
  private boolean hasAsyncFragments = false;
  private int fServletStackDepthValue;
  
  /**
   * Defaults to 100. The static block below registers the matching property with the configuration
   * manager; unlike the two limits further down, nothing here assigns the property's value to this
   * field.
   */
  static int sMaxDBConnections = 100;
  static
  {
    ConfigurationManager cm = VirtualStack.fAgent.IAgent_getConfigurationManager();
    MaxDBConnectionsProperty maxElements = new MaxDBConnectionsProperty(VirtualStack.fAgent);
    cm.add(maxElements, true);
  }
  
  /**
   * Public and final. It starts with capacity 16 and is trimmed back in clear().
   */
  public final ArrayList<ITransactionInstance> transactionInstanceList = new ArrayList(16);
  /**
   * Entries are stored by putInCache and bounded by sMaxDBConnections.
   */
  private final WeakIdentityHashMap fCache = new WeakIdentityHashMap(4);
  /**
   * Holds the errors already reported in the current transaction; CacheHashSet receives the size
   * cap at construction.
   */
  private final HashSet<Object> fErrorsSeenInThisTxn;
  private IBizTrx fBizTrx;

  private boolean fAborted = false;

  /**
   * Public and not reset by clear(), so its value carries over between transactions.
   */
  public Object startComponent; 

  private IStackElement fRoot;
  private ITransactionElement fFirstElement;
  private boolean fVirtualElementEndedTxn = false;
  
  /**
   * Package-visible; set through setTransactionCollectStatus, and its values are reset in clear().
   */
  TransactionCollectStatus tcs;

  private Map.Entry<ITransactionTraceFilter, Long>[] fPendingFilterArray = null;
  private Object[] fPendingFilterStatusArray = null;

  private ITransactionTraceFilter[] fTailFilterArray = null;

  /**
   * Rebuilt in clear() only after an aborted transaction.
   */
  private StallPoint fStallPoint;
  
  private Runnable fThread;
  
  /**
   * Fixed at construction by initializeHashCode and returned by getThreadHashCode.
   */
  private int hashcode;
  
  /**
   * Volatile, so a stack attached on one thread is seen by boundary calls on another.
   */
  private volatile BoundaryBlameStack fBoundaryBlameStack;
  private String fFrontendString;
  private String fBackendString;
  private String fEntryPointString;
  /**
   * Changed only through the increment and decrement methods and clear().
   */
  private int fBackendsCount;
  
  /**
   * Created once in the constructor and kept across clear().
   */
  private final InvocationData.InvocationDataThreadLocal fInvocationDataThreadLocal;
  private boolean fCorrelationIdWasInvoked;
  private AutoTracingCollectStatus fAutoTCS;

  /**
   * Assigned once during class initialization by the static block below; 0 or less turns off the
   * bound in hasCallerSeenStackElement.
   */
  static int sMaxCallerHasSeenStackElements;

  /**
   * Registers the property and returns its value read right after registration, so later
   * configuration changes do not reach the static field through this path.
   */
  static int initializeMaxStackElementsCallerHasSeen()
  {
    ConfigurationManager cm = VirtualStack.fAgent.IAgent_getConfigurationManager();
    MaxStackElementsCallerHasSeenProperty maxElements = new MaxStackElementsCallerHasSeenProperty(VirtualStack.fAgent);
    cm.add(maxElements, true);
    return maxElements.value;
  }

  static
  {
    sMaxCallerHasSeenStackElements = initializeMaxStackElementsCallerHasSeen();
  }

  /**
   * Static initializers run in source order, so this runs after the two blocks above; all three
   * need VirtualStack.fAgent to be ready at class load.
   */
  static int sMaxInvocationDatasFromWebServices = initializeMaxInvocationDatasFromWebServices();

  static int initializeMaxInvocationDatasFromWebServices()
  {
    ConfigurationManager cm = VirtualStack.fAgent.IAgent_getConfigurationManager();
    MaxInvocationDatasFromWebServicesProperty maxInvocationDatas = new MaxInvocationDatasFromWebServicesProperty(VirtualStack.fAgent);
    cm.add(maxInvocationDatas, true);
    return maxInvocationDatas.value;
  }

  /**
   * Filled by addStackElementForNotificationOnCrossCorrelation and emptied and trimmed after each
   * notification.
   */
  private final ArrayList<IStackElement> fInvocationDatasFromWebServices = new ArrayList(1);
  private InvocationData.ServletSupportClass fServletSupport;
  private boolean fCrossProcessElementEndedTxn = false;

  private boolean fTriggerHeadFilterPass;

  private boolean fMarkedForDiscoveryTrace = false;

  /**
   * Package-visible. Each caller maps to the last element it reported; the map is cleared by
   * clear() and whenever it grows past sMaxCallerHasSeenStackElements.
   */
  WeakWeakIdentityHashMap fCallerHasSeenStackElementMap = new WeakWeakIdentityHashMap(4);

}
