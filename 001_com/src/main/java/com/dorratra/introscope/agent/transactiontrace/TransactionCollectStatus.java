/*
 * Holds per-transaction trace collection state: flags, filter parameters, the sampling result,
 * component counters for the clamp, and the head and tail filters still to be checked.
 * addPendingFilters sets up the head filter entries, their status slots and the tail filter array.
 * It reuses arrays kept in the ITransactionCache when one is set and stores back any it had to
 * replace. The add and remove methods then change these arrays in place, each with its own count.
 * The array getters hand out the shared arrays themselves, not copies.
 */
package com.dorratra.introscope.agent.transactiontrace;

import com.dorratra.introscope.agent.correlation.CrossProcessCorrelationAdmin;
import com.dorratra.introscope.agent.trace.IStackElement;
import com.dorratra.introscope.agent.trace.cas.ITransactionCache;
import com.dorratra.introscope.spec.server.transactiontrace.ITransactionTraceFilter;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

/*
 * Simple data holder
 */
public class TransactionCollectStatus
{
    /**
     * Fetched per instance from CrossProcessCorrelationAdmin when the status is constructed.
     */
    public SharedCrossProcessData cache = CrossProcessCorrelationAdmin.getCrossProcessCorrelationCache();

    public Map<String, Object> filterParameters;

    public boolean stopTracingFlag;
    public boolean stopCheckingFlag;
    public boolean doTraceFlag;
    private String traceCollectionReason = null;

    public int headComponentCount;
    private ISamplingResult sampled;
    private boolean isSamplingEvaluated;

    public boolean startedTrackingOnStartTransaction;
    public boolean fTriggerHeadFilterPass;

    /**
     * Those filters, whose conditions have to be checked in the tail.
     */
    private Map.Entry<ITransactionTraceFilter, Long>[] pendingFilters = null;
    /**
     * One status slot per pending head filter entry; its length equals the count given to
     * addPendingFilters.
     */
    private Object[] pendingFilterStatus = null;
    /**
     * Zero-length typed array passed to toArray, so toArray always allocates a Map.Entry array of
     * exact size.
     */
    private static final Map.Entry<ITransactionTraceFilter, Long>[] kEmptyEntryArray = new Map.Entry[0];
    /**
     * Number of head filters not yet removed; removal nulls a slot in place, so this is not the
     * index of the last used slot.
     */
    private int pendingFilterCount = 0;

    private ITransactionTraceFilter[] pendingTailFilters = null;

    /**
     * Incremented on each tail add and decremented on each removal; set to 0 at the end of a
     * non-empty addPendingFilters.
     */
    private int pendingTailFilterCount = 0;

    /**
     * Source of reusable filter arrays; while null, addPendingFilters allocates fresh arrays every
     * time and getErrorsSeenInThisTxn cannot be used.
     */
    ITransactionCache transactionCache = null;

    /*
     * Currently this is only used to check against component clamp value.
     */
    public int fComponentCountInTT;
    public boolean fComponentClampAlreadyHitForTT;
    public int fComponentClampAfterCount;

    public boolean isTrivialAsynchFragment = false;

    public TransactionCollectStatus()
    {
        super();
        this.headComponentCount = 0;
        this.fComponentCountInTT = 0;
        this.fComponentClampAfterCount = 0;
        this.fComponentClampAlreadyHitForTT = false;
        this.filterParameters = new HashMap<String, Object>();
        this.stopTracingFlag = false;
        this.doTraceFlag = false;
        this.stopCheckingFlag = false;
        this.startedTrackingOnStartTransaction = false;
        // Starts as the constant NO result and is never null afterwards.
        this.sampled = ISamplingResult.NO;
        this.isSamplingEvaluated = false;
    }

    public boolean getStopTracingFlag ()
    {
        return this.stopTracingFlag;
    }

    public boolean getStopCheckingFlag ()
    {
        return this.stopCheckingFlag;
    }

    public boolean getStartedTrackingOnStartTransaction ()
    {
        return this.startedTrackingOnStartTransaction;
    }

    public boolean getDoTraceFlag ()
    {
        return doTraceFlag;
    }

