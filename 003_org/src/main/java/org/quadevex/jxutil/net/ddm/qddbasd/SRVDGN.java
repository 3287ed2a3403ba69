/*
 * Server diagnostic string read from a packet into a BYTSTRDR value. write defers to STRING's
 * write, and toString appends the bytes formatted by BYTSTRDR.toString500.
 */
package org.quadevex.jxutil.net.ddm.qddbasd;

import java.io.IOException;

import org.quadevex.jxutil.net.ddm.DDM;
import org.quadevex.jxutil.net.ddm.qddprmd.BYTSTRDR;
import org.quadevex.jxutil.net.ddm.qddprmd.STRING;

/**
 * SRVDGN (Server Diagnostic Information) 
 */
public class SRVDGN extends STRING {

    public static final short CP =
        (short) 0x1153;
    
    /**
     * Additional information concerning the reported error condition.
     */
    public BYTSTRDR value;

    public SRVDGN(DDM packet, int elen) throws IOException {
        // All elen bytes go to the BYTSTRDR; nothing else is read.
        value = new BYTSTRDR(packet, elen);
    }

    public void write(DDM packet) throws IOException {
        super.write(packet);
    }

    public String toString() {
        return super.toString()+BYTSTRDR.toString500(value);
    }

}
