/*
 * Feeds three Grizzly HTTP codec callbacks into the accumulators of the shared ApmMetrics:
 * received buffer sizes, sent buffer sizes and codec errors. The other callbacks of HttpProbe
 * (header, content chunk, content encoding and transfer encoding) have empty bodies, so those
 * events record nothing. The probe keeps no state of its own besides the ApmMetrics reference
 * given to its constructor.
 */
package com.dorratra.introscope.agent.grizzly.monitoring;

import org.glassfish.grizzly.Buffer;
import org.glassfish.grizzly.Connection;
import org.glassfish.grizzly.http.ContentEncoding;
import org.glassfish.grizzly.http.HttpContent;
import org.glassfish.grizzly.http.HttpHeader;
import org.glassfish.grizzly.http.HttpPacket;
import org.glassfish.grizzly.http.HttpProbe;
import org.glassfish.grizzly.http.TransferEncoding;

/**
 * Grizzly HTTP codec probe: bytes received and written per read or write, and codec errors, as the
 * data collector's web server metrics.
 */
public class ApmGrizzlyHttpProbe implements HttpProbe
{

    private ApmMetrics apmMetrics;

    public ApmGrizzlyHttpProbe(ApmMetrics apmMetrics)
    {
        this.apmMetrics = apmMetrics;
    }

    public void onDataReceivedEvent(Connection connection, Buffer buffer)
    {
        // remaining() is the byte count between the buffer's position and limit at callback time.
        // For example, position 0 and limit 512 record one data point of 512.
        apmMetrics.getHttpContentReceived().ILongAggregatingDataAccumulator_recordDataPoint(buffer.remaining());
    }

    public void onDataSentEvent(Connection connection, Buffer buffer)
    {
        // Counted the same way as received data, from the buffer handed to the callback.
        apmMetrics.getHttpContentWritten().ILongAggregatingDataAccumulator_recordDataPoint(buffer.remaining());
    }

    public void onErrorEvent(Connection connection, HttpPacket httpPacket, Throwable error)
    {
        // Each error adds exactly one incident, whatever the packet or throwable. The error itself
        // is not logged.
        apmMetrics.getHttpCodecErrorCount().ILongIntervalCounterDataAccumulator_addSingleIncident();
    }

    /**
     * The parsed header size is ignored; header parsing adds no metric.
     */
    public void onHeaderParseEvent(Connection connection, HttpHeader header, int size)
    {
    }

    public void onHeaderSerializeEvent(Connection connection, HttpHeader header, Buffer buffer)
    {
    }

    public void onContentChunkParseEvent(Connection connection, HttpContent content)
    {
    }

    public void onContentChunkSerializeEvent(Connection connection, HttpContent content)
    {
    }

    public void onContentEncodingParseEvent(Connection connection, HttpHeader header, Buffer buffer,
            ContentEncoding contentEncoding)
    {
    }

    public void onContentEncodingParseResultEvent(Connection connection, HttpHeader header, Buffer buffer,
            ContentEncoding contentEncoding)
    {
    }

    public void onContentEncodingSerializeEvent(Connection connection, HttpHeader header, Buffer buffer,
            ContentEncoding contentEncoding)
    {
    }

    public void onContentEncodingSerializeResultEvent(Connection connection, HttpHeader header, Buffer buffer,
            ContentEncoding contentEncoding)
    {
    }

    public void onTransferEncodingParseEvent(Connection connection, HttpHeader header, Buffer buffer,
            TransferEncoding transferEncoding)
    {
    }

    public void onTransferEncodingSerializeEvent(Connection connection, HttpHeader header, Buffer buffer,
            TransferEncoding transferEncoding)
    {
    }
}
