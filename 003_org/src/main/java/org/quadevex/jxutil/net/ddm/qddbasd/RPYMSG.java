/*
 * Reply-message collection under code point 0x1437; it adds no members and leaves packet parsing
 * entirely to COLLECTION.
 */
package org.quadevex.jxutil.net.ddm.qddbasd;

import java.io.IOException;

import org.quadevex.jxutil.net.ddm.DDM;
import org.quadevex.jxutil.net.ddm.qddprmd.COLLECTION;

/**
 * RPYMSG (Reply Message) 
 */
public class RPYMSG extends COLLECTION {

    public static final short CP =
        (short) 0x1437;
    
    public RPYMSG() {}
    
    public RPYMSG(DDM packet, int elen) throws IOException {
        super(packet, elen);
    }

}
