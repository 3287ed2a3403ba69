/*
 * Collects the agent's own "sustainability" metrics for deep tracing, automatic entry point
 * detection, automatic backend detection, runtime visibility, and SQL and URL group matching. Four
 * enabling setters record a volatile flag for their group. When first enabled, each one obtains
 * the agent and its data accumulator factory, and the deep-trace and runtime-visibility setters
 * also build a shared repository factory for average metrics. Report methods check their group's
 * flag and then write a value. They either go straight to accumulators they fetch from sDaf by
 * name, or they go to counters and average repositories held in static fields. A group's setter
 * must therefore have run with true before its report methods do anything, because those fields
 * stay null until then.
 */
package com.dorratra.introscope.agent.trace.intelligent;

import com.dorratra.introscope.agent.AgentNotAvailableException;
import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.stat.DataAccumulatorFactory;
import com.dorratra.introscope.agent.stat.ILongMonotonicallyIncreasingCounterDataAccumulator;
import com.dorratra.introscope.agent.sustainability.ISustainabilityMetricsCallback;
import com.dorratra.introscope.agent.sustainability.SustainabilityService;
import com.dorratra.introscope.agent.trace.cas.AAgentMetricArray;
import com.dorratra.introscope.agent.trace.cas.IRepository;
import com.dorratra.introscope.agent.trace.cas.ISharedMetricHolder;
import com.dorratra.introscope.agent.trace.cas.IUpdater;
import com.dorratra.introscope.agent.trace.cas.RepositoryFactory;
import com.dorratra.introscope.agent.trace.cas.UpdaterFactory;
import com.dorratra.introscope.agent.trace.intelligent.frontend.FrontEndCandidateAnalyzer;
import com.dorratra.introscope.spec.metric.AgentMetric;

public class SustainabilityMetricsHelper {

	/**
	 * Only the callback registered in initializeAccumulatorFactory changes this flag, and no
	 * setter here touches it. It gates the SQL and URL group reports.
	 */
	public static volatile boolean sIsSustainabilityEnabled = false;
	/**
	 * Each per-group flag is written first by its setter and can be turned back to false inside
	 * that same setter when no accumulator factory could be obtained. It is volatile so report
	 * methods on other threads see the change.
	 */
	public static volatile boolean sIsDeepTraceSustainabilityEnabled = false;
	public static volatile boolean sIsExitPointSustainabilityEnabled = false;
	public static volatile boolean sIsEntryPointSustainabilityEnabled = false;
    public static volatile boolean sIsRuntimeVisibilitySustainabilityEnabled = false;
	/**
	 * This single holder is passed to every average repository created here. Each addMetric call
	 * overwrites its one metric/repository pair, so it keeps only the most recently registered
	 * one.
	 */
	public static final ASharedMetricsHolder kSharedMetricHolder = new ASharedMetricsHolder();
	/**
	 * The deep-trace and runtime-visibility setters share this factory, and their null checks
	 * build it at most once.
	 */
	private static volatile RepositoryFactory sRepositoryFactory = null;
	/**
	 * Filled at most once, from the agent, by initializeAccumulatorFactory. While it is null,
	 * every setter treats its group as unavailable.
	 */
	private static DataAccumulatorFactory sDaf;

	/**
	 * Metric names are a pipe-separated path, a colon, then a leaf name. For example,
	 * kInstrumentedMethodsMetricName becomes "Agent Stats|Sustainability|Deep Tracing:Instrumented
	 * Methods Count".
	 */
	public static final String sSustainabilityBaseMetricName = "Agent Stats|Sustainability|Deep Tracing";
	public static final String sAutoTracingSustainabilityBaseMetricName = sSustainabilityBaseMetricName + "|Auto Tracing";
	public static final String sEntryPointDetectionSustainabilityBaseMetricName = "Agent Stats|Sustainability|Automatic Entry Point Detection";
	public static final String sExitPointDetectionSustainabilityBaseMetricName = "Agent Stats|Sustainability|Automatic Backend Detection";
    public static final String sSqlSustainabilityBaseMetricName = "Agent Stats|Sustainability|SQL";
	public static final String sURLGroupsSustainabilityBaseMetricName = "Agent Stats|Sustainability|URL Groups";

	public static final String kInstrumentedMethodsMetricName = sSustainabilityBaseMetricName + ":Instrumented Methods Count"; 
	public static final String kAnalyzedMethodsMetricName = sSustainabilityBaseMetricName + ":Analyzed Methods Count";
	public static final String kProbeInfoMapSizeMetricName = sSustainabilityBaseMetricName + ":ProbeInfo Collection Size";
	public static final String kMaxInstrumentableMethodsMetricName = sSustainabilityBaseMetricName + ":Max Instrumentable Methods Count";
	/**
	 * Adds one more path segment, giving "Agent Stats|Sustainability|Deep Tracing|Instrumentation
	 * Level:Current Instrumentation Level".
	 */
	public static final String kInstrumentationLevelMetricName = sSustainabilityBaseMetricName + "|" + "Instrumentation Level" + ":" + "Current Instrumentation Level";
	public static final String kProcessedClassesMetricName = sSustainabilityBaseMetricName + ":" + "Classes Processed Per Interval";
	
