/*
 * Text string read into a CHRSTRDR from all elen bytes of the packet; write defers to STRING's
 * write.
 */
package org.quadevex.jxutil.net.ddm.qddbasd;

import java.io.IOException;

import org.quadevex.jxutil.net.ddm.DDM;
import org.quadevex.jxutil.net.ddm.qddprmd.CHRSTRDR;
import org.quadevex.jxutil.net.ddm.qddprmd.STRING;

/**
 * TEXT 
 */
public class TEXT extends STRING {

    public static final short CP =
        (short) 0x114B;
    
    public CHRSTRDR value;

    public TEXT(DDM packet, int elen) throws IOException {
        value = new CHRSTRDR(packet, elen);
    }
    
    public void write(DDM packet) throws IOException {
        super.write(packet);
    }

}
