/*
 * Publishes an agent's self-monitoring metrics under "Agent Stats|Sustainability" and measures how
 * much of each probed method's time is spent inside tracers. doStartService must run first: it
 * stores the agent, registers four hot configuration properties, creates the metric accumulators,
 * publishes the static instance and hooks the service into configuration, directive-load, tracer
 * and event notifications. Tracer traces feed storeAway, which adds elapsed and in-tracer time
 * into an aging map keyed by probe. A heartbeat ReportExtractor drains that map into sorted report
 * entries and hands them to the registered report loggers. Separate paths count transaction traces
 * by type, record log error and warning counts, and forward enable, disable and interval ticks to
 * static callbacks.
 */
package com.dorratra.introscope.agent.sustainability;

import com.dorratra.introscope.agent.AgentNotAvailableException;
import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.IEventListener;
import com.dorratra.introscope.agent.IOverheadManager;
import com.dorratra.introscope.agent.extension.OptionalExtensionsIncludeConfiguration;
import com.dorratra.introscope.agent.hardware.stats.ComputeUnit;
import com.dorratra.introscope.agent.service.ASimpleService;
import com.dorratra.introscope.agent.stat.IIntegerConstantDataAccumulator;
import com.dorratra.introscope.agent.stat.ILongConstantDataAccumulator;
import com.dorratra.introscope.agent.stat.ILongFluctuatingCounterDataAccumulator;
import com.dorratra.introscope.agent.stat.ILongIntervalCounterDataAccumulator;
import com.dorratra.introscope.agent.stat.IStringEveryEventDataAccumulator;
import com.dorratra.introscope.agent.trace.ProbeInformation;
import com.dorratra.introscope.agent.transformer.dynamic.AInstrumentationHelper;
import com.dorratra.introscope.agent.transformer.dynamic.IDirectiveLoadListener;
import com.dorratra.introscope.agent.transformer.dynamic.IDynamicInstrumentationTransformer;
import com.dorratra.introscope.agent.transformer.dynamic.OverheadAdministrator;
import com.dorratra.introscope.agent.transformer.dynamic.OverheadMode;
import com.dorratra.introscope.spec.server.transactiontrace.TransactionComponentData;
import com.dorratra.util.IConfigurationListener;
import com.dorratra.util.adt.IAgedMap;
import com.dorratra.util.adt.IAgedValue;
import com.dorratra.util.adt.IAtomicNumberFactory;
import com.dorratra.util.adt.IConcurrentMapFactory;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.feedback.util.LoggingHelper;
import com.dorratra.util.heartbeat.IRegisteredBehavior;
import com.dorratra.util.heartbeat.ITimestampedRunnable;
import com.dorratra.util.properties.IndexedProperties;
import com.dorratra.util.properties.hot.BooleanConfigurationProperty;
import com.dorratra.util.properties.hot.PositiveIntegerConfigurationProperty;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

