/*
 * Declares configuration property keys, their allowed word values and their default values for the
 * agent, the server, the workstation, the web view and related services, all as public static
 * fields of an abstract class that has no methods and cannot be instantiated directly. Most keys
 * are dotted strings paired by name with a nearby default of type int, long, boolean, Boolean or
 * String. Some keys are built from others by concatenation or carry a {0} slot for a number.
 * Fields that are static final, of primitive or String type and given a constant initializer are
 * compile-time constants: javac copies their values into every class that uses them, so those
 * classes must be recompiled after any change here. The fields built from File.separator,
 * System.getProperty, Boolean objects or a HashSet, and the fields declared without final, are set
 * when this class is initialized and are read from it at run time.
 */
package com.dorratra.introscope.install;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * This class contains the 
 * 1) Hot property Keys 
 * 2) possible values for the keys 
 * 3) Hot property default values 
 * 4)Constants used for ES Related Configuration
 */
public abstract class KIntroscopeConfigConstants {

    // Agent transport protocols
    public static final String kProtocolTCP = "TCP";
    /**
     * The two transport protocol names are upper case. The default transport
     * kDefaultAgentServerTransport repeats the text "TCP" as its own literal, so renaming the
     * value here leaves that default unchanged. Both are compile-time constant strings, so equal
     * text is interned and compares equal with equals and also with ==.
     */
    public static final String kProtocolUUDP = "UUDP";

    // Agent startup
    public static final String kAgentTurnOn = "com.dorratra.introscope.agentTurnOn";
    /**
     * The long key and kAgentProfilePathShortKey name one setting in two spellings. Nothing in
     * this class ties the two strings together, so renaming one leaves the other as it was.
     */
    public static final String kAgentProfilePathKey = "com.dorratra.introscope.agentProfile";
    public static final String kAgentProfilePathShortKey = "agentProfile";
    /**
     * Despite the Key suffix, this holds a path value: "./" followed by the same text as
     * kDefaultAgentProfileFileName. java.io.File resolves such a relative path against the
     * user.dir working directory. The file name is repeated as a literal rather than concatenated,
     * so renaming the profile file needs both edits to keep them equal.
     */
    public static final String kDefaultAgentProfilePathKey = "./IntroscopeAgent.profile";
    public static final String kAgentProfileResourceLocationKey = "com.dorratra.introscope.agentResource";
    public static final String kAgentPathKey = "com.dorratra.introscope.agentLocation";
    /**
     * kAgentName is a bare file name, while kDefaultAgentPathKey below holds "./" plus the same
     * text as a separate literal, so the two must be renamed together to stay in step.
     */
    public static final String kAgentName = "Agent.jar";
    public static final String kDefaultAgentPathKey = "./Agent.jar";
    public static final String kAgentNoRedefNoRetransName = "AgentNoRedefNoRetrans.jar";
    public static final String kDisplayVirtualMachines = "com.dorratra.introscope.displayVirtualMachines";
    public static final String kVirtualMachineDisplayName = "com.dorratra.introscope.virtualMachineDisplayName";
    public static final String kVirtualMachineId = "com.dorratra.introscope.virtualMachineId";
    public static final String kAgentDeactivated = "com.dorratra.introscope.agentDeactivated";
    public static final String kAgentAttach = "com.dorratra.introscope.agentAttach";
    public static final String kAgentRedefineClasses = "com.dorratra.introscope.agentRedefineClasses";
    /**
     * With these two separators, a string such as "a=1,b=2" splits on "," into "a=1" and "b=2",
     * and each of those splits on "=" into a name and a value. Neither character is a
     * regular-expression metacharacter, so String.split treats both literally.
     */
    public static final String kArgumentPropertySplitter = ",";
    public static final String kArgumentPropertySeparator = "=";
    public static final String kAgentPlatformMonitorSystemPropertyKey = "introscope.agent.platform.monitor.system";
    /**
     * The validate check count key pairs with kDefaultPlatformMonitorValidateCheckCount, declared
     * further down with the connection defaults as the int 24.
     */
    public static final String kAgentPlatformMonitorValidateCheckCount = "introscope.agent.platform.validateCheckCount";
    public static final String kAgentSocketsReportRateMetrics = "introscope.agent.sockets.reportRateMetrics";
    /**
     * Holds the same key text as kAgentMetricCountLimitKey further down, so both fields address
     * one property. kDefaultAgentMetricCountLimit (50000) and kMinAgentMetricCountLimit (1000) are
     * declared next to that later field.
     */
    public static final String kAgentMetricClamp = "introscope.agent.metricClamp";

    // Agent naming
    public static final char kAgentUniqueNameSeparatorChar = '%';
    public static final char kAgentInvalidProcessFallbackChar = ' ';
    public static final char kAgentInvalidNameFallbackChar = '_';
    public static final char kAgentValidFirstCharacter = 'A';
    public static final String kAgentPackageForClassWithNoPackage = "<Unnamed Package>";
    public static final String kAgentNamespaceForClassWithNoPackage = "<Unnamed Namespace>";
    public static final String kAgentUnknownAssembly = "<Unknown Assembly>";
    /**
     * The cloned-name separator is a hyphen, unlike the '%' unique-name separator above.
     * kClonedAgentDefaultValue gives the cloned agent key a boolean default of false.
     */
    public static final char kAgentClonedNameSeparatorChar = '-';
    public static final String kClonedAgentPropertyKey = "introscope.agent.clonedAgent";
    public static final boolean kClonedAgentDefaultValue = false;

    // Agent to Enterprise Manager connection
    public static final String kAgentServerConnectionOrderPropertyKey = "introscope.agent.enterprisemanager.connectionorder";
    /**
     * The long-form connection keys share the prefix ending in enterprisemanager.transport.tcp.,
     * and the TLS hostname setting sits one level deeper under tcp.tls. Their defaults appear
     * later as kDefaultAgentServerTCP constants, for example port 5001, read buffer 1024 and write
     * buffer 32768.
     */
    public static final String kAgentServerTCPHostnamePropertyKey = "introscope.agent.enterprisemanager.transport.tcp.host";
    public static final String kAgentServerTCPPortPropertyKey = "introscope.agent.enterprisemanager.transport.tcp.port";
    public static final String kAgentServerTCPLocalPortPropertyKey = "introscope.agent.enterprisemanager.transport.tcp.local.port";
    public static final String kAgentServerTCPLocalIPAddressPropertyKey = "introscope.agent.enterprisemanager.transport.tcp.local.ipaddress";
    public static final String kAgentServerTCPReadBufferPropertyKey = "introscope.agent.enterprisemanager.transport.tcp.readBufferSize";
    public static final String kAgentServerTCPWriteBufferPropertyKey = "introscope.agent.enterprisemanager.transport.tcp.writeBufferSize";
    /**
     * The key text marks this timeout in seconds, and its default
     * kDefaultAgentServerTCPSocketReadTimeoutInSeconds is 60. The server listener default
     * kServerAgentLIstenerDefaultTCPSocketReadTimeout is 20 * 60 * 1000 = 1,200,000, a millisecond
     * figure, so the two values are in different units and cannot be compared directly.
     */
    public static final String kAgentServerTCPSocketReadTimeoutInSecondsPropertyKey = "introscope.agent.enterprisemanager.transport.tcp.socketReadTimeoutInSeconds";
    public static final String kAgentServerTCPCipherSuitesPropertyKey = "introscope.agent.enterprisemanager.transport.tcp.ciphersuites";
    public static final String kAgentServerTCPTruststorePropertyKey = "introscope.agent.enterprisemanager.transport.tcp.truststore";
    public static final String kAgentServerTCPTrustPasswordPropertyKey = "introscope.agent.enterprisemanager.transport.tcp.trustpassword";
    public static final String kAgentServerTCPKeystorePropertyKey = "introscope.agent.enterprisemanager.transport.tcp.keystore";
    public static final String kAgentServerTCPKeyPasswordPropertyKey = "introscope.agent.enterprisemanager.transport.tcp.keypassword";
    public static final String kAgentServerTCPTlsValidateHostnamePropertyKey = "introscope.agent.enterprisemanager.transport.tcp.tls.validateHostname";
    /**
     * The transport key has no tcp. segment, unlike the keys above it. Its default
     * kDefaultAgentServerTransport is the upper-case text "TCP", equal to kProtocolTCP.
     */
    public static final String kAgentServerTransportPropertyKey = "introscope.agent.enterprisemanager.transport";

    // Agent manager short keys
    public static final String kAgentEMServerConnectionUrlPropertyKey = "agentManager.url";
    public static final String kAgentEMServerConnectionUrlCmdPropertyKey = "agentManager";
    public static final String kAgentEMServerCredentialShortPropertyKey = "agentManager.credential";
    /**
     * Most short keys below are the agentManager. form of a long key from the previous group, for
     * example agentManager.host against the long tcp.host key and agentManager.port against
     * tcp.port. The url, command, credential, socket factory, httpProxy and tryIPAddr keys have no
     * long counterpart in this class.
     */
    public static final String kAgentServerTCPHostnameShortPropertyKey = "agentManager.host";
    public static final String kAgentServerTCPPortShortPropertyKey = "agentManager.port";
    public static final String kAgentServerTransportShortPropertyKey = "agentManager.transport";
    public static final String kAgentServerTCPSocketFactoryShortPropertyKey = "agentManager.socketfactory";
    public static final String kAgentServerTCPLocalPortShortPropertyKey = "agentManager.localPort";
    public static final String kAgentServerTCPLocalIPAddressShortPropertyKey = "agentManager.localIpaddress";
    public static final String kAgentServerTCPReadBufferShortPropertyKey = "agentManager.readBufferSize";
    public static final String kAgentServerTCPWriteBufferShortPropertyKey = "agentManager.writeBufferSize";
    public static final String kAgentServerTCPSocketReadTimeoutInSecondsShortPropertyKey = "agentManager.socketReadTimeoutInSeconds";
    /**
     * Short and long spellings differ in case and wording, for example keyStore and
     * keyStorePassword here against keystore and keypassword in the long form. One form therefore
     * cannot be derived from the other by swapping the prefix alone.
     */
    public static final String kAgentServerTCPKeystoreShortPropertyKey = "agentManager.keyStore";
    public static final String kAgentServerTCPKeyPasswordShortPropertyKey = "agentManager.keyStorePassword";
    public static final String kAgentServerTCPCipherSuitesShortPropertyKey = "agentManager.cipherSuites";
    public static final String kAgentServerTCPTruststorePropertyShortKey = "agentManager.trustStore";
    public static final String kAgentServerTCPTrustPasswordShortPropertyKey = "agentManager.trustStorePassword";
    /**
     * Unlike its neighbours, this field name lacks the ShortPropertyKey ending. Its text
     * agentManager.tls.validateHostname pairs with the long key ending in
     * tcp.tls.validateHostname.
     */
    public static final String kAgentServerTCPValidateHostname = "agentManager.tls.validateHostname";
    public static final String kAgentServerProxyHostShortPropertyKey = "agentManager.httpProxy.host";
    public static final String kAgentServerProxyPortShortPropertyKey = "agentManager.httpProxy.port";
    public static final String kAgentServerProxyUserShortPropertyKey = "agentManager.httpProxy.username";
    public static final String kAgentServerProxyPwdShortPropertyKey = "agentManager.httpProxy.password";
    public static final String kAgentServerProxyRealmShortPropertyKey = "agentManager.httpProxy.realm";
    public static final String kAgentServerTryIPAddrShortPropertyKey = "agentManager.http.tryIPAddr";
    /**
     * Despite the Key suffix, this is the literal suffix ".1". It already carries its leading dot,
     * so appending it to kAgentEMServerConnectionUrlPropertyKey gives "agentManager.url.1" without
     * any extra separator.
     */
    public static final String kAgentDefaultServerConnectionUrlSuffixKey = ".1";

    // Connection URL protocols
    public static final String kHttpsProtocol = "https";
    public static final String kHttpProtocol = "http";
    public static final String kSSLProtocol = "ssl";
    public static final String kTcpProtocol = "tcp";
    public static final String kWssProtocol = "wss";
    public static final String kWsProtocol = "ws";

    // Socket factories
    public static final String kAgentServerTCPSocketFactory = "com.dorratra.isengard.postofficehub.link.net.DefaultSocketFactory";
    public static final String kAgentServerSSLSocketFactory = "com.dorratra.isengard.postofficehub.link.net.SSLSocketFactory";
    public static final String kAgentServerHttpSocketFactory = "com.dorratra.isengard.postofficehub.link.net.HttpTunnelingSocketFactory";
    public static final String kAgentServerHttpsSocketFactory = "com.dorratra.isengard.postofficehub.link.net.HttpsTunnelingSocketFactory";
    public static final String kAgentServerObfuscatedSocketFactory = "com.dorratra.isengard.postofficehub.link.net.ObfuscatedSocketFactory";

    /**
     * kAgentDefaultLoggerDelayPropertyKey on the next line holds the int 0, not a key, despite its
     * name. It is the default declared beside the logger delay key.
     */
    public static final String kAgentLoggerDelayPropertyKey = "introscope.agent.logger.delay";
    public static final int kAgentDefaultLoggerDelayPropertyKey = 0;
    public static final String kAgentDefaultConnectionKey = "DEFAULT";
    /**
     * The key text marks the failback retry interval in seconds, and its int default on the next
     * line is 0.
     */
    public static final String kAgentServerFailbackRetryIntervalPropertyKey = "introscope.agent.enterprisemanager.failbackRetryIntervalInSeconds";
    public static final int kDefaultAgentServerFailbackRetryInterval = 0;
    public static final String kDefaultAgentProfileFileName = "IntroscopeAgent.profile";
    public static final String kDefaultAgentServerTransport = "TCP";
    public static final String kDefaultAgentServerTCPHostname = "localhost";
    public static final String kDefaultAgentServerTCPLocalIP = "localhost";
    /**
     * The default agent port is the int 5001. kDefaultConsoleServerPortString holds the same
     * number as the String "5001". The two are separate literals, so a change to one must be
     * copied to the other by hand to keep them equal.
     */
    public static final int kDefaultAgentServerTCPPort = 5001;
    public static final int kDefaultAgentServerTCPLocalPort = -1;
    /**
     * The write buffer default is 32768, that is 32 * 1024, while the read buffer default is 1024,
     * so the write side is 32 times larger. Both are ints.
     */
    public static final int kDefaultAgentServerTCPWriteBufferSize = 32768;
    public static final int kDefaultAgentServerTCPReadBufferSize = 1024;
    public static final int kDefaultAgentServerTCPSocketReadTimeoutInSeconds = 60;
    public static final int kAgentReconnectDefaultDelayInSeconds = 15;
    public static final int kDefaultPlatformMonitorValidateCheckCount = 24;
    public static final String kReduceAgentMemoryOverhead = "introscope.agent.reduceAgentMemoryOverhead";

    // Agent process and auto naming
    public static final String kAgentForceMainClassNamePropertyKey = "introscope.agent.customProcessName";
    public static final String kAgentFallbackMainClassNamePropertyKey = "introscope.agent.defaultProcessName";
    public static final String kDefaultAgentFallbackMainClassName = "UnknownProcess";
    /**
     * Auto naming defaults to false. Its two timing keys use different units in their key text:
     * seconds for the maximum connection delay (default 120) and minutes for the renaming interval
     * (default 10).
     */
    public static final String kAgentAutoNamingEnabledKey = "introscope.agent.agentAutoNamingEnabled";
    public static final boolean kDefaultAutoNamingEnabled = false;
    public static final String kAgentAutoNamingMaximumConnectionDelayInSeconds = "introscope.agent.agentAutoNamingMaximumConnectionDelayInSeconds";
    public static final int kDefaultAgentAutoNamingMaximumConnectionDelay = 120;
    public static final String kAgentAutoRenamingIntervalInMinutes = "introscope.agent.agentAutoRenamingIntervalInMinutes";
    public static final int kDefaultAgentAutoRenamingInterval = 10;
    public static final String kAgentNameSystemPropertyKey = "introscope.agent.agentNameSystemPropertyKey";
    /**
     * The full agent name key and the bare short key agentName name one setting in two spellings.
     * The fallbacks kDefaultAgentName "UnknownAgent" and kUnnamedAgentName "UnnamedAgent" are
     * distinct strings.
     */
    public static final String kAgentNamePropertyKey = "introscope.agent.agentName";
    public static final String kAgentNamePropertyShortKey = "agentName";
    public static final String kDefaultAgentName = "UnknownAgent";
    public static final String kUnnamedAgentName = "UnnamedAgent";
    /**
     * The reconnect delay key is declared here, but its default
     * kAgentReconnectDefaultDelayInSeconds (15) is declared earlier with the connection defaults.
     */
    public static final String kAgentReconnectDelayInSeconds = "introscope.agent.reconnectDelayInSeconds";
    public static final String kAgentThreadPriorityPropertyKey = "introscope.agent.thread.all.priority";
    /**
     * 5 equals java.lang.Thread.NORM_PRIORITY. Thread.setPriority accepts only values from
     * MIN_PRIORITY (1) to MAX_PRIORITY (10) and throws IllegalArgumentException outside that
     * range, so a changed default has to stay between 1 and 10.
     */
    public static final int kAgentDefaultThreadPriority = 5;

