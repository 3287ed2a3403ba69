/*
 * Wraps a byte string, either parsed from the stream with the given length or supplied directly.
 */
package org.quadevex.jxutil.net.ddm.qddbasd;

import java.io.IOException;

import org.quadevex.jxutil.net.ddm.DDM;
import org.quadevex.jxutil.net.ddm.qddprmd.BYTSTRDR;
import org.quadevex.jxutil.net.ddm.qddprmd.SCALAR;

public class FDODTA extends SCALAR {
    public static final short CP = (short)0x147A;

    protected final BYTSTRDR value;

    public FDODTA(BYTSTRDR value) {
	this.value = value;
    }

    public FDODTA(DDM ddm, int len) throws IOException {
        this.value = new BYTSTRDR(ddm, len);
    }

    /**
     * Writes a four-byte length taken from value.getLength(), then the value's own bytes, with no
     * code point before them.
     */
    public void write(DDM ddm) throws IOException {
        ddm.dout.writeInt(value.getLength());
        value.write(ddm);
    }

    public byte[] getData() { return value.getData(); }

    public String toString() {
        return super.toString() + BYTSTRDR.toStringBytes(value);
    }
}
