/*
 * Runs the client side of the opening byte exchange on a remote transport. It expects a single
 * version byte from the server, then replies with a marker byte and the transport's own version.
 * When the TransportConfiguration supplies a capture log stream, each step is also written to it
 * as a text or binary event.
 */
package com.dorratra.isengard.postofficehub.link;

import com.dorratra.isengard.api.TransportConfiguration;
import com.dorratra.isengard.postofficehub.link.v1.CaptureOutputStream;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

class ClientHandShaker
{
    /**
     * Null when built with the no-argument constructor, and the capture stream may also be null;
     * either way no capture events are written.
     */
    private final TransportConfiguration fTransportConfig;

    /**
     * Creates a hand shaker without a TransportConfiguration, so no capture log is written.
     */
    public ClientHandShaker()
    {
        fTransportConfig = null;
    }
    
    public ClientHandShaker(TransportConfiguration config) {
        fTransportConfig = config;
    }

    public void doInitialHandshake(IRemoteClientTransport transport) throws IOException
    {
        // A closed transport is rejected before any stream is wrapped or read.
        if (transport.isClosed())
        {
            throw new IllegalArgumentException("The transport: " + transport +
                    " is closed.");
        }

        DataOutputStream output = new DataOutputStream(transport.getRawOutputStream());

        DataInputStream input = new DataInputStream(transport.getRawInputStream());

        OutputStream captureStream = null;
        if (fTransportConfig != null) {
            captureStream = fTransportConfig.getCaptureLogStream();
        }
        
        if (captureStream != null) {
            // The St event records transport type, version, remote host and port and route info
            // before any byte is read.
            String state = transport.getType() + " V" + transport.getIsengardProtocolVersion() + " " +
                           transport.getRemoteHostName() + ":" + transport.getRemotePort() + " " + transport.getRouteConnectionInfo();
            captureStream.write(CaptureOutputStream.formatTextEvent("St", state));
        }

        byte serverProtocolVersion = input.readByte();

        if (captureStream != null) {
            captureStream.write(CaptureOutputStream.formatBinaryEvent("Rx", new byte[]{serverProtocolVersion}));
        }
        
        // Any first byte other than 17 aborts with IOException, and nothing has been written to
        // the server at that point.
        if (serverProtocolVersion != 17)
        {
            throw new IOException("Unexpected handshake data from server");
        }

        // The reply starts with byte 32, and writeVersion follows with the transport's version.
        output.writeByte(32);

        transport.writeVersion(output);
        
        if (captureStream != null) {
            // The Tx event logs 32, then 0 0 0 and the low byte of the protocol version; for
            // version 3 that is 32 0 0 0 3.
            captureStream.write(
                CaptureOutputStream.formatBinaryEvent(
                    "Tx", new byte[]{32, 0, 0, 0, (byte)transport.getIsengardProtocolVersion()}));
        }

    }
}
