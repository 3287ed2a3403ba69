/*
 * Serves as the agent's NassMetricService. connect builds the shared APMServicesConnection, a
 * MetadataService and a NASSService on top of it, and reads the batch size property; later calls
 * delegate to those objects. Until connect succeeds, sendMetricCommand only logs an error and
 * checkConnection returns false. The connection and service references are volatile so that values
 * set by connect are seen by threads sending metrics. BATCH_TO_PROCESS is a mutable static read by
 * NASSService, so the most recent connect sets the batch size for every instance.
 */
package com.dorratra.introscope.agent.apmservices.client.service;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.apmservices.client.api.MetadataServiceAPI;
import com.dorratra.introscope.agent.apmservices.client.api.NASSServiceAPI;
import com.dorratra.introscope.agent.apmservices.client.httpclient.HttpClientFactory;
import com.ca.apm.agent.apmservices.client.utils.APMServicesConnection;
import com.dorratra.introscope.agent.externalId.APMMetricExternalIdService;
import com.dorratra.introscope.agent.externalId.ExternalIdExtractor;
import com.dorratra.introscope.agent.nass.NassMetricService;
import com.dorratra.introscope.spec.metric.AgentMetric;
import com.dorratra.introscope.spec.metric.AgentMetricData;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;

import java.util.Arrays;

import okhttp3.Request;

public class APMServicesClientAPIService implements NassMetricService {
    public static final String INTROSCOPE_AGENT_NASS_METRIC_BATCH = "introscope.agent.nass.metric.batch";
    private volatile APMServicesConnection connection;
    private volatile MetadataServiceAPI metadataServiceAPI;
    private volatile NASSServiceAPI nassServiceAPI;

    private IModuleFeedbackChannel fFeedback;
    private static final Module kModule = new Module("APMServicesClientAPIService");
    
    /**
     * The default is 100,000 records per request; connect replaces it with the agent property when
     * that property is set.
     */
    public static Integer BATCH_TO_PROCESS = 10*10000; //100,000 
    /**
     * Construction only captures the feedback channel; no connection or service objects exist
     * until connect runs.
     */
    public APMServicesClientAPIService(IAgent agent, String extensionName) {
        this.fFeedback = agent.IAgent_getModuleFeedback();
    }
    
    @Override
    public void connect(IAgent agent) {
        try{
            this.connection = new APMServicesConnection(agent);
            // The metadata service is created first because NASSService takes it as a constructor
            // argument.
            metadataServiceAPI = new MetadataService(agent, connection, "");
            nassServiceAPI = new NASSService(agent, connection, metadataServiceAPI, "");
            BATCH_TO_PROCESS = agent.IAgent_getIndexedProperties().getIntProperty(INTROSCOPE_AGENT_NASS_METRIC_BATCH, BATCH_TO_PROCESS);
            fFeedback.info(kModule, "NassServiceAPI connection initialized");
            
        }catch(Throwable ex){
            fFeedback.error(kModule, "Error seen during NassServiceAPI connection initialization with classpath ", ex);
        }
    }

    @Override
    public void sendMetricCommand(String agentSource, AgentMetricData[] agentMetricsData, String bridgeAppName, boolean firstTimeSlice) {
        if(nassServiceAPI != null){
            // Arrays.asList wraps the array as a fixed-size list view without copying it.
            nassServiceAPI.sendBatchMetric(agentSource, Arrays.asList(agentMetricsData), firstTimeSlice, bridgeAppName);
        }else{
            fFeedback.error(kModule, "NassServiceAPI is not yet initialized");
        }
    }

    @Override
    public boolean checkConnection() {
        // connection is only set by connect; until then there is nothing to check.
        APMServicesConnection conn = connection;
        if (conn == null) {
            return false;
        }
        Request.Builder httpReq = HttpClientFactory.getRequestBuilder(conn.getCredential());
        String url = conn.getApmServicesHostConnection().getConnectionURL("/apm/appmap/acc");
        // The probe uses the same credential that publishing uses, against the appmap path of the
        // same host.
        return HttpClientFactory.checkConnection(httpReq, url);
    }

    /**
     * Hands an attribute of the metrics under a path (e.g. a database's port) to the external-id
     * extractors of that extension type, which add it to those metrics' registration.
     */
    @Override
    public void addMetricAttributes(String resourceName, String pathIdentifier, String attributeKey, String attributeValue) {
        // The match is exact and case-sensitive, and a null resourceName matches nothing; every
        // matching extractor receives the attribute.
        for (ExternalIdExtractor extractor : APMMetricExternalIdService.getInstance().getMetricExtractorMap().values()) {
            if (resourceName != null && resourceName.equals(extractor.getExtensionType())) {
                extractor.addMetricAttributes(pathIdentifier, attributeKey, attributeValue);
            }
        }
    }

}
