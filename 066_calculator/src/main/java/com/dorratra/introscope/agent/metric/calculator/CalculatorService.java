/*
 * Agent service that, once per timeslice, lets registered calculator sets derive new metrics from
 * the agent's metric data and returns the input bindings together with the results.
 * processTimeslice indexes the bindings by name into inputMetrics and runs each CalculatorSet,
 * whose operations read through getInputMetric and write through putOutputMetric and
 * addRemovedMetric; createOutputBindings then merges everything. These per-timeslice maps exist
 * only during that call. Calculator sets are loaded from JSON files named by properties with the
 * calculator prefix and are reloaded in onChange. IAgentService_startService must run before the
 * other methods, because it sets the feedback channel, sustainability metrics and last-seen cache.
 */
package com.dorratra.introscope.agent.metric.calculator;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSyntaxException;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.connection.IAgentMetricCalculatorService;
import com.dorratra.introscope.agent.service.IAgentService;
import com.dorratra.introscope.spec.metric.AgentMetric;
import com.dorratra.introscope.spec.metric.AgentMetricData;
import com.dorratra.introscope.spec.metric.BadlyFormedNameException;
import com.dorratra.introscope.spec.metric.Frequency;
import com.dorratra.introscope.spec.metric.IncompatibleTypesException;
import com.dorratra.introscope.spec.server.beans.metricdata.IMetricDataValue;
import com.dorratra.introscope.stat.gatherer.GathererFactory;
import com.dorratra.introscope.stat.gatherer.IGatherer;
import com.dorratra.util.IConfigurationListener;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.properties.IndexedProperties;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

public class CalculatorService implements IAgentService, IAgentMetricCalculatorService, IConfigurationListener {

    /**
     * Holds a calculated value that can be switched into a gatherer to aggregate further values.
     * getGatherer seeds a new gatherer with the current value, and getValue harvests it back into
     * a value and drops the gatherer, so the two calls can alternate across operations.
     */
    static class OutputMetric {
        private IMetricDataValue value;

        private IGatherer gatherer;

        public OutputMetric(IMetricDataValue value) {
            this.value = value;
        }

        public IMetricDataValue getValue() {
            if (gatherer != null) {
                // Harvested at the stored value's stop timestamp; clearing the gatherer makes the
                // next getGatherer start from the harvested value.
                value = gatherer.harvestAndAbandonNonSync(value.getStopTimestampInMillis());
                gatherer = null;
            }
            return value;
        }

        public IGatherer getGatherer() {
            if (gatherer == null) {
                gatherer = GathererFactory.newSpaceAggregatingGathererByType(value.getType(),
                        value.getStartTimestampInMillis());
                try {
                    // If the gatherer rejects the value's type, the seed value is simply not added
                    // to it.
                    gatherer.acceptValueNonSync(value);
                } catch (IncompatibleTypesException e) {
                    // ignored
                }
            }
            return gatherer;
        }
    }

    private IAgent fAgent;

    public static final Module kModule = new Module("AgentMetricCalculator");

    private IModuleFeedbackChannel fFeedback;

    /**
     * Guarded by synchronizing on the set itself wherever it is changed or iterated.
     */
    private final Set<CalculatorSet> calculators = new HashSet<CalculatorSet>();

    /**
     * onChange treats every property key starting with this prefix as naming a calculator set
     * file.
     */
    public final String calculatorPropertyKey = "com.dorratra.instroscope.agent.metric.calculators.";

    /**
     * Null unless the dump property is set; it is matched against the whole metric name.
     */
    private Pattern dumpMetricsMatchPattern;

    /**
     * This map and the next two are created at the start of processTimeslice and nulled at its
     * end, so their accessor methods only work while it runs.
     */
    private Map<String, IMetricDataValue> inputMetrics;

    private Map<String, OutputMetric> outputMetrics;

    private Set<String> removedMetrics;

    private SustainabilityMetrics sustainability;

    /**
     * Maps each metric to the wall-clock millisecond when it was last passed to
     * updateLastSeenMetricCache.
     */
    private Map<AgentMetric, Long> lastSeenMetricCache;

    public CalculatorService() {

    }

