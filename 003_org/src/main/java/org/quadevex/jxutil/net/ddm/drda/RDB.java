package org.quadevex.jxutil.net.ddm.drda;

import java.io.IOException;

import org.quadevex.jxutil.net.ddm.DDM;
import org.quadevex.jxutil.net.ddm.qddbasd.MANAGER;

/**
  * RDB - Relational Database Manager
  */
public class RDB extends MANAGER
{
    /** Code point of the parameter type. */
    public static final short CP = 0x240F; // 9231

    /**
      * Construct an RDB from data and without a validation.
      *
      * @param ddm The DDM object to read DDMCollectionData from.
      * @param len The length of the data.
      *
      * @throws java.io.IOException
      */
    public RDB(DDM ddm, int len) throws IOException
    {
        super(ddm, len);
    }

    /**
      * Construct an RDB without a length.
      *
      * @param mgrlvlln The level of this manager
      */
    public RDB(short mgrlvlln)
    {
        // The level is handed to MANAGER unchanged.
        super(mgrlvlln);
    }

    /**
      * Write an RDB.
      *
      * @param ddm The DDM object to write DDMCollectionData to.
      *
      * @throws java.io.IOException
      */
    public void write(DDM ddm) throws IOException
    {
        ddm.dout.writeShort(CP);
        // writeShort keeps only the low 16 bits of the level. The output is the two-byte code
        // point followed by the two-byte level.
        ddm.dout.writeShort(mgrlvln);
    }
}
