/*
 * Tracks agent metrics that match registered stale-metric definitions and removes them, with their
 * related metrics, from the agent's data accumulator. Each reporting pass calls
 * removeStaleMetrics, which filters data by root node and regex, keeps the last value per metric
 * path in a concurrent cache, and applies the definition's operator to the old and new value. A
 * counted match can call removeStaleMetric at once. A periodic call to
 * cleanStaleMetricMapOnEntryExpire removes metrics that stopped reporting or whose deletion mark
 * has aged, then drops their cache entries. Definitions affect only data that arrives after they
 * are registered.
 */
package com.dorratra.introscope.agent.stalemetric;

import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.agent.stalemetric.model.CacheValue;
import com.dorratra.introscope.agent.stalemetric.model.StaleMetricDefinition;
import com.dorratra.introscope.agent.stat.DataAccumulatorFactory;
import com.dorratra.introscope.spec.metric.AgentMetricData;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

public class ApmStaleMetricManager implements StaleMetricManager {

    private static final String EQUAL_OP_STR = "==";
    private static final String NOTEQUAL_OP_STR = "!=";
    private static final String GT_OP_STR = ">";
    private static final String LT_OP_STR = "<";
    private static final String GT_EQUAL_OP_STR = ">=";
    private static final String LT_EQUAL_OP_STR = "<=";
    private static final String METRIC_ATTRIBUTE_SEPERATOR = ":";
    private static final String METRIC_FOLDER_SEPERATOR = "|";
    /**
     * Single shared instance, so the service and the scheduler work on the same definition set and
     * value cache through getInstance.
     */
    private static final ApmStaleMetricManager INSTANCE = new ApmStaleMetricManager();

    /**
     * Filled by registerStaleMetric and read on every reporting pass; duplicates collapse
     * according to StaleMetricDefinition's equals and hashCode.
     */
    private Set<StaleMetricDefinition> staleMetricSet = new HashSet<StaleMetricDefinition>();
    /**
     * Keyed by the full metric path (the attribute URL); each value holds the last seen value, the
     * match counter and the deletion mark. Entries are created on a path's first match and removed
     * only by cleanStaleMetricMapOnEntryExpire.
     */
    private Map<String, CacheValue> staleMetricValueMap = new ConcurrentHashMap<String, CacheValue>();

    private ApmStaleMetricManager() {
    }

    public static StaleMetricManager getInstance() {
        return INSTANCE;
    }

    @Override
    public void removeStaleMetrics(AgentMetricData[] agentMetricsData) {
        // Definitions form the outer loop, so a path matched by two definitions is compared once
        // per definition, and both use and update the one cache entry for that path.
        for (StaleMetricDefinition staleMetricDef : staleMetricSet) {
            // The try covers the whole inner loop: an exception skips the remaining data for this
            // definition, but the next definition still runs.
            try {
                for (AgentMetricData agentMetricData : agentMetricsData) {
                    String metricPath = agentMetricData.getAgentMetric().getAttributeURL();

                    // A definition with no root node name applies to all data. Otherwise the first
                    // segment of the metric prefix must equal it, ignoring case, and an empty
                    // prefix never matches.
                    if (staleMetricDef.getRootMetricNodeName() == null
                            || (!agentMetricData.getAgentMetricPrefix().isEmpty() && agentMetricData.getAgentMetricPrefix().getSegment(0)
                                    .equalsIgnoreCase(staleMetricDef.getRootMetricNodeName()))) {
                        // The regex must match the entire path, because the check uses matches()
                        // and not find().
                        if (isMetricMatches(metricPath, staleMetricDef.getStaleMetricRegexPattern())) {
                            if (StaleMetricLogger.getLogger().isDebugEnabled()) {
                                StaleMetricLogger.getLogger().debug("matched metricPath: " + metricPath);
                            }
                            CacheValue previousValue = staleMetricValueMap.get(metricPath);
                            String metricValue = agentMetricData.getDataValue().getValueAsString();
                            // The first sighting only seeds the cache, since a comparison needs a
                            // previous value; evaluation starts on the second pass.
                            if (previousValue != null) {
                                StaleMetricDefinition result = compareStaleMetricValue(metricValue, staleMetricDef, previousValue);
                                // The stored value is replaced after the comparison, so the next
                                // pass compares against this pass's value.
                                previousValue.setValue(metricValue);
                                // Removal happens here only for a counted match while no deletion
                                // mark is set. When deleteAfterNumOfPoll > 0,
                                // compareStaleMetricValue has just called
                                // setMarkDeleteTimeInSeconds; if that counts as set, removal is
                                // left to the timed branch of cleanStaleMetricMapOnEntryExpire.
                                if (result != null && previousValue.isMarkDeleteTimeNotSet()) {
                                    // matched metric
                                    removeStaleMetric(metricPath, result);
                                }
                            }
                            else {
                                // The entry copies the definition's poll interval, which the
                                // cleanup later multiplies by the poll counts.
                                staleMetricValueMap.put(metricPath,
                                                        new CacheValue(staleMetricDef, metricPath, metricValue,
                                                                       staleMetricDef.getPollIntervalInSecs()));
                            }
                        }
                    }
                }
            }
            catch (Exception exp) {
                StaleMetricLogger.getLogger().warn("Error while removing stale metrics. Exception: " + exp);
            }
        }
    }

