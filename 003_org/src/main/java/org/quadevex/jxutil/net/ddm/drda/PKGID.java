package org.quadevex.jxutil.net.ddm.drda;

import java.io.IOException;

import org.quadevex.jxutil.net.ddm.DDM;
import org.quadevex.jxutil.net.ddm.qddprmd.FIELD;
import org.quadevex.jxutil.net.ddm.qddprmd.NAMSYMDR;

/**
  * PKGID - RDB Package Identifier
  */
public final class PKGID extends FIELD
{
    /** Code point of the parameter type. */
    public static final short CP = 0x2109; // 8457

    /** The package identifier */
    private NAMSYMDR name;


    /**
      * Creates an instance of PKGID.
      *
      * @param name The package identifier
      */
    public PKGID(NAMSYMDR name)
    {
        // The name is space-padded to 18 characters before storing. A null name throws
        // NullPointerException.
        this.name = name.pad(' ', 18);
    }

    /**
      * Construct an PKGID from data and without a validation.
      *
      * @param ddm The DDM object to read DDMCollectionData from.
      * @param len The length of the data.
      *
      * @throws java.io.IOException
      */
    public PKGID(DDM ddm, int len) throws IOException
    {
        // The name is stored as read, without the 18-character padding the other constructor
        // applies.
        name = new NAMSYMDR(ddm, len);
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
            .append(name)
            .toString();
    }
}
