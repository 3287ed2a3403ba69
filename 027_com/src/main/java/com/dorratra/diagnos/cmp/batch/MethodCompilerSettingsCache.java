package com.dorratra.diagnos.cmp.batch;

import com.dorratra.diagnos.cmp.log.ICompilerLog;
import com.dorratra.util.properties.IndexedProperties;

/**
 * Holds the caches used while compiling methods, sized from the given
 * properties.
 * 
 */

public class MethodCompilerSettingsCache {
    private final MethodSpanningCache fMethodSpanningCache;
    private final AmmunitionCache fAmmunitionCache;

    public MethodCompilerSettingsCache(final IndexedProperties nameValueSettings, final ICompilerLog compilerLog) {
        // Absent properties fall back to defaults: with neither key set, the method spanning cache
        // gets size 1000 and the ammunition cache gets size 100.
        final int msCacheSize = 
            nameValueSettings.getIntProperty(
                "introscope.autoprobe.methodSpanningCacheSize",
                1000);
        final int ammoCache = 
            nameValueSettings.getIntProperty(
                "introscope.autoprobe.ammunitionCacheSize",
                100);
        // Both caches write to the same compiler log that was passed in.
        fMethodSpanningCache = new MethodSpanningCache(compilerLog, msCacheSize);
        fAmmunitionCache = new AmmunitionCache(compilerLog, ammoCache);
    }

    /**
     * Cache of method spanning information.
     * 
     * @return the method spanning cache
     */
    public MethodSpanningCache getMethodSpanningCache() {
        return fMethodSpanningCache;
    }

    /**
     * Cache of ammunition.
     * 
     * @return the ammunition cache
     */
    public AmmunitionCache getAmmunitionCache() {
        return fAmmunitionCache;
    }
}
