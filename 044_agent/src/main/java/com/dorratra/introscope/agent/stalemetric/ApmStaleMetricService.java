/*
 * Reads stale metric definitions from JSON files and hands each usable one to
 * ApmStaleMetricManager. The file paths come from agent properties whose keys start with
 * introscope.agent.stalemetrics. getStaleMetricDefinitions parses those files, then
 * registerStaleMetrics prepares each definition with updateOperatorAndValue before registering it.
 * Errors are caught and logged at the property, file and definition level, so one bad entry does
 * not stop the rest. The class is an eagerly created singleton with no state of its own, and
 * removal requests go straight to the manager.
 */
package com.dorratra.introscope.agent.stalemetric;

import com.google.gson.GsonBuilder;
import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.agent.stalemetric.model.PatternSerializer;
import com.dorratra.introscope.agent.stalemetric.model.StaleMetricDefinition;
import com.dorratra.introscope.agent.stalemetric.model.StaleMetricDefinitions;
import com.dorratra.introscope.spec.metric.AgentMetricData;
import com.dorratra.util.properties.IndexedProperties;

import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Stale metric service to process and register all the stale metric definitions
 * 
 *
 */
public class ApmStaleMetricService implements StaleMetricService {
	/**
	 * Keys are matched only by this prefix and the rest of the key is never read, so any suffix
	 * can name another definition file.
	 */
	private static final String staleMetriPrefixPropertyKey = "introscope.agent.stalemetrics.";
	/**
	 * Built once when the class loads; the private constructor keeps this the only instance.
	 */
	private static final StaleMetricService INSTANCE = new ApmStaleMetricService();

	public static StaleMetricService getInstance() {
		return INSTANCE;
	}
	
	private ApmStaleMetricService() {
	}

	/**
	 * Loads the stale metric definition files named by the
	 * introscope.agent.stalemetrics.* properties and registers every definition
	 * with a positive poll interval and expiry count.
	 */
	@Override
	public void registerStaleMetrics() {
		List<StaleMetricDefinitions> staleMetricDefinitionsList = getStaleMetricDefinitions();
		for (StaleMetricDefinitions staleMetricDefinitions : staleMetricDefinitionsList) {
			// Skips files that parsed to null, such as an empty file, for which Gson returns null,
			// and files with no definition list.
			if (staleMetricDefinitions == null || staleMetricDefinitions.getStaleMetricDefinitionList() == null) {
				continue;
			}
			for (StaleMetricDefinition staleMetric : staleMetricDefinitions.getStaleMetricDefinitionList()) {
				// Each definition gets its own try, so a null value expression, a bad regex or a
				// failed registration loses only that definition.
				try {
					// Must run before registration, because it fills in the operator, the compare
					// value and the compiled pattern that a registered definition carries.
					staleMetric.updateOperatorAndValue();
					// With the defaults of 15 seconds and 3 polls a definition passes, while an
					// explicit 0 or a negative value for either is logged and skipped.
					if (staleMetric.getPollIntervalInSecs() > 0 && staleMetric.getExpiryAfterNumOfPoll() > 0) {
						ApmStaleMetricManager.getInstance().registerStaleMetric(staleMetric);
					} else {
						StaleMetricLogger.getLogger().warn(String.format(
								"Ignoring stale metric definition for %s due to invalid values for pollIntervalInSecs/expiryAfterNumOfPoll",
								staleMetric.getStaleMetricRegex()));
					}
				} catch (Exception exp) {
					StaleMetricLogger.getLogger().warn("Error while processing stale metric definition. Exception: " + exp);
				}
			}
		}
	}
	
	private static List<StaleMetricDefinitions> getStaleMetricDefinitions() {
		List<StaleMetricDefinitions> staleMetricDefinitionsList = new ArrayList<>();
		try {
			// The outer try covers failures in reading the agent properties themselves, and then
			// the method returns whatever list it has built so far, possibly empty.
			IndexedProperties properties = AgentShim.getAgent().IAgent_getIndexedProperties();
			for (String propkey : properties.getAllKeys()) {
				if (!propkey.startsWith(staleMetriPrefixPropertyKey)) {
					continue;
				}
				String staleMetricFilePath = properties.getProperty(propkey);
				StaleMetricLogger.getLogger().info("Processing property: " + propkey + " value: " + staleMetricFilePath);
				try {
					// The property value is used as a file path as it stands, so a relative path
					// resolves against the process working directory.
					File staleMetricFile = new File(staleMetricFilePath);
					// A path that does not exist is skipped without a warning; only the
					// "Processing property" line above records it.
					if (staleMetricFile.exists()) {
						try (FileReader staleMetricReader = new FileReader(staleMetricFile)) {
							// A new Gson is built for each file, with PatternSerializer registered
							// so that any Pattern-typed field is read through it.
							StaleMetricDefinitions staleMetricDefinitions = new GsonBuilder()
									.registerTypeAdapter(Pattern.class, new PatternSerializer()).create()
									.fromJson(staleMetricReader, StaleMetricDefinitions.class);
							StaleMetricLogger.getLogger().info("stale metric json file parsed succesfully - " + staleMetricFile);
							staleMetricDefinitionsList.add(staleMetricDefinitions);
						}
					}
				} catch (Exception exp) {
					StaleMetricLogger.getLogger()
							.warn("Error while loading stale metric json file. Exception: " + exp);
				}
			}
		} catch (Exception exp) {
			StaleMetricLogger.getLogger().warn("Error while loading stale metric definitions. Exception: " + exp);
		}
		return staleMetricDefinitionsList;
	}

	/**
	 * Removes the given metrics from the tracked stale metrics.
	 * @param agentMetricsData - Array of AgentMetricData
	 */
	public void removeStaleMetrics(AgentMetricData[] agentMetricsData) {
		ApmStaleMetricManager.getInstance().removeStaleMetrics(agentMetricsData);
	}
}
