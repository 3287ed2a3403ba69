/*
 * The TITLE type, with CP 69, relies entirely on TEXT: both reading and writing are passed to the
 * superclass unchanged.
 */
package org.quadevex.jxutil.net.ddm.qddprmd;

import java.io.IOException;

import org.quadevex.jxutil.net.ddm.DDM;
import org.quadevex.jxutil.net.ddm.qddbasd.TEXT;

public class TITLE extends TEXT
{
    public static final short CP = 69;
    public CHRSTRDR value;

    public TITLE(DDM ddm, int cp) throws IOException
    {
        super(ddm, cp);
    }

    public void write(DDM ddm) throws IOException
    {
        super.write(ddm);
    }
}
