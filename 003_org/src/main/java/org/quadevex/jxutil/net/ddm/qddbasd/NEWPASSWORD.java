/*
 * New-password parameter for sending only. write emits code point 0x11DE and then the CHRSTRDR
 * value's own encoding, while the packet constructor throws InternalError.
 */
package org.quadevex.jxutil.net.ddm.qddbasd;

import java.io.IOException;

import org.quadevex.jxutil.net.ddm.DDM;
import org.quadevex.jxutil.net.ddm.qddprmd.CHRSTRDR;
import org.quadevex.jxutil.net.ddm.qddprmd.NAME;

/**
 * NEWPASSWORD (New Password) 
 */
public class NEWPASSWORD extends NAME {

    public static final short CP =
        (short) 0x11DE;

    public CHRSTRDR value;

    public NEWPASSWORD(CHRSTRDR value) {
        this.value = value;
    }

    public NEWPASSWORD(DDM packet, int elen) throws IOException {
        throw new InternalError();
    }

    public void write(DDM packet) throws IOException {
        packet.dout.writeShort(CP);
        // The public value field must be set before writing; a null value fails here with
        // NullPointerException.
        value.write(packet);
    }

}
