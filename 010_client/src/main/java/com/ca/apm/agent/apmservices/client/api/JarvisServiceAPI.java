/*
 * Declares event, alarm and sustainability-event operations that match those in
 * APMServicesClientAPI, plus pushToESIndexAsync, which sends maps of strings to a named index.
 */
package com.ca.apm.agent.apmservices.client.api;

import com.ca.apm.agent.apmservices.client.sustainability.SustainabilityEvent;

import java.util.Collection;
import java.util.Map;

public interface JarvisServiceAPI {
    
    void processEvent(Collection<Map<String, String>> eventsList);
    void processAlarm(Collection<Map<String, String>> alarmsList);
    void pushToESIndexAsync(Collection<Map<String, String>> docs, String indexName);
    void processSustainabilityEventsAsync(Collection<SustainabilityEvent> events);
    void processSustainabilityEventAsync(SustainabilityEvent event);
    
}
