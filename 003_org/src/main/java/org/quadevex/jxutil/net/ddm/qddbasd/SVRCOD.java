package org.quadevex.jxutil.net.ddm.qddbasd;

import java.io.IOException;

import org.quadevex.jxutil.net.ddm.DDM;
import org.quadevex.jxutil.net.ddm.qddprmd.BIN16;

/**
 * SVRCOD (Severity Code) 
 */
public class SVRCOD extends BIN16 {

    public static final short CP = (short) 0x1149;
    
    /** indicates an expected condition */
    public static final SVRCOD INFO = new SVRCOD(0x00);
    
    /** indicates a condition worth noting that is probably not an error */
    public static final SVRCOD WARNING = new SVRCOD(0x04);
    
    /** processing cannot continue */
    public static final SVRCOD ERROR = new SVRCOD(0x08);
    
    /** indicates a problem beyond the control of a system component */
    public static final SVRCOD SEVERE = new SVRCOD(0x10);
    
    /** the active access to an object is no longer valid */
    public static final SVRCOD ACCDMG = new SVRCOD(0x20);
    
    /** the active access to an object is no longer valid and all 
     * future accesses to the object probably will fail */
    public static final SVRCOD PRMDMG = new SVRCOD(0x40);
    
    /** the session has been or must be terminated and all 
     * future accesses to the server probably will fail */
    public static final SVRCOD SESDMG = new SVRCOD(0x80);
    
    /**
     * Private, so the severity constants are the only instances built from plain numbers. Packet
     * decoding uses the public constructor.
     */
    private SVRCOD(int svrcod) {
        super((short) svrcod);
    }
    
    public SVRCOD(DDM packet, int elen) throws IOException {
        super(packet,elen);
    }

    /**
     * During Java deserialization, known codes are swapped for the shared constants. Unknown codes
     * keep this instance.
     */
    public Object readResolve() {
        // Instances decoded from a packet are never replaced here. Compare severities by value,
        // not with ==.
        switch (value) {
        case 0x00: return INFO;
        case 0x04: return WARNING;
        case 0x08: return ERROR;
        case 0x10: return SEVERE;
        case 0x20: return ACCDMG;
        case 0x40: return PRMDMG;
        case 0x80: return SESDMG;
        default: return this;
        }
     }

    public String toString() {
        StringBuffer sb = new StringBuffer()
            .append("SVRCOD(");
    
        switch(value) {
        case 0x00:
            sb.append("Information Only");
            break;
        case 0x04:
            sb.append("Warning");
            break;
        case 0x08:
            sb.append("Error");
            break;
        case 0x10:
            sb.append("Severe");
            break;
        case 0x20:
            sb.append("Access Damage");
            break;
        case 0x40:
            sb.append("Permanent Damage");
            break;
        case 0x80:
            sb.append("Session Damage");
            break;
        default:
            // An unrecognised code is shown in hex. 0x30 would appear as Unknown [30].
            sb.append("Unknown [")
              .append(Integer.toHexString(value)).append(']');
        }
        
        sb.append(" Severity Code)");
    
        return sb.toString();
    }

}
