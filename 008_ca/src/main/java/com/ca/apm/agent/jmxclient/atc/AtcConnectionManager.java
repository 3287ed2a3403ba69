package com.ca.apm.agent.jmxclient.atc;

import com.ca.apm.agent.jmxclient.Configuration;
import com.ca.apm.agent.jmxclient.Constants;
import com.ca.apm.agent.jmxclient.Utils;
import com.ca.apm.agent.jmxclient.api.JmxNodeInfo;
import com.ca.agent.extensions.dbmon.atc.ApmData;
import com.ca.agent.extensions.dbmon.atc.Graph;
import com.ca.agent.extensions.dbmon.atc.Vertex;
import com.google.gson.Gson;
import com.dorratra.introscope.agent.connection.IServerConnectionNotification;
import com.dorratra.introscope.agent.connection.IsengardServerConnectionManager;
import com.dorratra.introscope.agent.trace.intelligent.Logger;
import com.dorratra.introscope.spec.server.appmap.remotehttp.RemoteHttpCallClient;
import com.dorratra.introscope.spec.server.appmap.remotehttp.RemoteHttpResponse;
import com.dorratra.isengard.postoffice.PostOffice;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.Adler32;

/**
 * Listens for server connection up/down events, posts the JMX configuration to ATC/Appmap when the connection
 * comes up and sends JMX vertex graphs. Sent vertices are remembered so that unchanged ones are only resent
 * once the resend interval has passed.
 */
public final class AtcConnectionManager implements IServerConnectionNotification {
    private static final Logger.ILoggingHandler LOGGER = Configuration.getLogger();
    private final IsengardServerConnectionManager serverConnManager;
    boolean atcPostFailed = false;
    int atcPostLogCounter = 0;
    private final long graphTtl;
    private final long graphResendInterval;
    private final ScheduledThreadPoolExecutor executor;
    private volatile boolean isConnectionUp = false;

    /**
     * Create a new AtcConnectionManager that runs its tasks on the given executor.
     */
    public AtcConnectionManager(ScheduledThreadPoolExecutor executor) {
        this.executor = executor;
        this.graphTtl = Configuration.getGraphTimeToLive();
        this.graphResendInterval = Configuration.geGraphResendInterval();

        serverConnManager = Configuration.getAgent().IAgent_getIsengardServerConnection();
        registerWithServer(this);
    }

    /**
     * Registers the given manager for server connection notifications
     */
    private void registerWithServer(AtcConnectionManager manager) {
        if (serverConnManager != null) {
            serverConnManager.addConnectionObserver(manager);
        }
    }

    public void connectionDown() {
        isConnectionUp = false;
        LOGGER.logDebugMessage("Agent/EM Connection is down.");
    }

    public void connectionUp() {
        isConnectionUp = true;
        LOGGER.logDebugMessage("Agent/EM Connection is up. Posting new Configuration");

        // The delay and attempt counters live on this one task instance, which reschedules itself,
        // so the state carries across retries.
        Callable<Boolean> task = new Callable<Boolean>() {
            AtomicInteger delay = new AtomicInteger(15);
            AtomicInteger attempts = new AtomicInteger(0);
            final int maxAttempts = 5;

            @Override
            public Boolean call() throws Exception {
                LOGGER.logDebugMessage("Posting JMX Configuration");
                boolean success = postATCData("/apm/appmap/ats/extension/configure", Utils.loadJsonAsString("/jmx-atc-template.json"));
                // The first try runs at once and each failure doubles the delay before
                // rescheduling, capped at 600 s. With maxAttempts 5 the retries come after 30, 60,
                // 120 and 240 seconds, and the fifth failure stops without rescheduling.
                if (!success && attempts.incrementAndGet() < maxAttempts) {
                    delay.set(Math.min(2 * delay.get(), 600));
                    LOGGER.logDebugMessage("Failed to post JMX Configuration. Next attempt (" + attempts.get() + ") in " + delay + " seconds.");
                    executor.schedule(this, delay.get(), TimeUnit.SECONDS);
                }

                return success;
            }
        };

        try {
            // Submitting to a shut-down executor is rejected, so the task is skipped then; the
            // catch covers a shutdown that happens between the check and the submit.
            if (!executor.isShutdown()) {
                executor.submit(task);
            }
        } catch (Exception e) {
            LOGGER.logDebugMessage(e.getMessage(), e);
        }
    }

    public boolean isConnectionUp() {
        return isConnectionUp;
    }

