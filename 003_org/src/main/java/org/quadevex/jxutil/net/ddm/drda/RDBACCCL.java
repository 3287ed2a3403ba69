package org.quadevex.jxutil.net.ddm.drda;

import java.io.IOException;

import org.quadevex.jxutil.net.ddm.DDM;
import org.quadevex.jxutil.net.ddm.qddprmd.STRING;

/**
  * RDBACCCL - RDB Access Class
  */
public class RDBACCCL extends STRING
{
    public static final short CP = 0x210F; // 8463

    /** The SQL application manager access class */
    public static final RDBACCCL ACCSQLAM = new RDBACCCL((short)9223);

    /**
      * The value representing the value of this scalar.
      */
    private final short value;

    /**
      * Construct an RDBACCCL without a length.
      *
      * @param value 0x2407 (ACCSQLAM)
      */
    private RDBACCCL(short value)
    {
        this.value = value;
    }

    /**
      * Construct an RDBACCCL from data and without a validation.
      *
      * @param ddm The DDM object to read DDMCollectionData from.
      * @param len the length of the data, i.e., the length of this parameter.
      *
      * @throws java.io.IOException
      */
    public RDBACCCL(DDM ddm, int len) throws IOException
    {
        // len is ignored, and exactly two bytes are read.
        value = ddm.din.readShort();
    }

    /** @return The relavent static object */
    public Object readResolve()
    {
        // 9223 (0x2407) maps back to the shared ACCSQLAM object. Any other value keeps this
        // instance, so == only matches ACCSQLAM after this call.
        switch (value)
        {
            case 9223:
                return ACCSQLAM;
            default:
                return this;
        }
    }

    /**
      * Write an RDBACCCL.
      *
      * @param ddm The DDM object to write DDMCollectionData to.
      *
      * @throws java.io.IOException
      */
    public void write(DDM ddm) throws IOException
    {
        // The code point and the value are written, two bytes each.
        ddm.dout.writeShort(CP); // 0x210F
        ddm.dout.writeShort(value);
    }

    /** @return A human read-able string */
    public String toString()
    {
        StringBuffer buffer = new StringBuffer("RDBACCCL(");

        switch (value)
        {
            case 9223:
                buffer.append("SQL Application Manager");
                break;
            default:
                // toHexString sign-extends here too, so 0x8000 prints as ffff8000. Unlike
                // QRYBLKCTL, no brackets surround it.
                buffer.append("Unknown ").append(Integer.toHexString(value));
                break;
        }

        return buffer.append(')').toString();
    }
}
