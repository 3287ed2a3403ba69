package org.quadevex.jxutil.net.ddm.drda;

import java.io.IOException;

import org.quadevex.jxutil.net.ddm.DDM;
import org.quadevex.jxutil.net.ddm.qddprmd.CODPNTDR;
import org.quadevex.jxutil.net.ddm.qddprmd.STRING;

/**
  * PKGDFTCST - Package Default Character Subtype
  */
public final class PKGDFTCST extends STRING implements CodePoints
{
    /** Code point of the parameter type. */
    public static final short CP = 0x2125; // 8485

    /**
     * The four subtypes are consecutive code points, 9266 to 9269 (0x2432 to 0x2435).
     */
    public static final PKGDFTCST SYSDEFAULT = new PKGDFTCST((short)9266);
    public static final PKGDFTCST BITS       = new PKGDFTCST((short)9267);
    public static final PKGDFTCST SBCS       = new PKGDFTCST((short)9268);
    public static final PKGDFTCST MBCS       = new PKGDFTCST((short)9269);
    /**
     * DEFAULT shares the SYSDEFAULT instance and must be declared after it. A value read from the
     * stream is a new object and never == to these constants.
     */
    public static final PKGDFTCST DEFAULT    = SYSDEFAULT;

    /**
      * The value representing the value of this scalar.
      */
    private final CODPNTDR value;

    /**
      * Construct an PKGDFTCST without a length.
      *
      * @param value A short value
      */
    private PKGDFTCST(short value)
    {
        this.value = new CODPNTDR(value);
    }

    /**
      * Construct an PKGDFTCST from data and without a validation.
      *
      * @param ddm The DDM object to read (UDP)DDMCollectionData from.
      * @param len The length of the data.  I.e., the size of the value.
      *
      * @throws java.io.IOException
      */
    public PKGDFTCST(DDM ddm, int len) throws IOException
    {
        value = new CODPNTDR(ddm, len);
    }

    /**
      * Write an PKGDFTCST.
      *
      * @param ddm The DDM object to write (UDP)DDMCollectionData to.
      *
      * @throws java.io.IOException
      */
    public void write(DDM ddm) throws IOException
    {
        // The code point goes first, then the value, as in the other code-point scalars here.
        ddm.dout.writeShort(CP); // 0x2125
        value.write(ddm);
    }
}
