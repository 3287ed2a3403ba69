/*
 * Wraps a thread dump as a byte array plus metadata: an error flag, agent name, creation note,
 * timestamp, the dump's class name and an optional collector location. The constructor serializes
 * the dump at once, and the bytes are decoded only when getWilyThreadDump is called. That method
 * loads the recorded class, creates it through its no-argument constructor and feeds it the bytes,
 * turning any failure into a ThreadDumpError. writeExternal and readExternal share one field
 * order, and the collector fields are present only when their flag is set.
 */
package com.dorratra.introscope.threaddump.common;

import com.dorratra.util.clock.MasterClock;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;

public class WrapperWilyThreaddump implements Externalizable
{
    protected boolean fIsError;
    private String fAgentName;
    private String fCreationNote;
    private long fTimestamp;
    private String fClassName;
    private byte[] fThreadDump;
    /**
     * This is the count of valid bytes in fThreadDump, and both stream methods use it as the
     * length. It remains 0 if serializeDump never succeeded.
     */
    private int byteLen;
    private int fColPort;
    private String fColHostName;
    private int fColId;
    private boolean fCollectorInfo;


    public WrapperWilyThreaddump()
    {
    }

    /**
     * A null creation note becomes "Manual", which also keeps writeUTF from receiving null.
     */
    public WrapperWilyThreaddump(boolean pIsError, String pAgentName, String pCreationNote, IWilyThreadDump pThreadDump)
    {
        this.fIsError = pIsError;
        this.fAgentName = pAgentName;
        this.fCreationNote = pCreationNote;
        if (fCreationNote == null)
        {
            this.fCreationNote="Manual";
        }
        this.fTimestamp = MasterClock.currentTimeMillis();
        this.fClassName = pThreadDump.getClass().getName();
        this.fCollectorInfo = false;

        serializeDump(pThreadDump);
    }

    /**
     * Setting the flag makes writeExternal include the three collector fields. The host name goes
     * through writeUTF, so it must be non-null.
     */
    public void setCollectorInfo( int pId, int pColPort, String pHostName)
    {
        fColPort=pColPort;
        fColHostName=pHostName;
        fColId=pId;
        fCollectorInfo = true;
    }

    public int getFColPort()
    {
        return fColPort;
    }

    public long getTimestamp()
    {
        return fTimestamp;
    }

    public String getCreationNote()
    {
        return fCreationNote;
    }

    public String getAgentName()
    {
        return fAgentName;
    }
    public void setAgentName(String pAgentName)
    {
        fAgentName = pAgentName;
    }

    public void setTimestamp(long pTimestamp)
    {
        fTimestamp = pTimestamp;
    }

    public boolean getErrorFlag()
    {
        return fIsError;
    }

    public static WrapperWilyThreaddump createAnErrorTD(ThreadDumpError pError)
    {
        // Error wrappers have no agent name and get the default note; the error object itself is
        // serialized as the dump payload.
        return new WrapperWilyThreaddump(true, null, null, pError);
    }

    public void writeExternal(ObjectOutput pStream)
            throws IOException
    {
        pStream.writeBoolean(this.fIsError);
        pStream.writeLong(this.fTimestamp);
        pStream.writeUTF(this.fCreationNote);
        pStream.writeObject(this.fAgentName);
        pStream.writeUTF(this.fClassName);
        // The flag comes before the optional collector block so that readExternal knows whether to
        // expect that block.
        pStream.writeBoolean(this.fCollectorInfo);
        if (fCollectorInfo)
        {
            pStream.writeInt(this.fColId);
            pStream.writeInt(this.fColPort);
            pStream.writeUTF(this.fColHostName);
        }
        // The length prefix lets readExternal allocate an exact buffer and fill it with readFully.
        pStream.writeInt(this.byteLen);
        pStream.write(this.fThreadDump,0,byteLen);
    }

    public void serializeDump(IWilyThreadDump pThreadDump)
    {
        ByteArrayOutputStream baos = null;
        ObjectOutputStream oos = null;
        try
        {
            baos = new ByteArrayOutputStream();
            oos = new ObjectOutputStream(baos);
            pThreadDump.writeExternal(oos);
            // flush buffered block data before taking the bytes
            oos.flush();
            this.fThreadDump = baos.toByteArray();
            byteLen = fThreadDump.length;
        }
        catch (IOException error)
        {
            // ignored: the dump bytes stay unset
        }
        finally
        {
            try
            {
                if (oos != null)
                {
                    oos.close();
                }
            }
            catch (Exception e)
            {}
        }
    }

    public void readExternal(ObjectInput pStream)
            throws IOException, ClassNotFoundException
    {
        this.fIsError = pStream.readBoolean();

        this.fTimestamp = pStream.readLong();
        this.fCreationNote = pStream.readUTF();
        this.fAgentName = (String) pStream.readObject();
        this.fClassName = pStream.readUTF();
        this.fCollectorInfo = pStream.readBoolean();
        if (fCollectorInfo)
        {
            this.fColId = pStream.readInt();
            this.fColPort = pStream.readInt();
            this.fColHostName = pStream.readUTF();
        }
        this.byteLen = pStream.readInt();
        // A length of 0 gives an empty but non-null array. getWilyThreadDump still tries to decode
        // it, and the stream error that follows comes back as a ThreadDumpError.
        this.fThreadDump = new byte[byteLen];
        pStream.readFully(this.fThreadDump, 0, byteLen);
    }

    public IWilyThreadDump getWilyThreadDump()
    {
        IWilyThreadDump td = null;
        // Returns null only when no bytes were ever set.
        if (this.fThreadDump != null)
        {
            ObjectInputStream ois = null;
            try
            {
                // Loads the class without running static initializers, then rejects any class that
                // is not an IWilyThreadDump before an instance is made.
                Class<?> objectClass = Class.forName(fClassName, false, WrapperWilyThreaddump.class.getClassLoader());
                if (!IWilyThreadDump.class.isAssignableFrom(objectClass))
                {
                    throw new ClassNotFoundException(fClassName);
                }
                ois = new ObjectInputStream(new ByteArrayInputStream(this.fThreadDump));
                // The dump class needs an accessible no-argument constructor; readExternal then
                // rebuilds its fields from the bytes.
                td = (IWilyThreadDump) objectClass.newInstance();
                td.readExternal(ois);
            }
            catch (InstantiationException e)
            {
                td = new ThreadDumpError(e);
            }
            catch (IllegalAccessException e)
            {
                td = new ThreadDumpError(e);
            }
            catch (ClassNotFoundException e)
            {
                td = new ThreadDumpError(e);
            }
            catch (IOException e)
            {
                td = new ThreadDumpError(e);
            }
            finally
            {
                try
                {
                    if (ois != null)
                    {
                        ois.close();
                    }
                }
                catch (Exception e)
                {
                    // A failure while closing replaces even a successfully read dump with an error
                    // result.
                    td = new ThreadDumpError(e);
                }
            }
        }
        return td;
    }

    public String getFColHostName()
    {
        return this.fColHostName;
    }

    public int getFColId()
    {
        return fColId;
    }

    public boolean isFCollectorInfo()
    {
        return fCollectorInfo;
    }
}
