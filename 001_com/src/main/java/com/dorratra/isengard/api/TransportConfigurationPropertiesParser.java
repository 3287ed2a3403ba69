package com.dorratra.isengard.api;

import com.dorratra.isengard.IsengardException;
import com.dorratra.isengard.util.parameter.CheckParameter;
import com.dorratra.util.StringUtils;
import com.dorratra.util.properties.IndexedProperties;

import java.util.Properties;

/**
 * This class represents utility factory that creates <code>TransportConfiguration</code> object
 * based on a given property file.
 * 
 * @see com.dorratra.isengard.api.TransportConfiguration
 *
 */
public class TransportConfigurationPropertiesParser {
    
    //
    // Constants
    //

    /**
     *  The property key for using the Oswego concurrency library.
     */
    public static final String kUseOswegoConcurrencyLibrary = "transport.useOswegoConcurrencyLibrary";

    
    private static final String kTransportIsNioEnabled                                      = "transport.enable.nio";
    private static final String kTransportMaxNumInputBuffer                                 = "transport.buffer.input.maxNum";
    private static final String kTransportMaxNumInputBufferNio                              = "transport.buffer.input.maxNumNio";
    private static final String kTransportUseDirectBuffers                                  = "transport.useDirectBuffers";
    private static final String kTransportNumDispatchers                                    = "transport.numDispatchers";
    
    /**
     *  The property key for outgoing message queue size.
     */
    public static final String kTransportOutgoingMessageQueueSize                            = "transport.outgoingMessageQueueSize"; 
    
    /**
     *  The property key for incoming message queue size.
     */
    private static final String kTransportIncomingMessageQueueSize                            = "transport.incomingMessageQueueSize";

    /**
     *  The property key for enable/disable tunneling from the client to the server via HTTP
     */
    private static final String kTransportIsHttpTunnelingServerEnabled                       = "transport.enable.isengard.http.tunneling";
    
    /**
     *  The property key for overriding the enable tunneling server port
     */
    private static final String kTransportOverridingHttpTunnelingServerPort                  = "transport.override.isengard.http.tunneling.port";

    /**
     *  The property key for enable/disable transport layer high concurrency
     */
    private static final String kTransportIsHighConcurrencyEnabled                           = "transport.enable.isengard.high.concurrency";

    /**
     *  The property key for override transport layer high concurrency pool max size 
     */
    private static final String kTransportOverridingHighConcurrencyThreadPoolMaxSize         = "transport.override.isengard.high.concurrency.pool.max.size";

    /**
     *  The property key for override transport layer high concurrency pool min size 
     */
    private static final String kTransportOverridingHighConcurrencyThreadPoolMinSize         = "transport.override.isengard.high.concurrency.pool.min.size";

    /**
     *  The property key for override transport layer high concurrency pool queue size
     */
    private static final String kTransportOverridingHighConcurrencyThreadPoolQueueSize       = "transport.override.isengard.high.concurrency.pool.queue.size";

    /**
     *  The property key for override transport layer high concurrency pool keep alive
     */
    private static final String kTransportOverridingHighConcurrencyThreadPoolKeepAlive       = "transport.override.isengard.high.concurrency.pool.keep.alive";
    
    /**
     *  The property key for override transport executor type
     */
    private static final String kTransportShouldUseOrderedExceutor                           = "transport.override.isengard.use.orderedexecutor";

    
    /**
     *  The property key for isengard client PO Thread Pool Size
     */
    public static final String kIsengardClientPOThreadPoolSize                               = "transport.isengard.client.po.threadpoolsize";
    
    /**
     * The property key for enable/disable the disconnection of a slow client
     */
    public static final String kSlowClientTransportTolerance                                = "transport.slow.client.tolerance";
    
    /**
     * The property key for managing the time limit before a slow client is disconnected
     */
    public static final String kSlowClientDisconnectTimeLimit                               = "transport.slow.client.disconnect.time.limit";
    
