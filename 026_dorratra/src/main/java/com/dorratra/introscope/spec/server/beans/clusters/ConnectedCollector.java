package com.dorratra.introscope.spec.server.beans.clusters;

import com.dorratra.introscope.spec.server.beans.session.SessionToken;
import com.dorratra.isengard.api.IsengardClient;
import com.dorratra.isengard.postoffice.PostOffice;
import com.dorratra.util.io.IConstructorExternalizable;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

/**
 * This class represents a collector of the cluster together with its
 * connection state.
 * 
 * @see IClusterService
 * 
 */
public class ConnectedCollector implements IConstructorExternalizable
{

  /**
   * An empty array of ConnectedCollectors.
   */
  public final static ConnectedCollector[] kEmptyConnectedCollectorArray   = new ConnectedCollector[0];

  /** Constant to be used as state value. */
  public static final int                  kConnected                      = 0x0001;

  /** Constant to be used as state value. */
  public static final int                  kDisconnected                   = 0x0003;

  /** Constant to be used as state value. */
  public static final int                  kRemoved                        = 0x0000;

  /** constant to be used as state mask. */
  public static final int                  kIsLatched                      = 0x0004;

  /**
   * Selects the low two bits that hold the connect state: removed 0, connected 1, disconnected 3.
   * The latch bit 4 lies outside the mask, so it never changes the connect state. Example:
   * kConnected | kIsLatched = 5, and 5 & 3 = 1, which still reads as connected.
   */
  public static final int kConnectStateFlagMask = 3;

  /**
   * The loopback names are always counted as local, even if enumerating the network interfaces
   * fails.
   */
  private static final List<String> kLocalAddresses = 
      Collections.unmodifiableList(Arrays.asList("localhost",
                                                 "127.0.0.1",       // the IPv4 loopback interface 
                                                 "::1",             // the IPv6 loopback interface (abbreviated)
                                                 "0:0:0:0:0:0:0:1"  // the IPv6 loopback interface (not abbreviated)
                                                 ));
  private static final List<String> sLocalAddresses;
  private static String[] kExternalAddresses;
  
  /**
   * Runs once when the class loads, so interfaces or addresses added later are not seen. On
   * SocketException only the fixed loopback names remain, and the external list is empty.
   */
  static
  {
    List<String> localAddresses = new ArrayList<String>(kLocalAddresses);
    List<String> externalAddresses = new ArrayList<String>();
    
    try
    {
      Enumeration<NetworkInterface> nets = NetworkInterface.getNetworkInterfaces();
      
      for (NetworkInterface netint : Collections.list(nets))
      {
        Enumeration<InetAddress> inetAddresses = netint.getInetAddresses();
        
        for(InetAddress inetAddress : Collections.list(inetAddresses))
        {
          localAddresses.add(inetAddress.getHostAddress());
          
          // External addresses leave out link-local and loopback addresses.
          if (!inetAddress.isLinkLocalAddress() && !inetAddress.isLoopbackAddress())
          {
            externalAddresses.add(inetAddress.getHostAddress());
          }
        }
      }
    }
    catch (SocketException e){}
    
    sLocalAddresses = Collections.unmodifiableList(localAddresses);
    kExternalAddresses = externalAddresses.toArray(new String[0]);
  }
  
  private final String                     fHostname;
  private final int                        fPort;
  private int                              fState;
  private final ServerSocketInfo[]         fServerSocketInfos;

  private final int                        fWeight;

  private String[]                         fMultipleHostAddresses;
  private final String[]                   fMultipleHostNames;
  private final InetAddress[]              fMultipleInetAddress;
  private final transient IsengardClient   fIsengardClient;
  private final int                        fId;
  private final transient SessionToken     fAdminSessionToken;
  private final transient boolean          fIsLocalHost;
  /**
   * 0 means "not yet computed". A hash that really is 0 is recomputed on every call. The cache
   * holds because every field hashCode reads is final.
   */
  private int                              fHash                           = 0;

