package org.quadevex.jxutil.net.ddm.drda;

import java.io.IOException;

import org.quadevex.jxutil.net.ddm.DDM;
import org.quadevex.jxutil.net.ddm.qddprmd.NAMDR;
import org.quadevex.jxutil.net.ddm.qddprmd.NAME;

/**
  * PKGRPLVRS - Package Replication Version
  */
public class PKGRPLVRS extends NAME
{
    public static final short CP = 0x212D; // 8493

    /**
     * This is a public, non-final holder for the parsed name.
     */
    public NAMDR value;

    public PKGRPLVRS(DDM ddm, int len) throws IOException
    {
        // len is passed to NAMDR unchanged.
        value = new NAMDR(ddm, len);
    }

    /**
     * Write the PKGRPLVRS to the DDM.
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