    // Workstation transaction tracer display
    public static final String kShowTotalDuration = "introscope.workstation.transactiontracer.showTotalDuration";
    /**
     * This key's text is the showTotalDuration key followed by ".sumAllTraceComponents". Any
     * lookup that gathers keys starting with the former therefore also returns this one.
     */
    public static final String kSumAllTraceComponents = "introscope.workstation.transactiontracer.showTotalDuration.sumAllTraceComponents";
    public static final String kDeepCorrelation = "introscope.workstation.transactiontracer.deep.correlation";
    public static final String kShowMicroSecondLabel = "introscope.workstation.transactiontracer.enableMicroSecondFeature";

    public static final String kAgentDisableLogFileAutoNamingKey = "introscope.agent.disableLogFileAutoNaming";
    public static final boolean kDefaultDisableLogFileAutoNaming = false;

    // Agent extensions
    public static final String kAgentOptionalExtensionsDirName = "extensions";
    public static final String kAgentOptionalExtensionProfilePathKey = "com.dorratra.introscope.extensionsProfile";
    public static final String kAgentOptionalExtensionProfilePathShortKey = "extensionsProfile";
    public static final String kAgentOptionalExtensionProfileResourceLocationKey = "com.dorratra.introscope.extensionsResource";
    public static final String kDefaultAgentOptionalExtensionFileName = "Extensions.profile";
    public static final String kAgentOptionalExtensionDirectoryPropertyKey = "introscope.agent.extensions.bundles.directory";
    /**
     * Not a compile-time constant, because File.separator is read at class initialization. Where
     * the separator is "/" the value is "../../extensions", and where it is "\" it is
     * "..\..\extensions". Readers fetch it from this class at run time, and touching it
     * initializes the class.
     */
    public static final String kAgentOptionalExtensionDirectoryPropertyKeyDefaultValue =
        ".." + File.separator + ".." + File.separator + "extensions";
    public static final String kAgentOptionalExtensionDirectoryPropertyMessage = "Agent Optional Extensions Directory";
    public static final String kAgentExtensionDirectoryPropertyKey = "introscope.agent.extensions.directory";
    /**
     * "core/ext" uses "/" on every platform, whereas
     * kAgentExtensionDirectoryPropertyKeyDefaultValue below is built from File.separator ("../ext"
     * or "..\ext"). Where the separator is "\", string comparisons between paths taken from the
     * two sources can differ by separator.
     */
    public static final String kAgentExtensionDirectorySuffix = "core/ext";
    public static final String kAgentExtensionDirectoryPropertyKeyDefaultValue = ".." + File.separator + "ext";
    public static final String kAgentExtensionDirectoryPropertyMessage = "Agent Extensions Directory";
    public static final String kAgentOptionalExtensionLibDirName = "lib";
    public static final String kAgentOptionalExtensionDirectivesDirName = "directives";
    public static final String kAgentOptionalExtensionBundlePropertiesName = "bundle.properties";
    /**
     * kAgentOptionalExtensionLoadListPropertyKey and
     * kAgentOptionalExtensionIncludeListHotPropertyKey hold the same key text, so both names
     * address one property. Editing only one literal would split them into two different
     * properties.
     */
    public static final String kAgentOptionalExtensionLoadListPropertyKey = "introscope.agent.extensions.bundles.load";
    public static final String kAgentOptionalExtensionExcludeListHotPropertyKey = "introscope.agent.extensions.optional.exclude";
    /**
     * The three word values of the mode key follow, all lower case: controlled, dynamic and off.
     */
    public static final String kAgentOptionalExtensionModePropertyKey = "introscope.agent.extensions.bundles.mode";
    public static final String kAgentOptionalExtensionModePropertyControlledModeValue = "controlled";
    public static final String kAgentOptionalExtensionModePropertyDynamicModeValue = "dynamic";
    public static final String kAgentOptionalExtensionModePropertyOffModeValue = "off";
    public static final String kAgentOptionalExtensionIncludeListHotPropertyKey = "introscope.agent.extensions.bundles.load";
    public static final String kAgentOptionalExtensionBootLoadColdPropertyKey = "introscope.agent.extensions.bundles.boot.load";
    public static final String kAgentCommonDirectoryPropertyKey = "introscope.agent.common.directory";
    public static final String kAgentDynamicInstrumentationEnabledPropertyKey = "introscope.autoprobe.dynamicinstrument.enabled";

    // Agent JMX
    public static final String kAgentJMXNamePrimaryKeysPropertyKey = "introscope.agent.jmx.name.primarykeys";
    public static final String kAgentJMXNameJSR77PropertyKey = "introscope.agent.jmx.name.jsr77.disable";
    public static final String kAgentJMXNameJSR77LegacyPropertyKey = "introscope.agent.jmx.name.jsr77.legacy.enable";
    public static final String kAgentJMXAttributeIgnorePropertyKey = "introscope.agent.jmx.ignore.attributes";
    public static final String kAgentJMXFilterPropertyKey = "introscope.agent.jmx.name.filter";
    public static final String kAgentJMXRateCounterFilterPropertyKey = "introscope.agent.jmx.ratecounter.name.filter";
    /**
     * The JMX list separator is ",", the same text as kArgumentPropertySplitter but a separate
     * literal, so each can be changed without affecting the other.
     */
    public static final String kAgentJMXPropertySeparator = ",";
    public static final String kAgentJMXFilterNoSubStrMatchPropertyKey = "introscope.agent.jmx.filter.nosubstringmatch";
    public static final String kAgentJMXClampProperty = "introscope.agent.jmx.clamp";
    /**
     * The PMI prefix ends in a dot, so appending a name such as x yields a key ending in
     * pmi.enable.x. kAgentPMIActivationKey is the same text without the trailing dot, so it never
     * equals a key built from this prefix.
     */
    public static final String kAgentPMIModuleEnablingPrefix = "introscope.agent.pmi.enable.";

    // Agent transaction tracer
    public static final String kAgentTransactionTracerUserIDMethodPropertyKey = "introscope.agent.transactiontracer.userid.method";
    public static final String kAgentTransactionTracerUserIDKeyPropertyKey = "introscope.agent.transactiontracer.userid.key";
    public static final String kAgentTransactionTracerReportingLimitConfigKey = "introscope.agent.transactiontracer.antifloodthreshold";
    /**
     * This clamp key ends in agent.ttClamp rather than using the transactiontracer. segment of its
     * neighbours, so a search on that segment does not find it.
     */
    public static final String kAgentTransactionTracerClamp = "introscope.agent.ttClamp";
    public static final String kAgentTransactionTracerWatchedHttpRequestHeadersPropertyKey = "introscope.agent.transactiontracer.parameter.httprequest.headers";
    public static final String kAgentTransactionTracerWatchedHttpRequestParametersPropertyKey = "introscope.agent.transactiontracer.parameter.httprequest.parameters";
    public static final String kAgentTransactionTracerWatchedHttpRequestAttributesPropertyKey = "introscope.agent.transactiontracer.parameter.httprequest.attributes";
    public static final String kAgentTransactionTracerWatchedHttpSessionAttributesPropertyKey = "introscope.agent.transactiontracer.parameter.httpsession.attributes";
    public static final String kAgentTransactionTracerHttpSessionIdCapturePropertyKey = "introscope.agent.transactiontracer.parameter.capture.sessionid";
    public static final String kAgentTransactionTracerSamplingPeriodInSecondsConfigKey = "introscope.agent.transactiontracer.sampling.periodinseconds";
    public static final String kAgentTransactionTracerRandomizedSamplingEnabledKey = "introscope.agent.transactiontracer.sampling.randomize";
    public static final String kAgentTransactionTracerSamplingEnabledKey = "introscope.agent.transactiontracer.sampling.enabled";
    public static final String kAgentTransactionTracerCrossJVMEnabledKey = "introscope.agent.transactiontracer.crossjvm.enabled";
    /**
     * The desperate fragment clamp key's default sits on the next line as the int 12, under a
     * field name that repeats the k prefix inside it.
     */
    public static final String kAgentTransactionTracerFragmentClampWhenDesperate = "introscope.agent.transactiontracer.sampling.async.fragment.desperate.clamp";
    public static final int kDefaultkAgentTransactionTracerFragmentClampWhenDesperate = 12;

    // Transaction trace sampling
    public static final String kSamplingNameFirstN = "firstn";
    public static final String kSamplingPerIntervalKey = "introscope.agent.transactiontracer.sampling.perinterval.count";
    /**
     * The firstn defaults are 15 per interval over an interval of 15. The interval is stored as a
     * long, so it widens without a cast wherever a long is expected.
     */
    public static final int kDefaultSamplingPerInterval = 15;
    public static final String kSamplingIntervalDurationKey = "introscope.agent.transactiontracer.sampling.interval.seconds";
    public static final long kDefaultSamplingIntervalDuration = 15;
    public static final String kSamplingNameRandom = "random";
    public static final String kSamplingRandomPerIntervalKey = "introscope.agent.transactiontracer.sampling.random.perinterval.count";
    public static final int kDefaultSamplingRandomPerInterval = 3;
    /**
     * The random sampling default of 3 per interval lies within the ceiling
     * kMaxSamplingRandomPerInterval of 500, and a changed default should stay at or below that
     * ceiling. The random interval default of 60 is a long.
     */
    public static final int kMaxSamplingRandomPerInterval = 500;
    public static final String kSamplingRandomIntervalDurationKey = "introscope.agent.transactiontracer.sampling.random.interval.seconds";
    public static final long kDefaultSamplingRandomIntervalDuration = 60;
    public static final String kSamplingNameFastestN = "fastestn";
    public static final String kSamplingFastestNPerIntervalKey = "introscope.agent.transactiontracer.sampling.fastestn.perinterval.count";
    public static final int kDefaultSamplingFastestNPerInterval = 2;
    /**
     * kDefaultSamplingSlowestNPerInterval (5) is declared among the fastestn fields. Both it and
     * the fastestn default of 2 lie under the shared ceiling of 50, and one long default of 60
     * serves as the interval for both fastestn and slowestn.
     */
    public static final int kDefaultSamplingSlowestNPerInterval = 5;
    public static final int kMaxSamplingFastestNSlowestNPerInterval = 50;
    public static final String kSamplingFastestNIntervalDurationKey = "introscope.agent.transactiontracer.sampling.fastestn.interval.seconds";
    public static final long kDefaultSamplingFastestNSlowestNIntervalDuration = 60;
    public static final String kSamplingNameSlowestN = "slowestn";
    public static final String kSamplingSlowestNPerIntervalKey = "introscope.agent.transactiontracer.sampling.slowestn.perinterval.count";
    public static final String kSamplingSlowestNIntervalDurationKey = "introscope.agent.transactiontracer.sampling.slowestn.interval.seconds";
    public static final String kSamplingEnabledSetKey = "introscope.agent.transactiontracer.sampling.enabled.set";
    /**
     * The HashSet copies the three names that Arrays.asList wraps: fastestn, slowestn and random.
     * HashSet iteration order is unspecified, so nothing should rely on the order of these names.
     * final binds this field to one set object but does not stop changes to the set's contents.
     */
    public static final Set<String> kDefaultSamplingEnabledSet = new HashSet<>(Arrays.asList(new String[] {
        kSamplingNameFastestN, kSamplingNameSlowestN, kSamplingNameRandom }));

    /**
     * The component count clamp default (5000) and the head filter clamp default (30) pair with
     * the two keys above them. kTransactionTraceMaxHelpers (16) has no key in this class.
     */
    public static final String kTransactionTraceComponentCountLimit = "introscope.agent.transactiontrace.componentCountClamp";
    public static final String kTransactionTraceHeadFilterLimit = "introscope.agent.transactiontrace.headFilterClamp";
    public static final int kTransactionTraceComponentCountDefaultLimit = 5000;
    public static final int kTransactionTraceHeadFilterDefaultLimit = 30;
    public static final int kTransactionTraceMaxHelpers = 16;

    // Synthetic transactions
    public static final String kAgentSyntheticTransactionTracerHeaderNamesPropertyKey = "introscope.agent.synthetic.header.names";
    public static final String kAgentSyntheticTransactionTracerUserNamePropertyKey = "introscope.agent.synthetic.user.name";
    public static final String kAgentSyntheticTransactionTracerSyntheticNodeNamePropertyKey = "introscope.agent.synthetic.node.name";
    public static final String kAgentSyntheticTransactionTracerNonSyntheticNodeNamePropertyKey = "introscope.agent.non.synthetic.node.name";

    /**
     * The feature switches from here to kDisableProcessCPUUtilization are keys only. The one
     * exception is the web app support start delay, whose key text marks it in seconds and whose
     * int default is 5.
     */
    public static final String kAgentDebugModeActivationKey = "introscope.agent.debug.activate";
    public static final String kAgentWebAppSupportStartDelayInSecondsKey = "introscope.agent.webappsupport.startDelayInSeconds";
    public static final int kDefaultAgentWebAppSupportStartDelayInSeconds = 5;
    public static final String kAgentPMIActivationKey = "introscope.agent.pmi.enable";
    public static final String kAgentJMXActivationKey = "introscope.agent.jmx.enable";
    public static final String kAgentJMXMaxPollDurationActivationKey = "introscope.agent.jmx.maxpollingduration.enable";
    public static final String kAgentJMXRateCounterActivationKey = "introscope.agent.jmx.ratecounter.enable";
    public static final String kAgentJMXRateCounterResetActivationKey = "introscope.agent.jmx.ratecounter.reset.enable";
    public static final String kAgentJMXCompositeDataActivationKey = "introscope.agent.jmx.compositedata.enable";
    public static final String kAgentWLDFActivationKey = "introscope.agent.wldf.enable";
    public static final String kAgentJRockitActivationKey = "introscope.agent.jrockit.enable";
    public static final String kDisableAggregateCPUUtilization = "introscope.agent.disableAggregateCPUUtilization";
    public static final String kDisableProcessCPUUtilization = "introscope.agent.disableProcessCPUUtilization";

    // Metric aging
    public static final String kAgentMetricExplosionTurnOn = "introscope.agent.metricAging.turnOn";
    public static final boolean kDefaultAgentMetricExplosionTurnOn = false;
    public static final String kAgentMetricExplosionOverride = "introscope.agent.metricAging.hidden.overrride.defaults";
    public static final boolean kDefaultAgentMetricExplosionOverride = false;
    public static final String kAgentMetricExplosionHeartbeatInteval = "introscope.agent.metricAging.heartbeatInterval";
    public static final int kDefaultAgentMetricExplosionHeartbeatInterval = 86400;
    public static final int kLowAgentMetricExplosionHeartbeatInterval = 120;
    public static final String kAgentMetricExplosionDataChunk = "introscope.agent.metricAging.dataChunk";
    public static final int kDefaultAgentMetricExplosionDataChunk = 500;
    /**
     * Despite the Default prefix, this field holds a property key ending in
     * metricAging.metricExclude.ignore, not a default value.
     */
    public static final String kDefaultAgentMetricExplosionExclusionList = "introscope.agent.metricAging.metricExclude.ignore";
    /**
     * The timeslice default (180000) is declared before the key it pairs with on the next line.
     */
    public static final int kDefaultAgentMetricExplosionTimeslices = 180000;
    public static final String kAgentMetricExplosionTimeslices = "introscope.agent.metricAging.numberTimeslices";

    // SQL agent
    public static final String kSQLAgentMaxNormalizedSQLLengthConfigKey = "introscope.agent.sqlagent.sql.maxlength";
    /**
     * The SQL length default (990) and the normalizer error count (5) are ints. The statement
     * clamp default kSQLStmtDefaultClamp is the String "100", so it must be parsed before use as a
     * number, and the compiler cannot catch a non-numeric edit to it.
     */
    public static final int kSQLAgentDefaultNormalizedMaxSQLLength = 990;
    public static final String kSQLAgentParticipateInBlameConfigKey = "introscope.agent.sqlagent.useblame";
    public static final boolean kSQLAgentDefaultParticipateInBlame = true;
    public static final String kSQLAgentNormalizerExtensionName = "introscope.agent.sqlagent.normalizer.extension";
    public static final String kSQLAgentNormalizerExtensionErrorCount = "introscope.agent.sqlagent.normalizer.extension.errorCount";
    public static final int kSQLAgentDefaultNormalizerExtensionErrorCount = 5;
    public static final String kSQLStmtClamp = "introscope.agent.sqlagent.statement.clamp";
    public static final String kSQLStmtDefaultClamp = "100";
    public static final String kSQLAgentNormalizerExtensionRunPredefinedScheme = "introscope.agent.sqlagent.normalizer.extension.runPredefinedScheme";
    public static final boolean kSQLAgentDefaultNormalizerExtRunPredefinedScheme = true;
    public static final String kSQLAgentTurnOffMetricsKey = "introscope.agent.sqlagent.sql.turnoffmetrics";
    /**
     * These defaults are java.lang.Boolean objects, not boolean primitives, so they are not
     * compile-time constants and are read from this class at run time. Boolean.FALSE is one shared
     * instance, and unboxing it gives false.
     */
    public static final Boolean kSQLAgentDefaultTurnOffMetrics = Boolean.FALSE;
    public static final String kSQLAgentReportOnlyARTMetricKey = "introscope.agent.sqlagent.sql.artonly";
    public static final Boolean kSQLAgentDefaultReportOnlyARTMetric = Boolean.FALSE;
    public static final String kSQLAgentRawSqlInTraceKey = "introscope.agent.sqlagent.sql.rawsql";
    public static final Boolean kSQLAgentDefaultRawSqlInTrace = Boolean.FALSE;
    public static final String kSQLAgentTurnOffTraceKey = "introscope.agent.sqlagent.sql.turnofftrace";
    public static final Boolean kSQLAgentDefaultTurnOffTrace = Boolean.FALSE;
    /**
     * The normalizer regex keys are assembled from parts: kRegexGroupPrefix has no trailing dot,
     * kPropSeparator supplies ".", and the suffixes caseSensitive, pattern, replaceAll and
     * replaceFormat finish a key. For example, prefix + "." + "pattern" ends in
     * normalizer.regex.pattern, and kRegexGroupKeys equals prefix + "." + "keys".
     */
    public static final String kRegexGroupPrefix = "introscope.agent.sqlagent.normalizer.regex";
    public static final String kRegexGroupKeys = "introscope.agent.sqlagent.normalizer.regex.keys";
    public static final String kRegexMatchFallThrough = "introscope.agent.sqlagent.normalizer.regex.matchFallThrough";
    public static final String kRegexCaseSensitiveSuffix = "caseSensitive";
    public static final String kPatternMatchSuffix = "pattern";
    public static final String kReplaceAllSuffix = "replaceAll";
    public static final String kReplaceFormatSuffix = "replaceFormat";
    /**
     * "." is a regular-expression metacharacter, unlike the comma separators. "a.b".split(".")
     * treats every character as a delimiter and returns an empty array, so splitting on this
     * separator needs the escaped pattern "\\." or Pattern.quote.
     */
    public static final String kPropSeparator = ".";
    public static final int kSQLAgentComponent = 1;
    /**
     * The three regex defaults, fall-through, replace-all and case-sensitive, are Boolean.FALSE
     * objects like the SQL defaults above, not boolean literals.
     */
    public static final Boolean kSQLAgentDefaultRegexMatchFallThrough = Boolean.FALSE;
    public static final Boolean kSQLAgentDefaultRegexReplaceAll = Boolean.FALSE;
    public static final Boolean kSQLAgentDefaultRegexCaseSensitive = Boolean.FALSE;

