package org.quadevex.jxutil.net.ddm.drda;

import java.io.IOException;

import org.quadevex.jxutil.net.ddm.DDM;
import org.quadevex.jxutil.net.ddm.qddprmd.NAME;
import org.quadevex.jxutil.net.ddm.qddprmd.NAMSYMDR;

/**
  * PKGOWNID - Package Owner Identifier
  */
public final class PKGOWNID extends NAME
{
    /** Code point of the parameter type. */
    public static final short CP = 0x2131; // 8497

    /**
     * This field is public and non-final. It holds the name parsed by the only constructor.
     */
    public NAMSYMDR value;

    /**
      * Construct an PKGOWNID from data and without a validation.
      *
      * @param ddm The DDM object to read DDMCollectionData from.
      * @param len The length of the data.
      *
      * @throws java.io.IOException
      */
    public PKGOWNID(DDM ddm, int len) throws IOException
    {
        // len is handed to NAMSYMDR unchanged.
        value = new NAMSYMDR(ddm, len);
    }

    /**
      * Write the PKGOWNID to the DDM.
      *
      * @param ddm The DDM object to write DDMCollectionData to.
      *
      * @throws java.io.IOException
      */
    public void write(DDM ddm) throws IOException
    {
        ddm.dout.writeShort(CP);
        value.write(ddm);
    }
}
