package com.ca.apm.agent.apmservices.client.utils;

import com.ca.apm.agent.apmservices.client.httpclient.APMServicesHostConnection;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.util.properties.IndexedProperties;

import java.net.URI;

/**
 * Where the APM Services are and how to authenticate to them, read from the agent's properties: the
 * agent manager URL ("agentManager.url.1", e.g. "https://host:8443"; a URL without scheme is taken
 * as http, a missing port as the scheme's default), the bearer token ("agentManager.credential")
 * and the tenant ("introscope.tenantId"), which is also the cohort id of the events sent.
 */
public class APMServicesConnection {

    public static final String URL_PROPERTY = "agentManager.url.1";
    public static final String CREDENTIAL_PROPERTY = "agentManager.credential";
    public static final String TENANT_PROPERTY = "introscope.tenantId";

    private final APMServicesHostConnection hostConnection;
    private final String credential;
    private final String cohortID;

    public APMServicesConnection(IAgent agent) {
        IndexedProperties properties = agent.IAgent_getIndexedProperties();
        String url = properties.getProperty(URL_PROPERTY);
        if (StringUtil.isEmpty(url)) {
            url = properties.getProperty("agentManager.url");
        }
        this.credential = properties.getProperty(CREDENTIAL_PROPERTY);
        this.cohortID = properties.getProperty(TENANT_PROPERTY);
        this.hostConnection = toHostConnection(url == null ? "" : url.trim(), cohortID);
    }

    static APMServicesHostConnection toHostConnection(String url, String tenant) {
        URI uri = URI.create(url.contains("://") ? url : "http://" + url);
        String protocol = uri.getScheme().toLowerCase();
        int port = uri.getPort();
        if (port < 0) {
            port = "https".equals(protocol) ? 443 : 80;
        }
        return new APMServicesHostConnection(protocol, uri.getHost(), port, tenant);
    }

    public APMServicesHostConnection getApmServicesHostConnection() {
        return hostConnection;
    }

    /**
     * The bearer token, or null when none is set.
     */
    public String getCredential() {
        return credential;
    }

    public String getCohortID() {
        return cohortID;
    }
}