    public void setDoTraceFlag(boolean doTraceFlag)
    {
        this.doTraceFlag = doTraceFlag;
    }

    /**
     * @return the traceCollectionReason
     */
    public String getTraceCollectionReason()
    {
        return traceCollectionReason;
    }

    /**
     * @param traceCollectionReason the traceCollectionReason to set
     */
    public void setTraceCollectionReason(String traceCollectionReason)
    {
        this.traceCollectionReason = traceCollectionReason;
    }

    public int getHeadComponentCount()
    {
        return headComponentCount;
    }

    public void incrementHeadComponentCount()
    {
        headComponentCount++;
    }

    /**
     * @param b the stopTracingFlag to set
     */
    public void setStopTracingFlag(boolean b)
    {
        this.stopTracingFlag = b;
    }

    /**
     * @param b the stopCheckingFlag to set
     */
    public void setStopCheckingFlag(boolean b)
    {
        this.stopCheckingFlag = b;
    }

    public void setStartedTrakingOnStartTransaction ()
    {
        this.startedTrackingOnStartTransaction = true;
    }

    public Map<String, Object> getFilterParameters()
    {
        return this.filterParameters;
    }

    public void setSampled (ISamplingResult sampled)
    {
        // null is replaced by ISamplingResult.NO, so getSampled never returns null.
        if(sampled == null) {
            sampled = ISamplingResult.NO;
        }
        this.sampled = sampled;
    }

    public ISamplingResult getSampled()
    {
        return this.sampled;
    }

    /**
     * @return the isSamplingEvaluated
     */
    public boolean isSamplingEvaluated() {
        return isSamplingEvaluated;
    }
    /**
     * @param b the isSamplingEvaluated to set
     */
    public void setSamplingEvaluated(boolean b) {
        this.isSamplingEvaluated = b;
    }

    public Map<String, Object> getParameters(IStackElement data)
    {
		Map<String, Object> parameters = getFilterParameters();
        Map<String, Object> newParameters = data.getParameterCallbacks(parameters);
        // getParameterCallbacks may return the same map or a new one; only a new one, compared by
        // identity, replaces filterParameters so later calls build on it.
        if( newParameters != parameters )
        {
            filterParameters = newParameters;
        }
        return newParameters;
    }

    public void addFilterForTailCheck(ITransactionTraceFilter filter)
    {
        // Requires a prior non-empty addPendingFilters to create pendingTailFilters; there is no
        // bounds check, so adds are limited to that array's length, which is at least the head
        // filter count.
        pendingTailFilters[pendingTailFilterCount++] = filter;
    }

    public void addFilterForTailCheckIfMissing(ITransactionTraceFilter filter)
    {
        // Linear identity scan over the used slots, so adding the same filter object twice stores
        // it once.
        for (int i = 0; i < pendingTailFilterCount; i++)
        {
            if (pendingTailFilters[i] == filter)
            {
                // Filter is already in the list, leave now
                return;
            }
        }
        pendingTailFilters[pendingTailFilterCount++] = filter;
    }

    // CAREFUL: do not store references to the object returned: it gets reused
    public ITransactionTraceFilter[] getFiltersForTailCheck()
    {
        return pendingTailFilters;
    }

    public boolean anyPendingTailFilters()
    {
        return pendingTailFilterCount != 0;
    }