  /**
   * Constructor
   * 
   * @param in the ObjectInput to read data from.
   * @throws IOException on error
   * @throws ClassNotFoundException - thrown if an object being read was not an instance of any known class.
   */

  public ConnectedCollector(final ObjectInput in) throws IOException, ClassNotFoundException
  {
    // Field order must match writeExternal. The client and admin token are not sent, so they are
    // null here. Addresses are resolved again from the sent strings, not from the hostname.
    final String hostname = in.readUTF();
    fHostname = hostname;
    fPort = in.readInt();
    fId = in.readInt();
    // The state is stored unmasked, so the latch bit survives a round trip through a stream.
    // Objects built by the factories always start unlatched.
    fState = in.readInt();
    fServerSocketInfos = (ServerSocketInfo[]) in.readObject();
    fWeight = in.readInt();
    fMultipleHostAddresses = (String[]) in.readObject();
    fMultipleInetAddress = getMultipleInetAddresses(fMultipleHostAddresses);
    fMultipleHostNames = getMultipleHostNames(fMultipleInetAddress);
    fAdminSessionToken = null;
    fIsengardClient = null;
    // Computed against this JVM's interfaces, so a collector that was local to the sender may not
    // be local here.
    fIsLocalHost = setIsLocalHost();
  }

  /**
   * Create a ConnectedCollector that is known to be disconnected.
   * @param hostname the hostname to use.
   * @param port the port to use.
   * @param client ignored.
   * @param id ignored.
   * @param adminToken ignored.
   * @return the new (disconnected) ConnectedCollector object.
   */
  public static ConnectedCollector createDisconnected(final String hostname, final int port, final IsengardClient client, final int id,
                                                      final SessionToken adminToken)
  {
    // The client, id and token arguments are dropped. The result has id -1, weight -1 and no
    // socket infos. getDefaultPO and stop must not be called on it, because the client is null.
    ServerSocketInfo[] serverSocketInfos = null;
    int weight = -1;
    return new ConnectedCollector(hostname, port, null, weight, serverSocketInfos, -1, null, kDisconnected, null);
  }

  /**
   * Create a ConnectedCollector that is known to be disconnected.
   * @param hostname the hostname to use.
   * @param port the port to use.
   * @param client ignored.
   * @param id ignored.
   * @param adminToken ignored.
   * @param multipleInet the addresses of the collector, or null to resolve the hostname.
   * @return the new (disconnected) ConnectedCollector object.
   */
  public static ConnectedCollector createDisconnected(final String hostname, final int port, final IsengardClient client, final int id,
      final SessionToken adminToken, final InetAddress[] multipleInet)
  {
    ServerSocketInfo[] serverSocketInfos = null;
    int weight = -1;
    return new ConnectedCollector(hostname, port, null, weight, serverSocketInfos, -1, null, kDisconnected, multipleInet);
  }

  /**
   * Create a ConnectedCollector that is connected.
   * @param hostname the hostname to use.
   * @param port the port to use.
   * @param serverSocketInfos the array of ServerSocketInfo objects to use.
   * @param weight the weight to use.
   * @param client the IsengardClient to use.
   * @param id the ID to use.
   * @param adminToken the SessionToken to use.
   * @return the new (connected) ConnectedCollector object.
   */
  public static ConnectedCollector createConnected(final String hostname, final int port, final ServerSocketInfo[] serverSocketInfos,
      final int weight, final IsengardClient client, final int id, final SessionToken adminToken)
  {
    return new ConnectedCollector(hostname, port, client, weight, serverSocketInfos, id, adminToken, kConnected, null);
  }

