/*
 * Server class name held as a CHRSTRDR, readable from a packet and writable to one. Reading hands
 * all elen bytes to CHRSTRDR, and toString joins the superclass text with the name.
 */
package org.quadevex.jxutil.net.ddm.qddbasd;

import java.io.IOException;

import org.quadevex.jxutil.net.ddm.DDM;
import org.quadevex.jxutil.net.ddm.qddprmd.CHRSTRDR;
import org.quadevex.jxutil.net.ddm.qddprmd.NAME;

/**
 * SRVCLSNM (Server Class Name) 
 */
public class SRVCLSNM extends NAME {

    public static final short CP =
        (short) 0x1147;
    
    private CHRSTRDR name;

    public SRVCLSNM(CHRSTRDR name) {
        this.name = name;
    }

    public SRVCLSNM(DDM packet, int elen) throws IOException {
        // The whole element length belongs to the name, since no other fields are read.
        this.name = new CHRSTRDR(packet, elen);
    }

    /**
     * Code point first, then the name's own bytes with no extra length.
     */
    public void write(DDM packet) throws IOException {
        packet.dout.writeShort(CP);
        name.write(packet);
    }

    /**
     * The name is appended right after the superclass text, with no separator.
     */
    public String toString() {
        return new StringBuffer().append(super.toString()).
            append(name).toString();
    }

}
