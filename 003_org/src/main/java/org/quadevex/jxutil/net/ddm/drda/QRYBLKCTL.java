package org.quadevex.jxutil.net.ddm.drda;

import java.io.IOException;

import org.quadevex.jxutil.net.ddm.DDM;
import org.quadevex.jxutil.net.ddm.qddprmd.STRING;

/**
  * QRYBLKCTL - Query Blocking Protocol Control
  */
public class QRYBLKCTL extends STRING implements CodePoints
{
    public static final short CP = 0x2132; // 8498

    /**
     * 9240 is 0x2418, 9239 is 0x2417 and 9232 is 0x2410, as in the constructor's javadoc.
     */
    public static final QRYBLKCTL FIXEDROW = new QRYBLKCTL((short)9240);
    public static final QRYBLKCTL LIMBLOCK = new QRYBLKCTL((short)9239);
    public static final QRYBLKCTL FORCEFIX = new QRYBLKCTL((short)9232);
    /**
     * DEFAULT is the FIXEDROW instance and must follow it in source order.
     */
    public static final QRYBLKCTL DEFAULT  = FIXEDROW;

    /**
      * The value representing the value of this scalar.
      */
    private final short value;

    /**
      * Construct an QRYBLKCTL without a length.
      *
      * @param value 0x2418 (FIXEDROW), 0x2417 (LIMBLOCK), 0x2410 (FORCEFIX)
      */
    private QRYBLKCTL(short value)
    {
        this.value = value;
    }

    /**
      * Construct an QRYBLKCTL from data and without a validation.
      *
      * @param ddm The DDM object to read DDMCollectionData from.
      * @param len The length of data to read.
      *
      * @throws java.io.IOException
      */
    public QRYBLKCTL(DDM ddm, int len) throws IOException
    {
        // len is ignored, and two bytes are always read.
        value = ddm.din.readShort();
    }

    /** @return The relavent static object */
    public Object readResolve()
    {
        // A parsed value is mapped back to the shared constant, so == works against FIXEDROW and
        // the rest. Unknown values keep this object.
        switch (value)
        {
            case 9240:
                return FIXEDROW;
            case 9239:
                return LIMBLOCK;
            case 9232:
                return FORCEFIX;
            default:
                return this;
        }
    }

    /**
      * Write an QRYBLKCTL.
      *
      * @param ddm The DDM object to write DDMCollectionData to.
      *
      * @throws java.io.IOException
      */
    public void write(DDM ddm) throws IOException
    {
        // The two-byte code point is written, then the two-byte value.
        ddm.dout.writeShort(CP);
        ddm.dout.writeShort(value);
    }

    /** @return A human readable string */
    public String toString()
    {
        StringBuffer buffer = new StringBuffer("QRYBLKCTL(");

        switch (value)
        {
            case 9240:
                buffer.append("Fixed Row");
                break;
            case 9239:
                buffer.append("Limited Block");
                break;
            case 9232:
                buffer.append("Force Fixed Row");
                break;
            default:
                // toHexString widens the short with sign extension, so a negative value such as
                // 0x8000 prints as ffff8000.
                buffer.append("Unknown [").append(Integer.toHexString(value));
                buffer.append(']');
                break;
        }

        return buffer.append(" Query Protocol)").toString();
    }
}
