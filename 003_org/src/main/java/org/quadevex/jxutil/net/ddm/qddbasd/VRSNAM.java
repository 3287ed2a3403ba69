/*
 * Version name read into a NAMDR from all elen bytes of the packet; write defers to NAME's write.
 */
package org.quadevex.jxutil.net.ddm.qddbasd;

import java.io.IOException;

import org.quadevex.jxutil.net.ddm.DDM;
import org.quadevex.jxutil.net.ddm.qddprmd.NAMDR;
import org.quadevex.jxutil.net.ddm.qddprmd.NAME;

/**
 * VRSNAM (Version Name) 
 */
public class VRSNAM extends NAME {

    public static final short CP =
        (short) 0x1144;
    
    public NAMDR value;
    
    public VRSNAM(DDM packet, int elen) throws IOException {
        value = new NAMDR(packet, elen);
    }

    public void write(DDM packet) throws IOException {
        super.write(packet);
    }

}
