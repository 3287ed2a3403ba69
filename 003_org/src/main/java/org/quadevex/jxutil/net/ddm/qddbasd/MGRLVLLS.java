/*
 * Holds a list of MANAGER entries and moves it between objects and a DDM packet. The reading
 * constructor consumes entries until the encoded length is used up, and write emits code point
 * 0x1404 followed by each entry's own output.
 */
package org.quadevex.jxutil.net.ddm.qddbasd;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

import org.quadevex.jxutil.net.ddm.DDM;
import org.quadevex.jxutil.net.ddm.qddprmd.SCALAR;

/**
 * MGRLVLLS (Manager-Level List) 
 */
public class MGRLVLLS extends SCALAR {

    public static final short CP =
        (short) 0x1404;
    
    private MANAGER[] mgr;
    
    public MGRLVLLS(MANAGER[] mgr) {
        this.mgr = mgr;
    }
    
    public MGRLVLLS(DDM packet, int elen) throws IOException {
        ArrayList l = new ArrayList();
        while (elen > 0) {
            // Each entry is a 2-byte code point plus a body of length 2 handed to packet.read,
            // hence the step of 4, so elen 12 yields three entries.
            l.add(packet.read(packet.din.readShort(), 2));
            elen -= 4;
        }
        mgr = new MANAGER[l.size()];
        l.toArray(mgr);
    }
    
    public void write(DDM packet) throws IOException {
        packet.dout.writeShort(CP);
        for (int i=0;i<mgr.length;++i) mgr[i].write(packet);
    }

    public String toString() {
        return new StringBuffer().append(super.toString()).
            append(": ").append(Arrays.asList(mgr)).toString();
    }

}
