package org.quadevex.jxutil.net.ddm.drda;

import java.io.IOException;

import org.quadevex.jxutil.net.ddm.DDM;
import org.quadevex.jxutil.net.ddm.qddprmd.CODPNTDR;
import org.quadevex.jxutil.net.ddm.qddprmd.STRING;

/**
  * PKGISOLVL - Package Isolation Level
  */
public class PKGISOLVL extends STRING implements CodePoints
{
    public static final short CP = 0x2124; // 8484

    /**
     * 9284 is 0x2444 (RR), down to 9281, which is 0x2441 (CHANGE). NOCOMMIT is 9285 (0x2445).
     * Unlike the sibling option classes, there is no DEFAULT constant.
     */
    public static final PKGISOLVL RR       = new PKGISOLVL((short)9284);
    public static final PKGISOLVL ALL      = new PKGISOLVL((short)9283);
    public static final PKGISOLVL CURS     = new PKGISOLVL((short)9282);
    public static final PKGISOLVL CHANGE   = new PKGISOLVL((short)9281);
    public static final PKGISOLVL NOCOMMIT = new PKGISOLVL((short)9285);

    /**
      * The value representing the value of this scalar.
      */
    private final CODPNTDR value;

    /**
      * Construct an PKGISOLVL without a length.
      *
      * @param cp 0x2444 (RR), 0x2443 (ALL), 0x2442 (CURS), 0x2441 (CHANGE),
      *           0x2445 (NOCOMMIT)
      */
    private PKGISOLVL(short cp)
    {
        value = new CODPNTDR(cp);
    }

    /**
      * Construct an PKGISOLVL from data and without a validation.
      *
      * @param ddm The DDM object to read (UDP)DDMCollectionData from.
      * @param len The length of the data.
      *
      * @throws java.io.IOException
      */
    public PKGISOLVL(DDM ddm, int len) throws IOException
    {
        // Values read here are fresh objects and never == to RR or the other constants.
        value = new CODPNTDR(ddm, len);
    }

    /**
      * Write an PKGISOLVL.
      *
      * @param ddm The DDM object to write (UDP)DDMCollectionData to.
      *
      * @throws java.io.IOException
      */
    public void write(DDM ddm) throws IOException
    {
        // The two-byte code point is written, then the value.
        ddm.dout.writeShort(CP); // 0x2124
        value.write(ddm);
    }
}
