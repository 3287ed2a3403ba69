/*
 * Collects the property keys and fallback values for the controller service as public static final
 * constants, so code that reads settings can refer to them by name. Most keys are followed by a
 * *_DEFAULT_VALUE constant whose Java type (boolean, Boolean, long, int or String) shows how the
 * setting's value is typed. Some keys have no paired default here, such as the port, certificate
 * trust store and environment prefix keys. The class holds no state and no methods.
 */
package com.dorratra.introscope.acc.controller.service.core;

/**
 * Fields are read statically, for example AccCtrlServiceProperties.CONTROLLER_PORT_PROPERTY_KEY.
 * Primitive and String constants initialised with constant expressions are inlined into the
 * classes that use them at compile time, so changing one of their values requires recompiling
 * those classes too.
 */
public class AccCtrlServiceProperties
{
    
    /**
     * The start and stop switches are separate keys, and both default to true.
     */
    public static final String   CONTROLLER_PROCESS_START_ENABLED_PROPERTY_KEY                          = "introscope.agent.acc.controller.start.enabled";
    public static final boolean  CONTROLLER_PROCESS_START_ENABLED_PROPERTY_DEFAULT_VALUE                = true;
    
    public static final String   CONTROLLER_PROCESS_STOP_ENABLED_PROPERTY_KEY                           = "introscope.agent.acc.controller.stop.enabled";
    public static final boolean  CONTROLLER_PROCESS_STOP_ENABLED_PROPERTY_DEFAULT_VALUE                 = true;
    
    public static final String   CONTROLLER_PROCESS_WATCHER_INTERVAL_PROPERTY_KEY                       = "introscope.agent.acc.controller.watcher.interval";
    /**
     * 300 * 1000L evaluates to 300000. The L suffix makes the product a long, matching the field
     * type.
     */
    public static final long     CONTROLLER_PROCESS_WATCHER_INTERVAL_PROPERTY_DEFAULT_VALUE             = 300 * 1000L;
    
    /**
     * Boolean default true. It sits next to the watcher interval but is its own key.
     */
    public static final String   CONTROLLER_PROCESS_WATCHER_STOP_PROPERTY_KEY                           = "introscope.agent.acc.controller.watcher.stopAfterControllerLaunch";
    public static final boolean  CONTROLLER_PROCESS_WATCHER_STOP_PROPERTY_DEFAULT_VALUE                 = true;
    
    public static final String   CONTROLLER_PROCESS_ESTIMATED_START_DURATION_PROPERTY_KEY               = "introscope.agent.acc.controller.estimated.start.duration";
    /**
     * 1 * 60 * 1000L evaluates to 60000, one fifth of the 300000 watcher interval default above.
     */
    public static final long     CCONTROLLER_PROCESS_ESTIMATED_START_DURATION_PROPERTY_DEFAULT_VALUE    = 1 * 60 * 1000L;
    
    /**
     * This discovery-port key and the plain port key that follows are distinct names. Only the
     * discovery key has a default, the int constant further down.
     */
    public static final String   CONTROLLER_DISCOVERY_PORT_PROPERTY_KEY                                 = "introscope.agent.acc.controller.agentDiscovery.port";
    
    public static final String   CONTROLLER_PORT_PROPERTY_KEY                                            = "introscope.agent.acc.port";
    
    public static final int      CONTROLLER_DISCOVERY_PORT_PROPERTY_DEFAULT_VALUE                        = 51914;
    /**
     * The default is an int (10), unlike the long interval defaults above, so a value read for
     * this key is typed as int.
     */
    public static final String   CONTROLLER_REQUEST_POLL_INTERVAL_PROPERTY_KEY                           = "introscope.agent.acc.controller.request.poll.interval";
    public static final int      CONTROLLER_REQUEST_POLL_INTERVAL_PROPERTY_DEFAULT_VALUE                 = 10;
    
    public static final String   CONTROLLER_CONFIG_SERVER_URL_PROPERTY_KEY                              = "introscope.agent.acc.controller.configurationServer.url";
    public static final String   CONTROLLER_CONFIG_SERVER_URL_PROPERTY_DEFAULT_VALUE                    = "";
    
    public static final String   CONTROLLER_CONFIG_SERVER_TOKEN_PROPERTY_KEY                            = "introscope.agent.acc.controller.configurationServer.token";
    public static final String   CONTROLLER_CONFIG_SERVER_TOKEN_PROPERTY_DEFAULT_VALUE                  = "defaultToken";
    
    public static final String   CONTROLLER_LOGGER_LEVEL_PROPERTY_KEY                                   = "introscope.agent.acc.controller.logging.level.com.ca.apm";
    public static final String   CONTROLLER_LOGGER_LEVEL_PROPERTY_DEFAULT_VALUE                         = "INFO";
    
    public static final String   CONTROLLER_LOGGING_FILE_PROPERTY_KEY                                   = "introscope.agent.acc.controller.logging.file";
    /**
     * The default keeps the ${introscope.agent.logs.dir} placeholder as literal text. Nothing in
     * this class resolves it.
     */
    public static final String   CONTROLLER_LOGGING_FILE_PROPERTY_DEFAULT_VALUE                         = "${introscope.agent.logs.dir}/apmccctrl.log";
    
    public static final String   CONTROLLER_LOGGING_MAX_FILESIZE_PROPERTY_KEY                           = "introscope.agent.acc.controller.logging.maxFileSize";
    /**
     * The size "2MB" and the backup count "4" below are stored as strings rather than numbers.
     * Parsing them is left to whatever reads them.
     */
    public static final String   CONTROLLER_LOGGING_MAX_FILESIZE_PROPERTY_DEFAULT_VALUE                 = "2MB";
    