    /**
     * The property key for managing the time period for a slow client to be tolerated
     */
    public static final String kSlowClientTimePeriod                                        = "transport.slow.client.tolerance.time.period";
    
    
    //
    // Private member variables
    //
    
    /**
     * The transport configuration object that is created based on IndexedProperties object.
     */
    private TransportConfiguration fTransportConfiguration;
    
    /**
     * Flag indicating whether it should use default values or not.
     */
    private boolean fUseDefaultValues;
    
    // 
    // Constructor(s) and factory methed(s)
    //
    
    /**
     * Constructor
     * 
     * @param properties     IndexedProperties that contains transport layer configuration data.
     * @param useDefaultValuesIfRequiredPropertiesExist 
     *                       A flag indicating whether default values are used
     *                       for missing properties
     * @throws IsengardException
     */
    public TransportConfigurationPropertiesParser(
        IndexedProperties properties, boolean useDefaultValuesIfRequiredPropertiesExist)
        throws IsengardException {
        CheckParameter.notNull("Properties", properties);

        // Set the flag before building the configuration, because every initializer that consults
        // usingDefaultValues() runs inside initializeTransportConfiguration; set afterwards, they
        // would all see false.
        fUseDefaultValues = useDefaultValuesIfRequiredPropertiesExist;
        fTransportConfiguration = initializeTransportConfiguration(properties);
    }
    

    //
    // Public methods
    //
    
    /**
     * Returns <code>TransportConfiguration</code> that is return from <code>IndexedProperties</code>.
     * This shall alwasys return non-null object if there is no problem occurs in the 
     * initialization phase (i.e. during the constructor invocation). 
     * 
     * @return the <code>TransportConfiguration</code>
     */
    public TransportConfiguration getTransportConfiguration() {
        return fTransportConfiguration;
    }

    /**
     * Removes all transport configuration related properties from IndexedProperties.
     *  
     * @param properties IndexedProperties that contains all transport layer configuration data.
     */
    public static void removeAllTransportConfigurationProperties(IndexedProperties properties) {
        // Only the keys listed here are removed. The slow-client keys, the ordered-executor key,
        // the client PO pool-size key and their values are left in properties.
        CheckParameter.notNull("Properties", properties);
        removePropertyEntry(kTransportOutgoingMessageQueueSize, properties);
        removePropertyEntry(kTransportIncomingMessageQueueSize, properties);
        removePropertyEntry(kTransportIsHttpTunnelingServerEnabled, properties);
        removePropertyEntry(kTransportOverridingHttpTunnelingServerPort, properties);
        removePropertyEntry(kTransportIsHighConcurrencyEnabled, properties);
        removePropertyEntry(kTransportIsNioEnabled, properties);
        removePropertyEntry(kUseOswegoConcurrencyLibrary, properties);
        removePropertyEntry(kTransportMaxNumInputBuffer, properties);
        removePropertyEntry(kTransportMaxNumInputBufferNio, properties);
        removePropertyEntry(kTransportUseDirectBuffers, properties);
        removePropertyEntry(kTransportNumDispatchers, properties);
        removePropertyEntry(kTransportOverridingHighConcurrencyThreadPoolMaxSize, properties);
        removePropertyEntry(kTransportOverridingHighConcurrencyThreadPoolMinSize, properties);
        removePropertyEntry(kTransportOverridingHighConcurrencyThreadPoolQueueSize, properties);
        removePropertyEntry(kTransportOverridingHighConcurrencyThreadPoolKeepAlive, properties);
    }
    
    //
    // Implementation methods
    //

