/*
 * Immutable value holding a protocol, host, port and tenant, used to build full service URLs by
 * appending an endpoint path. Equality and hashing cover all four fields, so two instances for the
 * same host but different tenants are distinct. toString shows only the protocol, host and port.
 */
package com.ca.apm.agent.apmservices.client.httpclient;

import com.ca.apm.agent.apmservices.client.utils.StringUtil;

/**
 * Holds endpoint data and tenant in an immutable fashion.
 */
public final class APMServicesHostConnection {

    /**
     * http or https
     */
    private final String protocol;
    private final String host;
    private final int port;
    private final String tenant;
    
    private static final String ENDPOINT_FMT = "%s://%s:%d%s";
    private static final String HOSTURL_FMT = "%s://%s:%d";
	
    public APMServicesHostConnection(String protocol, String host, int port, String tenant) {
        super();
        this.protocol = protocol;
        this.host = host;
        this.port = port;
        this.tenant = tenant;
    }
    
    public String getProtocol() {
        return protocol;
    }
    public String getHost() {
        return host;
    }
    
    public int getPort() {
        return port;
    }
    
    public String getTenant() {
        return tenant;
    }
    
    public String getConnectionURL(String endpoint) {
        return String.format(ENDPOINT_FMT, protocol, host, port, endpoint);
    }

    
    @Override
    public final boolean equals(Object o){
        if(o == this) {
            return true;
        }
        if(!(o instanceof APMServicesHostConnection)) {
            return false;
        }
        final APMServicesHostConnection connection = (APMServicesHostConnection)o;
        return StringUtil.equals(protocol, connection.protocol) &&
                StringUtil.equals(host, connection.host) && 
                port == connection.port &&
                StringUtil.equals(tenant, connection.tenant);
    }

    @Override
	public final int hashCode(){
        // Null strings contribute 0. With every string null and port 0, the result is 7 times 31
        // to the fourth, which is 6464647.
        int hash = 7;
        hash = 31 * hash + (protocol == null ? 0 : protocol.hashCode());
        hash = 31 * hash + (host == null? 0 : host.hashCode());
        hash = 31 * hash + (tenant == null? 0 : tenant.hashCode());
        hash = 31 * hash + port;
        return hash;
    }

	@Override
	public String toString() {
		return String.format(HOSTURL_FMT, protocol, host, port);
    }
}
