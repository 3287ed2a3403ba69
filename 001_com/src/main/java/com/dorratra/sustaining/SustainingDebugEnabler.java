package com.dorratra.sustaining;

import com.dorratra.util.properties.IndexedProperties;

/**
 * Compile-time debug switches and their system-property overrides for the Sustaining bundle.
 * Callers inline these constants, so changing one needs those callers recompiled.
 */
final public class SustainingDebugEnabler
{
    /** Enable (true) / Disable (false) all debugging for the Sustaining bundle. */
    public static final boolean SUSTAINING_DEBUG = false;
    /** Enable (true) / Disable (false) all debugging for Smart Store subsection of the Sustaining bundle. */
    public static final boolean SUSTAINING_DEBUG_SMARTSTOR = false;
    /** Enable (true) / Disable (false) all debugging for Cluster subsection of the Sustaining bundle. */
    public static final boolean SUSTAINING_DEBUG_CLUSTER = false;
    /** Enable (true) / Disable (false) all debugging for Perfmon subsection of the Sustaining bundle. */
    public static final boolean SUSTAINING_DEBUG_PERFMON = false;

    // Flags read from system properties, defaulting to the constants above.
    public static final boolean gSustainingDebugEnabled;
    public static final boolean gSustainingDebugSmartstorEnabled;
    public static final boolean gSustainingDebugClusterEnabled;
    public static final boolean gSustainingDebugPerfmonEnabled;

    /**
     * Runs once at class load, so system properties set afterwards never reach these flags.
     */
    static
    {
         // Each flag is read separately; enabling the general flag does not enable any subsection.
         gSustainingDebugEnabled = (new IndexedProperties(System.getProperties())).getBooleanProperty("com.dorratra.sustaining.debug", SUSTAINING_DEBUG);
         gSustainingDebugSmartstorEnabled = (new IndexedProperties(System.getProperties())).getBooleanProperty("com.dorratra.sustaining.debug.smartstor", SUSTAINING_DEBUG_SMARTSTOR);
         gSustainingDebugClusterEnabled = (new IndexedProperties(System.getProperties())).getBooleanProperty("com.dorratra.sustaining.debug.cluster", SUSTAINING_DEBUG_CLUSTER);
         gSustainingDebugPerfmonEnabled = (new IndexedProperties(System.getProperties())).getBooleanProperty("com.dorratra.sustaining.debug.perfmon", SUSTAINING_DEBUG_PERFMON);
    }
}
