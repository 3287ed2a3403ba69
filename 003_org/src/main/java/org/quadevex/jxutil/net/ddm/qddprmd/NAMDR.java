/*
 * Carries a name as a CHRSTRDR and hands both reading and writing to it, adding no bytes of its
 * own.
 */
package org.quadevex.jxutil.net.ddm.qddprmd;

import java.io.IOException;

import org.quadevex.jxutil.net.ddm.DDM;

public class NAMDR extends FIELD
{
    public static final short CP = 102;
    private CHRSTRDR name;

    public NAMDR(CHRSTRDR chrstrdr)
    {
        name = chrstrdr;
    }

    /**
     * cp is passed on unchanged to the CHRSTRDR reading constructor.
     */
    public NAMDR(DDM ddm, int cp) throws IOException
    {
        name = new CHRSTRDR(ddm, cp);
    }

    public void write(DDM ddm) throws IOException
    {
        name.write(ddm);
    }

    public String toString()
    {
        return super.toString() + name;
    }
}
