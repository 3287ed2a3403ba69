/*
 * Holds one trace event: the agent's domain, host, process and name, a timestamp, and the trace as
 * XML. The four identity strings are externalized with writeUTF. The XML is written as an int
 * length followed by raw chars, and readExternal reads the fields back in the same order.
 */
package com.dorratra.introscope.spec.server.beans.jdbc.internal.transactiontrace;

import com.dorratra.wilyassert.Assertion;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.StreamCorruptedException;

public class EventXmlRow implements Externalizable
{
    private static final long serialVersionUID = -5187506344046313015L;
    
    private String fDomain;
    private String fHost;
    private String fProcess;
    private String fAgentName;
    private long fTimestamp;
    private String fXml;
    
    public EventXmlRow() {
        super();
    }

    public EventXmlRow(String domain, String host, String process, String agentName, long timestamp, String xml) {
        // The XML must be non-null because writeExternal calls fXml.length() and writeChars on it.
        Assertion.wilyAssert(xml != null);
        fAgentName = agentName;
        fDomain = domain;
        fHost = host;
        fProcess = process;
        fTimestamp = timestamp;
        fXml = xml;
    }
    
    public String getAgentName() {
        return fAgentName;
    }

    public String getDomain() {
        return fDomain;
    }

    public String getHost() {
        return fHost;
    }

    public String getProcess() {
        return fProcess;
    }

    public long getTimestamp(){ return fTimestamp; }

    public String getXml() {
        return fXml;
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        out.writeUTF( fDomain );
        out.writeUTF( fHost );
        out.writeUTF( fProcess );
        out.writeUTF( fAgentName );
        out.writeLong( fTimestamp );
        // A length prefix plus two bytes per char avoids writeUTF's 65535-byte encoded limit on
        // long XML. For "<a/>" the stream gets the int 4 followed by 8 bytes.
        out.writeInt( fXml.length() );
        out.writeChars( fXml );
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        fDomain = in.readUTF();
        fHost = in.readUTF();
        fProcess = in.readUTF();
        fAgentName = in.readUTF();
        fTimestamp = in.readLong();
        int xmlLength = in.readInt();
        // A negative length means the stream does not match the writer's format, so reading stops
        // instead of returning an empty trace.
        if (xmlLength < 0) {
            throw new StreamCorruptedException("Invalid xml length: " + xmlLength);
        }
        // Reads exactly xmlLength chars, matching the count written by writeExternal.
        StringBuilder chars = new StringBuilder();
        for (int i=0;i<xmlLength;i++){
            chars.append(in.readChar());    
        }
        fXml = chars.toString();
    }
}