	/**
	 * These three names are registered once as long average accumulators in
	 * initializeSustainabilityRepositories, rather than being looked up on each report.
	 */
	public static final String kAverageDeepComponentPerTxnMetricName = sSustainabilityBaseMetricName + ":" + "Average Deep Component Count Per Transaction";
	public static final String kAverageComponentPerTxnMetricName = sSustainabilityBaseMetricName + ":" + "Average Component Count Per Transaction";
	public static final String kAverageComponentArraySizeMetricName = sSustainabilityBaseMetricName + ":" + "Average Component Array Size";
	
	/**
	 * One combining updater is shared by every average repository update here. Each update passes
	 * the value followed by two zeros.
	 */
	public static final IUpdater kIntAverageUpdater = UpdaterFactory.getCombiningUpdater();	
	/**
	 * These repositories stay null until the deep-trace or runtime-visibility setter creates them,
	 * and the matching report methods call update on them directly.
	 */
	public static volatile IRepository sAverageDeepComponentPerTxnRep = null;
	public static volatile IRepository sAverageComponentPerTxnRep = null;
	public static volatile IRepository sAverageComponentArraySizeRep = null;	
	/**
	 * Assigned last in initializeSustainabilityRepositories, so the deep-trace setter uses its
	 * null state to tell whether that initialisation still has to run.
	 */
	public static volatile IRepository sAveragCachePollCountRep = null;
	public static volatile IRepository sAveragRuntimeComponentsPerTx = null;
	

// Transaction Cache Metrics
	public static final String kCachedTransactions = sAutoTracingSustainabilityBaseMetricName + ":" + "Cache Size";
	/**
	 * The Auto Tracing names nest one level deeper, for example "Agent Stats|Sustainability|Deep
	 * Tracing|Auto Tracing:Clamped Traces".
	 */
	public static final String kClampedAutoTracesName = sAutoTracingSustainabilityBaseMetricName + ":" + "Clamped Traces";
	public static final String kClampedPriorityAutoTracesName = sAutoTracingSustainabilityBaseMetricName + ":" + "Clamped Priority Traces";
	
	public static final String kSentAutoTracesName = sAutoTracingSustainabilityBaseMetricName + ":" + "Sent Traces";
	public static final String kSentNumberOfTraceFromCacheName = sAutoTracingSustainabilityBaseMetricName + ":" + "Traces Sent From Cache";
	public static final String kNumberOfTraceHitsInCacheName = sAutoTracingSustainabilityBaseMetricName + ":" + "Trace Cache Hits";
	public static final String kNumberOfTraceMissedInCacheName = sAutoTracingSustainabilityBaseMetricName + ":" + "Trace Cache Misses";
	public static final String kUpstreamGuidCount = sAutoTracingSustainabilityBaseMetricName + ":" + "Upstream GUID Count Per Interval";
	public static final String kDownstreamGuidCount = sAutoTracingSustainabilityBaseMetricName + ":" + "Downstream GUID Count Per Interval";
	public static final String kCachedTransactionCount = sAutoTracingSustainabilityBaseMetricName + ":" + "Cached Transaction Count Per Interval";
	public static final String kDeepstackCheckoutCount = sAutoTracingSustainabilityBaseMetricName + ":" + "Deepstack Checkout Count Per Interval";
	public static final String kDeepstackCachePollCount = sAutoTracingSustainabilityBaseMetricName + ":" + "Average Cache Poll Count Per Transaction";
	
// Entry point discovery metrics
	public static final String kInitialCandidatesName = sEntryPointDetectionSustainabilityBaseMetricName + ":" + "Initial Candidates Current";
	/**
	 * The "Current" names are overwritten with a size or value on each report. The "Total" names
	 * are backed by monotonic counters created once in
	 * initializeEntryPointSustainabilityAccumulators.
	 */
	public static final String kInitialCandidatesTotalName = sEntryPointDetectionSustainabilityBaseMetricName + ":" + "Initial Candidates Total";
	public static final String kTrackedCandidatesName = sEntryPointDetectionSustainabilityBaseMetricName + ":" + "Tracked Candidates Current";
	public static final String kTrackedCandidatesTotalName = sEntryPointDetectionSustainabilityBaseMetricName + ":" + "Tracked Candidates Total";	
	public static final String kBlacklistedCandidatesTotalName = sEntryPointDetectionSustainabilityBaseMetricName + ":" + "Candidates Discarded";
	public static final String kEntryPointsDiscoveredTotalName = sEntryPointDetectionSustainabilityBaseMetricName + ":" + "Entry Points Discovered";	
	public static final String kBlacklistedEntryPointsTotalName = sEntryPointDetectionSustainabilityBaseMetricName + ":" + "Entry Points Discarded";	
	public static final String kEvaluatedStacksTotalName = sEntryPointDetectionSustainabilityBaseMetricName + ":" + "Total Analyzed Stack Snapshots";
	public static final String kStackSnapshotQueueLenName = sEntryPointDetectionSustainabilityBaseMetricName + ":" + "Stack Snapshot Queue Length";
	public static final String kTrackedStacksName = sEntryPointDetectionSustainabilityBaseMetricName + ":" + "Tracked Threads";
	
// Exit point discovery metrics
	public static final String kExitPointAnalyzedStacksName = sExitPointDetectionSustainabilityBaseMetricName + ":" + "Total Analyzed Stack Snapshots";
	/**
	 * These share the leaf "Total Analyzed Stack Snapshots" with kEvaluatedStacksTotalName, but
	 * the different base path keeps the two metrics distinct.
	 */
	public static final String kExitPointDetectedName = sExitPointDetectionSustainabilityBaseMetricName + ":" + "Total Backends Discovered";
	public static final String kExitPointPersistedName = sExitPointDetectionSustainabilityBaseMetricName + ":" + "Total Backends Persisted";	
	
