package com.dorratra.introscope.agent.dns;

import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;

import java.net.InetAddress;

/**
 * 
 * This class represents an implementation of IDnsService interface that querries the DNS service
 * directly. The DNS name will not be trimmed
 */
public class DnsServiceDirect implements IDnsService {

  public static final Module kDnaServiceDirect_LogName = new Module("DnsServiceDirect");

  /**
   * Construction fails fast on a null feedback channel. The field is assigned before the check,
   * but the exception aborts construction anyway.
   */
  private final IModuleFeedbackChannel        fFeedback;
  // fDnsQueryProvider gets the DNS name string from IDnsRawService
  private final IDnsRawService                fDnsQueryProvider;
  // fActive to determine if the DNS service is active or not
  private volatile boolean                    fActive;

  public DnsServiceDirect(IModuleFeedbackChannel feedback) {

    fFeedback = feedback;
    if (fFeedback == null)
      throw new NullPointerException("fFeedback is null");
    fDnsQueryProvider = new DnsQueryProviderDefault();
    // The lookup methods below never read fActive, so queries reach the provider whether or not
    // start() was called.
    fActive = false;

  }

  // check if the DNS service is active
  public boolean isActive() {
    return fActive;
  }

  /**
   * start changes the fActive variable to true
   * 
   * @see com.dorratra.introscope.agent.dns.IDnsService#start()
   */
  public void start() {
    fActive = true;
  }

  /**
   * stop changes the fActive variable to false
   * 
   * @see com.dorratra.introscope.agent.dns.IDnsService#stop()
   */
  public void stop() {
    fActive = false;

  }

  /**
   * getDnsHostNameByIPAddr queries the DNS name from fDnsQueryProvider
   * 
   * @param ipAddress
   * @return String DNS host name or IP address in string format
   * @see com.dorratra.introscope.agent.dns.IDnsService#getDnsHostNameByIPAddr(java.lang.String)
   */
  public String getDnsHostNameByIPAddr(String ipAddress) {
    // This runs on the caller's thread with no time limit. It returns a lower-cased host name, or
    // the input when the lookup fails.
    return fDnsQueryProvider.getDnsHostNameByIPAddr(ipAddress);

  }

  public String getDnsHostNameByIPAddr(InetAddress ipAddress) {
    // This returns null, not the address text, when the address is null or the lookup fails.
    return fDnsQueryProvider.getDnsHostNameByIPAddr(ipAddress);

  }

  /**
   * getIPAddressByDnsHostName to get the IP address from host name fDnsQueryProvider
   * 
   * @param dnsHostName
   * @return InetAddress Ip address if successful or null otherwise
   * @see com.dorratra.introscope.agent.dns.IDnsService#getIPAddressByDnsHostName(java.lang.String)
   */
  public InetAddress getIPAddressByDnsHostName(String dnsHostName) {
    return fDnsQueryProvider.getIPAddressByDnsHostName(dnsHostName);

  }

	/* (non-Javadoc)
	 * @see com.dorratra.introscope.agent.dns.IDnsService#trimDomain(java.lang.String)
	 */
	public String trimDomain(String fqdn) {
		return fDnsQueryProvider.trimDomain(fqdn);
	}

}