    // Enterprise Manager debugging and management modules
    public static final String kServerDebugPingTimeDelayInMillisecondsKey = "introscope.enterprisemanager.debug.pingtime.delayInMilliseconds";
    public static final String kServerDebugPerformBundlePermissionCheckPropertyKey = "introscope.enterprisemanager.managementModules.preflightCheck.enable";
    public static final String kServerManagementModulesInvalidReferencesAsErrorsPropertyKey = "introscope.enterprisemanager.managementModules.invalid.references.as.errors";
    /**
     * Of the server debug and management module keys in this group, only the invalid-references
     * setting has a default, the boolean false.
     */
    public static final boolean kServerManagementModulesInvalidReferencesAsErrorsDefault = false;
    public static final String kBundleKeyedClassLoaderAllowarraymodify = "introscope.bundlekeyedclassloader.allowarraymodify";

    // App map and APM server
    public static final String kAppMapHealthProbeHealthyStickyPeriodSecKey = "introscope.apm.health.probe.sticky.period.secs";
    /**
     * The health probe sticky period default is a long of 120, in seconds by its key text.
     */
    public static final long kAppMapHealthProbeHealthyStickyPeriodSecDefault = 120;
    public static final String kAppMetricBeanAllowCollectorAggregation = "introscope.AppMapMetrics.allowcollectorlevelaggregation";
    public static final String kAppMapFeatureEnabledKey = "introscope.apm.feature.enabled";
    public static final String kApmServerFeatureEnabledKey = "introscope.apmserver.feature.enabled";
    public static final String kApmServerAlertClampKey = "introscope.apmserver.alert.clamp";
    public static final String kApmServerAlertComponentClampKey = "introscope.apmserver.alertcomponent.clamp";
    public static final String kApmServerUvbClampKey = "introscope.apmserver.uvb.clamp";
    public static final String kApmServerUvbEnabledKey = "introscope.apmserver.uvb.enabled";
    public static final String kApmServerUIConfigurationNameKey = "introscope.apmserver.ui.configuration.name";
    public static final String kApmServerUIConfigurationValueKey = "introscope.apmserver.ui.configuration.value";
    public static final String kApmServerEventsClampKey = "introscope.apmserver.events.clamp";
    /**
     * The event defaults are digit Strings: "100000" for both clamps, "1000" for the sync
     * threshold, "5000" for the sync delay, and "500" and "60000" for the error wait minimum and
     * maximum. The minimum lies below the maximum. As Strings they need parsing, so a non-numeric
     * edit only shows up when they are parsed.
     */
    public static final String kApmServerEventsClampDefaultValue = "100000";
    public static final String kApmServerEventsAGCSyncClampKey = "introscope.apmserver.events.agcsync.clamp";
    public static final String kApmServerEventsAGCSyncClampDefaultValue = "100000";
    public static final String kApmServerEventsAGCSyncThresholdKey = "introscope.apmserver.events.agcsync.threshold";
    public static final String kApmServerEventsAGCSyncThresholdDefaultValue = "1000";
    public static final String kApmServerEventsAGCSyncDelayInMillisKey = "introscope.apmserver.events.agcsync.delay";
    public static final String kApmServerEventsAGCSyncDelayInMillisDefaultValue = "5000";
    public static final String kApmServerEventsAGCSyncErrorMinWaitInMillisKey = "introscope.apmserver.events.agcsync.error.wait.min";
    public static final String kApmServerEventsAGCSyncErrorMinWaitInMillisDefaultValue = "500";
    public static final String kApmServerEventsAGCSyncErrorMaxWaitInMillisKey = "introscope.apmserver.events.agcsync.error.wait.max";
    public static final String kApmServerEventsAGCSyncErrorMaxWaitInMillisDefaultValue = "60000";
    /**
     * The app map and apm server features both default to true. The tess and domain universe
     * switches default to false.
     */
    public static final boolean kAppMapFeatureEnabledDefault = true;
    public static final boolean kApmServerFeatureEnabledDefault = true;
    public static final String kAppMapEntityExecutorMaxpoolSizeProperty = "introscope.AppMapMetricsExecutorPool.maxsize";
    public static final String kAppMapEntityExecutorMinpoolSizeProperty = "introscope.AppMapMetricsExecutorPool.minsize";
    /**
     * The executor pool keys cover a maximum and a minimum size. The queue-size field's key text
     * ends in calculatorsize, a different word from the field name.
     */
    public static final String kAppMapEntityExecutorQueueSizeProperty = "introscope.AppMapMetricsExecutorPool.calculatorsize";
    public static final String kApmServerMapNodesClamp = "introscope.apmserver.map.nodes.clamp";
    public static final String kApmServerAGC = "introscope.apmserver.teamcenter.master";
    public static final String kApmServerSaaS = "introscope.apmserver.teamcenter.saas";
    public static final String kApmServerEclipseLaunch = "introscope.apmserver.eclipseLaunch";
    public static final String kApmServerDummySpp = "introscope.apmserver.dummySpp";
    public static final String kApmServerExternalHostname = "introscope.apmserver.saas.externalHostname";
    public static final String kApmServerSaasAgentTokenAuthentication = "introscope.apmserver.saas.agentTokenAuthentication";
    public static final String kApmServerSaasAgentTokenImportFile = "introscope.apmserver.saas.agentTokenImportFile";
    public static final String kApmServerPreinstalledAgentNameSubstring = "introscope.apmserver.saas.preinstalledAgentNameSubstring";
    public static final String kApmServerPreinstalledAgentNameSubstringDefault = "CA APM Demo Agent";
    public static final String kApmServerSaaSDemoAppIntegrationScriptUrl = "introscope.apmserver.saas.demoAppScriptUrl";
    public static final String kApmServerWebViewEnabled = "introscope.apmserver.webview.enabled";
    public static final String kApmServerWebViewUrl = "introscope.apmserver.webview.url";

	/**
	 * The tess default kTessFeatureEnabledDefault (false) is declared two fields after its key,
	 * with the clustering mode key in between.
	 */
	public static final String kTessFeatureEnabledKey = "introscope.enterprisemanager.tess.enabled";
    
    public static final String kEnterpriseServerModeKey = "introscope.enterprisemanager.clustering.mode";
    
	public static final boolean kTessFeatureEnabledDefault = false;
	
    // APM Capacity Management
    public static final String kMaxMomsForCollectorProperty = "introscope.enterprisemanager.collector.mom.max";
    public static final int kMaxMomsForCollectorDefault = 1;
    public static final String kMaxCDVForCollectorProperty = "introscope.enterprisemanager.collector.cdv.max";
    public static final int kMaxCDVForCollectorDefault = 5;

    // Regex timeout settings
    public static final String  kRegexTimeoutMs = "introscope.enterprisemanager.regex.timeout.ms";
    /**
     * The regex timeout default is 1000, in milliseconds by the key's ms ending.
     */
    public static final int     kRegexTimeoutMsDefault = 1000;

    /**
     * This key begins enterprise.regex rather than enterprisemanager.regex like the timeout key
     * above, so a search by the enterprisemanager. prefix does not find it. Its default is true.
     */
    public static final String  kRegexKeepInvalidPatterns = "introscope.enterprise.regex.keep.invalid.patterns";
    public static final boolean kRegexKeepInvalidPatternsDefault = true;


    public static final String kServerJDBCLocaleLanguagePropertyKey = "introscope.enterprisemanager.jdbc.locale.language";

    public static final String kServerJDBCLocaleRegionPropertyKey = "introscope.enterprisemanager.jdbc.locale.region";

    public static final String kServerJDBCUseSynchronousPathway = "introscope.enterprisemanager.jdbc.synchronous";

    /**
     * Synchronous JDBC defaults to false. The two locale keys above have no defaults here.
     */
    public static final boolean kServerJDBCUseSynchronousPathwayDefault = false;

    // Database High-Low settings
    public static final int kDatabaseQueueControlDefaultUpperLimit = 153600; //metric data points
    public static final String kDatabaseQueueSizeLimitValuePropertyKey = "introscope.enterprisemanager.database.recordingQueue.upperLimit.value";

    /**
     * The defaults file and the custom file for record types are both bare .properties file names
     * with no directory part.
     */
    public static final String kRecordTypeDefaultsFileName = "SystemDBRecordTypes.properties";
    public static final String kRecordTypeCustomFileName = "CustomDBRecordTypes.properties";

    public static final String kProcessRegularExpressionsKey = "introscope.enterprisemanager.database.recordtypes.agentexpression";
    public static final String kMetricRegularExpressionsKey = "introscope.enterprisemanager.database.recordtypes.metricexpression";
    public static final String kRecordTypesKey = "introscope.enterprisemanager.database.recordtypes.typestring";
    public static final String kBaseliningEnabled = "introscope.enterprisemanager.application.overview.baselines";

    public static final String kServerWorkstationApplicationOverviewEnabledProperty =
    "introscope.workstation.application.overview.enabled";

    // FlatFile settings
    public static final String kServerFlatFileDirectoryKey = "introscope.enterprisemanager.flatfile.homedir";
    public static final String kServerFlatFileFilePrefixKey = "introscope.enterprisemanager.flatfile.collection";
    /**
     * These flatfile keys carry a {0} slot in java.text.MessageFormat style. MessageFormat.format
     * of this pattern with the Integer 3 gives a key ending in
     * flatfile.collection3.agentExpression. MessageFormat groups digits, so in an English locale
     * an Integer 1000 renders as 1,000 unless it is passed as a String.
     */
    public static final String kServerFlatFileFileAgentExpressionPrefixKey = "introscope.enterprisemanager.flatfile.collection{0}.agentExpression";
    public static final String kServerFlatFileFileMetricExpressionPrefixKey = "introscope.enterprisemanager.flatfile.collection{0}.metricExpression";
    public static final String kServerFlatFileFileFrequencyInSecondsPrefixKey = "introscope.enterprisemanager.flatfile.collection{0}.frequencyinseconds";
    /**
     * The collection frequency default is 60, in seconds by the key text. The database collection
     * default below is 120.
     */
    public static final int    kServerFlatFileDefaultFrequencyInSeconds = 60;
    // Database PC related keys
    public static final String kServerDatabasePCPrefixKey = "introscope.enterprisemanager.database.collection";
    public static final String kServerDatabasePCAgentExpressionSuffixKey = "agentExpression";
    public static final String kServerDatabasePCMetricExpressionSuffixKey = "metricExpression";
    public static final String kServerDatabasePCFrequencyInSecondsSuffixKey = "frequencyinseconds";
    public static final int    kDefaultServerDatabasePCFrequencyInSeconds = 120; // 2 minutes

    /**
     * Built only from constant strings, so it is still a compile-time constant.
     * kServerDatabasePCPrefixKey + "{0}." + "agentExpression" gives a key ending in
     * database.collection{0}.agentExpression, the same layout as the flatfile keys. The metric and
     * frequency keys below follow the same recipe with their own suffixes.
     */
    public static final String kServerDatabasePCAgentExpressionPrefixKey =
        kServerDatabasePCPrefixKey + "{0}." + kServerDatabasePCAgentExpressionSuffixKey;
    public static final String kServerDatabasePCMetricExpressionPrefixKey =
        kServerDatabasePCPrefixKey + "{0}." + kServerDatabasePCMetricExpressionSuffixKey;
    public static final String kServerDatabasePCFrequencyInSecondsPrefixKey =
        kServerDatabasePCPrefixKey + "{0}." + kServerDatabasePCFrequencyInSecondsSuffixKey;

    /**
     * The flatfile limit defaults further down are 100 for the maximum length (megabytes by field
     * name), 0 for the maximum time in hours, 10 for the error log limit and 5 archivers.
     * Compression is not disabled by default (false).
     */
    public static final String kServerFlatFileMaxLengthKey = "introscope.enterprisemanager.flatfile.maxFileLength";
    public static final String kServerFlatFileMaxTimeKey = "introscope.enterprisemanager.flatfile.maxTimeInHours";
    public static final String kServerFlatFileErrorLimitKey = "introscope.enterprisemanager.flatfile.logErrorLimit";
    public static final String kServerFlatFileMaxArchiversKey = "introscope.enterprisemanager.flatfile.maxArchivers";
    public static final String kServerFlatFileDisableCompressionKey = "introscope.enterprisemanager.flatfile.disableCompression";

    public static final int    kServerFlatFileDefaultMaxLengthInMegabytes = 100;
    public static final int    kServerFlatFileDefaultMaxTimeInHours = 0;
    public static final int    kServerFlatFileDefaultLogErrorLimit = 10;
    public static final int    kServerFlatFileDefaultMaxArchivers = 5;
    public static final boolean kServerFlatFileDefaultDisableCompression = false;

    /**
     * The default directory is the single relative name flatfiles, with no separator in it.
     */
    public static final String kServerFlatFileDefaultDir = "flatfiles";
    
    // Hot configuration settings
    public static final String kServerHotConfigPollingIntervalKey = "introscope.enterprisemanager.hotconfig.pollingInterval";
    public static final String kServerHotConfigEnabledKey = "introscope.enterprisemanager.hotconfig.enable";

    // Hot failover settings -- All hot failover specific Config keys
    
    public static final String kServerHotFailoverEnableKey = "introscope.enterprisemanager.failover.enable";
    public static final String kServerHotFailoverPrimaryKey = "introscope.enterprisemanager.failover.primary";
    public static final String kServerHotFailoverSecondaryKey = "introscope.enterprisemanager.failover.secondary";
    public static final String kServerHotFailoverPrimaryLockFile = "primary_em.lck";
    public static final String kServerHotFailoverSecondaryLockFile = "secondary_em.lck";
    public static final String kServerHotFailoverIntervalKey = "introscope.enterprisemanager.failover.interval";
    public static final int kServerDefaultHotFailoverInterval = 120;

    // Console defaults
    public static final String kDefaultConsoleServerHostname = "localhost";
    public static final String kDefaultConsoleServerPortString = "5001";
    public static final String kDefaultConsoleServerChannelString = "channel1";
    public static final String kDefaultConsoleServerUserName = "Admin";
    
    public static final String kSecureConsoleServerChannelString = "channel2";
    
    /**
     * This field and KDefaultAutoFillEnable start with an upper-case K. The default is the String
     * "true", not a boolean.
     */
    public static final String KAutoFillEnable = "introscope.enterprisemanager.workstation.rememberLogin";
    
    public static final String KDefaultAutoFillEnable = "true";

    // Workstation preferences
    public static final String kWorkstationLocalExtensionsKey = "introscope.workstation.local.extensions";
    public static final String kGraphAntiAliasedKey = "introscope.workstation.graph.antialiased";
    public static final String kWorkstationEnableMapMetricsKey = "introscope.workstation.enable.map.metrics";
    public static final String kWorkstationEnableLocationMapMetricsKey = "introscope.workstation.enable.locationmap.metrics";
    public static final String kWorkstationMapEnableAllPerspectivesKey = "introscope.enterprisemanager.appmap.perspectives.enabled";
    public static final String kWorkstationMapEnablePrintingKey = "introscope.workstation.map.printing.enabled";
    public static final String kWorkstationMapEnableXMLExportKey = "introscope.workstation.map.xmlExport.enabled";
    public static final String kWorkstationMapEnableQAAutomationSupportKey = "introscope.workstation.map.qaAutomation.enabled";
    public static final String kWorkstationLocationMapClamp = "introscope.workstation.locationmap.clamp";
    public static final String kWorkstationSaaS = "introscope.workstation.saas";
    public static final String kWorkstationMapCatalystTimeoutInitial = "introscope.workstation.map.catalyst.timeout.initial";
    public static final String kWorkstationMapCatalystTimeout = "introscope.workstation.map.catalyst.timeout";
    public static final String kWorkstationAlertThresholdsEnableExportKey = "introscope.workstation.alertthresholds.export.enabled";

