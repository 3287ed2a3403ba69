/*
 * A singleton JAX-RS Application mapped to the "collector-config" path. On first access it also
 * loads application.properties from the class path into a string map and keeps that map for every
 * later lookup.
 */
package com.dorratra.introscope.agent.grizzly.config;

import jakarta.ws.rs.ApplicationPath;
import jakarta.ws.rs.core.Application;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

@ApplicationPath("collector-config")
public class CollectorConfig extends Application
{
    private static final CollectorConfig INSTANCE;

    /**
     * Stays null until the first getConfigProperties() call, then holds the loaded map for good,
     * even when that map is empty.
     */
    private Map<String, String> properties;

    public static CollectorConfig getInstance()
    {
        return INSTANCE;
    }

    public String getProperty(String key)
    {
        // Returns null for a key that is not in the file.
        return getConfigProperties().get(key);
    }

    public Map<String, String> getConfigProperties()
    {
        if(properties == null)
        {
            // Loaded once; later changes to the file are not seen.
            properties = readProperties();
        }
        return properties;
    }

    private Map<String, String> readProperties()
    {
        Map<String, String> propertiesMap = new HashMap<>();
        // A missing resource, or an IOException while reading, leaves the returned map empty.
        try(InputStream inputStream = getClass().getClassLoader().getResourceAsStream("application.properties"))
        {
            if(inputStream != null)
            {
                Properties propertiesLocal = new Properties();
                propertiesLocal.load(inputStream);
                // Copies every entry of the loaded Properties into a plain HashMap.
                propertiesMap = new HashMap(propertiesLocal);
            }
        }
        catch(IOException e)
        {
        }

        return propertiesMap;
    }

    static
    {
        // Builds the singleton when the class is loaded.
        INSTANCE = new CollectorConfig();
    }

}
