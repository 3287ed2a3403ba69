package com.dorratra.isengard.message;

import com.dorratra.isengard.postoffice.Address;
import com.dorratra.isengard.postoffice.PostOfficeSpecifier;
import com.dorratra.isengard.postofficehub.link.v1.IsengardObjectInputStream;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/** Base class for any message sent through the message delivery network. */
public abstract class AMessage
    implements
        Externalizable
{
	static private final Address sUnknownAddress = new Address(new PostOfficeSpecifier("Unknown", "Unknown"), -1);
    
    private                 Address fSourceAddress = sUnknownAddress;
    
    static private final int kLatencyMask = 1;
    
    /**
     * Tells the hub whether the message can be picked up directly by the Hub
     */
    static private final int kHubShouldDirectDeliver = 2;
    
    static private final int kDeliverEvenIfClosed = 4;
    
    static private final int kTraceMessage = 8;
    
    private short fFlags = 0;
    
    private short fSequenceNumber;
    
    private transient String    fRemoteHost = "{Unknown}";
    
    /** Evaluates to the address of the PostOffice that sent the message */
    public final Address getSourceAddress() {return fSourceAddress;}
    /** Set the source address in the message */
    public final void setSourceAddress(Address source) {fSourceAddress = source;}
    
    /** 
     * Set this if the message is part of a low-latency exchange.
     */
    public final void setLowLatency()     {fFlags |= kLatencyMask;}
    
    /**
     * See if the message is marked with low-latency.
     */
    public final boolean getLowLatency() {if ((fFlags & kLatencyMask)!=0) return true; else return false;}
    
    /**
     * Set whether this message is traced during transmission.
     */
    public final void setShouldTrace()          {fFlags |= kTraceMessage;}
    
    /**
     * Determine whether or not this message is traced.
     */
    public final boolean getShouldTrace()       {if ((fFlags & kTraceMessage)!=0) return true; else return false;}
    
    /**
     * Post office hubs use this method to determine, on a message-by-message basis,
     * if they should explicitly deliver each message, or batch it up into a larger delivery.
     */
    public final boolean getHubShouldDirectDeliver() {if ((fFlags & kHubShouldDirectDeliver)!=0) return true; else return false;}
    
    public final void setHubShouldDirectDeliver(boolean x) {if (x) fFlags |= kHubShouldDirectDeliver; else fFlags &=~kHubShouldDirectDeliver;}
    
    
    public final void setDeliverIfClosed(boolean x) {if (x) fFlags |= kDeliverEvenIfClosed; else fFlags &=~kDeliverEvenIfClosed;}
    
    public final boolean isDeliverIfClosed() {if ((fFlags & kDeliverEvenIfClosed)!=0) return true; else return false;}
    
    /** Sets the remote host the message came from */
    public void setRemoteHost(String hostName) {fRemoteHost = hostName;}
    public String getRemoteHost() {return fRemoteHost;}
    
    public void setSequenceNumber(short x) {fSequenceNumber = x;}
    
    public short getSequenceNumber()       {return fSequenceNumber;}
    
    public String toString() {
        return " UnknownMessageType: {"+getClass().getName()+"}";
    }
    
    public String toString(Address destination) {
        return ("[" + fSourceAddress + " -> " + destination + "] " + toString());
    }
    
    protected final void writeAMessage(ObjectOutput out) throws IOException {
        fSourceAddress.writeExternal(out);
        out.writeShort(fFlags);
        out.writeShort(fSequenceNumber);
    }

    protected final void readAMessage(ObjectInput in) throws IOException, ClassNotFoundException {
        fSourceAddress = new Address();
        fSourceAddress.readExternal(in);
        
        // remember the last message's source address
        if (in instanceof IsengardObjectInputStream) {
        	((IsengardObjectInputStream)in).setLastMessageSourceAddress(fSourceAddress);
        }
        fFlags = in.readShort();
        fSequenceNumber = in.readShort();
    }

    // Externalizable interface methods
    public void writeExternal(ObjectOutput output) throws IOException {
        writeAMessage(output);
    }

    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        readAMessage(input);
    }
}