    // Listen addresses
    public static final String kEnterpriseManagerBindAddress = "introscope.enterprisemanager.ipaddress";
    public static final String kEnterpriseManagerFullyQualifiedHostNameKey = "introscope.enterprisemanager.fullyQualifiedHostName";

    // Workstation connection
    public static final String kEnterpriseManagerEnabledChannelsKey = "introscope.enterprisemanager.enabled.channels";
    public static final String kEnterpriseManagerDefaultChannelKey = "introscope.enterprisemanager.default.channel";
    public static final String kEnterpriseManagerSecureChannelKey = "introscope.enterprisemanager.secure.channel";

	/**
	 * Each prefix ends in a dot. Appending a name such as kDefaultConsoleServerChannelString gives
	 * a key ending in enterprisemanager.port.channel1, and the same name after the keystore prefix
	 * ends in keystore.channel1.
	 */
	public static final String kEnterpriseManagerServerSocketFactoryKeyPrefix="introscope.enterprisemanager.serversocketfactory.";
	public static final String kEnterpriseManagerServerSocketPortKeyPrefix="introscope.enterprisemanager.port.";
	public static final String kEnterpriseManagerServerSocketIPAddressKeyPrefix="introscope.enterprisemanager.ipaddress.";
	public static final String kEnterpriseManagerServerSocketKeystorePrefix="introscope.enterprisemanager.keystore.";
	public static final String kEnterpriseManagerServerSocketKeyPasswordPrefix="introscope.enterprisemanager.keypassword.";
	public static final String kEnterpriseManagerServerSocketTruststorePrefix="introscope.enterprisemanager.truststore.";
	public static final String kEnterpriseManagerServerSocketTrustPasswordPrefix="introscope.enterprisemanager.trustpassword.";
	public static final String kEnterpriseManagerServerSocketNeedClientAuthPrefix="introscope.enterprisemanager.needclientauth.";
	public static final String kEnterpriseManagerServerSocketCipherSuitesPrefix="introscope.enterprisemanager.ciphersuites.";
	public static final String kEnterpriseManagerServerSocketProtocolsPrefix="introscope.enterprisemanager.protocols.";
	/**
	 * This relative path uses "/" separators on every platform. java.io.File resolves it against
	 * the working directory, and its first segment matches kDefaultConfigDirectory, "config".
	 */
	public static final String kEnterpriseManagerKeystorePathDefault = "config/internal/server/keystore";

    // System setting
    public static final String kDisableSwingAssertionsKey = "introscope.workstation.disableSwingAssertions";
    public static final String kWorkstationHistoricalQueryHistoryLimitKey =
        "introscope.workstation.historical.query.history.limit";
    /**
     * Despite the Key suffix, this holds the value "12" as a String. It is the default for the
     * historical query history limit key above.
     */
    public static final String kWorkstationDefaultHistoricalQueryHistoryLimitKey = "12";
    /**
     * The debug prefix has no trailing dot. kWorkstationDebugWindowEnabledKey begins with this
     * prefix followed by ".window.enable", so a prefix match on it also finds that key.
     */
    public static final String kWorkstationDebugServicesKeyPrefix = "introscope.workstation.debug";
    public static final String kWorkstationDebugWindowEnabledKey = "introscope.workstation.debug.window.enable";
    public static final String kWorkstationLoginTimeoutKey = "introscope.workstation.login.timeout";
    public static final String kWorkstationXMLEncoding = "introscope.workstation.xml.encoding";
    public static final String kSystemLookAndFeel = "introscope.workstation.systemlookandfeel";

	/**
	* Session Attribute key which if present and set to true will result in the 
	* webview releasing the (and would be a no op for an all ready released) sso token
	* when the session is invalidated.
	*/
	public static final String kSSOReleaseTokenOnLogoutSessionAttributeKey = "introscope.webview.sso.release.token.on.logout";
	
	/**
	 * key for the session/request attribute that indicates that
	 * we have already tried  and whether failed or succeeded that's sticky
	 */
	public static final String kSSOTriedRequestAttributeKey = "introscope.webview.tried.sso.marker";

	/** The value of the same */
	public static final String kSSOTriedRequestAttribute = "true";

	/**
	 *  Name of the global cookie which when sent in the request - causes the WebView
	 *  to attempt a login w/ the name of this cookie's value.
	 */
 	public static String kCAWilySSOCookieName ="CAWily";
 	
 	/**
 	 *  Name of the global cookie which when sent in the request - causes the WebView
 	 *  to attempt a login w/ the name of this cookie's value.
 	 */
 	public static String kSiteMinderSSOCookieName ="SMSESSION";
 	
 	/**
 	 * Name of the header with which  site minder commonly will pass the userName.
 	 */
 	public static String kSiteMinderSSOUserName ="SM_USER";
 	
 	/**
 	 * Name of the header with which cloud gateway forwards the name of user.
 	 */
 	public static String kCASaaSPlatformSSOUserHeader ="personid";
 	
 	/**
 	 * Name of the header with which cloud gateway forwards the session Id.
 	 */
 	public static String kCASaaSPlatformSSOSessionHeader ="SMSESSION";
 	
 	/**
 	 * Like the cookie and header name fields above, this field is public static but not final, so
 	 * it is not a compile-time constant. Its value is read from this class at run time, and an
 	 * assignment to it anywhere changes what every later reader sees. Two of the fields above hold
 	 * the identical text.
 	 */
 	public static String kCASAASSSOAuthenticationFlag ="SAASSSO_isAuthenticated";
 	
	/**
	 * The remote request headers share the X-APM-Remote- prefix and differ in their last word:
	 * Address, Host, User, Port and Session. HTTP treats header field names case-insensitively, so
	 * they match whatever case a client sends.
	 */
	public static final String kCaApmCookieName = "CA-APM";
	public static final String kMaintainSession = "CAAPM_MAINTAIN_SESSION";
	public static final String kApmRemoteAddressRequestHeader = "X-APM-Remote-Address";
	public static final String kApmRemoteHostRequestHeader = "X-APM-Remote-Host";
	public static final String kApmRemoteUserRequestHeader = "X-APM-Remote-User";
	public static final String kApmRemotePortRequestHeader = "X-APM-Remote-Port";
	public static final String kApmRemoteSessionHeader = "X-APM-Remote-Session";
 	
    // Server configuration
    public static final String kServerEnterpriseManagerName = "introscope.enterprisemanager.name";
    
    /*
     * This property is for testing only. It should not be published in the server properties as it may change in the future.
     */
    public static final String kServerEnterpriseManagerAvailableProcessors = 
    	"introscope.enterprisemanager.availableprocessors";
    
    /**
     * This property is for testing only.  It should not be published in the server properties as it may change in the future.
     */
    public static final String kServerEnterpriseManagerMaxProcessors = 
    	"introscope.enterprisemanager.maxprocessors"; 

    public static final String kServerWorkstationTransactionViewerAllowMultipleSelection = 
    	"introscope.enterprisemanager.workstation.transactionviewer.allow.multiple.selection";

    /**
     * The multiple-selection setting defaults to false. The two processor keys above have no
     * defaults.
     */
    public static final boolean kServerWorkstationTransactionViewerAllowMultipleSelectionDefault =
    	false;
    
    /**
     * The per-agent metric limit defaults to 50000. The live limit default is 1500000 and the
     * historical limit default is 30000000, so the defaults rise from per agent to live to
     * historical. The specifier and threshold keys have no defaults here.
     */
    public static final String kServerAgentMetricCountLimitKey = "introscope.enterprisemanager.agent.metrics.limit";
    public static final int    kServerDefaultAgentMetricCountLimit = 50000;
    public static final String kServerAgentMetricCountLimitSpecifier = "introscope.enterprisemanager.agent.metrics.limit.specifier";
    public static final String kServerAgentMetricCountLimitThreshold = "introscope.enterprisemanager.agent.metrics.limit.threshold";
    public static final String kServerLiveMetricCountLimitKey = "introscope.enterprisemanager.metrics.live.limit";
    public static final int kServerDefaultLiveMetricCountLimit = 1500000;
    /**
     * Same key text as kAgentMetricClamp near the top, so both fields name one property. Its
     * default 50000 equals kMaxMetricsPerAgent and kServerDefaultAgentMetricCountLimit, and
     * kMinAgentMetricCountLimit (1000) lies below it.
     */
    public static final String kAgentMetricCountLimitKey = "introscope.agent.metricClamp";
    public static final int kDefaultAgentMetricCountLimit = 50000;
    public static final int kMinAgentMetricCountLimit = 1000;
    public static final String kServerHistoricalMetricCountLimitKey = "introscope.enterprisemanager.metrics.historical.limit";
    public static final int    kServerDefaultHistoricalMetricCountLimit = 30000000;
    public static final String kServerQueryMetricCountLimitKey = "introscope.enterprisemanager.query.datapointlimit";
    public static final int    kServerQueryMetricCountLimit = 0;
    public static final String kServerQueryMetricCountLimitReturnedKey =
        "introscope.enterprisemanager.query.returneddatapointlimit";
    public static final int    kServerQueryMetricCountLimitReturned = 0;
    public static final String kServerHistoricalMetricBytesLimitKey =
        "introscope.enterprisemanager.query.maxtransferbytes";
    public static final int    kServerHistoricalMetricBytesLimit = 0;
    public static final String kServerHistoricalMetricBatchingBytesLimitKey =
        "introscope.enterprisemanager.query.max.batching.bytes.limit";
    /**
     * The batching defaults are 222000 bytes and a count of 100. The global bytes limit is written
     * as the literal 2220000 rather than an expression, so raising
     * kServerHistoricalMetricBatchingBytesLimit leaves the global limit as it is unless it is
     * edited too.
     */
    public static final int    kServerHistoricalMetricBatchingBytesLimit = 222000;
    public static final String kServerHistoricalMetricBatchingCountLimitKey =
        "introscope.enterprisemanager.query.max.batching.count.limit";
    public static final int    kServerHistoricalMetricBatchingCountLimit = 100;
    public static final String kServerHistoricalMetricBatchingGlobalBytesLimitKey =
        "introscope.enterprisemanager.query.max.batching.global.bytes.limit";
    public static final int    kServerHistoricalMetricBatchingGlobalBytesLimit = 2220000; // 10 * 222000
    public static final String kServerWorkstationUseSimpleAlertLightsPropertyKey =
        "introscope.enterprisemanager.workstation.useSimpleAlertLights";
    public static final String kServerWorkstationViewerMetricLimitPropertyKey =
    	"introscope.enterprisemanager.workstation.viewerMetricLimit";
    /**
     * The viewer default limits are 100 for metrics and 500 for events, each an int paired with
     * the key above it.
     */
    public static final int kServerDefaultWorkstationViewerMetricLimit = 100;
    public static final String kServerWorkstationViewerEventLimitPropertyKey =
    	"introscope.enterprisemanager.workstation.viewerEventLimit";
    public static final int kServerDefaultWorkstationViewerEventLimit = 500;
    
    // operator control over the system log messages
    public static final String kServerAgentManagerDropSystemLogsKey =
        "introscope.enterprisemanager.dropSystemLogs";
    // operator control over the "shown Metric count" message
    public static final String kServerAgentManagerShowMetricCountKey =
        "introscope.enterprisemanager.showMetricCount";
    // Used to control the Random Naming of agent with same IDs
    public static final String kServerAgentUseRandomSuffixForClashingNames =
        "introscope.enterprisemanager.agent.random.suffix";
    public static final String kServerAgentRandomSuffixForClashingNamesRange =
        "introscope.enterprisemanager.agent.random.suffix.range";

    // Connection
    public static final String kServerWorkstationDisableSecureConnectionPropertyKey =
            "introscope.enterprisemanager.workstation.disableSecureConnection";
    /**
     * Secure workstation connections are not disabled by default (false). The port, channel and
     * agent listener transport keys that follow have no defaults here.
     */
    public static final boolean kServerWorkstationDisableSecureConnectionDefaultValue = false;

    public static final String kServerWorkstationListenerPortPropertyKey =
        "introscope.enterprisemanager.workstation.connection.port";
    public static final String kServerWorkstationListenerChannelPropertyKey =
        "introscope.enterprisemanager.workstation.connection.channel";
    public static final String kServerAgentListenerTransportPropertyKey =
        "introscope.enterprisemanager.agentlistener.transport";

	public static final String kServerDisplayStartupHeapSizesPropertyKey =
	    "introscope.enterprisemanager.displayStartupHeapSizes";

    /**
     * The auto unmount delay key pairs with kServerAutoUnmountDefaultDelayInMinutes (60), declared
     * further down.
     */
    public static final String kServerAutoUnmountDelayInMinutesPropertyKey =
		"introscope.enterprisemanager.autoUnmountDelayInMinutes";

    /**
     * The authentication timeout key pairs with kEMAuthenticationTimeoutDefaultInSeconds (60),
     * declared further down.
     */
    public static final String kEMAuthenticationTimeoutInSecondsPropertyKey =
                "introscope.enterprisemanager.AuthenticationTimeoutInSeconds";

    public static final String kServerAutoAlertMetricPurgePeriodInMinutesPropertyKey =
		"introscope.enterprisemanager.alertMetricPurgePeriodInMinutes";

    /**
     * The alert metric purge default is 8, and the transaction metric purge default below is 15,
     * both in minutes by their key text.
     */
    public static final int kDefaultAlertMetricPurgePeriodInMinutes = 8;

    public static final String kServerAutoAlertMetricPurgeAgentFoldersKey =
		"introscope.enterprisemanager.alertMetricPurgeAgentFolders";

	public static final String kDefaultAlertMetricPurgeAgentFolders = "";

    /**
     * A comma-separated list whose entries themselves contain "/" and "|". Splitting on "," yields
     * four entries, one with a "|" inside it, so "|" must not be treated as a list separator.
     * Entries also contain inner spaces, which trimming keeps.
     */
    public static final String kMandatoryAlertMetricPurgeAgentFolders = 
		"Cross-Enterprise,z/OS Metrics|Alerts,CICS Regions,MQ Queue Managers";

	public static final String kServerAutoTransactionMetricPurgePeriodInMinutesPropertyKey =
		"introscope.enterprisemanager.transactionMetricPurgePeriodInMinutes";
	
	public static final int kDefaultTransactionMetricPurgePeriodInMinutes = 15;

	public static final String kServerAutoTransactionMetricPurgeAgentFoldersKey =
	   "introscope.enterprisemanager.transactionMetricPurgeAgentFolders";
	
	public static final String kDefaultTransactionMetricPurgeAgentFolders = "";

	/**
	 * Splitting on "," yields two entries, and the second has a "|" inside it, as with the alert
	 * list above.
	 */
	public static final String kMandatoryTransactionMetricPurgeAgentFolders =
		"Cross-Enterprise,z/OS Metrics|Degradation Delay Analysis";
	
	public static final String kServerAugmentMemoryCacheKey =
		"introscope.enterprisemanager.memoryCache.augment";

	/**
	 * The log4j patterns below begin with this same "log4j." text, but as regular expressions
	 * their dot matches any character. "log4j.*MaxBackupIndex" matches
	 * "log4j.appender.x.MaxBackupIndex", and [^-].* needs a first character other than "-", so
	 * "10MB" matches while "-1" and "" do not.
	 */
	public static final String kServerLog4JPrefix = "log4j.";

    /**
     * The clustering identifier and the collector and manager switches are keys only, with no
     * defaults declared here.
     */
    public static final String ClusteringIdentifierKey = "introscope.enterprisemanager.clustering.collector.identifier";
    public static final String ClusteringCollectorEnabledKey = "introscope.enterprisemanager.clustering.collector.enable";
    public static final String ClusteringManagerEnabledKey = "introscope.enterprisemanager.clustering.manager.enable";

    /**
     * This prefix ends in a dot and the six suffixes below have none. Appending a suffix directly
     * to it gives a key ending in clustering.login.host.
     */
    public static final String ClusteringLoginKeyPrefix = "introscope.enterprisemanager.clustering.login.";
	public static final String ClusteringHostSuffix = "host";
	public static final String ClusteringExternalHostSuffix = "externalhost";
	public static final String ClusteringExternalPortSuffix = "externalport";
	public static final String ClusteringPortSuffix = "port";
	public static final String ClusteringPublicKeySuffix = "publickey";
	public static final String ClusteringWeightSuffix = "weight";

	/*
	 * This property is for testing only. Specify threadpool size for cluster actions.
	 */
	public static final String kServerMaxConcurrentActionsPropertyKey =
		"introscope.enterprisemanager.maxConcurrentActions";
	
	/**
	 * The default for the concurrent actions key above is 5, an int.
	 */
	public static final int kServerDefaultMaxConcurrentActions = 5;

    /**
     * 20 * 60 * 1000 is evaluated at compile time to 1,200,000. That fits an int, whose maximum is
     * 2,147,483,647.
     */
    public static final int kServerAgentLIstenerDefaultTCPSocketReadTimeout = 20 * 60 * 1000; //20 minutes

    /**
     * Per the note, this must match the autoUnmountDelayInMinutes value in the property file.
     * Nothing in this class enforces that.
     */
    public static final int kServerAutoUnmountDefaultDelayInMinutes = 60 ; //MUST BE SYNCHRONIZED WITH PROPERTY FILE.

    public static final int kIntroscopeSpeculativeCacheSize = 32;

    public static final int kEMAuthenticationTimeoutDefaultInSeconds = 60 ;
    
    public static final String kServerDisableInteractiveMode ="introscope.enterprisemanager.disableInteractiveMode";

	public static final String kDisableWorkstationShutdown = "introscope.enterprisemanager.disableWorkstationShutdown";        

