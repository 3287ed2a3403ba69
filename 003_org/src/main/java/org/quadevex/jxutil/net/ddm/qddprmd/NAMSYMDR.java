/*
 * Holds a name as Java chars and converts it to and from bytes in the CP500 charset, and pad
 * produces a fixed-width copy.
 */
package org.quadevex.jxutil.net.ddm.qddprmd;

import java.io.IOException;

import org.quadevex.jxutil.net.ddm.DDM;

public class NAMSYMDR extends FIELD
{
    public static final short CP = 97;
    private char value[];

    public NAMSYMDR(String s)
    {
        value = s.toCharArray();
    }

    public NAMSYMDR(char chars[])
    {
        value = chars;
    }

    public NAMSYMDR(DDM ddm, int cp) throws IOException
    {
        // cp is used here as the number of bytes to read.
        byte bytes[] = new byte[cp];
        ddm.din.readFully(bytes);
        value = new String(bytes, "CP500").toCharArray();
    }

    /**
     * Never shortens: if the name already has i or more chars, this same object is returned.
     * Otherwise a new object is returned, for example "AB" padded with ' ' to 5 gives "AB   ".
     */
    public NAMSYMDR pad(char ch, int i)
    {
        if(value.length >= i)
            return this;
        char chars[] = new char[i];
        int j;
        for(j = 0; j < value.length; j++)
            chars[j] = value[j];

        for(; j < chars.length; j++)
            chars[j] = ch;

        return new NAMSYMDR(chars);
    }

    public void write(DDM ddm) throws IOException
    {
        // Only the encoded chars are written, with no length in front, so reading back needs the
        // length from elsewhere.
        byte bytes[] = (new String(value)).getBytes("CP500");
        ddm.dout.write(bytes);
    }

    public String toString()
    {
        return super.toString() + "[" + value.length + "]" + new String(value);
    }
}
