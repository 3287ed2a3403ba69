package org.quadevex.jxutil.net.ddm.drda;

import java.io.IOException;

import org.quadevex.jxutil.net.ddm.DDM;
import org.quadevex.jxutil.net.ddm.qddprmd.FIELD;

/**
  * PKGSN - Package Section Number.  Identifies the section of an SQL
  * package used to execute an SQL statement.
  */
public final class PKGSN extends FIELD
{
    /** Code point of the parameter type. */
    public static final short CP = 0x210C; // 8460

    /**
      * The section number of the package
      */
    private short sctnbr;

    /**
      * Creates an instance of PKGSN.
      *
      * @param sctnbr The section number
      */
    public PKGSN(short sctnbr)
    {
        this.sctnbr = sctnbr;
    }

    /**
      * Construct an PKGSN from data and without a validation.
      *
      * @param ddm The DDM object to read DDMCollectionData from.
      * @param len The length of the data.
      *
      * @throws java.io.IOException
      */
    public PKGSN(DDM ddm, int len) throws IOException
    {
        // len is ignored, and exactly two bytes are read as a signed short. Section numbers above
        // 32767 therefore come back negative; for example, 0xFFFF reads as -1.
        sctnbr = ddm.din.readShort();
    }

    /**
      * Write the PKGSN to the DDM.  Does not include length or code point.
      *
      * @param ddm The DDM object to write DDMCollectionData to.
      *
      * @throws java.io.IOException
      */
    public final void write(DDM ddm) throws IOException
    {
        // The two bytes written mirror the two bytes read by the stream constructor.
        ddm.dout.writeShort(sctnbr);
    }

    /** @return The section number */
    public short getSectionNumber()
    {
        return sctnbr;
    }

    /** @return A string representation */
    public final String toString()
    {
        return new StringBuffer()
                     .append(super.toString())
                     .append(sctnbr)
                     .toString();
    }
}