    /**
     * Initialize transport layer configuration.
     * 
     * @param properties IndexedProperties that contains transport layer configuration data.
     * @return The created transport configuration.
     * @throws IsengardException If a property value is invalid or the configuration cannot be created.
     */
    private TransportConfiguration initializeTransportConfiguration(
        IndexedProperties properties)
        throws IsengardException {
        
        int outgoingMessageQueueSize = initializeOutgoingMessageQueueSize(properties);
        int incomingMessageQueueSize = initializeIncomingMessageQueueSize(properties);
        boolean isHttpTunnelingServerEnabled = initializeIsHttpServerTunnelingEnabled(properties);
        boolean isHighConcurrencyEnabled = initializeIsHighConcurrencyEnabled(properties);
        // The keys for the Oswego library, NIO, input buffer counts, direct buffers and
        // dispatchers ignore fUseDefaultValues. A missing key always gets the built-in default:
        // false, true, 600, 4000, false and 1.
        boolean isUseOswegoConcurrencyLibrary = initializeUseOswegoConcurrencyLibrary(properties);
        boolean isNioEnabled = initializeIsNioEnabled(properties);
        // Several of the reads below treat a missing key differently depending on
        // fUseDefaultValues. With defaults off, a missing boolean key reads as false through
        // Boolean.parseBoolean, and a missing numeric key reaches the parser as null and fails.
        boolean isSlowClientTolerant = initializeSlowClientTolerance(properties);
        long slowClientToleranceLimit = initializeSlowClientToleranceLimit(properties);
        long slowClientTolerancePeriod = initializeSlowClientTolerancePeriod(properties);
        
        int bufferMaxNum = initializeMaxNumInputBuffer(properties);
        int bufferMaxNumNio = initializeMaxNumInputBufferNio(properties);
        boolean useDirectBuffers = initializeUseDirectBuffers(properties);
        int numDispatchers = initializeNumDispatchers(properties);
        
        TransportConfiguration transportConfig = null;
        try {
            transportConfig = new TransportConfiguration(outgoingMessageQueueSize, 
                incomingMessageQueueSize, 
                isHttpTunnelingServerEnabled, 
                isHighConcurrencyEnabled,
                isUseOswegoConcurrencyLibrary,
                isNioEnabled,
                bufferMaxNum,
                bufferMaxNumNio,
                useDirectBuffers,
                numDispatchers);
        } catch (Exception e) {
            throw new IsengardException("Failed to create transport layer configuration.", e);
        }
        
        transportConfig.setSlowClientTolerance(isSlowClientTolerant);
        transportConfig.setSlowClientTimeLimit(slowClientToleranceLimit);
        transportConfig.setSlowClientTimePeriod(slowClientTolerancePeriod);
        // The tunneling port and pool overrides run only after the TransportConfiguration exists,
        // since they read the enabled flags back from transportConfig. If a flag is false, its
        // override keys are never parsed, so even a malformed override value causes no error.
        initializeOverridingHttpTunnelingServerPort(transportConfig, properties);
        initializeOverridingHighConcurrencyThreadPoolValues(transportConfig, properties);
        initializeOverridingABaseServerTransportExecutor(transportConfig, properties);
        initializeIsengardClientPOThreadPoolSize(transportConfig, properties);
        return transportConfig;
    }

    /**
     * Initializes the flag to turn on or off a slow client tolerance.
     * @param properties the properties read
     * @return the parsed flag, or true if the property is missing and default values are used
     */
    private boolean initializeSlowClientTolerance(IndexedProperties properties) {
        // This starting value is always replaced by one of the branches below.
        boolean slowClientTolerance = true;
        String isClientToleranceEnabled = StringUtils.trim(properties.getProperty(kSlowClientTransportTolerance));
        
        if(isClientToleranceEnabled == null && usingDefaultValues())
        {
            slowClientTolerance = true;
        }
        else
        {
            // Boolean.parseBoolean returns true only for "true", ignoring case. Any other text,
            // including "yes", "1" or null, gives false without an error. So a missing key with
            // defaults off disables tolerance.
            slowClientTolerance = Boolean.parseBoolean(isClientToleranceEnabled);
        }
        return slowClientTolerance;
    }
    
