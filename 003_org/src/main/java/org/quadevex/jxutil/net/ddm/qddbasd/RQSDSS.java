/*
 * Builds an outgoing request structure around one DATA object. Parsing is not supported, because
 * the packet constructor throws InternalError.
 */
package org.quadevex.jxutil.net.ddm.qddbasd;

import java.io.IOException;

import org.quadevex.jxutil.net.ddm.DDM;
import org.quadevex.jxutil.net.ddm.qddprmd.DATA;
import org.quadevex.jxutil.net.ddm.qddttrd.DSS;

/**
 * RQSDSS (Request DDM Data Stream Structure) 
 */
public class RQSDSS extends DSS {

    public static final short CP =
        (short) 0x1439;

    private int type;

    private DATA data;

    public RQSDSS(DDM packet, int elen) throws IOException {
        throw new InternalError();
    }

    public RQSDSS(DATA data) {
        this.type = 1;
        this.data = data;
    }
    
    public RQSDSS(int type, DATA data) {
        this.type = type;
        this.data = data;
    }

    public void write(DDM packet) throws IOException {
        
        // header
        packet.dout.writeByte(0xD0);
        // Only the low byte of type is written; the one-argument constructor uses 1.
        packet.dout.writeByte(type);
        
        // The length field is written as 42 regardless of the size of data.
        packet.dout.writeShort(42);
        
        // The object follows the 4-byte header made of 0xD0, type and this length.
        packet.write(data);
    }

}
