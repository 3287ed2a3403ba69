package com.dorratra.introscope.spec.server.beans.clusters;

import com.dorratra.util.io.IConstructorExternalizable;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * This represents a collector's status. It is either connected or disconnected.
 * It also has a hostname and port associated with it.
 * 
 */
public class CollectorStatus implements IConstructorExternalizable
{
  private final String fHostname;
  private final int fPort;
  private final boolean fConnected;
  private final boolean fSlow;

  /**
   * Constructor
   * 
   * @param in the ObjectInput to read data from.
   * @throws IOException on error.
   */
  public CollectorStatus(final ObjectInput in) throws IOException
  {
    // Must read the fields in the same order writeExternal writes them: hostname, port, connected,
    // slow. Changing one side alone breaks every stream.
    fHostname = in.readUTF();
    fPort = in.readInt();
    fConnected = in.readBoolean();
    fSlow = in.readBoolean();
  }

  /**
   * Constructor
   * 
   * @param hostname the hostname of the collector.
   * @param port the port of the collector.
   * @param isConnected set to true if it is connected.
   * @param isSlow set to true if it is slow.
   */
  public CollectorStatus(final String hostname, final int port, final boolean isConnected, final boolean isSlow)
  {
    fHostname = hostname;
    fPort = port;
    fConnected = isConnected;
    fSlow = isSlow;
  }

  /**
   * Called when this object is to be saved to a stream.
   * 
   * @param out the ObjectOutput to write data to.
   * @throws IOException on error.
   * @see com.dorratra.util.io.IConstructorExternalizable#writeExternal(ObjectOutput)
   */
  @Override
  public void writeExternal(final ObjectOutput out) throws IOException
  {
    // writeUTF cannot write a null hostname, and its encoded form must fit in 65535 bytes.
    out.writeUTF(fHostname);
    out.writeInt(fPort);
    out.writeBoolean(fConnected);
    out.writeBoolean(fSlow);
  }

  /**
   * Check if the collector is connected or not.
   * 
   * @return true if it is, false if not.
   */
  public boolean isConnected()
  {
    return fConnected;
  }

  /**
   * Get the hostname of the collector.
   * 
   * @return the hostname of the collector.
   */
  public String getHostname()
  {
    return fHostname;
  }

  /**
   * Get the port of the collector.
   * 
   * @return the collector port.
   */
  public int getPort()
  {
    return fPort;
  }

  /**
   * Get the slow status for this collector status.
   * 
   * @return if the collector is slow it will return true.
   */
  public boolean isSlow(){
    return fSlow;
  }
}
