package org.quadevex.jxutil.net.ddm.qddbasd;

import java.io.IOException;

import org.quadevex.jxutil.net.ddm.DDM;
import org.quadevex.jxutil.net.ddm.qddprmd.BYTSTRDR;
import org.quadevex.jxutil.net.ddm.qddprmd.STRING;

/**
 * PRDID (Product-specific Identifier) 
 */
public class PRDID extends STRING {

    public static final short CP =
        (short) 0x112E;

    /**
     * Identifies the specific DDM product for which data 
     * communications is being performed.
     */
    public BYTSTRDR value;

    public PRDID(BYTSTRDR value) {
        this.value = value;
    }

    /**
     * Constructs a PRDID from the specified byte stream.
     */
    public PRDID(DDM packet, int elen) throws IOException {
        value = new BYTSTRDR(packet, elen);
    }

    /**
     * Code point first, then the bytes in BYTSTRDR's own encoding.
     */
    public void write(DDM packet) throws IOException {
        packet.dout.writeShort(CP);
        value.write(packet);
    }

    public String toString() {
        return super.toString()+BYTSTRDR.toString500(value);
    }

}