	public static final String kServerForgePrepopulatedSpeculativeCache =
		"introscope.enterprisemanager.debug.speculativeCache.prepopulate";

    /**
     * The first three SNMP keys sit under enterprisemanager.snmp.
     */
    public static final String kServerSnmpEnable = "introscope.enterprisemanager.snmp.enable";
    public static final String kServerSnmpAgentPort = "introscope.enterprisemanager.snmp.agent.port";
    public static final String kServerSnmpNotificationEnable = "introscope.enterprisemanager.snmp.notification.enable";
	/**
	 * The target port, host and community keys sit under agent.enterprisemanager.snmp.target.
	 * rather than the enterprisemanager.snmp. form of the three keys above. A search by one prefix
	 * does not find the other group.
	 */
	public static final String kServerSnmpTargetPort="introscope.agent.enterprisemanager.snmp.target.port";
	public static final String kServerSnmpTargetHost="introscope.agent.enterprisemanager.snmp.target.host";
	public static final String kServerSnmpTargetCommunity="introscope.agent.enterprisemanager.snmp.target.community";

    public static final String kBaselineTraceTriggerHeatIndexTrigger = "introscope.enterprisemanager.baseline.tracetrigger.variance.intensity.trigger";
    public static final String kBaselineTraceTriggerSDMultiplier = "introscope.enterprisemanager.baseline.tracetrigger.sd.multiplier";
    public static final String kBaselineTraceTriggerThresholdOverride = "introscope.enterprisemanager.baseline.tracetrigger.threshold.override";
    public static final String kBaselineTraceTriggerMaxTriggers= "introscope.enterprisemanager.baseline.tracetrigger.max.triggers";
    public static final String kBaselineTraceTriggerQueryWithNoService= "introscope.enterprisemanager.baseline.tracetrigger.query.with.no.service";
    public static final String kBaselineTraceTriggerDebugLogging= "introscope.enterprisemanager.baseline.tracetrigger.debug.logging";
    public static final String kBaselineMaxMetricsBaselined= "introscope.enterprisemanager.baseline.max.metrics.baselined";
    public static final String kBaselineInactiveMetricExpirationAge="introscope.enterprisemanager.baseline.inactive.metric.expiration.age";
    public static final String kBaselineEngineCoreIsSeasonal="introscope.enterprisemanager.baseline.core.seasonality.enabled";
    /**
     * Same key text as kStorageDbFilePropertyKey further down, whose default is
     * kDefaultStorageDbFile, so both names address one property.
     */
    public static final String kBaselineEngineDatabaseLocation="introscope.enterprisemanager.baseline.database";
    public static final String kBaselineEngineDatabaseLocktimeout="introscope.enterprisemanager.baseline.database.locktimeout";
    public static final String kBaselineEngineTraceTriggerFilter="introscope.enterprisemanager.baseline.tracetrigger.filter";
    public static final String kBaselineTraceTriggerFrontEndReservation="introscope.enterprisemanager.baseline.tracetrigger.frontend.reservation.percentage";
    public static final String kBaselineTraceTriggerHighThresholdTimegap="introscope.enterprisemanager.baseline.tracetrigger.higherthreshold.timegap";
    public static final String kBaselineTraceTriggerLowerThresholdDelta="introscope.enterprisemanager.baseline.tracetrigger.lowerthreshold.delta";
    public static final String kBaselineTraceTriggerThresholdClearanceTimegap="introscope.enterprisemanager.baseline.tracetrigger.thresholdclearance.timegap";
		
    public static final String kDynamicDomainsConfigEnable = "introscope.enterprisemanager.domainsconfiguration.dynamicupdate.enable";
    public static final String kDynamicDomainsConfigPollingInterval = "introscope.enterprisemanager.domainsconfiguration.dynamicupdate.detectioninterval";
    public static final String kDynamicDomainsConfigBackupAtCollectors = "introscope.enterprisemanager.domainsconfiguration.dynamicupdate.keepbackupatcollectors";
    public static final String kDynamicDomainsConfigForcedDisconnectEnable = "introscope.enterprisemanager.domainsconfiguration.dynamicupdate.agents.forcedisconnect";

    /**
     * The domain universe switches, follow-transaction-path and include-start-point all default to
     * false. The custom name key has no default.
     */
    public static final String kDomainUniversesEnable = "introscope.apmserver.domainuniverses.enable";
    public static final boolean kDomainUniversesEnableDefault = false;
    
    public static final String kDomainUniversesFollowTransactionPath = "introscope.apmserver.domainuniverses.followtransactionpath";
    public static final boolean kDomainUniversesFollowTPDefault = false;
    
    public static final String kDomainUniversesIncludeStartPoint = "introscope.apmserver.domainuniverses.includestartpoint";
    public static final boolean kDomainUniversesIncludeStartPointDefault = false;
    

    public static final String kDomainUniversesCustomName = "introscope.apmserver.domainuniverses.customname";
    public static final String kMaximumDisallowedAgents = "introscope.enterprisemanager.agent.disallowed.connection.limit";
    public static final int kDefaultMaximumDisallowedAgents = 0; // this is the number of agents to keep in the disallowed connection VC (for reporting)
    public static final String kServerLoadBalancerSyncInterval = "introscope.enterprisemanager.loadbalancer.sync.interval";
    /**
     * The load balancer sync interval default is a long of 60, unlike the int defaults around it.
     */
    public static final long kDefaultServerLoadBalancerSyncInterval = 60;

    // Debugging flag to restrict EM startup app maps upgrade processing to most recent days of data
    // WARNING: This is for debugging purpose only
    public static final String kLazyUpgradeNoLastDaysOfAppMapStates = "introscope.apm.upgrade.appmapstates.days";
    public static final int    kDefaultLazyUpgradeNoLastDaysOfAppMapStates = -1;

    /**
     * The inferred backend and correlation module script directories default to inferredbackends
     * and correlationmodules. The inferred backend, correlation module and server script refresh
     * intervals all default to 60.
     */
    public static final String kInferredBackendScriptsDir = "introscope.enterprisemanager.inferred.backends.javascript.dir";
    public static final String kInferredBackendScriptsDirDefault = "inferredbackends";
    public static final String kInferredBackendScriptPollingInterval = "introscope.enterprisemanager.inferred.backends.javascript.refresh";
    public static final int kInferredBackendDefaultJavaScriptsPollingInterval = 60;
    public static final String kCorrelationModuleScriptsDir = "introscope.enterprisemanager.correlation.module.javascript.dir";
    public static final String kCorrelationModuleDirDefault = "correlationmodules";

    public static final String kCorrelationModuleScriptPollingInterval = "introscope.enterprisemanager.correlation.module.javascript.refresh";
    public static final int kCorrelationModuleDefaultJavaScriptsPollingInterval = 60; //interval in seconds
    public static final String kServerJavaScriptsDir = "introscope.enterprisemanager.javascript.dir";
    public static final String kServerJavaScriptPollingInterval = "introscope.enterprisemanager.javascript.refresh";
    public static final int kServerDefaultJavaScriptsPollingInterval = 60;
    public static final String kServerJavaScriptHotDeployCollectorsEnable = "introscope.enterprisemanager.javascript.hotdeploy.collectors.enable";

    public static final boolean kServerDefaultJavaScriptHotDeployEnable = true;
    /**
     * Hot deploy defaults to true, the internal configuration file is a bare .properties name, and
     * the script timeout default is 15000.
     */
    public static final String kServerJavaScriptInternalConfigFilename = "JavaScriptCalculatorsMOM.properties";
    public static final String kServerJavaScriptScriptTimeout = "introscope.enterprisemanager.javascript.script.timeout";
    public static final int kServerDefaultJavaScriptScriptTimeout = 15000;
    public static final String kNumberOfElementsInDataCache = "introscope.enterprisemanager.memoryCache.elements";
    
    public static final int kMaximumNumberOfCachedElements = 11520;
    public static final String kMetricShutoffConfigurationFilename = "MetricShutoffConfiguration.xml";
	
	/* These properties are for the MOMBasedAPIAuthentication login modules */
	public static final String kProviders = "introscope.enterprisemanager.authentication.providers";
	public static final String kPluginLabel = "introscope.enterprisemanager.authentication.extensionName";
	public static final String kControlFlag = "introscope.enterprisemanager.authentication.controlFlag";
	public static final String kConfigFile = "introscope.enterprisemanager.authentication.configFile";
	public static final String kDefaultProvider = "local";
	public static final String kDefaultPluginLabel = "Wily-Local";
	public static final String kDefaultControlFlag = "REQUIRED";
	public static final String kDefaultConfigFile = "LocalAuthenticationPlugIn.properties";

	public static final String kIntroscopeLoadBalancingFileName = "loadbalancing.xml";

	// Installation related constants

	public static final String kIntroscopeInstallationDirectoryKey = "com.dorratra.introscope.installPath";
	public static final String kEMPropertiesPathKey = "com.dorratra.introscope.em.properties";
	public static final String kEMPropertiesFileName = "IntroscopeEnterpriseManager.properties";
	/**
	 * Read once from the file.separator system property when this class is initialized, so a later
	 * System.setProperty call does not change it. It is not a compile-time constant, unlike the
	 * literal fields.
	 */
	public static final String sFileSeparator = System.getProperty("file.separator");


    /**
     * A Java package name held as a String and not checked by the compiler. Moving that package
     * leaves this text unchanged.
     */
    public static final String kLoadBalancingXMLBindingPackage = "com.dorratra.introscope.server.beans.loadbalancer.binding";

    public static final String kIntroscopeRealmFileName = "realms.xml";

    public static final String kIntroscopeLocalUsersFileName = "users.xml";

    public static final String kIntroscopeDomainsFileName = "domains.xml";
    public static final String kIntroscopeServerFileName = "server.xml";
    public static final String INTROSCOPE_TEAMCENTER_STATUS_MAPPING_FILENAME = "teamcenter-status-mapping.properties";
    // these are used when the webviews and MOM have to login to the Enterprise Manager
    // to perform their functions.
    public static final String kIntroscopeServerWebViewUserNameDefault = "WilyWebView";
    public static final String kIntroscopeServerMOMUserName = "WilyMOM";
    public static final String kIntroscopeServerWebViewDisabledPropertyKey = "introscope.enterprisemanager.webview.disableLogin";
    public static final boolean kIntroscopeServerWebViewDisabledDefault = false;

    public static final String kIntroscopeServerWebViewPasswordDefault = "<WEBVIEW_PASSWORD>"; // Unencrypted password
    public static final String kIntroscopeServerWebViewUrlPropertyKey = "introscope.webview.default.url";

    // using this password for any user, will invalidate the account, i.e. bad password.
    public static final String kIntroscopeServerBlankPassword = "$%Blank_Passw0rds_are_bad!)(";
    public static final String kIntroscopeMOMPassword = "<MOM_PASSWORD>";

	/**
 	  * The property used to signal to the webview that the user
 	  *  wants to see a trace for a particular traceid/bt/uri name to be honored
 	  */
	public static final String kTransactionTraceBusinessTransactionNode =  "introscope.webview.transactionTrace.businessTransaction.node";

	/**
	 * The skip trace action metric text ends with a dot, so any text appended to it forms a
	 * further dotted segment.
	 */
	public static final String kskipTraceActionMetric = "skipTraceActionMetric.";

	public static final String kEnabledDefaultBT = "enable.default.BusinessTransaction";

    public static final String kWilyDirectoryName = "wily";
    public static final String kConfigDirectoryKey = "introscope.enterprisemanager.directory.config";
    /**
     * The config directory key defaults to "config", a single relative segment.
     */
    public static final String kDefaultConfigDirectory = "config";

    // ************************   Constants used for validate Configuration

    public static final int kInstallRootDirectory = 0;
    public static final int kInstallBinaryDirectory = 1;
    public static final int kInstallLibraryDirectory = 2;

    public static final int kInstallHelpDirectory = 3;

    public static final int kInstallHelpCompilerDirectory = 4;
    public static final int kInstallHelpConsoleDirectory = 5;

    public static final int kInstallConfigurationDirectory = 6;

    public static final int kInstallConfigBundlesDirectory = 8;
    public static final int kInstallConfigBundlesBackupDirectory = 9;
    public static final int kInstallConfigInternalDirectory = 10;
    public static final int kInstallConfigInternalLogsDirectory = 11;
    public static final int kInstallConfigInternalConsoleDirectory = 12;
    public static final int kInstallConfigShutoffDirectory = 13;
    public static final int kInstallExamplesDirectory = 14;
    public static final int kInstallLicenseDirectory = 15;
    public static final int kInstallConfigSystemDirectivesDirectory = 16;
    public static final int kInstallConfigCustomDirectivesDirectory = 17;
    
    public static final int kInstallConfigInternalServerSnmpDirectory = 18;
    public static final int kInstallSnmpDirectory = 19;
    
    public static final int kInstallConfigInternalServerDirectory = 20;
	
	public static final int kInstallImagesDirectory = 21;
	
    public static final int kInstallExtensionDirectory = 22;

	// All Reporting directives
	public static final int kInstallReportsDirectory = 24;
	
	// Scripts directory
	public static final int kInstallScriptsDirectory = 25;	

	// Javascript Calculator directory
	public static final int kInstallConfigInternalServerScriptsDirectory = 26;
	
	// Users directory
	public static final int kInstallConfigInternalServerUsersDirectory = 27;
    
 	// Domains recovery backup directory
	public static final int kInstallConfigDomainsBackupDirectory = 28;

    // ********* The user may confige these hot properties for runtime behavior
    public static final int kDefaultReportingTableMetricSizeLimit = 6000;
    /**
     * The reporting defaults are 6000 for both table limits and 500 for both graph limits.
     */
    public static final int kDefaultReportingTableDataizeLimit = 6000;
    public static final int kDefaultReportingGraphMetricSizeLimit = 500;
    public static final int kDefaultReportingGraphDataSizeLimit = 500;


    // Smart Storepath and smart store read only flag.
    public static final String kStorageDbFilePropertyKey = "introscope.enterprisemanager.baseline.database";
    /**
     * Built with File.separator at class initialization, so it is "data/variance.db" or
     * "data\variance.db" depending on the platform. Its key text is also held by
     * kBaselineEngineDatabaseLocation.
     */
    public static final String kDefaultStorageDbFile = "data" + File.separator + "variance.db";
    /**
     * kSmartStorReadOnly is a key held in a non-final field, so it is read at run time rather than
     * inlined, and it can be reassigned.
     */
    public static String kSmartStorReadOnly = "introscope.enterprisemanager.smartstor.readonly";

    // Documentation and product directories
    public static final String kOnlineDocumentationDirectoryNameDefault = "docs";
    public static final String kOnlineHelpDirectoryNameDefault = "help";
    public static final String kOnlineDocumentationDirPathKey = "com.dorratra.introscope.documentation.dir";
    public static final String kDocumentationContextName = "/docs";
    public static final String kHelpContextPath = "/help";
    public static final String kWilyDefaultDirectoryFileName = "Wily";
    public static final String kIntroscopeDefaultDirectoryFileName = "Introscope";
    public static final String kWorkstationProductDirectoryNameDefault = "product/workstation";
    public static final String kWorkstationProductDirPathKey = "com.dorratra.introscope.workstation.product.dir";

    // Supportability
    public static final String kSupportabilityDatabaseQueuedMetricDataPoints = "Database: Queued Metric Data Points";
    public static final String kSupportabilityDatabaseMetricDataPointsPerInterval = "Database: Metric Data Points Sent per Interval";
    public static final String kSupportabilityVolumeSpaceEnabledKey = "introscope.enterprisemanager.supportability.volumespace.enable";
    public static final boolean kSupportabilityVolumeSpaceEnabledDefault = true;
    public static final String kSupportabilityThreadInfoEnabledKey = "introscope.enterprisemanager.supportability.threadinfo.enable";
    public static final boolean kSupportabilityThreadInfoEnabledDefault = true;

    // Transaction trace event limits
    public static final String kMaxTTEventsErrorsnapshotsPerIntervalKey = "introscope.enterprisemanager.agent.error.limit";
    public static final int kMaxTTEventsErrorsnapshotsPerInterval = 10;
    /**
     * The two exceeded-limit names begin with ":", while
     * kMaxTTEventsProcessedExceededPerIntervalMetricKey starts with the word Connections before
     * its colon. The limit defaults are 10 error snapshots, 1000 normal traces and 1250 events per
     * interval.
     */
    public static final String kMaxTTEventsErrorsnapshotsPerIntervalExceededMetricKey = ":ErrorSnapshot Events Limit Exceeded";
    public static final String kMaxTTEventsNormalPerIntervalKey = "introscope.enterprisemanager.agent.trace.limit";
    public static final int kMaxTTEventsNormalPerInterval = 1000;
    public static final String kMaxTTEventsExceededMetricKey = ":Transaction Tracing Events Limit Exceeded";
    public static final String kMaxTTEventsPerIntervalKey = "introscope.enterprisemanager.events.limit";
    public static final int kMaxTTEventsPerInterval = 1250;
    public static final String kMaxTTEventsProcessedExceededPerIntervalMetricKey = "Connections:Number of Events Processed Limit Exceeded";