public class SustainabilityService extends ASimpleService
		implements ISustainabilityService, IConfigurationListener, IDirectiveLoadListener, IEventListener {

	/**
	 * Static handle to the running service, set partway through doStartService. While it is null,
	 * areSustainabilityMetricsEnabled falls back to reading the property straight from the agent's
	 * indexed properties.
	 */
	private static SustainabilityService sustainabilityServiceInstance = null;

	public static SustainabilityService getSustainabilityServiceInstance() {
		return sustainabilityServiceInstance;
	}

	/**
	 * Root of every metric path built below: "|" separates folders and ":" starts the metric name.
	 */
	public static final String kRootMetrics = "Agent Stats|Sustainability";

	public static final String kSustainabiliyMetricsPropertyPrefix = "com.dorratra.introscope.agent.sustainabilitymetrics.";
	public static final String kSustainabiliyMetricsPropertyEnabled = kSustainabiliyMetricsPropertyPrefix + "enabled";

	public static final String kTracerSustainabiliyMetricsPropertyEnabled = kSustainabiliyMetricsPropertyPrefix
			+ "tracer.enabled";
	public static final String kSustainabiliyMetricsPropertyMetricsEnabled = kSustainabiliyMetricsPropertyPrefix
			+ "tracer.metrics.enabled";

	public static final String kSustainabiliyMetricsPropertyReportsEnabled = kSustainabiliyMetricsPropertyPrefix
			+ "tracer.report.enabled";

	public static final String kSustainabiliyMetricsPropertyReportFrequencyEnabled = kSustainabiliyMetricsPropertyPrefix
			+ "tracer.report.frequency";
	/**
	 * Default interval in milliseconds (60 * 1000 = 60000). It seeds both the frequency property
	 * and fReportFrequency, and it is passed to the heartbeat as the report period.
	 */
	public static final int kReportFrequency = 60 * 1000; // 1 minute by default

	public static final String kSustainabiliyMetricsPropertyReportsBasename = kSustainabiliyMetricsPropertyPrefix
			+ "tracer.report.basedir";

	private static final String kOptionalExtensionsRootMetricsName = kRootMetrics + "|Extensions Bundles";
	public static final String kOptionalExtensionsTotalMetricsName = kOptionalExtensionsRootMetricsName
			+ "|Total:Count";
	public static final String kOptionalExtensionsTotalLoadedMetricsName = kOptionalExtensionsRootMetricsName
			+ "|Loaded:Count";
	public static final String kOptionalExtensionsTotalFailedMetricsName = kOptionalExtensionsRootMetricsName
			+ "|Failed:Count";
	private static final String kOptionalExtensionsDeployementRootMetricsName = kOptionalExtensionsRootMetricsName
			+ "|Deployment";
	public static final String kOptionalExtensionsDeployementLastCycleTimeMetricsName = kOptionalExtensionsDeployementRootMetricsName
			+ "|Last Cycle:Time (milliseconds)";
	public static final String kOptionalExtensionsDeployementStatusMetricsName = kOptionalExtensionsDeployementRootMetricsName
			+ "|Current Cycle:Status (0=Deployed/1=Deploying)";
	public static final String kOptionalExtensionsDeployementCounterMetricsName = kOptionalExtensionsDeployementRootMetricsName
			+ "|Count:All Cycles";
	public static final String kOptionalExtensionsDeployementSuccessfulCounterMetricsName = kOptionalExtensionsDeployementRootMetricsName
			+ "|Count:Successful Cycles";
	public static final String kOptionalExtensionsDeployementFailedCounterMetricsName = kOptionalExtensionsDeployementRootMetricsName
			+ "|Count:Failed Cycles";

	public static final String kAutoProbeTotalFailedMetricsName = "Agent Stats|Sustainability|Configuration|Logs:AutoProbe Errors Count";
	public static final String kAgentLogWarningMetricsName = "Agent Stats|Sustainability|Configuration|Logs:Warnings Count";
	public static final String kAgentLogErrorMetricsName = "Agent Stats|Sustainability|Configuration|Logs:Errors Count";
	public static final String kAgentLogWarningPerIntervalMetricsName = "Agent Stats|Sustainability|Configuration|Logs:Warnings Per Interval";
	public static final String kAgentLogErrorPerIntervalMetricsName = "Agent Stats|Sustainability|Configuration|Logs:Errors Per Interval";

	private static final String kComputeUnitRoot = kRootMetrics + "|Compute Unit Metrics";
	private static final String kComputeUnitCores = kComputeUnitRoot + ":Cores";
	private static final String kComputeUnitMemory = kComputeUnitRoot + ":Memory";

	private static final String kSOAPExceptionAnalyzerExceptionsMetricsName = "Agent Stats|Sustainability|SOAP Exception Analyzer|Exceptions analyzed per cycle:Count";

	private static final String kOverheadManagerRootMetricsName = kRootMetrics + "|Overhead Manager";

	private static final String kOverheadManagerMode = kOverheadManagerRootMetricsName + ":Overhead Mode";

	/**
	 * Assigned at the start of doStartService; most instance methods dereference it, so they need
	 * the service to be started.
	 */
	private volatile IAgent agent;

	private volatile IOverheadManager overheadManager;

	/**
	 * Hot properties created in doStartService; each one's set override copies the new value into
	 * the volatile flags below and reacts to it.
	 */
	private volatile BooleanConfigurationProperty fAgentSustainabilityMetricsEnabledProperty;
	private volatile BooleanConfigurationProperty fAgentTracerSustainabilityMetricsEnabledProperty;
	private volatile BooleanConfigurationProperty fAgentTracerSustainabilityReportEnabledProperty;
	private volatile PositiveIntegerConfigurationProperty fAgentSustainabilityReportFrequencyProperty;

	/**
	 * Master switch: storeAway, noticeEvent and the metric callback heartbeat all return early or
	 * skip their work while it is false.
	 */
	private volatile boolean fAreSustainabilityMetricsEnabled = false;

	/**
	 * If either of these flags is true, the aging map stays alive; it is dropped only when both
	 * are false.
	 */
	private volatile boolean fIsTracerSustainabilityMetricsEnabled = false;
	private volatile boolean fIsTracerSustainabilityReportEnabled = false;

	/**
	 * Read only when the report heartbeat is registered, so changing this field alone does not
	 * reschedule the running ReportExtractor.
	 */
	private volatile int fReportFrequency = kReportFrequency;

	/**
	 * Maps ProbeInformation to ProbeInfoOverheadInfo. It is created lazily from the agent's
	 * concurrent map factory and cleared then nulled when collection stops.
	 */
	private volatile IAgedMap fSustainabilityMap;

	/**
	 * Heartbeat handle for ReportExtractor; it is closed and replaced each time the frequency
	 * property is set.
	 */
	private volatile IRegisteredBehavior extractorBehavior;

	/**
	 * String metrics holding the time of the last profile update, AutoProbe reload and class
	 * redefinition; each starts with the service start time.
	 */
	private volatile IStringEveryEventDataAccumulator fConfigUdateTime = null;
	private volatile IStringEveryEventDataAccumulator fAutoProbeUdateTime = null;
	private volatile IStringEveryEventDataAccumulator fClassRedefinitionTime = null;
	/**
	 * Optional-extension counters, null until doStartService assigns them, which is why
	 * reportOptionalExtensionsMetrics checks for null.
	 */
	private volatile ILongFluctuatingCounterDataAccumulator fOptionalExtensionsTotalMetricCount = null;
	private volatile ILongFluctuatingCounterDataAccumulator fOptionalExtensionsFailedMetricCount = null;
	private volatile ILongFluctuatingCounterDataAccumulator fOptionalExtensionsLoadedMetricCount = null;
	private volatile ILongFluctuatingCounterDataAccumulator fOptionalExtensionsSuccessfulDeploymentCount = null;
	private volatile ILongFluctuatingCounterDataAccumulator fOptionalExtensionsFailedDeploymentCount = null;
	private volatile ILongFluctuatingCounterDataAccumulator fOptionalExtensionsLastDeploymentCycleTime = null;
	private volatile ILongFluctuatingCounterDataAccumulator fOptionalExtensionsDeploymentStatus = null;
	private volatile ILongFluctuatingCounterDataAccumulator fOptionalExtensionsDeploymentCount = null;

	/**
	 * Static so the static report methods can reach them without an instance; they are only read
	 * after fLogsAccumulatorsInitialized is true.
	 */
	private static volatile ILongFluctuatingCounterDataAccumulator fAutoProbeErrorMetricCountAccumulator = null;
	private static volatile ILongFluctuatingCounterDataAccumulator fAgentErrorMetricCountAccumulator = null;
	private static volatile ILongFluctuatingCounterDataAccumulator fAgentWarningMetricCountAccumulator = null;
	private static volatile ILongIntervalCounterDataAccumulator fAgentErrorsPerIntervalMetricCountAccumulator = null;
	private static volatile ILongIntervalCounterDataAccumulator fAgentWarningsPerIntervalMetricCountAccumulator = null;
	public static volatile ILongIntervalCounterDataAccumulator fSOAPExceptionAnalyzerExceptionsCount = null;

	/**
	 * Becomes true only once every log and SOAP accumulator above has been assigned, so the static
	 * reporters never dereference a null accumulator.
	 */
	private static volatile boolean fLogsAccumulatorsInitialized = false;

	private static final String kTransactionTraceEventMetricsName = "Agent Stats|Sustainability|Transaction Traces";
	private static final String kTransactionTraceEventCountMetricName = kTransactionTraceEventMetricsName + ":Total";
	/**
	 * A per-type metric is this prefix plus the trace's "Trace Type" value, so a type "Sampled"
	 * gives "Agent Stats|Sustainability|Transaction Traces:Sampled".
	 */
	private static final String kTransactionTraceEventByTypePrefix = kTransactionTraceEventMetricsName + ":";
	private static volatile ILongIntervalCounterDataAccumulator fTransactionTraceEventCountAccumulator = null;
	/**
	 * Per-type counter cache: a plain HashMap, accessed only inside a block synchronized on the
	 * map itself in noticeEvent.
	 */
	private static Map<String, ILongIntervalCounterDataAccumulator> fTransactionTraceEventCountsByType = new HashMap<String, ILongIntervalCounterDataAccumulator>();

	/**
	 * Constant metrics, created only if the master flag is already on when doStartService reaches
	 * that step.
	 */
	private volatile IIntegerConstantDataAccumulator fComputeUnitCoresCount = null;
	private volatile ILongConstantDataAccumulator fComputeUnitMemoryBytesCount = null;

	static final Module kModule = new Module("SustainabilityService");

	public SustainabilityService(String serviceName) {
		super(serviceName);
	}

	/**
	 * Heartbeat task that turns the per-probe totals collected by storeAway into a report for each
	 * registered logger.
	 */
	private final class ReportExtractor implements ITimestampedRunnable {

		@Override
		public void ITimestampedRunnable_execute(long nowInMillis) {
			// The flag is checked on every tick, because the heartbeat stays registered even when
			// reports are switched off.
			if (!fIsTracerSustainabilityReportEnabled) {
				return;
			}

			// Reads the volatile map into a local once, so a concurrent
			// clearTracerSustainabilityDataCollection nulling the field cannot break the loop
			// halfway through.
			Map map = (Map) fSustainabilityMap;
			if (map != null) {
				ArrayList<SustainabilityReportEntry> result = new ArrayList<SustainabilityReportEntry>();
				Iterator i = map.entrySet().iterator();

				while (i.hasNext()) {
					Map.Entry e = (Map.Entry) i.next();
					IAgedValue dv = (IAgedValue) e.getValue();
					ProbeInformation info = (ProbeInformation) e.getKey();
					ProbeInfoOverheadInfo overhead = (ProbeInfoOverheadInfo) dv.get();
					SustainabilityReportEntry ri = new SustainabilityReportEntry();
					ri.setInfo(info);
					// getLongAndSet(0) reads and zeroes each counter, so each report covers only
					// the time since the previous tick. The running totals that storeAway uses for
					// its percentage restart from zero at the same moment.
					ri.setTotal(overhead.fGlobalTimeInMethod.getLongAndSet(0));
					ri.setInTracers(overhead.fTraceTimeInMethod.getLongAndSet(0));
					// With 2000 total and 150 in tracers, this gives 7.5, which is floored to 7.
					// If both are 0, 0.0 / 0.0 is NaN and the int cast yields 0.
					double percentage = 100.0 * ((double) ri.getInTracers() / (double) ri.getTotal());
					ri.setPercentage((int) Math.floor(percentage));
					result.add(ri);
				}

				// Orders the entries by SustainabilityReportEntry's own natural ordering before
				// any logger sees them.
				Collections.sort(result);

				// Works on a copy, so log() runs outside the fLoggers lock; a slow logger cannot
				// block registration, and a logger may add or remove loggers while it runs.
				List<ISustainabilityReportLogger> snapshot = getLoggerSnapshot();

				for (Iterator i1 = snapshot.iterator(); i1.hasNext();) {
					ISustainabilityReportLogger logger = (ISustainabilityReportLogger) i1.next();
					logger.log(result);
				}
			}
		}

	}

	/**
	 * Static set shared by every instance; a logger that is added twice is stored once, going by
	 * its equals and hashCode.
	 */
	static final Set<ISustainabilityReportLogger> fLoggers = new HashSet<ISustainabilityReportLogger>();

	/**
	 * Copies the set under its lock and returns a list the caller can iterate without holding that
	 * lock.
	 */
	private List<ISustainabilityReportLogger> getLoggerSnapshot() {
		List<ISustainabilityReportLogger> result = new ArrayList<ISustainabilityReportLogger>();
		synchronized (fLoggers) {
			for (Iterator<ISustainabilityReportLogger> i = fLoggers.iterator(); i.hasNext();) {
				result.add(i.next());
			}
		}

		return result;
	}

	@Override
	public void addSustainabilityReportLogger(ISustainabilityReportLogger logger) {
		synchronized (fLoggers) {
			fLoggers.add(logger);
		}

	}

	@Override
	public void removeSustainabilityReportLogger(ISustainabilityReportLogger logger) {
		synchronized (fLoggers) {
			fLoggers.remove(logger);
		}
	}

	@Override
	public void clearSustainabilityReportLoggerSet() {
		synchronized (fLoggers) {
			fLoggers.clear();
		}
	}

	/**
	 * Creates the map once if either tracer flag is on and leaves an existing map untouched; with
	 * both flags off, it clears the map. If the factory is null, the map stays null.
	 */
	private void startTracerSustainabilityDataCollection() {
		if (fIsTracerSustainabilityMetricsEnabled || fIsTracerSustainabilityReportEnabled) {
			if (fSustainabilityMap == null) {
				IConcurrentMapFactory factory = agent.IAgent_getConcurrentMapFactory();
				if (factory != null) {
					fSustainabilityMap = factory.getConcurrentAgingMap("sustainabilityMetrics");
				}
			}
		} else {
			clearTracerSustainabilityDataCollection();
		}

	}

	/**
	 * Empties the map before dropping the reference, so the next start creates a fresh map and
	 * gets a fresh map from the factory.
	 */
	private void clearTracerSustainabilityDataCollection() {
		if (fSustainabilityMap != null) {
			((Map) fSustainabilityMap).clear();
		}
		fSustainabilityMap = null;
	}

	@Override
	protected void doStartService(IAgent agent, Map parameters) throws Exception {
		// The agent is stored before the properties are built, because their set overrides call
		// methods that use it.
		this.agent = agent;
		this.overheadManager = agent.IAgent_getOverheadManager();
		// Master property: disabling drops the aging map and stops the callback heartbeat;
		// enabling restarts both. Registered callbacks are told either way.
		this.fAgentSustainabilityMetricsEnabledProperty = new BooleanConfigurationProperty(
				kSustainabiliyMetricsPropertyEnabled, Boolean.FALSE, "Agent_Sustainability_Metric_Enabled_Property_Name",
				agent.IAgent_getModuleFeedback(), kModule, agent.IAgent_getStringLocalizer()) {

			@Override
			public void set(Object newValue) {
				fAreSustainabilityMetricsEnabled = ((Boolean) newValue).booleanValue();
				if (!fAreSustainabilityMetricsEnabled) {
					clearTracerSustainabilityDataCollection();
					stopMetricReportBehavior();
				} else {
					startTracerSustainabilityDataCollection();
					startMetricReportBehavior();
				}
				SustainabilityService.this.callCallbacksOnPropertyChange(fAreSustainabilityMetricsEnabled);
			}
		};

		// Only updates the flag and re-evaluates the map; it does not look at the master flag.
		this.fAgentTracerSustainabilityMetricsEnabledProperty = new BooleanConfigurationProperty(
				kSustainabiliyMetricsPropertyMetricsEnabled, Boolean.FALSE,
				"Agent_Sustainability_Metric_Enabled_Property_Name", agent.IAgent_getModuleFeedback(), kModule,
				agent.IAgent_getStringLocalizer()) {

			@Override
			public void set(Object newValue) {
				boolean newV = ((Boolean) newValue).booleanValue();

				fIsTracerSustainabilityMetricsEnabled = newV;

				startTracerSustainabilityDataCollection();
			}
		};

		// Like the tracer-metrics property, it keeps the map alive. ReportExtractor checks this
		// flag on every tick.
		this.fAgentTracerSustainabilityReportEnabledProperty = new BooleanConfigurationProperty(
				kSustainabiliyMetricsPropertyReportsEnabled, Boolean.FALSE,
				"Agent_Sustainability_Report_Enabled_Property_Name", agent.IAgent_getModuleFeedback(), kModule,
				agent.IAgent_getStringLocalizer()) {

			@Override
			public void set(Object newValue) {
				boolean newV = ((Boolean) newValue).booleanValue();

				fIsTracerSustainabilityReportEnabled = newV;

				startTracerSustainabilityDataCollection();
			}
		};

		// Each set closes the current report heartbeat and registers a new one with the new
		// interval, whether or not reports are enabled.
		this.fAgentSustainabilityReportFrequencyProperty = new PositiveIntegerConfigurationProperty(
				kSustainabiliyMetricsPropertyReportFrequencyEnabled, Integer.valueOf(kReportFrequency),
				"Agent_Sustainability_Report_Frequency_Property_Name", agent.IAgent_getModuleFeedback(), kModule,
				agent.IAgent_getStringLocalizer()) {

			@Override
			public void set(Object newValue) {
				int newV = (Integer) newValue;

				fReportFrequency = newV;

				if (extractorBehavior != null) {
					extractorBehavior.close();
				}

				extractorBehavior = startReportBehavior(getAgent());
			}
		};

		// Registration with the configuration manager is what lets the set overrides above respond
		// to configuration values.
		agent.IAgent_getConfigurationManager().add(fAgentSustainabilityMetricsEnabledProperty, true);
		agent.IAgent_getConfigurationManager().add(fAgentTracerSustainabilityMetricsEnabledProperty, true);
		agent.IAgent_getConfigurationManager().add(fAgentTracerSustainabilityReportEnabledProperty, true);
		agent.IAgent_getConfigurationManager().add(fAgentSustainabilityReportFrequencyProperty, true);

		// Published after the properties are registered and before the accumulators exist, so
		// static callers in this window see an instance whose metric fields may still be null.
		sustainabilityServiceInstance = this;

		String metricName = "Agent Stats|Sustainability|Configuration:Last Profile Update Time";
		fConfigUdateTime = agent.IAgent_getDataAccumulatorFactory()
				.safeGetStringEveryEventDataAccumulator(metricName);
		// Seeds the metric with the start time; onChange updates it later, once the listener on
		// the next line is registered.
		fConfigUdateTime.IStringEveryEventDataAccumulator_addString(new Date(System.currentTimeMillis()).toString());
		agent.addConfigurationListener(this);

		metricName = "Agent Stats|Sustainability|Configuration:Last AutoProbe Reload Time";
		fAutoProbeUdateTime = agent.IAgent_getDataAccumulatorFactory()
				.safeGetStringEveryEventDataAccumulator(metricName);
		fAutoProbeUdateTime.IStringEveryEventDataAccumulator_addString(new Date(System.currentTimeMillis()).toString());

		metricName = "Agent Stats|Sustainability|Configuration:Last Class Redefinition Time";
		fClassRedefinitionTime = agent.IAgent_getDataAccumulatorFactory()
				.safeGetStringEveryEventDataAccumulator(metricName);
		fClassRedefinitionTime.IStringEveryEventDataAccumulator_addString(new Date(System.currentTimeMillis()).toString());

		fOptionalExtensionsTotalMetricCount = agent.IAgent_getDataAccumulatorFactory()
				.safeGetLongFluctuatingCounterDataAccumulator(kOptionalExtensionsTotalMetricsName);
		fOptionalExtensionsLoadedMetricCount = agent.IAgent_getDataAccumulatorFactory()
				.safeGetLongFluctuatingCounterDataAccumulator(kOptionalExtensionsTotalLoadedMetricsName);
		fOptionalExtensionsFailedMetricCount = agent.IAgent_getDataAccumulatorFactory()
				.safeGetLongFluctuatingCounterDataAccumulator(kOptionalExtensionsTotalFailedMetricsName);

		fOptionalExtensionsFailedDeploymentCount = agent
				.IAgent_getDataAccumulatorFactory()
				.safeGetLongFluctuatingCounterDataAccumulator(kOptionalExtensionsDeployementFailedCounterMetricsName);
		fOptionalExtensionsSuccessfulDeploymentCount = agent
				.IAgent_getDataAccumulatorFactory().safeGetLongFluctuatingCounterDataAccumulator(
						kOptionalExtensionsDeployementSuccessfulCounterMetricsName);
		fOptionalExtensionsDeploymentStatus = agent
				.IAgent_getDataAccumulatorFactory()
				.safeGetLongFluctuatingCounterDataAccumulator(kOptionalExtensionsDeployementStatusMetricsName);
		fOptionalExtensionsDeploymentCount = agent
				.IAgent_getDataAccumulatorFactory()
				.safeGetLongFluctuatingCounterDataAccumulator(kOptionalExtensionsDeployementCounterMetricsName);
		fOptionalExtensionsLastDeploymentCycleTime = agent
				.IAgent_getDataAccumulatorFactory()
				.safeGetLongFluctuatingCounterDataAccumulator(kOptionalExtensionsDeployementLastCycleTimeMetricsName);
		
		fAutoProbeErrorMetricCountAccumulator = agent
				.IAgent_getDataAccumulatorFactory()
				.safeGetLongFluctuatingCounterDataAccumulator(kAutoProbeTotalFailedMetricsName);
		fAgentWarningMetricCountAccumulator = agent
				.IAgent_getDataAccumulatorFactory()
				.safeGetLongFluctuatingCounterDataAccumulator(kAgentLogWarningMetricsName);
		fAgentErrorMetricCountAccumulator = agent
				.IAgent_getDataAccumulatorFactory()
				.safeGetLongFluctuatingCounterDataAccumulator(kAgentLogErrorMetricsName);
		fAgentWarningsPerIntervalMetricCountAccumulator = agent
				.IAgent_getDataAccumulatorFactory()
				.safeGetLongIntervalCounterDataAccumulator(kAgentLogWarningPerIntervalMetricsName);
		fAgentErrorsPerIntervalMetricCountAccumulator = agent
				.IAgent_getDataAccumulatorFactory()
				.safeGetLongIntervalCounterDataAccumulator(kAgentLogErrorPerIntervalMetricsName);

		fSOAPExceptionAnalyzerExceptionsCount = agent
				.IAgent_getDataAccumulatorFactory()
				.safeGetLongIntervalCounterDataAccumulator(kSOAPExceptionAnalyzerExceptionsMetricsName);
		// Set only after the log, AutoProbe and SOAP accumulators have all been assigned, so the
		// static reporters can rely on them.
		fLogsAccumulatorsInitialized = true;

		// Whatever the master property set has applied by now decides whether the compute-unit
		// constants and the initial counts are published.
		if (this.isSustainabilityMetricsEnabled()) {
			this.fComputeUnitCoresCount = agent.IAgent_getDataAccumulatorFactory()
					.safeGetIntegerConstantDataAccumulator(kComputeUnitCores, ComputeUnit.getNumberOfCores());

			this.fComputeUnitMemoryBytesCount = agent.IAgent_getDataAccumulatorFactory()
					.safeGetLongConstantDataAccumulator(kComputeUnitMemory, ComputeUnit.getMaximumMemory());
			reportAgentErrorMetrics();
			reportAutoProbeErrorCountMetric();
			// Loaded starts at the number of included extensions and Failed at 0. Later calls to
			// the set...Count methods overwrite these values.
			reportOptionalExtensionsMetrics(fOptionalExtensionsLoadedMetricCount,
					OptionalExtensionsIncludeConfiguration.getIncludedExtensions().size());
			reportOptionalExtensionsMetrics(fOptionalExtensionsFailedMetricCount, 0);
		}

		// The overhead manager may be absent; when present, it is asked to refresh its own
		// sustainability metrics now.
		if (overheadManager != null) {
			overheadManager.updateSustainabilityMetrics();
		}
		// Registering as a directive load listener is what drives notifyDirectivesLoaded and
		// notifyRedefinitionComplete.
		IDynamicInstrumentationTransformer transformer = agent.IAgent_getTransformerAdministrator()
				.getDynamicInstrumentationTransformer();
		if (transformer != null) {
			transformer.registerDirectiveLoadListener(this);
		}

		agent.IAgent_getTracerAdministrator().setService(this);

		// The default report logger is both a configuration listener and a report logger, so
		// ReportExtractor sends reports to it.
		SustainabilityReportLogger logger = new SustainabilityReportLogger(this.getAgent(),
				this.getAgent().IAgent_getConfigurationResource());
		agent.addConfigurationListener(logger);

		addSustainabilityReportLogger(logger);

		// Created before the event listener is registered, because noticeEvent increments it
		// without a null check.
		fTransactionTraceEventCountAccumulator = agent
				.IAgent_getDataAccumulatorFactory()
				.safeGetLongIntervalCounterDataAccumulator(kTransactionTraceEventCountMetricName);
		agent.addEventListener(this);

	}

	/**
	 * Registers ReportExtractor on the agent's common heartbeat every fReportFrequency ms; the
	 * caller keeps the returned handle so it can close it later.
	 */
	private IRegisteredBehavior startReportBehavior(IAgent agent) {
		return agent.IAgent_getCommonHeartbeat().addBehavior(new ReportExtractor(),
				"Sustainability Tracer Overhead Report", true, fReportFrequency, false);
	}

	@Override
	public ISustainabilityServiceTrace startSustainabilityTrace() {
		if (fIsTracerSustainabilityMetricsEnabled) {
			return new SustainabilityServiceTrace(this);
		}

		return null;
	}

	@Override
	public IAtomicNumberFactory getFactory() {
		return agent.IAgent_getAtomicNumberFactory();
	}

	@Override
	public ProbeInfoOverheadInfo getProbeInfoOverheadInfo(ProbeInformation probeInformation) {
		ProbeInfoOverheadInfo result = (ProbeInfoOverheadInfo) fSustainabilityMap.getAged(probeInformation);
		if (result == null) {
			result = new ProbeInfoOverheadInfo(this, probeInformation);
			ProbeInfoOverheadInfo existingResult = (ProbeInfoOverheadInfo) fSustainabilityMap
					.addAgedIfAbsent(probeInformation, result);
			if (existingResult != null) {
				result = existingResult;
			}
		}
		return result;
	}

	@Override
	public void storeAway(ISustainabilityServiceTrace sustainabilityServiceTrace) {
		if (!fAreSustainabilityMetricsEnabled) {
			return;
		}
		// The time counters are updated whenever the master flag is on, even if only reports are
		// enabled; the aggregating metrics below need the tracer metrics flag as well.
		ProbeInfoOverheadInfo info = getProbeInfoOverheadInfo(sustainabilityServiceTrace.getProbeInfo());
		long totalElapsedTime = sustainabilityServiceTrace.getTotalElapsedTime();
		long totalTimeInTracers = sustainabilityServiceTrace.getTotalTimeInTracers();

		long currentTotal = info.fGlobalTimeInMethod.addLongAndGet(totalElapsedTime);
		long currentTracer = info.fTraceTimeInMethod.addLongAndGet(totalTimeInTracers);

		if (fIsTracerSustainabilityMetricsEnabled) {
			info.fGlobal.ILongAggregatingDataAccumulator_recordDataPoint(totalElapsedTime);
			info.fTracers.ILongAggregatingDataAccumulator_recordDataPoint(totalTimeInTracers);

			double percentage = 100.0 * ((double) currentTracer / (double) currentTotal);
			int percentageTotal = (int) Math.floor(percentage);

			info.fPercentage.IIntegerAggregatingDataAccumulator_recordDataPoint(percentageTotal);
		}

	}

	@Override
	public IAgent getAgent() {
		return this.agent;
	}

	/**
	 * Static check usable before start: it reads the enabled property from the agent (default
	 * false). It returns false if the agent or its properties are unavailable.
	 */
	public static boolean areSustainabilityMetricsEnabled() {
		if (sustainabilityServiceInstance == null) {
			try {
				IndexedProperties props = AgentShim.getAgent().IAgent_getIndexedProperties();
				if (props == null)
					return false;
				return props.getBooleanProperty(kSustainabiliyMetricsPropertyEnabled, false);
			} catch (AgentNotAvailableException e) {
				return false;
			}
		}

		return sustainabilityServiceInstance.isSustainabilityMetricsEnabled();
	}

	@Override
	public boolean isSustainabilityMetricsEnabled() {
		return fAreSustainabilityMetricsEnabled;
	}

	/**
	 * Changes only the flag; unlike the property setter, it neither starts nor stops collection,
	 * nor does it notify callbacks.
	 */
	public void setSustainabilitMetricsEnabled(boolean enabled) {
		fAreSustainabilityMetricsEnabled = enabled;
	}

	@Override
	public long getNanoTime() {
		return this.agent.getNanoTime();
	}

	@Override
	public void onChange(IndexedProperties indexedProperties) {
		fConfigUdateTime.IStringEveryEventDataAccumulator_addString(new Date(System.currentTimeMillis()).toString());
	}

	@Override
	public void notifyDirectivesLoaded(Object dgCompilerSettings) {
		fAutoProbeUdateTime.IStringEveryEventDataAccumulator_addString(new Date(System.currentTimeMillis()).toString());
	}

	@Override
	public void notifyRedefinitionComplete() {
		fClassRedefinitionTime.IStringEveryEventDataAccumulator_addString(new Date(System.currentTimeMillis()).toString());
	}

	public void setOptionalExtensionsFailedMetricCount(int metricCount) {
		reportOptionalExtensionsMetrics(fOptionalExtensionsFailedMetricCount, metricCount);
	}

	public void setOptionalExtensionsLoadedMetricCount(int metricCount) {
		reportOptionalExtensionsMetrics(fOptionalExtensionsLoadedMetricCount, metricCount);
	}

	public void setOptionalExtensionsTotalMetricCount(long metricCount) {
		reportOptionalExtensionsMetrics(fOptionalExtensionsTotalMetricCount, metricCount);
	}

	public void setOptionalExtensionsFailedDeploymentCount(long metricCount) {
		reportOptionalExtensionsMetrics(fOptionalExtensionsFailedDeploymentCount, metricCount);
	}

	public void setOptionalExtensionsSuccessfulDeploymentCount(long metricCount) {
		reportOptionalExtensionsMetrics(fOptionalExtensionsSuccessfulDeploymentCount, metricCount);
	}

	public void setOptionalExtensionsDeploymentCount(long metricCount) {
		reportOptionalExtensionsMetrics(fOptionalExtensionsDeploymentCount, metricCount);
	}

	public void setOptionalExtensionsLastDeploymentCycleTime(long metricValue) {
		reportOptionalExtensionsMetrics(fOptionalExtensionsLastDeploymentCycleTime, metricValue);
	}

	public void setOptionalExtensionsDeploymentStatus(int metricValue) {
		reportOptionalExtensionsMetrics(fOptionalExtensionsDeploymentStatus, metricValue);
	}

	/**
	 * The null check covers calls that arrive before doStartService has created the accumulators.
	 */
	private void reportOptionalExtensionsMetrics(ILongFluctuatingCounterDataAccumulator longFluctuatingCounterDataAccumulator, long value) {
		if (longFluctuatingCounterDataAccumulator != null)
			longFluctuatingCounterDataAccumulator.ILongCounterDataAccumulator_setValue(value);
	}

	/**
	 * Sets the metric to 1 only while the AutoProbe settings are invalid; nothing here resets it
	 * to 0.
	 */
	public static void reportAutoProbeErrorCountMetric() {
		if (AInstrumentationHelper.isAutoProbeSettingsInvalid()) {
			if (fLogsAccumulatorsInitialized && (fAutoProbeErrorMetricCountAccumulator != null))
				fAutoProbeErrorMetricCountAccumulator.ILongCounterDataAccumulator_setValue(1);
		}
	}

	/**
	 * Only DEFAULT (0) and ABSOLUTE_LOW (1) are mapped; any other mode leaves the metric at its
	 * last value.
	 */
	public void setFeatureControlGenericMetrics() {
		OverheadMode overheadMode = OverheadAdministrator.getOverheadMode();
		// Report the overhead mode as a metric: 0 for default, 1 for absolute low
		if (overheadMode == OverheadMode.DEFAULT) {
			setFeatureControlMetricsUtil(kOverheadManagerMode, 0);
		}
		if (overheadMode == OverheadMode.ABSOLUTE_LOW) {
			setFeatureControlMetricsUtil(kOverheadManagerMode, 1);
		}
	}

	/**
	 * Reports one feature of the overhead manager under "Overhead Manager|Features|name": its cost,
	 * priority, whether it is enabled (1) and whether its calculated state is on (1).
	 */
	public void setFeatureControlMetrics(String featureName, int cost, int priority, int enabled, int turnedOn) {
		// For feature "X", this yields "Agent Stats|Sustainability|Overhead
		// Manager|Features|X:Cost", and likewise for Priority, Enabled and Turned On.
		String prefix = kOverheadManagerRootMetricsName + "|Features|" + featureName + ":";
		setFeatureControlMetricsUtil(prefix + "Cost", cost);
		setFeatureControlMetricsUtil(prefix + "Priority", priority);
		setFeatureControlMetricsUtil(prefix + "Enabled", enabled);
		setFeatureControlMetricsUtil(prefix + "Turned On", turnedOn);
	}

	/**
	 * Looks the accumulator up by name through the factory on every call instead of caching it
	 * here.
	 */
	private void setFeatureControlMetricsUtil(String metricToReport, long metricValueToReport) {
		agent.IAgent_getDataAccumulatorFactory()
		.safeGetLongFluctuatingCounterDataAccumulator(metricToReport)
		.ILongCounterDataAccumulator_setValue(metricValueToReport);
	}

	/**
	 * Totals are set as absolute values. The per-interval counts are read and reset in
	 * LoggingHelper, so each call records what was logged since the previous call. Nothing is
	 * recorded until start.
	 */
	public static void reportAgentErrorMetrics() {
		if (fLogsAccumulatorsInitialized) {
			fAgentErrorMetricCountAccumulator.ILongCounterDataAccumulator_setValue(LoggingHelper.getErrorCount());
			fAgentWarningMetricCountAccumulator.ILongCounterDataAccumulator_setValue(LoggingHelper.getWarningCount());
			fAgentWarningsPerIntervalMetricCountAccumulator
					.ILongAggregatingDataAccumulator_recordDataPoint(LoggingHelper.getAndResetWarningPerIntervalCount());
			fAgentErrorsPerIntervalMetricCountAccumulator
					.ILongAggregatingDataAccumulator_recordDataPoint(LoggingHelper.getAndResetErrorPerIntervalCount());
		}
	}

	/**
	 * Records one data point per call into the per-interval SOAP metric.
	 */
	public void reportSOAPExceptionsAnalyzedCount(long metricCount) {
		fSOAPExceptionAnalyzerExceptionsCount.ILongAggregatingDataAccumulator_recordDataPoint(metricCount);
	}

	@Override
	public void noticeEvent(TransactionComponentData root) {
		// Every trace raises the total, while a trace with a missing or empty "Trace Type" counts
		// toward no per-type metric.
		if (!isSustainabilityMetricsEnabled())
			return;

		fTransactionTraceEventCountAccumulator.ILongIntervalCounterDataAccumulator_addSingleIncident();

		String key = root.getParameterValue("Trace Type");
		if ((key != null) && (key.length() > 0)) {
			// The lock spans the lookup, the creation and the increment, so each type gets exactly
			// one accumulator in the cache.
			synchronized (fTransactionTraceEventCountsByType) {
				ILongIntervalCounterDataAccumulator byTypeAcc = fTransactionTraceEventCountsByType.get(key);
				if (byTypeAcc == null) {
					byTypeAcc = agent.IAgent_getDataAccumulatorFactory()
							.safeGetLongIntervalCounterDataAccumulator(kTransactionTraceEventByTypePrefix + key);
					fTransactionTraceEventCountsByType.put(key, byTypeAcc);
				}
				byTypeAcc.ILongIntervalCounterDataAccumulator_addSingleIncident();
			}
		}
	}

	/**
	 * A copy-on-write list lets the property thread and the heartbeat iterate it while callbacks
	 * are being added, without locking.
	 */
	private static final List<ISustainabilityMetricsCallback> fCallBacks = new CopyOnWriteArrayList<ISustainabilityMetricsCallback>();

	public static void addSustainabilityMetricCallback(final ISustainabilityMetricsCallback callback) {
		fCallBacks.add(callback);
	}

	/**
	 * Notifies every callback in registration order, calling the enable or the disable method to
	 * match the new value.
	 */
	private void callCallbacksOnPropertyChange(boolean value) {
		for (final ISustainabilityMetricsCallback cb : fCallBacks) {
			if (value)
				cb.sustainabilityMetricsEnabled();
			else
				cb.sustainabilityMetricsDisabled();
		}
	}

	/**
	 * Handle for the 7500 ms callback heartbeat; it is touched only from the master property's set
	 * override.
	 */
	private IRegisteredBehavior fMetricReportBehavior = null;

	/**
	 * Closes any previous heartbeat first, so repeated enables do not stack several heartbeats.
	 */
	private void startMetricReportBehavior() {
		if (fMetricReportBehavior != null)
			fMetricReportBehavior.close();

		// Every 7500 ms, each registered callback gets sustainabilityMetricInterval with the
		// heartbeat's timestamp.
		fMetricReportBehavior = agent.IAgent_getCommonHeartbeat().addBehavior(new ITimestampedRunnable() {

			@Override
			public void ITimestampedRunnable_execute(long nowInMillis) {
				if (fAreSustainabilityMetricsEnabled) { // check again if metrics are enabled
					for (final ISustainabilityMetricsCallback cb : fCallBacks)
						cb.sustainabilityMetricInterval(nowInMillis);
				}
			}
		}, "Sustainability Metrics", true, 7500L, false);
	}

	/**
	 * Closes the callback heartbeat; enabling again goes through startMetricReportBehavior, which
	 * registers a new one.
	 */
	private void stopMetricReportBehavior() {
		if (fMetricReportBehavior != null)
			fMetricReportBehavior.close();
	}
}