    @Override
    public int IAgentService_getServiceVersion() {
        return 2;
    }

    @Override
    public void IAgentService_startService(IAgent agent, Map params) throws Exception {
        fAgent = agent;
        fFeedback = agent.IAgent_getModuleFeedback();
        fFeedback.info(kModule, "Calculator Service starting");
        this.sustainability = new SustainabilityMetrics(agent);
        lastSeenMetricCache = new ConcurrentHashMap<AgentMetric, Long>();
        // Registers this service with the agent and subscribes to configuration changes, which
        // drive onChange.
        fAgent.IAgent_setAgentCalculatorService(this);
        agent.addConfigurationListener(this);

        String dumpMetricMatchingRegex = agent.IAgent_getIndexedProperties().getProperty("com.dorratra.instroscope.agent.metric.calculators.dumpMetricsMatchingRegex");
        if (dumpMetricMatchingRegex != null) {
            fFeedback.info(kModule, "[Metric Dump] Metric dump enabled for metrics matching regex: " + dumpMetricMatchingRegex);
            dumpMetricsMatchPattern = Pattern.compile(dumpMetricMatchingRegex);
        }
    }

    @Override
    public void addCalculatorSet(CalculatorSet calcSet) {
        addCalculatorSet(calcSet, null);
    }

    public boolean removeCalculatorSet(CalculatorSet calcSet) {
        boolean result = false;
        synchronized (calculators) {
            // Logs only when the set was actually present.
            result = calculators.remove(calcSet);
        }
        if (result) {
            fFeedback.info(kModule, "Successfully removed calculator set: " + calcSet.getName());
        }
        return result;
    }

    private void addCalculatorSet(CalculatorSet calcSet, String loadedFromFile) {
        if (loadedFromFile != null) {
            calcSet.setLoadedFromFile(loadedFromFile);
        }
        // The set is given the service before it is added to calculators, so processTimeslice only
        // sees sets that already have it.
        calcSet.setService(this);
        synchronized (calculators) {
            calculators.add(calcSet);
        }

        fFeedback.info(kModule, "Successfully added calculator set: " + calcSet.getName());
    }

    @Override
    public AgentMetricData[] processTimeslice(AgentMetricData[] bindings) {
        // Empty input, or no calculator sets, returns the same array unchanged.
        if (bindings == null || bindings.length == 0) {
            return bindings;
        }

        synchronized (calculators) {
            if (calculators.size() == 0) {
                return bindings;
            }
        }

        long startTime = 0;
        boolean doSustainabilityMetrics = getSustainability().isEnabled();
        if (doSustainabilityMetrics) {
            startTime = System.currentTimeMillis();
        }

        // Every calculated metric takes the frequency of the first binding.
        final Frequency frequency = bindings[0].getFrequency();
        inputMetrics = new HashMap<String, IMetricDataValue>(bindings.length);
        outputMetrics = new HashMap<String, OutputMetric>();
        removedMetrics = new HashSet<String>();

        for (AgentMetricData data : bindings) {
            String metric = data.getAgentMetric().toString();
            IMetricDataValue value = data.getDataValue();
            // A later binding with the same metric name overwrites an earlier one here.
            inputMetrics.put(metric, value);
            if (dumpMetricsMatchPattern != null) {
                if (dumpMetricsMatchPattern.matcher(metric).matches())
                    fFeedback.info(kModule, "[Metric Dump] metric : " + metric + ", value: " + value.toString());
            }
        }
        int calculatorCount = 0;
        synchronized (calculators) {
            for (CalculatorSet calcSet : calculators) {
                calcSet.calculate(inputMetrics);
                // Counts the individual calculators across all sets, for the sustainability
                // report.
                calculatorCount += calcSet.getCalculators().size();
            }
        }

        AgentMetricData[] outBindings = createOutputBindings(frequency, bindings);

        if (doSustainabilityMetrics) {
            long endTime = System.currentTimeMillis();
            // Elapsed time is cast to int milliseconds and reported with the set, calculator and
            // output counts.
            sustainability.reportTotalMetrics((int) (endTime - startTime), calculators.size(), calculatorCount, outputMetrics.size());
        }

        // Tidy up
        inputMetrics = null;
        outputMetrics = null;
        removedMetrics = null;

        return outBindings;
    }

