/*
 * Keeps the raw bytes of a DATA, reading exactly length bytes in the constructor, and shows them
 * three ways in toString.
 */
package org.quadevex.jxutil.net.ddm.qddprmd;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;

import org.quadevex.jxutil.net.ddm.DDM;

public class UnknownDATA extends DATA
{
    private final int cp;
    private byte buf[];

    public UnknownDATA(int cp, DDM ddm, int length) throws IOException
    {
        this.cp = cp;
        buf = new byte[length];
        ddm.din.readFully(buf);
    }

    public int getCP()
    {
        return cp;
    }

    public String toString()
    {
        StringBuffer stringbuffer = new StringBuffer(super.toString());
        try
        {
            // If the CP500 charset is unavailable, the UnsupportedEncodingException is caught and
            // only this section is left out.
            String s = new String(buf, "CP500");
            stringbuffer.append("{CP500}>>").append(s).append("<<");
        }
        catch(IOException e) { }
        // new String(buf) decodes with the platform default charset.
        stringbuffer.append("{Latin1}>>").append(new String(buf)).append("<<");
        ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
        // DDM.dump writes its dump of the bytes into an in-memory stream, whose contents are then
        // appended.
        DDM.dump(new PrintStream(bytearrayoutputstream), buf);
        stringbuffer.append(new String(bytearrayoutputstream.toByteArray()));
        return stringbuffer.toString();
    }
}
