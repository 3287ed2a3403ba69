/*
 * Security token whose bytes are read and written entirely by BYTSTRDR itself. The separate public
 * value field is not assigned anywhere in this class.
 */
package org.quadevex.jxutil.net.ddm.qddbasd;

import java.io.IOException;

import org.quadevex.jxutil.net.ddm.DDM;
import org.quadevex.jxutil.net.ddm.qddprmd.BYTSTRDR;

/**
 * SECTKN (Security Token) 
 */
public class SECTKN extends BYTSTRDR {

    public static final short CP =
        (short) 0x11DC;

    public BYTSTRDR value;

    public SECTKN(DDM packet, int elen) throws IOException {
        super(packet, elen);
    }

    public void write(DDM packet) throws IOException {
        super.write(packet);
    }

}