  /**
   * Create a ConnectedCollector that is connected.
   * @param hostname the hostname to use.
   * @param port the port to use.
   * @param serverSocketInfos the array of ServerSocketInfo objects to use.
   * @param weight the weight to use.
   * @param client the IsengardClient to use.
   * @param id the ID to use.
   * @param adminToken the SessionToken to use.
   * @param multipleInet the addresses of the collector, or null to resolve the hostname.
   * @return the new (connected) ConnectedCollector object.
   */
  public static ConnectedCollector createConnected(final String hostname, final int port, final ServerSocketInfo[] serverSocketInfos, 
      final int weight, final IsengardClient client, final int id, final SessionToken adminToken, final InetAddress[] multipleInet)
  {
    return new ConnectedCollector(hostname, port, client, weight, serverSocketInfos, id, adminToken, kConnected, multipleInet);
  }

  /**
   * Create a ConnectedCollector that is known to be removed.
   * @param hostname the hostname to use.
   * @param port the port to use.
   * @param client the IsengardClient to use.
   * @param id the ID to use.
   * @param adminToken the SessionToken to use.
   * @return the new (removed) ConnectedCollector object.
   */
  public static ConnectedCollector createRemoved(final String hostname, final int port, final IsengardClient client, final int id,
                                                 final SessionToken adminToken)
  {
    ServerSocketInfo[] serverSocketInfos = null;
    int weight = -1;
    return new ConnectedCollector(hostname, port, client, weight, serverSocketInfos, id, adminToken, kRemoved, null);
  }

  /**
   * Create a ConnectedCollector that is known to be removed.
   * @param hostname the hostname to use.
   * @param port the port to use.
   * @param client the IsengardClient to use.
   * @param id the ID to use.
   * @param adminToken the SessionToken to use.
   * @param multipleInet the addresses of the collector, or null to resolve the hostname.
   * @return the new (removed) ConnectedCollector object.
   */
  public static ConnectedCollector createRemoved(final String hostname, final int port, final IsengardClient client, final int id,
      final SessionToken adminToken, final InetAddress[] multipleInet)
  {
    ServerSocketInfo[] serverSocketInfos = null;
    int weight = -1;
    return new ConnectedCollector(hostname, port, client, weight, serverSocketInfos, id, adminToken, kRemoved, multipleInet);
  }

  /**
   * Create a ConnectedCollector from the given hostname/port with the provided
   * id and weight.
   * @param hostname the hostname to use.
   * @param port the port to use.
   * @param id the ID to use.
   * @param weight the weight to use.
   * @return the new ConnectedCollector object.
   */
  public static ConnectedCollector create(final String hostname, final int port, final int id, final int weight)
  {
    ServerSocketInfo[] serverSocketInfos = null;
    // Starts in the removed state with no client.
    return new ConnectedCollector(hostname, port, null, weight, serverSocketInfos, id, null, kRemoved, null);
  }

  private ConnectedCollector(final String hostname, final int port, final IsengardClient client, final int weight,
                             final ServerSocketInfo[] serverSocketInfos, final int id, final SessionToken adminToken, final int state, 
                             final InetAddress[] multipleInet)
  {
    fHostname = hostname;
    fPort = port;
    fIsengardClient = client;
    fId = id;
    fAdminSessionToken = adminToken;
    // Masking drops the latch bit, so no factory can create a latched collector.
    fState = state & kConnectStateFlagMask;
    fServerSocketInfos = serverSocketInfos;
    fWeight = weight;
    // Without multipleInet the hostname is looked up here, which may block on name resolution. An
    // unresolvable host gives a one-element array holding null. A given multipleInet must be
    // non-empty, because element 0 is read.
    fMultipleInetAddress = multipleInet != null ? multipleInet : new InetAddress[] {getInetAddress(hostname)};
    fMultipleHostNames = getMultipleHostNames(fMultipleInetAddress);
    // When nothing resolved, the addresses and host names are left null. equals and hashCode then
    // fall back to the hostname.
    fMultipleHostAddresses = fMultipleInetAddress[0] == null ? null : getMultipleHostAddresses(fMultipleInetAddress);
    // Must come after fMultipleHostAddresses is set, because setIsLocalHost reads it.
    fIsLocalHost = setIsLocalHost();
  }

