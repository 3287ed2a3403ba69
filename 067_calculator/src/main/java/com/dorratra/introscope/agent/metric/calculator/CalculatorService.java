/*
 * Runs the registered calculator sets once per timeslice so they can derive new metrics from the
 * agent's metric data. It returns the input bindings, minus any removed ones, followed by the
 * derived ones. startService wires up the feedback channel, the statistics and the configuration
 * listener, and onChange loads file-backed calculator sets named by prefixed properties, parsing
 * them with Gson. During processTimeslice the maps inputMetrics, outputMetrics and removedMetrics
 * are created, read and written through the public accessors, turned into output bindings, and
 * reset to null. The calculators set is guarded by its own monitor.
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

public class CalculatorService implements IAgentService, IAgentMetricCalculatorService, IConfigurationListener{

	private IAgent fAgent;

	public static final Module kModule = new Module("AgentMetricCalculator");

	private IModuleFeedbackChannel fFeedback;

	/**
	 * processTimeslice, onChange and the add and remove methods all lock this set.
	 */
	private final Set<CalculatorSet> calculators = new HashSet<CalculatorSet>();
	
	

	/**
	 * Prefix of the agent properties that configure the calculator service. 
	 */
	public final String calculatorPropertyKey = "com.dorratra.instroscope.agent.metric.calculators.";
	/**
	 * Set from the dumpMetricsMatchingRegex property at start. When it is non-null, each input
	 * metric whose full name matches is logged on every timeslice.
	 */
	private Pattern dumpMetricsMatchPattern;

	/**
	 * These three maps are non-null only while processTimeslice runs, so the accessors that use
	 * them throw NullPointerException when called outside it.
	 */
	private Map<String, IMetricDataValue> inputMetrics;

	private Map<String, OutputMetric> outputMetrics;

	private Set<String> removedMetrics;
	
	private SustainabilityMetrics sustainability;

	/**
	 * Maps each metric to the wall-clock time it was last reported through
	 * updateLastSeenMetricCache. It is a ConcurrentHashMap and is used without the calculators
	 * lock.
	 */
	private Map<AgentMetric, Long> lastSeenMetricCache;

	/**
	 * Holds one calculated metric. It is either a finished value or, after getGatherer, a gatherer
	 * that accumulates values; getValue collapses the gatherer back into a value.
	 */
	static class OutputMetric {

		private IMetricDataValue value;
		private IGatherer gatherer;

		public OutputMetric(IMetricDataValue value) {
			this.value = value;
		}

		/**
		 * Derives the {@link IMetricDataValue} from the internally held {@link IGatherer}
		 */
		public IMetricDataValue getValue() {
			if(gatherer != null) {
				// Harvests at the held value's stop timestamp and then drops the gatherer, so a
				// later getGatherer starts a new one seeded with this aggregate.
				this.value = gatherer.harvestAndAbandonNonSync(value.getStopTimestampInMillis());
				this.gatherer = null;
			}
			return value;
		}
		
		public IGatherer getGatherer() {
			if(gatherer == null) {
				// The new gatherer takes the held value's type and start timestamp.
				this.gatherer = GathererFactory.newSpaceAggregatingGathererByType(value.getType(), value.getStartTimestampInMillis());
				// add current value to gatherer, so nothing gets lost
				try {
					// If the gatherer rejects the seed value as an incompatible type, that value
					// is dropped silently and the aggregate starts without it.
					gatherer.acceptValueNonSync(value);
				}catch(IncompatibleTypesException e) {
					// ignore
				}
			}
			return gatherer;
		}
	}

	// IAgentService
	// --------------------------------------------------------------------------------------------------
	public int IAgentService_getServiceVersion() {
		return 2;
	}

	public void IAgentService_startService(IAgent agent, Map globalAgentProperties) throws Exception {
		this.fAgent = agent;
		this.fFeedback = agent.IAgent_getModuleFeedback();
		fFeedback.info(kModule, "Calculator Service starting");
		
		sustainability = new SustainabilityMetrics(agent);
		lastSeenMetricCache = new ConcurrentHashMap<AgentMetric, Long>();
		fAgent.IAgent_setAgentCalculatorService(this);

		// startService loads no calculator sets itself; file-backed sets arrive only through
		// onChange.
		agent.addConfigurationListener(this);
		
		String dumpMetricMatchingRegex = agent.IAgent_getIndexedProperties().getProperty(calculatorPropertyKey+"dumpMetricsMatchingRegex");
		if(dumpMetricMatchingRegex != null) {
			fFeedback.info(kModule, "[Metric Dump] Metric dump enabled for metrics matching regex: " + dumpMetricMatchingRegex);
			// Pattern.compile throws PatternSyntaxException on an invalid regex, and that
			// exception leaves startService.
			dumpMetricsMatchPattern = Pattern.compile(dumpMetricMatchingRegex);
		}
	}

	// IAgentMetricCalculatorService
	// ----------------------------------------------------------------------------------

	public void addCalculatorSet(CalculatorSet calcSet) {
		// Sets added here have no source file, so onChange leaves them in place across
		// configuration changes.
		addCalculatorSet(calcSet, null);
	}
	
	/**
	 * Returns whether the set was present, which depends on the equals and hashCode of
	 * CalculatorSet. Only a successful removal is logged.
	 */
	public boolean removeCalculatorSet(CalculatorSet calcSet) {
		boolean result=false;
		synchronized(calculators) {
			result=calculators.remove(calcSet);
		}
		if(result) {
			fFeedback.info(kModule, "Successfully removed calculator set: "+calcSet.getName());
		}
		return result;
	}
	
	private void addCalculatorSet(CalculatorSet calcSet, String loadedFromFile) {
		if(loadedFromFile != null) {
			calcSet.setLoadedFromFile(loadedFromFile);
		}
		// The service is attached before the set becomes visible to processTimeslice.
		calcSet.setService(this);
		synchronized(calculators) {
			calculators.add(calcSet);
		}
		fFeedback.info(kModule, "Successfully added calculator set: "+calcSet.getName());
	}
	
	@Override
	public AgentMetricData[] processTimeslice(AgentMetricData[] bindings) {
		// Null or empty input is returned unchanged.
		if (bindings == null || bindings.length == 0) return bindings;
		// avoid work if no calculators are defined at all
		synchronized(calculators) {
			// With no calculator sets, the very same array is returned and no copy is made.
			if(calculators.size()==0) {
				return bindings;
			}
		}
		
		long startTime=System.currentTimeMillis();
		// All output bindings take the frequency of the first input binding.
		Frequency frequency = bindings[0].getFrequency();

		// make the given agent metric data available for calculation of new metrics
		this.inputMetrics = new HashMap<String,IMetricDataValue>(bindings.length);
		int calculatorCount=0;
		this.outputMetrics = new HashMap<String, OutputMetric>();
		this.removedMetrics = new HashSet<String>();

		// A later binding with the same metric name overwrites an earlier one in inputMetrics.
		for (AgentMetricData data : bindings) {
			String metric = data.getAgentMetric().toString();
			IMetricDataValue value = data.getDataValue();
			inputMetrics.put(metric, value);
			if(dumpMetricsMatchPattern != null && dumpMetricsMatchPattern.matcher(metric).matches()) {
				fFeedback.info(kModule, "[Metric Dump] metric : "+metric+", value: "+value.toString());
			}
		}

		// calculate all
		// this fills the OutputMetricsMap
		synchronized(calculators) {
			// Each set sees the full input map. The calculator counts summed here feed the
			// statistics.
			for(CalculatorSet calcSet:calculators) {
				// careful now: no calculator set may call another. 
				// all calculator sets operate on _all_ knowledge of metrics. 
				// so you need to know what you are doing!
				calcSet.calculate(inputMetrics);
				calculatorCount+=calcSet.getCalculators().size();
			}
		}

		// prepare output bindings
		AgentMetricData[] outBindings = createOutputBindings(frequency, bindings);
		
		// The elapsed milliseconds since startTime go to the sustainability statistics, together
		// with the number of sets, the summed calculator count and the number of output metrics.
		long endTime=System.currentTimeMillis();
		// report the metric to introscope
		sustainability.reportTotalMetrics((int)(endTime-startTime),calculators.size(),calculatorCount,outputMetrics.size());
		
		// clean up, to avoid memory problems
		// (inputMetrics is filled with input values, and it will stay that way, until the method is called again)
		inputMetrics=null;
		// outputMetrics and removedMetrics are cleared only after createOutputBindings and the
		// statistics have used them.
		outputMetrics=null;
		removedMetrics=null;

		return outBindings;
	}
	
	/**
	 * Null metrics are ignored. Each call refreshes the timestamp, which keeps the metric out of
	 * computeDeadMetrics.
	 */
	public void updateLastSeenMetricCache(AgentMetric m) {
		if(m != null) {
			lastSeenMetricCache.put(m, System.currentTimeMillis());
		}
	}

	/**
	 * Returns the metrics not refreshed for more than 15000 ms; for example, one last seen at
	 * 10000 counts as dead when checked at 25001. The array has one slot per cached metric, dead
	 * metrics fill it from the front and the remaining slots stay null, so callers must skip
	 * nulls.
	 */
	public AgentMetric[] computeDeadMetrics() {
		// derive all metrics that are not seen for more than kObsolescenceThreshold
		final long kObsolescenceThreshold = 15000; // take all metrics that aren't seen for the last 15 seconds
		AgentMetric[] result = new AgentMetric[lastSeenMetricCache.size()];
		int i = 0;
		for(AgentMetric metric : lastSeenMetricCache.keySet()) {
			long lastSeenTime = lastSeenMetricCache.get(metric);
			if(System.currentTimeMillis()-lastSeenTime > kObsolescenceThreshold) {
				result[i] = metric;
				i++;
			}
		}
		// remove dead metrics from the cache, so they won't turn up as dead on the next iteration
		for(AgentMetric m : result) {
			// Each dead metric is removed from the cache, so it is reported once until
			// updateLastSeenMetricCache adds it again.
			if(m != null) {
				lastSeenMetricCache.remove(m);
			}
		}
		return result;
	}

	/**
	 * The input is checked first, so an input metric hides an output metric of the same name.
	 * Otherwise the output's value is returned, which collapses any gatherer that output holds.
	 */
	public IMetricDataValue getInputMetric(String metric) {
		IMetricDataValue result = inputMetrics.get(metric);
		if(result == null) {
			// check output metrics:
			OutputMetric om = getOutputMetric(metric);
			if(om == null) {
				return null;
			}
			result = om.getValue();
		}
		return result;
	}

	public OutputMetric getOutputMetric(String metric) {
		return outputMetrics.get(metric);
	}

	/**
	 * Returns the previous entry for the name, or null if there was none, as Map.put does.
	 */
	public OutputMetric putOutputMetric(String metric, OutputMetric value) {
		return outputMetrics.put(metric, value);
	}

	/**
	 * Names added here are left out of the bindings that processTimeslice returns. Returns false
	 * if the name was already present.
	 */
	public boolean addRemovedMetric(String metric) {
		return removedMetrics.add(metric);
	}

	/**
	 * Returns the live map, not a copy, and the map is null outside processTimeslice.
	 */
	public Map<String, OutputMetric> getOutputMetrics() {
		return this.outputMetrics;
	}

	// internal utilities
	// ---------------------------------------------------------------------------------------------------------------------------

	private AgentMetricData[] createOutputBindings(Frequency frequency, AgentMetricData[] bindings) {
		// add the calculated metrics
		List<AgentMetricData> outputbindings = new ArrayList<AgentMetricData>(outputMetrics.size());
		// Calling getValue here collapses each output's gatherer. The metric name together with
		// the value's type selects the AgentMetric, and kNullAgentMetric is skipped with only a
		// debug message about the metric clamp.
		for (Map.Entry<String, OutputMetric> e : outputMetrics.entrySet()) {
			try {
				AgentMetric metric = AgentMetric.getAgentMetric(e.getKey(), e.getValue().getValue().getType());
				if (metric != AgentMetric.kNullAgentMetric) {
					outputbindings.add(new AgentMetricData(metric, frequency, e.getValue().getValue()));
				} else {
					if (fFeedback.isDebugEnabled()) {
						fFeedback.debug(kModule, "Failed to create calculated metric due to metric clamp:" + e.getKey());
					}
				}
			} catch (BadlyFormedNameException e1) {
				// A badly formed name drops only that one output metric.
				fFeedback.error(kModule, "Failed to create calculated metric:" + e1.getMessage());
			}
		}

		// copy values, while considering revisions
		int kept = 0;
		// A first pass counts the surviving inputs so the result array can be sized exactly.
		// Example: 5 inputs with 1 removed plus 2 outputs give 6 slots, holding the 4 inputs in
		// their original order followed by the 2 outputs.
		for (AgentMetricData binding : bindings) {
			if (!removedMetrics.contains(binding.getAgentMetric().toString())) {
				kept++;
			}
		}
		AgentMetricData[] result = new AgentMetricData[outputbindings.size() + kept];
		int i = 0;
		for (AgentMetricData binding : bindings) {
			if (!removedMetrics.contains(binding.getAgentMetric().toString())) {
				result[i] = binding;
				i++;
			}
		}

		// Outputs follow HashMap iteration order, which is unspecified.
		for (AgentMetricData binding : outputbindings) {
			result[i] = binding;
			i++;
		}

		return result;
	}

	/**
	 * Returns true only when the file parses into a non-null set; that set is then registered with
	 * its file name so onChange can match it later. Each failure is logged and returns false.
	 */
	private boolean loadCalculatorSet(String key, String fileName) {
			try {
				fFeedback.info(kModule, "Loading calculator set from "+fileName);
				File file = new File(fileName);
				Reader reader = new BufferedReader(new FileReader(file));
				// The OperationDeserializer adapter lets Gson build the Operation subclasses
				// inside the set.
				Gson gson = new GsonBuilder().registerTypeAdapter(Operation.class, new OperationDeserializer()).create();
				CalculatorSet set = gson.fromJson(reader, CalculatorSet.class);
				// Gson returns null for an empty file.
				if (set == null) {
					fFeedback.error(kModule, "Failed to load calculatorset from "+fileName+": file is empty");
					return false;
				}
				addCalculatorSet(set,fileName);
				return true;
			}catch(JsonSyntaxException e) {
				fFeedback.error(kModule, "Failed to load calculatorset from "+fileName+": "+e.getMessage());
			}catch(JsonParseException e) {
				fFeedback.error(kModule, "Failed to load calculatorset from "+fileName+": "+e.getMessage());
			} catch (FileNotFoundException e) {
				fFeedback.error(kModule, "Error opening file for "+key+": "+e.getMessage());
			}
			return false;
	}

	/**
	 * Rebuilds the file-backed sets while holding the calculators lock, so processTimeslice never
	 * runs against a partly rebuilt collection.
	 */
	@Override
	public void onChange(IndexedProperties newProps) {
		synchronized (calculators) {
			Map<String, CalculatorSet> fileMap = new HashMap<String, CalculatorSet>(calculators.size());
			// Each set loaded from a file is pulled out and indexed by its file name; sets without
			// a file stay untouched.
			for(Iterator<CalculatorSet>it = calculators.iterator();it.hasNext();) {
				CalculatorSet cs = it.next();
				String file = cs.isLoadedFromFile();
				if(file!=null) {
					it.remove();
					fileMap.put(file, cs);
				}
			}
			for(String key:newProps.getAllKeys()) {
				if(key.startsWith(calculatorPropertyKey)) {
					fFeedback.debug(kModule, "Processing property: "+key);
					String fileName = newProps.getProperty(key);
					// A property naming an already loaded file reuses that set as it is, without
					// reading the file again.
					CalculatorSet cs = fileMap.get(fileName);
					if(cs==null) {
						loadCalculatorSet(key,fileName);
					}else {
						// put the existing calculatorSet into the list again
						calculators.add(cs);
						// remove it from the file-map. Otherwise it would be removed from the list when iterating the remaining map
						fileMap.remove(fileName);
					}
				}
			}
			// anything left at this point was removed:
			for(CalculatorSet cs:fileMap.values()) {
				// Sets whose file name no longer appears in any property stay out of calculators,
				// and their removal is only logged.
				fFeedback.info(kModule,"Removed calculator set: "+cs.getName());
			}
		}
	}

	public SustainabilityMetrics getSustainability() {
		return sustainability;
	}
	public IModuleFeedbackChannel getFeedback() {
		return this.fFeedback;
	}

	public Module getModule() {
		return kModule;
	}
	
}