	// Entry point discovery counters
	private static ILongMonotonicallyIncreasingCounterDataAccumulator sInitialCandidatesTotal;
	/**
	 * All six counters stay null until the entry point setter succeeds. sInitialCandidatesTotal
	 * doubles as the marker for whether that has happened.
	 */
	private static ILongMonotonicallyIncreasingCounterDataAccumulator sTrackedCandidatesTotal;
	private static ILongMonotonicallyIncreasingCounterDataAccumulator sBlacklistedCandidatesTotal;
	private static ILongMonotonicallyIncreasingCounterDataAccumulator sEntryPointsDiscoveredTotal;
	private static ILongMonotonicallyIncreasingCounterDataAccumulator sBlacklistedEntryPointsTotal;
	private static ILongMonotonicallyIncreasingCounterDataAccumulator sAnalyzedStacksTotal;

	// Exit point discovery counters
	private static ILongMonotonicallyIncreasingCounterDataAccumulator sExitPointAnalyzedStacksTotal;
	/**
	 * sExitPointExitPointsPersistedTotal is assigned last in
	 * initializeExitPointSustainabilityAccumulators and is the marker the exit point setter
	 * checks.
	 */
	private static ILongMonotonicallyIncreasingCounterDataAccumulator sExitPointExitPointsDiscoveredTotal;
	private static ILongMonotonicallyIncreasingCounterDataAccumulator sExitPointExitPointsPersistedTotal;

	// Entry point count metrics
	public static final String kEntryPointsCount = sEntryPointDetectionSustainabilityBaseMetricName + ":" + "Total Entry Points";
	/**
	 * Both counts are set from values supplied by the caller, not counted here.
	 */
	public static final String kSkippedMethodsCount = sEntryPointDetectionSustainabilityBaseMetricName + ":" + "Total Entry Points Discarded";

	// SQL Statements metrics
	public static final String kSQLStatementCount = sSqlSustainabilityBaseMetricName + ":" + "SQL Statement Count";

	/**
	 * Obtained once from AgentShim. If that throws, it stays null and the next enabling setter
	 * tries again.
	 */
	private static IAgent sAgent = null;

	// URL Group metrics
	public static final String kFrontendURLGroupsMatched = sURLGroupsSustainabilityBaseMetricName + ": Frontend URL Groups Matched";
	/**
	 * The leaf text begins with ": ", so the full name is "Agent Stats|Sustainability|URL Groups:
	 * Frontend URL Groups Matched", with a space after the colon.
	 */
	public static final String kBackendURLGroupsMatched = sURLGroupsSustainabilityBaseMetricName + ": Backend URL Groups Matched";

	// Runtime Visibility metrics
	public static final String sRuntimeVisibilityBaseMetricName = "Agent Stats|Sustainability|Runtime Visibility";
	/**
	 * These names also carry a space after the colon, for example "Agent
	 * Stats|Sustainability|Runtime Visibility: Gaps Found Per Interval".
	 */
	public static final String sRuntimeVisibilityGapsFound = sRuntimeVisibilityBaseMetricName + ": Gaps Found Per Interval";
    public static final String sRuntimeVisibilityComponentsInTrace = sRuntimeVisibilityBaseMetricName + ": Runtime Components Per Transaction";
    public static final String sRuntimeVisibilityMethodsInstrumented = sRuntimeVisibilityBaseMetricName + ": Methods Instrumented Per Interval";
	public static final String sRuntimeVisibilityMethodsUnInstrumented = sRuntimeVisibilityBaseMetricName + ": Methods UnInstrumented Per Interval";
	public static final String sRuntimeVisibilityTotalMethodsInstrumented = sRuntimeVisibilityBaseMetricName + ": Total Methods Instrumented";

