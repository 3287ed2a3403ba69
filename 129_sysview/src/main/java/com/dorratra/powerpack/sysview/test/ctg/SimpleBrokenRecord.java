/*
 * Holds a name, a description and the record's bytes. write sends the bytes unchanged, and read
 * replaces them with everything the stream yields, so one record carries the request out and the
 * reply back.
 */
package com.dorratra.powerpack.sysview.test.ctg;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.resource.cci.Record;
import javax.resource.cci.Streamable;

/**
 * The record the JCA tests send and receive: its data is one unstructured byte array, written as
 * the COMMAREA and replaced by the reply that is read into it.
 */
public class SimpleBrokenRecord implements Record, Streamable
{
    private static final long serialVersionUID = 1L;

    private String recordName = "SimpleBrokenRecord";
    private String recordShortDescription = "Unstructured COMMAREA data";
    /**
     * getBytes uses the platform's default charset.
     */
    private byte[] contents = "CTG TEST RECORD".getBytes();

    public String getRecordName()
    {
        return recordName;
    }

    public void setRecordName(String name)
    {
        recordName = name;
    }

    public String getRecordShortDescription()
    {
        return recordShortDescription;
    }

    public void setRecordShortDescription(String description)
    {
        recordShortDescription = description;
    }

    public void write(OutputStream out) throws IOException
    {
        out.write(contents);
    }

    public void read(InputStream in) throws IOException
    {
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        byte[] buffer = new byte[256];
        int count;
        // With a 256-byte buffer, read returns at least one byte or -1 at end of stream, so the
        // loop collects the whole stream; an empty stream leaves contents an empty array.
        while ((count = in.read(buffer)) > 0)
        {
            reply.write(buffer, 0, count);
        }
        contents = reply.toByteArray();
    }

    public Object clone() throws CloneNotSupportedException
    {
        SimpleBrokenRecord copy = (SimpleBrokenRecord) super.clone();
        // The array is copied so the clone and the original do not share one byte array.
        copy.contents = contents.clone();
        return copy;
    }
}
