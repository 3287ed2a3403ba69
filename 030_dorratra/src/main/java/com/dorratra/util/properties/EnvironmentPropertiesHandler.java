/*
 * Collects entries whose names start with apmenv_ in any case, turns each name into a dotted
 * property key, and serves lookups from the resulting map. The usual path is getInstance, which
 * builds one shared handler from System.getenv; fromMap and the newSingletonInstance methods build
 * from, or install, other data. Building walks a PrefixedKeysIterator over the keys, skips null or
 * empty values, and stores each value under a lower-cased key and, when it differs, under the key
 * in its own case. Lookups answer null until at least one entry has been stored.
 */
package com.dorratra.util.properties;

import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

/*  This handler is used to provide access to specific environment variables that must be prefixed by apmenv_.
 */
public class EnvironmentPropertiesHandler {
    private final HashMap<String, String> envMap;

    private final String prefix = "apmenv_";

    private static AtomicReference<EnvironmentPropertiesHandler> instance =
        new AtomicReference<EnvironmentPropertiesHandler>();

    /**
     * Set only while building; getProperty and getAllKeys test it before touching envMap.
     */
    private volatile boolean hasData = false;

    // Reads the process environment variables.
    private EnvironmentPropertiesHandler() {
        this.envMap = new HashMap<String, String>();
        buildApmEnvEntriesMap(System.getenv());
    }

    private EnvironmentPropertiesHandler(Map<String, String> map) {
        this.envMap = new HashMap<String, String>();
        buildApmEnvEntriesMap(map);
    }

    static EnvironmentPropertiesHandler fromMap(Map<String, String> map) {
        return new EnvironmentPropertiesHandler(map);
    }

    public static EnvironmentPropertiesHandler getInstance() {
        EnvironmentPropertiesHandler environmentPropertiesHandler = instance.get();
        if (environmentPropertiesHandler != null) {
            return environmentPropertiesHandler;
        }
        // Only the first instance that is set wins; others are discarded.
        instance.compareAndSet(null, new EnvironmentPropertiesHandler());
        // Reads back whichever handler won the race, so concurrent first callers all get the same
        // object.
        return instance.get();
    }

    private void buildApmEnvEntriesMap(Map<String, String> map) {
        // Any exception ends the build early; entries already added stay in the map, and hasData
        // reflects them.
        try {
            if (map.isEmpty()) {
                return;
            }

            final PrefixedKeysIterator iterator =
                new PrefixedKeysIterator(map.keySet().iterator(), prefix, false);

            final StringBuilder builder = new StringBuilder(100);
            while (iterator.hasNext()) {
                final String key = iterator.next();
                final String value = map.get(key);
                if ((value == null) || value.isEmpty()) {
                    continue;// Silently ignore an empty env variable
                }
                // Example: APMENV_Agent_Name maps to agent.name here and to Agent.Name below, both
                // holding the same value; a key that is already lower-case is stored only once.
                final String translatedKey =
                    parseKey(builder, key.toLowerCase(Locale.US).trim(), prefix);
                if (!translatedKey.isEmpty()) {
                    envMap.put(translatedKey, value);
                    final String normalCaseTranslatedKey = parseKey(builder, key.trim(), prefix);
                    if (!translatedKey.equals(normalCaseTranslatedKey)) {
                        envMap.put(normalCaseTranslatedKey, value);
                    }
                    hasData = true;
                }
            }
        } catch (Exception e) {
            // Error is silently discarded
        }
    }

    // Turns an env variable name into a property key: strips the prefix and replaces '_' with '.'.
    private String parseKey(StringBuilder builder, String envKey, String prefix) {
        builder.setLength(0);
        int length = envKey.length();
        // Skips as many leading characters as the prefix has, so the key must begin with the
        // prefix; a trimmed key that is only the prefix yields an empty string, which the caller
        // discards.
        for (int i = prefix.length(); i < length; i++) {
            char x = envKey.charAt(i);
            if (x == '_') {
                builder.append('.');
            } else {
                builder.append(x);
            }
        }
        return builder.toString();
    }

    static EnvironmentPropertiesHandler newSingletonInstance() {
        return newSingletonInstance(new EnvironmentPropertiesHandler());
    }

    static EnvironmentPropertiesHandler newSingletonInstance(EnvironmentPropertiesHandler newInstance) {
        // Replaces any current shared handler without a check, unlike getInstance, so later
        // getInstance calls return this one.
        instance.set(newInstance);
        return instance.get();
    }

    public boolean hasData() {
        return hasData;
    }

    public String getProperty(String key) {
        // Lower-cases the requested key, so only the lower-case copies are reachable here;
        // mixed-case copies appear only through getAllKeys and getEnvMap. A null key throws
        // NullPointerException when hasData is true.
        return (!hasData ? null : envMap.get(key.toLowerCase(Locale.US)));
    }

    public Set<String> getAllKeys() {
        return (!hasData ? null : Collections.unmodifiableSet(envMap.keySet()));
    }

    /**
     * Returns the map itself rather than a copy and ignores hasData, so it is empty rather than
     * null when nothing was stored.
     */
    public Map<String, String> getEnvMap() {
        return envMap;
    }
}