	/**
	 * Precondition: sRepositoryFactory must already be set. The deep-trace setter ensures this
	 * before calling. Each call creates four long average repositories tied to the shared holder
	 * and stores them in the static fields.
	 */
	public static void initializeSustainabilityRepositories() {
		
		sAverageDeepComponentPerTxnRep = sRepositoryFactory.safeGetLongAverageDataAccumulator(kAverageDeepComponentPerTxnMetricName,kSharedMetricHolder);
		sAverageComponentPerTxnRep = sRepositoryFactory.safeGetLongAverageDataAccumulator(kAverageComponentPerTxnMetricName,kSharedMetricHolder);
		sAverageComponentArraySizeRep = sRepositoryFactory.safeGetLongAverageDataAccumulator(kAverageComponentArraySizeMetricName,kSharedMetricHolder);
		sAveragCachePollCountRep = sRepositoryFactory.safeGetLongAverageDataAccumulator(kDeepstackCachePollCount,kSharedMetricHolder);
	}
	public static void initializeRuntimeVisibilitySustainabilityRepositories() {
		// Same precondition as above. The runtime-visibility setter builds the factory first if it
		// is still null.
		sAveragRuntimeComponentsPerTx = sRepositoryFactory.safeGetLongAverageDataAccumulator(sRuntimeVisibilityComponentsInTrace,kSharedMetricHolder);
	}

	/**
	 * Needs a non-null sDaf. It replaces all six counters on each call, so the entry point setter
	 * calls it only while sInitialCandidatesTotal is still null.
	 */
	public static void initializeEntryPointSustainabilityAccumulators() {
		sInitialCandidatesTotal = sDaf.safeGetLongMonotonicallyIncreasingCounterDataAccumulator(kInitialCandidatesTotalName); 
		sTrackedCandidatesTotal = sDaf.safeGetLongMonotonicallyIncreasingCounterDataAccumulator(kTrackedCandidatesTotalName);
		sBlacklistedCandidatesTotal = sDaf.safeGetLongMonotonicallyIncreasingCounterDataAccumulator(kBlacklistedCandidatesTotalName);
		sEntryPointsDiscoveredTotal = sDaf.safeGetLongMonotonicallyIncreasingCounterDataAccumulator(kEntryPointsDiscoveredTotalName);
		sBlacklistedEntryPointsTotal = sDaf.safeGetLongMonotonicallyIncreasingCounterDataAccumulator(kBlacklistedEntryPointsTotalName);
		sAnalyzedStacksTotal = sDaf.safeGetLongMonotonicallyIncreasingCounterDataAccumulator(kEvaluatedStacksTotalName);
	}
	
	/**
	 * Called only from setExitPointSustainabilityEnabled, after sDaf has been checked for null.
	 */
	private static void initializeExitPointSustainabilityAccumulators() {
		sExitPointAnalyzedStacksTotal = sDaf.safeGetLongMonotonicallyIncreasingCounterDataAccumulator(kExitPointAnalyzedStacksName); 
		sExitPointExitPointsDiscoveredTotal = sDaf.safeGetLongMonotonicallyIncreasingCounterDataAccumulator(kExitPointDetectedName);
		sExitPointExitPointsPersistedTotal = sDaf.safeGetLongMonotonicallyIncreasingCounterDataAccumulator(kExitPointPersistedName);
	}

	/**
	 * Passing false only clears the flag, and the repositories are kept. The first call with true
	 * obtains the agent and sDaf, builds the factory if needed and creates the repositories. Later
	 * calls with true skip all of this because sAveragCachePollCountRep is already set.
	 */
	public static void setDeepTraceSustainabilityEnabled(boolean value) {
		sIsDeepTraceSustainabilityEnabled = value;
		if ( sIsDeepTraceSustainabilityEnabled && sAveragCachePollCountRep == null) {
			initializeAccumulatorFactory();

			if ( sDaf != null && sRepositoryFactory == null ) {
				// The factory is built from the agent's accumulator factory at most once, because
				// the null check here guards it. Whichever setter runs first builds it, and the
				// other reuses it for its own repositories.
				sRepositoryFactory = new RepositoryFactory(sAgent.IAgent_getDataAccumulatorFactory(), true);
				initializeSustainabilityRepositories();
			} else if ( sRepositoryFactory != null ) {
				initializeSustainabilityRepositories();
			}
			// The factory is still null only when the agent could not be obtained. Clearing the
			// flag keeps the report methods away from the null repositories, and the marker stays
			// null so a later call retries.
			if ( sRepositoryFactory == null ) {
				sIsDeepTraceSustainabilityEnabled = false;
			}
		}
	}
	
	/**
	 * Example: the first call with true and an available agent creates the six counters. A later
	 * false followed by true skips initialisation and reuses them, because sInitialCandidatesTotal
	 * is no longer null.
	 */
	public static void setEntryPointSustainabilityEnabled(boolean value) {
		sIsEntryPointSustainabilityEnabled = value;
		if ( sIsEntryPointSustainabilityEnabled && sInitialCandidatesTotal == null) {
			initializeAccumulatorFactory();

			if ( sDaf == null) {
				// Without an accumulator factory the counters stay null, so the flag is dropped
				// and every entry point report becomes a no-op.
				sIsEntryPointSustainabilityEnabled = false;
			} else {
				initializeEntryPointSustainabilityAccumulators();
			}
		}
	}

