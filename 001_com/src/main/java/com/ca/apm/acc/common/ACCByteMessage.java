package com.ca.apm.acc.common;

import java.io.ByteArrayOutputStream;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * This message class is able to carry an array of bytes (byte[]) as message of a payload.
 */
public class ACCByteMessage extends ACCMessage implements Externalizable {

    private byte[] data;

    private String pluginResponseFileName;
    private long pluginResponseFileTime;
    private long pluginResponseFileSize;
    private String pluginEncoding;
    private String pluginException;


    /**
     *  IMPORTANT NOTE: For Externalizable this class MUST have a no argument constructor
     */
    public ACCByteMessage() {
    }

    public ACCByteMessage(byte[] data) {
        this.data = data;
    }


    /**
     * Writes the ACCMessage fields first, then a length-prefixed body, then the plugin fields.
     * readExternal must read them in exactly this order.
     */
    @Override
    public void writeExternal(ObjectOutput out) throws IOException {

        // Note: Since this class is Externalizable...the 'super' will NOT AUTOMATICALLY be called so we need to make sure that it is called
        super.writeExternal(out);

        // A null body is written as length 0, so it reads back as an empty array, not null.
        out.writeInt(fetchBodyLength());
        if (data != null) out.write(data,0, fetchBodyLength());

        out.writeObject(pluginResponseFileName);
        out.writeLong(pluginResponseFileTime);
        out.writeLong(pluginResponseFileSize);
        out.writeObject(pluginEncoding);
        out.writeObject(pluginException);

    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {

        // Note: Since this class is Externalizable...the 'super' will NOT AUTOMATICALLY be called so we need to make sure that it is called
        super.readExternal(in);

        // readBytes rejects a negative length with an IOException before anything is allocated.
        int len = in.readInt();
        data = readBytes(in, len);

        // These must stay in the same order and type as the writes in writeExternal.
        pluginResponseFileName = (String) in.readObject();
        pluginResponseFileTime = in.readLong();
        pluginResponseFileSize = in.readLong();
        pluginEncoding = (String) in.readObject();
        pluginException = (String) in.readObject();
    }

    //
    // Helper Methods
    //

    private static byte[] readBytes(ObjectInput in, int len) throws IOException {
        // The body is read in chunks of at most 8192 bytes, so memory grows only as bytes actually
        // arrive. For example, len 20000 reads 8192, 8192, then 3616. A stream that ends early
        // fails in readFully.
        if (len < 0) {
            throw new IOException("Invalid body length: " + len);
        }
        int chunkSize = Math.min(len, 8192);
        ByteArrayOutputStream buffer = new ByteArrayOutputStream(chunkSize);
        byte[] chunk = new byte[chunkSize];
        int remaining = len;
        while (remaining > 0) {
            int n = Math.min(remaining, chunk.length);
            in.readFully(chunk, 0, n);
            buffer.write(chunk, 0, n);
            remaining -= n;
        }
        return buffer.toByteArray();
    }

    /**
     * Returns 0 for a null body, so writeExternal never touches a null array.
     */
    private int fetchBodyLength() {
        int len = 0;

        if (data != null) len = data.length;

        return len;
    }

    //
    // Getters/Setters
    //

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }


    public String getPluginResponseFileName() {
        return pluginResponseFileName;
    }

    public void setPluginResponseFileName(String pluginResponseFileName) {
        this.pluginResponseFileName = pluginResponseFileName;
    }

    public long getPluginResponseFileTime() {
        return pluginResponseFileTime;
    }

    public void setPluginResponseFileTime(long pluginResponseFileTime) {
        this.pluginResponseFileTime = pluginResponseFileTime;
    }

    public long getPluginResponseFileSize() {
        return pluginResponseFileSize;
    }

    public void setPluginResponseFileSize(long pluginResponseFileSize) {
        this.pluginResponseFileSize = pluginResponseFileSize;
    }
    public String getPluginEncoding() {
        return pluginEncoding;
    }

    public void setPluginEncoding(String pluginEncoding) {
        this.pluginEncoding = pluginEncoding;
    }

    public String getPluginException() {
        return pluginException;
    }

    public void setPluginException(String pluginException) {
        this.pluginException = pluginException;
    }

}