    private long initializeSlowClientToleranceLimit(IndexedProperties properties) {
        long clientToleranceTimeLimit = 60000;
        String customClientTimeLimit= StringUtils.trim(properties.getProperty(kSlowClientDisconnectTimeLimit));
        
        if(customClientTimeLimit == null && usingDefaultValues()) {
            clientToleranceTimeLimit = 60000;
        } else {
            // With defaults off and no key, Long.parseLong gets null and throws
            // NumberFormatException. A non-numeric value throws the same way. Neither case is
            // wrapped in IsengardException, so the exception escapes the constructor unchanged.
            clientToleranceTimeLimit = Long.parseLong(customClientTimeLimit);
        }
        
        return clientToleranceTimeLimit;
    }
    
    private long initializeSlowClientTolerancePeriod(IndexedProperties properties) {
        long clientToleranceTimePeriod = 120000;
        String customClientTimePeriod = StringUtils.trim(properties.getProperty(kSlowClientTimePeriod));
        
        if(customClientTimePeriod == null && usingDefaultValues()) {
            clientToleranceTimePeriod = 120000;
        } else {
            // This follows the same rules as initializeSlowClientToleranceLimit: the default is
            // 120000 when missing with defaults on, and an unwrapped NumberFormatException
            // otherwise.
            clientToleranceTimePeriod = Long.parseLong(customClientTimePeriod);
        }
        
        return clientToleranceTimePeriod;
    }
    
    /**
     * Initialize outgoing message queue size from IndexedProperties.
     * 
     * @param properties IndexedProperties that contains transport layer configuration data.
     * @return The outgoing message queue size.
     * @throws IsengardException If there is fatal error occured in reading property value.
     */
    private int initializeOutgoingMessageQueueSize(Properties properties)
        throws IsengardException {
        String outgoingMessageQueueSize = StringUtils.trim(
            properties.getProperty(kTransportOutgoingMessageQueueSize));

        int queueSize = 0;
        if (outgoingMessageQueueSize == null
            && usingDefaultValues()) {
            queueSize = 6000;
        } else {
            try {
                // With defaults off and no key, parseInt(null) throws, and the message below ends
                // in "null". Values beyond int range, such as "2147483648", also fail here. No
                // range check is made, so "0" or "-5" is accepted as is.
                queueSize = Integer.parseInt(outgoingMessageQueueSize);
            } catch (Exception e) {
                throw new IsengardException(
                    "Invalid value for '" + kTransportOutgoingMessageQueueSize + "' property: " + outgoingMessageQueueSize, e);
            }
        }
        return queueSize;
    }
    
    /**
     * Initialize incoming message queue size from IndexedProperties.
     * 
     * @param properties IndexedProperties that contains transport layer configuration data.
     * @return The incoming message queue size.
     * @throws IsengardException If there is fatal error occured in reading property value.
     */
    private int initializeIncomingMessageQueueSize(Properties properties)
        throws IsengardException {
        String incomingMessageQueueSize = StringUtils.trim(
            properties.getProperty(kTransportIncomingMessageQueueSize));

        int queueSize = 0;
        if (incomingMessageQueueSize == null
            && usingDefaultValues()) {
            queueSize = 100;
        } else {
            try {
                // The missing and invalid cases work the same way as the outgoing queue size. Only
                // the default differs: 100 here and 6000 there.
                queueSize = Integer.parseInt(incomingMessageQueueSize);
            } catch (Exception e) {
                throw new IsengardException(
                    "Invalid value for '" + kTransportIncomingMessageQueueSize + "' property: " + incomingMessageQueueSize, e);
            }
        }
        return queueSize;
    }
    
    
    /**
     * Sets the http tunneling server port number if HTTP tunneling is enabled
     * and the override property is present.
     * @param transportConfig the transport config
     * @param properties the properties
     * @throws IsengardException If the port value is not a valid number.
     */
    private void initializeOverridingHttpTunnelingServerPort(TransportConfiguration transportConfig, Properties properties) throws IsengardException {
        if(transportConfig.isHttpTunnelingServerEnabled()) {
            String tunnelingPort = StringUtils.trim(
                properties.getProperty(kTransportOverridingHttpTunnelingServerPort));
            // When tunneling is enabled but no override is given, transportConfig keeps whatever
            // port it already holds.
            if (tunnelingPort != null) {
                try {
                    int port = Integer.parseInt(tunnelingPort);
                    transportConfig.setHttpTunnelingServerPort(port);
                } catch (Exception e) {
                    throw new IsengardException(
                        "Invalid value for '" + kTransportOverridingHttpTunnelingServerPort + "' property: " + tunnelingPort, e);
                }            
            }
            
        }
    }
    
