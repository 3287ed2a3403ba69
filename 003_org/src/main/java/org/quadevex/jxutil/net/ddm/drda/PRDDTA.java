package org.quadevex.jxutil.net.ddm.drda;

import java.io.IOException;

import org.quadevex.jxutil.net.ddm.DDM;
import org.quadevex.jxutil.net.ddm.qddprmd.BYTSTRDR;
import org.quadevex.jxutil.net.ddm.qddprmd.STRING;

/**
  * PRDDTA - Product-specific Data
  */
public class PRDDTA extends STRING
{
    /** Code point of the parameter type. */
    public static final short CP = 0x2104; // 8452

    public BYTSTRDR value;

    /**
      * Construct an PRDDTA from data and without a validation.
      *
      * @param ddm The DDM object to read DDMCollectionData from.
      * @param len The length of the data.
      *
      * @throws java.io.IOException
      */
    public PRDDTA(DDM ddm, int len) throws IOException
    {
        // Nothing is read from the stream here.
    }

    /**
      * Write the PRDDTA to the DDM.
      *
      * @param ddm The DDM object to write DDMCollectionData to.
      *
      * @throws java.io.IOException
      */
    public void write(DDM ddm) throws IOException
    {
        // Writing is left entirely to STRING.
        super.write(ddm);
    }
}