    /**
     * Post the Json data to the corresponding end point of the APPMap using postOffice.
     */
    public boolean postATCData(String endPoint, String jsonData) {

        try {
            // Only a known server that reports itself disconnected stops the post; with no
            // connected server object at all the post is still attempted.
            if ((serverConnManager.getConnectedServer() != null) && !serverConnManager.getConnectedServer().isConnected()) {
                LOGGER.logDebugMessage("server connection is down");
                return false;
            }
            if (LOGGER.isDebugEnabled()) {
                LOGGER.logTraceMessage("Posting json to atc: " + jsonData);
            }

            // Post through the server connection's post office
            PostOffice po = serverConnManager.getPostOffice();

            RemoteHttpCallClient client = new RemoteHttpCallClient(po, Configuration.geAtcHttpRequestTimeout());

            // empty headers map
            Map<String, String> map = new HashMap<>();

            RemoteHttpResponse response = client.doPost(endPoint, jsonData, map);

            int responseCode = response.getHttpCode();
            LOGGER.logDebugMessage("Response code for ATC Post: " + responseCode);

            // A 409 counts as success but leaves the failure flag and log counter as they were;
            // only a 200 resets them.
            if (responseCode == HttpURLConnection.HTTP_CONFLICT) {
                LOGGER.logDebugMessage("Configuration/Graph is already stored in the database. No new changes detected");
                //No change-not an error with JMX
                return true;
            } else if (responseCode == HttpURLConnection.HTTP_OK) {
                atcPostFailed = false;
                atcPostLogCounter = 0;
                return true;
            } else {    //log as an error
                atcPostFailed = true;
                // The error is logged once per run of failures; later failures stay quiet until a
                // 200 resets the counter.
                if (atcPostFailed && atcPostLogCounter == 0) {
                    LOGGER.logError("Failed to POST " + jsonData + " to " + endPoint + ". Return code " +  responseCode);
                    LOGGER.logError(new String(response.getResponseBody(), "UTF8"));
                    atcPostLogCounter++; 
                }
            }

        } catch (Exception e) {
            // Interrupts are expected during shutdown, so they are logged at debug level only, not
            // as errors.
            if(!(e instanceof InterruptedException) && !(e.getCause() instanceof InterruptedException)) {
                LOGGER.logError("Failed to update ATC Map: " + e.getMessage());
            }
            LOGGER.logDebugMessage("Failed to update ATC Map", e);

        }
        // Reached for any status other than 200 or 409 and for any exception.
        return false;
    }

    /**
     * Creates a vertex for each node and sends it as a graph to the APPMap
     */
    public void generateAndSendATCData(Set<JmxNodeInfo> nodes) {

        // While the connection is down nothing is built or recorded, so every node counts as new
        // after reconnect.
        if (!isConnectionUp()) {
            return;
        }
        LOGGER.logDebugMessage("Create and send jmx graph data");


        // Each node is sent as its own single-vertex graph, giving one POST per node.
        for (JmxNodeInfo node : nodes) {
            AtcJmxGraph graph = createGraph("JMX_SYSTEM");

            String ip = Utils.getIpAddr(node.getHost());
            String port = String.valueOf(node.getPort());
            // This id is the key in updatedVertices, so a change of host, port or agent name
            // appears as a different vertex.
            String id = String.format("%s:%s:%s", node.getHostPort(), Constants.JMX_VERTEX_SOURCE_EXT, Configuration.getAgentName());
            AtcJmxVertex vertex = graph.createVertex(id);

            // The checksum covers the attribute values in call order but not the keys. Reordering
            // these calls or renaming a key alone therefore changes or keeps the checksum
            // accordingly.
            vertex.addAttribute("agent", Configuration.getAgentName());
            vertex.addAttribute("name", node.getAtcVertexInfo().getAtcVertexName());
            vertex.addAttribute("jmx_system_name", node.getSystemName());
            vertex.addAttribute("jmx_metrics_root", node.getMetricRoot());
            vertex.addAttribute("hostname", node.getHost());
            vertex.addAttribute("ipaddress", ip);
            vertex.addAttribute("jmx port", port);
            vertex.addAttribute("type", "JMX_SYSTEM");

            // The attribute is added only when present, so a correlation id appearing or
            // disappearing changes the checksum and forces a resend.
            if(node.getAtcVertexInfo().getJmxCorId() != null) {
                vertex.addAttribute("jmxCorId", node.getAtcVertexInfo().getJmxCorId());
            }

            vertex.addAttribute("TTPlugin.correlation.proxy.1.source.host", node.getHost());
            vertex.addAttribute("TTPlugin.correlation.proxy.1.source.ip", ip);
            vertex.addAttribute("TTPlugin.correlation.proxy.1.source.port", port);
            vertex.addAttribute("TTPlugin.sourceID", "RemoteJmxClientExtension");

            graph.addVertex(vertex);

            graph.sendGraphtoAtc();
        }
    }

    /**
     * Shared by all graphs: it maps a vertex key to the last vertex posted successfully, and it
     * drives the change and expiry checks.
     */
    private final Map<String, AtcJmxVertex> updatedVertices = new HashMap<String, AtcJmxVertex>();

    /**
     * A container of vertices which will be sent to APPMap
     */
    public final class AtcJmxGraph {

        private Graph graph = new Graph();
        private HashMap<String, AtcJmxVertex> verticesToSend = new HashMap<String, AtcJmxVertex>();
        /**
         * One timestamp per graph, taken at creation, is used both as the sent time and for expiry
         * checks.
         */
        private long now = System.currentTimeMillis();

        public AtcJmxGraph(String type) {

        }

        /**
         * Creates a new vertex with the given id
         *
         * @param key
         * @return - the vertex that will be created
         */
        public AtcJmxVertex createVertex(String key) {
            return new AtcJmxVertex(key);
        }

