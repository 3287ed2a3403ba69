package com.dorratra.introscope.agent.externalId;

import com.google.gson.GsonBuilder;
import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.agent.stalemetric.model.PatternSerializer;
import com.dorratra.introscope.agent.externalId.model.MetricExternalIdDefinition;
import com.dorratra.introscope.agent.externalId.model.MetricExternalIdDefinitions;
import com.dorratra.util.properties.IndexedProperties;

import java.io.File;
import java.io.FileReader;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * This service provides methods to read externalId metric definition json files from an APM
 * agent property, validate them and extract meaningful information for constructing external ids from metric.
 *
 */
public class APMMetricExternalIdService {

    private static final String metricExternalIdPropertyKey = "introscope.agent.nass.metric.externalId.";
    /**
     * The instance is built when the class is first used, so the definition files are read once;
     * there is no reload in this class.
     */
    private static final APMMetricExternalIdService INSTANCE = new APMMetricExternalIdService();

    /**
     * Keyed by the raw metricPathRegex text from the json, not by the compiled pattern. As a
     * HashMap it has no defined iteration order.
     */
    private final Map<String, ExternalIdExtractor> metricExtractorMap;

    /**
     * Get the single instance of this service using singleton design pattern
     * @return APMMetricExternalIdService: singleton instance
     */
    public static APMMetricExternalIdService getInstance() { 
        return INSTANCE;
    }

    /**
     * Find if any externalId extractor matches the metric path passed in the parameters
     * @param metricPath: metric path
     * @return ExternalIdExtractor: externalId extractor that matches the parameter if exists,
     *                              otherwise null
     */
    public ExternalIdExtractor getExtractor(String metricPath) {
        // When several extractors match the same path, which one is returned depends on HashMap
        // order. matchMetricPath stores its matcher in each extractor it tries, and
        // generateExternalId relies on the returned extractor's matcher being for this path.
        for (Map.Entry<String, ExternalIdExtractor> entry : metricExtractorMap.entrySet()) {
            // Find the ExternalIdExtractor if it matches the metricPath passed in the parameter
            if (entry.getValue().matchMetricPath(metricPath)) {
                return entry.getValue();
            }
        }
        return null;
    }

    /**
     * Get the map storing the relation between metricRegEx and ExternalIdExtractor
     * @return Map<String, ExternalIdExtractor>: metric extractor map
     */
    public Map<String, ExternalIdExtractor> getMetricExtractorMap() {
        // Returns the live map, so changes made by callers affect later lookups.
        return metricExtractorMap;
    }

    private APMMetricExternalIdService() {
        metricExtractorMap = new HashMap<>();
        getMetricExternalIdDefinitions();
    }

    /**
     * Find if any agent property starts with "introscope.agent.nass.metric.externalId.", if so, read
     * the json file it points to into a MetricExternalIdDefinitions object and create extractors from it.
     * e.g. introscope.agent.nass.metric.externalId.mypattern=C:\\metricExternalIdDefinition.json
     * mypattern would be ignored and C:\\metricExternalIdDefinition.json would be parsed into
     * the MetricExternalIdDefinitions object
     */
    private void getMetricExternalIdDefinitions() {
        try {
            IndexedProperties properties = AgentShim.getAgent().IAgent_getIndexedProperties();

            // If property ingestion is not enabled, return.
            if (!properties.getBooleanProperty("introscope.agent.nass.metric.ingestion.enabled", false)) {
                // With ingestion disabled the map stays empty and getExtractor always returns
                // null.
                return;
            }

            // If any agent property starts with "introscope.agent.nass.metric.externalId.", read and store it.
            for (String propkey: properties.getAllKeys()) {   
                // Only the property value, a file path, is used. The key text after the prefix is
                // ignored.
                if (propkey.startsWith(metricExternalIdPropertyKey)) {
                    String metricExternalIdFilePath = properties.getProperty(propkey);
                    MetricExternalIdLogger.getLogger().info("Processing property: " + propkey + " value: " + metricExternalIdFilePath);
                    // Each file has its own try, so one bad file does not stop the remaining
                    // properties from being processed.
                    try {
                        File metricExternalIdFile = new File(metricExternalIdFilePath);
                        // A missing file is skipped with only the "Processing" line logged.
                        if (metricExternalIdFile.exists()) {
                            try (FileReader metricExternalIdReader = new FileReader(metricExternalIdFile)) {
                                MetricExternalIdDefinitions metricExternalIdDefinitions = new GsonBuilder()
                                         .registerTypeAdapter(Pattern.class, new PatternSerializer())
                                         .create().fromJson(metricExternalIdReader,
                                                            MetricExternalIdDefinitions.class);
                                MetricExternalIdLogger.getLogger().info("externalId metric json file parsed successfully - " + metricExternalIdFile);
                                // An exception here, including one from populateExtractorMap,
                                // skips the rest of this file. Extractors already added from it
                                // stay in the map.
                                populateExtractorMap(metricExternalIdDefinitions, properties);
                            }
                        }
                    }
                    catch (Exception exp) {
                        MetricExternalIdLogger.getLogger().warn("Error while loading externalId metric json file. Exception: " + exp.getMessage());
                    }
                }
            }
        }
        catch(Exception exp) {
            // Reached when the agent or its properties cannot be obtained. The map is then left
            // empty.
            MetricExternalIdLogger.getLogger().warn("Error while loading externalId metric definitions. Exception: " + exp);
        }
    }

    /**
     * Create an ExternalIdExtractor object for a json file and save the value in a map
     * @param metricExternalIdDefinitions: Definitions of a metricExternalId json file
     * @param properties: APM Agent Properties
     */
    private void populateExtractorMap(final MetricExternalIdDefinitions metricExternalIdDefinitions, final IndexedProperties properties) {
        // Create an ExternalIdExtractor for externalIdDefinition objects in the metricExternalIdDefinitions file
        for (MetricExternalIdDefinition metricExternalIdDefinition : metricExternalIdDefinitions.getMetricExternalIdDefinitionList()) {
            // If same metricRegEx is set in multiple json files, the one loaded later will be ignored.
            if (!metricExtractorMap.containsKey(metricExternalIdDefinition.getMetricPathRegex())) {
                // The first definition seen for a regex is kept, including duplicates within one
                // file.
                ExternalIdExtractor extractor = new ExternalIdExtractor(metricExternalIdDefinition, properties);
                metricExtractorMap.put(metricExternalIdDefinition.getMetricPathRegex(), extractor);
            }
        }
    }
}
