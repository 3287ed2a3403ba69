package org.quadevex.jxutil.net.ddm.drda;

import java.io.IOException;

import org.quadevex.jxutil.net.ddm.DDM;
import org.quadevex.jxutil.net.ddm.qddprmd.CODPNTDR;
import org.quadevex.jxutil.net.ddm.qddprmd.STRING;

/**
  * PKGATHOPT - Package Authority Options
  */
public final class PKGATHOPT extends STRING implements CodePoints
{
    /** Code point of the parameter type. */
    public static final short CP = 0x211E; // 8478

    /**
     * Decimal 9253 is 0x2425 (KEEP) and 9252 below is 0x2424 (REVOKE), matching the constructor's
     * javadoc.
     */
    public static final PKGATHOPT KEEP    = new PKGATHOPT((short)9253);
    public static final PKGATHOPT REVOKE  = new PKGATHOPT((short)9252);
    /**
     * DEFAULT is the KEEP instance itself, so it compares == to KEEP. Static fields initialise in
     * source order, so DEFAULT must stay below KEEP or it would be null.
     */
    public static final PKGATHOPT DEFAULT = KEEP;

    /**
      * The value representing the value of this scalar.
      */
    private final CODPNTDR value;

    /**
      * Construct an PKGATHOPT without a length.
      *
      * @param cp 0x2425 (KEEP) or 0x2424 (REVOKE)
      */
    private PKGATHOPT(short cp)
    {
        value = new CODPNTDR(cp);
    }

    /**
      * Construct an PKGATHOPT from data and without a validation.
      *
      * @param ddm The DDM object to read (UDP)DDMCollectionData from.
      * @param len The length of the data.
      *
      * @throws java.io.IOException
      */
    public PKGATHOPT(DDM ddm, int len) throws IOException
    {
        // Each parse yields a new object, which is never == to KEEP or REVOKE.
        value = new CODPNTDR(ddm, len);
    }

    /**
      * Write an PKGATHOPT.
      *
      * @param ddm The DDM object to write (UDP)DDMCollectionData to.
      *
      * @throws java.io.IOException
      */
    public final void write(DDM ddm) throws IOException
    {
        // The two-byte code point goes out before the value.
        ddm.dout.writeShort(CP); // 0x211E
        value.write(ddm);
    }
}
