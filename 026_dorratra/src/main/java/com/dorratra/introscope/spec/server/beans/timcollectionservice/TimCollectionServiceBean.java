/*
 * Holds the identity and address details of one collection service: guid, IP address, short and
 * fully qualified host names, description, EM type, EM state and port. It serializes itself by
 * hand through Externalizable. writeExternal and readExternal must agree on one layout, which is
 * seven strings written as objects and then the port as two bytes. toString shows only the
 * addressing fields, for logging.
 */
package com.dorratra.introscope.spec.server.beans.timcollectionservice;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class TimCollectionServiceBean implements Externalizable {

    private String guid;
    private String ipAddress;
    private String hostname;
    private String fullyQualifiedHostname;
    private String description;
    private String emType;
    private String emState;
    private int port;

    /**
     * Stores each argument as given, with no checks, so any of the strings may be null.
     */
    public TimCollectionServiceBean(String guid, String ipAddress, String hostname, String fullyQualifiedHostname, String description, String emType, String emState,int port) {
        this.guid = guid;
        this.ipAddress = ipAddress;
        this.hostname = hostname;
        this.fullyQualifiedHostname = fullyQualifiedHostname;
        this.description = description;
        this.emType = emType;
        this.emState = emState;
        this.port=port;
    }
    
    
    /**
     * Externalizable deserialization builds the instance with this public no-argument constructor
     * before calling readExternal, so it must stay.
     */
    public TimCollectionServiceBean() {
    	
    }


    /**
     * Reads fields in exactly the order writeExternal wrote them, so reordering one method without
     * the other shifts every value into the wrong field. A null string written out comes back as
     * null.
     */
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        guid = (String) in.readObject();
        ipAddress = (String) in.readObject();
        hostname = (String) in.readObject();
        fullyQualifiedHostname = (String) in.readObject();
        description = (String) in.readObject();
        emType = (String) in.readObject();
        emState = (String) in.readObject();
        // the port is written as two bytes; read it back unsigned so ports above 32767 survive
        port = in.readUnsignedShort();
    }

    public void writeExternal(ObjectOutput out) throws IOException {
        out.writeObject(guid);
        out.writeObject(ipAddress);
        out.writeObject(hostname);
        out.writeObject(fullyQualifiedHostname);
        out.writeObject(description);
        out.writeObject(emType);
        out.writeObject(emState);
        // Only the low 16 bits are written, so only ports from 0 to 65535 round-trip unchanged.
        // For example, 8080 reads back as 8080, 70000 reads back as 4464, and -1 reads back as
        // 65535.
        out.writeShort(port);
    }

    /**
     * Shows only host name, fully qualified host name and IP address, and a null field prints as
     * the text "null".
     */
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("Hostname: ").append(getHostname());
        sb.append(", ");

        sb.append("Fully Qualified Hostname: ").append(getFullyQualifiedHostname());
        sb.append(", ");

        sb.append("IP Address: ").append(getIpAddress());
        return sb.toString();
    }

    public String getGuid() {
        return guid;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public String getHostname() {
        return hostname;
    }

    public void setHostname(String hostname) {
        this.hostname = hostname;
    }

    public String getFullyQualifiedHostname() {
        return fullyQualifiedHostname;
    }

    public void setFullyQualifiedHostname(String fullyQualifiedHostname) {
        this.fullyQualifiedHostname = fullyQualifiedHostname;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getEmType() {
        return emType;
    }

    public void setEmType(String emType) {
        this.emType = emType;
    }

    public String getEmState() {
        return emState;
    }

    public void setEmState(String emState) {
        this.emState = emState;
    }


	public int getPort() {
		return port;
	}


	public void setPort(int port) {
		this.port = port;
	}

}
