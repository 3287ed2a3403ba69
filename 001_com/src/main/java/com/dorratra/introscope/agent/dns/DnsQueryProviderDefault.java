package com.dorratra.introscope.agent.dns;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * DnsQueryProviderDefault is an implementation of the IDnsRawService interface; it defines methods for
 * translating Dns host names and Ip addresses
 */
public class DnsQueryProviderDefault implements IDnsRawService {
  /**
   * getDnsHostNameByIPAddr returns the host name of an IP address if exists otherwise returns the
   * IP address in string format
   * 
   * @param ipAddress - IP address in string format
   * @return String DNS host name or IP address in string format
   */
  public String getDnsHostNameByIPAddr(String ipAddress) {

    try {

      // For a literal address this only parses it. The reverse lookup happens in getHostName(),
      // which returns the address text when no name is found.
      InetAddress inetAddr = InetAddress.getByName(ipAddress);

      // Any exception from parsing or lookup falls through to returning the input string
      // unchanged.
      if (inetAddr == null) {
        return ipAddress;
      }
      return convertToLower(inetAddr.getHostName());
    } catch (Exception ex) {

    }
    // if DNS name not found return the input ip address
    return ipAddress;

  }

  /**
   * getDnsHostNameByIPAddr returns the lower-cased host name of an IP address, or null if the
   * address is null or the lookup fails
   * 
   * @param inetAddress with IP addresses get set
   * @return String DNS host name or null
   */
  public String getDnsHostNameByIPAddr(InetAddress inetAddress) {

    try {
      if (inetAddress == null) {
        return null;
      }
      return convertToLower(inetAddress.getHostName());
    } catch (Exception e) {
      return null;
    }

  }

  /**
   * getIPAddressByDnsHostName returns the IP address in byte format or null otherwise
   * 
   * @param dnsHostName host name
   * @return InetAddress Ip address if successful or null otherwise
   */
  public InetAddress getIPAddressByDnsHostName(String dnsHostName) {

    // Only UnknownHostException is caught; other runtime exceptions reach the caller.
    try {
      return InetAddress.getByName(dnsHostName);
    } catch (UnknownHostException ex) {
      return null;
    }

  }

  public String trimDomain(String fqdn) {
    return TrimDomain(fqdn);
  }

  /**
   * TrimDomain returns the host name without the domain part; dotted IPv4 addresses are returned
   * unchanged
   * 
   * @param inDnsName dns name
   * @return String hostname without the domain name
   */
  public static String TrimDomain(String inDnsName) {

    if (inDnsName == null) {
      return null;
    }
    int indexDomain = inDnsName.indexOf('.');
    // A name with no dot, or one that starts with a dot, is returned whole. For example,
    // "host.example.com" becomes "host", and ".local" stays ".local".
    if (indexDomain > 0) {
      String firstComponent = inDnsName.substring(0, indexDomain);
      if (inDnsName.matches("^(?:(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.){3}(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)$")) {
        return (inDnsName);
      } else {
        return (firstComponent);
      }
    }

    return inDnsName;
  }

  
  /**
 * @param hostName host name, may be null
 * @return the host name in lower case, or null
 */
private String convertToLower(String hostName) {
	// A null input stays null instead of throwing.
	String lHostName = hostName;
	if(lHostName != null) {
		lHostName = lHostName.toLowerCase();
	}
	return lHostName;
	
}
}
