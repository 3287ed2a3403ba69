package com.dorratra.introscope.spec.server;

/**
 * Constants used throughout the server and agent.
 */
public interface KIntroscopeConstants {

    /**
     * Introscope rights to agents should be in this group.
     */
    static final String kAgentGroup = "Agent";

    /**
     * Agent credentials.
     */
    static final String  kAgentPassword = "<AGENT_PASSWORD>";

    /** Alias wherein the agent stores the auth item for auth with the EM */
    static final String  kAgentPasswordSecStoreAlias = "WilyAgentAuthItem";

    /**
     * Introscope rights to server components should be in this group.
     */
    static final String kServerGroup = "Server";
    /**
     * Server credentials used with the current Sec Man instance (or a new one).
     */
    static final String kServerPassword = "<SERVER_PASSWORD>";

    /**
     * Introscope rights to the workstation should be in this group.
     */
    static final String kWorkstationGroup = "Workstation";
    /**
     * Workstation credentials used with the current Sec Man instance (or a new one).
     */
    static final String kWorkstationPassword = "<WORKSTATION_PASSWORD>";

    /**
     * A reasonable default value for data points.
     */
    static final int kDefaultDataPoints = 32;

    /**
     * The default period in seconds between data points
     */
    static final int kMasterClockPeriodInSeconds = 15;
    
    /**
     * The default period in milliseconds between data points collected by agents.
     * Note: in order to calculate 15-second average values reliably, this value should be an even divisor of 15 seconds.
     */
    static final int kAgentDefaultHarvestingPeriodInMillis = 7500;
        
    /**
     * The default period in milliseconds between samples of transitory metrics collected by agents.
     * Note: in order to calculate 15-second average values reliably, this value should be an even divisor of kAgentDefaultHarvestingPeriodInMillis.
     */
    static final int kAgentDefaultPollingPeriodInMillis = 2500;
    
    /**
     * Extension type name for the Enterprise Manager. It is a plain identifier, not a file or
     * class name.
     */
    static final String kEnterpriseManagerExtensionType = "Introscope-EnterpriseManager";
    
    /**
     * Extension type name for the console, the counterpart of kEnterpriseManagerExtensionType.
     */
    static final String kConsoleExtensionType = "Introscope-Console";

    /** property name to switch kIsNotASCII flag ON (i.e. 'no strings should be in ASCII') */
    static final String kNotAsciiPlatformProperty        = "platform.notASCII";
    /** Common property name for setting the default encoding. */
    static final String kFileEncodingProperty            = "file.encoding";
    /** ASCII file encoding */
    static final String kAsciiFileEncoding               = "ISO8859-1";
    /** default file encoding */
    static final String kDefaultFileEncoding             = "UTF-8";


    /**
     * Servlet context attribute keys. The code that stores an object and the code that reads it
     * must use the same key string, so renaming a value breaks that lookup.
     */
    static final String kIntroscopePostOfficeServletContextAttribute = "introscope.postoffice";

    static final String kIntroscopeConnectionManagerServletContextAttribute = "introscope.connection.manager";
    
    static final String kIntroscopeBootstrapSessionTokenServletContextAttribute = "introscope.bootstrap.session.token";

    static final String kIntroscopeEMServletContextAttribute = "introscope.em";

    /**
     * WebView parameter names. These are the keys looked up, not their values. Host and port
     * settings are separate keys.
     */
    static final String kIntroscopeWebViewFqdnHostParameter = "introscope.webview.fqdn.host";
    static final String kIntroscopeWebViewSaaSParameter = "introscope.webview.saas";
    static final String kIntroscopeWebViewEMHostParameter = "introscope.webview.enterprisemanager.tcp.host";
    static final String kIntroscopeWebViewEMPortParameter = "introscope.webview.enterprisemanager.tcp.port";
    static final String kIntroscopeWebViewEMWebServerPortParameter = "introscope.webview.enterprisemanager.webserver.tcp.port";
    static final String kIntroscopeWebViewEMRESTBaseParameter = "introscope.webview.enterprisemanager.rest.base";

    /**
     * Parameter key only. The retry behaviour it controls is read elsewhere.
     */
    static final String kIntroscopeWebViewStartupRetryConnectParameter = "introscope.webview.startup.retryconnection";
    
    /**
     * Parameter key for the interval between Enterprise Manager checks at WebView startup.
     */
    static final String kIntroscopeWebViewEmCheckIntervalParameter = "introscope.webview.startup.emcheck.interval";
    /**
     * Unit is seconds, matching the parameter above.
     */
    static final int kIntroscopeWebViewEmCheckIntervalInSecondssDefault = 10;

    /** Number of seconds after which the watchdog checking properties file changes changes content */
    static final long kIntroscopeWebViewPropertiesFileWatchdogInSeconds = 180;

    /**
     * Parameter key naming the SMTP mail server setting, not a server address.
     */
    static final String kWebViewSMTPMailServer = "introscope.webview.smtp.mail.server";

    /**
     * Property key string ("introscope.config"), not a directory path.
     */
    static final String kIntroscopeConfirDir = "introscope.config";

    /**
     * Property key under the enterprisemanager.jdbc namespace.
     */
    static final String kQuerymode ="introscope.enterprisemanager.jdbc.newquerytype";

    /**
     * Jetty buffer and header sizes in bytes: 16 KiB input and 32 KiB output.
     */
    static final int    kDefaultJettyInputBufferSize = 16384;
    static final int    kDefaultJettyOutputBufferSize = 32768;
    /**
     * Response and request header limits, 8 KiB each.
     */
    static final int    kDefaultJettyResposneHeaderSize = 8192;
    static final int    kDefaultJettyRequestHeaderSize = 8192;

}
