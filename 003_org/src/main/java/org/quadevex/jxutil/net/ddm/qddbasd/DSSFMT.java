/*
 * Decodes the format byte of a DSS header. The low four bits pick the DSS kind, and bits 0x40,
 * 0x20 and 0x10 are separate flags. read builds the matching DSS object, isChained drives
 * DDM.read's loop, and toString spells each field out for logging.
 */
package org.quadevex.jxutil.net.ddm.qddbasd;

import java.io.IOException;

import org.quadevex.jxutil.net.ddm.DDM;
import org.quadevex.jxutil.net.ddm.qddprmd.DATA;
import org.quadevex.jxutil.net.ddm.qddprmd.HEXSTRDR;

abstract public class DSSFMT extends HEXSTRDR {
    public static final short CP = (short)0x140D;

    public static DATA read(int flags, DDM ddm, int len) throws IOException {
	// Only kinds 1 to 3 can be parsed; every other value, including 4 and 5, ends in
	// InternalError. The upper bits are masked off, so 0x51 parses as a request DSS.
	switch((int)(flags & 0x0f)) {
	case 0x01: return new RQSDSS(ddm, len);
	case 0x02: return new RPYDSS(ddm, len);
	case 0x03: return new OBJDSS(ddm, len);
	case 0x04: throw new InternalError();
	case 0x05: throw new InternalError();
        default:  throw new InternalError();
	}
    }

    /**
     * Sign does not matter: a byte read as -64 (0xC0) still has 0x40 set.
     */
    public static boolean isChained(int flags) {
	return 0x40 == (flags & 0x40);
    }
    public static String toString(int flags) {
	StringBuffer sb = new StringBuffer("qddbasd.DSSFMT: ");
	switch(flags & 0x0f) {
	case 0x01: sb.append("Request DSS."); break;
	case 0x02: sb.append("Reply DSS."); break;
	case 0x03: sb.append("Object DSS."); break;
	case 0x04: sb.append("Communications DSS."); break;
	case 0x05: sb.append("Request DSS where no reply is expected."); break;
        default: sb.append("Unknown: "+flags); break;
	}
	sb.append(0x40 == (flags & 0x40) ? "Structure chained to next structure." : "Structure not chained to next structure.");
	sb.append(0x20 == (flags & 0x20) ? "Continue on error." : "Do not continue on error.");
	// Bit 0x10 marks that the next DSS shares this request correlator.
	sb.append(0x10 == (flags & 0x10) ? "Next DSS has same request correlator." : "Next DSS has different request correlator.");
	return sb.toString();
    }
}
