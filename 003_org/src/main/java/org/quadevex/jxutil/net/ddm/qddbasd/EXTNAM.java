package org.quadevex.jxutil.net.ddm.qddbasd;

import java.io.IOException;

import org.quadevex.jxutil.net.ddm.DDM;
import org.quadevex.jxutil.net.ddm.qddprmd.NAMDR;
import org.quadevex.jxutil.net.ddm.qddprmd.NAME;

public class EXTNAM extends NAME {
    public static final short CP = (short)0x115E;

    private NAMDR value;

    public EXTNAM(NAMDR value) {
	this.value = value;
    }

    /**
     * Hands the whole len to NAMDR.
     */
    public EXTNAM(DDM ddm, int len) throws IOException {
	this.value = new NAMDR(ddm, len);
    }

    /**
     * The value writes itself directly, so NAMDR's bytes follow the code point with no extra length.
     */
    public void write(DDM ddm) throws IOException {
        ddm.dout.writeShort(CP);
        value.write(ddm);
    }

    public String toString() { return super.toString()+value; }
}