    /**
     * Initializes the TransportConfiguration transport layer high concurrency related 
     * configuration value override for maximum pool size, minimum pool size, pool queue size,
     * and pool keep alive.
     * 
     * @param transportConfig The TransportConfiguration object that keeps transport layer configuration
     *                        data.
     * @param properties      IndexedProperties that contains JD configuration data.
     * @throws IsengardException If there is fatal error occured in reading property value.
     */
    private void initializeOverridingHighConcurrencyThreadPoolValues(
        TransportConfiguration transportConfig, 
        Properties properties)
        throws IsengardException {
        if(transportConfig.isHighConcurrencyTransportEnabled()) {
            String poolMaxSize = StringUtils.trim(
                properties.getProperty(kTransportOverridingHighConcurrencyThreadPoolMaxSize));
            // Each of the four overrides is optional and independent. A missing key leaves that
            // pool setting untouched, and the first invalid value stops processing, so later
            // overrides are not applied.
            if (poolMaxSize != null) {
                try {
                    int size = Integer.parseInt(poolMaxSize);
                    transportConfig.setHighConcurrencyTransportPoolMaxSize(size);
                } catch (Exception e) {
                    throw new IsengardException(
                        "Invalid value for '" + kTransportOverridingHighConcurrencyThreadPoolMaxSize + "' property: " + poolMaxSize, e);
                }            
            }
            
            String poolMinSize = StringUtils.trim(
                properties.getProperty(kTransportOverridingHighConcurrencyThreadPoolMinSize));
            if (poolMinSize != null) {
                try {
                    int size = Integer.parseInt(poolMinSize);
                    transportConfig.setHighConcurrencyTransportPoolMinSize(size);
                } catch (Exception e) {
                    throw new IsengardException(
                        "Invalid value for '" + kTransportOverridingHighConcurrencyThreadPoolMinSize + "' property: " + poolMinSize, e);
                }            
            }
            
            String poolQueueSize = StringUtils.trim(
                properties.getProperty(kTransportOverridingHighConcurrencyThreadPoolQueueSize));
            if (poolQueueSize != null) {
                try {
                    int size = Integer.parseInt(poolQueueSize);
                    transportConfig.setHighConcurrencyTransportPoolQueueSize(size);
                } catch (Exception e) {
                    throw new IsengardException(
                        "Invalid value for '" + kTransportOverridingHighConcurrencyThreadPoolQueueSize + "' property: " + poolQueueSize, e);
                }            
            }
            
            String poolKeepAlive = StringUtils.trim(
                properties.getProperty(kTransportOverridingHighConcurrencyThreadPoolKeepAlive));
            if (poolKeepAlive != null) {
                try {
                    // Keep-alive is parsed as an int, so values above Integer.MAX_VALUE are
                    // rejected as invalid.
                    int keepAlive = Integer.parseInt(poolKeepAlive);
                    transportConfig.setHighConcurrencyTransportPoolKeepAlive(keepAlive);
                } catch (Exception e) {
                    throw new IsengardException(
                        "Invalid value for '" + kTransportOverridingHighConcurrencyThreadPoolKeepAlive + "' property: " + poolKeepAlive, e);
                }            
            }

        }
    }

    
    /**
     * Initializes isengard HTTP server tunneling configuration.
     * 
     * @param properties IndexedProperties that contains transport layer configuration data.
     * @return The <code>TRUE</code> or <code>FALSE</code> value of enabling the HTTP server tunneling.
     *         <code>TRUE</code> is returned if the property is missing and default values are used.
     */
    private boolean initializeIsHttpServerTunnelingEnabled(
            Properties properties) {
        boolean enableTunneling = false;
        String isHttpTunnelingServerEnabled = StringUtils.trim(
            properties.getProperty(kTransportIsHttpTunnelingServerEnabled));

        if (isHttpTunnelingServerEnabled == null && usingDefaultValues()) {
            enableTunneling = true;
        } else {
            // A missing key with defaults off gives false, and any text other than "true" also
            // gives false. This is the opposite of the true that is used when defaults are on.
            enableTunneling = Boolean.parseBoolean(isHttpTunnelingServerEnabled);
        }

        return enableTunneling;
    }

