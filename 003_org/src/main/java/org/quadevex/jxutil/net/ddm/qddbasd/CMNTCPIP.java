/*
 * A CMNMGR variant that writes its own code point instead of the superclass's output, followed by
 * the manager level as a short.
 */
package org.quadevex.jxutil.net.ddm.qddbasd;

import java.io.IOException;

import org.quadevex.jxutil.net.ddm.DDM;

public class CMNTCPIP extends CMNMGR {
    public static final short CP = (short)0x1474;

    public CMNTCPIP(DDM ddm, int len) throws IOException {
        super(ddm, len);
    }
    public CMNTCPIP(short mgrlvln) {
	super(mgrlvln);
    }

    public void write(DDM ddm) throws IOException {
        ddm.dout.writeShort(CP);
        ddm.dout.writeShort(super.mgrlvln);
    }
}
