package com.dorratra.introscope.acc.controller.service.core;

/**
 * A central location to hold all constants linked with the service and shared across other
 * controller components.
 */
public final class AccCtrlServiceConstants {

    // API versions
    public static final String API_VERSION10 = "1.0";
    public static final String API_VERSION20 = "2.0";

    /**
     * Shared with other controller components, so a change must be made everywhere the value is
     * compared.
     */
    public static final String MAGIC_HANDSHAKE = "APMACC-Controller";

    // name of the controller directory
    public static final String ACC_CONTROLLER_DIR_NAME = "APMCommandCenterController";
    
    /**
     * Keys in the com.ca.apm.acc namespace, separate from the introscope.agent.acc.* properties
     * read in AccCtrlServiceConfiguration.
     */
    public static final String ACC_TRANSPORT_ISENGARD_ENABLED = "com.ca.apm.acc.transport.isengard";
    public static final String ACC_TRANSPORT_ISENGARD_EM_URL = "com.ca.apm.acc.em.location";
    public static final String ACC_TRANSPORT_ISENGARD_AUTH_TOKEN = "com.ca.apm.acc.em.authtoken";
    
    // pid of the agent process
    public static final String AGENT_PID_PROP = "acc.agent.pid";
    
    /**
     * Has the same suffix as the agent property
     * introscope.agent.acc.controller.configurationServer.url, but a different prefix; the two are
     * different keys.
     */
    public static final String ACC_CONFIG_SERVER_URL =
            "com.ca.apm.acc.controller.configurationServer.url";

    /**
     * Likewise differs from introscope.agent.acc.controller.configurationServer.token only by
     * prefix.
     */
    public static final String ACC_CONFIG_SERVER_TOKEN =
            "com.ca.apm.acc.controller.configurationServer.token";

    /**
     * Proxy host, port, user name, password and realm all share the configurationServer.proxy
     * prefix.
     */
    public static final String ACC_CONFIG_SERVER_PROXY_HOST =
            "com.ca.apm.acc.controller.configurationServer.proxy.host";
    
    public static final String ACC_CONFIG_SERVER_PROXY_PORT =
            "com.ca.apm.acc.controller.configurationServer.proxy.port";
    
    public static final String ACC_CONFIG_SERVER_PROXY_USER_NAME =
            "com.ca.apm.acc.controller.configurationServer.proxy.user.name";
    
    public static final String ACC_CONFIG_SERVER_PROXY_PASSWORD =
            "com.ca.apm.acc.controller.configurationServer.proxy.password";
    
    public static final String ACC_CONFIG_SERVER_PROXY_REALM =
            "com.ca.apm.acc.controller.configurationServer.proxy.realm";
    
    public static final String ACC_CERTIFICATE_IGNORE =
            "com.ca.apm.acc.cs.trustSelfSignedCerts";

    // name of the file holding console output from the controller process
    public static final String CONSOLE_OUTPUT_FILE = "output.log";

    // property holding the agent logs directory
    public static final String AGENT_LOGS_DIR_PROPERTY = "introscope.agent.logs.dir";
    
    // property used to specify if ACC controller process redirects its stream to /dev/null
    public static final String ACC_SHOULD_REDIRECT_PROCESS_OUTPUT_STREAM_TO_NULL =
            "com.ca.apm.acc.service.shouldRedirectProcessOutputStreamToNull";
}
