/*
 * Turns event and alarm maps, and queued sustainability events, into JSON ingestion documents and
 * posts them to /jarvis/v2/ingestion with the connection's credential as a bearer token and the
 * target index in an index-name header. Event and alarm collections are split into batches of at
 * most 1000 and sent synchronously on the caller's thread, one request per batch. Sustainability
 * events instead go into a bounded per-instance queue that a QueueConsumer task drains and sends
 * on a static daemon pool shared by all instances.
 */
package com.ca.apm.agent.apmservices.client.service;

import com.ca.apm.agent.apmservices.client.api.JarvisServiceAPI;
import com.ca.apm.agent.apmservices.client.httpclient.APMServicesHostConnection;
import com.dorratra.introscope.agent.apmservices.client.httpclient.HttpClientFactory;
import com.ca.apm.agent.apmservices.client.nass.publisher.MetricResponseHandler;
import com.ca.apm.agent.apmservices.client.sustainability.SustainabilityEvent;
import com.ca.apm.agent.apmservices.client.utils.APMServiceEndpointURL;
import com.ca.apm.agent.apmservices.client.utils.APMServicesConnection;
import com.google.gson.stream.JsonWriter;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.stream.Stream;

import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * This class provides implementation of JarvisServiceAPI interface.
 */
public class JarvisService implements com.ca.apm.agent.apmservices.client.api.JarvisServiceAPI {
    private IAgent iAgent;
    private APMServicesConnection connection;
    private IModuleFeedbackChannel logger;

    private String extensionName;
    private static final String AUTH_HDR_STR = "Authorization";
    private static final String BEARER_TOKEN_STR = "Bearer %s";
    private static final String CONTENTTYPE_HDR_STR = "Content-Type";
    private static final String APPLICATION_JSON_STR = "application/json";
    private static final int BATCH_SIZE = 1000;
    private static final int QUEUE_SIZE = 1000;
    /**
     * Capacity QUEUE_SIZE, set in the constructor; the add methods produce into it and this
     * instance's QueueConsumer is the only consumer.
     */
    private BlockingQueue<SustainabilityEvent> queue;
    /**
     * Static, so every JarvisService shares these two threads; daemon threads do not keep the JVM
     * alive at exit.
     */
    private static final ScheduledExecutorService executor = new ScheduledThreadPoolExecutor(2, r -> {
        Thread t = new Thread(r);
        t.setDaemon(true);
        return t;
    });
    /**
     * Static and overwritten from the SEND_SUSTAINABILITY_EVENTS environment variable on every
     * enqueue, so the latest read applies to all instances.
     */
    private static boolean sendSustainabilityEvents = true;
    /**
     * Cleared after the first skip message so the disabled notice is logged once per JVM, not once
     * per event.
     */
    private static boolean sendSustainabilityEventsLogged = true;

    public JarvisService(IAgent iAgent, APMServicesConnection connection, String extensionName) {
        this.iAgent = iAgent;
        this.connection = connection;
        this.logger = iAgent.IAgent_getModuleFeedback();
        this.extensionName = extensionName;
        this.queue = new LinkedBlockingQueue<>(QUEUE_SIZE);
        // Schedules this instance's consumer once, after a 15 second delay; the task then keeps
        // looping on a pool thread.
        executor.schedule(new QueueConsumer(), 15, TimeUnit.SECONDS);
    }

    @Override
    public void processEvent(Collection<Map<String, String>> events) {
        createPayloadAndPushTOES(events, "itoa_events_change_custom");
    }

    /**
     * With 2500 maps the loop runs at i = 0, 1000 and 2000 with nextInc 1000, 1000 and 500, and
     * each batch becomes its own synchronous request to index "ao_" + indexName + "_1". An empty
     * collection sends nothing.
     */
    public void createPayloadAndPushTOES(Collection<Map<String, String>> events, String indexName) {
        int size = BATCH_SIZE;
        List<Map<String, String>> eventList = new ArrayList<>(events);
        int nextInc;

        for (int i = 0; i < events.size(); i += nextInc) {

            // nextInc is the smaller of what remains and the batch size, so the last subList ends
            // exactly at the list size.
            nextInc = Math.min(eventList.size() - i, size);
            List<Map<String, String>> eventSubList = eventList.subList(i, i + nextInc);
            String jsonPayloadForEvents = createPayload(eventSubList, indexName);
            logger.info("Total Event " + eventList.size() + ", Max Batch Size " + size + ", Number of events in this batch " + eventSubList.size() + ", Event Payload for the batch::::::: " + jsonPayloadForEvents);
            // batchSize here is the whole list size, not this batch's size; it only matters on the
            // async path, which this call never takes.
            sendJsontoES(jsonPayloadForEvents, "ao_" + indexName + "_1", false, eventList.size());
        }
    }