    /**
     * Initializes isengard transport layer high concurrency configuration.
     * 
     * @param properties IndexedProperties that contains transport layer configuration data.
     * @return The <code>TRUE</code> or <code>FALSE</code> value of enabling high concurrency.
     *         <code>TRUE</code> is returned if the property is missing and default values are used.
     */
    private boolean initializeIsHighConcurrencyEnabled(
            IndexedProperties properties) {
        boolean enableHighConcurrency = false;
        String isHighConcurrencyEnabled = StringUtils.trim(
           properties.getProperty(kTransportIsHighConcurrencyEnabled));

        if (isHighConcurrencyEnabled == null && usingDefaultValues()) {
            enableHighConcurrency = true;
        } else {
            // The rule is the same as for tunneling. Missing with defaults gives true, and
            // everything else is decided by Boolean.parseBoolean, so an unrecognised value
            // switches high concurrency off.
            enableHighConcurrency = Boolean.parseBoolean(isHighConcurrencyEnabled);
        }

        return enableHighConcurrency;
    }

    private boolean initializeUseOswegoConcurrencyLibrary(
            IndexedProperties properties) {
        boolean useOswegoConcurrencyLibrary = false;
        String isUseOswegoConcurrencyLibrary = StringUtils.trim(
           properties.getProperty(kUseOswegoConcurrencyLibrary));

        // Missing and unrecognised values both give false, whatever the default flag is.
        if (isUseOswegoConcurrencyLibrary == null) {
            useOswegoConcurrencyLibrary = false;
        } else {
            useOswegoConcurrencyLibrary = Boolean.parseBoolean(isUseOswegoConcurrencyLibrary);
        }

        return useOswegoConcurrencyLibrary;
    }

    /**
     * isNio check
     * 
     * @param properties IndexedProperties that contains transport layer configuration data.
     * @return true by default
     */
    private boolean initializeIsNioEnabled(IndexedProperties properties)
    {
        boolean enableNio = false;
        String isNioEnabled = StringUtils.trim(
                properties.getProperty(kTransportIsNioEnabled));

        if (isNioEnabled == null) {
            // NIO is on unless the key is present. When present, any value other than "true",
            // ignoring case, turns it off.
            enableNio = true;
        } else {
            enableNio = Boolean.parseBoolean(isNioEnabled);
        }

        return enableNio;

    }

    private int initializeMaxNumInputBuffer(IndexedProperties properties)
    {
        String prop = StringUtils.trim(
                properties.getProperty(kTransportMaxNumInputBuffer));
        int bufferMaxNum;

        if (prop == null) {
            bufferMaxNum = 600;
        } else {
            // There is no try/catch here, so a non-numeric value throws a bare
            // NumberFormatException instead of IsengardException. Numeric values have no range
            // check, so "0" and "-1" pass through.
            bufferMaxNum = Integer.parseInt(prop);
        }
        return bufferMaxNum;
    }

    private int initializeMaxNumInputBufferNio(IndexedProperties properties)
    {
        String prop = StringUtils.trim(
                properties.getProperty(kTransportMaxNumInputBufferNio));
        int bufferMaxNum;

        if (prop == null) {
            bufferMaxNum = 4000;
        } else {
            // Like initializeMaxNumInputBuffer, a bad value throws an unwrapped
            // NumberFormatException. A missing key gives 4000.
            bufferMaxNum = Integer.parseInt(prop);
        }
        return bufferMaxNum;
    }

