/*
 * Reads a query answer set descriptor by handing the stream and length to the inherited descriptor
 * constructor, adding only a code point constant.
 */
package org.quadevex.jxutil.net.ddm.drda;

import java.io.IOException;

import org.quadevex.jxutil.net.ddm.DDM;
import org.quadevex.jxutil.net.ddm.qddprmd.FDODSC;

/**
  * QRYDSC - Query Answer Set Descriptor Data Object
  */
public class QRYDSC extends FDODSC
{
    public static final short CP = 0x241A; // 9242

    public QRYDSC(DDM ddm, int len) throws IOException
    {
        super(ddm, len);
    }
}