	/**
	 * Follows the same pattern as the entry point setter, using sExitPointExitPointsPersistedTotal
	 * as the marker for whether the three exit point counters exist.
	 */
	public static void setExitPointSustainabilityEnabled(boolean value) {
		sIsExitPointSustainabilityEnabled = value;
		if ( sIsExitPointSustainabilityEnabled && sExitPointExitPointsPersistedTotal == null) {
			initializeAccumulatorFactory();

			if ( sDaf == null) {
				sIsExitPointSustainabilityEnabled = false;
			} else {
				initializeExitPointSustainabilityAccumulators();
			}
		}
	}
	public static void setRuntimeVisibilitySustainabilityEnabled(boolean value) {
		sIsRuntimeVisibilitySustainabilityEnabled = value;
		// Initialisation runs only while sAveragRuntimeComponentsPerTx is still null, reusing
		// sDaf and the factory if another setter has already obtained them.
		if ( sIsRuntimeVisibilitySustainabilityEnabled && sAveragRuntimeComponentsPerTx == null) {
			initializeAccumulatorFactory();
			if ( sDaf == null) {
				// Turning the flag off here keeps reportVisibilityGapSustainability from reaching
				// a null sDaf.
				sIsRuntimeVisibilitySustainabilityEnabled = false;
			} else {
				// The factory is shared with the deep-trace setter and is built here only if that
				// setter has not built it first.
				if ( sRepositoryFactory == null ) {
					sRepositoryFactory = new RepositoryFactory(sAgent.IAgent_getDataAccumulatorFactory(), true);
				}
				initializeRuntimeVisibilitySustainabilityRepositories();
			}
		}
	}

	/**
	 * Works in two steps. It fetches the agent, registering the global enable/disable callback
	 * right after a successful fetch. It then takes the accumulator factory from the agent if sDaf
	 * is still unset. If the agent lookup throws, the exception is logged, both fields stay null,
	 * and the calling setter turns its own flag off.
	 */
	private static void initializeAccumulatorFactory() {
		if ( sAgent == null ) {
			try {
				sAgent = AgentShim.getAgent();

				// The callback switches only sIsSustainabilityEnabled. The interval notification
				// is received and ignored.
				SustainabilityService.addSustainabilityMetricCallback(new ISustainabilityMetricsCallback() {

					@Override
					public void sustainabilityMetricsEnabled() {
						sIsSustainabilityEnabled = true;					
					}

					@Override
					public void sustainabilityMetricsDisabled() {
						sIsSustainabilityEnabled = false;					
					}

					@Override
					public void sustainabilityMetricInterval(long timeInMills) {
					}
				});
			} catch (AgentNotAvailableException e) {
				Logger.logException(e);
			}
		}
		// Runs on every call, so sDaf is filled once the agent becomes available, even if an
		// earlier attempt failed.
		if ( sAgent != null && sDaf == null) {
			sDaf = sAgent.IAgent_getDataAccumulatorFactory();
		}
	}
	
	/**
	 * Feeds each count into its own running average repository. For example, transactions with
	 * deepCount 4 and then 6 contribute 4 and 6 to the mean that the average accumulator reports.
	 */
	public static void reportDeepTraceSustainabilityMetrics(int deepCount, int elementCount, int stackLen) {
		if ( sIsDeepTraceSustainabilityEnabled ) {
			sAverageDeepComponentPerTxnRep.update(SustainabilityMetricsHelper.kIntAverageUpdater, deepCount,0,0);
			sAverageComponentPerTxnRep.update(SustainabilityMetricsHelper.kIntAverageUpdater, elementCount,0,0);
			sAverageComponentArraySizeRep.update(SustainabilityMetricsHelper.kIntAverageUpdater,stackLen,0,0);
		}
	}
	public static void reportAutoTracingSustainibilityMetricsSent(int tracesMatched) {
		// Interval counters are fetched from sDaf by name on every call and given one data point
		// per call, which the accumulator aggregates over the interval.
		if ( sIsDeepTraceSustainabilityEnabled ) 
			sDaf.safeGetLongIntervalCounterDataAccumulator(kSentAutoTracesName).ILongAggregatingDataAccumulator_recordDataPoint(tracesMatched);			
	}
	public static void reportAutoTracingSustainabilityMetricsClamped(int tracesClamped) {
		if ( sIsDeepTraceSustainabilityEnabled ) 
			sDaf.safeGetLongIntervalCounterDataAccumulator(kClampedAutoTracesName).ILongAggregatingDataAccumulator_recordDataPoint(tracesClamped);			
	}
	public static void reportAutoTracingSustainabilityMetricsPriorityClamped(int tracesClamped) {
		if ( sIsDeepTraceSustainabilityEnabled ) 
			sDaf.safeGetLongIntervalCounterDataAccumulator(kClampedPriorityAutoTracesName).ILongAggregatingDataAccumulator_recordDataPoint(tracesClamped);			
	}

