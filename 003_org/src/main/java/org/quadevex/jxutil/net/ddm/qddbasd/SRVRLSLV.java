/*
 * Server release level, read from a packet or built around a BYTSTRDR. It defines no write of its
 * own, so writing uses STRING's, and toString appends the bytes formatted by BYTSTRDR.toString500.
 */
package org.quadevex.jxutil.net.ddm.qddbasd;

import java.io.IOException;

import org.quadevex.jxutil.net.ddm.DDM;
import org.quadevex.jxutil.net.ddm.qddprmd.BYTSTRDR;
import org.quadevex.jxutil.net.ddm.qddprmd.STRING;

/**
 * SRVRLSLV (Server Product Release Level) 
 */
public class SRVRLSLV extends STRING {

    public static final short CP =
        (short) 0x115A;

    /**
     * The release level of the product.
     */
    private BYTSTRDR value;

    public SRVRLSLV(BYTSTRDR value) {
        this.value = value;
    }
    
    public SRVRLSLV(DDM packet, int elen) throws IOException {
        value = new BYTSTRDR(packet, elen);
    }

    public String toString() {
        return super.toString()+BYTSTRDR.toString500(value);
    }

}
