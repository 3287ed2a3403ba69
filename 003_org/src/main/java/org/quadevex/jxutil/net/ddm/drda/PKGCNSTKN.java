package org.quadevex.jxutil.net.ddm.drda;

import java.io.IOException;

import org.quadevex.jxutil.net.ddm.DDM;
import org.quadevex.jxutil.net.ddm.qddprmd.BYTSTRDR;
import org.quadevex.jxutil.net.ddm.qddprmd.FIELD;

/**
  * PKGCNSTKN - Package Consistency Token
  */
public final class PKGCNSTKN extends FIELD
{
    /** Code point of the parameter type. */
    public static final short CP = 0x210D; // 8461

    private final BYTSTRDR name;

    /**
      * Creates an instance of PKGCNSTKN.
      *
      * @param name The package consistency token.
      */
    public PKGCNSTKN(BYTSTRDR name)
    {
        // The token must be exactly 8 bytes, and any other length is rejected. A null name fails
        // with NullPointerException before this check.
        if (8 != name.getLength())
            throw new IllegalArgumentException("length != 8");

        this.name = name;
    }

    /**
      * Construct an PKGCNSTKN from data and without a validation.
      *
      * @param ddm The DDM object to read DDMCollectionData from.
      * @param len The length of the data.
      *
      * @throws java.io.IOException
      */
    public PKGCNSTKN(DDM ddm, int len) throws IOException
    {
        // len is ignored. A length of 8 is always requested, matching the length the other
        // constructor enforces.
        name = new BYTSTRDR(ddm, 8);
    }

    /**
      * Writes the data.  Does not handle length or code point.
      *
      * @param ddm The DDM object to write DDMCollectionData to.
      *
      * @throws java.io.IOException
      */
    public void write(DDM ddm) throws IOException
    {
        name.write(ddm);
    }

    /** @return A string representation */
    public String toString()
    {
        return new StringBuffer().append(super.toString())
            .append(BYTSTRDR.toStringASCII(name))
            .toString();
    }
}