    public static final String   CONTROLLER_LOGGING_MAX_BACKUP_PROPERTY_KEY                             = "introscope.agent.acc.controller.logging.maxBackupIndex";
    public static final String   CONTROLLER_LOGGING_MAX_BACKUP_PROPERTY_DEFAULT_VALUE                   = "4";
    
    public static final String   CONTROLLER_HEAP_SETTINGS_PROPERTY_KEY                                  = "introscope.agent.acc.controller.heap.settings";
    /**
     * The default is a single JVM option, -Xmx64m, which sets a 64 MB maximum heap.
     */
    public static final String   CONTROLLER_HEAP_SETTINGS_PROPERTY_DEFAULT_VALUE                        = "-Xmx64m";
    
    public static final String   CONTROLLER_PERFORMANCE_MONITORING_PROPERTY_KEY                         = "introscope.agent.acc.controller.monitoring.enabled";
    public static final boolean  CONTROLLER_PERFORMANCE_MONITORING_PROPERTY_DEFAULT_VALUE               = false;
    
    public static final String   CONTROLLER_DEBUGGING_PROPERTY_KEY                                      = "introscope.agent.acc.controller.debugging.enabled";
    public static final boolean  CONTROLLER_DEBUGGING_PROPERTY_DEFAULT_VALUE                            = false;
    
    /**
     * These three certificate keys use a different prefix from the introscope.agent.acc keys
     * above. Of the three, only the ignore flag has a default, false.
     */
    public static final String   CONTROLLER_CERTIFICATE_TRUSTSTORE                                      = "com.ca.apm.acc.controller.certificate.trustStore";
    public static final String   CONTROLLER_CERTIFICATE_TRUSTSTORE_PASSWORD                             = "com.ca.apm.acc.controller.certificate.trustStore.password";
    public static final String   CONTROLLER_CERTIFICATE_IGNORE                                          = "com.ca.apm.acc.controller.certificate.ignore";
    public static final boolean  CONTROLLER_CERTIFICATE_IGNORE_DEFAULT_VALUE                            = false;
    
    /**
     * Among these service-level switches, only the exclusive lock defaults to true. Env-var filter
     * skipping and both output-stream options default to false.
     */
    public static final String   SERVICE_SKIP_ENV_VARIABLES_FILTERING                                     = "introscope.agent.acc.controller.service.skipEnvVarFilter";
    public static final boolean  SERVICE_SKIP_ENV_VARIABLES_FILTERING_DEFAULT_VALUE                       = false;
    
    public static final String   SERVICE_CONSUME_OUTPUT_STREAM_IN_THREAD                            = "introscope.agent.acc.controller.service.shouldConsumeOutputStreamInThread";
    public static final boolean  SERVICE_CONSUME_OUTPUT_STREAM_IN_THREAD_DEFAULT_VALUE               = false;
    
    public static final String   SERVICE_LOG_OUTPUT_STREAM                                     = "introscope.agent.acc.controller.service.shouldLogOutputStream";
    public static final boolean  SERVICE_LOG_OUTPUT_STREAM_DEFAULT_VALUE                       = false;
    
    public static final String   SERVICE_EXCLUSIVE_LOCK_ENABLED                                     = "introscope.agent.acc.controller.service.exclusiveLock.enabled";
    public static final boolean  SERVICE_EXCLUSIVE_LOCK_ENABLED_DEFAULT_VALUE                       = true;
    
    /**
     * Both OS flags default to false, so neither is set unless configured.
     */
    public static final String   CONTROLLER_OS_UNIX_PROPERTY_KEY                                        = "introscope.agent.acc.controller.os.unix";
    public static final boolean  CONTROLLER_OS_UNIX_PROPERTY_DEFAULT_VALUE                              = false;
    
    public static final String   CONTROLLER_OS_WINDOWS_PROPERTY_KEY                                     = "introscope.agent.acc.controller.os.windows";
    public static final boolean  CONTROLLER_OS_WINDOWS_PROPERTY_DEFAULT_VALUE                           = false;
    
    /**
     * The parent-process watcher keys drop the introscope.agent prefix that the other controller
     * keys carry.
     */
    public static final String   PARENT_PROCESS_WATCHER_ENABLED_PROPERTY_KEY                           = "acc.controller.parent.process.watcher.task.enabled";
    /**
     * This default is a boxed Boolean rather than a boolean, so it is not a compile-time constant.
     * It is read from this class at run time and unboxed wherever a boolean is needed.
     */
    public static final Boolean  PARENT_PROCESS_WATCHER_ENABLED_PROPERTY_DEFAULT_VALUE                 = true;
    
    public static final String   PARENT_PROCESS_WATCHER_INTERVAL_PROPERTY_KEY                          = "acc.controller.parent.process.watcher.interval";
    /**
     * 300 * 1000L evaluates to 300000, the same value as the controller watcher interval default
     * but held under its own constant.
     */
    public static final long     PARENT_PROCESS_WATCHER_INTERVAL_PROPERTY_DEFAULT_VALUE                 = 300 * 1000L;
    
    /**
     * No default value accompanies this key.
     */
    public static final String   CONTROLLER_PROCESS_ENVIRONMENT_PREFIX_KEY                              = "acc.controller.process.environment";
    
}
