package com.dorratra.introscope.agent.dns;

import java.net.InetAddress;
import java.util.concurrent.TimeoutException;

/**
 * The agent's DNS service: resolves host names and IP addresses for the tracers, either on the
 * caller's thread or with a time limit.
 */
public interface IDnsService {

  /**
   * @return true between start and stop.
   */
  public boolean isActive();

  public void start();

  public void stop();

  /**
   * @return the DNS host name of the address, or the address itself when it cannot be resolved.
   * @throws TimeoutException when the service gives up waiting for the lookup.
   */
  public String getDnsHostNameByIPAddr(String ipAddress) throws TimeoutException;

  /**
   * @return the DNS host name of the address, or null when it cannot be resolved.
   * @throws TimeoutException when the service gives up waiting for the lookup.
   */
  public String getDnsHostNameByIPAddr(InetAddress ipAddress) throws TimeoutException;

  /**
   * @return the address of the host, or null when it cannot be resolved.
   */
  public InetAddress getIPAddressByDnsHostName(String dnsHostName);

  /**
   * @return the host name without its domain, e.g. "db1" for "db1.example.com".
   */
  public String trimDomain(String fqdn);
}
