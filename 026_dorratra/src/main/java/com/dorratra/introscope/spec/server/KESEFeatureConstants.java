package com.dorratra.introscope.spec.server;

/**
 * Introscope feature constants.  These constants represent the 'key' value,
 * e.g. kFeatureIndexedActionModule = "introscope.enterprisemanager.action.module".
 * This value is used to look up the IntroscopeFeature object in the 
 * Feature tree.
 * NOTE:  There should not be any custom UI strings in this class.  The
 * custom strings should be stored in the ESE server.
 * 
 *
 */
public abstract class KESEFeatureConstants
{
    // this feature is for indexed actions
    public static final String kFeatureIndexedActionModule = "introscope.enterprisemanager.action.module";
    
    // this feature is for Data Service
    public static final String kFeatureDatabaseServicesAvailable = "introscope.enterprisemanager.database.available";
    
    // this feature is for Metric Carver
    public static final String kFeatureCarverAvailable = "introscope.enterprisemanager.carver.available";
    
    // this feature is for Error Detector
    public static final String kFeatureErrorDetectorAvailable = "introscope.enterprisemanager.errordetector.available";
    
    // this feature deals with the metric for the ESE
    // Calculator's agent name.
    public static final String kFeatureCalculatorAgentName = "introscope.enterprisemanager.calculator.agentName";
    
    // time slice quantum, in seconds
    public static final String kFeatureEnterpriseManagerQuantumInSeconds = "introscope.enterprisemanager.timeslice.quantumInSeconds";
    
    // the mibname to be used for retrieving SNMP metrics data.
    public static final String kFeatureSnmpMibName = "introscope.enterprisemanager.snmp.mib.name";
    
    // interactive mode flag
    public static final String kFeatureInteractiveModeAvailable = "introscope.enterprisemanager.interactiveMode.available";
    
    // mappings to custom record types
    public static final String kFeatureRecordTypeFixedMappingPrefix = "introscope.enterprisemanager.recordtype.fixedMapping.";
    /**
     * Both record type keys end with a dot. They are prefixes to which a further name is appended,
     * not complete keys.
     */
    public static final String kFeatureRecordTypeDynamicMappingPrefix = "introscope.enterprisemanager.recordtype.dynamicMapping.";

    // shutdown workstation availibility
    public static final String kFeatureShutdownWorkstationAvailable = "introscope.enterprisemanager.shutdownWorkstation.available";
    
    // viewer metric and event limits
    public static final String kFeatureEnterpriseManagerViewerMetricLimit = "introscope.enterprisemanager.viewerMetricLimit";
    /**
     * Each string is the lookup key in the feature tree, so changing a value breaks lookup even
     * when the constant name is kept.
     */
    public static final String kFeatureEnterpriseManagerViewerEventLimit = "introscope.enterprisemanager.viewerEventLimit";

    // transaction tracer total duration display
    public static final String kFeatureShowTotalDuration = "introscope.workstation.transactiontracer.showTotalDuration";

}
