package org.quadevex.jxutil.net.ddm.drda;

import java.io.IOException;

import org.quadevex.jxutil.net.ddm.DDM;
import org.quadevex.jxutil.net.ddm.qddprmd.BOOLEAN;
import org.quadevex.jxutil.net.ddm.qddprmd.HEXSTRDR;

/**
  * RDBALWUPD - RDB Allow Updates
  */
public class RDBALWUPD extends BOOLEAN
{
    public static final short CP = 0x211A; // 8474

    public HEXSTRDR value;

    /**
      * Construct an RDBALWUPD from data and without a validation.
      *
      * @param ddm The DDM object to read DDMCollectionData from.
      * @param len The length of this parameter in bytes.
      *
      * @throws java.io.IOException
      */
    public RDBALWUPD(DDM ddm, int len) throws IOException
    {
        // Parsing is left to BOOLEAN, with the len given.
        super(ddm, len);
    }

    /**
      * Write the RDBALWUPD to the DDM.
      *
      * @param ddm The DDM object to write DDMCollectionData to.
      *
      * @throws java.io.IOException
      */
    public void write(DDM ddm) throws IOException
    {
        super.write(ddm);
    }
}
