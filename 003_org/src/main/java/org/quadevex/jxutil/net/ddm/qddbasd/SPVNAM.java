/*
 * Supervisor name for sending only, built from a BYTSTRDR through MGRNAM's no-argument
 * constructor. write emits code point 0x115D and then passes the name to packet.write.
 */
package org.quadevex.jxutil.net.ddm.qddbasd;

import java.io.IOException;

import org.quadevex.jxutil.net.ddm.DDM;
import org.quadevex.jxutil.net.ddm.qddprmd.BYTSTRDR;

/**
 * SPVNAM (Supervisor Name) 
 */
public class SPVNAM extends MGRNAM {

    public static final short CP =
        (short) 0x115D;

    private BYTSTRDR name;

    public SPVNAM(BYTSTRDR name) {
        this.name = name;
    }
    
    public void write(DDM packet) throws IOException {
        packet.dout.writeShort(CP);
        packet.write(name);
    }

}
