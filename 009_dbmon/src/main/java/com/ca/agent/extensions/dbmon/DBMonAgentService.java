package com.ca.agent.extensions.dbmon;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.service.IAgentService;
import com.dorratra.util.io.ExtendedFile;

import java.util.Map;

/**
 * The database monitoring extension's service plugin: starts the DBMon service for the database
 * kind its plugin names by the schema file in the extension's config folder (plugin attribute
 * Schema-File, e.g. postgresql.json), with the extension's folder (the one above the extension
 * jar's folder) holding bundle.properties and config. The DBMon service starts once the agent has
 * its server connection (its app map manager observes it), on a thread of its own.
 */
public class DBMonAgentService implements IAgentService {

    public static final String SCHEMA_FILE_PARAMETER = "Schema-File";

    public int IAgentService_getServiceVersion() {
        return 2;
    }

    public void IAgentService_startService(final IAgent agent, Map parameters) throws Exception {
        final ExtendedFile extensionDir = agent.IAgent_getExtensionAdministrator().getExtensionDirectoryFromServiceParameters(parameters);
        final String schemaFile = (String) parameters.get(SCHEMA_FILE_PARAMETER);
        Thread starter = new Thread(new Runnable() {
            public void run() {
                try {
                    while (agent.IAgent_getIsengardServerConnection() == null) {
                        Thread.sleep(500);
                    }
                    new DBMonService().startServiceFromExtension(agent, extensionDir, schemaFile);
                } catch (Exception e) {
                    agent.IAgent_getModuleFeedback().error(DBMonMetricsContext.DBMON_MODULE, "Unable to start database monitoring for " + schemaFile, e);
                }
            }
        }, "Thread-DBMonStarter-" + schemaFile);
        starter.setDaemon(true);
        starter.start();
    }
}