  private String[] getMultipleHostAddresses(final InetAddress[] multipleInetAddress)
  {
    if (multipleInetAddress != null && multipleInetAddress[0] != null)
    {
      final List<String> allIPAddress = new ArrayList<String>();
      for (final InetAddress eachAddress : multipleInetAddress)
        allIPAddress.add(eachAddress.getHostAddress());
      return allIPAddress.toArray(new String[0]);
    }
    return null;
  }

  /**
   * Reads fHostname, so both constructors assign fHostname before calling this. getHostName and
   * getCanonicalHostName may do reverse lookups.
   */
  private String[] getMultipleHostNames(final InetAddress[] multipleInetAddress)
  {
    /*
     * A host may be known by its short name, its fully qualified name or its
     * address; getHostName and getCanonicalHostName can return different ones
     * of these, so all of them are mapped.
     */
    if (multipleInetAddress != null && multipleInetAddress[0] != null)
    {
      final List<String> allHostNames = new ArrayList<String>();
      for (final InetAddress eachAddress : multipleInetAddress)
      {
        validateHostName(eachAddress.getHostName().toLowerCase(), allHostNames);
        validateHostName(eachAddress.getCanonicalHostName().toLowerCase(), allHostNames);
      }
      validateHostName(fHostname.toLowerCase(), allHostNames);
      return allHostNames.toArray(new String[0]);
    }
    return null;
  }

  /**
   * Adds a lowercase name and its first label, skipping duplicates. Example: "a.b.c" adds "a.b.c"
   * and "a". "localhost" and address literals are never added. A name starting with a dot adds no
   * short form.
   */
  private static void validateHostName(final String hostName, final List<String> allHostNames)
  {
    if (hostName.equals("localhost")) return;

    if (!isIPAddress(hostName))
    {
      if (!allHostNames.contains(hostName))
        allHostNames.add(hostName);

      final int dotIndex = hostName.indexOf('.');
      if (dotIndex > 0)
      {
        final String hostNameWithoutDomainName = hostName.substring(0, dotIndex);
        if (!allHostNames.contains(hostNameWithoutDomainName))
          allHostNames.add(hostNameWithoutDomainName);
      }
    }
  }

  public static boolean isIPAddress(String hostname)
  {
    String[] each = hostname.split("\\.");
    if (each.length > 1) // IPv4
    {
      for (String number : each)
      {
        try
        {
          if (Integer.parseInt(number) > 255) return false;
        }
        catch (NumberFormatException e)
        {
          return false;
        }        
      }
      return true;
    }

    each = hostname.split(":");
    if (each.length > 1) // IPv6
    {
      return true; // any colon-separated name counts, without further validation
    }
    
    return false;
  }

  /**
   * Entries that do not resolve are dropped. If none resolve, the result is null, not an empty
   * array.
   */
  private InetAddress[] getMultipleInetAddresses(final String[] multipleHostAddresses)
  {
    if (multipleHostAddresses == null) return null;

    final List<InetAddress> allInetAddress = new ArrayList<InetAddress>();
    for (final String ipAddress : multipleHostAddresses)
    {
      final InetAddress inet = getInetAddress(ipAddress);
      if (inet != null)
      {
        allInetAddress.add(inet);
      }
    }
    if (allInetAddress.isEmpty()) return null;
    return allInetAddress.toArray(new InetAddress[0]);
  }

  /**
   * Returns null when the name cannot be resolved. Callers must handle that null.
   */
  private InetAddress getInetAddress(final String hostname)
  {
    try
    {
      return InetAddress.getByName(hostname);
    }
    catch (final UnknownHostException e)
    {
      // the host could not be resolved
      return null;
    }
  }

