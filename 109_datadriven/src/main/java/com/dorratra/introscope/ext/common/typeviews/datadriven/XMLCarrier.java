/*
 * Wraps one named XML file so it can be sent as an Externalizable object. writeExternal writes the
 * name as modified UTF, then a byte count and the raw bytes, with a count of zero when there are
 * none. readExternal reads these back in the same order.
 */
package com.dorratra.introscope.ext.common.typeviews.datadriven;

import java.io.ByteArrayOutputStream;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Simple wrapper class to carry an XML file and its name.
 *
 */
public class XMLCarrier implements Externalizable
{

    String      fFileName;
    byte[]      fXml;

    /**
     * Needed because of Externalizable
     */
    public XMLCarrier()
    {
    }

    public XMLCarrier(String fileName, byte[] xml)
    {
        fFileName = fileName;
        fXml = xml;
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
    {
        fFileName = in.readUTF();
        int numBytes = in.readInt();
        // A zero count, which is also what a null array writes, leaves fXml null, so an empty
        // array comes back as null.
        if (numBytes > 0)
        {
            fXml = readBytes(in, numBytes);
        }
    }

    /**
     * Reads in chunks of at most 8192 bytes, so a large stated count is not allocated all at once;
     * 20000 reads as 8192, 8192, 3616.
     */
    private static byte[] readBytes(ObjectInput in, int numBytes) throws IOException
    {
        byte[] chunk = new byte[Math.min(numBytes, 8192)];
        ByteArrayOutputStream buffer = new ByteArrayOutputStream(chunk.length);
        int remaining = numBytes;
        while (remaining > 0)
        {
            int count = Math.min(remaining, chunk.length);
            in.readFully(chunk, 0, count);
            buffer.write(chunk, 0, count);
            remaining -= count;
        }
        return buffer.toByteArray();
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException
    {
        out.writeUTF(fFileName);
        if (fXml != null)
        {
            out.writeInt(fXml.length);
            out.write(fXml);
        }
        else
        {
            out.writeInt(0);    // signify no bytes
        }
    }

    public byte[] getXMLBytes()
    {
        return fXml;
    }

    public String getFilename()
    {
        return fFileName;
    }

    @Override
    public String toString()
    {
        return new StringBuilder("XMLCarrier[").append(fFileName).append("]").toString();
    }

};
