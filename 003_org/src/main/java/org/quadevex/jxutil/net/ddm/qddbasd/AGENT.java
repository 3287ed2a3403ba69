/*
 * Pairs this code point with a manager level, either parsed from the stream or given directly, and
 * writes both back as two shorts.
 */
package org.quadevex.jxutil.net.ddm.qddbasd;

import java.io.IOException;

import org.quadevex.jxutil.net.ddm.DDM;

public class AGENT extends MANAGER {
    public static final short CP = (short)0x1403;

    public AGENT(DDM ddm, int len) throws IOException {
        super(ddm, len);
    }
    public AGENT(short mgrlvln) {
	super(mgrlvln);
    }

    public void write(DDM ddm) throws IOException {
        ddm.dout.writeShort(CP);
        ddm.dout.writeShort(super.mgrlvln);
    }
}
