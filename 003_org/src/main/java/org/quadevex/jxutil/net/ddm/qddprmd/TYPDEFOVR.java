/*
 * A COLLECTION whose typed accessors store and fetch the three CCSID members under the fixed short
 * keys 4508, 4509 and 4510.
 */
package org.quadevex.jxutil.net.ddm.qddprmd;

import java.io.IOException;

import org.quadevex.jxutil.net.ddm.DDM;
import org.quadevex.jxutil.net.ddm.qddbasd.CCSIDDBC;
import org.quadevex.jxutil.net.ddm.qddbasd.CCSIDMBC;
import org.quadevex.jxutil.net.ddm.qddbasd.CCSIDSBC;

public class TYPDEFOVR extends COLLECTION
{
    public static final short CP = 53;

    public TYPDEFOVR()
    {
    }

    public TYPDEFOVR(DDM ddm, int cp) throws IOException
    {
        super(ddm, cp);
    }

    public CCSIDSBC getCCSIDSBC()
    {
        // The cast assumes the entry under key 4508 is a CCSIDSBC. An entry of another type under
        // that key fails here with ClassCastException, and the same holds for the other two
        // getters.
        return (CCSIDSBC)get((short)4508);
    }

    public void setCCSIDSBC(CCSIDSBC ccsidsbc)
    {
        put((short)4508, ccsidsbc);
    }

    public CCSIDDBC getCCSIDDBC()
    {
        return (CCSIDDBC)get((short)4509);
    }

    public void setCCSIDDBC(CCSIDDBC ccsiddbc)
    {
        put((short)4509, ccsiddbc);
    }

    public CCSIDMBC getCCSIDMBC()
    {
        return (CCSIDMBC)get((short)4510);
    }

    public void setCCSIDMBC(CCSIDMBC ccsidmbc)
    {
        put((short)4510, ccsidmbc);
    }
}
