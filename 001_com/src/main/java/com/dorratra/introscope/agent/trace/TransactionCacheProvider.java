/*
 * Gives each thread a placeholder transaction cache that records nothing. getCurrentCache reads a
 * static ThreadLocal whose initialValue builds a MyTransactionCache the first time a thread asks,
 * and the thread gets that same cache on every later call. The cache's setters discard their input
 * and its getters return null, false or 0, with two exceptions: isTransactionAborted answers true,
 * and getInvocationDataThreadLocal returns the cache's own InvocationDataThreadLocal.
 * getTopOfStack always returns null.
 */
package com.dorratra.introscope.agent.trace;

import com.dorratra.introscope.agent.trace.automatic.AutoTracingCollectStatus;
import com.dorratra.introscope.agent.trace.cas.IStallPoint;
import com.dorratra.introscope.agent.trace.cas.ITransactionCache;
import com.dorratra.introscope.agent.trace.cas.ITransactionCacheProvider;
import com.dorratra.introscope.agent.trace.cas.ITransactionElement;
import com.dorratra.introscope.agent.transactiontrace.TransactionCollectStatus;
import com.dorratra.introscope.spec.server.transactiontrace.ITransactionTraceFilter;

import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * A provider for transaction caches.
 */
public class TransactionCacheProvider implements ITransactionCacheProvider {
  /**
   * A transaction cache.
   */
  private static class MyTransactionCache implements ITransactionCache {
    /**
     * This is the only state the cache holds. It is created once per cache, and so once per
     * thread, and every call on the same thread returns this same instance.
     */
    private final InvocationData.InvocationDataThreadLocal fInvocationDataThreadLocal = new InvocationData.InvocationDataThreadLocal();

    public List getTransactionInstanceList() {
      return null;
    }
    /**
     * This is the one boolean query here that answers true; the others below answer false.
     */
    public boolean isTransactionAborted() {
      return true;
    }
    /**
     * Nothing is stored, so getFromCache returns null for any id, even one that was just passed to
     * putInCache.
     */
    public Object putInCache(Object transactionId, Object value) {
      return null;
    }
    public Object getFromCache(Object transactionId) {
      return null;
    }
    public TransactionCollectStatus getTransactionCollectionStatus() {
      return null;
    }
    public void setTransactionCollectStatus(TransactionCollectStatus transactionCollectionStatus) {
    }
    public ITransactionElement getStartTransactionElement() {
      return null;
    }
    public void setStartTransactionElement(ITransactionElement startTransactionElement) {
    }
    /**
     * Both pending filter getters, this one and getPendingFilterArray, return null, and both
     * setters ignore their arrays, so the arrays never round-trip.
     */
    public Map.Entry[] getfPendingFilterArray() {
      return null;
    }
    public void setfPendingFilterArray(Map.Entry[] pendingFilterArray) {
    }
    public ITransactionTraceFilter[] getfTailFilterArray() {
      return null;
    }
    public void setfTailFilterArray(ITransactionTraceFilter[] tailFilterArray) {
    }
    public IStallPoint getStallPoint() {
      return null;
    }
    /**
     * Every thread gets 0 here, so this value cannot tell threads apart.
     */
    public int getThreadHashCode() {
      return 0;
    }
    public HashSet getErrorsSeenInThisTxn() {
      return null;
    }
    public void setFrontBoundary(final String frontendelement) {
    }
    public String getFrontend() {
      return null;
    }
    public String getBackend() {
      return null;
    }
    public void setEndBoundary(final String backendelement) {
    }
    public void incrementErrorMetric() {
    }
    public void unsetFrontBoundary(final String frontendelement) {
    }
    public void unsetEndBoundary(final String backendelement) {
    }

    public InvocationData.InvocationDataThreadLocal getInvocationDataThreadLocal() {
      return fInvocationDataThreadLocal;
    }
    public void setServletSupport(InvocationData.ServletSupportClass support) {
    }

    public InvocationData.ServletSupportClass getServletSupport() {
      return null;
    }

    public Map.Entry[] getPendingFilterArray() {
      return null;
    }
    public Object[] getPendingFilterStatusArray() {
      return null;
    } 
    public void notifyStackElementOfNewCrossCorrelation(Object crossCorrelationTag) {
      
    }
    public void addStackElementForNotificationOnCrossCorrelation(InvocationData sse) {
    }
    public boolean isCorrelationIdWasInvoked() {
      return false;
    }

	public AutoTracingCollectStatus getAutoTracingCollectStatus() {
		return null;
	}
	public void setAutoTracingCollectStatus(AutoTracingCollectStatus autoTracingCollectStatus) {
	}
	public void setThread(Runnable thread) {
	}
	public Runnable getThread() {
		return null;
	}
	public boolean isMarkedForDiscoveryTrace() {
		return false;
	}
	public void setMarkedForDiscoveryTrace(boolean setDiscoveryTrace) {
	}
	public void setEntryPointBoundary(final String entrypointelement) {
	}
	public void unsetEntryPointBoundary(final String entrypointelement) {
	}
	public String getEntryPoint() {
	    return null;
	}

	/**
	 * No backend count is kept: increment and decrement both return 0 whatever came before.
	 */
	public int incrementAndGetBackendsCount() {
	    return 0;
	}
    public int decrementAndGetBackendsCount() {
        return 0;
    }
    public void setPendingFilterArray(Map.Entry<ITransactionTraceFilter, Long>[] pendingFilterArray, Object[] pendingFilterStatusArray) {
    }
    public boolean hasAsyncFragments() {
    	return false;
    }
    public void setHasAsyncFragments() {
    }
  }

  /**
   * The raw ThreadLocal holds Object, so getCurrentCache must cast its result. Because the field
   * is package-visible, other classes in this package reach the same per-thread caches.
   */
  static final ThreadLocal stack = new ThreadLocal() { public Object initialValue() { return new MyTransactionCache(); }};

  public ITransactionCache getCurrentCache() {
    return (ITransactionCache) stack.get();
  }
  /**
   * There is no stack to inspect, so this is null on every thread.
   */
  public IStackElement getTopOfStack() { return null; }
}