    @Override
    public void registerStaleMetric(StaleMetricDefinition staleMetric) {
        staleMetricSet.add(staleMetric);
    }

    // Method to remove the metric
    @Override
    public void removeStaleMetric(String metricPathToStale, StaleMetricDefinition staleMetric) {
        List<String> metricsToRemove = staleMetric.getListOfStaleMetrics();
        // The root is the text before the first ':'. For example, "A|B|C:Count" gives "A|B|C", and
        // a path with no ':' is used whole.
        String metricRootPath = metricPathToStale.split(METRIC_ATTRIBUTE_SEPERATOR)[0];
        String metricKey = "";
        for (String metricPath : metricsToRemove) {
            // Entries that carry their own ':' are placed relative to the root. With root "A|B|C",
            // "D:Errors" becomes "A|B|D:Errors" and "X|D:Errors" becomes "A|X|D:Errors". A plain
            // entry such as "Errors" becomes "A|B|C:Errors".
            if (metricPath.contains(METRIC_ATTRIBUTE_SEPERATOR)) {
                String adjustedMetricPath = getAdjustedMetricRootPath(metricRootPath, metricPath);
                metricKey = adjustedMetricPath + METRIC_FOLDER_SEPERATOR + metricPath;
            }
            else {
                metricKey = metricRootPath + METRIC_ATTRIBUTE_SEPERATOR + metricPath;
            }
            removeMetric(metricKey);
        }
        // The metric that triggered the removal is removed last, after its related metrics.
        removeMetric(metricPathToStale);
    }

    /**
     * Drops one trailing "|" segment from the root for each "|"-separated part of the remove path.
     * For example, "A|B|C" with "X|D:Errors" (two parts) gives "A". If the root runs out of
     * separators, lastIndexOf returns -1, substring throws, and the catch returns the root as
     * trimmed up to that point.
     */
    private static String getAdjustedMetricRootPath(String metricRootPath, String metricRemovePath) {
        try {
            String[] metricsFolders = metricRemovePath.split(Pattern.quote(METRIC_FOLDER_SEPERATOR));
            int metricsFolderCount = metricsFolders.length;
            int fromSearchIndex = metricRootPath.length();
            for (int index = 0; index < metricsFolderCount; index++) {
                fromSearchIndex = metricRootPath.lastIndexOf(METRIC_FOLDER_SEPERATOR, fromSearchIndex);
                metricRootPath = metricRootPath.substring(0, fromSearchIndex);
            }
            return metricRootPath;
        }
        catch (Exception exp) {
            StaleMetricLogger.getLogger().warn("Error in getAdjustedMetricRootPath method - " + exp.getMessage());
        }
        return metricRootPath;
    }

