/*
 * Declares a callback that receives query output in pieces: result sets, metric and data blob
 * pairs, a normalized query time, current and total counts, and signals for a changed set,
 * completion and errors.
 */
package com.dorratra.introscope.spec.server.beans.metricdata;

import com.dorratra.introscope.spec.metric.Metric;
import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.callback.ICallback;

public interface IChunkedMetricDataNotification extends ICallback {
    void handleData(ITimeslicedResultSet[] data) throws ConnectionException;

    void handleData(Metric m, IDataBlob data) throws ConnectionException;

    void handleData(Metric[] m, IDataBlob[] data) throws ConnectionException;

    void handleData(NormalizedQueryTime time) throws ConnectionException;

    void handleData(int current, int total) throws ConnectionException;

    void entireSetChanged() throws ConnectionException;

    void queryComplete() throws ConnectionException;

    /**
     * Errors reach the callback as a value instead of being thrown to it, though delivery can
     * itself throw ConnectionException.
     */
    void reportException(Exception e) throws ConnectionException;
}
