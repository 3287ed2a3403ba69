/*
 * Security manager entry. write emits code point 0x1440 and then the 2-byte level mgrlvln
 * inherited from MANAGER, and both constructors defer to MANAGER.
 */
package org.quadevex.jxutil.net.ddm.qddbasd;

import java.io.IOException;

import org.quadevex.jxutil.net.ddm.DDM;

/**
 * SECMGR (Security Manager) 
 */
public class SECMGR extends MANAGER {

    public static final short CP =
        (short) 0x1440;

    public SECMGR(DDM packet, int elen) throws IOException {
        super(packet,elen);
    }
    
    public SECMGR(short mgrlvln) {
        super(mgrlvln);
    }

    public void write(DDM packet) throws IOException {
        packet.dout.writeShort(CP);
        packet.dout.writeShort(mgrlvln);
    }

}
