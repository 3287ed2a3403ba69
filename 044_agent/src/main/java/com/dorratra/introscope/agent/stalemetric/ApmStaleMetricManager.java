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

/**
 * 
 * This class holds information of all the Stale Metrics registered by other component.
 * It checks if metric data matches with a registered staleMetric.
 * If the metric matches with staleMetric, its value received over multiple polling intervals are validated to identify
 * change in behavior post expiry of metric. If the metric value has been stale over the configured period, this class
 * tries removing the related metric through the DataAccumulatorFactory.
 *
 */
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
     * Node-level paths stay in matchedMetricPath for 600 seconds, that is 10 minutes.
     */
    private static final long MATCHED_METRIC_REMOVAL_TIME_SEC = 600;

    private static final ApmStaleMetricManager INSTANCE = new ApmStaleMetricManager();
    private Set<StaleMetricDefinition> staleMetricSet;

    /**
     * This is to keep track of metric paths which got matched for removal. This entry will be removed after MATCHED_METRIC_REMOVAL_TIME_SEC.
     */
    private Map<String, Long> matchedMetricPath;
    /**
     * Keyed by full metric path: a path matched by two definitions shares one entry, created with
     * whichever definition saw it first.
     */
    private Map<String, CacheValue> staleMetricValueMap;

    private ApmStaleMetricManager() {
        staleMetricSet = new HashSet<StaleMetricDefinition>();
        matchedMetricPath = new ConcurrentHashMap<String, Long>();
        staleMetricValueMap = new ConcurrentHashMap<String, CacheValue>();
    }

    public static StaleMetricManager getInstance() {
        return INSTANCE;
    }

    /**
     * This method checks for each individual metrics to check if it matches the regex set by user.
     * 1. For each configuration, loop over agentMetricData
     * 2. Check only if the returned metric belongs to same root node as the StaleMetricDefinition.
     * 3. Check if metricPath matches with stale metric regex.
     * 4. If metric value is already in staleMetricValueMap, compare it with compare operator and value:
     *       a. If the value matches and the expiry poll count is not reached, increment matchEventCount.
     *       b. If the count can not be incremented but the previous value matched too, reset matchEventCount to -1.
     *       c. If the value does not match, reset matchEventCount to 0.
     * 5. If metric value is not present in staleMetricValueMap, then put it for further consideration with its polling interval value.
     * 6. If removeNodeLevelMetrics feature is enabled, check against metricPath present in matchedMetricPath
     */
    @Override
    public void removeStaleMetrics(AgentMetricData[] agentMetricsData) {

        // An exception aborts only the current definition's pass; the remaining definitions still
        // run.
        for (StaleMetricDefinition staleMetricDef : staleMetricSet) {

            try {
                for (AgentMetricData agentMetricData : agentMetricsData) {

                    String metricPath = agentMetricData.getAgentMetric().getAttributeURL();

                    //To reduce the overhead of unnecessary regex matching for each metric, compare only those metric
                    //that are matching with root metric node name of configuration .xml
                    if (staleMetricDef.getRootMetricNodeName() != null
                            && (agentMetricData.getAgentMetricPrefix().isEmpty() || !agentMetricData
                                    .getAgentMetricPrefix().getSegment(0)
                                    .equalsIgnoreCase(staleMetricDef.getRootMetricNodeName()))) {
                        continue;
                    }

                    if (isMetricMatches(metricPath, staleMetricDef.getStaleMetricRegexPattern())) {
                        if (StaleMetricLogger.getLogger().isDebugEnabled()) {
                            StaleMetricLogger.getLogger().debug("matched metricPath: " + metricPath);
                        }
                        // The first sighting of a path only caches its value; comparison starts on
                        // the next poll.
                        CacheValue previousValue = staleMetricValueMap.get(metricPath);
                        String metricValue = agentMetricData.getDataValue().getValueAsString();

                        //check if metric value present in cache.
                        if (previousValue != null) {
                            StaleMetricDefinition result = compareStaleMetricValue(metricValue, staleMetricDef,
                                    previousValue);
                            // The cached value is replaced only after comparing, so the comparison
                            // sees the previous poll's value.
                            previousValue.setValue(metricValue);

                            if (result != null) {
                                // Entries with a mark delete time are not removed here;
                                // cleanStaleMetricMapOnEntryExpire removes them after
                                // deleteAfterNumOfPoll intervals.
                                if (previousValue.isMarkDeleteTimeNotSet()) {
                                    if (staleMetricDef.getRemoveNodeLevelMetrics()) {
                                        // Only the first character of the delimiter is searched
                                        // for, while the whole string is compared with ":".
                                        char delimiter = staleMetricDef.getRemoveNodeLevelMetricsDelimiter().charAt(0);

                                        String nodeLevelMetricPath = "";
                                        if (staleMetricDef.getRemoveNodeLevelMetricsDelimiter().equals(
                                                METRIC_ATTRIBUTE_SEPERATOR)) {
                                            // The ':' delimiter keeps the separator: "A|B:C" gives
                                            // "A|B:". Any other delimiter drops it: "A|B|C" with
                                            // '|' gives "A|B".
                                            nodeLevelMetricPath = metricPath.substring(0,
                                                    metricPath.lastIndexOf(delimiter) + 1);
                                        } else {
                                            nodeLevelMetricPath = metricPath.substring(0,
                                                    metricPath.lastIndexOf(delimiter));
                                        }

                                        // The time of the first match is kept, so the 600-second
                                        // window is not extended by later matches.
                                        if (!matchedMetricPath.containsKey(nodeLevelMetricPath)) {
                                            matchedMetricPath.put(nodeLevelMetricPath,
                                                    System.currentTimeMillis() / 1000);
                                        }
                                    } else {
                                        removeStaleMetric(metricPath, result);
                                    }
                                }
                            }
                            //Drop the node level path from the removal list when the current value of the parent node no longer matches
                            if (staleMetricDef.getRemoveNodeLevelMetrics()) {
                                String operator = staleMetricDef.getOperator();
                                String compareValue = staleMetricDef.getCompareValue();
                                boolean value = compareMetricValue(operator, agentMetricData.getDataValue()
                                        .getValueAsString(), compareValue);
                                if (value == false) {
                                    char delimiter = staleMetricDef.getRemoveNodeLevelMetricsDelimiter().charAt(0);

                                    String nodeLevelMetricPath = "";
                                    if (staleMetricDef.getRemoveNodeLevelMetricsDelimiter().equals(
                                            METRIC_ATTRIBUTE_SEPERATOR)) {
                                        nodeLevelMetricPath = metricPath.substring(0,
                                                metricPath.lastIndexOf(delimiter) + 1);
                                    } else {
                                        nodeLevelMetricPath = metricPath.substring(0,
                                                metricPath.lastIndexOf(delimiter));
                                    }

                                    if (matchedMetricPath.containsKey(nodeLevelMetricPath)) {
                                        matchedMetricPath.remove(nodeLevelMetricPath);
                                    }
                                }
                            }
                        } else {
                            // The poll interval is copied from the definition and later drives
                            // expiry in cleanStaleMetricMapOnEntryExpire.
                            staleMetricValueMap.put(metricPath, new CacheValue(staleMetricDef, metricPath, metricValue,
                                    staleMetricDef.getPollIntervalInSecs()));
                        }
                    }

                    //Remove child node metrics whose path contains a matched parent node path.
                    //This runs for every metric of the root node, also those not matching the regex.
                    if (staleMetricDef.getRemoveNodeLevelMetrics()) {
                        // Iterating the ConcurrentHashMap key view tolerates entries removed
                        // meanwhile by cleanStaleMetricMapOnEntryExpire.
                        Set<String> keyMetricPaths = matchedMetricPath.keySet();

                        for (String s : keyMetricPaths) {
                            // A substring test rather than a prefix test: "A|B" also matches
                            // "X|A|B|C". A path containing two matched node paths is removed
                            // twice.
                            if (metricPath.contains(s)) {
                                removeMetric(metricPath);
                            }
                        }
                    }
                }
            } catch (Exception exp) {
                StaleMetricLogger.getLogger().warn("Error while removing stale metrics. Exception: " + exp);
            }
        }
    }

    @Override
    public void registerStaleMetric(StaleMetricDefinition staleMetric) {
        staleMetricSet.add(staleMetric);
    }

    /**
     * Removes the stale metric and the related metrics of the definition.
     * The root path is the stale metric path up to the ':' separator.
     * a) A remove path containing ':' is appended to the root path with a '|' separator; if path adjustment is
     *    required, the root path is first shortened by getAdjustedMetricRootPath.
     * b) A remove path without ':' is treated as a metric attribute and appended to the root path with ':'.
     */
    @Override
    public void removeStaleMetric(String metricPathToStale, StaleMetricDefinition staleMetric) {
        List<String> metricsToRemove = staleMetric.getListOfStaleMetrics();
        // e.g. metricPathToStale "Node|Metric:Min" gives root path "Node|Metric"
        String metricRootPath = metricPathToStale.split(METRIC_ATTRIBUTE_SEPERATOR)[0];

        String metricKey = "";
        for (String metricRemovePath : metricsToRemove) {
            // e.g. root "Node|Metric": remove path "Count" gives "Node|Metric:Count", and
            // "Sub:Count" gives "Node|Metric|Sub:Count".
            if (metricRemovePath.contains(METRIC_ATTRIBUTE_SEPERATOR)) {
                if (staleMetric.isMetricPathAdjustmentRequired()) {
                    String adjustedMetricPath = getAdjustedMetricRootPath(metricRootPath, metricRemovePath);
                    metricKey = adjustedMetricPath + METRIC_FOLDER_SEPERATOR + metricRemovePath;
                } else {
                    metricKey = metricRootPath + METRIC_FOLDER_SEPERATOR + metricRemovePath;
                }
            } else {
                metricKey = metricRootPath + METRIC_ATTRIBUTE_SEPERATOR + metricRemovePath;
            }
            removeMetric(metricKey);
        }
        // The matched metric itself is removed after its related metrics.
        removeMetric(metricPathToStale);
    }

    /*
     * This method shortens the metric-root-path so that metricRemovePath can be appended in place of its last folders.
     * 
     * Approach - 1) deduce metrics count by splitting metricRemovePath with '|' delimeter 2) lastIndexOf('|') and cut the
     * root path there once per counted folder 3) the caller uses 'adjusted path + metricRemovePath' as metricKey
     */
    private static String getAdjustedMetricRootPath(String metricRootPath, String metricRemovePath) {
        try {
            // e.g. root "A|B|C|D" and remove path "X|Y:Z" split into 2 parts, so two folders are
            // cut: "A|B", giving the key "A|B|X|Y:Z".
            int metricsFolderCount = metricRemovePath.split(Pattern.quote(METRIC_FOLDER_SEPERATOR)).length;
            int fromSearchIndex = metricRootPath.length();

            for (int index = 0; index < metricsFolderCount; index++) {
                // If the root has fewer folders than counted, lastIndexOf returns -1, substring
                // throws, and the path cut so far is returned.
                fromSearchIndex = metricRootPath.lastIndexOf(METRIC_FOLDER_SEPERATOR, fromSearchIndex);
                metricRootPath = metricRootPath.substring(0, fromSearchIndex);
            }

        } catch (Exception exp) {
            StaleMetricLogger.getLogger().warn("Error in getAdjustedMetricRootPath method - " + exp.getMessage());
        }
        return metricRootPath;
    }

    /*
     * To remove metric through the DataAccumulatorFactory
     */
    private void removeMetric(String fullMetricName) {
        try {
            // Any failure, including no agent being available, is logged and swallowed, so one
            // failed removal does not stop the rest.
            DataAccumulatorFactory dataAccumulatorFactory = AgentShim.getAgent().IAgent_getDataAccumulatorFactory();
            dataAccumulatorFactory.removeMetric(fullMetricName);
            if (StaleMetricLogger.getLogger().isDebugEnabled()) {
                StaleMetricLogger.getLogger().debug("Stale Metric removed: " + fullMetricName);
            }
        } catch (Exception e) {
            StaleMetricLogger.getLogger().warn("Error while removing metric group: " + fullMetricName);
        }
    }

    /*
     * function takes compare-value, compare-operator, previousValue and currentValue as input. 
     * 1. for given compare value, previous value matches with staleValue of metric
     * 2. for given compare value, current value matches with staleValue of metric
     * 3. while the current value matches and the expiry poll count is not reached, increment matchEventCount for each poll cycle.
     * 4. if current metric value does not match, reset the matchEventCount to zero    
     */
    private StaleMetricDefinition compareStaleMetricValue(String currentMetricValue,
            StaleMetricDefinition staleMetric, CacheValue previousValue) {

        StaleMetricDefinition result = null;

        String operator = staleMetric.getOperator();
        String compareValue = staleMetric.getCompareValue();
        // The previous value only tells a continuing stale run apart from a fresh match once the
        // counter can no longer grow.
        boolean comparePrevValue = compareMetricValue(operator, previousValue.getValue(), compareValue);
        boolean compareCurrentValue = compareMetricValue(operator, currentMetricValue, compareValue);

        if (compareCurrentValue) {
            int count = previousValue.getMatchEventCount();
            // Example with expiryAfterNumOfPoll 3: matching polls count 1, 2, 3 and each returns
            // the definition. The next match sets -1 and returns null until a non-matching value
            // resets the count to 0. An expiry of 0 never returns the definition.
            if (count != -1 && count < staleMetric.getExpiryAfterNumOfPoll()) {
                count++;
                previousValue.setMatchEventCount(count);
                //  put mark deletion time only for the metric value which needs to be deleted after few poll matching events.
                if (staleMetric.getDeleteAfterNumOfPoll() > 0) {
                    previousValue.setMarkDeleteTimeInSeconds();
                }
                // return the staleMetricDef as the current value matched
                result = staleMetric;
                if (StaleMetricLogger.getLogger().isDebugEnabled()) {
                    StaleMetricLogger.getLogger().debug(
                            "Stale event match : " + previousValue.getMetricPath() + " count: " + count);
                }
            } else if (comparePrevValue) {
                //current and previous metric value both match the stale state, so the counter is set to -1
                previousValue.setMatchEventCount(-1);
                if (StaleMetricLogger.getLogger().isDebugEnabled()) {
                    StaleMetricLogger.getLogger().debug("Stale event reset to -1: " + previousValue.getMetricPath());
                }
            }
        } else {
            //metric value does not match the stale value - counter reset
            previousValue.setMatchEventCount(0);
            // if metric was put for deletion after few poll matching event - then time stamp needs to be unset.
            if (staleMetric.getDeleteAfterNumOfPoll() > 0) {
                previousValue.unsetMarkDeleteTimeInSeconds();
            }
            if (StaleMetricLogger.getLogger().isDebugEnabled()) {
                StaleMetricLogger.getLogger().debug("Stale event reset to 0 : " + previousValue.getMetricPath());
            }
        }
        return result;
    }

    /*
     *  Metric Value and Compare value are of double type.
     *  Compare metric value with the compare value. If the operator is "==" and 
     *  both Metric value and Compare value are 0, then also the result should be true (stale)
     */
    private boolean compareMetricValue(String operator, String currentMetricValue, String compareValue) {

        boolean res = false;
        try {
            // Both sides are parsed as doubles; a parse failure or an unknown operator yields
            // false, i.e. not stale.
            double curValue = Double.parseDouble(currentMetricValue);
            double compValue = Double.parseDouble(compareValue);

            if (operator.equals(EQUAL_OP_STR)) {
                // Exact double equality, so "0" and "0.0" both parse to 0.0 and match.
                res = (curValue == compValue) ? true : false;
            } else if (operator.equals(NOTEQUAL_OP_STR)) {
                res = (curValue != compValue) ? true : false;
            } else if (operator.equals(GT_OP_STR)) {
                res = (curValue > compValue) ? true : false;
            } else if (operator.equals(LT_OP_STR)) {
                res = (curValue < compValue) ? true : false;
            } else if (operator.equals(GT_EQUAL_OP_STR)) {
                res = (curValue >= compValue) ? true : false;
            } else if (operator.equals(LT_EQUAL_OP_STR)) {
                res = (curValue <= compValue) ? true : false;
            } else {
                StaleMetricLogger.getLogger().warn("No support for operator: " + operator);
            }
        } catch (Exception e) {
            StaleMetricLogger.getLogger().warn(
                    "error while parsing curMetricValue" + currentMetricValue + "Or compareValue" + compareValue);
        }

        return res;
    }

    /*
     * check the collected metricPath matches the user configured 'stale metric' pattern
     */
    private boolean isMetricMatches(String metricPath, Pattern staleMetricRegexPattern) {
        // matches() requires the whole path to match the pattern, not just a part of it.
        return staleMetricRegexPattern.matcher(metricPath).matches();
    }

    @Override
    public void cleanStaleMetricMapOnEntryExpire() {
        String metricPath = "";
        CacheValue cacheValue = null;
        long pollInterval = 0L;
        // All times here are in seconds.
        long curTimeInSecs = System.currentTimeMillis() / 1000;
        long lastAccessTimeInSecs = 0L;
        List<String> metricToExpire = new ArrayList<String>();

        long expiryAfterNumOfPoll = 0;
        long deleteAfterNumOfPoll = 0;
        long markedDeletionTimeInSecs = 0L;
        try {
            for (Map.Entry<String, CacheValue> entry : staleMetricValueMap.entrySet()) {
                metricPath = entry.getKey();
                cacheValue = entry.getValue();
                pollInterval = cacheValue.getPollingIntervalInSecs();

                if (cacheValue.isMarkDeleteTimeNotSet()) {
                    //without a mark delete time the entry expires once it was not accessed for expiryAfterNumOfPoll poll intervals
                    lastAccessTimeInSecs = cacheValue.getLastAccessTimeInSeconds();
                    expiryAfterNumOfPoll = cacheValue.getStaleMetric().getExpiryAfterNumOfPoll();

                    // e.g. an expiry of 3 polls with a 15-second interval expires the entry 45 s
                    // after its last access.
                    if ((curTimeInSecs - lastAccessTimeInSecs) >= (expiryAfterNumOfPoll * pollInterval)) {
                        if (StaleMetricLogger.getLogger().isDebugEnabled()) {
                            StaleMetricLogger
                                    .getLogger()
                                    .debug("StaleMetricDefinition Expiring the metric" + metricPath
                                            + " after last accessTime in seconds :" + lastAccessTimeInSecs);
                        }

                        removeStaleMetric(metricPath, cacheValue.getStaleMetric());
                        metricToExpire.add(metricPath);
                    }
                } else if (cacheValue.getMatchEventCount() != 0) // if matchEvent is 0, the metric at the last iteration is not stale - so skip it  
                {
                    markedDeletionTimeInSecs = cacheValue.getMarkDeleteTimeInSeconds();
                    deleteAfterNumOfPoll = cacheValue.getStaleMetric().getDeleteAfterNumOfPoll();

                    // e.g. a deletion after 2 polls with a 15-second interval removes the metric
                    // 30 s after it was marked.
                    if ((curTimeInSecs - markedDeletionTimeInSecs) >= (deleteAfterNumOfPoll * pollInterval)) {
                        if (StaleMetricLogger.getLogger().isDebugEnabled()) {
                            StaleMetricLogger.getLogger().debug(
                                    "StaleMetricDefinition deleting the metric" + metricPath
                                            + " after mark deletion Time in seconds :" + markedDeletionTimeInSecs);
                        }
                        removeStaleMetric(metricPath, cacheValue.getStaleMetric());
                        metricToExpire.add(metricPath);
                    }
                } else {
                    if (StaleMetricLogger.getLogger().isDebugEnabled()) {
                        StaleMetricLogger.getLogger().debug("Skipping StaleMetricDefinition for " + metricPath);
                    }
                }
            }
        } catch (Exception exp) {
            StaleMetricLogger.getLogger().warn("Error while cleaning stale metric map. Exception: " + exp);
        }
        // Runs even after an exception in the loop, so paths already collected are still dropped
        // from the cache.
        for (String key : metricToExpire) {
            staleMetricValueMap.remove(key);
        }

        Set<String> keyMetricPaths = matchedMetricPath.keySet();
        for (String s : keyMetricPaths) {
            long initTimeInSecs = matchedMetricPath.get(s);
            // Node-level paths older than 600 s are dropped, so child removal for them stops
            // unless the parent matches again.
            if (curTimeInSecs - initTimeInSecs > MATCHED_METRIC_REMOVAL_TIME_SEC) {
                matchedMetricPath.remove(s);
            }
        }

    }

    /**
     * Returns the live set held by this manager, not a copy.
     */
    public Set<StaleMetricDefinition> getStaleMetricDefinitions() {
        return staleMetricSet;
    }

}
