/*
 * Carries one 16-bit CCSID, read as a single short and written after this class's code point.
 */
package org.quadevex.jxutil.net.ddm.qddbasd;

import java.io.IOException;

import org.quadevex.jxutil.net.ddm.DDM;
import org.quadevex.jxutil.net.ddm.qddprmd.STRING;

public class CCSIDMBC extends STRING {
    public static final short CP = (short)0x119E;

    public short ccsid;

    public CCSIDMBC(short ccsid) {
	this.ccsid = ccsid;
    }
    /**
     * Ignores len and always consumes two bytes.
     */
    public CCSIDMBC(DDM ddm, int len) throws IOException {
	this.ccsid = ddm.din.readShort();
    }

    public void write(DDM ddm) throws IOException {
	ddm.dout.writeShort(CP);
	ddm.dout.writeShort(ccsid);
    }

    public String toString() { return super.toString()+ccsid; }
}
