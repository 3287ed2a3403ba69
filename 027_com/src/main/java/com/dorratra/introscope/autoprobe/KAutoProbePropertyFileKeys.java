package com.dorratra.introscope.autoprobe;

/**
 * The keys for AutoProbe properties. 
 */
public final class KAutoProbePropertyFileKeys {
    
    /** Prevents instantiation. */
    private KAutoProbePropertyFileKeys() {};
    
    /**
     * The key for enable AutoProbe (introscope.autoprobe.enable).
     */
    public static final String kAutoProbeKey_Enable = "introscope.autoprobe.enable";
    
    /** The key for tracing log file (introscope.autoprobe.logfile). */
    public static final String kAutoProbeKey_LogFile = "introscope.autoprobe.logfile"; 
   
    /** The key for directives file (introscope.autoprobe.directivesFile). */
    public static final String kAutoProbeKey_DirectivesFile = "introscope.autoprobe.directivesFile";
    
    /** The key for directives check period (introscope.autoprobe.directives.checkperiod). */
    public static final String kAutoProbeKey_DirectivesCheckPeriodInMillis = "introscope.autoprobe.directives.checkperiod";
    
    /** The key for whether to process unnamed classes (introscope.autoprobe.processUnnamedClasses). */
    public static final String kAutoProbeKey_ProcessUnnamedClasses = "introscope.autoprobe.processUnnamedClasses";
    
    /** The caching type for Metadata (introscope.autoprobe.metaDataCacheType). */
    public static final String kAutoProbeKey_MetaDataCacheType = "introscope.autoprobe.metaDataCacheType";
    
    /** The caching limit for Metadata (introscope.autoprobe.metaDataCacheLimit). */
    public static final String kAutoProbeKey_MetaDataCacheLimit = "introscope.autoprobe.metaDataCacheLimit";

    /** The key for enable deep inheritance. */
    public static final String kAutoProbeKey_DeepInheritance = "introscope.autoprobe.deepinheritance.enable";

    /** The key for removing line numbers in traced methods. */
    public static final String kAutoProbeKey_RemoveLineNumbers = "introscope.autoprobe.removeLineNumbers";
   
    /** The key for including the source file in tracers. */
    public static final String kAutoProbeKey_IncludeSourceFile = "introscope.autoprobe.includeSourceFile";
    
    /** The key for setting the constructor instrumentation policy. */
    public static final String kAutoProbeKey_ConstructorPolicy = "introscope.autoprobe.constructor.policy";
    
    /** The key for the java vendors who's classes are affected by the constructor instrumentation policy. */
    public static final String kAutoProbeKey_ConstructorPolicyAffectedVendors = "introscope.autoprobe.constructor.instrumentation.affected.vendors";
    
}
