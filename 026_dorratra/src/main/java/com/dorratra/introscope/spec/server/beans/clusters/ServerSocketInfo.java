/*
 * Holds a server socket type and port for transmission. writeExternal writes the type with
 * writeUTF and then the port with writeInt, and the ObjectInput constructor reads them back in
 * that order. Both fields are final, so an instance never changes after construction.
 */
package com.dorratra.introscope.spec.server.beans.clusters;

import com.dorratra.util.io.IConstructorExternalizable;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Class used to transmit the server socket type and the port.
 */
public class ServerSocketInfo implements IConstructorExternalizable {
    private final String fServerSocketType;
    private final int fPort;

    /**
     * This constructor must read in the same order writeExternal writes; swapping the reads would
     * misparse the stream.
     */
    public ServerSocketInfo(ObjectInput aIn) throws IOException {
        fServerSocketType = aIn.readUTF();
        fPort = aIn.readInt();
    }

    public ServerSocketInfo(String aServerSocketType, int aPort) {
        fServerSocketType = aServerSocketType;
        fPort = aPort;
    }
    
    public String getServerSocketType() {
        return fServerSocketType;
    }
    
    public int getPort() {
        return fPort;
    }
    
    @Override
    public String toString() {
        return "Server socket type=" + getServerSocketType() + ", port=" + getPort(); 
    }

    public void writeExternal(ObjectOutput aOut) throws IOException {
        aOut.writeUTF(fServerSocketType);
        aOut.writeInt(fPort);
    }
}
