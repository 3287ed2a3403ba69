package org.quadevex.jxutil.net.ddm.qddbasd;

import java.io.IOException;

import org.quadevex.jxutil.net.ddm.DDM;
import org.quadevex.jxutil.net.ddm.qddprmd.STRING;

/**
 * SECMEC (Security Mechanism) 
 */
public class SECMEC extends STRING {

    public static final short CP =
        (short) 0x11A2;
    
    /**
     * The codes run 1 and 3 through 11. Code 2 has no constant, so toString labels it Unknown.
     */
    public static final short DCESEC = 1;
    public static final short USRIDPWD = 3;
    public static final short USRIDONL = 4;
    public static final short USRIDNWPWD = 5;
    public static final short USRSBSPWD = 6;
    public static final short USRENCPWD = 7;
    public static final short USRSSBPWD = 8;
    public static final short EUSRIDPWD = 9;
    public static final short EUSRIDNWPWD = 10;
    public static final short KERSEC = 11;

    /**
     * The security mechanisms to be used 
     * when establishing a connection between a client and a server.
     * <ul>
     * <li> 0x0001 Distributed Computing Environment Security
     * <li> 0x0003 Userid and Password Security Mechanism
     * <li> 0x0004 Userid Only Security Mechanism
     * <li> 0x0005 Userid, Password, and New Password Security Mechanism
     * <li> 0x0006 Userid with Substitute Password
     * <li> 0x0007 Userid with Encrypted Password
     * <li> 0x0008 Userid with Strong Substitute Password
     * <li> 0x0009 Encrypted Userid and Password Security Mechanism
     * <li> 0x000A Encrypted Userid, Password, New Password Security Mechanism
     * <li> 0x000B Kerberos Security </ul>
     */
    private final short[] value;

    public SECMEC(short secmec) {
        this.value = new short[] { secmec };
    }
    
    /**
     * elen is in bytes and each mechanism is two bytes, so elen 6 gives three entries. An odd
     * final byte is not read.
     */
    public SECMEC(DDM packet, int elen) throws IOException {
        value = new short[ elen/2 ];
        for (int i=0;i<value.length;++i) 
            value[i] = packet.din.readShort();
    }

    /**
     * Only the first mechanism is written. A multi-entry list decoded from a reply goes out with
     * one entry.
     */
    public void write(DDM packet) throws IOException {
        packet.dout.writeShort(CP);
        packet.dout.writeShort(value[0]);
    }

    /**
     * Entries appear in received order, separated by commas.
     */
    public String toString() {
        StringBuffer sb = new StringBuffer("SECMEC(");
        for (int i=0;i<value.length;++i) {
            switch(value[i]) {
            case DCESEC:
                sb.append("Distributed Computing Environment Security");
                break;
            case USRIDPWD:
                sb.append("Userid and Password Security Mechanism");
                break;
            case USRIDONL:
                sb.append("Userid Only Security Mechanism");
                break;
            case USRIDNWPWD:
                sb.append("Userid, Password, and New Password Security Mechanism");
                break;
            case USRSBSPWD:
                sb.append("Userid with Substitute Password");
                break;
            case USRENCPWD:
                sb.append("Userid with Encrypted Password");
                break;
            case USRSSBPWD:
                sb.append("Userid with Strong Substitute Password");
                break;
            case EUSRIDPWD:
                sb.append("Encrypted Userid and Password Security Mechanism");
                break;
            case EUSRIDNWPWD:
                sb.append("Encrypted Userid, Password, New Password Security Mechanism");
                break;
            case KERSEC:
                sb.append("Kerberos Security");
                break;
            default:
                // Integer.toHexString sign-extends the short, so (short)0x8001 prints as ffff8001.
                sb.append("Unknown [")
                  .append(Integer.toHexString(value[i])).append(')');
            }
            // Each entry gets a trailing comma, and the last one is trimmed below.
            sb.append(',');
         }
        sb.setLength(sb.length()-1);
        sb.append(")");
        return sb.toString();
    }

}
