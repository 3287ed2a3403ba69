/*
 * Loads stale-metric definitions from JSON files named in agent properties and registers the valid
 * ones with the manager singleton. It also forwards each batch of reported metric data to the
 * manager. registerStaleMetrics must run before data arrives for the definitions to apply.
 */
package com.dorratra.introscope.agent.stalemetric;

import com.google.gson.Gson;
import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.agent.stalemetric.model.StaleMetricDefinition;
import com.dorratra.introscope.agent.stalemetric.model.StaleMetricDefinitions;
import com.dorratra.introscope.spec.metric.AgentMetricData;
import com.dorratra.util.properties.IndexedProperties;

import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;

public class ApmStaleMetricService implements StaleMetricService {

    /**
     * Every property key with this prefix is read as a JSON file path. The scheduler's interval
     * key shares the prefix, so its value is also tried as a path and is skipped when no such file
     * exists.
     */
    private static final String staleMetriPrefixPropertyKey = "introscope.agent.stalemetrics.";

    private static final StaleMetricService INSTANCE = new ApmStaleMetricService();

    public static StaleMetricService getInstance() {
        return INSTANCE;
    }

    private ApmStaleMetricService() {
    }

    @Override
    public void registerStaleMetrics() {
        List<StaleMetricDefinitions> staleMetricDefinitionsList = getStaleMetricDefinitions();
        for (StaleMetricDefinitions staleMetricDefinitions : staleMetricDefinitionsList) {
            // Null definition lists and null entries are skipped instead of failing the whole
            // registration.
            if (staleMetricDefinitions == null || staleMetricDefinitions.getStaleMetricDefinitionList() == null) {
                continue;
            }
            for (StaleMetricDefinition staleMetric : staleMetricDefinitions.getStaleMetricDefinitionList()) {
                try {
                    // Operator and value are prepared before validation, and a failure in one
                    // definition is caught without affecting the others.
                    staleMetric.updateOperatorAndValue();
                    // Zero or negative values are rejected because the cleanup multiplies them
                    // into a wait time. A zero product would expire entries on every run.
                    if (staleMetric.getPollIntervalInSecs() <= 0 || staleMetric.getExpiryAfterNumOfPoll() <= 0) {
                        StaleMetricLogger.getLogger().warn(String.format("Ignoring stale metric definition for %s due to invalid values for pollIntervalInSecs/expiryAfterNumOfPoll", staleMetric.getStaleMetricRegex()));
                        continue;
                    }
                    ApmStaleMetricManager.getInstance().registerStaleMetric(staleMetric);
                }
                catch (Exception exp) {
                    StaleMetricLogger.getLogger().warn("Error while processing stale metric definition. Exception: " + exp);
                }
            }
        }
    }

    /**
     * Each file is parsed independently: a missing file is skipped, and a parse error is logged
     * and does not stop the remaining files. An error reading the properties returns whatever was
     * collected so far.
     */
    private static List<StaleMetricDefinitions> getStaleMetricDefinitions() {
        List<StaleMetricDefinitions> staleMetricDefinitionsList = new ArrayList<StaleMetricDefinitions>();
        try {
            IndexedProperties properties = AgentShim.getAgent().IAgent_getIndexedProperties();
            for (Object propkey : properties.getAllKeys()) {
                if (!((String) propkey).startsWith(staleMetriPrefixPropertyKey)) {
                    continue;
                }
                String staleMetricFilePath = properties.getProperty((String) propkey);
                StaleMetricLogger.getLogger().info("Processing property: " + propkey + " value: " + staleMetricFilePath);
                try {
                    File staleMetricFile = new File(staleMetricFilePath);
                    if (!staleMetricFile.exists()) {
                        continue;
                    }
                    StaleMetricDefinitions staleMetricDefinitions;
                    // try-with-resources closes the reader even when Gson throws.
                    try (FileReader reader = new FileReader(staleMetricFile)) {
                        staleMetricDefinitions = new Gson().fromJson(reader, StaleMetricDefinitions.class);
                    }
                    StaleMetricLogger.getLogger().info("stale metric json file parsed succesfully - " + staleMetricFile);
                    staleMetricDefinitionsList.add(staleMetricDefinitions);
                }
                catch (Exception exp) {
                    StaleMetricLogger.getLogger().warn("Error while loading stale metric json file. Exception: " + exp);
                }
            }
        }
        catch (Exception exp) {
            StaleMetricLogger.getLogger().warn("Error while loading stale metric definitions. Exception: " + exp);
        }
        return staleMetricDefinitionsList;
    }

    /**
     * Removes the given metrics from the tracked stale metrics.
     */
    @Override
    public void removeStaleMetrics(AgentMetricData[] agentMetricsData) {
        // The manager does more than untrack metrics: it checks the data against the registered
        // definitions and may delete matching metrics from the agent.
        ApmStaleMetricManager.getInstance().removeStaleMetrics(agentMetricsData);
    }
}