    @Override
    public void processAlarm(Collection<Map<String, String>> alarms) {
        // Same batching as createPayloadAndPushTOES, but every batch goes to the fixed index
        // ao_itoa_alarms_custom_1.
        int size = BATCH_SIZE;
        List<Map<String, String>> alarmsList = new ArrayList<>(alarms);
        int nextInc;

        for (int i = 0; i < alarms.size(); i += nextInc) {

            nextInc = Math.min(alarms.size() - i, size);
            List<Map<String, String>> alarmsSubList = alarmsList.subList(i, i + nextInc);
            String jsonPayloadForAlarm = createPayload(alarmsSubList, "itoa_alarms_custom");
            logger.info("Total Alarm " + alarmsList.size() + ", Max Batch Size " + size + ", Number of alarms in this batch " + alarmsSubList.size() + ", Alarm Payload for the batch::::::: " + jsonPayloadForAlarm);
            sendJsontoES(jsonPayloadForAlarm, "ao_itoa_alarms_custom_1", false, alarmsList.size());
        }

    }

    @Override
    public void pushToESIndexAsync(Collection<Map<String, String>> events, String indexName) {
        createPayloadAndPushTOES(events, indexName);
    }


    @Override
    public void processSustainabilityEventsAsync(Collection<SustainabilityEvent> events) {
        addEventsTOQueue(events);
    }

    @Override
    public void processSustainabilityEventAsync(SustainabilityEvent event) {
        addEventTOQueue(event);
    }

    /**
     * Enqueues one event at a time, so a full queue can make the caller sleep again for each
     * further event.
     */
    private void addEventsTOQueue(Collection<SustainabilityEvent> events) {
        Collection<SustainabilityEvent> eventList = new ArrayList<>(events);
        for (SustainabilityEvent event : events) {
            addEventTOQueue(event);
        }
    }

    private void addEventTOQueue(SustainabilityEvent event) {
        // Any value other than true, ignoring case, disables queueing; an unset variable counts as
        // true.
        sendSustainabilityEvents = Boolean.parseBoolean(System.getenv().getOrDefault("SEND_SUSTAINABILITY_EVENTS", "true"));
        if (sendSustainabilityEvents) {
            try {
                // At capacity the calling thread sleeps 15 seconds before calling put.
                if (queue.size() < QUEUE_SIZE) {
                    queue.put(event);
                } else {
                    Thread.sleep(15000);
                    logger.info("Waited 15 seconds for queue to be available and retrying");
                    queue.put(event);
                }
            } catch (InterruptedException e) {
                // An interrupt during the sleep or the blocking put reaches the caller as a
                // RuntimeException, and the event is not queued.
                throw new RuntimeException(e);
            }
        } else {
            // Disabled events are dropped, not buffered, so turning the flag back on does not
            // resend them.
            if (sendSustainabilityEventsLogged) {
                logger.info("SEND_SUSTAINABILITY_EVENTS is set to false skipping SustainabilityEvents push to elastic,skipping further logging");
                sendSustainabilityEventsLogged = false;
            }
        }
    }

