package com.dorratra.introscope.agent.trace.cas;

import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.automatic.AutoTracingCollectStatus;
import com.dorratra.introscope.agent.transactiontrace.TransactionCollectStatus;
import com.dorratra.introscope.spec.server.transactiontrace.ITransactionTraceFilter;

import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * Holds the state of one transaction: its instance list, collect status, trace filters,
 * boundaries, error and backend counts, and the thread it runs on.
 */
public interface ITransactionCache
{
	public List<ITransactionInstance> getTransactionInstanceList();

	public boolean isTransactionAborted();
	
	public Object putInCache(final Object key, final Object o);
	
	public Object getFromCache(final Object key);

	/**
	 * This property identifies if a given transaction instance should not be collected. If the returned
	 * value is <code>NONE</code>, no special instructions or constraints are placed on this transaction.
	 * If otherwise the value is <code>BEFORE_END</code> this transaction should not be collected but
	 * it is too late for firing the notifier since the <code>endTracer</code> was called. Or the value
	 * may be <code>BEFORE_START</code>. In this case this transaction should not be collected but it is not
	 * known if the end tracer will be called, that is, it is incomplete, since we are not in the end tracer
	 * execution of the same transaction.
	 * 
	 * @return the TransactionCollectStatus of this transaction
	 */
	public TransactionCollectStatus getTransactionCollectionStatus();
	
	/**
	 * Sets the TransactionCollectStatus, indicating whether or not a transaction should be stored.
	 */
	public void setTransactionCollectStatus(final TransactionCollectStatus status);

    /**
     * When there are caches inside caches (async suspend), a reference to the original root of the transaction is kept.
     */
	public ITransactionElement getStartTransactionElement();
	
	/**
	 * Sets the element that started this transaction.
	 */
	public void setStartTransactionElement(ITransactionElement element);
	
	/**
	 * Each entry pairs a trace filter with a Long value; the matching statuses are in
	 * getPendingFilterStatusArray.
	 */
	public Map.Entry<ITransactionTraceFilter, Long>[] getPendingFilterArray();
	
	public Object[] getPendingFilterStatusArray();

	
	/**
	 * The filter entries and their statuses are supplied in one call, so the two arrays are always
	 * replaced as a pair.
	 */
	public void setPendingFilterArray(final Map.Entry<ITransactionTraceFilter, Long>[]pendingFilterArray, final Object[] pendingFilterStatusArray);
	
	
	public ITransactionTraceFilter[] getfTailFilterArray();
	
	public void setfTailFilterArray(final ITransactionTraceFilter[] filterArray);


	/**
	 * Returns the suspend object associated with this transaction instance. If there is no suspend
	 * object, the <code>null</code> is returned.
	 */
	public IStallPoint getStallPoint();
    
	/**
	 * 
	 * @return short lived thread affinity audit.
	 */
	public int getThreadHashCode();
	
	
	public HashSet<Object> getErrorsSeenInThisTxn();    
	
	public boolean isMarkedForDiscoveryTrace();

	/**
	 * Paired with unsetFrontBoundary; both take the boundary as a String.
	 */
	public void setFrontBoundary(String frontBoundary);
	
	public void setMarkedForDiscoveryTrace(boolean markedForDiscoveryTraceFlag);
	
	public String getFrontend();
	
	public String getBackend();
	
	/**
	 * Paired with unsetEndBoundary.
	 */
	public void setEndBoundary(String endBoundary);
	
	public void incrementErrorMetric();
	
	public void unsetFrontBoundary( String boundary);
	
	public void unsetEndBoundary(String endBoundary);



	/**
	 * Paired with decrementAndGetBackendsCount; both return the count as an int.
	 */
	public int incrementAndGetBackendsCount();



	public int decrementAndGetBackendsCount();
	
	public InvocationData.InvocationDataThreadLocal getInvocationDataThreadLocal();
	
	/**
	 * Notifies that the current dispatched thread has had a correlation id assigned.
	 * 
	 * @param correlationIdObject
	 */
	public void notifyStackElementOfNewCrossCorrelation(Object correlationIdObject);
	
	/**
	 * @see #notifyStackElementOfNewCrossCorrelation(Object)
	 */
	public boolean isCorrelationIdWasInvoked();
	
	public void addStackElementForNotificationOnCrossCorrelation(InvocationData correlationNotifier);
	
	/**
	 * Sets the InvocationData.ServletSupportClass for this transaction, which is responsible for managing Servlet version-specific code
	 * for handling servlet support
	 */
	public void setServletSupport(InvocationData.ServletSupportClass servletSupport);
	
	/**
	 * gets the InvocationData.ServletSupportClass for this transaction, which is responsible for managing Servlet version-specific code
	 * for handling servlet support
	 */
	public InvocationData.ServletSupportClass getServletSupport();



    /**
     * Returns the auto-tracing collect status of this transaction.
     */
    public AutoTracingCollectStatus getAutoTracingCollectStatus();
    
	/**
	 * The thread is held as a Runnable, the same type used by makeNewThreadLocalObject and
	 * clearExternalThread(Runnable).
	 */
	public void setThread(Runnable thread);

    public Runnable getThread();

	/**
	 * Sets the autotracing status in the cache.
	 */
	public void setAutoTracingCollectStatus(AutoTracingCollectStatus status);
	
	/**
	 * Paired with unsetEntryPointBoundary.
	 */
	public void setEntryPointBoundary(final String frontBoundary);
	
	public void unsetEntryPointBoundary(String boundary);

	
	public boolean hasAsyncFragments();
	
	/**
	 * Takes no argument, so this interface can raise the async fragments flag but never clear it.
	 */
	public void setHasAsyncFragments();

	
	public String getEntryPoint();
	
}