        /**
         * Adds the vertex to the graph if it is new, has changed or has expired
         *
         * @param kafVertex - the vertex to add to the graph
         */
        public void addVertex(AtcJmxVertex kafVertex) {
            String key = kafVertex.getKey();
            AtcJmxVertex entry = updatedVertices.get(key);
            boolean doSend = false;

            // A vertex is sent when it was never sent, when its checksum differs from the last one
            // sent, or when the last send is older than the resend interval.
            if (entry == null) {
                //Vertex isn't in the graph yet, and we need to add it
                doSend = true;
            } else if (entry.getChecksum() != kafVertex.getChecksum() || hasExpired(entry)) {
                //Vertex is already in the graph, and the Adler32 checksum has changed or TTL has expired- we need to update it
                doSend = true;

                // the vertex has changed, so the outdated one has to be removed
                LOGGER.logDebugMessage("removing outdated vertex: " + entry.getVertex());
                graph.removeVertexInfo(entry.getVertex());
            }

            if (doSend) {
                this.verticesToSend.put(key, kafVertex);
                graph.putVertexInfo(kafVertex.getVertex());
            }
        }

        /**
         * Generates the json and uploads to the APPmap endpoint
         */
        public void sendGraphtoAtc() {
            //Handle new vertices
            if (this.verticesToSend.isEmpty()) {
                LOGGER.logDebugMessage("no updates in graph");
                return;
            }

            ApmData data = new ApmData(graph, graphTtl);

            Gson gson = new Gson();
            String jsonData = gson.toJson(data);

            // On failure nothing is recorded in updatedVertices, so the same vertices count as new
            // and are resent on the next call.
            if (postATCData("/apm/appmap/ats/graph/store", jsonData)) {
                LOGGER.logDebugMessage("posted atc graph: " + jsonData);
                // entry has been sent, update sent timestamp
                for (Map.Entry<String, AtcJmxVertex> entry : verticesToSend.entrySet()) {
                    AtcJmxVertex kafkaVertex = entry.getValue();
                    // The sent time is the graph's creation time, not the time the post finished.
                    kafkaVertex.setLastSent(now);
                    updatedVertices.put(entry.getKey(), kafkaVertex);
                }
                this.verticesToSend.clear();
            }

            // scan for expired entries
            Iterator<Map.Entry<String, AtcJmxVertex>> iterator = updatedVertices.entrySet().iterator();
            // Runs whether or not the post succeeded. Dropping expired entries makes the next
            // addVertex treat them as new, which resends them.
            while (iterator.hasNext()) {
                if (hasExpired(iterator.next().getValue())) {
                    iterator.remove();
                }
            }
        }

        private boolean hasExpired(AtcJmxVertex vertex) {
            // Strictly greater. With a 60000 ms interval and lastSent 1000, the vertex expires
            // only once now exceeds 61000.
            return vertex.lastSent + graphResendInterval < now;
        }
    }

    /**
     * Pairs a vertex with a running Adler32 checksum of its attribute values, used to detect
     * changes between sends.
     */
    public static final class AtcJmxVertex {
        private String key;
        private Vertex vertex;
        private Adler32 checksum;
        private HashMap<String, Object> properties = new HashMap<String, Object>();
        private long lastSent;

        public AtcJmxVertex(String key) {
            this.key = key;
            this.vertex = new Vertex();
            this.vertex.setAttributes(properties);
            this.vertex.setId(key);
            this.checksum = new Adler32();
            // A placeholder; after a successful post it is overwritten with the graph's timestamp.
            this.lastSent = System.currentTimeMillis();
        }

        /**
         * Updates the attributes( the properties map ) and the checksum
         *
         * @param key   - name of attribute
         * @param value - String value of the attribute
         */
        public void addAttribute(String key, String value) {
            // The bytes come from the platform default charset, and each call folds further into
            // the same running checksum.
            this.checksum.update(value.getBytes());
            this.properties.put(key, value);
        }

        /**
         * Updates the attributes( the properties map ) and the checksum
         *
         * @param key    - name of attribute
         * @param values - String[] value of the attribute
         */
        public void addAttribute(String key, String[] values) {
            // Null elements are left out of the checksum but still kept in the stored array.
            for (String value : values) {
                if (value != null) {
                    this.checksum.update(value.getBytes());
                }
            }
            this.properties.put(key, values);
        }

        /**
         * @return Obtains the current Adler32 checksum for this vertex
         */
        public long getChecksum() {
            // Adler32 yields a 32-bit value widened to long.
            return this.checksum.getValue();
        }

        /**
         * @return The ID of this vertex
         */
        public String getKey() {
            return key;
        }

        /**
         * @return The VertexInfo associated with this vertex
         */
        public Vertex getVertex() {
            return vertex;
        }

        /**
         * @return last update timestamp
         */
        public long getLastSent() {
            return this.lastSent;
        }

        /**
         * updates the timestamp
         *
         * @param now is the time to update the vertex to.
         */
        public void setLastSent(long now) {
            this.lastSent = now;
        }
    }

    public AtcJmxGraph createGraph(String type) {
        return new AtcJmxGraph(type);
    }
}
