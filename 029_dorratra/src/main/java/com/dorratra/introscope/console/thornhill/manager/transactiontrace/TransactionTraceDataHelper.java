/*
 * Wraps one trace data object so that a total duration, and a flag for showing that calculated
 * total, can be kept alongside it without changing the data itself. Equality and hash code both
 * come from the wrapped data, so two wrappers around equal data count as equal and land in the
 * same hash bucket.
 */
package com.dorratra.introscope.console.thornhill.manager.transactiontrace;

import com.dorratra.introscope.spec.server.transactiontrace.TransactionTraceData;

public class TransactionTraceDataHelper {
    private TransactionTraceData fData;

    /**
     * Starts false and changes only through the setter; nothing in this class computes it.
     */
    private boolean fShowTotalDurationCalculated;
    private long fTotalDuration;

    public TransactionTraceDataHelper(TransactionTraceData data) {
        fData = data;
    }

    public TransactionTraceData getData() {
        return fData;
    }

    public boolean isShowTotalDurationCalculated() {
        return fShowTotalDurationCalculated;
    }

    public void setShowTotalDurationCalculated(boolean showTotalDurationCalculated) {
        fShowTotalDurationCalculated = showTotalDurationCalculated;
    }

    public long getTotalDuration() {
        return fTotalDuration;
    }

    public void setTotalDuration(long totalDuration) {
        fTotalDuration = totalDuration;
    }

    public int hashCode() {
        return fData.hashCode();
    }

    public boolean equals(Object obj) {
        boolean retValue = false;
        if(this == obj) {
            retValue = true;
        }
        else if(obj instanceof TransactionTraceDataHelper) {
            retValue = fData.equals(((TransactionTraceDataHelper)obj).fData);
        }
        return retValue;
    }

}
