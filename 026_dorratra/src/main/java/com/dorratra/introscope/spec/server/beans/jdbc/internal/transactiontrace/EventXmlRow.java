/*
 * Holds one trace row, made of agent domain, host, process, agent name, a timestamp and an XML
 * document, and serializes it by hand. writeExternal and readExternal must handle the fields in
 * the same order, because the stream carries no field names.
 */
package com.dorratra.introscope.spec.server.beans.jdbc.internal.transactiontrace;

import com.dorratra.wilyassert.Assertion;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidObjectException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class EventXmlRow
    implements
        Externalizable
{

    private static final long serialVersionUID = -5187506344046313015L;
    private String fDomain;
    private String fHost;
    private String fProcess;
    private String fAgentName;
    private long fTimestamp;
    private String fXml;
    
    public EventXmlRow()
    {/*bean user*/}
    
    public EventXmlRow(String domain, String host, String process,
            String agentName, long timestamp, String xml)
    {
        super();
        // writeExternal calls fXml.length(), so a null XML would otherwise fail only at
        // serialization time.
        Assertion.wilyAssert(xml != null);
        fAgentName = agentName;
        fDomain = domain;
        fHost = host;
        fProcess = process;
        fTimestamp = timestamp;
        fXml = xml;
    }

    /**
     * @return the agent name
     */
    public String getAgentName()
    {
        return fAgentName;
    }

    /**
     * @return String
     */
    public String getDomain()
    {
        return fDomain;
    }

    /**
     * @return String
     */
    public String getHost()
    {
        return fHost;
    }

    /**
     * @return an String
     */
    public String getProcess()
    {
        return fProcess;
    }

    /**
     * @return an long
     */
    public long getTimestamp()
    {
        return fTimestamp;
    }
    
    /**
     * @return an String
     */
    public String getXml()
    {
        return fXml;
    }

    /* (non-Javadoc)
     * @see java.io.Externalizable#writeExternal(java.io.ObjectOutput)
     */
    public void writeExternal(ObjectOutput out) throws IOException
    {
        // writeUTF throws for null and for strings longer than 65535 bytes in modified UTF-8, so
        // these four fields must be non-null and short enough.
        out.writeUTF(fDomain);
        out.writeUTF(fHost);
        out.writeUTF(fProcess);
        out.writeUTF(fAgentName);
        out.writeLong(fTimestamp);
        // The XML is written as a char count followed by two bytes per char through writeChars,
        // which has no 65535-byte limit; a 3-char string takes 4 + 6 bytes.
        out.writeInt(fXml.length());
        out.writeChars(fXml);
    }

    /* (non-Javadoc)
     * @see java.io.Externalizable#readExternal(java.io.ObjectInput)
     */
    public void readExternal(ObjectInput in) throws IOException,
        ClassNotFoundException
    {
        fDomain = in.readUTF();
        fHost = in.readUTF();
        fProcess = in.readUTF();
        fAgentName = in.readUTF();        
        fTimestamp = in.readLong();

        int xmlLength = in.readInt();
        if (xmlLength < 0)
        {
            throw new InvalidObjectException("Negative XML length: " + xmlLength);
        }
        // Initial capacity is capped at 8192, so a large declared length grows the builder only as
        // characters arrive; a short stream ends in EOFException from readChar.
        StringBuilder chars = new StringBuilder(Math.min(xmlLength, 8192));
        for (int i = 0; i < xmlLength; i++)
        {
            chars.append(in.readChar());
        }

        fXml = chars.toString();
    }

}
