/*
 * Server name held as a NAMDR. The packet constructor passes all elen bytes to NAMDR, and toString
 * appends the name to the superclass text.
 */
package org.quadevex.jxutil.net.ddm.qddbasd;

import java.io.IOException;

import org.quadevex.jxutil.net.ddm.DDM;
import org.quadevex.jxutil.net.ddm.qddprmd.NAMDR;

/**
 * SRVNAM (Server Name) 
 */
public class SRVNAM extends MGRNAM {

    public static final short CP =
        (short) 0x116D;

    private NAMDR name;

    public SRVNAM(NAMDR name) {
        this.name = name;
    }
    
    public SRVNAM(DDM packet, int elen) throws IOException {
        this.name = new NAMDR(packet, elen);
    }

    public void write(DDM packet) throws IOException {
        packet.dout.writeShort(CP);
        // The name's own encoding follows the 2-byte code point 0x116D directly.
        name.write(packet);
    }

    public String toString() {
        return new StringBuffer().append(super.toString()).
            append(name).toString();
    }

}
