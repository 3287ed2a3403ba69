package org.quadevex.jxutil.net.ddm.drda;

import java.io.IOException;

import org.quadevex.jxutil.net.ddm.DDM;
import org.quadevex.jxutil.net.ddm.qddbasd.FDODTA;

/**
  * QRYDTA - Query Answer Set Data Object
  */
public class QRYDTA extends FDODTA
{
    public static final short CP = 0x241B; // 9243

    /**
      * Construct an QRYDTA from data and without a validation.
      *
      * @param ddm The DDM object to read the DDMCollectionData from.
      * @param len The length of the data.
      *
      * @throws java.io.IOException
      */
    public QRYDTA(DDM ddm, int len) throws IOException
    {
        // All parsing is done by FDODTA with the len given. This class only supplies the code
        // point constant.
        super(ddm, len);
    }
}