    /**
     * Loops without end, sending a batch when enough has built up and otherwise sleeping 15
     * seconds; an interrupt during that sleep throws out of run and stops the loop.
     */
    class QueueConsumer implements Runnable {
        @Override
        public void run() {
            long lastRuntime = System.currentTimeMillis();
            while (true) {
                Collection<SustainabilityEvent> events = new ArrayList<>();
                // Sends when more than 15 events wait, or when at least one waits and more than
                // 15000 ms have passed since lastRuntime. For example, 5 queued with 20 s elapsed
                // are sent; 5 queued with 10 s elapsed mean another sleep. Because lastRuntime
                // starts when run begins, a small first backlog waits over 15 seconds.
                if (queue.size() > 15 || (queue.size() > 0 && (System.currentTimeMillis() - lastRuntime) > 15000)) {
                    // At most 100 per pass: with 250 queued, passes send 100, 100 and 50 back to
                    // back, because the size test is checked again on each loop.
                    queue.drainTo(events, 100);

                    if (queue != null) {
                        String jsonPayloadForAlarm = createEventPayload(events, "itoa_sustainability_events_apm");
                        sendJsontoES(jsonPayloadForAlarm, "ao_itoa_sustainability_events_apm_1", false, 1000);
                        events.clear();
                    }
                    // Reset after every send, so the timeout counts from the last batch, not from
                    // when the oldest event arrived.
                    lastRuntime = System.currentTimeMillis();
                } else {
                    try {
                        Thread.sleep(15000);
                    } catch (InterruptedException e) {
                        throw new RuntimeException(e);
                    }
                }
            }

        }
    }

    /**
     * Same documents/header/body shape as createPayload, but with the sustainability fields and
     * event_unique_id as the unique key. Any failure is logged and an empty string is returned,
     * which sendJsontoES still posts.
     */
    private String createEventPayload(Collection<SustainabilityEvent> events, String indexName) {
        //Array of JsonObjects, prepare header
        String payload = "";
        try (ByteArrayOutputStream jsonOut = new ByteArrayOutputStream();
             JsonWriter writer = new JsonWriter(new OutputStreamWriter(jsonOut, StandardCharsets.UTF_8));) {
            writer.beginObject();
            writer.name("documents");
            writer.beginArray();
            writer.beginObject();
            prepareHeader(writer, indexName, "event_unique_id");
            prepareEventBody(events, writer);
            writer.endObject();

            writer.endArray();
            writer.endObject();
            writer.flush();
            payload = jsonOut.toString();
            logger.debug("event payload: " + payload);
        } catch (Exception ex) {
            logger.error("Error in preparing json payload for Events.", ex);
        }
        return payload;
    }