    /**
     * Failures are logged and not rethrown, so one failed removal does not stop the other removals
     * in removeStaleMetric.
     */
    private void removeMetric(String fullMetricName) {
        try {
            DataAccumulatorFactory dataAccumulatorFactory = AgentShim.getAgent().IAgent_getDataAccumulatorFactory();
            dataAccumulatorFactory.removeMetric(fullMetricName);
            if (StaleMetricLogger.getLogger().isDebugEnabled()) {
                StaleMetricLogger.getLogger().debug("Stale Metric removed: " + fullMetricName);
            }
        }
        catch (Exception e) {
            StaleMetricLogger.getLogger().warn("Error while removing metric group: " + fullMetricName);
        }
    }

    /**
     * Returns the definition only when a match is newly counted. With expiryAfterNumOfPoll 3 and a
     * count starting at 0, three matching passes return it with counts 1, 2 and 3. The fourth
     * match finds count >= 3 and, because the previous value also matched, sets the count to -1.
     * It then stays -1 and returns null until a non-matching value resets it to 0.
     */
    private StaleMetricDefinition compareStaleMetricValue(String currentMetricValue, StaleMetricDefinition staleMetric, CacheValue previousValue) {
        StaleMetricDefinition result = null;
        String operator = staleMetric.getOperator();
        String compareValue = staleMetric.getCompareValue();
        boolean comparePrevValue = compareMetricValue(operator, previousValue.getValue(), compareValue);
        boolean compareCurrentValue = compareMetricValue(operator, currentMetricValue, compareValue);

        if (compareCurrentValue) {
            int count = previousValue.getMatchEventCount();
            if (count == -1 || count >= staleMetric.getExpiryAfterNumOfPoll()) {
                if (comparePrevValue) {
                    previousValue.setMatchEventCount(-1);
                    if (StaleMetricLogger.getLogger().isDebugEnabled()) {
                        StaleMetricLogger.getLogger().debug("Stale event reset to -1: " + previousValue.getMetricPath());
                    }
                }
            }
            else {
                count++;
                previousValue.setMatchEventCount(count);
                if (staleMetric.getDeleteAfterNumOfPoll() > 0) {
                    previousValue.setMarkDeleteTimeInSeconds();
                }
                result = staleMetric;
                if (StaleMetricLogger.getLogger().isDebugEnabled()) {
                    StaleMetricLogger.getLogger().debug("Stale event match : " + previousValue.getMetricPath() + " count: " + count);
                }
            }
        }
        else {
            // reset the count flag
            previousValue.setMatchEventCount(0);
            if (staleMetric.getDeleteAfterNumOfPoll() > 0) {
                previousValue.unsetMarkDeleteTimeInSeconds();
            }
            if (StaleMetricLogger.getLogger().isDebugEnabled()) {
                StaleMetricLogger.getLogger().debug("Stale event reset to 0 : " + previousValue.getMetricPath());
            }
        }
        return result;
    }

    /**
     * Both strings are parsed as doubles. A parse failure or an unsupported operator yields false,
     * which the caller treats as no match and which resets the counter.
     */
    private boolean compareMetricValue(String operator, String currentMetricValue, String compareValue) {
        boolean res = false;
        try {
            double curValue = Double.parseDouble(currentMetricValue);
            double compValue = Double.parseDouble(compareValue);
            if (operator.equals(EQUAL_OP_STR)) {
                res = (curValue == compValue);
            }
            else if (operator.equals(NOTEQUAL_OP_STR)) {
                res = (curValue != compValue);
            }
            else if (operator.equals(GT_OP_STR)) {
                res = (curValue > compValue);
            }
            else if (operator.equals(LT_OP_STR)) {
                res = (curValue < compValue);
            }
            else if (operator.equals(GT_EQUAL_OP_STR)) {
                res = (curValue >= compValue);
            }
            else if (operator.equals(LT_EQUAL_OP_STR)) {
                res = (curValue <= compValue);
            }
            else {
                StaleMetricLogger.getLogger().warn("No support for operator: " + operator);
            }
        }
        catch (Exception e) {
            StaleMetricLogger.getLogger().warn("error while parsing curMetricValue" + currentMetricValue + "Or compareValue" + compareValue);
        }
        return res;
    }