	public static void reportNumberOfTracesFromCacheMetric(int sentNumberDownStreamTraces) {
		// Follows the same pattern as the auto tracing counters: one data point per call, on an
		// interval counter looked up by name.
		if ( sIsDeepTraceSustainabilityEnabled )
			sDaf.safeGetLongIntervalCounterDataAccumulator(kSentNumberOfTraceFromCacheName).ILongAggregatingDataAccumulator_recordDataPoint(sentNumberDownStreamTraces);
	}

	public static void reportNumberOfTraceHitsInCacheMetric(int number) {
		if ( sIsDeepTraceSustainabilityEnabled )
			sDaf.safeGetLongIntervalCounterDataAccumulator(kNumberOfTraceHitsInCacheName).ILongAggregatingDataAccumulator_recordDataPoint(number);
	}

	public static void reportNumberOfTracesMissedInCacheMetric(int numberOfMissedDownStreamTraces) {
		if ( sIsDeepTraceSustainabilityEnabled ) 
			sDaf.safeGetLongIntervalCounterDataAccumulator(kNumberOfTraceMissedInCacheName).ILongAggregatingDataAccumulator_recordDataPoint(numberOfMissedDownStreamTraces);			
	}
	
	public static void reportUpstreamGuidCountSustainabilityMetrics(int upstreamGuidCount) {
		// The upstream and downstream GUID counts go to separate interval counters, so each one is
		// aggregated independently.
		if (sIsDeepTraceSustainabilityEnabled) {
			sDaf.safeGetLongIntervalCounterDataAccumulator(kUpstreamGuidCount).ILongAggregatingDataAccumulator_recordDataPoint(upstreamGuidCount);
		}
	}
	
	public static void reportDownstreamGuidCountSustainabilityMetrics(int downstreamGuidCount) {
		if (sIsDeepTraceSustainabilityEnabled) {
			sDaf.safeGetLongIntervalCounterDataAccumulator(kDownstreamGuidCount).ILongAggregatingDataAccumulator_recordDataPoint(downstreamGuidCount);
		}
	}
	
	public static void reportCachedTransactionCountSustainabilityMetrics(int cachedTransactionCount) {
		// Records this call's count as a data point on the per-interval cached transaction metric.
		if (sIsDeepTraceSustainabilityEnabled) {
			sDaf.safeGetLongIntervalCounterDataAccumulator(kCachedTransactionCount).ILongAggregatingDataAccumulator_recordDataPoint(cachedTransactionCount);
		}
	}
	
	public static void reportInitialCandidateSustainabilityMetrics() {
		// Reads the current size of the analyzer's initial map and overwrites the gauge with it.
		// Repeated calls replace the value and do not add to it.
		if (sIsEntryPointSustainabilityEnabled) {
			sDaf.safeGetLongFluctuatingCounterDataAccumulator(kInitialCandidatesName).ILongCounterDataAccumulator_setValue(FrontEndCandidateAnalyzer.fInitalFrontendMap.size());
		}
	}
	public static void reportTrackedCandidateSustainabilityMetrics() {
		if (sIsEntryPointSustainabilityEnabled) {
			sDaf.safeGetLongFluctuatingCounterDataAccumulator(kTrackedCandidatesName).ILongCounterDataAccumulator_setValue(FrontEndCandidateAnalyzer.fCandidatePerformanceMap.size());						
			// The tracked threads gauge is written only when the analyzer has a deep stack
			// collection. Otherwise it keeps its previous value.
			if ( FrontEndCandidateAnalyzer.fDeepStacks != null )
				sDaf.safeGetLongFluctuatingCounterDataAccumulator(kTrackedStacksName).ILongCounterDataAccumulator_setValue(FrontEndCandidateAnalyzer.fDeepStacks.getSize());
		}
	}
	
	public static void reportInitialCandidate() {
		if ( sIsEntryPointSustainabilityEnabled ) {
			// Adds exactly one per call, whereas reportAnalyzedStacks adds an arbitrary amount.
			sInitialCandidatesTotal.ILongMonotonicallyIncreasingCounterDataAccumulator_increment();
		}
	}
	
	public static void reportEntryPointsPersisted(int val) {
		// The last reported value wins. Reporting 12 and then 10 leaves the metric at 10.
		if ( sIsEntryPointSustainabilityEnabled ) {
			sDaf.safeGetLongFluctuatingCounterDataAccumulator(kEntryPointsCount).ILongCounterDataAccumulator_setValue(val);
		}		
	}
	
	public static void reportSkippedMethodsPersisted(int val) {
		// Also a gauge, so the caller passes the current total and not a delta.
		if ( sIsEntryPointSustainabilityEnabled ) {
			sDaf.safeGetLongFluctuatingCounterDataAccumulator(kSkippedMethodsCount).ILongCounterDataAccumulator_setValue(val);
		}		
	}