    // Transaction trace arrival buffer
    public static final String kMaxTTArrivalBufferSize = "introscope.enterprisemanager.transactiontrace.arrivalbuffer.capacity";
    public static final int kDefaultTTArrivalBufferSize = 4000;
    public static final String kTTArrivalBufferSoftPercentageLimit = "introscope.enterprisemanager.transactiontrace.arrivalbuffer.softlimit.precentage";
    public static final int kDefaultTTArrivalBufferSoftPercentageLimit = 70;
    public static final String kTTAgentFrontendClamp = "introscope.enterprisemanager.transactiontrace.arrivalbuffer.peragentclamp";
    public static final int kDefaultTTAgentFrontendClamp = 10;
    /**
     * Three String values are kept for the producing setting: the digits "10" as the default and
     * the words always and never. The threshold default is the String "50000".
     */
    public static final String kApplicationTransactionProducting = "introscope.enterprisemanager.transactiontrace.applicationtransaction.producing";
    public static final String kApplicationTransactionThreshold = "introscope.enterprisemanager.transactiontrace.applicationtransaction.producing.threshold";
    public static final String kApplicationTransactionProductingDefault = "10";
    public static final String kApplicationTransactionProductingAlways = "always";
    public static final String kApplicationTransactionProductingNever = "never";
    public static final String kApplicationTransactionThresholdDefault = "50000";

    // AGC correlation buffer
    public static final String kMaxAGCCorrelationBufferSize = "introscope.apmserver.agcmaster.correlation.buffer.capacity";
    public static final int kDefaultAGCCorrelationBufferSize = 10000;
    public static final String kMaxAGCCorrelationVertices = "introscope.apmserver.agcmaster.correlation.clamp.vertices";
    public static final int kDefaultAGCCorrelationVertices = 1000000;
    public static final String kAGCCorrelationBufferIncubationTimeFast = "introscope.apmserver.agcmaster.correlation.buffer.incubationtime.fast";
    public static final String kAGCCorrelationBufferIncubationTimeSlow = "introscope.apmserver.agcmaster.correlation.buffer.incubationtime.slow";
    public static final int kDefaultAGCCorrelationBufferIncubationTimeFast = 60;
    public static final int kDefaultAGCCorrelationBufferIncubationTimeSlow = 1200;
    public static final String kAGCCorrelationBufferDrainLimit = "introscope.apmserver.agcmaster.correlation.buffer.drainlimit";
    public static final int kDefaultAGCCorrelationBufferDrainLimit = 20;

    /**
     * The arrival buffer incubation times are 60 (fast) and 600 (slow). The uncorrelated and mom
     * collection buffers default to 200 and 50, and the semaphore permits to 10.
     */
    public static final String kTTArrivalBufferIncubationTimeFast = "introscope.enterprisemanager.transactiontrace.arrivalbuffer.incubationtime.fast";
    public static final String kTTArrivalBufferIncubationTimeSlow = "introscope.enterprisemanager.transactiontrace.arrivalbuffer.incubationtime.slow";
    public static final int kDefaultTTArrivalBufferIncubationTimeFast = 60;
    public static final int kDefaultTTArrivalBufferIncubationTimeSlow = 600;
    public static final String kTTArrivalBufferUncorrelatedBufferSize = "introscope.enterprisemanager.transactiontrace.arrivalbuffer.uncorrelatedbuffer.size";
    public static final int kDefaultTTArrivalBufferUncorrelatedBufferSize = 200;
    public static final String kTTArrivalBufferMomCollectionBufferSize = "introscope.enterprisemanager.transactiontrace.arrivalbuffer.momcollectionbuffer.size";
    public static final int kDefaultTTArrivalBufferMomCollectionBufferSize = 50;
    public static final String kTTMomCollectionsSemaphorePermits = "introscope.enterprisemanager.transactiontrace.momcollections.permits";
    public static final int kDefaultTTMomCollectionsSemaphorePermits = 10;
    /**
     * The mapped attribute separator regex defaults to ",". Prepending the default prefix ATTR_ to
     * a name such as x gives ATTR_x.
     */
    public static final String kTTMappedAttributes = "introscope.enterprisemanager.transactiontrace.mappedAttributes";
    public static final String kTTMappedAttributesRegex = "introscope.enterprisemanager.transactiontrace.mappedAttributesRegex";
    public static final String kDefaultTTMappedAttributesRegex = ",";
    public static final String kTTMappedAttributePrefix = "introscope.enterprisemanager.transactiontrace.mappedAttributePrefix";
    public static final String kDefaultTTMappedAttributePrefix = "ATTR_";
    public static final String kTTBufferDrainLimit = "introscope.enterprisemanager.transactiontrace.drainlimit";
    public static final int kDefaultTTBufferDrainLimit = 20;
    public static final String kTTClusteredEventManagerPoolSize = "introscope.enterprisemanager.transactiontrace.clusteredeventmanager.threadpoolsize";
    public static final int kDefaultTTClusteredEventManagerPoolSize = 20;
    /**
     * The filter types default is a comma-separated list of two names, Normal and Sampled, each
     * with an upper-case first letter.
     */
    public static final String kTTFilterTypes = "introscope.enterprisemanager.transactiontrace.filter.types";
    public static final String kDefaultTTFilterTypes = "Normal,Sampled";
    public static final String kTTMOMCollectionMaximumConcurrency = "introscope.enterprisemanager.transactiontrace.momcollection.maximumconcurrency";
    public static final int kDefaultTTMOMCollectionMaximumConcurrency = 4;
    public static final String kTTMOMCollectionLockExpiration = "introscope.enterprisemanager.transactiontrace.momcollection.lockexpiration";
    public static final int kDefaultTTMOMCollectionLockExpiration = 120000;
    /**
     * The collected correlated buffer defaults to 200 and the backend hints file to
     * backendhints.xml. The stored trace and component buffers default to 10000 and 2000000.
     */
    public static final String kTTCollectedCorrelatedTracesBufferSize = "introscope.enterprisemanager.transactiontrace.collectedcorrelatedbuffer.size";
    public static final int kDefaultTTCollectedCorrelatedTracesBufferSize = 200;
    public static final String kTTBackendsSelectionHintsFilename = "introscope.enterprisemanager.transactiontrace.backendhints.filename";
    public static final String kDefaultTTBackendsSelectionHintsFilename = "backendhints.xml";
    public static final String kTTStoredBufferSize = "introscope.enterprisemanager.transactiontrace.arrivalBuffer.size";
    public static final int kDefaultTTStoredBufferSize = 10000;
    public static final String kTTStoredComponentBufferSize = "introscope.enterprisemanager.transactiontrace.arrivalComponentBuffer.size";
    public static final int kDefaultTTStoredComponentBufferSize = 2000000;
    /**
     * The correlation buffer defaults are 50000 entries, a bucket maximum of 5000, 100000 graphs
     * and 1 slow retry, with incubation of 30 (fast) and 300 (slow). As in the other two
     * incubation pairs, fast is below slow.
     */
    public static final String kTTCorrelationBufferSize = "introscope.enterprisemanager.transactiontrace.correlationBuffer.size";
    public static final int kDefaultTTCorrelationBufferSize = 50000;
    public static final String kTTCorrelationBucketGraphsMaxSize = "introscope.enterprisemanager.transactiontrace.correlationBuffer.bucketMaxSize";
    public static final int kDefaultTTCorrelationBucketGraphsMaxSize = 5000;
    public static final String kTTCorrelationBufferMaxGraphs = "introscope.enterprisemanager.transactiontrace.correlationBuffer.maxGraphs";
    public static final int kDefaultTTCorrelationBufferMaxGraphs = 100000;
    public static final String kTTCorrelationBufferMaxRetries = "introscope.enterprisemanager.transactiontrace.correlationBuffer.maxSlowRetries";
    public static final int kDefaultTTCorrelationBufferMaxRetries = 1;
    public static final String kTTCorrelationBufferIncubationFast = "introscope.enterprisemanager.transactiontrace.correlationBuffer.incubationtime.fast";
    public static final int kDefaultTTCorrelationBufferIncubationFast = 30;
    public static final String kTTCorrelationBufferIncubationSlow = "introscope.enterprisemanager.transactiontrace.correlationBuffer.incubationtime.slow";
    public static final int kDefaultTTCorrelationBufferIncubationSlow = 300;

    // Base Settings controllable params
    public static final String kMaxAgentConnectionsKey = "introscope.enterprisemanager.agent.connection.limit";
    public static final int kMaxAgentConnections = 400;
    public static final String kMaxAgentConnectionsSupportabilityMetricKey = "Connections:Max Number of Agent connection Limit Exceeded Per Interval";
    public static final String kMaxDeadAgentConnectionsKey = "introscope.enterprisemanager.disconnected.historical.agent.limit";
    public static final int kMaxDeadAgentConnections = 400;
    public static final String kMaxDeadAgentConnectionsSupportabilityMetricKey = "Connections:Max Number of Dead Agents Mounted Limit Exceeded Per Interval";
    public static final int kMaxMetricsPerAgent = 50000;
    
    public static final int kWorkstationMaxUsers = 40;
    public static final int kCLWMaxUsers = 40;

    /**
     * The extended live query key is named with an upper-case K, like the auto-fill fields, and
     * has no default here.
     */
    public static final String KAllowExtendedLiveQuery = "introscope.enterprisemanager.workstation.extendedLiveQuery";
    

    /**
     * In java.text.SimpleDateFormat letters, the default reads as: month without padding (M),
     * two-digit day and year, a 12-hour clock hour (hh) with minutes and seconds, the AM/PM marker
     * (a) and the zone name (z). Because hh runs from 1 to 12, removing a would make morning and
     * evening times read alike.
     */
    public static final String kQueryLogTimestampFormatKey="introscope.enterprisemanager.querylog.timestampFormat";
    public static final String kQueryLogTimestampFormatDefault="M/dd/yy hh:mm:ss a z";

    public static final String kWorkstationDashboardHomeDomainKey = "introscope.workstation.dashboard.home.domain";
    public static final String kWorkstationDashboardHomeDomainDefault = "";
    public static final String kWorkstationDashboardHomeModuleKey = "introscope.workstation.dashboard.home.module";
    /**
     * The dashboard defaults are an empty domain, the module Default and a dashboard title with
     * spaces in it, each a String paired with the key above it.
     */
    public static final String kWorkstationDashboardHomeModuleDefault = "Default";
    public static final String kWorkstationDashboardHomeDashboardKey = "introscope.workstation.dashboard.home.dashboard";
    public static final String kWorkstationDashboardHomeDashboardDefault = "Welcome to APM Dashboards";

    // Catalyst
    public static final String kCatalystPropertiesFileName = "Catalyst.properties";
    public static final String kCatalystPolicyFileName = "CatalystPolicy.xml";
    public static final String kResourceMetricMapPropertiesFileName = "ResourceMetricMap.properties";
    
    // Reporting Properties
    public static final String kWorkstationReportingPDFForceLineBreakKey ="introscope.workstation.reporting.pdf.forcelinebreak";
    public static final boolean kWorkstationReportingPDFForceLineBreakDefault  =   false;
    
   /**
    * These four SNMP destination keys use a third SNMP prefix, distinct from the two server SNMP
    * groups above.
    */
   public static final String kTriageMapSNMPDestIp 		=	"introscope.apm.catalyst.triagemapalert.snmp.destination.host.ip";
   public static final String kTriageMapSNMPTrapPort 	=	"introscope.apm.catalyst.triagemapalert.snmp.destination.trap.port";
   public static final String kTriageMapSNMPComm 		=	"introscope.apm.catalyst.triagemapalert.snmp.community";
   public static final String kTriageMapSNMPTrigger 	=	"introscope.apm.catalyst.triagemapalert.snmp.trigger";
    public static final String kResourceAlertsEnabled = "introscope.enterprisemanager.resourcealerts.enabled";

    public static final String kAppMapAlertMMUpgradeConfig = "introscope.enterprisemanager.appmap.alert.mm.upgrade.config";

    public static final String kPlainTextPasswordSuffix = ".plaintextpassword";
    
    /**
     * Disable the preferences from being logged as metric collectors defined via the "introscope.enterprisemanager.db.password" 
     * property
     */
    public static final String kDisableLoggingKeys = "introscope.enterprisemanager.db.password"; 
    
    /**
     * Legacy regex mode defaults to false.
     */
    public static final String kRegexUseLegacyMode = "introscope.regex.legacymode.enabled"; 
    
    public static final boolean kRegexUseLegacyModeDefault = false;
    
    /**
     * The directory location where skip class pbd will be created at Agent
     */
    public static final String kSkipPbdLocation ="introscope.agent.skipjndierror.location";
    
    public static final String kTailFilterPropagate = "introscope.agent.transactiontracer.tailfilterPropagate.enable";
    
    public static final boolean kTailFilterPropagateDefault = true;
    
    /**
     * {@code log4j.*MaxBackupIndex} is equivalent to {@code log4j.(eg: com.dorratra.LogUtil.InventoryLogger.MaxBackupIndex)}
     */
    public static final String kLog4jMaxBackupIndexRegex = "log4j.*MaxBackupIndex";
    
    /**
     * {@code log4j.*MaxFileSize} is equivalent to {@code log4j.(eg: com.dorratra.LogUtil.InventoryLogger.MaxFileSize)}
     */
    public static final String kLog4jMaxFileSizeRegex="log4j.*MaxFileSize";
    
    /**
     * Regex which does not accept any negative value
     */
    public static final String kLog4jNoNegativeValueRegex = "[^-].*";
    
    /**
     * The connection method defaults to "all". The other four values are http, https, ssl and
     * plain, where the first three repeat the text of the protocol constants near the top as
     * separate literals.
     */
    public static final String kWSConnectionMethod = "introscope.workstation.connection.method";
    
    public static final String kWSConnectionMethodDefault = "all";

    public static final String kWSConnectionMethodHttp = "http"; 
    public static final String kWSConnectionMethodHttps = "https";

    public static final String kWSConnectionMethodSsl = "ssl"; 
    
    public static final String kWSConnectionMethodPlain ="plain"; 

    //Intelligent Instrumentation
    public static final String kIntelligentInstrumentationTTMinComponentCount = "com.dorratra.introscope.agent.intelligentinstrumentation.min.componentcount";
    /**
     * The minimum component count default is 3. This key uses the package-style dotted prefix
     * rather than the shorter prefix of most agent keys.
     */
    public static final int kIntelligentInstrumentationTTMinComponentCountDefault = 3;

    /**
     * SAML defaults to disabled. The principal attribute default is principalName and the private
     * key alias default is spprivatekey, while the URL, issuer and groups keys have no defaults.
     */
    public static final String kSamlEnabled = "introscope.saml.enable";
    public static final boolean kSamlEnabledDefault = false;
    public static final String kSamlIdpUrl = "introscope.saml.idpUrl";
    public static final String kSamlInternalIdpUrl = "introscope.saml.internalIdpUrl";
    public static final String kSamlIssuer = "introscope.saml.issuer";
    public static final String kSamlWebstartIssuer= "introscope.saml.webstart.issuer";
    public static final String kSamlEmIssuer = "introscope.saml.em.issuer"; // Used by EM for validation of assertions
    public static final String kSamlPrincipalAttributeName = "introscope.saml.principalAttributeName";
    public static final String kSamlPrincipalAttributeNameDefault = "principalName";
    public static final String kSamlGroupsAttributeName = "introscope.saml.groupsAttributeName";
    public static final String kSamlSessionUser = "SamlUser";
    public static final String kSamlSessionGroups = "SamlGroups";
    public static final String kSamlSessionAuthenticatedOn = "SamlUserAuthenticatedOn";
    public static final String kSamlSPPrivateKeyAlias = "introscope.saml.sp.privatekey.alias";
    public static final String kSamlSPPrivateKeyAliasDefault = "spprivatekey";
    /**
     * The time skew default is an int of 60 and the webstart token timeout default is a long of
     * 60. The login token lifetime default is 480 minutes.
     */
    public static final String kSamlIdPTimeSkewInSeconds = "introscope.saml.idp.time.skew";
    public static final int kSamlIdPTimeSkewInSecondsDefault= 60;
    public static final String kSamlInternalIdpEnabled = "introscope.saml.internalIdp.enable";
    public static final String kSamlInternalIdpContext = "introscope.saml.internalIdp.context";
    public static final String kSamlWebstartTokenTimeoutInSeconds = "introscope.saml.webstart.tokenTimeoutInSeconds";
    public static final long kSamlWebstartTokenTimeoutInSecondsDefault= 60;
    public static final boolean kSamlInternalIdpEnabledDefault = false;
    public static final String kSamlLoginTokenLifetimeInMinutes = "introscope.saml.token.timeoutInMinutes";
    public static final int kSamlLoginTokenLifetimeInMinutesDefault = 480; //8 hrs
    public static final String kSamlRequestBindingType = "introscope.saml.request.binding";
    public static final String kSamlRequestBindingTypePost = "POST";
    public static final String kSamlRequestBindingTypeRedirect = "Redirect";
    /**
     * Built from kSamlRequestBindingTypePost, so it is a compile-time constant with value "POST".
     * Changing the Post constant changes this default too, once dependent classes are recompiled.
     * The two binding values differ in case style: "POST" and "Redirect".
     */
    public static final String kSamlRequestBindingTypeDefault = kSamlRequestBindingTypePost;
    
    /**
     * This security switch defaults to false. The REST API, login page and tenant id keys have no
     * defaults.
     */
    public static final String kAxaSecurityEnabled = "introscope.axaSecurity.enable";
    public static final boolean kAxaSecurityEnabledDefault = false;
    public static final String kDOIRestApiUrl = "introscope.doi.restapi.url";
    public static final String kAxaSecurityRestApiUrl = "introscope.axaSecurity.restapi.url";
    public static final String kAxaSecurityLoginPageUrl = "introscope.axaSecurity.loginPage.url";
    public static final String kTenantId = "introscope.tenantId";
    
