/*
 * Gives the agent one shared client for sending batches of sustainability metrics. init stores the
 * agent in the inner holder and asks the holder for the client. The holder builds the client once,
 * and building it also switches the recorder on and starts the publishing schedule, so the first
 * init call starts the whole sustainability pipeline. sendBatchMetric uses the stored client, so
 * init must run before any send.
 */
package com.ca.apm.agent.apmservices.client.sustainability;

import com.ca.apm.agent.apmservices.client.api.APMServicesClientAPI;
import com.ca.apm.agent.apmservices.client.nass.metricbatch.model.MetricRequest;
import com.ca.apm.agent.apmservices.client.service.APMServicesClientAPIService;
import com.dorratra.introscope.agent.IAgent;

import java.util.List;

public class APMServicesSustainability {

    /**
     * Set by init. It is volatile so that the publisher thread sees the client stored by whichever
     * thread called init.
     */
    private static volatile APMServicesClientAPI apmServicesClientAPI;
    /**
     * Module name passed to the client service when it is built.
     */
    public static final String SUSTAINABILITY_MODULE = "APMServicesSustainability";

    private APMServicesSustainability() {

    }

    private static class SingletonAPMServiceClient {

        private static final SingletonAPMServiceClient INSTANCE = new SingletonAPMServiceClient();

        private APMServicesClientAPI apmServicesClientAPI;

        private IAgent agent;

        public static SingletonAPMServiceClient getInstance() {
            return INSTANCE;
        }

        public void setParameters(IAgent agent) {
            // Must run before getApmServicesClient, because building the client reads agent.
            this.INSTANCE.agent = agent;
        }

        public synchronized APMServicesClientAPI getApmServicesClient() {

            if (apmServicesClientAPI == null) {
                apmServicesClientAPI = initializeApmServicesClient();
            }

            return apmServicesClientAPI;
        }

        private APMServicesClientAPIService initializeApmServicesClient() {
            // The recorder is enabled before the publisher starts, so the first scheduled run
            // finds the metrics already registered.
            SustainabilityRecorder.enableSupportabilityMetric();
            PublishSustainabilityMetric.initPublisher();
            agent.IAgent_getModuleFeedback().info("APM Services client Sustainability started: " + Thread.currentThread().getName());
            return new APMServicesClientAPIService(agent, SUSTAINABILITY_MODULE);
        }

    }

    public synchronized static void init(IAgent agent) {
        if (apmServicesClientAPI == null) {
            SingletonAPMServiceClient.getInstance().setParameters(agent);
            apmServicesClientAPI = SingletonAPMServiceClient.getInstance().getApmServicesClient();
        }

    }

    public static void sendBatchMetric(List<MetricRequest> metricRequestList) {
        apmServicesClientAPI.sendBatchMetric(metricRequestList);
    }

}