  /**
   * True if any of the collector's addresses is a loopback name or an address of this JVM. Null
   * addresses count as not local. The result is fixed at construction, so setMultipleHostAddresses
   * does not change it.
   */
  private boolean setIsLocalHost()
  {
    if (fMultipleHostAddresses != null)
    {
      for (String addr : fMultipleHostAddresses)
      {
        if (sLocalAddresses.contains(addr))
          return true;      
      }
      return false;
    }
    return false;
  }

  /**
   * check if it is connected
   * 
   * @return true if it is.
   */
  public boolean isConnected()
  {
    if ((fState & kConnectStateFlagMask) == kConnected) return true;
    return false;
  }

  /**
   * check to see if this collector is removed.
   * 
   * @return true if removed.
   */
  public boolean isRemoved()
  {
    if ((fState & kConnectStateFlagMask) == kRemoved) return true;
    return false;
  }

  /**
   * check to see if the connection is latched.
   * 
   * @return true if it is.
   */
  public boolean isLatched()
  {
    // The latch is independent of the connect state.
    if ((fState & kIsLatched) == kIsLatched) return true;
    return false;
  }

  /**
   * This is used to turn the latch on or off.
   * @param isLatched set to true to latch it.
   */
  public void setIsLatched(final boolean isLatched)
  {
    if (isLatched)
      fState |= kIsLatched;
    else
      fState &= ~kIsLatched;
  }

  /**
   * Returns null if the ConnectedCollector is disconnected.
   * 
   * @return the IsengardClient associated with this object.
   */
  public IsengardClient getIsengardClient()
  {
    return fIsengardClient;
  }

  /**
   * @return the default PostOffice.
   */
  public PostOffice getDefaultPO()
  {
    // Only valid when a client was given. The disconnected factories, create, and the stream
    // constructor leave it null.
    return fIsengardClient.getMainPO();
  }

  /**
   * @return the admin SessionToken. 
   */
  public SessionToken getAdminSessionToken()
  {
    return fAdminSessionToken;
  }

  /**
   * @return the assigned ID for this connected collector.
   */
  public int getId()
  {
    return fId;
  }

  /**
   * @return the hostname of this connected collector.
   */
  public String getHostname()
  {
    return fHostname;
  }

  /**
   * @return the port number of this connected collector.
   */
  public int getPort()
  {
    return fPort;
  }

  /**
   * @return the ServerSocketInfo objects which indicate where various services
   *         can be located on the collector.
   */
  public ServerSocketInfo[] getServerSocketInfos()
  {
    return fServerSocketInfos;
  }

  /**
   * @return an array of all possible HostAddresses
   */
  public String[] getMultipleHostAddresses()
  {
    return fMultipleHostAddresses;
  }

  /**
   * @return an array of all possible HostNames
   */
  public String[] getMultipleHostNames()
  {
    return fMultipleHostNames;
  }

  /**
   * @return an array of InetAddresses
   */
  public InetAddress[] getMultipleInetAddress()
  {
    return fMultipleInetAddress;
  }
  
  /**
   * Every caller gets the same array, so a write to it is seen everywhere.
   */
  public static String[] getExternalHostAddresses()
  {
    return kExternalAddresses;
  }  

  /**
   * Retrieve the ServerSocketInfo for a given socket type.
   * @param socketType the socket type to use.
   * @return the ServerSocketInfo, or null if there was no such socket type.
   */
  private ServerSocketInfo getServerSocketInfo(final String socketType)
  {
    // Returns the first entry whose type matches, or null when the type or the socket infos are
    // null.
    ServerSocketInfo result = null;
    if (socketType != null)
    {
      ServerSocketInfo[] infos = getServerSocketInfos();
      if (infos != null)
      {
        for (ServerSocketInfo info : infos)
        {
          if (socketType.equals(info.getServerSocketType()))
          {
            result = info;
            break;
          }
        }
      }
    }
    return result;
  }

  /**
   * Check to see if this collector supports the given socket type.
   * 
   * @param socketType the socket type to check.
   * @return true if it is supported.
   */
  public boolean supportsSocketType(final String socketType)
  {
    return getServerSocketInfo(socketType) != null;
  }