    /**
     * cohortId is a bare key with no dotted prefix.
     */
    public static final String kCohortId = "cohortId";

    public static final String kTraceStore = "com.ca.apm.ttstore";
    public static final String kEsTraceStoreEsUrl = "ca.apm.ttstore.elastic.url";
    public static final String kEsTraceStoreInit = "ca.apm.ttstore.elastic.index.init";
    
    /**
     * The alert queue size default of 500 is smaller than the bulk size default of 1000. The
     * connection and read timeouts default to 30 and 60.
     */
    public static final String kAPMOIJarvisAlertQueueSize = "apm.doi.jarvis.alert.queue.size";
    public static final int    kAPMOIJarvisAlertQueueSizeDefault = 500;
    public static final String kAPMOIJarvisAlertBulkSize = "apm.doi.jarvis.alert.bulk.size" ;
    public static final int    kAPMOIJarvisAlertBulkSizeDefault = 1000;

    public static final String kAPMOIJarvisIngestionUrl = "apm.doi.jarvis.ingestion.url";
    public static final String kAPMOIJarvisOnboardingUrl = "apm.doi.jarvis.onboarding.url";
    public static final String kAPMOIJarvisReqConnTimeout = "apm.doi.jarvis.request.conn.timeout";
    public static final String kAPMOIJarvisReqReadTimeout = "apm.doi.jarvis.request.read.timeout";
    public static final int kAPMOIJarvisReqConnTimeoutDefault = 30; // 30 sec
    public static final int kAPMOIJarvisReqReadTimeoutDefault = 60; // 60 sec

    // Whether to enable DOI or not
    public static final String kAPMOIEnabled = "introscope.enterprisemanager.doi.enabled";

    // DOI Metric Queue Size
    public static final String kAPMOIIncomingQueueCapacity = "introscope.enterprisemanager.doi.incoming.queue.capacity";

    // Moms metric clamp
    public static final String kAPMOIPluginMetricClampCount = "introscope.enterprisemanager.doi.plugin.clamp.count";

    /**
     * The plugin metric clamp default is 60000, an int declared after its key.
     */
    public static final int kAPMOIPluginDefaultMetricClampCount = 60000 ;
    
    // Jarvis docTypeId for metric
    public static final String kAPMOIJarvisDocTypeId = "introscope.enterprisemanager.doi.docTypeId";
    public static final String kAPMOIJarvisDefaultMetricsDocTypeId = "itoa_metrics_apm";

    // Jarvis docTypeVersion for metric
    public static final String kAPMOIJarvisDocTypeVersion = "introscope.enterprisemanager.doi.docTypeVersion";
    /**
     * The metric doc type default and its version "1" are both Strings, the version included, so a
     * numeric comparison needs parsing.
     */
    public static final String kAPMOIJarvisDefaultMetricsDocTypeVersion = "1";

    // Jarvis product ID 
    public static final String kJarvisProductID = "ao";

    public static final String kAPMOIJarvisRetentionPeriod = "30"; // days for itoa_metrics_apm, itoa_alarms_apm
    public static final String kAPMOIJarvisDeleteInterval = "8000" ; // each 8000 sec

    //Prefix,Postfix to used to find regex pattern defined in config file
    public static final String kMetricPathRegexForAttributePrefix = "introscope.enterprisemanager.doi.metric.path.";
    /**
     * The prefix, an attribute name and this suffix form the per-attribute keys. For example, the
     * prefix plus "ciuniqueid" plus ".segment.position" equals kMetricPathRegexForCiUniqueId, and
     * the same holds for agent.host and externalId, the three names in
     * kMetricPathDefaultPropertyNames.
     */
    public static final String kMetricPathRegexForAttributeSufix = ".segment.position";
    // Default Property names,if user has not configured, they would be picked from metric path
    public static final String kMetricPathDefaultPropertyNames = "ciuniqueid,agent.host,externalId";
    //Metric path attribute are ciuniqueid and its regex
    public static final String kMetricPathRegexForCiUniqueId= "introscope.enterprisemanager.doi.metric.path.ciuniqueid.segment.position";
    //Metric path attribute agent.host and its regex
 	public static final String kMetricPathRegexForHostSegement = "introscope.enterprisemanager.doi.metric.path.agent.host.segment.position";
    //Metric path attribute externalId and its regex
	public static final String kMetricPathRegexForExternalId= "introscope.enterprisemanager.doi.metric.path.externalId.segment.position";

    //default key prorerty value
 	public static final String legacyEdgeData = "introscope.apm.appmap.legacy.data.source";
    /**
     * The default is the String "false", not a boolean. Boolean.parseBoolean returns true only for
     * "true" in any case, so this parses to false.
     */
    public static final String legacyEdgeDataDefault = "false";

    // Hot GEO Deployment settings
    public static final String hotGeoDeployEnabled = "introscope.enterprisemanager.hotGeoDeploy.enabled";
    public static final boolean hotGeoDeployEnabledDefault = false;
    public static final String hotGeoDeployDirectory = "introscope.enterprisemanager.hotGeoDeploy.directory";
    public static final String hotGeoDeployDirectoryDefault = "deployGEO";
    public static final String numberOfSetsOfGeoFilesToKeep = "introscope.enterprisemanager.hotGeoDeploy.numberOfSetsOfFilesToKeep";
    public static final int numberOfSetsOfGeoFilesToKeepDefault = 3;
    public static final String checkFrequencyInSeconds = "introscope.enterprisemanager.hotGeoDeploy.checkFrequencyInSeconds";
    public static final int checkFrequencyInSecondsDefault = 60;
    public static final String initializeGeoMap = "introscope.enterprisemanager.geolocation.initializeGeoMap";
    public static final boolean initializeGeoMapDefault = true;
    
    // Hot Attribute Rule Deployment settings
    public static final String hotAttrDeployEnabled = "introscope.enterprisemanager.hotAttrDeploy.enabled";
    public static final boolean hotAttrDeployEnabledDefault = true;
    public static final String hotAttrDeployDirectory = "introscope.enterprisemanager.hotAttrDeploy.directory";
    public static final String hotAttrDeployDirectoryDefault = "data/deployAttr";
    public static final String numberOfSetsOfAttributeRuleFilesToKeep = "introscope.enterprisemanager.hotAttrDeploy.numberOfSetsOfFilesToKeep";
    public static final int numberOfSetsOfAttributeRuleFilesToKeepDefault = 20;
    public static final String maximumNumberOfAttributeRules = "introscope.enterprisemanager.hotAttrDeploy.maximumNumberOfAttributeRules";
    public static final int maximumNumberOfAttributeRulesDefault = 2000;
    public static final String initializeAttrMap = "introscope.enterprisemanager.Attrlocation.initializeAttrMap";
    public static final boolean initializeAttrMapDefault = true;

    // Public API (ttapi) settings
    public static final String kPublicApiEnabled = "introscope.public.restapi.enabled";
    public static final boolean kPublicApiEnabledDefault = false;
    public static final String kPublicApiMaxMemoryCacheSizeForVertexInMBs = "introscope.public.restapi.maxMemoryCacheSizeForVertexInMBs";
    public static final long kPublicApiMaxMemoryCacheSizeForVertexInMBsDefault = 200;
    public static final String kPublicApiMaxConcurrentRequestsClamp = "introscope.public.restapi.maxConcurrentRequestsClamp";
    public static final int kPublicApiMaxConcurrentRequestsClampDefault = 20;
    public static final String kPublicApiHelpUrl = "introscope.public.restapi.help.url";

    public static final String kSecureStoreCypherKey = "introscope.secure.store.encryption.algorithm";
    /**
     * The encryption algorithm default is the String "AES128".
     */
    public static final String kSecureStoreDefaultEncyption = "AES128";

	/**
	 * The audit retention default is 60 days and the cache refresh default is 60 minutes, both
	 * longs paired with the keys above them.
	 */
	public static final String kAcaAuditRetentionPeriodInDays = "introscope.aca.audit.retentionPeriodInDays";
	public static final long kAcaAuditRetentionPeriodInDaysDefault = 60;
    public static final String kAcaCacheRefreshPeriodInMinutes = "introscope.aca.cacheRefreshPeriodInMinutes";
    public static final long kAcaCacheRefreshPeriodInMinutesDefault = 60;


    //APM-Services hot properties Start
    public static final String kAtcInactivityLogoutTimeout = "introscope.apmserver.ui.inactivityLogoutTimeout";
	public static final String kAtcWelcomeScreenUrl = "introscope.apmserver.ui.welcome.url";
	public static final String kAccUrl = "introscope.apmserver.ui.command.center.url";
	public static final String kAccRestBase = "introscope.appmap.acc.rest.base";
    public static final String kAccSaasLink = "introscope.appmap.acc.saas.link";
    public static final String kMaxModelSynchronizationStatusesToDatabase="introscope.enterprisemanager.appmap.model.statusclamp";
    /**
     * The synchronization clamp defaults are 1000000 statuses, 200000 edges and 20000 graphs, as
     * the notes abbreviate them.
     */
    public static final int kDefaultMaxModelSynchronizationStatusesToDatabase=1000000; // 1M.
    public static final String kMaxModelSynchronizationEdgesToDatabase="introscope.enterprisemanager.appmap.model.edgesclamp";
    public static final int kDefaultMaxModelSynchronizationEdgesToDatabase=200000; // 200K.
    public static final String kMaxModelSynchronizationGraphs="introscope.enterprisemanager.appmap.model.graphsclamp";
    public static final int kDefaultMaxModelSynchronizationGraphs=20000; // 20K.
    
	/*
	 * This is a threshold and not a limit, Used for each n violations; used with events count gauges
	 */
	public static final String kAtcEventClampThreshold = "introscope.apmserver.dao.eventclamp.threshold"; // key
	/**
	 * With the defaults below, 400 time buckets of 5 minutes each span 2000 minutes. The violation
	 * threshold default is 1000.
	 */
	public static final int kAtcEventClampThresholdDefault = 1000;// initial default value
	

	/*
	 * This is a limit for number of buckets in time scale
	 */
	public static final String kAtcEventClampTimeBuckets = "introscope.apmserver.dao.eventclamp.timebuckets"; // key
	public static final int kAtcEventClampTimeBucketsDefault = 400;// initial default value
	

	/*
	 * This is a minute based bucket size of size n minute, used with events count gauges
	 */
	public static final String kAtcEventClampBucketSize = "introscope.apmserver.dao.eventclamp.bucketsize"; // key
	public static final int kAtcEventClampBucketSizeDefault = 5;// initial default value
	

	public static final String kEventNotificationPagerDutyRestApiUrl = "introscope.apmserver.eventNotification.pagerDutyApi.url";
	
	public static final String kEventNotificationPagerDutyAlertAgeLimitInMinutes = "introscope.apmserver.eventNotification.pagerDuty.alertAgeLimitInMinutes";
	
	/**
	 * BT support defaults to true and its clamp to 50.
	 */
	public static final String kAtcBrtmBtSupport = "introscope.apmserver.brtmBtSupport";
    public static final boolean kAtcBrtmBtSupportDefault = true;

    public static final String kAtcBrtmBtClamp = "introscope.apmserver.brtmBtClamp";
    public static final int kAtcBrtmBtClampDefault = 50;
    
    public static final String kAtcPropagatorEnabled = "introscope.apmserver.atc.propagator.enabled";
    /**
     * The propagator enabled default is the String "false", so it must be parsed rather than used
     * as a boolean.
     */
    public static final String kAtcPropagatorEnabledDefault = "false";
    
    public static final String kAtcPropagatorBlackList = "introscope.apmserver.atc.propagator.blacklist";
    /**
     * At run time the Java escapes leave
     * CUSTOM\..*;DECORATED\..*;HIDDEN\..*;Name;Hostname;Agent;AgentDomain;Experience;IsExperience,
     * which splits on ";" into nine patterns. As whole-string matches, CUSTOM\..* matches CUSTOM.x
     * but not CUSTOMER, and a plain word such as Agent matches only Agent.
     */
    public static final String kAtcPropagatorBlackListDefault = "CUSTOM\\..*;DECORATED\\..*;HIDDEN\\..*;Name;Hostname;Agent;AgentDomain;Experience;IsExperience";
    public static final String kAtcPropagatorWhiteList = "introscope.apmserver.atc.propagator.whitelist";
    /**
     * As a whole-string match, .*Owner accepts any name ending in Owner, such as AppOwner, and
     * also Owner alone.
     */
    public static final String kAtcPropagatorWhiteListDefault = ".*Owner";
    
    public static final String kAtcPropagatorCrossLayer = "introscope.apmserver.atc.propagator.crosslayer";
    public static final String kAtcPropagatorCrossLayerDefault = "";
    
    /**
     * From here to kAtcMetricServiceTimeoutDefault the fields are public static but not final, so
     * none is a compile-time constant and each can be reassigned at run time. This default is 10 *
     * 60 * 1000 = 600,000, held in a long.
     */
    public static String kFlippingInterval = "introscope.apmserver.atc.flipping.interval";
    public static long kFlippingIntervalDefault = 10 * 60 * 1000;// 10 min
    
    /**
     * The landing defaults are 500 histogram bars, 12 volume chart points, 120 line chart points
     * and an experience clamp of 9000.
     */
    public static String kAtcLandingHistogramSampleSize = "introscope.apmserver.atc.landing.histogram.size"; // number of bars in chart
    public static int kAtcLandingHistogramSampleSizeDefault = 500;
    public static String kAtcLandingVolumeChartValuePoints = "introscope.apmserver.atc.landing.volume.chart.points"; // number of bars in chart
    public static int kAtcLandingVolumeChartValuePointsDefault = 12;
    public static String kAtcLandingLineChartValuePoints = "introscope.apmserver.atc.landing.line.chart.points";
    public static int kAtcLandingLineChartValuePointsDefault = 120;
   public static String kAtcLandingExperienceClampSize = "introscope.apmserver.atc.landing.clamp.size";
    public static int kAtcLandingExperienceClampSizeDefault = 9000;
    
    
    public static String kAtcLandingExperienceHistoricalClampSizeTypo = "introscope.apmserver.atc.landing.histical.clamp.size";
    public static String kAtcLandingExperienceHistoricalClampSize2 = "introscope.apmserver.atc.landing.historical.clamp.size";
    public static int kAtcLandingExperienceHistoricalClampSizeDefault = 50;
    
    public static String kAtcAgentApplicationRange = "introscope.apmserver.atc.agentapplication.range.days";
    public static int kAtcAgentApplicationRangeDefault = 7; // number of days for metrics range around current date
    public static String kAtcLandingCacheResolution = "introscope.apmserver.atc.landing.cache.resolution";// ac resolution = individual experience caches to avoid collision
    /**
     * The landing cache resolution default is 15 and the cached range default is 26, each an int
     * paired with the key above it.
     */
    public static int kAtcLandingCacheResolutionDefault = 15;
    public static String kAtcLandingCachedRange = "introscope.apmserver.atc.landing.cache.size";// ac range = total size, i.e. number of experience caches
    public static int kAtcLandingCachedRangeDefault = 26;
    /**
     * The connection pool defaults keep the minimum below the maximum: 10 and 50 for the mom, 2
     * and 5 for collectors.
     */
    public static String kATCMOMDbConnectionPoolMinSize = "introscope.apmserver.atc.mom.dbpool.min";
    public static int kATCMOMDbConnectionPoolMinDefault = 10;
    public static String kATCMOMDbConnectionPoolMaxSize = "introscope.apmserver.atc.mom.dbpool.max";
    public static int kATCMOMDbConnectionPoolMaxDefault = 50;
    public static String kATCCollDbConnectionPoolMinSize = "introscope.apmserver.atc.collector.dbpool.min";
    public static int kATCCollDbConnectionPoolMinDefault = 2;
    public static String kATCCollDbConnectionPoolMaxSize = "introscope.apmserver.atc.collector.dbpool.max";
    public static int kATCCollDbConnectionPoolMaxDefault = 5;
    /**
     * The historical cache defaults are 1500000 entries, a retirement of 1800 (seconds by field
     * name) and a close-to-live default of 2 (minutes by field name).
     */
    public static String kAtcHistoricalCache = "introscope.apmserver.atc.topology.historical.cache.size"; // a cache size, number of latest queries, acc topology client
    public static int kAtcHistoricalCacheDefault = 1500000; 
    public static String kAtcHistoricalCacheRetirementInSeconds = "introscope.apmserver.atc.topology.historical.cache.retirement";
    public static int kAtcHistoricalCacheRetirementDefault = 1800; 
    public static String kAtcHistoricalCloseToLiveInMinutes = "introscope.apmserver.atc.topology.historical.close-to-live";
    public static int kAtcHistoricalCloseToLiveDefault = 2;
    /**
     * The landing chart cache and at cache both default to 10000 entries. The chart retirement
     * default is 10 * 60 = 600 seconds, and the sleep default is 0 milliseconds per its note.
     */
    public static String kAtcLandingChartCacheSize = "introscope.apmserver.atc.landing.charts.size"; 
    public static int kAtcLandingChartCacheSizeDefault = 10000; 
    public static String kAtcLandingAtCacheSize = "introscope.apmserver.atc.landing.atcache.size"; 
    public static int kAtcLandingAtCacheSizeDefault = 10000; 
    public static String kAtcLandingChartCacheRetirement = "introscope.apmserver.atc.landing.charts.retirement"; 
    public static int kAtcLandingChartCacheRetirementDefault = 10 * 60; // in seconds 
    public static String kAtcLandingChartCacheSleep = "introscope.apmserver.atc.landing.charts.sleep.development"; 
    public static int kAtcLandingChartCacheSleepDefault = 0; // in milliseconds
    public static String kAtLatestEvidenceCacheSpec =  "introscope.apmserver.atc.at.evidence.cache.spec"; 
    /**
     * A comma-separated key=value spec: a maximum weight of 1000000 and expiry 60m after write.
     * The m unit and the absence of spaces are part of the text, so edits must keep that format.
     */
    public static String kAtLatestEvidenceCacheSpecDefault = "maximumWeight=1000000,expireAfterWrite=60m";
    public static String kAtLatestEvidenceCacheWriteBufferSize = "introscope.apmserver.atc.at.evidence.cache.buffer.size";
    public static int kAtLatestEvidenceCacheWriteBufferSizeDefault = 2000;
	//APM-Services hot properties End
    public static String kAtcMetricServiceTimeout = "introscope.apmserver.atc.metricservice.timeout"; 
    /**
     * The metric service timeout default is 10, like its key, held in a non-final field.
     */
    public static int kAtcMetricServiceTimeoutDefault = 10; 

