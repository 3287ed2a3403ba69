/*
 * A manager entry built from a level or from the stream. write defers to MANAGER, and CMNTCPIP
 * overrides it to emit its own code point.
 */
package org.quadevex.jxutil.net.ddm.qddbasd;

import java.io.IOException;

import org.quadevex.jxutil.net.ddm.DDM;

public class CMNMGR extends MANAGER {
    public static final short CP = (short)0x1408;

    public CMNMGR(short mgrlvln) {
	super(mgrlvln);
    }
    public CMNMGR(DDM ddm, int len) throws IOException {
	super(ddm, len);
    }

    public void write(DDM ddm) throws IOException { super.write(ddm); }
}
