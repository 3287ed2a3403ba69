/*
 * Listens to the agent–server connection and posts JSON to the server's endpoints through a
 * RemoteHttpCallClient built on the connection's PostOffice. initialize must run first to register
 * the observer; without it, connectionUp and connectionDown are never called. When the connection
 * comes up, the base configure file from the extension's config directory is posted, and for
 * clusters the Cluster variant too. isConnectionUp is set by the callbacks. The static
 * atcGraphDataSent flag is shared by all instances.
 */
package com.ca.agent.extensions.dbmon.atc;

import com.ca.agent.extensions.dbmon.DBMonMetricsContext;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.connection.IServerConnectionNotification;
import com.dorratra.introscope.agent.connection.IsengardServerConnectionManager;
import com.dorratra.introscope.spec.server.appmap.remotehttp.RemoteHttpCallClient;
import com.dorratra.introscope.spec.server.appmap.remotehttp.RemoteHttpResponse;
import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.service.ServiceException;
import com.dorratra.isengard.postoffice.PostOffice;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

public class DBMonATCManager implements IServerConnectionNotification {

    private final IAgent agent;

    private final IsengardServerConnectionManager manager;

    private final IModuleFeedbackChannel logger;

    public static final String STORE_ENDPOINT = "/apm/appmap/ats/graph/store"; // ATC JSON for creating vertex and edges
    public static final String CONFIGURE_ENDPOINT = "/apm/appmap/ats/extension/configure"; // ATC JSON for configuring Extension, Agent, EM
    public static final String GET_ENDPOINT = "/apm/appmap/graph/vertex"; // To get information about a node.

    /**
     * Written by the connection callbacks and read by checkForGraphData, possibly from different
     * threads, hence volatile.
     */
    private volatile boolean isConnectionUp;

    private DBMonMetricsContext dbMonMetricsContext;

    /**
     * The context must already carry its agent; the logger and connection manager both come from
     * it.
     */
    public DBMonATCManager(DBMonMetricsContext dbContext) {
        dbMonMetricsContext = dbContext;
        this.agent = dbContext.getAgent();
        this.logger = agent.IAgent_getModuleFeedback();
        this.manager = agent.IAgent_getIsengardServerConnection();
    }

    /**
     * Always returns true; the result carries no failure information.
     */
    public boolean initialize() {
        manager.addConnectionObserver(this);
        return true;
    }

    /**
     * Inorder to send the Graph Data, use postATCData(STORE_ENDPOINT, jsonArray.toString())
     * Inorder to send the configuration, use postATCData(CONFIGURE_ENDPOINT, json);
     *
     * @param endPoint for posting data
     * @param jsonData the JSON body to post
     * @return the HTTP response code, -1 if not connected, 0 on error
     */
    public int postATCData(String endPoint, String jsonData) {

        if (logger.isDebugEnabled()) {
            logger.debug(DBMonMetricsContext.DBMON_MODULE, "sending json to " + endPoint);
        }
        int responseCode = 0;
        final String errorMethod = "RemoteHttpCallClient.doPost()";

        try {
            // Returns -1 only when a server object exists and reports it is not connected. With no
            // server object at all, the post is still attempted.
            if(manager.getConnectedServer() != null && !manager.getConnectedServer().isConnected()) {
                return -1;
            }
            PostOffice po = manager.getPostOffice();

            // An empty map goes with the post; no extra entries are set.
            RemoteHttpCallClient client = new RemoteHttpCallClient(po, 15);
            Map<String, String> map = new HashMap<String, String>();
            RemoteHttpResponse response = client.doPost(endPoint, jsonData, map);

            responseCode = response.getHttpCode();

            // A 409 counts as "already stored". It is logged as a warning and returned before the
            // error branch.
            if (responseCode == 409) {
                logger.warn(DBMonMetricsContext.DBMON_MODULE, "Configuration is already stored in the database. No new configuration changes detected");
                return responseCode;
            }

            // On any code other than 200 or 409, both the posted JSON and the UTF-8 decoded
            // response body are logged.
            if (responseCode != 200) {
                logger.error(DBMonMetricsContext.DBMON_MODULE, "Failed to POST " + jsonData + " to " + endPoint + ". Return code " + responseCode);
                logger.error(DBMonMetricsContext.DBMON_MODULE, new String(response.getResponseBody(), "UTF8"));
            }

            if (responseCode == 200) {
                logger.info(DBMonMetricsContext.DBMON_MODULE, "Successfully sent to :"+endPoint);
            }


        } catch (ConnectionException e) {
            // A connection or service failure occurs before responseCode is assigned, so the
            // method returns 0. An encoding failure occurs after, so the real HTTP code is
            // returned.
            logger.error(DBMonMetricsContext.DBMON_MODULE, errorMethod + e.getMessage());
            logger.debug(DBMonMetricsContext.DBMON_MODULE, errorMethod, e);
        } catch (ServiceException e) {
            logger.error(DBMonMetricsContext.DBMON_MODULE, errorMethod + e.getMessage());
            logger.debug(DBMonMetricsContext.DBMON_MODULE, errorMethod, e);
        } catch (UnsupportedEncodingException e) {
            logger.error(DBMonMetricsContext.DBMON_MODULE, errorMethod + e.getMessage());
            logger.debug(DBMonMetricsContext.DBMON_MODULE, errorMethod, e);
        }
        return responseCode;
    }

