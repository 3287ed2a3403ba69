package org.quadevex.jxutil.net.ddm.drda;

import java.io.IOException;

import org.quadevex.jxutil.net.ddm.DDM;
import org.quadevex.jxutil.net.ddm.qddprmd.CODPNTDR;
import org.quadevex.jxutil.net.ddm.qddprmd.STRING;

/**
  * PKGRPLOPT - Package Replication Option
  */
public final class PKGRPLOPT extends STRING implements CodePoints
{
    /** Code point of the parameter type. */
    public static final short CP = 0x211C; // 8476

    /**
     * 9247 is 0x241F and 9248 is 0x2420, as listed in the constructor's javadoc.
     */
    public static final PKGRPLOPT ALLOWED    = new PKGRPLOPT((short)9247);
    public static final PKGRPLOPT NOTALLOWED = new PKGRPLOPT((short)9248);
    /**
     * DEFAULT is the ALLOWED object itself. It must be declared after ALLOWED, since static fields
     * initialise in source order.
     */
    public static final PKGRPLOPT DEFAULT    = ALLOWED;

    /**
      * The value representing the value of this scalar.
      */
    private final CODPNTDR value;


    /**
      * Construct an PKGRPLOPT without a length.
      *
      * @param cp 0x241F (ALLOWED) or 0x2420 (NOTALLOWED)
      */
    private PKGRPLOPT(short cp)
    {
        value = new CODPNTDR(cp);
    }

    /**
      * Construct an PKGRPLOPT from data and without a validation.
      *
      * @param ddm The DDM object to read (UDP)DDMCollectionData from.
      * @param len The length of the data.
      *
      * @throws java.io.IOException
      */
    public PKGRPLOPT(DDM ddm, int len) throws IOException
    {
        // Each parse yields a new object, which is never == to ALLOWED or NOTALLOWED.
        value = new CODPNTDR(ddm, len);
    }

    /**
      * Write an PKGRPLOPT.
      *
      * @param ddm The DDM object to write  (UDP)DDMCollectionData to.
      *
      * @throws java.io.IOException
      */
    public void write(DDM ddm) throws IOException
    {
        ddm.dout.writeShort(CP); // 0x211C
        value.write(ddm);
    }
}
