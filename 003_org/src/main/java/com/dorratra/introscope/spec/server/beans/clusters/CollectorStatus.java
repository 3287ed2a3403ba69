/*
 * Holds an immutable snapshot of one collector: its host name, its port, whether it is connected
 * and whether it is slow. It is externalized field by field, and the ObjectInput constructor reads
 * the fields back in the order that writeExternal writes them.
 */
package com.dorratra.introscope.spec.server.beans.clusters;

import com.dorratra.util.io.IConstructorExternalizable;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class CollectorStatus
  implements IConstructorExternalizable
{
  private final String fHostname;
  private final int fPort;
  private final boolean fConnected;
  private final boolean fSlow;
  
  public CollectorStatus(ObjectInput in)
    throws IOException
  {
    // These reads must follow the order of writeExternal: the host name as UTF, the port as int,
    // then the connected flag before the slow flag.
    this.fHostname = in.readUTF();
    this.fPort = in.readInt();
    this.fConnected = in.readBoolean();
    this.fSlow = in.readBoolean();
  }
  
  public CollectorStatus(String hostname, int port, boolean isConnected, boolean isSlow)
  {
    this.fHostname = hostname;
    this.fPort = port;
    this.fConnected = isConnected;
    this.fSlow = isSlow;
  }
  
  public void writeExternal(ObjectOutput out)
    throws IOException
  {
    out.writeUTF(this.fHostname);
    out.writeInt(this.fPort);
    out.writeBoolean(this.fConnected);
    out.writeBoolean(this.fSlow);
  }
  
  public boolean isConnected()
  {
    return this.fConnected;
  }
  
  public String getHostname()
  {
    return this.fHostname;
  }
  
  public int getPort()
  {
    return this.fPort;
  }
  
  public boolean isSlow()
  {
    return this.fSlow;
  }
}
