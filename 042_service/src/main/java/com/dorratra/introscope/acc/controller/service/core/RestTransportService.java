/*
 * Runs the controller service against a configuration server reached over REST. start refuses to
 * record the agent or register the watcher when no configuration server endpoint is configured,
 * which also makes a later stop do nothing. The endpoint it supplies is a copy of the configured
 * one that, when asked, fills the controller's environment with the server url, token, optional
 * proxy settings and the self-signed certificate flag, all read from configuration and the agent's
 * properties.
 */
package com.dorratra.introscope.acc.controller.service.core;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.util.properties.IndexedProperties;

import java.util.Map;

@SuppressWarnings("UnusedDeclaration")
public class RestTransportService extends BaseControllerService {
    @Override
    @SuppressWarnings("UnusedDeclaration")
    public void start(final IAgent agent) {
        LOGGER.logDebugMessage("Starting ACC Controller Over REST");

        // Returns before super.start, leaving the agent null, so stop skips stopping a process
        // this service never launched.
        if (getServerEndPoint() == null) {
            LOGGER.logInfoMessage(formatWatcherMessage("Could not launch ACC Controller Process because ACC Configuration Server url is not set to a valid value"));
            return;
        }

        // The agent must be set before registerWatcher, which reaches the heartbeat through it.
        super.start(agent);
        registerWatcher();
    }

    @SuppressWarnings("UnusedDeclaration")
    public void stop(final IAgent agent) throws Exception {
        LOGGER.logDebugMessage("Stopping ACC Controller Over REST");

        super.stop(agent);
    }

    @Override
    protected ServerEndPoint getServerEndPoint() {
        // A new wrapper is built on every call, so the launch picks up the current configured
        // endpoint.
        ServerEndPoint ep = AccCtrlServiceConfiguration.getConfigServerEndPoint();

        return ep == null ? null : new ServerEndPoint(ep) {
            @Override
            public void addConnectionProperties(final Map<String, String> env) {
                env.put("com.ca.apm.acc.transport.isengard", Boolean.FALSE.toString());
                env.put("com.ca.apm.acc.controller.configurationServer.url", getLocation());
                env.put("com.ca.apm.acc.controller.configurationServer.token", AccCtrlServiceConfiguration.getConfigserverToken());

                setEnvWithProperty(env, "com.ca.apm.acc.controller.configurationServer.proxy.host",
                        "agentManager.httpProxy.host");
                setEnvWithProperty(env, "com.ca.apm.acc.controller.configurationServer.proxy.port",
                        "agentManager.httpProxy.port");
                setEnvWithProperty(env, "com.ca.apm.acc.controller.configurationServer.proxy.user.name",
                        "agentManager.httpProxy.username");
                setEnvWithProperty(env, "com.ca.apm.acc.controller.configurationServer.proxy.password",
                        "agentManager.httpProxy.password");
                setEnvWithProperty(env, "com.ca.apm.acc.controller.configurationServer.proxy.realm",
                        "agentManager.httpProxy.realm");
                IndexedProperties indexedProperties = agent.IAgent_getIndexedProperties();
                // Defaults to false, so self-signed certificates are trusted only when the agent
                // property is set to true.
                boolean ignore = indexedProperties.getBooleanProperty("com.ca.apm.acc.controller.certificate.ignore", false);
                env.put("com.ca.apm.acc.cs.trustSelfSignedCerts", "" + ignore);
            }

            public void setEnvWithProperty(final Map<String, String> env, final String configServerProperty, final String agentProperty) {
                IndexedProperties indexedProperties = agent.IAgent_getIndexedProperties();
                // The configuration-server key wins when the agent properties contain it;
                // otherwise the agent proxy key is read. Example: with only
                // agentManager.httpProxy.host=proxy1 set, env gets the proxy host key set to
                // proxy1.
                String readProperty = indexedProperties.containsKey(configServerProperty) ? configServerProperty : agentProperty;
                if (readProperty != null) {
                    String value = indexedProperties.getProperty(readProperty);
                    // A missing value leaves the key out of env rather than writing null.
                    if (value != null) {
                        env.put(configServerProperty, value);
                    }
                }
            }
        };
    }
}
