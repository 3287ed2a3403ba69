package com.dorratra.introscope.agent.dns;

import java.net.InetAddress;

/**
 * Does the DNS lookups themselves, on the caller's thread; an IDnsService decides how they are
 * run.
 */
public interface IDnsRawService {

  public String getDnsHostNameByIPAddr(String ipAddress);

  public String getDnsHostNameByIPAddr(InetAddress ipAddress);

  public InetAddress getIPAddressByDnsHostName(String dnsHostName);

  public String trimDomain(String fqdn);
}
