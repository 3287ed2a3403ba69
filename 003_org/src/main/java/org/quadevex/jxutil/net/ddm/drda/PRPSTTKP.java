package org.quadevex.jxutil.net.ddm.drda;

import java.io.IOException;

import org.quadevex.jxutil.net.ddm.DDM;
import org.quadevex.jxutil.net.ddm.qddprmd.BOOLEAN;

/**
  * PRPSTTKP - Prepared Statement Saved Indicator
  */
public class PRPSTTKP extends BOOLEAN
{
    public static final short CP = 0x0000; // UNKNOWN ?!?

    public PRPSTTKP(DDM ddm, int len) throws IOException
    {
        // Reading is left entirely to BOOLEAN, with the len given.
        super(ddm, len);
    }

    /**
      * Write the PRPSTTKP to the DDM.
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
