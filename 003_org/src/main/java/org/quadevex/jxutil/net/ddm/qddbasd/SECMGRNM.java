/*
 * Security manager name under code point 0x1196. Its packet constructor reaches MGRNAM's, which
 * throws InternalError, and write defers to the inherited write.
 */
package org.quadevex.jxutil.net.ddm.qddbasd;

import java.io.IOException;

import org.quadevex.jxutil.net.ddm.DDM;

/**
 * SECMGRNM (Security Manager Name) 
 */
public class SECMGRNM extends MGRNAM {

    public static final short CP =
        (short) 0x1196;

    public SECMGRNM(DDM packet, int elen) throws IOException {
        super(packet, elen);
    }

    public void write(DDM packet) throws IOException {
        super.write(packet);
    }

}
