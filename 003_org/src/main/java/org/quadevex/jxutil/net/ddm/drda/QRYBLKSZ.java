package org.quadevex.jxutil.net.ddm.drda;

import java.io.IOException;

import org.quadevex.jxutil.net.ddm.DDM;
import org.quadevex.jxutil.net.ddm.qddprmd.BIN;

/**
  * QRYBLKSZ - Query Block Size
  */
public class QRYBLKSZ extends BIN
{
    public static final short CP = 0x2114; // 8468

    private int value;

    /**
      * Creates an instance of QRYBLKSZ.
      *
      * @param value the size of the query block
      */
    public QRYBLKSZ(int value)
    {
        this.value = value;
    }

    /**
      * Construct an QRYBLKSZ from data and without a validation.
      *
      * @param ddm The DDM object to read DDMCollectionData from.
      * @param len The length of the data.
      *
      * @throws java.io.IOException
      */
    public QRYBLKSZ(DDM ddm, int len) throws IOException
    {
        // len is ignored, and four bytes are always read as a signed int.
        value = ddm.din.readInt();
    }

    /**
      * Write the QRYBLKSZ to the DDM.  Does not include the length.
      *
      * @param ddm The DDM object to write DDMCollectionData to.
      *
      * @throws java.io.IOException
      */
    public void write(DDM ddm) throws IOException
    {
        // Six bytes go out in all: the two-byte code point, then the four-byte size. For example,
        // 32767 is written as 00 00 7F FF.
        ddm.dout.writeShort(CP); // 0x2114
        ddm.dout.writeInt(value);
    }

    /** @return A string representation */
    public String toString()
    {
        return new StringBuffer().append(super.toString())
            .append(value)
            .toString();
    }
}
