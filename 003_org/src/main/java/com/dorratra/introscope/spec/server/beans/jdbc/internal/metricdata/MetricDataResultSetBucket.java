/*
 * Collects the rows of a metric data query that arrive asynchronously, and lets a caller block
 * until they are in. getReceiver wraps a callback that copies each delivered batch into the
 * inherited fMetricData array. The same callback records any error and releases a semaphore on
 * completion or failure. waitForCompletion waits on that semaphore, rethrows the stored error,
 * then sorts and trims the rows as a ParamResultSet asks. The receiver must be handed to the query
 * before waitForCompletion is called, since nothing else releases the wait.
 */
package com.dorratra.introscope.spec.server.beans.jdbc.internal.metricdata;

import com.dorratra.introscope.spec.metric.MetricData;
import com.dorratra.introscope.spec.server.beans.jdbc.AJDBCResultSet;
import com.dorratra.introscope.spec.server.beans.jdbc.ColumnMetadata;
import com.dorratra.introscope.spec.server.beans.jdbc.QueryException;
import com.dorratra.introscope.spec.server.beans.metricdata.AMetricDataNotification;
import com.dorratra.introscope.spec.server.beans.metricdata.AsyncMetricDataResultSet;
import com.dorratra.introscope.spec.server.beans.metricdata.ITimeslicedResultSet;
import com.dorratra.isengard.postoffice.PostOffice;

import java.io.EOFException;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.concurrent.Semaphore;

/**
 * Like <tt>MetricDataResultSet</tt>, but filled asynchronously from timesliced query results.
 *
 */
public class MetricDataResultSetBucket extends MetricDataResultSet {

    /**
     * Starts with zero permits, so acquire in waitForCompletion blocks until the callback releases
     * one, on either completion or error.
     */
    transient final Semaphore fReleaseWhenDone = new Semaphore(0);
    /**
     * One-slot holder written by reportException and read after the semaphore is acquired; the
     * release/acquire pair makes the write visible to the waiting thread.
     */
    transient final QueryException[] exceptionHolder = new QueryException[1];
    
    /**
     * Creates a receiver that collects the incoming query data into this bucket.
     *
     * @param po The postOffice used
     * @return the receiver that fills this bucket
     */
    public AsyncMetricDataResultSet getReceiver(final PostOffice po) {
        return new AsyncMetricDataResultSet(po,
                                           // callback 
                                           new AMetricDataNotification() {
                                               @Override
                                               public void handleData( ITimeslicedResultSet[] incomingData ) {
                                                   // Two passes: sum the slice counts to size the array
                                                   // exactly, then copy each slice at its running
                                                   // offset. For slices of 3 and 2 rows the array holds
                                                   // 5, with the first at 0..2 and the second at 3..4.
                                                   // Each call replaces fMetricData, so only the latest
                                                   // batch is kept.
                                                   int elementCount=0;
                                                   for( int i = 0; i < incomingData.length; i++) {
                                                        elementCount += incomingData[i].getCount();
                                                    }
                                                   fMetricData = new MetricData[elementCount];
                                                   int offset = 0;
                                                   for( int i = 0; i < incomingData.length; i++) {
                                                       final int count = incomingData[i].getCount();
                                                       System.arraycopy(
                                                           incomingData[i].toArray(),
                                                           0,
                                                           fMetricData,
                                                           offset,
                                                           count);
                                                       offset += count;
                                                   }
                                               }

                                               @Override
                                               public void reportException( Exception e ) {
                                                   // Wraps the failure and releases the waiter, which
                                                   // then rethrows it instead of returning partial
                                                   // rows.
                                                   exceptionHolder[0] = new QueryException(e);
                                                   fReleaseWhenDone.release();
                                               }

                                               @Override
                                               public void queryComplete() {
                                                   fReleaseWhenDone.release();
                                               }
                                           });
    }

    /**
     * Query parameters controlling sorting and top-N filtering of the results.
     */
    public final static class ParamResultSet extends AJDBCResultSet {
        /**
         * fDoSort turns sorting on; fIsTop picks descending order, because waitForCompletion
         * passes !fIsTop as the ascending flag.
         */
        public boolean fDoSort, fIsTop;
        /**
         * The default of -1 means no trimming, since waitForCompletion trims only when this is
         * above zero.
         */
        public int fNumPeriods = -1; 

        public ParamResultSet() {
            super();
        }

        public ParamResultSet(boolean doSort, boolean isTop) {
            fDoSort = doSort;
            fIsTop = isTop;
        }

        public ParamResultSet(boolean doSort, boolean isTop, int numPeriods) {
            fDoSort = doSort;
            fIsTop = isTop;
            fNumPeriods = numPeriods;
        }

        /**
         * Field order here must match the order readExternal reads them.
         */
        @Override
        public void writeExternal(ObjectOutput out) throws IOException {
            out.writeBoolean(fDoSort);
            out.writeBoolean(fIsTop);
            out.writeInt(fNumPeriods);
        }

        @Override
        public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
            fDoSort = in.readBoolean();
            fIsTop = in.readBoolean();
            // An EOFException leaves fNumPeriods at -1, so a stream that holds only the two
            // booleans still reads as "no limit".
            try {
                fNumPeriods = in.readInt();
            }
            catch (EOFException e){
                 // discard
            }
        }

        /**
         * Carries parameters only and holds no rows, so it has no columns, a size of zero and no
         * values.
         */
        @Override
        public ColumnMetadata[] getMetadata() {
            return null;
        }

        @Override
        public int size() {
            return 0;
        }

        @Override
        public Object getValue(int row, int column) {
            return null;
        }
    }

    /**
     * Blocks until the receiver reports completion or an error, then orders and trims the rows.
     * Sorting comes before trimming, so filterTopN keeps the first N of the sorted order. For
     * values 5, 9, 1 with fIsTop true and fNumPeriods 2, the sort gives 9, 5, 1 and the rows kept
     * are 9 and 5. Without fDoSort the first N are taken in arrival order.
     */
    public void waitForCompletion(final ParamResultSet rs)
            throws QueryException, java.lang.InterruptedException {
        fReleaseWhenDone.acquire();
        if( exceptionHolder[0] != null )
            throw exceptionHolder[0];

        if (rs.fDoSort) {
            sort(!rs.fIsTop);
        }
        if (rs.fNumPeriods > 0){
            filterTopN(rs.fNumPeriods);
        }
    }
}
