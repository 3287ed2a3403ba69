/*
 * Abstract base for messages that carry a plugin type, a correlation ID and two float version
 * numbers, and writes and reads those four fields in a fixed order through Externalizable. The
 * subclasses shown call super.writeExternal and super.readExternal before streaming their own
 * fields, so these base fields come first in their stream.
 */
package com.ca.apm.acc.common;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * The common superclass for all ACC messages.
 */
public abstract class ACCMessage implements Externalizable {

    protected String pluginType;
    protected String correlationID;

    protected float messagingVersion;
    protected float pluginProtocolVersion;


    /**
     * The order here is the wire format. readExternal must read the same four fields in the same
     * order, so a field added here must be added at the matching position in both methods.
     */
    public void writeExternal(ObjectOutput out) throws IOException {
        out.writeObject(pluginType);
        out.writeObject(correlationID);
        out.writeFloat(messagingVersion);
        out.writeFloat(pluginProtocolVersion);
    }

    /**
     * The casts assume the peer wrote Strings for the first two objects; anything else fails with
     * ClassCastException.
     */
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        pluginType = (String) in.readObject();
        correlationID = (String) in.readObject();
        messagingVersion = in.readFloat();
        pluginProtocolVersion = in.readFloat();
    }

    //
    //  getters / setters
    //

    public String getPluginType() { return pluginType; }

    public void setPluginType(String pluginType) {
        this.pluginType = pluginType;
    }

    public String getCorrelationID() {
        return correlationID;
    }

    public void setCorrelationID(String correlationID) {
        this.correlationID = correlationID;
    }

    public float getMessagingVersion() {
        return messagingVersion;
    }

    public void setMessagingVersion(float iMessagingVersion) {
        this.messagingVersion = iMessagingVersion;
    }

    public float getPluginProtocolVersion() { return pluginProtocolVersion; }

    public void setPluginProtocolVersion(float pluginProtocol) { this.pluginProtocolVersion = pluginProtocol; }

}