	public static void reportTrackedCandidate() {
		if ( sIsEntryPointSustainabilityEnabled ) {
			// Fires once per candidate that becomes tracked, adding one to the monotonic total.
			sTrackedCandidatesTotal.ILongMonotonicallyIncreasingCounterDataAccumulator_increment();
		}
	}

	public static void reportBlacklistedCandidate() {
		if ( sIsEntryPointSustainabilityEnabled ) {
			// Each call adds one to the count of discarded candidates.
			sBlacklistedCandidatesTotal.ILongMonotonicallyIncreasingCounterDataAccumulator_increment();
		}
	}
	
	public static void reportIdentifiedEntryPoint() {
		if ( sIsEntryPointSustainabilityEnabled ) {
			// Each call adds one to the total of discovered entry points.
			sEntryPointsDiscoveredTotal.ILongMonotonicallyIncreasingCounterDataAccumulator_increment();
		}
	}
	
	public static void reportBlacklistedEntryPoint() {
		if ( sIsEntryPointSustainabilityEnabled ) {
			// Each call adds one to the total of discarded entry points.
			sBlacklistedEntryPointsTotal.ILongMonotonicallyIncreasingCounterDataAccumulator_increment();
		}
	}

	/**
	 * Adds num to a cumulative total. Calls with 3 and then 5 leave the total at 8.
	 */
	public static void reportAnalyzedStacks(int num) {
		if ( sIsEntryPointSustainabilityEnabled ) {
			sAnalyzedStacksTotal.ILongMonotonicallyIncreasingCounterDataAccumulator_add(num);
		}
	}

	public static void reportStackQueueLength(int len) {
		// A snapshot of the queue length, overwritten on each call.
		if ( sIsEntryPointSustainabilityEnabled ) {
			sDaf.safeGetLongFluctuatingCounterDataAccumulator(kStackSnapshotQueueLenName).ILongCounterDataAccumulator_setValue(len);
		}
	}
	
	public static void reportDeepInstrumentationMetrics(int instrumentedMethods, int analyzedMethods, 
										int probeInfoSize, int maxIntrumentableMethods, int instrumentationLevel, 
										long classesProcessed) {
		// Writes five integer gauges, which are overwritten each time. Classes processed is
		// instead recorded as a long data point on an interval counter, so it is aggregated over
		// each interval.
		if ( sIsDeepTraceSustainabilityEnabled ) {
			sDaf.safeGetIntegerFluctuatingCounterDataAccumulator(kInstrumentedMethodsMetricName).IIntegerCounterDataAccumulator_setValue(instrumentedMethods);
			sDaf.safeGetIntegerFluctuatingCounterDataAccumulator(kAnalyzedMethodsMetricName).IIntegerCounterDataAccumulator_setValue(analyzedMethods);
			sDaf.safeGetIntegerFluctuatingCounterDataAccumulator(kProbeInfoMapSizeMetricName).IIntegerCounterDataAccumulator_setValue(probeInfoSize);
			sDaf.safeGetIntegerFluctuatingCounterDataAccumulator(kMaxInstrumentableMethodsMetricName).IIntegerCounterDataAccumulator_setValue(maxIntrumentableMethods);
			sDaf.safeGetIntegerFluctuatingCounterDataAccumulator(kInstrumentationLevelMetricName).IIntegerCounterDataAccumulator_setValue(instrumentationLevel);
			sDaf.safeGetLongIntervalCounterDataAccumulator(kProcessedClassesMetricName).ILongAggregatingDataAccumulator_recordDataPoint(classesProcessed);
		}
	}

	public static void reportExitPointAnalyzedStacks(int num) {
		// Adds num to the running total of stacks analysed for backend detection.
		if ( sIsExitPointSustainabilityEnabled ) {
			sExitPointAnalyzedStacksTotal.ILongMonotonicallyIncreasingCounterDataAccumulator_add(num);
		}
	}

	public static void reportExitPointDiscovered(int num) {
		// Cumulative, like the analysed stacks above: calls with 2 and then 1 give a total of 3.
		if (sIsExitPointSustainabilityEnabled) {
			sExitPointExitPointsDiscoveredTotal.ILongMonotonicallyIncreasingCounterDataAccumulator_add(num);
		}
	}
	
	public static void reportExitPointPersisted(int num) {
		if (sIsExitPointSustainabilityEnabled) {
			// Sets the value to num instead of adding, so the metric shows the most recently
			// reported figure.
			sExitPointExitPointsPersistedTotal.ILongCounterDataAccumulator_setValue(num);
		}
	}

	public static void reportSQLStatementNodesCreated(int val) {
		// Gated by the global flag that the registered callback sets, not by any per-group setter.
		if ( sIsSustainabilityEnabled ) {
			sDaf.safeGetLongFluctuatingCounterDataAccumulator(kSQLStatementCount).ILongCounterDataAccumulator_setValue(val);
		}
	}

	public static void reportFrontendURLGroupsMatched(int val) {
		// Overwrites the gauge with the caller's current count of matched frontend URL groups.
		if ( sIsSustainabilityEnabled ) {
			sDaf.safeGetLongFluctuatingCounterDataAccumulator(kFrontendURLGroupsMatched).ILongCounterDataAccumulator_setValue(val);
		}
	}

