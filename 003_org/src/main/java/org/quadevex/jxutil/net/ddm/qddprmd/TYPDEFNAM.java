/*
 * A NAME that holds one NAMDR. Five predefined instances are built once when the class
 * initializes, and other instances come from reading a DDM stream.
 */
package org.quadevex.jxutil.net.ddm.qddprmd;

import java.io.IOException;

import org.quadevex.jxutil.net.ddm.DDM;

public class TYPDEFNAM extends NAME
{
    public static final short CP = 47;
    public static final TYPDEFNAM QTDSQL370;
    public static final TYPDEFNAM QTDSQL400;
    public static final TYPDEFNAM QTDSQLX86;
    public static final TYPDEFNAM QTDSQLASC;
    public static final TYPDEFNAM QTDSQLVAX;
    private NAMDR value;

    static { try {
        QTDSQL370 = new TYPDEFNAM(new NAMDR(new CHRSTRDR("QTDSQL370")));
        QTDSQL400 = new TYPDEFNAM(new NAMDR(new CHRSTRDR("QTDSQL400")));
        QTDSQLX86 = new TYPDEFNAM(new NAMDR(new CHRSTRDR("QTDSQLX86")));
        QTDSQLASC = new TYPDEFNAM(new NAMDR(new CHRSTRDR("QTDSQLASC")));
        QTDSQLVAX = new TYPDEFNAM(new NAMDR(new CHRSTRDR("QTDSQLVAX")));
    } catch (IOException e) { throw new InternalError(e.toString()); } }

    /**
     * Private, so code outside this class can get instances only from the reading constructor or
     * from the five constants.
     */
    private TYPDEFNAM(NAMDR namdr)
    {
        value = namdr;
    }

    public TYPDEFNAM(DDM ddm, int cp) throws IOException
    {
        value = new NAMDR(ddm, cp);
    }

    /**
     * Writes CP as two big-endian bytes ahead of the name. The reading constructor does not
     * consume this short itself.
     */
    public void write(DDM ddm) throws IOException
    {
        ddm.dout.writeShort(CP);
        value.write(ddm);
    }

    public String toString()
    {
        return super.toString() + value;
    }
}
