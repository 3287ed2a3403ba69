/*
 * Parses an object reply structure in order: a 2-byte request correlator, a 2-byte inner length,
 * then a code point whose object packet.read decodes.
 */
package org.quadevex.jxutil.net.ddm.qddbasd;

import java.io.IOException;

import org.quadevex.jxutil.net.ddm.DDM;
import org.quadevex.jxutil.net.ddm.qddprmd.DATA;
import org.quadevex.jxutil.net.ddm.qddttrd.DSS;

/**
 * OBJDSS (Object Reply Data Stream Structure) 
 */
public class OBJDSS extends DSS {

    public static final short CP =
        (short) 0x1429;
    
    private int rqscrr;

    public DATA data;

    public OBJDSS(DDM packet, int elen) throws IOException {
        rqscrr = packet.din.readShort();
        short length1 = packet.din.readShort();
        // Subtracting 4 accounts for the inner length and code point already read, so an inner
        // length of 20 leaves 16 bytes for the object.
        data = packet.read(packet.din.readShort(), length1-4);
    }

    public String toString() {
        return super.toString()+'('+rqscrr+")="+data;
    }

}
