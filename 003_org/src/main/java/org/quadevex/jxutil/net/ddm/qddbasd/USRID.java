/*
 * User-id parameter for sending only. write emits code point 0x11A0 and then the CHRSTRDR value's
 * encoding, while the packet constructor throws InternalError.
 */
package org.quadevex.jxutil.net.ddm.qddbasd;

import java.io.IOException;

import org.quadevex.jxutil.net.ddm.DDM;
import org.quadevex.jxutil.net.ddm.qddprmd.CHRSTRDR;
import org.quadevex.jxutil.net.ddm.qddprmd.NAME;

/**
 * USRID (User ID) 
 */
public class USRID extends NAME {

    public static final short CP =
        (short) 0x11A0;

    public CHRSTRDR value;

    public USRID(CHRSTRDR value) {
        this.value = value;
    }

    public USRID(DDM packet, int elen) throws IOException {
        throw new InternalError();
    }

    public void write(DDM packet) throws IOException {
        packet.dout.writeShort(CP);
        value.write(packet);
    }

    public String toString() {
        // Appends the value's string form directly after the superclass text, with no separator.
        return super.toString()+value;
    }

}