    // records the time the metric was last seen
    public void updateLastSeenMetricCache(AgentMetric m) {
        if (m != null)
            lastSeenMetricCache.put(m, System.currentTimeMillis());
    }

    // identifies and returns all "dead" metrics. It does it by checking the last "seen" timestamp of every cached
    // metric. If the timestamp is more than 15 seconds old, consider the metric dead
    public AgentMetric[] computeDeadMetrics() {
        // The array is sized to the whole cache, and only the first i slots are filled; it is cut
        // to those before it is returned.
        AgentMetric result[] = new AgentMetric[lastSeenMetricCache.size()];

        int i = 0;
        for (AgentMetric metric : lastSeenMetricCache.keySet()) {
            long lastSeenTime = lastSeenMetricCache.get(metric);
            // Example: a metric last seen at 1,000 ms counts as dead once the clock passes 16,000
            // ms.
            if (System.currentTimeMillis() - lastSeenTime > 1000 * 15) {
                result[i] = metric;
                i++;
            }
        }

        // Dead metrics are dropped from the cache so each one is reported once; the null check
        // skips the unfilled tail of the array.
        for (AgentMetric m : result) {
            if (m != null)
                lastSeenMetricCache.remove(m);
        }

        return java.util.Arrays.copyOf(result, i);
    }

    public IMetricDataValue getInputMetric(String metric) {
        IMetricDataValue result = inputMetrics.get(metric);
        // A name missing from the inputs falls back to the calculated outputs, so an operation can
        // read a metric computed earlier in the same timeslice; getValue also folds any pending
        // gatherer into a value.
        if (result == null) {
            OutputMetric om = getOutputMetric(metric);
            if (om == null) {
                return null;
            }
            result = om.getValue();
        }
        return result;
    }

    public OutputMetric getOutputMetric(String metric) {
        return outputMetrics.get(metric);
    }

    public OutputMetric putOutputMetric(String metric, OutputMetric value) {
        return outputMetrics.put(metric, value);
    }

    public boolean addRemovedMetric(String metric) {
        return removedMetrics.add(metric);
    }

    public Map<String, OutputMetric> getOutputMetrics() {
        return outputMetrics;
    }

    /**
     * Static and only ever set to true, so once any call hits the metric clamp, the clamp debug
     * message is suppressed in all later calls of every instance.
     */
    private static boolean isMetricPoolClamped = false;
    
    /**
     * Create output metric bindings by combining inputbindings with output metrics produced during the calculation
     * procedure
     */
    private AgentMetricData[] createOutputBindings(Frequency frequency, AgentMetricData[] inputbindings) {
        List<AgentMetricData> outputbindings = new ArrayList<AgentMetricData>(outputMetrics.size());
        boolean clamped = false;
        for (Map.Entry<String, OutputMetric> e : outputMetrics.entrySet()) {
            try {
                // A kNullAgentMetric result means the metric could not be created because of the
                // clamp; such entries are skipped, as are names that fail to parse.
                AgentMetric metric = AgentMetric.getAgentMetric(e.getKey(), e.getValue().getValue().getType());
                if(metric != AgentMetric.kNullAgentMetric) {
                    outputbindings.add(new AgentMetricData(metric, frequency, e.getValue().getValue()));
                }
                else {
                    if(fFeedback.isDebugEnabled() && isMetricPoolClamped == false)
                        fFeedback.debug(kModule, "Failed to create calculated metric due to metric clamp:" + e.getKey());
                    clamped = true;
                }
            } catch (BadlyFormedNameException e1) {
                fFeedback.error(kModule, "Failed to create calculated metric:" + e1.getMessage());
            }
        }
        if(clamped)
            isMetricPoolClamped = true;

        // Length is outputs plus the input bindings not marked for removal.
        int kept = 0;
        for (AgentMetricData binding : inputbindings) {
            if (!removedMetrics.contains(binding.getAgentMetric().toString())) {
                kept++;
            }
        }
        // Example: 5 inputs with 1 marked for removal and 2 outputs give length 6, with the inputs
        // filling slots 0 to 3 in their original order and the outputs filling slots 4 and 5.
        AgentMetricData[] result = new AgentMetricData[outputbindings.size() + kept];
        int i = 0;

        // Add original metrics to the result unless issued for removal by the calculators
        for (AgentMetricData binding : inputbindings) {
            // The counting loop and this copying loop must apply the same removal test, or the
            // array size and the fill will disagree.
            if (!removedMetrics.contains(binding.getAgentMetric().toString())) {
                result[i] = binding;
                i++;
            }
        }
        // add calculated metrics
        for (AgentMetricData binding : outputbindings) {
            result[i] = binding;
            i++;
        }

        return result;
    }