  /**
   * Determine which port a given socket type is configured for.
   * @param socketType the socket type we are asking the port for.
   * @return the port number, or -1 if the given socket type is not running.
   */
  public int getPort(final String socketType)
  {
    // Also -1 when the collector has no socket infos, as disconnected and removed ones do.
    int result = -1;
    ServerSocketInfo info = getServerSocketInfo(socketType);
    if (info != null)
    {
      result = info.getPort();
    }
    return result;
  }
  
  public boolean isLocalHost()
  {
    return fIsLocalHost;
  }

  /**
   * @see java.lang.Object#equals(java.lang.Object)
   */
  @Override
  public boolean equals(final Object obj)
  {
    // The ports must match. If both sides have addresses, the arrays are compared element by
    // element in order, so the same addresses in a different order are not equal. Otherwise the
    // hostnames are compared.
    if (obj == null) return false;
    if (obj == this) return true;
    if (!(obj instanceof ConnectedCollector)) return false;

    final ConnectedCollector compareTo = (ConnectedCollector) obj;

    if (fPort != compareTo.fPort) return false;
    if (fMultipleInetAddress != null && compareTo.fMultipleInetAddress != null
        && fMultipleInetAddress[0] != null && compareTo.fMultipleInetAddress[0] != null)
    {
      if (fMultipleInetAddress.length != compareTo.fMultipleInetAddress.length) return false;
      for (int i = 0; i < fMultipleInetAddress.length; i++)
      {
        if (fMultipleInetAddress[i] == null) return false;
        if (!fMultipleInetAddress[i].equals(compareTo.fMultipleInetAddress[i])) return false;
      }
      return true;
    }
    return fHostname.equals(compareTo.fHostname);
  }

  /**
   * @see java.lang.Object#toString()
   */
  @Override
  public String toString()
  {
    String hostName = fHostname;
    // Colons become dots, so an IPv6 literal such as "::1" on port 5001 prints as "..1@5001".
    hostName = hostName.replaceAll(":", ".");
    return hostName + "@" + fPort;
  }

  /**
   * @see java.lang.Object#hashCode()
   */
  @Override
  public int hashCode()
  {
    // Every local collector hashes as "localhost" combined with its port. XOR makes the address
    // hash independent of address order.
    if (fHash == 0)
    {
      if (isLocalHost())
      {
        fHash = "localhost".hashCode() ^ fPort;
      }
      else
        if (fMultipleInetAddress != null && fMultipleInetAddress[0] != null)
        {
          fHash = fMultipleInetAddress[0].hashCode();
          for (int i = 1; i < fMultipleInetAddress.length; i++)
          {
            fHash ^= fMultipleInetAddress[i].hashCode();
          }
          fHash ^= fPort;
        }
        else
          fHash = fHostname.hashCode() ^ fPort;
    }
    return fHash;
  }

  /**
   * @see IConstructorExternalizable#writeExternal(ObjectOutput)
   */
  public void writeExternal(final ObjectOutput out) throws IOException
  {
    // Order must match the stream constructor. The client and admin token are never written. The
    // addresses written are whatever setMultipleHostAddresses last set.
    out.writeUTF(fHostname);
    out.writeInt(fPort);
    out.writeInt(fId);
    out.writeInt(fState);
    out.writeObject(fServerSocketInfos);
    out.writeInt(fWeight);
    out.writeObject(fMultipleHostAddresses);
  }

  /**
   * @return the weight
   */
  public int getWeight()
  {
    return fWeight;
  }

  /**
   * Close this object.
   */
  public void stop()
  {
    fIsengardClient.close();
  }

  /**
   * Changes only what writeExternal sends. The InetAddresses, host names, local flag and cached
   * hash stay as they were built.
   */
  public void setMultipleHostAddresses(String[] externalHostAddresses)
  {
    fMultipleHostAddresses = externalHostAddresses;    
  }
}
