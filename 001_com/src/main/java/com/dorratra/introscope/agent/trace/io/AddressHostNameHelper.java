/*
 * Turns a socket address or IP address into a host name usable inside a metric name. Both methods
 * resolve through the agent's DNS service when an agent and a service exist, and otherwise through
 * the JDK reverse lookup. They fall back to the numeric IP on a DNS timeout or an empty result,
 * and swap a wildcard address for the local host's name. Finally they replace each character
 * listed in KMetricNameConstants.kIllegalResourceChars with an underscore. Other failures go to
 * AgentShim.handleDebug and end in "Unknown Host" if no name was found by then.
 */
package com.dorratra.introscope.agent.trace.io;

import com.dorratra.introscope.agent.AgentNotAvailableException;
import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.KMetricNameConstants;
import com.dorratra.introscope.agent.dns.IDnsService;
import com.dorratra.util.StringUtils;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.TimeoutException;

public class AddressHostNameHelper {
    public static final String getHostName(InetSocketAddress addr)
    {
        String host = null;
        try
        {
        	// A null address returns the placeholder text directly, skipping the illegal-character
        	// pass at the end.
        	if (addr == null)
        		return("Unknown Host");
            IAgent agent = null;
            IDnsService dnsService = null;
            try
            {
            	// With no agent, or when AgentShim reports it unavailable, the JDK's
            	// InetSocketAddress.getHostName does the lookup instead.
            	agent = AgentShim.getAgent();   // do this first, we need the agent for the DNS service.
            	if (agent != null)
            	{
            		dnsService = agent.IAgent_getDnsService();
            		if (dnsService != null)
            		{
            			host =  dnsService.getDnsHostNameByIPAddr(addr.getAddress());
            		}
            		else
            		{
            			host = addr.getHostName();
            		}
            		
            	}
            	else
            	{
            		host = addr.getHostName();
            	}
            }
            catch (AgentNotAvailableException ex)
            {
            	host = addr.getHostName();
            }
            catch (TimeoutException exTimeout)
            {
            	// A DNS-service timeout falls back to the numeric address rather than attempting
            	// another lookup.
            	host = addr.getAddress().getHostAddress();
            }
                
            if (host != null &&
                    host.length() > 0) {
                    // A wildcard address names no real host; one example is the address built by
                    // new InetSocketAddress(port) in SocketAcceptMappingTracer. The local
                    // machine's name is used instead, looked up through the same DNS service when
                    // one was found.
                    if (host.equals("0.0.0.0") || host.equals("0.0.0.0.0.0")) { //$NON-NLS-1$ //$NON-NLS-2$
                        InetAddress localhost = InetAddress.getLocalHost();
                        if (localhost != null) {
                            if (dnsService != null)
                            {
            	           		host =  dnsService.getDnsHostNameByIPAddr(localhost);
                            }
                            else
                            {
                                host = localhost.getHostName();
                            }
                        }
                    }
            }

            // Final resort - use IP address
            if (host == null || host.length() == 0) {
                String ipAddress = addr.getAddress().getHostAddress();
                if (ipAddress != null) {
                    host = ipAddress;
                }
            }
        }
        catch (ThreadDeath td) {
            throw td;
        }
        catch (Throwable t) {
            // Logging failures are ignored. Host keeps whatever value it had reached before the
            // error, and the check below still applies.
            try {
                AgentShim.handleDebug("ManagedSocket com_dorratra_safeGetNameFromInetAddress", t); //$NON-NLS-1$
            } catch (ThreadDeath td) {
                throw td;
            } catch (Throwable t2) {
                // uh-oh... ignore
            }
        }
        // Guarantees a non-empty result whichever path was taken.
        if (host == null || host.length() == 0) {
            host = "Unknown Host";  //$NON-NLS-1$
        }

        // Every character of host that appears in kIllegalResourceChars becomes '_', so the name
        // can sit inside a metric path.
        host = StringUtils.replaceIllegalChars(host, KMetricNameConstants.kIllegalResourceChars, '_'); 

        return host;
    }    

    /**
     * Runs the same resolution chain as getHostName on a bare InetAddress. The timeout and final
     * fallbacks call addr.getHostAddress directly.
     */
    public static final String getHostNameForInetAddress(InetAddress addr)
    {
        String host = null;
        try
        {
        	if (addr == null)
        		return("Unknown Host");
            IAgent agent = null;
            IDnsService dnsService = null;
            try
            {
            	agent = AgentShim.getAgent();   // do this first, we need the agent for the DNS service.
            	if (agent != null)
            	{
            		dnsService = agent.IAgent_getDnsService();
            		if (dnsService != null)
            		{
            			host =  dnsService.getDnsHostNameByIPAddr(addr);
            		}
            		else
            		{
            			host = addr.getHostName();
            		}
            		
            	}
            	else
            	{
            		host = addr.getHostName();
            	}
            }
            catch (AgentNotAvailableException ex)
            {
            	host = addr.getHostName();
            }
            catch (TimeoutException exTimeout)
            {
            	host = addr.getHostAddress();
            }
                
            if (host != null &&
                    host.length() > 0) {
                    if (host.equals("0.0.0.0") || host.equals("0.0.0.0.0.0")) { //$NON-NLS-1$ //$NON-NLS-2$
                        InetAddress localhost = InetAddress.getLocalHost();
                        if (localhost != null) {
                            if (dnsService != null)
                            {
            	           		host =  dnsService.getDnsHostNameByIPAddr(localhost);
                            }
                            else
                            {
                                host = localhost.getHostName();
                            }
                        }
                    }
            }

            // Final resort - use IP address
            if (host == null || host.length() == 0) {
                String ipAddress = addr.getHostAddress();
                if (ipAddress != null) {
                    host = ipAddress;
                }
            }
        }
        catch (ThreadDeath td) {
            throw td;
        }
        catch (Throwable t) {
            try {
                AgentShim.handleDebug("ManagedSocket com_dorratra_safeGetNameFromInetAddress", t); //$NON-NLS-1$
            } catch (ThreadDeath td) {
                throw td;
            } catch (Throwable t2) {
                // uh-oh... ignore
            }
        }
        if (host == null || host.length() == 0) {
            host = "Unknown Host";  //$NON-NLS-1$
        }

        host = StringUtils.replaceIllegalChars(host, KMetricNameConstants.kIllegalResourceChars, '_'); 

        return host;
    }
}
