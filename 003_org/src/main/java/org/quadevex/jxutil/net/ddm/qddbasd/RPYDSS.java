/*
 * Parses a reply structure: a 2-byte request correlator, a 2-byte inner length, then a code point
 * whose object packet.read decodes and getDATA exposes.
 */
package org.quadevex.jxutil.net.ddm.qddbasd;

import java.io.IOException;

import org.quadevex.jxutil.net.ddm.DDM;
import org.quadevex.jxutil.net.ddm.qddprmd.DATA;
import org.quadevex.jxutil.net.ddm.qddttrd.DSS;

/**
 * RPYDSS (Reply Data Stream Structure) 
 *
 * Request correlator, length, then the object data.
 */
public class RPYDSS extends DSS {

    public static final short CP =
        (short) 0x1436;

    private final DATA data;

    private final int rqscrr;

    public RPYDSS(DDM packet, int elen) throws IOException {
        rqscrr = packet.din.readShort();
        short length1 = packet.din.readShort();
        // The length passed is the inner length minus the 4 bytes of length and code point, so 12
        // leaves 8 bytes for the object.
        data = packet.read(packet.din.readShort(), length1-4);
    }

    public DATA getDATA() {
        return data;
    }

    public String toString() {
        // The correlator is appended right after the superclass text, then "=> " and the data.
        return new StringBuffer().append(super.toString()).
            append(rqscrr).append("=> ").append(data).toString();
    }

}
