/*
 * Abstract base for manager names under code point 0x1152; its packet constructor throws
 * InternalError, so any subclass calling it cannot be parsed.
 */
package org.quadevex.jxutil.net.ddm.qddbasd;

import java.io.IOException;

import org.quadevex.jxutil.net.ddm.DDM;
import org.quadevex.jxutil.net.ddm.qddprmd.NAME;

/**
 * MGRNAM (Manager Name) 
 */
public abstract class MGRNAM extends NAME {

    public static final short CP =
        (short) 0x1152;
    
    public MGRNAM() {}

    public MGRNAM(DDM packet, int elen) throws IOException {
        throw new InternalError();
    }

}