	public static void reportBackendURLGroupsMatched(int val) {
		// Overwrites the gauge with the caller's current count of matched backend URL groups.
		if ( sIsSustainabilityEnabled ) {
			sDaf.safeGetLongFluctuatingCounterDataAccumulator(kBackendURLGroupsMatched).ILongCounterDataAccumulator_setValue(val);
		}
	}

	/**
	 * Both addMetric overloads store the repository and wrap the given metric or metrics with
	 * AAgentMetricArray.getInstance. Each call replaces what was stored before.
	 */
	private static class ASharedMetricsHolder implements ISharedMetricHolder {
		AAgentMetricArray metric;
		IRepository rep;
		/* (non-Javadoc)
		 * @see com.dorratra.introscope.agent.trace.cas.ISharedMetricHolder#addMetric(com.dorratra.introscope.spec.metric.AgentMetric, com.dorratra.introscope.agent.trace.cas.IRepository)
		 */
		@Override
		public void addMetric( AgentMetric addedMetric, IRepository structure) {
			rep = structure;
			metric = AAgentMetricArray.getInstance(addedMetric);
		}
		/* (non-Javadoc)
		 * @see com.dorratra.introscope.agent.trace.cas.ISharedMetricHolder#addMetric(com.dorratra.introscope.spec.metric.AgentMetric[], com.dorratra.introscope.agent.trace.cas.IRepository)
		 */
		@Override
		public void addMetric( AgentMetric[] addedMetric, IRepository structure) {
			rep = structure;
			metric = AAgentMetricArray.getInstance(addedMetric);
		}

	}

	public static void reportCheckoutSustainabilityMetrics(int checkoutCount) {
		// Records one data point per call on the per-interval deepstack checkout counter.
		if (sIsDeepTraceSustainabilityEnabled) {
			sDaf.safeGetLongIntervalCounterDataAccumulator(kDeepstackCheckoutCount).ILongAggregatingDataAccumulator_recordDataPoint(checkoutCount);
		}
	}

	public static void reportCacheQueuePolls(int count) {
		// Goes to an average repository, so the metric is the mean poll count across reports, not
		// a sum.
		if (sIsDeepTraceSustainabilityEnabled) {
			sAveragCachePollCountRep.update(SustainabilityMetricsHelper.kIntAverageUpdater, count,0,0);		
		}
	}
	
	/**
	 * Pulls the current size from the transaction cache singleton. A null cache leaves the metric
	 * untouched, and any exception is swallowed so this interval simply has no update.
	 */
	public static void reportCacheQueueSize() {
		if (sIsDeepTraceSustainabilityEnabled) {
			try { 
				HighPerformanceTransactionCache cache = HighPerformanceTransactionCache.getInstance();
				if ( cache != null ) {
					int count = cache.getCurrentCacheSize();
					sDaf.safeGetIntegerFluctuatingCounterDataAccumulator(kCachedTransactions).IIntegerCounterDataAccumulator_setValue(count);	
				}
			}
			catch (Exception e) { // Handle possible NPEs
			}
		}		
	}

	
    public static void reportRuntimeComponentsInTransaction(int count ) {
		// The setter sets the flag before it creates this repository, so a report arriving in
		// between can see the flag true while the repository is still null. The extra null check
		// covers that window.
		if(sIsRuntimeVisibilitySustainabilityEnabled && sAveragRuntimeComponentsPerTx != null) {
		    sAveragRuntimeComponentsPerTx.update(SustainabilityMetricsHelper.kIntAverageUpdater, count, 0, 0);
		}
    }

	/**
	 * Sets the total instrumented count as a gauge and records the other three values as
	 * per-interval data points. An exception from any step skips the remaining steps for that
	 * call.
	 */
	public static void reportVisibilityGapSustainability (long instrumentationCount, long instrumentedMethods, long uninstrumentedMethods, long gapsFoundPerInt) {
		if ( sIsRuntimeVisibilitySustainabilityEnabled) {
			try {
				sDaf.safeGetLongFluctuatingCounterDataAccumulator((sRuntimeVisibilityTotalMethodsInstrumented)).ILongCounterDataAccumulator_setValue(instrumentationCount);
				// Per Interval
				sDaf.safeGetLongIntervalCounterDataAccumulator(sRuntimeVisibilityMethodsInstrumented).ILongAggregatingDataAccumulator_recordDataPoint(instrumentedMethods);
				sDaf.safeGetLongIntervalCounterDataAccumulator(sRuntimeVisibilityMethodsUnInstrumented).ILongAggregatingDataAccumulator_recordDataPoint(uninstrumentedMethods);
				sDaf.safeGetLongIntervalCounterDataAccumulator(sRuntimeVisibilityGapsFound).ILongAggregatingDataAccumulator_recordDataPoint(gapsFoundPerInt);
			}
			catch (Exception e) { // Handle possible NPEs
			}
		}
	}	
}
