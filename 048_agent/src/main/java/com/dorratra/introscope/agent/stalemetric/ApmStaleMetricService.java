/*
 * Reads stale-metric definitions from JSON files and registers the valid ones with
 * ApmStaleMetricManager. registerStaleMetrics first calls getStaleMetricDefinitions, which treats
 * each agent property under a fixed prefix as a file path, parses each existing file with Gson,
 * and collects the non-null results. Each definition is then normalized and registered only if its
 * poll interval and expiry count are both positive. Failures are logged per definition, per file
 * and for the whole load, so one bad entry does not stop the rest.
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

/** {@link StaleMetricService} implementation. */
public class ApmStaleMetricService implements StaleMetricService {

  /**
   * Property prefix, which is used to define key; value is a file location. This file should have a
   * JSON structure.
   */
  private static final String staleMetriPrefixPropertyKey = "introscope.agent.stalemetrics.";

  /**
   * Created eagerly; the private constructor makes this the only instance.
   */
  private static final StaleMetricService INSTANCE = new ApmStaleMetricService();

  public static StaleMetricService getInstance() {
    return INSTANCE;
  }

  private ApmStaleMetricService() {}

  @Override
  public void registerStaleMetrics() {
    List<StaleMetricDefinitions> staleMetricDefinitionsList = getStaleMetricDefinitions();
    for (StaleMetricDefinitions staleMetricDefinitions : staleMetricDefinitionsList) {
      // JSON without the list field leaves it null, so the file is skipped instead of throwing.
      if (staleMetricDefinitions.getStaleMetricDefinitionList() == null) continue;
      for (StaleMetricDefinition staleMetric :
          staleMetricDefinitions.getStaleMetricDefinitionList()) {
        try {
          // Runs before the check below; an exception here is caught and skips only this
          // definition.
          staleMetric.updateOperatorAndValue();
          // For example, pollIntervalInSecs 30 with expiryAfterNumOfPoll 0 is logged and ignored.
          if (staleMetric.getPollIntervalInSecs() > 0 && staleMetric.getExpiryAfterNumOfPoll() > 0)
            ApmStaleMetricManager.getInstance().registerStaleMetric(staleMetric);
          else
            StaleMetricLogger.getLogger()
                .warn(
                    String.format(
                        "Ignoring stale metric definition for %s due to invalid values for "
                            + "pollIntervalInSecs/expiryAfterNumOfPoll",
                        staleMetric.getStaleMetricRegex()));
        } catch (Exception exp) {
          StaleMetricLogger.getLogger()
              .warn("Error while processing stale metric definition. Exception: " + exp);
        }
      }
    }
  }

  private static List<StaleMetricDefinitions> getStaleMetricDefinitions() {
    List<StaleMetricDefinitions> staleMetricDefinitionsList = new ArrayList<>();
    try {
      IndexedProperties properties = AgentShim.getAgent().IAgent_getIndexedProperties();
      for (String propkey : properties.getAllKeys()) {
        // The rest of the key after the prefix is never read, so any suffix works.
        if (!propkey.startsWith(staleMetriPrefixPropertyKey)) continue;
        String staleMetricFilePath = properties.getProperty(propkey);
        StaleMetricLogger.getLogger()
            .info("Processing property: " + propkey + " value: " + staleMetricFilePath);
        try {
          File staleMetricFile = new File(staleMetricFilePath);
          // A path that does not exist is skipped without a warning.
          if (staleMetricFile.exists()) {
            StaleMetricDefinitions staleMetricDefinitions;
            try (FileReader reader = new FileReader(staleMetricFile)) {
              staleMetricDefinitions =
                  new Gson().fromJson(reader, StaleMetricDefinitions.class);
            }
            StaleMetricLogger.getLogger()
                .info("stale metric json file parsed succesfully - " + staleMetricFile);
            // an empty file yields no definitions
            if (staleMetricDefinitions != null) {
              staleMetricDefinitionsList.add(staleMetricDefinitions);
            }
          }
        } catch (Exception exp) {
          // A file that fails to open or parse is logged, and the loop moves on to the next
          // property.
          StaleMetricLogger.getLogger()
              .warn("Error while loading stale metric json file. Exception: " + exp);
        }
      }
    } catch (Exception exp) {
      // Also covers failure to get the properties; whatever was collected before the failure is
      // still returned.
      StaleMetricLogger.getLogger()
          .warn("Error while loading stale metric definitions. Exception: " + exp);
    }
    return staleMetricDefinitionsList;
  }

  public void removeStaleMetrics(AgentMetricData[] agentMetricsData) {
    ApmStaleMetricManager.getInstance().removeStaleMetrics(agentMetricsData);
  }
}