    public static final String kAxaUrl = "introscope.apmserver.ui.axa.url";
	public static final String kTelemetryEnabled = "introscope.apmserver.telemetry.service.enabled";
	/**
	 * Telemetry defaults to false. The URL, user, password and instance id keys that follow have
	 * no defaults.
	 */
	public static final boolean kTelemetryEnabledDefault = false;
    public static final String kTelemetryServiceUrl = "introscope.apmserver.telemetry.service.url";
    public static final String kTelemetryServiceUser = "introscope.apmserver.telemetry.service.user";
    public static final String kTelemetryPassword = "introscope.apmserver.telemetry.service.password";
    public static final String kTelemetryInstanceId = "introscope.apmserver.telemetry.service.instance.id";
    /**
     * The head snippet key is a non-final field, read from this class at run time.
     */
    public static String kBrowserAgentHeadSnippet = "introscope.apmserver.browseragent.headsnippet";

    public static final String kUnmonitoredClassTelemetryEnabled = "introscope.apmserver.unmonitored.class.telemetry";
    /**
     * The unmonitored class telemetry default is the String "false". The post trigger defaults to
     * 1000 and the periodic post to 300 seconds by key text.
     */
    public static final String kUnmonitoredClassTelemetryDefault = "false";
    public static final String kUnmonitoredClassesTelemetryPostMetricTrigger = "introscope.apmserver.telemetry.auto.post.count";
    public static final int kUnmonitoredClassesTelemetryPostMetricTriggerDefault = 1000;
    public static final String kUnmonitoredClassesTelemetryPeriodicPostInSeconds = "introscope.apmserver.telemetry.periodic.post.seconds";
    public static final int kUnmonitoredClassesTelemetryPeriodicPostInSecondsDefault = 300;

    /**
     * The RDI defaults are an expiry of 4 hours, a cleanup every 60 minutes and matching every 60
     * seconds, each unit taken from its key text.
     */
    public static final String kRDIClassesExpiryTimeInHours = "introscope.apmserver.rdi.classes.expiry.hours";
    public static final int kRDIClassesExpiryTimeInHoursDefault = 4;
    public static final String kRDIPeriodicCleanUpTimeInMinutes = "introscope.apmserver.rdi.classes.cleanup.minutes";
    public static final int kRDIPeriodicCleanUpTimeInMinutesDefault = 60;
    public static final String kRDIPeriodicMatchingTimeInSeconds = "introscope.apmserver.rdi.classes.matching.seconds";
    public static final int kRDIPeriodicMatchingTimeInSecondsDefault = 60;

    public static final String kRemoteDynamicInstrumentationEnabled = "introscope.apmserver.remote.dynamic.instrumentation.tracker";
    /**
     * The remote dynamic instrumentation default is the String "false", not a boolean.
     */
    public static final String kRemoteDynamicInstrumentationEnabledDefault = "false";

    public static final String kTelemetryProvisioningEnableFlag = "enableTelemetry";
    public static final String kTelemetryProvisioningPrefix = "telemetryIdPrefix";

/*
 * Frontend Backend Group related properties
 */

    public static final String kFrontendURLGroupClampKey = "introscope.agent.urlgroup.frontend.url.clamp";
    /**
     * Both URL group clamp defaults are Strings, "20" for front ends and "5" for back ends, so
     * they need parsing as numbers.
     */
    public static final String kFrontendURLGroupClampDefaultValue = "20";

    public static final String kFrontendURLGroupResourcesListKey = "introscope.agent.urlgroup.frontend.url.resources.list";
    public static final String kBackendURLGroupClampKey = "introscope.agent.urlgroup.backend.url.clamp";
    public static final String kBackendURLGroupClampDefaultValue = "5";

/**
 * Tagging agent support
 */
public static final String kAgentApplicationName = "introscope.agent.application.name";

/**
 * Both keys begin with the full text of kAgentApplicationName followed by a dot, so a prefix
 * lookup on that key also returns these two. No defaults are declared for them.
 */
public static final String kAgentApplicationNameMaxConnectionDelayInSeconds = "introscope.agent.application.name.maxConnectionDelayInSeconds";

public static final String kAgentApplicationNameLookupTaskDelayInSeconds = "introscope.agent.application.name.lookupDelayInSeconds";

/**
 * Throttling of clustered synchronous metric queries.
 */

public static final String kMetricQueryThrottling = "introscope.enterprisemanager.clustering.syncMetricQuery.throttle";

/**
 * The throttling default of 5 is a non-final int, read at run time rather than inlined.
 */
public static int kMetricQueryThrottlingDefault = 5;

public static final String kAuditEnabled = "introscope.apmserver.audit.enabled";

/**
 * Auditing defaults to true.
 */
public static final boolean kAuditEnabledDefault = true;

// correlation HTTP header insertion enabled
public static final String kCorrelationHTTPInsertionEnabledHotPropertyKey = "com.dorratra.introscope.agent.httpheaderinsertion.enabled";
/**
 * The HTTP correlation header insertion and read switches default to true. The SOAP insertion and
 * read switches below default to false.
 */
public static final boolean kCorrelationHTTPInsertionEnabledHotPropertyDefaultValue = true;
// correlation HTTP header read enabled
public static final String kCorrelationHTTPReadEnabledHotPropertyKey = "com.dorratra.introscope.agent.httpheaderread.enabled";
public static final boolean kCorrelationHTTPReadEnabledHotPropertyDefaultValue = true;
// correlation SOAP header insertion enabled
public static final String kCorrelationSOAPInsertionEnabledHotPropertyKey = "com.dorratra.introscope.agent.soapheaderinsertion.enabled";
public static final boolean kCorrelationSOAPInsertionEnabledHotPropertyDefaultValue = false;
// correlation SOAP header read enabled
public static final String kCorrelationSOAPReadEnabledHotPropertyKey = "com.dorratra.introscope.agent.soapheaderread.enabled";
public static final boolean kCorrelationSOAPReadEnabledHotPropertyDefaultValue = false;

/**
 * The SOAP exception analyzer defaults to enabled, with a queue upper bound of 100, a chaining
 * bound of 5, a sampling rate of 20 held as a long, and a worker rate of 60 seconds by key text.
 */
public static final String kSOAPExceptionAnalyzerEnabledHotPropertyKey ="com.dorratra.introscope.agent.soapexception.analyzer.enabled";
public static final boolean kSOAPExceptionAnalyzerEnabledHotPropertyDefaultValue = true;
public static final String kSOAPExceptionAnalyzerExceptionQueueUpperBoundHotPropertyKey = "com.dorratra.introscope.agent.soapexception.analyzer.exceptionqueue.upperbound";
public static final int kSOAPExceptionAnalyzerExceptionQueueUpperBoundHotPropertyDefaultValue = 100;
public static final String kSOAPExceptionAnalyzerExceptionChainingUpperBoundHotPropertyKey = "com.dorratra.introscope.agent.soapexception.analyzer.exceptionchaining.upperbound";
public static final int kSOAPExceptionAnalyzerExceptionChainingUpperBoundHotPropertyDefaultValue = 5;
public static final String kSOAPExceptionAnalyzerSamplingRateHotPropertyKey = "com.dorratra.introscope.agent.soapexception.analyzer.samplingrate";
public static final long kSOAPExceptionAnalyzerSamplingRateHotPropertyDefaultValue = 20;
public static final String kSOAPExceptionAnalyzerWorkerThreadRateSecondsHotPropertyKey = "com.dorratra.introscope.agent.soapexception.analyzer.workerthread.rateseconds";
public static final int kSOAPExceptionAnalyzerWorkerThreadRateSecondsHotPropertyDefaultValue = 60;

public static final String kAgentConfigAttributePatterns = "introscope.apmserver.agent.config.patterns";
/**
 * At run time the pattern is config\..+, which matches config.x but neither config. alone, since
 * it needs at least one more character, nor configx.
 */
public static final String kAgentConfigAttributePatternsDefault = "config\\..+";

/**
 * Alert Clamp properties
 */
public static final String kAlertMaxPeriods = "introscope.enterprisemanager.alerts.maxPeriods";
/**
 * The alert maximum periods default is the String "2000", not an int.
 */
public static final String kAlertMaxPeriodsDefault = "2000";

public static final String apmServicesUrl = "introscope.saas.jwt.token.service.url";
public static final String apmServicesUrlDefault = "http://localhost:8004";

public static final String apmServicesToken = "introscope.saas.jwt.token.service.credential";

/**
 * This parameter is to decide if default groups should be created or not for ATC (applications, transations, backends etc
 */
public static final String kATCCreateDefaultGroups = "introscope.enterprisemanager.appmap.em.createDefaultGroups";
/**
 * Default group creation is on (true).
 */
public static final boolean kATCCreateDefaultGroupsDefault = true;

/**
 * This is to enforce REST API resource ModelValueController's limitation on metric count per request
 */
public static final String kMetricValueControllerMaxMetrics="introscope.apmserver.metric.value.controller.max.metrics";
/**
 * The per-request metric limit default is 10000, an int.
 */
public static final int kMetricValueControllerMaxMetricsDefault=10000;


/**
 * All four alert switches default to false: send unknown, enabled, DL filtering and vertex
 * attributes. The alert doc type defaults are itoa_alarms_apm and version "1".
 */
public static final String kAPMOIAlertSendUnknown = "introscope.enterprisemanager.doi.alert.send.unknown";

public static final boolean kAPMOIAlertSendUnknownDefault = false;

public static final String kAPMOIAlertEnabled = "introscope.enterprisemanager.doi.alert.enabled";

public static final boolean kAPMOIAlertEnabledDefault = false;

public static final String kAPMOIAlertFilterWithDL = "introscope.enterprisemanager.doi.alert.dl_filtering.enabled";

public static final boolean kAPMOIAlertFilterWithDLDefault = false;

public static final String kAPMOIPluginAlertClampCount = "introscope.enterprisemanager.doi.alert.plugin.clamp.count";

public static final String kAPMOIAlertJarvisDocTypeId = "introscope.enterprisemanager.doi.alert.docTypeId";
public static final String kAPMOIAlertJarvisDefaultDocTypeId = "itoa_alarms_apm";

public static final String kAPMOIAlertJarvisDocTypeVersion = "introscope.enterprisemanager.doi.alert.docTypeVersion";
public static final String kAPMOIAlertJarvisDefaultDocTypeVersion = "1";

public static final String kAPMOIAlertIncludeVertexAttributes = "introscope.enterprisemanager.doi.alert.include.vertex.attributes";
public static final boolean kAPMOIAlertIncludeVertexAttributesDefault = false;

/** Comma separated list of supported translation languages */
public static final String kAPMSupportedLocalesKey = "introscope.apm.supported.locales";
/**
 * The default lists four tags: en, fr, pt-BR and es. pt-BR uses the hyphen form of IETF language
 * tags, which Locale.forLanguageTag reads as language pt and region BR, whereas new
 * Locale("pt-BR") would keep it as a single lower-cased language string.
 */
public static final String kAPMSupportedLocalesDefault = "en,fr,pt-BR,es";

public static final String kAgentJmxCorId = "jmxCorId";

/**
 * The pump defaults keep the per-metric range inside the per-query total: at least 10 and at most
 * 400 values per metric, against 20000 values in one query. The client default is 1.
 */
public static final String apmMetricStorePumpMaxDataPointsInOneQuery = "introscope.enterprisemanager.metricstorepump.maxvaluesinquery";
public static final int apmMetricStorePumpMaxDataPointsInOneQueryDefault = 20000;
public static final String apmMetricStorePumpMinDataPointsPerMetricOneQuery = "introscope.enterprisemanager.metricstorepump.minmetricvaluesinquery";
public static final int apmMetricStorePumpMinDataPointsPerMetricOneQueryDefault = 10;
public static final String apmMetricStorePumpMaxDataPointsPerMetricOneQuery = "introscope.enterprisemanager.metricstorepump.maxmetricvaluesinquery";
public static final int apmMetricStorePumpMaxDataPointsPerMetricOneQueryDefault = 400;
public static final String apmMetricStorePumpClient = "introscope.enterprisemanager.metricstorepump.client";
public static final int apmMetricStorePumpClientDefault = 1;

public static final String apmMetricStorePumpReactiveSendQueueRegisteredCapacity = "introscope.enterprisemanager.metricstorepump.reactive.sendQueueRegisteredCapacity";
public static final int apmMetricStorePumpReactiveSendQueueRegisteredCapacityDefault = -1;
public static final String apmMetricStorePumpReactiveSendQueueUnregisteredCapacity = "introscope.enterprisemanager.metricstorepump.reactive.sendQueueUnregisteredCapacity";
public static final int apmMetricStorePumpReactiveSendQueueUnregisteredCapacityDefault = -1;
public static final String apmMetricStorePumpReactiveMaxWaitForEngueue = "introscope.enterprisemanager.metricstorepump.reactive.maxWaitForEngueue";
/**
 * The maximum enqueue wait default is a long of 1000 and the retry sleep default is a long of 10,
 * the sleep being the smaller. Dropping is allowed by default (true).
 */
public static final long apmMetricStorePumpReactiveMaxWaitForEngueueDefault = 1000;
public static final String apmMetricStorePumpReactiveSleepForEngueueRetry = "introscope.enterprisemanager.metricstorepump.reactive.sleepForEngueueRetry";
public static final long apmMetricStorePumpReactiveSleepForEngueueRetryDefault = 10;
public static final String apmMetricStorePumpReactiveAllowDrop = "introscope.enterprisemanager.metricstorepump.reactive.allowDrop";
public static final boolean apmMetricStorePumpReactiveAllowDropDefault = true;
/**
 * The stale metrics removal key sits among the pump fields but is an agent key, and it has no
 * default here.
 */
public static final String kAgentStaleMetricsRemovalEnabledKey = "introscope.agent.stalemetrics.removal.enabled";

public static final String apmMetricStorePumpReactiveSendQueueRegisteredDirectory = "introscope.enterprisemanager.metricstorepump.reactive.sendQueueRegisteredDirectory";
/**
 * The registered send queue directory default logs/nassClientCache uses a hard-coded "/" and is
 * relative.
 */
public static final String apmMetricStorePumpReactiveSendQueueRegisteredDirectoryDefault = "logs/nassClientCache";

public static final String apmMetricStorePumpReactiveSendQueueRegisteredCapacityWithCache =
       "introscope.enterprisemanager.metricstorepump.reactive.sendQueueRegisteredCapacityWithCache";
/**
 * 10 * 1024 is evaluated at compile time to 10240.
 */
public static final int apmMetricStorePumpReactiveSendQueueRegisteredCapacityWithCacheDefault = 10 * 1024;

public static final String apmMetricStorePumpReactiveSendQueueRegisteredDiskInMemoryCapacity =
       "introscope.enterprisemanager.metricstorepump.reactive.sendQueueRegisteredDiskInMemoryCapacity";
/**
 * The in-memory capacity default is 128 and the maximum file size default below is 256, both ints.
 */
public static final int apmMetricStorePumpReactiveSendQueueRegisteredDiskInMemoryCapacityDefault = 128;

public static final String apmMetricStorePumpReactiveSendQueueRegisteredMaxFileSize =
       "introscope.enterprisemanager.metricstorepump.reactive.sendQueueRegisteredMaxFileSize";
public static final int apmMetricStorePumpReactiveSendQueueRegisteredMaxFileSizeDefault = 256;


public static final String kAgentRegexAnswerCacheEnabledKey = "introscope.enterprisemanager.agent.regex.answer.cache.enabled";
/**
 * The regex answer cache defaults to enabled (true).
 */
public static final boolean kAgentRegexAnswerCacheEnabledKeyDefaultValue = true;

/**
 * Number of days used for purging thread dumps
 */
public static final String kThreadDumpPurgeAgingKey = "introscope.enterprisemanager.threaddump.storage.clean.disk.olderthan.days";

/**
 * The purge age default is 14, in days per the note on the key.
 */
public static final int kThreadDumpPurgeAgingDefault= 14;

/**
 * Flag to enable Agent connectivity calculator
 */
public static final String kAgentConnectivityCalculatorEnabledKeyTypo = "introscope.apm.calculator.agentconnectovity.enabled";

/**
 * Two keys differ in one segment of their text, and the single default that follows is false.
 */
public static final String kAgentConnectivityCalculatorEnabledKey = "introscope.apm.calculator.agentconnectivity.enabled";

public static final boolean kAgentConnectivityCalculatorEnabledDefault= false;
}
