package org.quadevex.jxutil.net.ddm.drda;

import java.io.IOException;

import org.quadevex.jxutil.net.ddm.DDM;
import org.quadevex.jxutil.net.ddm.qddprmd.BIN8;

/**
  * <P>
  * This object shows which AuthIDs can be used on the execution of all SQL
  * statements within the associated package.
  * </P>
  *
  * <DL><DT><B><U>PKGATHRUL</U></B></DL>
  */
public final class PKGATHRUL extends BIN8
{
    /** Code point of the parameter type. */
    public static final short CP = 0x213F; // 8511

    /**
     * Each rule is a single byte, 0 through 5 in the order declared here.
     */
    public static final PKGATHRUL REQUESTER = new PKGATHRUL((byte)0);
    public static final PKGATHRUL OWNER = new PKGATHRUL((byte)1);
    public static final PKGATHRUL INVOKER_REVERT_TO_REQUESTER
        = new PKGATHRUL((byte)2);
    public static final PKGATHRUL INVOKER_REVERT_TO_OWNER
        = new PKGATHRUL((byte)3);
    public static final PKGATHRUL DEFINER_REVERT_TO_REQUESTER
        = new PKGATHRUL((byte)4);
    public static final PKGATHRUL DEFINER_REVERT_TO_OWNER
        = new PKGATHRUL((byte)5);
    /**
     * DEFAULT is the REQUESTER object itself, not a copy. Declaring it above REQUESTER would leave
     * it null.
     */
    public static final PKGATHRUL DEFAULT = REQUESTER;

    /**
      * Construct an PKGATHRUL without a length.
      *
      * @param value A byte containing the one byte value.
      */
    private PKGATHRUL(byte value)
    {
        super(value);
    }

    /**
      * Construct an PKGATHRUL from data and without a validation.
      *
      * @param ddm The DDM object to read (UDP)DDMCollectionData from.
      * @param len The length of the data.
      *
      * @throws java.io.IOException
      */
    public PKGATHRUL(DDM ddm, int len) throws IOException
    {
        // Instances read from data are always new objects, so they never compare == to the
        // constants above.
        super(ddm, len);
    }
    
}