    private boolean isMetricMatches(String metricPath, Pattern staleMetricRegexPattern) {
        return staleMetricRegexPattern.matcher(metricPath).matches();
    }

    /**
     * Entries without a deletion mark expire after expiryAfterNumOfPoll poll intervals since last
     * access. Marked entries with a nonzero count are deleted after deleteAfterNumOfPoll intervals
     * since the mark. Entries handled either way are removed from the agent and then from the
     * cache.
     */
    @Override
    public void cleanStaleMetricMapOnEntryExpire() {
        String metricPath = "";
        CacheValue cacheValue = null;
        long pollInterval = 0L;
        // Times are compared in whole seconds; the milliseconds are truncated.
        long curTimeInSecs = System.currentTimeMillis() / 1000;
        long lastAccessTimeInSecs = 0;
        List<String> metricToExpire = new ArrayList<String>();
        long expiryAfterNumOfPoll = 0;
        long deleteAfterNumOfPoll = 0;
        long markedDeletionTimeInSecs = 0;
        try {
            for (Map.Entry<String, CacheValue> entry : staleMetricValueMap.entrySet()) {
                metricPath = entry.getKey();
                cacheValue = entry.getValue();
                pollInterval = cacheValue.getPollingIntervalInSecs();
                if (cacheValue.isMarkDeleteTimeNotSet()) {
                    lastAccessTimeInSecs = cacheValue.getLastAccessTimeInSeconds();
                    expiryAfterNumOfPoll = cacheValue.getStaleMetric().getExpiryAfterNumOfPoll();
                    // For example, pollInterval 60 and expiryAfterNumOfPoll 3 expire the entry
                    // once 180 or more seconds have passed since the last access.
                    if (curTimeInSecs - lastAccessTimeInSecs >= expiryAfterNumOfPoll * pollInterval) {
                        StaleMetricLogger.getLogger().info("StaleMetricDefinition Expiring the metric" + metricPath
                                + " after last accessTime in seconds :" + lastAccessTimeInSecs);
                        removeStaleMetric(metricPath, cacheValue.getStaleMetric());
                        metricToExpire.add(metricPath);
                    }
                }
                else if (cacheValue.getMatchEventCount() != 0) {
                    markedDeletionTimeInSecs = cacheValue.getMarkDeleteTimeInSeconds();
                    deleteAfterNumOfPoll = cacheValue.getStaleMetric().getDeleteAfterNumOfPoll();
                    if (curTimeInSecs - markedDeletionTimeInSecs >= deleteAfterNumOfPoll * pollInterval) {
                        StaleMetricLogger.getLogger().info("StaleMetricDefinition deleting the metric" + metricPath
                                + " after mark deletion Time in seconds :" + markedDeletionTimeInSecs);
                        removeStaleMetric(metricPath, cacheValue.getStaleMetric());
                        metricToExpire.add(metricPath);
                    }
                }
                else {
                    if (StaleMetricLogger.getLogger().isDebugEnabled()) {
                        StaleMetricLogger.getLogger().debug("Skipping StaleMetricDefinition for " + metricPath);
                    }
                }
            }
        }
        catch (Exception exp) {
            StaleMetricLogger.getLogger().warn("Error while cleaning stale metric map. Exception: " + exp);
        }
        // Keys are removed after the loop and also after a caught exception, so entries already
        // handled before a failure still leave the cache.
        for (String key : metricToExpire) {
            staleMetricValueMap.remove(key);
        }
    }

    /**
     * Returns the live set itself, not a copy.
     */
    public Set<StaleMetricDefinition> getStaleMetricDefinitions() {
        return staleMetricSet;
    }
}