    public void addPendingFilters(Collection filterEntries)
    {
        // The count is set even for an empty collection; with 0 the method returns before touching
        // any array, so the previous arrays and the tail count stay as they were.
        pendingFilterCount = filterEntries.size();

        if (pendingFilterCount == 0)
        {
            return;
        }

        Map.Entry[] oldPendingFilterArray = null;
        Object[] oldPendingFilterStatusArray = null;
        ITransactionTraceFilter[] oldTailFilterArray = null;
        if( transactionCache != null )
        {
            oldPendingFilterArray = transactionCache.getPendingFilterArray();
            oldPendingFilterStatusArray = transactionCache.getPendingFilterStatusArray();
            oldTailFilterArray = transactionCache.getfTailFilterArray();
        }

        // Collection.toArray fills the given array when it has room and allocates a new one
        // otherwise: an old array of length 5 with 3 entries is kept with slots 3 and 4 null,
        // while an old length of 2 gets a new length-3 array.
        if( oldPendingFilterArray != null )
        {
            // Reuse old array: clear first because the filters may have dropped out in the meantime
            Arrays.fill(oldPendingFilterArray, null);

            // Fill in new filters (if there are enough elements the same array will be passed on)
            pendingFilters = (Map.Entry[]) filterEntries.toArray(oldPendingFilterArray);
        }
        else
        {
            pendingFilters = (Map.Entry[]) filterEntries.toArray(kEmptyEntryArray);
        }

        if( oldPendingFilterStatusArray != null
                && oldPendingFilterStatusArray.length == pendingFilterCount )
        {
            // Array is definitely ok
            pendingFilterStatus = oldPendingFilterStatusArray;
        }
        else
        {
            // Do not reuse (contents are not cleared)
            pendingFilterStatus = new Object[pendingFilterCount];
        }

        // The transaction cache is updated only when either array was replaced; reused arrays need
        // no call.
        if ( pendingFilters != oldPendingFilterArray
                || pendingFilterStatus != oldPendingFilterStatusArray )
        {
            if( transactionCache != null ) transactionCache.setPendingFilterArray(pendingFilters, pendingFilterStatus);
        }

        // The tail array is reused when it holds at least the head filter count, and it is cleared
        // first so filters from an earlier set are not seen through getFiltersForTailCheck.
        if( oldTailFilterArray != null
            && oldTailFilterArray.length >= pendingFilterCount)
        {
            Arrays.fill(oldTailFilterArray, null);
            pendingTailFilters = oldTailFilterArray;
        }
        else
        {
            // We cannot reuse the old array: it is either too small or empty (null)
            pendingTailFilters = new ITransactionTraceFilter[pendingFilterCount];
            if( transactionCache != null ) transactionCache.setfTailFilterArray(pendingTailFilters);
        }

        // The tail list starts empty for each new set of head filters.
        pendingTailFilterCount = 0;
    }

    // CAREFUL: do not store references to the object returned: it gets reused
    public Map.Entry<ITransactionTraceFilter, Long>[] getPendingFilters()
    {
        return pendingFilters;
    }

    // CAREFUL: do not store references to the object returned: it gets reused
    public Object[] getPendingFilterStatus()
    {
        return pendingFilterStatus;
    }

    public void clearPendingFilters()
    {
        pendingFilterCount = 0;
        // Only the references are dropped; the transaction cache keeps its arrays, so the next
        // addPendingFilters can still reuse them.
        pendingFilters = null;
        pendingFilterStatus = null;
    }

    public boolean anyPendingHeadFilters()
    {
        return pendingFilterCount != 0;
    }

    public void removePendingHeadFilter(int index)
    {
        // The count drops without checking the slot, so each index must be removed only once.
        pendingFilterCount--;
        pendingFilters[index] = null;
    }

    public void removePendingTailFilter(int index)
    {
        // Same once-per-index rule as for head filters.
        pendingTailFilterCount--;
        pendingTailFilters[index] = null;
    }

    public int incrementAndGetTxnTraceComponentCount()
    {
        return ++fComponentCountInTT;
    }

    public int getTxnTraceComponentCount()
    {
        return fComponentCountInTT;
    }

    public void decrementTxnTraceComponentCount()
    {
        // Never goes below zero.
        if( fComponentCountInTT > 0 )
            fComponentCountInTT--;
    }

    public void markComponentClampAlreadyHitForTxn()
    {
        fComponentClampAlreadyHitForTT = true;
    }

    public boolean isComponentClampAlreadyHitForTxn()
    {
        return fComponentClampAlreadyHitForTT;
    }

    public void incrementComponentClampAfterCount()
    {
        fComponentClampAfterCount++;
    }

    public int getComponentClampAfterCount()
    {
        return fComponentClampAfterCount;
    }

    public void setTransactionCache(ITransactionCache transactionCache)
    {
        this.transactionCache = transactionCache;
    }

    public HashSet<Object> getErrorsSeenInThisTxn()
    {
        // Needs setTransactionCache with a non-null cache first, since the set is read from it.
        return transactionCache.getErrorsSeenInThisTxn();
    }
}