    private boolean initializeUseDirectBuffers(IndexedProperties properties)
    {
        boolean useDirectBuffers = false;
        String prop = StringUtils.trim(
                properties.getProperty(kTransportUseDirectBuffers));

        // Direct buffers stay off unless the key is present and reads as "true", ignoring case.
        if (prop == null) {
            useDirectBuffers = false;
        } else {
            useDirectBuffers = Boolean.parseBoolean(prop);
        }
        return useDirectBuffers;
    }

    private int initializeNumDispatchers(IndexedProperties properties) throws IsengardException
    {
        int maxDispatchers = 0;
        String prop = StringUtils.trim(properties.getProperty(kTransportNumDispatchers));

        if (prop == null) {
            // The single-dispatcher default applies whenever the key is absent. A present value
            // that is not an int becomes IsengardException. Zero or negative counts are not
            // rejected here.
            maxDispatchers = 1;
        } else {
            try {
                maxDispatchers = Integer.parseInt(prop);
            } catch (Exception e) {
                throw new IsengardException(
                    "Invalid value for '" + kTransportNumDispatchers + "' property: " + prop, e);
            }
        }

        return maxDispatchers;
    }

    /**
     * Initializes whether the transport layer server should use an ordered executor.
     * 
     * @param transportConfig The TransportConfiguration object that keeps transport layer configuration
     *                        data.
     * @param properties      IndexedProperties that contains transport layer configuration data.
     */
    private void initializeOverridingABaseServerTransportExecutor(
        TransportConfiguration transportConfig, 
        IndexedProperties properties) {
        boolean useOrderedExecutor = false;
        String transportShouldUseOrderedExceutor = StringUtils.trim(
            properties.getProperty(kTransportShouldUseOrderedExceutor));

        // Both branches give false for a missing key, so the default flag has no effect on the
        // result. Only a value equal to "true", ignoring case, selects the ordered executor.
        if (transportShouldUseOrderedExceutor == null && usingDefaultValues()) {
            useOrderedExecutor = false;
        } else {
            useOrderedExecutor = Boolean.parseBoolean(transportShouldUseOrderedExceutor);
        }
        
        // The flag is always written, even when it is false, so any earlier value in
        // transportConfig is overwritten.
        transportConfig.setTransportShouldUseOrderedExecutor(useOrderedExecutor);
    }
    
    
    /**
     * Sets the isengard client PO Thread Pool Size.
     * An invalid value falls back to the default pool size instead of throwing.
     * @param transportConfig the transport config
     * @param properties the properties
     */
    private void initializeIsengardClientPOThreadPoolSize(
        TransportConfiguration transportConfig, Properties properties) {
        String isengardClientPOThreadPoolSize = StringUtils.trim(
            properties.getProperty(kIsengardClientPOThreadPoolSize));
        
        int clientPOThreadPoolSize = 0;
        if (isengardClientPOThreadPoolSize == null && usingDefaultValues()) {
            clientPOThreadPoolSize = 3;
        } else {
            try {
                // A missing key with defaults off also ends up as 3, because
                // Integer.parseInt(null) throws and the catch below supplies the default. This
                // method therefore never throws for a bad value.
                clientPOThreadPoolSize = Integer.parseInt(isengardClientPOThreadPoolSize);
            } catch (Exception e) {
                // use default PO threadpool size
                clientPOThreadPoolSize = 3;
            }            
        }
        transportConfig.setIsengardClientPOThreadPoolSize(clientPOThreadPoolSize);
    }
    
    /**
     * Checks if it should use default value or not.
     * 
     * @return <code>True</code> if it should use default value. Otherwise return
     *         <code>False</code>.
     */
    private boolean usingDefaultValues() {
        return fUseDefaultValues;
    }

    /**
     * Removes a property entry identified by the given key from the IndexedProperties.
     */
    private static void removePropertyEntry(String key, IndexedProperties properties) {
        // Removing a key that is not present is allowed, so properties that were never set need no
        // check before removal.
        properties.remove(key);
    }


}