    public void connectionDown() {
        isConnectionUp = false;
        this.logger.info(DBMonMetricsContext.DBMON_MODULE, "Agent/EM Connection is down.");
    }

    /**
     * Does nothing, and leaves isConnectionUp unchanged, unless the manager says data should be
     * sent.
     */
    public void connectionUp() {
        if (manager.shouldSendData()) {
            this.isConnectionUp = true;
            logger.info(DBMonMetricsContext.DBMON_MODULE, "Agent/EM Connection is up. Posting new Configuration");
            // An empty file type reads config/configure.json. The base configuration is posted
            // whatever the read returns.
            String jsonString = loadConfigureJson("");
            postATCData(CONFIGURE_ENDPOINT, jsonString);

            if (dbMonMetricsContext.getDbDetailsSchema().isCluster()) {
                // Reads config/configureCluster.json and posts it only if it was read and is
                // non-empty.
                String jsonStringForSlave = loadConfigureJson("Cluster");
                if (jsonStringForSlave != null && !jsonStringForSlave.isEmpty()) {
                    postATCData(CONFIGURE_ENDPOINT, jsonStringForSlave);
                }
            }
            checkForGraphData(this);
        }
    }

    /**
     * Static, so one flag covers all instances. Nothing shown ever sets it back to false.
     */
    private static boolean atcGraphDataSent = false;

    /**
     * Sets the flag only the first time a connected manager is passed in; later calls change
     * nothing.
     */
    public static void checkForGraphData(DBMonATCManager mgr) {
        if (!atcGraphDataSent && mgr.isConnectionUp()) {
            atcGraphDataSent = true;
        }
    }

    public boolean isConnectionUp() {
        return isConnectionUp;
    }


    /**
     * Builds <extensionDirectory>/config/configure<fileType>.json. Returns "" if the file is
     * absent and null on a read error. Otherwise it returns the non-comment lines joined with no
     * line separators.
     */
    public String loadConfigureJson(String fileType) {

        File f = new File(dbMonMetricsContext.getDbInfoSchema().getExtensionDirectory() + File.separator + "config" + File.separator + "configure" + fileType + ".json");
        if(!f.exists()) {
            return "";
        }

        BufferedReader in = null;
        try {
            StringBuilder sb = new StringBuilder();
            in = new BufferedReader(new FileReader(f));
            String line = null;
            while ((line = in.readLine()) != null) {
                // skip comment lines
                if (! line.trim().startsWith("#")) {
                    sb.append(line);
                }
            }
            return sb.toString();
        } catch (FileNotFoundException e) {
            // Reached if the file disappears between the exists check and opening it.
            logger.error(DBMonMetricsContext.DBMON_MODULE, f + " file does not exist");
        } catch (IOException e) {
            logger.error(DBMonMetricsContext.DBMON_MODULE, f + " file read error");
        } finally {
            // Closing in finally releases the reader on both success and error; a failure to close
            // is only logged at debug level.
            try {
                if (in != null) {
                    in.close();
                }
            } catch (IOException e) {
                logger.debug(DBMonMetricsContext.DBMON_MODULE, "", e);
            }
        }
        return null;
    }

    public DBMonMetricsContext getDbMonMetricsContext() {
        return dbMonMetricsContext;
    }

    public void setDbMonMetricsContext(DBMonMetricsContext dbMonMetricsContext) {
        this.dbMonMetricsContext = dbMonMetricsContext;
    }
}