    private boolean loadCalculatorSet(String key, String fileName) {
        try {
            fFeedback.info(kModule, "Loading calculator set from " + fileName);
            // load file and add set
            File file = new File(fileName);

            Reader reader = new BufferedReader(new FileReader(file));
            try {
                // Gson reads the set directly and uses OperationDeserializer for every value of
                // type Operation.
                final Gson gson = new GsonBuilder().registerTypeAdapter(Operation.class, new OperationDeserializer())
                        .create();
                CalculatorSet set = gson.fromJson(reader, CalculatorSet.class);
                // Gson returns null for an empty file instead of throwing.
                if (set == null) {
                    fFeedback.error(kModule, "Failed to load calculatorset from " + fileName + ": file is empty");
                    return false;
                }
                addCalculatorSet(set, fileName);
                return true;
            } finally {
                try {
                    // The reader is closed on every exit from the parse, including the early
                    // return.
                    reader.close();
                } catch (IOException e) {
                    // ignored
                }
            }
        } catch (JsonSyntaxException e) {
            // Parse errors, including construction failures wrapped by OperationDeserializer, are
            // logged and the method returns false; onChange does not check that result.
            fFeedback.error(kModule, "Failed to load calculatorset from " + fileName + ": " + e.getMessage());
        } catch (JsonParseException e) {
            fFeedback.error(kModule, "Failed to load calculatorset from " + fileName + ": " + e.getMessage());
        } catch (FileNotFoundException e) {
            fFeedback.error(kModule, "Error opening file for " + key + ": " + e.getMessage());
        }
        return false;
    }

    /**
     * Rebuilds the file-loaded calculator sets from the new properties while holding the
     * calculators lock. A set whose file name still appears is kept as it is, without rereading
     * the file; new file names are loaded; sets whose file no longer appears are dropped. Sets
     * added without a file are left alone.
     */
    public void onChange(IndexedProperties newProps) {
        synchronized (calculators) {
            // take out all sets which were loaded from files
            Map<String, CalculatorSet> fileMap = new HashMap<String, CalculatorSet>(calculators.size());
            final Iterator<CalculatorSet> it = calculators.iterator();
            while (it.hasNext()) {
                final CalculatorSet cs = it.next();
                final String file = cs.isLoadedFromFile();
                if (file != null) {
                    // remove CalculatorSet object which was configured using file
                    it.remove();
                    fileMap.put(file, cs);
                }
            }

            for (String key : newProps.getAllKeys()) {
                if (!key.startsWith(calculatorPropertyKey))
                    continue;

                fFeedback.debug(kModule, "Processing property: " + key);

                String fileName = newProps.getProperty(key);

                // If two keys name the same file, the first reclaims the existing set, and the
                // second finds no entry and loads a fresh copy.
                CalculatorSet cs = fileMap.get(fileName);
                if (cs == null) {
                    // Runs under the lock; addCalculatorSet synchronizes on calculators again,
                    // which is allowed because Java monitors are reentrant.
                    loadCalculatorSet(key, fileName);
                } else {
                    calculators.add(cs);
                    fileMap.remove(fileName);
                }
            }
            // log which calculator sets were removed
            for (CalculatorSet cs : fileMap.values()) {
                fFeedback.info(kModule, "Removed calculator set: " + cs.getName());
            }
        }
    }

    public SustainabilityMetrics getSustainability() {
        return sustainability;
    }

    public IModuleFeedbackChannel getFeedback() {
        return fFeedback;
    }

    @Override
    public Module getModule() {
        return kModule;
    }

}
