/*
 * Carries a manager level under this code point, parsed by MANAGER or given directly, and writes
 * both as two shorts.
 */
package org.quadevex.jxutil.net.ddm.qddbasd;

import java.io.IOException;

import org.quadevex.jxutil.net.ddm.DDM;

public class CCSIDMGR extends MANAGER {
    public static final short CP = (short)0x14CC;

    public CCSIDMGR(DDM ddm, int len) throws IOException {
        super(ddm, len);
    }
    public CCSIDMGR(short mgrlvln) {
	super(mgrlvln);
    }

    public void write(DDM ddm) throws IOException {
        ddm.dout.writeShort(CP);
        ddm.dout.writeShort(super.mgrlvln);
    }
}