    private void prepareEventBody(Collection<SustainabilityEvent> data, JsonWriter writer) throws IOException {
        writer.name("body");
        writer.beginArray();
        // The parallel stream lets several threads write, so the synchronized block keeps each
        // object's fields together, but the objects' order in the array can differ from the
        // collection's order. An IOException becomes a RuntimeException that the caller's catch
        // logs.
        data.stream().parallel().forEach(object -> {
            try {
                synchronized (writer) {
                    writer.beginObject();
                    logger.debug("SustainabilityEvent being processed is " + object.toString());
                    writer.name("message").value(object.getMessage());
                    writer.name("reason").value(object.getReason());
                    writer.name("timestamp").value(object.getTimeStamp());
                    writer.name("involvedComponent").value(object.getInvolvedComponent());
                    writer.name("agent").value(object.getAgent());
                    writer.name("source").value(object.getSource());
                    writer.name("severity").value(object.getSeverity());
                    writer.name("event_unique_id").value(object.getEventUniqueId());
                    writer.name("agent_source").value(object.getAgentSource());
                    writer.name("environment").value(object.getEnvironment());
                    writer.name("cluster_name").value(object.getClusterName());
                    writer.name("pod_name").value(object.getPodName());
                    writer.name("namespace").value(object.getNamespace());
                    writer.name("product").value("Application Performance Managment");
                    writer.name("product_version").value("1");
                    writer.endObject();
                }
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        });

        writer.endArray();
    }

    /**
     * The header always names alarm_unique_id as the unique key, even for the event indices that
     * createPayloadAndPushTOES passes. On failure the error is logged and an empty string is
     * returned.
     */
    public String createPayload(Collection<Map<String, String>> data, String esIndex) {
        //Array of JsonObjects, prepare header
        String payload = "";
        try (ByteArrayOutputStream jsonOut = new ByteArrayOutputStream();
             JsonWriter writer = new JsonWriter(new OutputStreamWriter(jsonOut, StandardCharsets.UTF_8));) {
            writer.beginObject();
            writer.name("documents");
            writer.beginArray();
            writer.beginObject();
            prepareHeader(writer, esIndex, "alarm_unique_id");
            prepareBody(data, writer);
            writer.endObject();

            writer.endArray();
            writer.endObject();
            writer.flush();
            payload = jsonOut.toString();


        } catch (Exception ex) {
            logger.error("Error in preparing json payload for Alarms.", ex);
        }
        return payload;
    }

    private void prepareBody(Collection<Map<String, String>> data, JsonWriter writer) throws IOException {

        writer.name("body");
        writer.beginArray();
        // Each map becomes one object with its keys and values copied as strings in the map's own
        // iteration order. As in prepareEventBody, the lock keeps each object whole, but the
        // objects' order in the array is not fixed.
        data.stream().parallel().forEach(object ->
                {
                    try {
                        synchronized (writer) {
                            writer.beginObject();
                            Map<String, String> eventFields = object;
                            for (Map.Entry<String, String> fieldEntry : eventFields.entrySet()) {


                                writer.name(fieldEntry.getKey()).value(fieldEntry.getValue());
                            }
                            writer.endObject();
                        }
                    } catch (IOException e) {
                        throw new RuntimeException(e);
                    }
                }
        );
        writer.endArray();
    }

    /**
     * Writes fixed product_id and doc_type_version values, the index as doc_type_id, and unique_id
     * as a bracketed selector. For example, event_unique_id yields $['event_unique_id']. The
     * cohort ID is only logged, not written.
     */
    private void prepareHeader(JsonWriter writer, String index, String unique_id) throws IOException {
        String cohortID = connection.getCohortID();

        writer.name("header");
        writer.beginObject();
        writer.name("product_id").value("ao");
        writer.name("doc_type_id").value(index);
        writer.name("doc_type_version").value("1");
        writer.name("unique_id").value("$['" + unique_id + "']");
        logger.debug("event doc_type_id: " + index + " tenant_id: " + cohortID + " unique_id: $['" + unique_id + "']");
        writer.endObject();

    }

    /**
     * All shown callers pass async false, so the call blocks until a response. Exceptions thrown
     * while sending or reading the response are logged, not rethrown.
     */
    private void sendJsontoES(String jsonPayload, String index, Boolean async, int batchSize) {

        Request.Builder httpReq = new okhttp3.Request.Builder();
        httpReq.addHeader(AUTH_HDR_STR, String.format(BEARER_TOKEN_STR, connection.getCredential()));
        httpReq.addHeader(CONTENTTYPE_HDR_STR, APPLICATION_JSON_STR);
        httpReq.addHeader("index-name", index);
        APMServicesHostConnection hostConnection = connection.getApmServicesHostConnection();
        httpReq.url(hostConnection.getConnectionURL("/jarvis/v2/ingestion"));
        if (logger.isDebugEnabled()) {
            logger.debug("Authorization :" + String.format(BEARER_TOKEN_STR, "****"));
            logger.debug("URL :" + hostConnection.getConnectionURL("/jarvis/v2/ingestion"));
        }
        Response response = null;
        try {
            if (jsonPayload != null) {
                httpReq.post(RequestBody.create(APMServiceEndpointURL.JSON, new String(jsonPayload.getBytes(), StandardCharsets.UTF_8)));
            }

            // On the async path MetricResponseHandler handles the reply; response stays null, so
            // finally closes nothing here.
            if (async) {
                MetricResponseHandler metricResponseHandler = new MetricResponseHandler(logger, extensionName, batchSize);
                HttpClientFactory.executeRequestAsync(httpReq.build(), metricResponseHandler);
            } else {
                // Sync call logic
                response = HttpClientFactory.executeRequestSync(httpReq.build());
                // Only 200 and 202 count as accepted; any other code is logged together with its
                // message and response body.
                if (response.code() == 200 || response.code() == 202) {
                    logger.info("Events/Alarms has been sent with code " + response.code() + ", Please check respective es index " + index);
                } else {
                    logger.error("Error in payload data : HTTP Status code = " + response.code() + ", Status Text: " + response.message() + ", Response Body: " + response.body().string());
                }
            }

        } catch (Exception e) {
            logger.error("Exception encountered when trying to ingest Events/Alarms data.", e);
        } finally {
            if (response != null) {
                response.close();
            }
        }
    }


}
