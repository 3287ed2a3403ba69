/*
 * Checks the services client against a local HTTP host. The first batch registers its metrics and
 * posts their values. A later batch that repeats a known metric posts its value under the id it
 * already has, without registering again. The host records each body by path and Authorization
 * header, and answers a registration by numbering its metrics in order. A second test checks that
 * a counter's metric metadata carries no unit.
 */
package com.ca.apm.agent.apmservices.client.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ca.apm.agent.apmservices.client.api.APMServicesClientAPI;
import com.ca.apm.agent.apmservices.client.nass.metricbatch.MetricDataService;
import com.ca.apm.agent.apmservices.client.nass.metricbatch.model.MetricRequest;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.util.feedback.SeverityLevel;
import com.dorratra.util.feedback.SystemOutFeedbackChannel;
import com.dorratra.util.properties.IndexedProperties;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;

/**
 * The services client against a loopback services host (the JDK's HTTP server) that records what is posted: the
 * metadata service answers each metric it is asked to register with an id (its position), the metric store takes the
 * values. The agent the client reads its settings from is a proxy that gives the profile's properties, a feedback
 * channel and the agent's names.
 */
public class APMServicesClientAPIServiceTest {

    @Test
    public void aBatchRegistersItsMetricsOnceAndPostsTheirValuesUnderTheGivenIds() throws Exception {
        // Each key is the path plus the Authorization header, so a request sent without the bearer
        // credential would land under another key and the lookups below would miss it; the map is
        // synchronized because the handler runs on the server's thread.
        Map<String, List<String>> posted = Collections.synchronizedMap(new TreeMap<String, List<String>>());
        // Port 0 lets the system pick a free port, which is read back through getAddress when the
        // URL is built.
        HttpServer host = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        host.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String path = exchange.getRequestURI().getPath();
            posted.computeIfAbsent(path + " " + exchange.getRequestHeaders().getFirst("Authorization"), k -> new ArrayList<String>()).add(body);
            JsonObject answer = new JsonObject();
            if (path.equals("/metadata/registerMetric")) {
                JsonArray registered = new JsonArray();
                JsonArray metrics = JsonParser.parseString(body).getAsJsonObject().getAsJsonArray("metrics");
                // Each posted metric is echoed with the id "id" plus its index, so the first
                // metric of a registration gets id0 and the second id1.
                for (int i = 0; i < metrics.size(); i++) {
                    JsonObject entry = new JsonObject();
                    entry.add("metric", metrics.get(i));
                    entry.addProperty("id", "id" + i);
                    registered.add(entry);
                }
                answer.add("metrics", registered);
            }
            byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
            // The length is sent before the body so the client reads exactly these bytes; for the
            // store path the answer is an empty JSON object.
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        host.start();
        try {
            IndexedProperties properties = new IndexedProperties();
            properties.setProperty("agentManager.url.1", "http://127.0.0.1:" + host.getAddress().getPort());
            properties.setProperty("agentManager.credential", "secret");
            SystemOutFeedbackChannel feedback = new SystemOutFeedbackChannel("Services client", SeverityLevel.WARN);
            // Only the three calls the client makes are answered; any other agent call throws, so
            // a new dependency of the client shows up as a failure.
            IAgent agent = (IAgent) Proxy.newProxyInstance(IAgent.class.getClassLoader(), new Class<?>[] { IAgent.class },
                    (proxy, method, args) -> {
                        switch (method.getName()) {
                        case "IAgent_getIndexedProperties": return properties;
                        case "IAgent_getModuleFeedback": return feedback;
                        case "IAgent_getHostProcessAgentTriplet": return new String[] { "myHost", "myProcess", "myAgent" };
                        default: throw new UnsupportedOperationException(method.getName());
                        }
                    });
            APMServicesClientAPI client = new APMServicesClientAPIService(agent, "dummy agent");
            List<MetricRequest> batch = Arrays.asList(new MetricRequest("Orders:Count", "LongCounter", "2"),
                    new MetricRequest("Orders:Average Response Time (ms)", "LongAverage", "120"));
            // The returned count is the number of values posted: two for the first batch, one for
            // the second, which repeats Orders:Count with a new value.
            assertEquals(Integer.valueOf(2), client.sendBatchMetric(batch));
            assertEquals(Integer.valueOf(1), client.sendBatchMetric(Arrays.asList(new MetricRequest("Orders:Count", "LongCounter", "3"))));

            List<String> registrations = posted.get("/metadata/registerMetric Bearer secret");
            // One registration in all, since Orders:Count was registered by the first batch; on
            // failure the message prints the recorded keys.
            assertEquals(posted.keySet().toString(), 1, registrations.size());
            // The source name is SuperDomain followed by the proxy's host, process and agent
            // names, joined by bars.
            assertTrue(registrations.get(0), registrations.get(0).contains("\"sourceName\":\"SuperDomain|myHost|myProcess|myAgent\"")
                    && registrations.get(0).contains("\"attributeName\":\"Orders:Average Response Time (ms)\""));
            List<String> values = posted.get("/nass/metricValue/store Bearer secret");
            assertEquals(2, values.size());
            // The first value post carries both ids; the second carries id0, the id Orders:Count
            // got at registration, and not id1.
            assertTrue(values.get(0), values.get(0).contains("\"id0\"") && values.get(0).contains("\"id1\""));
            assertTrue(values.get(1), values.get(1).contains("\"id0\"") && !values.get(1).contains("\"id1\""));
        } finally {
            host.stop(0);
        }
    }

    @Test
    public void aMetricsReadingIsNotGivenAsItsUnit() {
        MetricDataService service = new MetricDataService(new SystemOutFeedbackChannel("Services client", SeverityLevel.WARN), "s");
        // A LongCounter request yields metadata with no metric_unit entry.
        assertNull(service.getMetricBatchEntry(new MetricRequest("Orders:Count", "LongCounter", "2")).getMetricMetadata().get("metric_unit"));
    }
}
