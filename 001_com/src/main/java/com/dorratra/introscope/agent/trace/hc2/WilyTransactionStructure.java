/*
 * Keeps the agent-wide transaction tree inherited from TransactionStructure, and all the upkeep it
 * needs: setAgent wires hot configuration properties into static and instance fields, then
 * schedules heartbeat behaviors that age the tree, count its nodes, clean harvest structures and
 * fetch the map aging period from the server. While tracing,
 * conditionalStartTransactionInstanceCreate and postHeadFilterEvaluate use a per-stack
 * TransactionCollectStatus and FilterController to decide whether each component joins a
 * transaction trace, and component clamps cut long traces short. Shared repositories are
 * deduplicated in globalGatherers by metric array, and globalGatherersElements holds weak
 * references to the elements using each repository, so aging can drop repositories no live element
 * refers to. setAgent must run before aging, harvesting or abort logging, because those paths
 * dereference fAgent, fAgeAllQueue and fHarvesterMetricProperty, which stay null until then.
 */
package com.dorratra.introscope.agent.trace.hc2;

import com.dorratra.introscope.agent.BlameStackAnnotationHelper;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.IBlameStackAnnotator;
import com.dorratra.introscope.agent.IHarvester;
import com.dorratra.introscope.agent.LazyMetricNameProvider;
import com.dorratra.introscope.agent.async.AsyncVirtualStack;
import com.dorratra.introscope.agent.blame.ComponentTracer;
import com.dorratra.introscope.agent.blame.VirtualElement;
import com.dorratra.introscope.agent.blame.VirtualStack;
import com.dorratra.introscope.agent.connection.IAppMapAgentServiceCommand;
import com.dorratra.introscope.agent.connection.IsengardServerConnectionManager;
import com.dorratra.introscope.agent.enterprise.EnterpriseAgent;
import com.dorratra.introscope.agent.enterprise.IServerConnectionObserver;
import com.dorratra.introscope.agent.feature.ErrorFeature;
import com.dorratra.introscope.agent.feature.StallFeatureBase;
import com.dorratra.introscope.agent.filter.FilterController;
import com.dorratra.introscope.agent.probe.net.DefaultBackendHelper;
import com.dorratra.introscope.agent.stat.DataAccumulatorFactory;
import com.dorratra.introscope.agent.stat.IDataAccumulator;
import com.dorratra.introscope.agent.stat.IDataAccumulatorTracker;
import com.dorratra.introscope.agent.stat.IIntegerAggregatingDataAccumulator;
import com.dorratra.introscope.agent.stat.IIntegerFluctuatingCounterDataAccumulator;
import com.dorratra.introscope.agent.stat.ILongIntervalCounterDataAccumulator;
import com.dorratra.introscope.agent.sustainability.ISustainabilityMetricsCallback;
import com.dorratra.introscope.agent.sustainability.SustainabilityService;
import com.dorratra.introscope.agent.trace.IStackElement;
import com.dorratra.introscope.agent.trace.ITracer;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.WrappedInvocationData;
import com.dorratra.introscope.agent.trace.cas.AAgentMetricArray;
import com.dorratra.introscope.agent.trace.cas.ACrossCorrelationElement;
import com.dorratra.introscope.agent.trace.cas.APureMapTransactionElement;
import com.dorratra.introscope.agent.trace.cas.BlameTransactionElement;
import com.dorratra.introscope.agent.trace.cas.IBlameTransactionElement;
import com.dorratra.introscope.agent.trace.cas.IChildEditor;
import com.dorratra.introscope.agent.trace.cas.IChildRead;
import com.dorratra.introscope.agent.trace.cas.IEditableTransactionElement;
import com.dorratra.introscope.agent.trace.cas.IRepository;
import com.dorratra.introscope.agent.trace.cas.IStackElementCallbackOnRecursion;
import com.dorratra.introscope.agent.trace.cas.IStringRepresentable;
import com.dorratra.introscope.agent.trace.cas.ITransactionCacheProviderFactory;
import com.dorratra.introscope.agent.trace.cas.ITransactionElement;
import com.dorratra.introscope.agent.trace.cas.ITransactionElementProvider;
import com.dorratra.introscope.agent.trace.cas.ITransactionInstance;
import com.dorratra.introscope.agent.trace.cas.ITransactionInstanceListProvider;
import com.dorratra.introscope.agent.trace.cas.ITransactionInstanceProvider;
import com.dorratra.introscope.agent.trace.cas.SetElement;
import com.dorratra.introscope.agent.trace.cas.StackRecursionHelper;
import com.dorratra.introscope.agent.trace.cas.TransactionStructure;
import com.dorratra.introscope.agent.trace.cas.TransactionTransitionException;
import com.dorratra.introscope.agent.trace.cas.impl.AChildReadEditorStack;
import com.dorratra.introscope.agent.trace.intelligent.AutoTracingHelper;
import com.dorratra.introscope.agent.transactiontrace.ISamplingResult;
import com.dorratra.introscope.agent.transactiontrace.SharedCrossProcessData;
import com.dorratra.introscope.agent.transactiontrace.TransactionCollectStatus;
import com.dorratra.introscope.agent.transformer.dynamic.OverheadAdministrator;
import com.dorratra.introscope.agent.transformer.dynamic.OverheadMode;
import com.dorratra.introscope.spec.agent.beans.autotracing.AgentMetricThresholdTrigger;
import com.dorratra.introscope.spec.metric.AgentMetric;
import com.dorratra.introscope.spec.metric.AgentMetricData;
import com.dorratra.introscope.spec.server.beans.agent.IAppMapAgentService;
import com.dorratra.introscope.spec.server.transactiontrace.ITransactionTraceFilter;
import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.util.IConfigurationListener;
import com.dorratra.util.WilyStringBuilder;
import com.dorratra.util.adt.IConcurrentMapFactory;
import com.dorratra.util.adt.IConcurrentMapHealthStatus;
import com.dorratra.util.adt.IConcurrentMapHealthStatusProvider;
import com.dorratra.util.adt.IGuaranteedCounter;
import com.dorratra.util.adt.IWeakIdentityMap;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.heartbeat.IRegisteredBehavior;
import com.dorratra.util.heartbeat.ITimestampedRunnable;
import com.dorratra.util.heartbeat.IntervalHeartbeat;
import com.dorratra.util.heartbeat.WaitAndExecuteBehavior;
import com.dorratra.util.properties.IndexedProperties;
import com.dorratra.util.properties.hot.BooleanConfigurationProperty;
import com.dorratra.util.properties.hot.PositiveIntegerConfigurationProperty;
import com.dorratra.util.resource.IResource;
import com.dorratra.util.task.AsynchExecutionQueue;
import com.dorratra.util.task.IExecutableItem;
import com.dorratra.util.task.IExecutionQueue;
import com.dorratra.util.task.TaskAlreadyStartedException;
import com.dorratra.util.text.IStringLocalizer;
import com.dorratra.wilyassert.AssertionFailureException;

import java.io.PrintStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

public class WilyTransactionStructure extends TransactionStructure implements IServerConnectionObserver, IHarvester,
																			  ITransactionInstanceListProvider {

	/**
	 * Static flag written by every instance: the constructor, setAgent and each memory-model tick
	 * refresh it from whether trace output is enabled for kStackModule.
	 */
	public static boolean developmentDebug = false;

	public final static com.dorratra.util.feedback.Module kStackModule = new com.dorratra.util.feedback.Module(
			"VirtualStack");

	final static Module kWilyHarvestingModule = new Module("WilyTransactionStructure");

	private static final String kHarvesterSustainabilityMetricsEnablingProperty = "com.dorratra.introscope.agent.sustainabilitymetrics.harvesting.enabled";

	private static final String kOptimizeHarvestingEnablingProperty = "com.dorratra.introscope.agent.harvesting.optimize.enabled";

	private static final String kCEMForceTraceEnablingProperty = "com.dorratra.introscope.agent.cem.force.trace.enabled";

	private static final String kTransactionTraceEnablingProperty = "com.dorratra.introscope.agent.blame.transaction.doTransactionTrace";

	private static final String kHighConcurrencyEnablingProperty = "com.dorratra.introscope.agent.blame.highconcurrency.enabled";

	private static final String kShouldUseSharedAccumulatorsForSameMetricProperty = "com.dorratra.introscope.agent.blame.usesharedaccumulators.enabled";

	private static final String kHighConcurrencyStripesDefaultProperty = "com.dorratra.introscope.agent.blame.highconcurrency.stripes";

	private static final String kStallTraceEnablingProperty = "com.dorratra.introscope.agent.blame.stall.trace.enabled";

	private static final String kErrorEnablingProperty = "com.dorratra.introscope.agent.blame.error.enabled";

	private static final String kConcurrentEnablingProperty = "com.dorratra.introscope.agent.blame.concurrent.enabled";

	private static final String kPerIntervalEnablingProperty = "com.dorratra.introscope.agent.blame.perinterval.enabled";

	private static final String kTimerEnablingProperty = "com.dorratra.introscope.agent.blame.timer.enabled";

	private static final String kSynchronizedEnablingProperty = "com.dorratra.introscope.agent.blame.synchronized.enabled";

	private static final String kGenerateMetricsLengthProperty = "com.dorratra.introscope.agent.blame.transactions.metrics.maxlength";

	private static final String kGenerateSustainabilityMetricsEnablingProperty = "com.dorratra.introscope.agent.sustainabilitymetrics.blame.transactions.enabled";

	private static final String kGenerateContextualMetricsEnablingProperty = "com.dorratra.introscope.agent.blame.transactions.contextualmetrics.enabled";

	private static final String kTransactionStructureAgingProperty = "com.dorratra.introscope.agent.harvesting.transaction.aging.period";

	private static final String kTransactionStructureAgingDurationMaxProperty = "com.dorratra.introscope.agent.harvesting.transaction.aging.duration.max";

	private static final String kTransactionStructureAgingCheckProperty = "com.dorratra.introscope.agent.harvesting.transaction.aging.checkperiod";

	private static final String kTransactionStructureAgingPercentageAttentionLevelProperty = "com.dorratra.introscope.agent.harvesting.transaction.aging.attentionlevel.percentage";

	private static final String kTransactionStructureAgingAbsoluteAttentionLevelProperty = "com.dorratra.introscope.agent.harvesting.transaction.attentionlevel.absolute";

	private static final String kTransactionStructureCreationAbsoluteAttentionLevelProperty = "com.dorratra.introscope.agent.harvesting.transaction.creation.attentionlevel.absolute";

	private static final String kTransactionStructureCreationCheckProperty = "com.dorratra.introscope.agent.harvesting.transaction.creation.checkperiod";

	private static final String fConcurrentMapSustainabilityMetricProperty = "com.dorratra.introscope.agent.sustainabilitymetrics.concurrent.map.enabled";

	private static final String kBusinessComponentBackendsEnablingProperty = "com.dorratra.introscope.agent.blame.backend.BTC.enable";

	private static final String kBackendSocketAnnotationEnablingProperty = "com.dorratra.introscope.agent.blame.socket.annotation.enabled";

	private static final String kMaxTraceableStackDepthProperty = "com.dorratra.introscope.agent.blame.transactions.depth.max";

	public final static String kMaxStackElementsCallerHasSeenProperty = "wily.TransactionCache.maxCallerHasSeenStackElements";

	public final static String kStalledInvocationDataThreshold = "com.dorratra.introscope.agent.blame.stall.invocationData.max";

	public final static String kMaxInvocationDatasFromWebServicesProperty = "wily.TransactionCache.maxInvocationDatasFromWebServices";

	public final static String kMaxDBConnectionsProperty = "wily.TransactionCache.maxDBConnections";

	public final static String kMaxDecorationsProperty = "wily.VirtualStackCursor.maxDecorations";

	final public static int kDefaultMaxStackElementsCallerHasSeen = 20;

	final public static int kDefaultMaxInvocationDatasFromWebServices = 20;

	final public static int kDefaultMaxDBConnections = 100;

	final public static int kDefaultMaxDecorations = 5000;

	private final static int kDefaultClenerInterval = 1000 * 30;

	private final static int kDefaultMemoryModelInterval = 30000;

	private final static int kConcurrentMapHeathStatusInterval = 7000;

	private final static int kDefaultAgingTime = 1000 * 60;

	private final static int kDefaultAgingDurationMax = 30 * 1000;

	private final static int kDoubleBufferConstant = 2;

	private final static int kDefaultAttentionLevel = 5;

	private final static int kDefaultAbsoluteAttentionLevel = 100000;

	private final static long kMinimumAppMapAgingValue = 15000;

	private final static int kDefaultTransactionStructureMetricsMaxLength = 1000;

	private final static int kCleanupInterval = 120000;

	private final static short kDefaultMaxTraceableStackDepth = 4096;

	private final static int kDefaultStalledInvocationDataThreshold = 1000;

	// Number of times component clamp reached warning messages in one session before giving up on more
	private final static int	kMaxWarnMsgsForTransactionTraceComponentLimitReached = 50;
	/**
	 * Counts clamp warnings for the whole process. It is incremented each time any transaction
	 * crosses fComponentCountClamp, and once it reaches
	 * kMaxWarnMsgsForTransactionTraceComponentLimitReached no further warnings are logged. Nothing
	 * in this class ever resets it.
	 */
	private static int	fCountWarnMsgsForTransactionTraceComponentLimitReached = 0;

	static final int kDefaultCreationAttentionLevel = 100000;

	/**
	 * Master switch for transaction traces, written only by TransactionEnablingProperty. When
	 * false, shouldTraceTransactionInstances and both conditional instance-create methods return
	 * at once.
	 */
	private volatile static boolean fTransactionTraceEnablingProperty = true;

	public volatile static boolean fSuggestHighConcurrency = false;

	public volatile static boolean fShouldUseSharedAccumulatorsForSameMetric = true;

	public volatile static boolean fSuggestStallTraceProperty = true;

	public volatile static boolean fSuggestConcurrentProperty = true;

	public volatile static boolean fSuggestErrorProperty = true;

	public volatile static boolean fSuggestPerIntervalProperty = true;

	public volatile static boolean fSuggestTimerProperty = true;

	public volatile static boolean fDoBackendForTransactionComponents = false;

	public volatile static boolean fGenerateSustainabilityMetrics = false;

	public volatile static boolean fGenerateContextualMetrics = false;

	public volatile static int fTransactionStructureMetricsMaxLength = kDefaultTransactionStructureMetricsMaxLength;

	public volatile static int fDefaultNumberOfStripes = 16;

	/**
	 * Holds 0 until TTComponentClampConfigurationProperty sets it (its default is 5000).
	 * conditionalStartTransactionInstanceCreate compares it against the count after incrementing,
	 * so with 5000 the 5001st component of one transaction trips the clamp.
	 */
	public volatile static int fComponentCountClamp;

	/**
	 * Evaluated once at class initialization from the running Java specification version.
	 * SynchronizedConfigurationProperty later overwrites it with the configured value.
	 */
	public volatile static boolean fSuggestSynchronizedProperty = computeSynchronized();

	public volatile static boolean fConcurrentMapSustainabilityMetrics = false;

	public volatile static boolean fHeadFilterClampEventLogged = false;

	/**
	 * Upper bound on tree depth enforced by getDepth, and the recursion bound passed to
	 * StackRecursionHelper when aborting. Being a short, it cannot exceed 32767.
	 */
	public volatile static short sMaxTraceableStackDepth = kDefaultMaxTraceableStackDepth;

	/**
	 * Holds a one-element list whose only entry is a TransitiveWeakReference to null, installed
	 * once by setAgent. Two cleared TransitiveWeakReferences compare equal, so
	 * collection.removeAll with this list strips every cleared reference from a referrer set.
	 * Until setAgent runs the reference is null, and isCleanOrNullWeakReferenceCollection then
	 * counts cleared entries without removing them.
	 */
	private final static AtomicReference kListUsedToRemoveNullWeakReferences = new AtomicReference();

	/**
	 * Entries map AAgentMetricArray keys to shared IRepository values. ConcurrentHashMap iterators
	 * are weakly consistent, so the threshold walks below can run while other threads add or
	 * remove gatherers, without a ConcurrentModificationException.
	 */
	public Iterator iterateOverGlobalGatherer() {
		return globalGatherers.entrySet().iterator();
	}

	/**
	 * Static helpers always go through the singleton returned by getInstance, never through
	 * whichever instance happens to be in scope.
	 */
	public static IRepository getGlobalGatherer(AAgentMetricArray metricArray) {
		return (IRepository) getInstance().globalGatherers.get(metricArray);
	}

	public static IRepository removeGlobalGatherer(AAgentMetricArray metricArray) {
		return (IRepository) getInstance().globalGatherers.remove(metricArray);
	}

	/**
	 * The sentinel kNullAgentMetric is rejected with an assertion failure. Every other metric is
	 * wrapped in its AAgentMetricArray so single metrics and metric arrays share one keyspace.
	 */
	public static IRepository putIntoGlobalGathererIfAbsent(AgentMetric metric, IRepository sds) {
		if (metric == AgentMetric.kNullAgentMetric) {
			throw new AssertionFailureException("The input metric is null and cannot be put into global gatherer.");
		}
		else {
			return putIntoGlobalGathererIfAbsent(AAgentMetricArray.getInstance(metric), sds);
		}
	}

	public static IRepository putIntoGlobalGathererIfAbsent(AgentMetric metric, IRepository sds,
			ITransactionElement referrer) {
		// The referrer argument is ignored here. Referrers are recorded separately through
		// addTransactionElementReferrer.
		return putIntoGlobalGathererIfAbsent(metric, sds);
	}

	public static IRepository putIntoGlobalGathererIfAbsent(AAgentMetricArray metric, IRepository sds,
			ITransactionElement referrer) {
		return putIntoGlobalGathererIfAbsent(metric, sds);
	}

	public static IRepository putIntoGlobalGathererIfAbsent(AAgentMetricArray metric, IRepository sds) {
		// Returns the repository that ends up in the map for this key, which is the caller's own
		// sds only if no other was present. If two threads race with repositories A and B for the
		// same array, the first putIfAbsent wins and both callers get A back. Callers must
		// therefore use the returned value and drop their own candidate when it differs.
		AAgentMetricArray.assertNoNullMetric(metric);
		IRepository result = null;
		IRepository alreadyInMap = (IRepository) getInstance().globalGatherers.putIfAbsent(metric, sds);
		if (alreadyInMap != null) {
			result = alreadyInMap;
		}
		else {
			result = sds;
		}
		return result;
	}

	/**
	 * Weak reference whose equality and hash follow the referent. A fresh wrapper around the same
	 * element therefore matches the stored one, which is how removeTransactionElementReferrer
	 * finds it. After collection its hash drops to 0 and it equals any other cleared reference.
	 * CopyOnWriteArraySet compares with equals and ignores hashCode, so that change does not
	 * affect the referrer sets.
	 */
	static class TransitiveWeakReference extends WeakReference {

		public TransitiveWeakReference(Object referent) {
			super(referent);
		}

		public int hashCode() {
			Object o = get();
			return (o == null ? 0 : o.hashCode());
		}

		/**
		 * Any WeakReference counts as comparable, not only this subclass. Two cleared references
		 * are equal, a cleared reference never equals a live one, and live referents are compared
		 * with their own equals.
		 */
		public boolean equals(Object other) {
			if (other == null) {
				return false;
			}
			if (other == this) {
				return true;
			}
			if (other instanceof WeakReference) {
				Object otherObject = ((WeakReference) other).get();
				Object mine = get();
				if (mine == null) {
					return otherObject == null;
				}
				else {
					return mine.equals(otherObject);
				}
			}
			else {
				return false;
			}
		}
	}

	/**
	 * When get finds no set, a new set already holding the referrer is built. putIfAbsent then
	 * either installs that set, returning null so nothing more is needed, or returns the existing
	 * set, into which the referrer is added. If two threads both build sets, the loser's set is
	 * discarded and its referrer lands in the winner's set. Adding an equal wrapper twice is
	 * ignored by the set.
	 */
	public static void addTransactionElementReferrer(IRepository globalRepository, ITransactionElement referrer) {
		CopyOnWriteArraySet elements = (CopyOnWriteArraySet) (getInstance().globalGatherersElements
				.get(globalRepository));
		if (elements == null) {
			elements = initializeElementCollection(referrer);
		}
		CopyOnWriteArraySet existingElements = (CopyOnWriteArraySet) (getInstance().globalGatherersElements.putIfAbsent(
				globalRepository, elements));
		if (existingElements != null) {
			existingElements.add(new TransitiveWeakReference(referrer));
		}
	}

	private static CopyOnWriteArraySet initializeElementCollection(ITransactionElement referrer) {
		CopyOnWriteArraySet result = new CopyOnWriteArraySet();
		result.add(new TransitiveWeakReference(referrer));
		return result;
	}

	/**
	 * Returns true when the repository has no referrer set at all, or when its set became empty
	 * after this removal. That tells the caller no element refers to the repository any more. The
	 * empty set stays in globalGatherersElements until executeAging removes it.
	 */
	public static boolean removeTransactionElementReferrer(IRepository globalRepository, ITransactionElement referrer) {
		CopyOnWriteArraySet elements = (CopyOnWriteArraySet) getInstance().globalGatherersElements.get(globalRepository);
		if (elements == null) {
			return true;
		}
		elements.remove(new TransitiveWeakReference(referrer));
		return elements.size() == 0;
	}

	/**
	 * The agent may be null. The static singleton is built that way and only becomes usable once
	 * setAgent supplies one.
	 */
	public WilyTransactionStructure(IAgent agent, ITransactionElementProvider provider) {
		super(provider);
		fAgent = agent;
		if (agent != null) {
			developmentDebug = agent.IAgent_getModuleFeedback().isTraceEnabled(kStackModule);
		}
	}

	public WilyTransactionStructure(IAgent agent) {
		this(agent, new DefaultStructureProvider() );
	}

	/**
	 * Created during class initialization with a null agent and DefaultStructureProvider. Every
	 * static helper in this class reads or writes this one instance.
	 */
	private static final WilyTransactionStructure instance = new WilyTransactionStructure(null);

	public final static WilyTransactionStructure getInstance() {
		return instance;
	}

	public static IDataAccumulatorTracker getSharedElementTracker(IAgent fAgent) {
		return new SharedElementTracker(fAgent);
	}

	/**
	 * Forwards accumulator tracking to the agent's metric recording administrator. Tracking
	 * registers the accumulator against its metric as a shared element, and untracking removes it
	 * by metric alone.
	 */
	private static final class SharedElementTracker implements IDataAccumulatorTracker {

		private final IAgent fAgent;

		private SharedElementTracker(IAgent fAgent) {
			this.fAgent = fAgent;
		}

		public void IDataAccumulatorTracker_trackAccumulator(IDataAccumulator accumulator) {
			fAgent.IAgent_getMetricRecordingAdministrator().trackMetricOnSharedElement(
					accumulator.IDataAccumulator_getMetric(), accumulator);
		}

		public void IDataAccumulatorTracker_untrackAccumulator(IDataAccumulator accumulator) {
			fAgent.IAgent_getMetricRecordingAdministrator().untrackMetric(
					accumulator.IDataAccumulator_getMetric());
		}
	}

	/**
	 * Synchronized, and acts only while no agent is set. A second call therefore returns false and
	 * registers nothing twice. The execution queue is created and started before the aging
	 * behaviors are scheduled, because those behaviors enqueue work onto it.
	 */
	public synchronized boolean setAgent(IAgent agent) {
		if (fAgent == null) {
			fAgent = agent;
			developmentDebug = agent.IAgent_getModuleFeedback().isTraceEnabled(kStackModule);
			fAgeAllQueue = new AsynchExecutionQueue("Transaction Structure Queue", fAgent.IAgent_getModuleFeedback(),
					fAgent.IAgent_getStringLocalizer(), fAgent.IAgent_getAgentThreadFactory(), false);
			// The queue was created on the line above, so an already-started queue is tolerated
			// and its exception ignored.
			try {
				fAgeAllQueue.start();
			}
			catch (TaskAlreadyStartedException e1) {
			}
			// These three are kept in static fields because the static
			// AbortedTransactionReportLogger and instance code both call isEnabled on them. They
			// stay null until this point, and harvest, notifyNewElement, the logger and the aging
			// paths all dereference fHarvesterMetricProperty.
			fHarvesterMetricProperty = new HarvesterSustainabilityMetricsConfigurationProperty(fAgent);
            fOptimizeHarvestingProperty = new OptimizeHarvestingConfigurationProperty(fAgent);
            fCEMForceTraceConfigurationProperty = new CEMForceTraceConfigurationProperty(fAgent);
			fAgent.IAgent_getConfigurationManager().add(fHarvesterMetricProperty, true);
			fAgent.IAgent_getConfigurationManager().add(fOptimizeHarvestingProperty, true);
            fAgent.IAgent_getConfigurationManager().add(fCEMForceTraceConfigurationProperty, false);
			fAgent.IAgent_getConfigurationManager().add(
					new TransactionEnablingProperty(kTransactionTraceEnablingProperty, Boolean.TRUE,
													agent.IAgent_getModuleFeedback(), kWilyHarvestingModule,
													agent.IAgent_getStringLocalizer()));
			fAgent.IAgent_getConfigurationManager().add(new HighConcurrencyConfigurationProperty(getAgent()));
			fAgent.IAgent_getConfigurationManager().add(
					new ShouldUseSharedAccumulatorsForSameMetricConfigurationProperty(getAgent()), true);
			fAgent.IAgent_getConfigurationManager().add(new TransactionStructureAgingProperty(getAgent()));
			fAgent.IAgent_getConfigurationManager().add(new TransactionStructureAgingDurationMaxProperty(getAgent()));

			fAgent.IAgent_getConfigurationManager().add(new TransactionStructureAgingCheckProperty(getAgent()));
			fAgent.IAgent_getConfigurationManager().add(
					new TransactionStructureAgingAbsoluteAttentionLevelProperty(getAgent()));
			fAgent.IAgent_getConfigurationManager().add(
					new TransactionStructureAgingAgingPercentageAttentionLevelProperty(getAgent()));
			fAgent.IAgent_getConfigurationManager().add(new SynchronizedConfigurationProperty(getAgent()));
			fAgent.IAgent_getConfigurationManager().add(new TimerConfigurationProperty(getAgent()));
			fAgent.IAgent_getConfigurationManager().add(new PerIntervalConfigurationProperty(getAgent()));
			fAgent.IAgent_getConfigurationManager().add(new ErrorConfigurationProperty(getAgent()));
			fAgent.IAgent_getConfigurationManager().add(new ConcurrentConfigurationProperty(getAgent()));
			fAgent.IAgent_getConfigurationManager().add(new StallTraceConfigurationProperty(getAgent()));
			fAgent.IAgent_getConfigurationManager().add(new DoBusinessComponentBackendsConfigurationProperty(getAgent()));
			fAgent.IAgent_getConfigurationManager().add(new HighConcurrencyStripesConfigurationProperty(getAgent()));
			fAgent.IAgent_getConfigurationManager().add(
					new TransactionStructureCreationAbsoluteAttentionLevelProperty(fAgent), true);
			fAgent.IAgent_getConfigurationManager().add(new TransactionStructureCreationCheckProperty(getAgent()));
			fAgent.IAgent_getConfigurationManager().add(new TTComponentClampConfigurationProperty(getAgent()));
			fAgent.IAgent_getConfigurationManager().add(new DoGenerateSustainabilityMetricsProperty(getAgent()));
			fAgent.IAgent_getConfigurationManager().add(new DoGenerateContextualMetricsProperty(getAgent()));
			fAgent.IAgent_getConfigurationManager().add(new DoGenerateMetricLengthProperty(getAgent()));
			fAgent.IAgent_getConfigurationManager().add(
					new DoConcurrentMapSustainablityMetricsProperty(getAgent()), true);
			fAgent.IAgent_getConfigurationManager().add(new MaxTraceableStackDepthProperty(getAgent()), true);
			fAgent.IAgent_getConfigurationManager().add(new MaxStalledInvocationDataThresholdProperty(getAgent()), true);
			fAgent.IAgent_getConfigurationManager().add(
					new IntelligentInstrumentationMinComponentCountConfigurationProperty(getAgent()), true);
			fAgent.IAgent_getConfigurationManager().add(new CrossJVMFilterEnableProperty(getAgent()), true);
			// Capped weak-identity map behind getFromKeyCacheMap and putInKeyCacheMap. Before it
			// is set, those two methods return null and the passed component respectively.
			fKeyCacheMap = fAgent.IAgent_getConcurrentMapFactory()
					.getConcurrentCappedWeakIdentityMap("ObjectToBlameKeyMap");
			fTracker = getSharedElementTracker(fAgent);
			// Replaces the placeholder watchdog built at field initialization with one bound to
			// the agent and to this structure.
			fChecker = new AElementCreationWatchdog(agent, this);
			agent.IAgent_getModuleFeedback().info(kWilyHarvestingModule,
					"Wily Transaction Structure is adding the callback for incoming correlations");
			// Each incoming cross-process correlation that carries a blame key pushes a
			// placeholder onto the virtual stack, through
			// CrossProcessCorrelationTransactionCallback.
			SharedCrossProcessData.addOnCorrelationIncomingCallback(new CrossProcessCorrelationTransactionCallback(), agent);
			StallFeatureBase.startStallFeature(agent);
			ErrorFeature.startErrorFeature(agent);
			startDefaultBackendFeature();
			// Final locals so the anonymous behavior can hand this object to the connection
			// manager and to the agent as observer and harvester.
			final IServerConnectionObserver observer = this;
			final IHarvester harvester = this;
			new WaitAndExecuteBehavior(agent.IAgent_getCommonHeartbeat(), 1000,
					"Register Wily TransactionStructure Observer") {

				// Returns true only after registering both roles on a connected server, and false
				// otherwise. The cast assumes the agent given to setAgent is an EnterpriseAgent.
				protected boolean execute() {
					IsengardServerConnectionManager manager = fAgent.IAgent_getIsengardServerConnection();
					if (manager != null && manager.getConnectedServer() != null
							&& manager.getConnectedServer().isConnected()) {
						manager.addConnectionObserver(observer);
						((EnterpriseAgent) agent).addHarvester(harvester);
						return true;
					}
					return false;
				}
			};
			// Each restart method first closes the behavior held in its static handle, so calling
			// setAgent's sequence again would not stack duplicate heartbeat tasks.
			restartAppMapFetchingBehavior();
			restartAging();
			restartMemoryModel();
			restartCleanup();
			FilterController.init(fAgent);
			logger = new AbortedTransactionReportLogger(fAgent, fAgent.IAgent_getConfigurationResource());
			VirtualStack stackInstance = new VirtualStack(fAgent);
			// InvocationData and ComponentTracer get their shared helpers from the VirtualStack
			// built here, and the stack's cache provider factory is static.
			InvocationData.setCacheHelper(VirtualStack.sCacheProviderFactory);
            ComponentTracer.setDefaultBoundaryBlameStackHelperProvider(stackInstance);
            // compareAndSet from null installs the sentinel list only once, even if several
            // structures are wired.
            ArrayList oneList = new ArrayList(1);
            oneList.add(new TransitiveWeakReference(null));
            kListUsedToRemoveNullWeakReferences.compareAndSet(null, oneList);
            // The sustainability callback flips the second flag that
            // fHarvesterMetricProperty.isEnabled also requires, so harvester metrics need both
            // switches on.
            SustainabilityService.addSustainabilityMetricCallback(new SustainabilityMetricUpdater());
			return true;
		}
		return false;
	}

	/**
	 * Does the real metric harvesting for harvest, and the periodic cleanup that
	 * cleanupConcurrentHarvestStructures triggers.
	 */
	private final WilyAggregateMetricsHarvester aggharvester = new WilyAggregateMetricsHarvester();

	private volatile IAgent fAgent;

	private volatile boolean enableFeature;

	/**
	 * Starts true and is true whenever the server is disconnected, a connection cycle has failed,
	 * or reporting is switched off. The cleanup behavior only runs while it is true.
	 */
	private volatile boolean fShouldCleanup = true;

	private volatile IWeakIdentityMap fKeyCacheMap;

	public final CopyOnWriteArraySet privateMetricHolder = new CopyOnWriteArraySet();

	/**
	 * AAgentMetricArray to the single IRepository shared by every element recording that metric
	 * array.
	 */
	private final ConcurrentHashMap globalGatherers = new ConcurrentHashMap();

	/**
	 * Shared IRepository to a CopyOnWriteArraySet of TransitiveWeakReferences to the elements
	 * using it. executeAging reads it to find repositories with no live users.
	 */
	private final ConcurrentHashMap globalGatherersElements = new ConcurrentHashMap();

	private volatile AbortedTransactionReportLogger logger;

	private volatile AsynchExecutionQueue fAgeAllQueue;

	/**
	 * Only ever increases. advanceAppMapAgingCounter bumps it on each AppMap aging tick, and
	 * getAppMapAgingCounter exposes the current value.
	 */
	private AtomicInteger fAppMapAgingCounter = new AtomicInteger(0);

	/**
	 * Heartbeat period for the aging check, 30000 ms by default, changed through
	 * TransactionStructureAgingCheckProperty, which also restarts aging.
	 */
	private volatile int fCleanerInterval = kDefaultClenerInterval;

	/**
	 * Period of the node-count behavior, 30000 ms by default. restartMemoryModel schedules nothing
	 * when it is not positive.
	 */
	private volatile int fMemoryModelInterval = kDefaultMemoryModelInterval;

	/**
	 * Age threshold handed to VerifyAgingChildrenEditor together with kDoubleBufferConstant on
	 * every aging pass.
	 */
	private volatile int fAgingTime = kDefaultAgingTime;

	/**
	 * Wall-clock budget in milliseconds for one executeAging traversal. Once it is exceeded the
	 * walk stops and executeAging returns true.
	 */
	private volatile int fAgingDurationMax = kDefaultAgingDurationMax;

	/**
	 * Node count above which aging runs regardless of growth. A value of 0 makes aging run on
	 * every check.
	 */
	private volatile int fAbsoluteAttentionLevel = kDefaultAbsoluteAttentionLevel;

	/**
	 * Growth in percent, against the previous check, above which aging runs.
	 */
	private volatile int fPercentageAttentionLevel = kDefaultAttentionLevel;

	public volatile static int fstalledInvocationDataThreshold = kDefaultStalledInvocationDataThreshold;

	/**
	 * Not read or written anywhere in this class.
	 */
	private volatile IWeakIdentityMap reportedStallPoints;

	private volatile IDataAccumulatorTracker fTracker;
	/**
	 * A no-argument watchdog so notifyNewElement can be called before setAgent replaces it with an
	 * agent-bound one.
	 */
	private volatile AElementCreationWatchdog fChecker = new AElementCreationWatchdog();

	private final static ITransactionElementProvider kDefaultCrossCorrelationProvider = new DefaultCrossCorrelationProvider();

    /**
     * Each of these static handles holds at most one registered behavior. A restart takes the old
     * one out with getAndSet(null) and closes it, then installs the new one with
     * compareAndSet(null, new). If another restart got in first, the newly created behavior is
     * closed instead.
     */
    private final static AtomicReference abortMaxHandle = new AtomicReference(null);

	public final static AtomicReference memoryModelHandle = new AtomicReference(null);

	public final static AtomicReference agingHandle = new AtomicReference(null);
	
	public final static AtomicReference agingTransactionStructureHandle = new AtomicReference(null);
	
	public final static AtomicReference appMapFetchingBehavior = new AtomicReference(null);

	public final static AtomicReference concurrentMapHealthStatusFetchBehavior = new AtomicReference(null);

	public final static AtomicReference cleanupHandle = new AtomicReference(null);

	/**
	 * Filled in by setAgent and read by static and inner classes alike. Before setAgent they are
	 * null.
	 */
	static volatile HarvesterSustainabilityMetricsConfigurationProperty fHarvesterMetricProperty;
	static volatile OptimizeHarvestingConfigurationProperty fOptimizeHarvestingProperty;
	static volatile CEMForceTraceConfigurationProperty fCEMForceTraceConfigurationProperty;

	/**
	 * Asks the server once for the map aging period. While the server is connected, each run
	 * queues at most one WilyTransactionStructureAgingValueCommand, with the sent flag guarded by
	 * lock so overlapping runs cannot queue two. The command clears sent on failure so a later run
	 * retries, and kills this behavior once a value has been handled. execute itself always
	 * returns false.
	 */
	private final class FetchGranularityFromEmBehavior extends WaitAndExecuteBehavior {

		final Object lock = new Object();

		volatile boolean sent = false;

		private FetchGranularityFromEmBehavior(IntervalHeartbeat register, long wait, String name) {
			super(register, wait, name);
		}

		protected boolean execute() {
			IsengardServerConnectionManager manager = fAgent.IAgent_getIsengardServerConnection();
			if (manager != null && manager.getConnectedServer() != null && manager.getConnectedServer().isConnected()) {
				synchronized (lock) {
					if (!sent) {
						IAppMapAgentServiceCommand command = new WilyTransactionStructureAgingValueCommand(this);
						sent = manager.addToCommandQueue(command);
					}
				}
				return false;
			}
			return false;
		}
	}

	/**
	 * handleAgentCommand runs against the server service and fills valueFromEm.
	 * onAgentCommandCompletion then applies it and either ends or re-arms the owning behavior.
	 */
	private final class WilyTransactionStructureAgingValueCommand implements IAppMapAgentServiceCommand {

		public static final String kMapAgingOverride = "introscope.agent.map.aging.granularity.override";

		private final FetchGranularityFromEmBehavior behavior;

		WilyTransactionStructureAgingValueCommand(FetchGranularityFromEmBehavior behavior) {
			this.behavior = behavior;
		}

		/**
		 * -1 means no value. Only positive values restart aging.
		 */
		private long valueFromEm = -1;

		public void onAgentCommandCompletion(int status) {
			// Status 0 is treated as success. A server value of 5000 is raised to
			// kMinimumAppMapAgingValue (15000) with a warning, while 60000 is used unchanged. Zero
			// or negative values restart nothing, but the behavior is still killed.
			if (status == 0) {
				try {
					if (valueFromEm > 0) {
						if (valueFromEm < kMinimumAppMapAgingValue) {
							valueFromEm = kMinimumAppMapAgingValue;
							getAgent().IAgent_getModuleFeedback().warn(
									kWilyHarvestingModule,
									"Retrieved value " + valueFromEm
											+ " for Triage Map ageing. The value is too small, increasing it to "
											+ kMinimumAppMapAgingValue + " . Please check configuration");
						}
						else {
							getAgent().IAgent_getModuleFeedback().debug(
									kWilyHarvestingModule, "Retrieved value " + valueFromEm + " for Triage Map ageing");
						}
						restartAppMapAging(valueFromEm);
					}
					// Ends the periodic fetch once a value has been handled, so the server is not
					// asked again.
					behavior.kill();
				}
				catch (Throwable t) {
					// Any failure while applying the value clears sent, letting the behavior queue
					// a fresh command on its next run.
					synchronized (behavior.lock) {
						behavior.sent = false;
					}
				}
			}
			else {
				synchronized (behavior.lock) {
					behavior.sent = false;
				}
			}
		}

		public void handleAgentCommand(IAppMapAgentService service) throws ConnectionException {
			// The local override property wins whenever it is set. Its default of -1 means unset,
			// which sends the request to the server, so an override configured as -1 cannot be
			// told apart from no override.
			int valueFromProp = fAgent.IAgent_getIndexedProperties().getIntProperty(kMapAgingOverride, -1);
			if (valueFromProp == -1) {
				valueFromEm = service.getGranularityForAgent();
			}
			else {
				valueFromEm = valueFromProp;
			}
		}
	}

	@Override
	public AgentMetricData[] harvest() {
		AgentMetricData[] result = null;
		long startTime = System.nanoTime();
		boolean doSustainabilityMetrics = fHarvesterMetricProperty.isEnabled();
		if (doSustainabilityMetrics) {
			fAgent.IAgent_getModuleFeedback().trace(kWilyHarvestingModule, "Starting harvesting of metrics");
		}
		result = aggharvester.doHarvest(fAgent);
		int ms = (int) ((System.nanoTime() - startTime) / 1000000);
		if (doSustainabilityMetrics) {
			fAgent.IAgent_getModuleFeedback().trace(kWilyHarvestingModule,
					"Harvesting completed in " + ms + " milliseconds");
			IIntegerFluctuatingCounterDataAccumulator accumulator = fAgent.IAgent_getDataAccumulatorFactory()
					.safeGetIntegerFluctuatingCounterDataAccumulator(
							"Agent Stats|Sustainability|Harvester:Time to harvest");
			accumulator.IIntegerCounterDataAccumulator_setValue(ms);
		}
		if (ms > 7500) {
			fAgent
					.IAgent_getModuleFeedback()
					.warn(
							kWilyHarvestingModule,
							"The harvesting took "
									+ ms
									+ "; this is too long and could lead to data loss. Please review your system");

		}
		return result;
	}

	public final void agentControlAddTTFilter(ITransactionTraceFilter filter) {
		FilterController.addFilter(filter);
	}

	public void agentControlRemoveTTFilter(ITransactionTraceFilter filter) {
		FilterController.removeFilter(filter);
	}

	public void agentControlSetReportingState(boolean report) {
		// Active reporting suppresses cleanup of the concurrent harvest structures, and turning
		// reporting off allows it.
		fShouldCleanup = !report;
	}

	public void agentControlStartReportingMetric(AgentMetric metric) {
	}

	public void agentControlStopReportingMetric(AgentMetric metric) {
	}

	public void serverConnected() {
		// The three connection callbacks only toggle fShouldCleanup: cleanup is off while
		// connected and on after a disconnect or a failed connection cycle.
		fShouldCleanup = false;
	}

	public void serverConnectionCycleFailed(int cycleCount) {
		fShouldCleanup = true;
	}

	public void serverDisconnected() {
		fShouldCleanup = true;
	}

	private void startDefaultBackendFeature() {
		// The backend helper gets the agent before the annotator is registered, since the
		// annotator submits its cursors through that helper.
		DefaultBackendHelper.getInstance().setAgent(fAgent);
		BlameStackAnnotationHelper.registerBlameStackAnnotator(BlameStackAnnotationHelper.kDefaultBackendBlameStackAnnotator,
				new DefaultBackendBlameStackAnnotator(fAgent));
	}

	public final boolean shouldTraceTransactionInstances(IStackElement data) {
		// Requires the master switch, then either a filter match or auto tracing. The ||
		// short-circuits, so AutoTracingHelper is not consulted when FilterController already says
		// yes.
		return fTransactionTraceEnablingProperty
				&& (FilterController.shouldTraceTransactionInstances(data) || AutoTracingHelper
						.checkForAutoTracing(data));
	}

	public DataAccumulatorFactory getDataAccumulatorFactory() {
		return fAgent.IAgent_getDataAccumulatorFactory();
	}

	public IAgent getAgent() {
		return fAgent;
	}

	public int advanceAppMapAgingCounter() {
		getAgent().IAgent_getModuleFeedback().info(kWilyHarvestingModule,
				"AppMap counter advanced - discovery traces will be sent");
		// Logs at info level on every advance, then returns the incremented value.
		return fAppMapAgingCounter.incrementAndGet();
	}

	public int getAppMapAgingCounter() {
		return fAppMapAgingCounter.get();
	}

	public void dump(PrintStream out) {
		super.dump(out);
		out.println("[Size of map of shared reps="  + globalGatherers.values().size());
	}

	protected void printNodeString(PrintStream out, ITransactionElement leaf) {
		// Unwraps a SetElement one level, then prefers its string representation. Other elements
		// print as toString followed by their child count in brackets, for example "X[3]".
		if (leaf instanceof IStringRepresentable) {
			out.print(((IStringRepresentable) leaf).getStringRepresentation());
		}
		else if (leaf instanceof SetElement) {
			leaf = ((SetElement) leaf).getElement();
			if (leaf instanceof IStringRepresentable) {
				out.print(((IStringRepresentable) leaf).getStringRepresentation());
			}
			else if (leaf instanceof ITransactionElement) {
				out.print(leaf.toString() + "[" + leaf.countChildren() + "]");
			}
		}
		else if (leaf instanceof ITransactionElement) {
			out.print(leaf.toString() + "[" + leaf.countChildren() + "]");
		}
	}

	protected void addReps(Set reps, ITransactionElement leaf) {
		// Collects every repository of a WilyTransactionElement, including all
		// concurrent-invocation repositories. A SetElement is unwrapped one level, and other
		// elements add nothing. Because reps is a Set, repositories shared by several elements are
		// counted once.
		if (leaf instanceof WilyTransactionElement) {
			reps.add(((WilyTransactionElement) leaf).getErrorsRepository());
			reps.add(((WilyTransactionElement) leaf).getStallsRepository());
			reps.add(((WilyTransactionElement) leaf).getTimerRepository());
			reps.add(((WilyTransactionElement) leaf).getPerIntervalRepository());
			reps.add(((WilyTransactionElement) leaf).getConcurrentInvocations());
			Set concRep = ((WilyTransactionElement) leaf).getConcurrentInvocationsRepository();
			reps.addAll(concRep);
		}
		else if (leaf instanceof SetElement) {
			leaf = ((SetElement) leaf).getElement();
			if (leaf instanceof WilyTransactionElement) {
				reps.add(((WilyTransactionElement) leaf).getErrorsRepository());
				reps.add(((WilyTransactionElement) leaf).getStallsRepository());
				reps.add(((WilyTransactionElement) leaf).getTimerRepository());
				reps.add(((WilyTransactionElement) leaf).getPerIntervalRepository());
				reps.add(((WilyTransactionElement) leaf).getConcurrentInvocations());
				Set concRep = ((WilyTransactionElement) leaf).getConcurrentInvocationsRepository();
				reps.addAll(concRep);
			}
		}
	}

	public List<ITransactionInstance> getTransactionInstanceList() {
		return VirtualStack.getTransactionCache().transactionInstanceList;
	}

	public boolean validateTransaction(ITransactionInstance tFirstEnd) {
		// Returns false when the end instance has no start instance or that start has no element.
		// Otherwise it is valid when the transaction cache reports that a cross-correlation
		// element ended the transaction, or when the start element hangs directly under the root.
		ITransactionInstance tFirstStart = tFirstEnd.getStartInstance();
		if (tFirstStart != null) {
			ITransactionElement firstElement = tFirstStart.getTransactionElement();
			if (firstElement != null) {
				ITransactionElement parent = firstElement.getParent();
				if (VirtualStack.getTransactionCache().isCrossCorrelationElementEndedTxn()) {
					return true;
				}
				return parent == getRoot();
			}
		}
		return false;
	}

	/**
	 * Default provider for the singleton tree. The key is ignored, and every call builds a fresh
	 * APureMapTransactionElement whose removal invalidates it while publication does nothing.
	 */
	private static class DefaultStructureProvider implements ITransactionElementProvider {

		public ITransactionElement getElement(Object key, ITransactionElement parent) {
			return new APureMapTransactionElement(parent, false) {

				public void notifyPublished() {
				}

				public void notifyRemoved() {
					invalidate();
				}
			};
		}

		public ITransactionElement getElementOnStartTrace(Object key, int tracerIndex, IStackElement data,
				ITransactionElement parent) {
			return getElement(key, parent);
		}

		public ITransactionElement getElementOnEndTrace(Object key, int tracerIndex, IStackElement data,
				ITransactionElement parent) {
			return getElement(key, parent);
		}
	}

	protected TransactionCollectStatus updateTransactionCollectionStatus(IStackElement data, boolean stopTracingFlag,
			boolean stopCheckingFlag, int headComponentCount) {
		return FilterController.updateTransactionCollectStatus(data, stopTracingFlag, stopCheckingFlag,
				headComponentCount);
	}

	protected void refreshTransactionCollectionStatus(IStackElement data) {
		// Resets the status to no stop flags and a head component count of 0.
		updateTransactionCollectionStatus(data, false, false, 0);
	}

	protected void conditionalEndTransactionInstanceCreate(ITransactionInstanceProvider instanceProvider,
			IStackElement data, ITransactionElement element, int tracerIndex) {
		// An end is recorded only when tracing is on, the provider is active, the start was not
		// cancelled by a clamp (position -1), and a collect status exists whose tracking began on
		// a transaction start. With no collect status, nothing is offered.
		if (!fTransactionTraceEnablingProperty) {
			return;
		}
		if (!instanceProvider.isActive()) {
			return;
		}
		if (data.getStartInstancePositionAt(tracerIndex) == -1) {
			// transaction trace component limit hit cancels transaction trace
			return;
		}
		TransactionCollectStatus tcs = data.getTransactionCollectionStatus();
		if (tcs != null) {
			if (!tcs.getStartedTrackingOnStartTransaction()) {
				// only end elements whose start was tracked
				return;
			}
			// When both checking and tracing have stopped, the trace decision was negative, and
			// ends are kept only for intelligent instrumentation. In every other state the end is
			// offered.
			if (tcs.getStopCheckingFlag() && tcs.getStopTracingFlag()) {
				if (TransactionHarvestHelper.fIntelligentInstrumentationEnabled) {
					instanceProvider.offerNewTransactionInstanceElementOnEndTrace(tracerIndex, data, element);
				}
			}
			else {
				instanceProvider.offerNewTransactionInstanceElementOnEndTrace(tracerIndex, data, element);
			}
		}
	}

	protected final boolean conditionalStartTransactionInstanceCreate(ITransactionInstanceProvider instanceProvider,
			IStackElement data, ITransactionElement element, int tracerIndex, boolean onStartTransaction,
			boolean doTrySampling) {
		boolean result = false;
		if (!fTransactionTraceEnablingProperty) {
			return false;
		}
		if (!instanceProvider.isActive()) {
			return false;
		}
		boolean isTraceEnabled = fAgent.IAgent_getModuleFeedback().isTraceEnabled(kWilyHarvestingModule);
		if (isTraceEnabled) {
			fAgent.IAgent_getModuleFeedback().trace(
					kWilyHarvestingModule,
					"WilyTransactionStructure: conditionalTransactionInstanceCreate element " + element
							+ " tracerIndex " + tracerIndex + " onStartTransaction " + onStartTransaction
							+ " doTrySampling " + doTrySampling);
		}
		TransactionCollectStatus tcs = data.getTransactionCollectionStatus();
		if (tcs != null) {
			if (onStartTransaction) {
				// A new transaction must start from a component count of 0. A leftover count means
				// the stack's bookkeeping is off, so tracing is refused and only a debug line is
				// written.
				if (tcs.fComponentCountInTT != 0) {
					getAgent()
							.IAgent_getModuleFeedback()
							.debug(
									kWilyHarvestingModule,
									Thread.currentThread().getName()
											+ ": A corruption in the counting of transaction trace element blocks a transaction from being traced. The stack appears to have a count of element not equal to zero: "
											+ tcs.fComponentCountInTT
											+ ";"
											+ tcs.doTraceFlag
											+ ";"
											+ tcs.getSampled().shouldStartSampling());
					return false;
				}
				// Each new transaction gets its filters prepared on its collect status before any
				// of them are evaluated.
				FilterController.prepareFiltersForTransaction(tcs, getAgent());
			}
			// Once the clamp has been hit, every later component of the transaction is only
			// counted in the after-clamp counter, and its end is suppressed through the -1
			// position.
			if (tcs.isComponentClampAlreadyHitForTxn()) {
				data.setStartInstancePositionAt(-1, tracerIndex); // prevent end trace being called on this txn trace element
				tcs.incrementComponentClampAfterCount();
				return false;
			}
			// The count is incremented before this test, and stays incremented even when this
			// method returns false further down. With a clamp of 5000, components 1 to 5000 pass
			// and the 5001st sets the clamp flag, so the flag check above catches every component
			// after it.
			if (tcs.incrementAndGetTxnTraceComponentCount() > fComponentCountClamp) {
				++fCountWarnMsgsForTransactionTraceComponentLimitReached;
				if (fCountWarnMsgsForTransactionTraceComponentLimitReached < kMaxWarnMsgsForTransactionTraceComponentLimitReached) {
					getAgent().IAgent_getModuleFeedback().warn(
						kWilyHarvestingModule,
						"Transaction trace component limit of "
						+ fComponentCountClamp
						+ " reached, recording of any new components will cease for this transaction.");
				}
				if (getAgent().IAgent_getModuleFeedback().isDebugEnabled(kWilyHarvestingModule)) {
					getAgent().IAgent_getModuleFeedback().debug(kWilyHarvestingModule,
													"last traced component: " + element.toString());
				}
				data.setStartInstancePositionAt(-1, tracerIndex); // prevent end trace being called on this txn trace element
				tcs.markComponentClampAlreadyHitForTxn();
				return false;
			}
			if (isTraceEnabled) {
				fAgent.IAgent_getModuleFeedback().trace(
						kWilyHarvestingModule,
						"WilyTransactionStructure: conditionalTransactionInstanceCreate tcs stopcheckingflag "
								+ tcs.stopCheckingFlag + " stopTracingFlag " + tcs.stopTracingFlag + " cmpCount "
								+ tcs.headComponentCount);
			}
			// Continuation components are only considered for transactions whose tracking began on
			// their start transaction.
			if (!onStartTransaction && !tcs.getStartedTrackingOnStartTransaction()) {
				// only continue elements of a transaction whose tracking was started on start transaction
				return false;
			}
			// With checking stopped the decision is final. Stopped tracing means the trace was
			// rejected, and only intelligent instrumentation keeps recording, capped at
			// fIntelligentInstrumentationMinComponentCount. With the default of 3, counts 1 to 3
			// are recorded and the fourth sets the clamp flag.
			if (tcs.getStopCheckingFlag()) {
				if (tcs.getStopTracingFlag()) {
					if (TransactionHarvestHelper.fIntelligentInstrumentationEnabled) {
						if (tcs.isComponentClampAlreadyHitForTxn()) {
							data.setStartInstancePositionAt(-1, tracerIndex); // prevent end trace being called on this txn trace element
							tcs.incrementComponentClampAfterCount();
							return false;
						}
						if (tcs.getTxnTraceComponentCount() > fIntelligentInstrumentationMinComponentCount) {
							if (getAgent().IAgent_getModuleFeedback().isTraceEnabled(kWilyHarvestingModule)) {
								getAgent().IAgent_getModuleFeedback().trace(
										kWilyHarvestingModule,
										"Transaction trace component limit of top "
												+ fIntelligentInstrumentationMinComponentCount
												+ " reached, recording of any new components will cease for this transaction.");
								getAgent().IAgent_getModuleFeedback().trace(kWilyHarvestingModule,
										"last traced component: " + element.toString());
							}
							data.setStartInstancePositionAt(-1, tracerIndex); // prevent end trace being called on this txn trace element
							tcs.markComponentClampAlreadyHitForTxn();
							return false;
						}
						instanceProvider.offerNewTransactionInstanceElementOnStartTrace(tracerIndex, data, element);
						result = true;
					}
					return false;
				}
				else {
					// Checking stopped but tracing continues, meaning the trace was accepted, so
					// every component is offered. The component count was already raised above.
					instanceProvider.offerNewTransactionInstanceElementOnStartTrace(tracerIndex, data, element);
					// don't increment txn trace component count here
					result = true;
				}
			}
			else {
				// The head filter decision is still open. Sampling runs at most once per collect
				// status, because the evaluated flag is only set once a result is returned, and a
				// null result is retried on the next component. A transaction-cache trigger forces
				// YES, and otherwise optimisticFilterExecute may still turn the answer into YES.
				ISamplingResult.Choice headFilterStatus = ISamplingResult.Choice.NO;
				long filterEnablerKey = element.getFilterEnablerBit();
				int headComponentCount = tcs.getHeadComponentCount();
				if (!tcs.isSamplingEvaluated()) {
					ISamplingResult sample = FilterController.samplingExecute(filterEnablerKey, instanceProvider,
							data, getAgent());
					tcs.setSampled(sample);
					if (sample != null) {
						tcs.setSamplingEvaluated(true);
						headFilterStatus = sample.shouldStartSampling().choice;
					}
				}
				tcs.fTriggerHeadFilterPass = VirtualStack.getTransactionCache().isfTriggerHeadFilterPass();
				if (tcs.fTriggerHeadFilterPass)
				{
					headFilterStatus = ISamplingResult.Choice.YES; // we want to trace this branch
				}
				else if(headFilterStatus != ISamplingResult.Choice.YES)
				{
					if (FilterController.optimisticFilterExecute(filterEnablerKey, tcs, data, getAgent()))
					{
						headFilterStatus = ISamplingResult.Choice.YES;
					}
				}
				if (isTraceEnabled) {
					fAgent.IAgent_getModuleFeedback().trace(
							kWilyHarvestingModule,
							"WilyTransactionStructure: conditionalTransactionInstanceCreate stopChecking is false  filterEnableKey "
									+ filterEnablerKey + " headFilterStaus " + headFilterStatus);
				}
				result = postHeadFilterEvaluate(headFilterStatus, instanceProvider, data, element, tcs, tracerIndex,
						headComponentCount, FilterController.getHeadFilterComponentLimit());
			}
		}
		else {
			// First component without a collect status: a new one is created with a head component
			// count of 0. Filters are prepared only when sampling did not already return YES.
			tcs = updateTransactionCollectionStatus(data, false, false, 0);
			tcs.fTriggerHeadFilterPass = VirtualStack.getTransactionCache().isfTriggerHeadFilterPass();
			ISamplingResult.Choice headFilterStatus = ISamplingResult.Choice.NO;
			int headComponentCount = 0;
			if (tcs.fTriggerHeadFilterPass)
			{
				headFilterStatus = ISamplingResult.Choice.YES; // we want to trace this branch
			}
			else {
				long filterEnablerKey = element.getFilterEnablerBit();
				if (!tcs.isSamplingEvaluated()) {
					ISamplingResult sample = FilterController.samplingExecute(filterEnablerKey, instanceProvider,
							data, getAgent());
					tcs.setSampled(sample);
					if (sample != null) {
						tcs.setSamplingEvaluated(true);
						headFilterStatus = sample.shouldStartSampling().choice;
					}
				}
				if (headFilterStatus != ISamplingResult.Choice.YES) {
					FilterController.prepareFiltersForTransaction(tcs, getAgent());
					if (FilterController.optimisticFilterExecute(filterEnablerKey, tcs, data, getAgent())) {
						headFilterStatus = ISamplingResult.Choice.YES;
					}
				}
			}

			if (isTraceEnabled) {
				fAgent.IAgent_getModuleFeedback().trace(kWilyHarvestingModule,
						"WilyTransactionStructure: conditionalTransactionInstanceCreate NEW TCS  headFilterStaus "
								+ headFilterStatus);
			}
			result = postHeadFilterEvaluate(headFilterStatus, instanceProvider, data, element, tcs, tracerIndex,
					headComponentCount, FilterController.getHeadFilterComponentLimit());
		}
		// Only a start-transaction component that was offered marks the status as tracked, which
		// later continuation components and conditionalEndTransactionInstanceCreate require.
		if (result && onStartTransaction) {
			tcs.setStartedTrakingOnStartTransaction();
		}
		return result;
	}

	/**
	 * Applies the head-filter outcome. Any choice other than NO settles the decision, and tracing
	 * is enabled only for YES. NO with no head filters pending settles it too, and tracing
	 * continues only while tail filters may still match, or for intelligent instrumentation.
	 * Pending head filters at or over the clamp run the final filters once. Below the clamp, the
	 * component is offered and counted while filters stay pending.
	 */
	private boolean postHeadFilterEvaluate(ISamplingResult.Choice headFilterStatus,
			ITransactionInstanceProvider instanceProvider, IStackElement data, ITransactionElement element,
			TransactionCollectStatus tcs, int tracerIndex, int headComponentCount, int headFilterClamp) {
		boolean result = false;
		if (headFilterStatus != ISamplingResult.Choice.NO) {
			tcs.setStopCheckingFlag(true);
			tcs.setDoTraceFlag(headFilterStatus == ISamplingResult.Choice.YES);
			instanceProvider.offerNewTransactionInstanceElementOnStartTrace(tracerIndex, data, element);
			result = true;
		}
		else if (!tcs.anyPendingHeadFilters()) {
			tcs.setStopCheckingFlag(true);
			if (!tcs.anyPendingTailFilters()) {
				tcs.setStopTracingFlag(true);
				if (TransactionHarvestHelper.fIntelligentInstrumentationEnabled) {
					instanceProvider.offerNewTransactionInstanceElementOnStartTrace(tracerIndex, data, element);
					result = true;
				}
			}
			else {
				instanceProvider.offerNewTransactionInstanceElementOnStartTrace(tracerIndex, data, element);
				result = true;
			}
		}
		else if (headComponentCount >= headFilterClamp) {
			if (!fHeadFilterClampEventLogged) {
				fHeadFilterClampEventLogged = true;
				fAgent.IAgent_getModuleFeedback().info(kWilyHarvestingModule,
						"Head filter check has reached component clamp at " + headComponentCount);
			}
			tcs.setStopCheckingFlag(true);
			result = FilterController.finalFiltersExecute(tcs);
			if (result) {
				tcs.setDoTraceFlag(true);
				instanceProvider.offerNewTransactionInstanceElementOnStartTrace(tracerIndex, data, element);
				result = true;
			}
			else if (!tcs.anyPendingTailFilters()) {
				tcs.setStopTracingFlag(true);
				if (TransactionHarvestHelper.fIntelligentInstrumentationEnabled) {
					instanceProvider.offerNewTransactionInstanceElementOnStartTrace(tracerIndex, data, element);
					result = true;
					tcs.incrementHeadComponentCount();
				}
			}
			else {
				instanceProvider.offerNewTransactionInstanceElementOnStartTrace(tracerIndex, data, element);
				tcs.incrementHeadComponentCount();
			}
		}
		else {
			// Still undecided and under the clamp: record the component provisionally and count it
			// towards the head clamp.
			instanceProvider.offerNewTransactionInstanceElementOnStartTrace(tracerIndex, data, element);
			result = true;
			tcs.incrementHeadComponentCount();
		}
		return result;
	}

	public IDataAccumulatorTracker getTracker() {
		return fTracker;
	}

	/**
	 * Annotates the current blame stack with socket backend cursors. isBackendAnnotationEnabled
	 * comes from the socket annotation property at construction, with a default of true.
	 */
	private static class DefaultBackendBlameStackAnnotator implements IBlameStackAnnotator {

		boolean isBackendAnnotationEnabled = true;

		public DefaultBackendBlameStackAnnotator(IAgent agent) {
			this.isBackendAnnotationEnabled = agent.IAgent_getIndexedProperties().getBooleanProperty(
					kBackendSocketAnnotationEnablingProperty, true);
		}

		public void annotateBlameStack(Object key, String localAddress, String host, String address, int port, LazyMetricNameProvider lazyMetricNameProvider,
									 InvocationData data, boolean alsoDoAppMap) {
			IStackElement element = VirtualStack.peek();
			final boolean isElementWrappedData = element instanceof WrappedInvocationData;
			final boolean isElementInvocationData = element instanceof InvocationData;
			if (element != null && (isElementInvocationData || isElementWrappedData)) {
				InvocationData parentData = null;
				if (isElementInvocationData) {
					parentData = (InvocationData) element;
				}
				else if (isElementWrappedData) {
					parentData = ((WrappedInvocationData) element).getInvocationData();
				}
                if (!parentData.isTransactionAborted()) {
					ITransactionElement currentCursor = parentData.getCursor();
					annotateBlameStack(key, localAddress, host, address, port, lazyMetricNameProvider, currentCursor, parentData, true);
					if (!alsoDoAppMap && data != null && parentData != null) {
						data.setHasNewCursor();
						data.setParent(parentData);
					}
				}
			}
		}

		private void annotateBlameStack(Object key, String localAddress, String hostname, String address, int port,
										LazyMetricNameProvider lazyMetricNameProvider, ITransactionElement currentCursor, IStackElement data,
										boolean alsoDoAppMap) {
			// With annotation disabled, a cursor is still submitted while the transaction cache
			// holds no backends yet. A returned socket cursor is recorded on the stack element as
			// an AppMap socket cursor.
			if (currentCursor != null ) {
				if (isBackendAnnotationEnabled || VirtualStack.getTransactionCache().getBackendsCount() == 0) {
					SocketTransactionElement cursorElement = null;
					cursorElement = DefaultBackendHelper.getInstance().submitNextDefaultBackendCursor(key, localAddress,
							hostname, address, port, lazyMetricNameProvider, currentCursor, data, alsoDoAppMap);
					if (cursorElement != null) {
						data.addAppMapSocketCursor(cursorElement);
					}
				}

			}
		}

		public void annotateBlameStack(Object key, String localAddress, String host, String address, int port,
				ITransactionElement currentCursor, IStackElement data, boolean alsoDoAppMap) {
			if (!data.isTransactionAborted()) {
				annotateBlameStack(key, localAddress, host, address, port, null, currentCursor, data, alsoDoAppMap);
			}
		}
		
		/**
		 * Walks up from the cursor to the first IBlameTransactionElement and returns that
		 * element's answer. It is false when none is found.
		 */
		private boolean hasBackendInStack(ITransactionElement cursor) {
			for (; cursor != null; cursor = cursor.getParent()) {
				if (cursor instanceof IBlameTransactionElement) {
					return ((IBlameTransactionElement) cursor).hasBackendInStack();
				}
			}
			return false;
		}
	}

	/**
	 * Writes debug reports for stopped transaction traces, rate-limited per period. A guaranteed
	 * counter counts the reports, and a heartbeat behavior resets it once per configured period
	 * (minute, hour or day).
	 */
	public static class AbortedTransactionReportLogger implements IConfigurationListener {

		private static final String kAbortLogTotalMetricString = "Agent Stats|Sustainability|Memory Model:Non Traced Transactions (total)";

		private static final String kAbortLogMetricString = "Agent Stats|Sustainability|Memory Model:Non Traced Transactions";

		private static final String kMaxAbortPeriodPropertyName = "com.dorratra.transactionstructure.abort.log.resetmaxperiod";

		private static final String kMaxAbortPeriodDay = "day";

		private static final String kMaxAbortPeriodHour = "hour";

		private static final String kMaxAbortPeriodMinute = "minute";

		/**
		 * Period lengths in milliseconds: 86,400,000 for a day, 3,600,000 for an hour and 60,000
		 * for a minute.
		 */
		private static final long kMaxAbortPeriodDayValue = 1000 * 60 * 60 * 24L;

		private static final long kMaxAbortPeriodHourValue = 1000 * 60 * 60L;

		private static final long kMaxAbortPeriodMinuteValue = 1000 * 60L;

		private static final String kMaxAbortLogPropertyName = "com.dorratra.transactionstructure.abort.log.maxreportperperiod";

		private static final int kDefaultMaxAbortReportValue = 30;

		private volatile String fMaxAbortLogPeriod;

		private volatile int fMaxAbortLogReportingPerPeriod;

		private final IResource fResource;

		private final IAgent fAgent;

		private final IGuaranteedCounter fCounter;

		AbortedTransactionReportLogger(IAgent agent, IResource resource) {
			// A null agent leaves resource and counter null, and onChange and log then do nothing
			// at all.
			fAgent = agent;
			if (fAgent != null) {
				fCounter = fAgent.IAgent_getGuaranteedCounter();
				fResource = resource;
				onChange(agent.IAgent_getIndexedProperties());
			}
			else {
				fResource = null;
				fCounter = null;
			}
		}

		public void onChange(IndexedProperties newProps) {
			if (fAgent != null) {
				// Re-reads the period, defaulting to minute, and the per-period cap, defaulting to
				// 30. The counter-reset behavior is then rescheduled for the new period.
				fMaxAbortLogPeriod = newProps.getTrimmedProperty(kMaxAbortPeriodPropertyName, kMaxAbortPeriodMinute);
				fMaxAbortLogReportingPerPeriod = newProps.getIntProperty(kMaxAbortLogPropertyName,
						kDefaultMaxAbortReportValue);
				restartAbortLoggingMaxCleaning();
			}
		}

		private void restartAbortLoggingMaxCleaning() {
			IRegisteredBehavior currentBehavior = (IRegisteredBehavior) abortMaxHandle.getAndSet(null);
			if (currentBehavior != null) {
				currentBehavior.close();
			}
			// Period names match case-insensitively, so "Hour" gives 3,600,000 ms. Any
			// unrecognized name such as "week" falls back to one minute.
			long interval = kMaxAbortPeriodMinuteValue;
			if (fMaxAbortLogPeriod.equalsIgnoreCase(kMaxAbortPeriodDay)) {
				interval = kMaxAbortPeriodDayValue;
			}
			if (fMaxAbortLogPeriod.equalsIgnoreCase(kMaxAbortPeriodHour)) {
				interval = kMaxAbortPeriodHourValue;
			}
			IRegisteredBehavior agingBehavior = fAgent.IAgent_getCommonHeartbeat().addBehavior(
					new ITimestampedRunnable() {

						public void ITimestampedRunnable_execute(long nowInMillis) {
							fCounter.reset();
						}
					}, "Abort Logging Max In Interval clean Behavior", true, interval, false);
			// If another restart installed a behavior in the meantime, this one is closed so only
			// a single reset behavior stays registered.
			if (!abortMaxHandle.compareAndSet(null, agingBehavior)) {
				agingBehavior.close();
			}
		}

		public void log(Throwable th, IStackElement data) {
			// The two sustainability metrics are updated only when harvester metrics are enabled.
			// The rate limiting below applies whether they are or not. Each metric update is
			// isolated so a failure cannot block the report.
			if (fAgent != null) { 
				if (fHarvesterMetricProperty.isEnabled()) {
					// this value is reported when harvester metric is enabled
					try {
						IIntegerFluctuatingCounterDataAccumulator accumulator = fAgent
								.IAgent_getDataAccumulatorFactory().safeGetIntegerFluctuatingCounterDataAccumulator(
										kAbortLogTotalMetricString);
						if (accumulator != null && !(accumulator instanceof DataAccumulatorFactory.NullAccumulatorImpl)) {
							accumulator.IIntegerFluctuatingCounterDataAccumulator_increment();
						}
					}
					catch (ThreadDeath td) {
						throw td;
					}
					catch (Throwable e) {
					}
					try {
						ILongIntervalCounterDataAccumulator accumulator = fAgent.IAgent_getDataAccumulatorFactory()
								.safeGetLongIntervalCounterDataAccumulator(kAbortLogMetricString);
						if (accumulator != null && !(accumulator instanceof DataAccumulatorFactory.NullAccumulatorImpl)) {
							accumulator.ILongAggregatingDataAccumulator_recordDataPoint(1);
						}
					}
					catch (ThreadDeath td) {
						throw td;
					}
					catch (Throwable e) {
					}
				}
				int valueOfCounter = fCounter.next();
				try {
					// A negative cap disables the limit. With the default cap of 30, counter
					// values up to 30 are reported, value 31 logs the one-time notice, and higher
					// values are silent until the heartbeat resets the counter.
					if (fMaxAbortLogReportingPerPeriod >= 0 && valueOfCounter > fMaxAbortLogReportingPerPeriod) {
						// do not report
						if (valueOfCounter == fMaxAbortLogReportingPerPeriod + 1) {
							// only the first time
							fAgent
									.IAgent_getModuleFeedback()
									.debug(
											kWilyHarvestingModule,
											"Reached "
													+ valueOfCounter
													+ " stopped transaction traces in the time period of one "
													+ fMaxAbortLogPeriod
													+ ". This is above the clamp limit of "
													+ fMaxAbortLogReportingPerPeriod
													+ ". No more log information will be reported in this time period");
						}
					}
					else {
						reportAbort(th, data);
					}
				}
				catch (ThreadDeath td) {
					throw td;
				}
				catch (Throwable e) {
				}
			}
		}

		/**
		 * Builds the report only when debug output is enabled for this module: the message, every
		 * stack trace along the cause chain, the tree path from root to cursor, and up to 66
		 * virtual stack elements. Each step sits in its own try block so a failing toString costs
		 * only that line.
		 */
		private void reportAbort(Throwable th, IStackElement data) {
			if (fAgent.IAgent_getModuleFeedback().isDebugEnabled(kWilyHarvestingModule)) {
				// Falls back from the localized message to the plain message and then to toString,
				// so the log line never shows null.
				String localizedMessage = th.getLocalizedMessage();
				if (localizedMessage == null) {
					localizedMessage = th.getMessage();
				}
				if (localizedMessage == null) {
					localizedMessage = th.toString();
				}
				fAgent.IAgent_getModuleFeedback().debug(
						kWilyHarvestingModule,
						Thread.currentThread().getName() + " Transaction tracing can't continue: " + localizedMessage);
				WilyStringBuilder result = new WilyStringBuilder("-------------------<start>--------------------");
				result.append("\n").append("Report of stop of transaction tracing").append("\n");
				try {
					result.append("----- Thread and Stack Trace").append("\n");
					String threadSignature = Thread.currentThread().getName();
					result.append("Thread name: ").append(threadSignature).append("]").append("\n");
					result.append(th.toString()).append("\n");
				}
				catch (Exception e) {
				}
				Throwable pivot = th;
				while (pivot != null) {
					try {
						StackTraceElement[] ste = pivot.getStackTrace();
						for (int i = 0; i < ste.length; i++) {
							try {
								result.append("  ").append(ste[i].getClassName()).append(".").append(
										ste[i].getMethodName()).append("(").append(ste[i].getLineNumber()).append(
										"\n");
							}
							catch (Exception e) {
							}
						}
						pivot = pivot.getCause();
						if (pivot != null) {
							result.append("Caused by").append("\n");
						}
					}
					catch (Exception e) {
					}
				}
				result.append("----- Transaction Structure path").append("\n");
				try {
					ITransactionElement leaf = data.getCursor();
					int leafCounter = 0;
					if (leaf != null) {
						// Elements are prepended while walking from the cursor to the root, so the
						// root comes first. For a root R with child C the path grows from "->C\n"
						// to "->R->C\n". The substring then drops the trailing newline and caps
						// the text at 2048 characters.
						String path = "\n";
						while (leaf != null) {
							if (leaf instanceof IStringRepresentable) {
								path = "->" + ((IStringRepresentable) leaf).getStringRepresentation() + path;
							}
							else if (leaf instanceof SetElement) {
								leaf = ((SetElement) leaf).getElement();
								if (leaf instanceof IStringRepresentable) {
									path = "->" + ((IStringRepresentable) leaf).getStringRepresentation() + path;
								}
								else if (leaf instanceof ITransactionElement) {
									path = "->" + leaf.toString() + "[" + leaf.countChildren() +"]" + path;
								}
							}
							else if (leaf instanceof ITransactionElement) {
								path = "->" + leaf.toString() + "[" + leaf.countChildren() +"]" + path;
							}
							leaf = leaf.getParent();
							// The post-increment check lets at most 258 ancestors through before
							// the walk stops.
							if (leafCounter++ > 256) {
								break;
							}
						}
						result.append(
								path.substring(0, Math.min(2048, path.length() - 1))).append("\n");
					}
				}
				catch (Exception e) {
				}
				int stackCounter = 0;
				while (data != null) {
					if (data instanceof InvocationData) {
						InvocationData iData = (InvocationData) data;
						result.append("----- Stack Information").append("\n");
						try {
							result.append("Invocation Object: ").append(iData.getInvocationObject().toString()).append(
									"\n");
						}
						catch (Exception e) {
						}
						try {
							result.append("Invocation class: ").append(iData.getInvocationObject().getClass().getName())
									.append("\n");
						}
						catch (Exception e) {
						}
						try {
							ITracer[] tracers = iData.getTracersByType(null);
							for (int i = 0; i < tracers.length; i++) {
								try {
									result.append(tracers[i].getClass().getName()).append(";").append(
											iData.getComponentNameAt(i)).append("\n");
								}
								catch (Exception e) {
								}
							}
						}
						catch (Exception e) {
						}
					}
					else if (data instanceof VirtualElement) {
						try {
							VirtualElement element = (VirtualElement) data;
							result.append("-------------").append("\n");
							result.append(element.getComponentName()).append("\n");
						}
						catch (Exception e) {
						}
					}
					data = data.getParent();
					// Same post-increment bound: at most 66 stack elements are described.
					if (stackCounter++ > 64) {
						break;
					}
				}
				result.append("-------------------<end>----------------------").append("\n");
				fAgent.IAgent_getModuleFeedback().debug(kWilyHarvestingModule, result.toString());
			}
		}
	}

	public void abortTransaction(Throwable th, IStackElement data) {
		// Order matters: the superclass abort runs first, then the report is logged, then the
		// stall point for the owning thread is removed, falling back to the current thread. Both
		// stop flags are set on the collect status, falling back to the thread's current one.
		// Finally every InvocationData except the root of the stack is put into emergency mode.
		super.abortTransaction(th, data);
		logAbortTransaction(th, data);
		Runnable t = data.getMyThread();
		if (t == null) {
			t = Thread.currentThread();
		}
		StallFeatureBase.getStallPoints().removeWeak(t);
			TransactionCollectStatus tcs = data.getTransactionCollectionStatus();
			if (tcs == null) {
				tcs = VirtualStack.getTransactionCollectStatus();
			}
			if (tcs != null) {
				tcs.setStopTracingFlag(true);
				tcs.setStopCheckingFlag(true);
			}
        StackRecursionHelper.staticSafeRecurseAccessAll(data, kEmergencyCallbackInstance, sMaxTraceableStackDepth);
	}

	public void abortTransactionAsync(Throwable th, IStackElement data) {
		// Applies only when external thread ids are in use and the data knows its thread. Unlike
		// abortTransaction it skips the superclass abort, clears the external thread and uses the
		// cleaner that also covers the root InvocationData. With no collect status on the data,
		// there is no fallback lookup.
		ITransactionCacheProviderFactory stack = InvocationData.getCacheHelper();
		Runnable t = data.getMyThread();
		if (stack.isUseExternalThreadId() && t != null) {
			logAbortTransaction(th, data);
			stack.clearExternalThread(t);
			StallFeatureBase.getStallPoints().removeWeak(t);
			TransactionCollectStatus tcs = data.getTransactionCollectionStatus();
			if (tcs != null) {
				tcs.setStopTracingFlag(true);
				tcs.setStopCheckingFlag(true);
			}
			StackRecursionHelper.staticSafeRecurseAccessAll(data, cleanupAllDataEmergencyCallback, sMaxTraceableStackDepth);
		}
	}

	private void logAbortTransaction(Throwable th, IStackElement data) {
		logger.log(th, data);
	}

	public boolean notifyNewElement(ITransactionElementProvider provider, Object key, int tracerIndex,
			IStackElement data, ITransactionElement parent) {
		// Returns true when the watchdog accepts the new element. A veto is counted in the
		// vetoed-elements sustainability metric when harvester metrics are enabled, and false is
		// returned.
		if (fChecker.checkAddedElement()) {
			return true;
		}
		if (fHarvesterMetricProperty.isEnabled()) {
			try {
				ILongIntervalCounterDataAccumulator accumulator = getAgent().IAgent_getDataAccumulatorFactory()
						.safeGetLongIntervalCounterDataAccumulator(
								"Agent Stats|Sustainability|Memory Model:Vetoed Elements");
				accumulator.ILongIntervalCounterDataAccumulator_addSingleIncident();
			}
			catch (ThreadDeath td) {
				throw td;
			}
			catch (Throwable e) {
			}
		}
		return false;
	}

	/**
	 * Keeps the counters of the previous run so the next run can measure growth. The initial array
	 * is all zeros, so the first check sees 100 percent growth and ages whenever the percentage
	 * level is below 100.
	 */
	private final class AgingTransactionStructureNodesBehavior implements ITimestampedRunnable {

		volatile long[] numberOfElements = new long[3];

		public void ITimestampedRunnable_execute(long nowInMillis) {
			IModuleFeedbackChannel feedback = getAgent().IAgent_getModuleFeedback();
			boolean isDebugEnabled = feedback.isDebugEnabled(kWilyHarvestingModule);
			try {
				numberOfElements = ageTransactionStructureAndReturnCount(nowInMillis, numberOfElements);
			}
			catch (ThreadDeath td) {
				throw td;
			}
			catch (Throwable t) {
				if (isDebugEnabled) {
					feedback.debug(kWilyHarvestingModule, "Error while checking transaction structure for aging", t);
				}
			}
		}
	}

	/**
	 * Counting and timestamp propagation run synchronously on the heartbeat thread, while the
	 * aging decision and the traversal run later on fAgeAllQueue. The returned counters become the
	 * baseline for the next check even if no aging follows.
	 */
	private long[] ageTransactionStructureAndReturnCount(final long nowInMillis, final long[] previousNumberOfElements) {
		final long[] newCounters = prepareTransactionStructureForAgingAndReturnCount();
		fAgeAllQueue.IExecutionQueue_addExecutableItem(new IExecutableItem() {

			public boolean IExecutableItem_shouldStillExecute() {
				return true;
			}

			public void IExecutableItem_executionAborted() {
			}

			public void IExecutableItem_execute() {
				boolean isDebugEnabled = fAgent.IAgent_getModuleFeedback().isDebugEnabled(kWilyHarvestingModule);
				// Growth relative to the previous count. 1000 elements growing to 1100 gives 10
				// percent, over the default level of 5, so aging runs. A previous count of 0 is
				// treated as 100 percent.
				double percentageIncrease = previousNumberOfElements[0] == 0L ? 100 : 100
						* ((newCounters[0] - previousNumberOfElements[0]) / (double) previousNumberOfElements[0]);
				if (percentageIncrease > fPercentageAttentionLevel || newCounters[0] > fAbsoluteAttentionLevel
						|| fAbsoluteAttentionLevel == 0) {
					if (isDebugEnabled) {
						fAgent.IAgent_getModuleFeedback().debug(kWilyHarvestingModule, "Executing aging");
						fAgent.IAgent_getModuleFeedback().debug(kWilyHarvestingModule,
								"percentageIncrease = " + percentageIncrease);
						fAgent.IAgent_getModuleFeedback().debug(kWilyHarvestingModule,
								"Elements = " + newCounters[0]);
						fAgent.IAgent_getModuleFeedback().debug(kWilyHarvestingModule,
								"fAbsoluteAttentionLevel = " + fAbsoluteAttentionLevel);
						fAgent.IAgent_getModuleFeedback().debug(kWilyHarvestingModule,
								"fPercentageAttentionLevel = " + fPercentageAttentionLevel);
						fAgent.IAgent_getModuleFeedback().debug(kWilyHarvestingModule,
								"percentageIncrease > fPercentageAttentionLevel "
										+ (percentageIncrease > fPercentageAttentionLevel));
						fAgent.IAgent_getModuleFeedback().debug(kWilyHarvestingModule,
								"elements >  fAbsoluteAttentionLevel "
										+ (newCounters[0] > fAbsoluteAttentionLevel));
						fAgent.IAgent_getModuleFeedback().debug(kWilyHarvestingModule,
								"fAbsoluteAttentionLevel == 0 " + (fAbsoluteAttentionLevel == 0));
					}
					try {
						// The watchdog allows one aging pass at a time. A concurrent one is
						// skipped with a debug line, and the finally block releases the claim.
						if (!fChecker.setIsExecutingAging(this)) {
							if (isDebugEnabled) {
								fAgent.IAgent_getModuleFeedback().debug(kWilyHarvestingModule,
										"Executing aging not performed because " + fChecker.fStartedAging.get() + " is already aging");
							}
						}
						else {
							ITransactionElement root = getRoot();
							IChildEditor editor = new VerifyAgingChildrenEditor(fAgent.IAgent_getModuleFeedback(),
									nowInMillis, fAgingTime, kDoubleBufferConstant);
							// A true result means the time budget ran out before the whole tree
							// was visited.
							if (executeAging(root, editor)) {
								if (isDebugEnabled) {
									fAgent.IAgent_getModuleFeedback().debug(kWilyHarvestingModule,
											"Executing aging failed, aging all");
								}
							}
						}
					}
					finally {
						fChecker.unsetIsExecutingAging(this);
					}
					if (isDebugEnabled) {
						fAgent.IAgent_getModuleFeedback().debug(kWilyHarvestingModule, "End Executing aging");
					}
				}
			}
		});
		return newCounters;
	}

	/**
	 * Walks the structure from the root, offering children to the editor, then drops global
	 * gatherers whose referring elements are gone. Returns true when the time limit forced an early exit.
	 */
	boolean executeAging(ITransactionElement root, final IChildEditor editor) {
		// Depth-first walk with an explicit stack. Each visited editable element offers its
		// children to localEditor, and children that the wrapped editor keeps, and that are
		// editable, are pushed to be visited later. The time budget fAgingDurationMax is checked
		// after every removal decision and after every visited element, so even a single wide node
		// can stop the walk.
		boolean isAgingDebugActive = fHarvesterMetricProperty.isEnabled();
		long start = 0;
		if (isAgingDebugActive) {
			start = System.currentTimeMillis();
		}
		IModuleFeedbackChannel feedback = getAgent().IAgent_getModuleFeedback();
		boolean isTraceEnabled = feedback.isTraceEnabled(kWilyHarvestingModule);
		boolean isDebugEnabled = feedback.isDebugEnabled(kWilyHarvestingModule);
		final long startTime = System.currentTimeMillis();
		final Stack target = new Stack();
		final int[] countRemoved = new int[1];
		int[] countExecuted = new int[1];
		final boolean[] forceExit = new boolean[1];
		forceExit[0] = false;
		final IChildEditor localEditor = new IChildEditor() {

			// Counts subtrees the wrapped editor removed, and queues children it kept so their own
			// children get examined later.
			public boolean removeElement(ITransactionElement e, Object key) {
				boolean result = editor.removeElement(e, key);
				if (result) {
					countRemoved[0]++;
				}
				else {
					if (e instanceof IEditableTransactionElement) {
						target.push(e);
					}
				}

				long elapsed = System.currentTimeMillis() - startTime;
				if (elapsed > fAgingDurationMax) {
					if (isDebugEnabled) {
						feedback.debug(kWilyHarvestingModule, "The aging process started at " + new Date(startTime)
								+ " took more than " + fAgingDurationMax + " ms.");
					}
					forceExit[0] = true;
				}

				return result;
			}

			public void onPostRemove(ITransactionElement removed) {
				editor.onPostRemove(removed);
			}
		};
		target.push(getRoot());
		while (!target.isEmpty() && !forceExit[0]) {
			ITransactionElement cursor = (ITransactionElement) target.pop();
			// A SetElement is unwrapped once to reach the element whose children are edited.
			if (cursor instanceof SetElement) {
				cursor = ((SetElement) cursor).element;
			}
			IEditableTransactionElement element = null;
			if (cursor instanceof IEditableTransactionElement) {
				element = (IEditableTransactionElement) cursor;
			}
			if (element != null) {
				element.offerChildrenForEdit(localEditor);
				countExecuted[0]++;
			}
			long elapsed = System.currentTimeMillis() - startTime;
			if (elapsed > fAgingDurationMax) {
				forceExit[0] = true;
			}
			if (forceExit[0] && isDebugEnabled) {
				feedback.debug(kWilyHarvestingModule, "The aging process started at " + new Date(startTime)
						+ " took more than " + fAgingDurationMax + " ms. Ending it now. Elements left in the stack"
						+ target.size() + "; processed elements: " + countExecuted[0]);
			}
		}
		if (isTraceEnabled) {
			feedback.trace(kWilyHarvestingModule, "aged out " + countRemoved[0] + " subtrees");
		}
		long start2 = System.currentTimeMillis();
		int removedGlobalGatherers = 0;
		int removedGlobalGathererElements = 0;
		int consideredGlobalGatherersElement = 0;
		int consideredGlobalGatherersElementThatAreEmpty = 0;
		int numberOfEntries = 0;
		// Second phase: a repository whose referrer set holds no live reference, including an
		// empty set, loses every globalGatherers entry pointing to it, and then its referrer set.
		// The set is checked again just before each removal because elements may have registered
		// in the meantime. globalGatherers is scanned once per dead repository.
		Iterator i = globalGatherersElements.entrySet().iterator();
		while (i.hasNext()) {
			Map.Entry e = (Map.Entry) i.next();
			numberOfEntries++;
			Collection map = (Collection) e.getValue();
			// This call also prunes cleared references from the set, so the size difference below
			// counts entries that were already cleared.
			int countNotNull = isCleanOrNullWeakReferenceCollection(map);
			consideredGlobalGatherersElement += map.size();
			consideredGlobalGatherersElementThatAreEmpty += map.size() - countNotNull; 
			if (countNotNull == 0) {
				IRepository rep = (IRepository) e.getKey();
				// remove the global gatherers whose repository has no live referring element left
				Iterator j = globalGatherers.entrySet().iterator();
				while (j.hasNext()) {
					Map.Entry ej = (Map.Entry) j.next();
					// Repositories are compared by identity, matching how
					// putIntoGlobalGathererIfAbsent hands out one shared instance per key.
					if (ej.getValue() == rep) {
						Collection gatherers = (Collection) globalGatherersElements.get(rep);
						if (gatherers != null && isCleanOrNullWeakReferenceCollection(gatherers) == 0) {
							j.remove();
							if (isTraceEnabled) {
								feedback.trace(kWilyHarvestingModule, "Repository " + rep + " is aging out");
							}
							removedGlobalGatherers++;
						}
					}
				}
				Collection gatherers = (Collection) globalGatherersElements.get(rep);
				if (gatherers != null && isCleanOrNullWeakReferenceCollection(gatherers) == 0) {
					i.remove();
					removedGlobalGathererElements++;
				}
			}
		}
		if (isAgingDebugActive) {
			logGathererStructureSize(consideredGlobalGatherersElement);
			logGathererStructureNullSize(consideredGlobalGatherersElementThatAreEmpty);
			logGathererSize(globalGatherers.size());
			logGathererRemoved(removedGlobalGatherers);
			logGathererElementsRemoved(removedGlobalGathererElements);
		}
		if (isTraceEnabled) {
			feedback.trace(kWilyHarvestingModule,
					"consideredGlobalGatherersElement: " + consideredGlobalGatherersElement
							+ ";  consideredGlobalGatherersElementThatAreEmpty:  "
							+ consideredGlobalGatherersElementThatAreEmpty + "; removedGlobalGatherers: "
							+ removedGlobalGatherers + "; remaining global gatherers = "
							+ globalGatherers.size());
		}

		long end = System.currentTimeMillis();
		// start is only set when harvester metrics are on, and the elapsed times are only logged
		// in that case, so the meaningless values computed otherwise are never used.
		long time = end - start;
		long time2 = end - start2;
		if (isAgingDebugActive) {
			logTimeToAgeInGlobal(time2);
			logTimeToAge((int) time);
			logNodesAged(countRemoved[0]);
		}
		return forceExit[0];
	}

	/**
	 * Returns the number of still-live references and removes the cleared ones through the
	 * sentinel list. For a set holding one live reference and two cleared ones it returns 1 and
	 * leaves a single entry. An empty collection returns 0 at once and is therefore treated as
	 * unreferenced.
	 */
	private int isCleanOrNullWeakReferenceCollection(Collection collection) {
		if (collection.size() == 0) {
			return 0;
		}
		Iterator i = collection.iterator();
		int result = 0;
		boolean hasNulls = false;
		if (i.hasNext()) {
			while (i.hasNext()) {
				WeakReference wr = (WeakReference) i.next();
				if (wr.get() != null) {
					result++;
				}
				else {
					hasNulls = true;
				}
			}
		}
		if (hasNulls) {
			Collection toBeUsed = (Collection) kListUsedToRemoveNullWeakReferences.get();
			if (toBeUsed != null) {
				collection.removeAll(toBeUsed);
			}
		}
		return result;
	}

	/**
	 * Iterative post-order walk. An element is processed once it has no children, or once the
	 * element processed just before it is one of its children, which means its pushed children are
	 * finished. counters[0] receives the number of processed elements. Each parent is touched with
	 * the newer of its own timestamp and the child's, so a parent ends up at least as recent as
	 * its most recently used descendant.
	 */
	protected void updateAllPaths(ITransactionElement cursor, long[] counters) {
		Stack stack = new Stack();
		stack.push(cursor);
		long nowTimeStamp = System.currentTimeMillis();
		long sumOfTimeStamps = 0L;
		long countOfTimeStamps = 0L;
		ITransactionElement pivot = cursor;
		ITransactionElement next = cursor;
		while (!stack.isEmpty()) {
			next = (ITransactionElement) stack.peek();
			boolean processNow = true;
			Iterator children = next.iterateChildren();
			if (children != null && children.hasNext()) {
				processNow = false;
				while (children.hasNext()) {
					ITransactionElement child = (ITransactionElement) children.next();
					// Seeing the previously processed element among the children means the walk
					// has returned from this subtree, so the element can now be processed. Pushing
					// the children again here would loop forever.
					if (child == pivot) {
						processNow = true;
						break;
					}
				}
				if (!processNow) {
					children = next.iterateChildren();
					while (children.hasNext()) {
						stack.push((ITransactionElement) children.next());
					}
				}
			}
			if (processNow) {
				counters[0]++;
				long timeStamp = next.lastTouched();
				// 0 and the two long extremes are treated as markers, not real timestamps, and are
				// left out of both the average and the propagation.
				if (timeStamp != 0 && timeStamp != Long.MAX_VALUE && timeStamp != Long.MIN_VALUE) {
					sumOfTimeStamps += (nowTimeStamp - timeStamp);
					countOfTimeStamps++;
					ITransactionElement parent = next.getParent();
					if (parent != null) {
						long maxBetweenNextAndParent = Math.max(timeStamp, parent.lastTouched());
						parent.touch(maxBetweenNextAndParent);
					}
				}
				stack.pop();
				pivot = next;
			}
		}
		// counters[1] is the mean last-touched time. With now at 10,000 and elements touched at
		// 9,000 and 7,000, the ages 1,000 and 3,000 average 2,000 by integer division, giving
		// 8,000.
		counters[1] = nowTimeStamp - sumOfTimeStamps / countOfTimeStamps;
	}

	long[] prepareTransactionStructureForAgingAndReturnCount() {
		long start = 0L;
		if (fHarvesterMetricProperty.isEnabled()) {
			start = System.currentTimeMillis();
		}
		// Only slots 0 (element count) and 1 (mean timestamp) are filled here. Slot 2 is left at
		// 0.
		long[] counters = new long[3];
		updateAllPaths(getRoot(), counters);
		if (fHarvesterMetricProperty.isEnabled()) {
			long end = System.currentTimeMillis();
			long time = end - start;
			logTimeToPrepareAging(time);
			logDataStructureSize((int) counters[0]);
		}
		return counters;
	}

	public Object getFromKeyCacheMap(Object objectKey) {
		if (fKeyCacheMap != null) {
			return fKeyCacheMap.getWeak(objectKey);
		}
		return null;
	}

	public Object putInKeyCacheMap(Object objectKey, Object blameComponent) {
		if (fKeyCacheMap != null) {
			return fKeyCacheMap.putWeak(objectKey, blameComponent);
		}
		return blameComponent;
	}
	
	/**
	 * Counts every popped element, the root included. Only elements that report children and are
	 * editable push their children, through the reader supplied by the stack. The stack is cleared
	 * first so the memory-model behavior can reuse one instance across runs.
	 */
	private int countElements(AChildReadEditorStack target) {

		int numberOfAliveElement = 0;
		target.clear();
		IChildRead read = target.getEditor();
		target.push(getRoot());
		while (!target.isEmpty()) {
			numberOfAliveElement++;
			ITransactionElement cursor = target.pop();
			if (cursor instanceof SetElement) {
				cursor = ((SetElement) cursor).element;
			}
			if (cursor.hasChildren()) {
				IEditableTransactionElement element = null;
				if (cursor instanceof IEditableTransactionElement) {
					element = (IEditableTransactionElement) cursor;
				}
				if (element != null) {
					element.offerChildrenForRead(read);
				}

			}
		}
		if (fHarvesterMetricProperty.isEnabled()) {
			logDataStructureCount(numberOfAliveElement);
		}
		if (fAgent.IAgent_getModuleFeedback().isDebugEnabled(kWilyHarvestingModule)) {
			fAgent.IAgent_getModuleFeedback().debug(kWilyHarvestingModule,
					"Transaction structure count = " + numberOfAliveElement);
		}
		return numberOfAliveElement;
	}
	
	/**
	 * Static entry point that uses a fresh stack each time, leaving the stack owned by the
	 * memory-model behavior untouched.
	 */
	public final static int countElements() {
		return getInstance().countElements(new AChildReadEditorStack());
	}

	/**
	 * Drops the agent, watchdog, key cache, tracker and both gatherer maps, and empties the fetch
	 * handle without killing its behavior. The root is then cleared reflectively through a method
	 * named clear declared on its direct superclass. Any reflective failure propagates as the
	 * declared Exception.
	 */
	private void clear() throws Exception {
		fAgent = null;
		fChecker = null;
		fKeyCacheMap = null;
		fTracker = null;
		globalGatherers.clear();
		globalGatherersElements.clear();
		appMapFetchingBehavior.getAndSet(null);
		Method clear = getRoot().getClass().getSuperclass().getDeclaredMethod("clear");
		clear.setAccessible(true);
		clear.invoke(getRoot());
	}

	/**
	 * Each run counts the nodes, hands the total to the watchdog for its creation check, and
	 * refreshes the static developmentDebug flag.
	 */
	private final class CountTransactionStructureElementsBehavior implements ITimestampedRunnable {

		final AChildReadEditorStack target = new AChildReadEditorStack();

		public void ITimestampedRunnable_execute(long nowInMillis) {
			int elements = countElements(target);
			fChecker.setTotalNumberOfNodesAsOfNow(elements);
			fChecker.checkTransactionStructure(elements);
			developmentDebug = getAgent().IAgent_getModuleFeedback().isTraceEnabled(
					kStackModule);
			
		}
	}

	/**
	 * Each run advances the AppMap aging counter. Its period is the value from the server or the
	 * override property, and never below 15000 ms.
	 */
	private final class AgingTransactionStructureAppMapBehavior implements ITimestampedRunnable {

		public void ITimestampedRunnable_execute(long nowInMillis) {
			getAgent().IAgent_getModuleFeedback().debug(kWilyHarvestingModule,
					"Advancing AppMap aging counter.");
			advanceAppMapAgingCounter();
		}
	}

	private static final class CrossProcessCorrelationTransactionCallback implements SharedCrossProcessData.IOnCorrelationIncomingCallBack {

		/**
		 * Correlations without a blame key leave the virtual stack untouched. The same static
		 * provider serves both as element provider and as instance provider.
		 */
		public void doOnCorrelation(SharedCrossProcessData data) {
			String key = data.getCorrelationBlameKey();
			if (key != null) {
				VirtualStack.pushPlaceholder(key, kDefaultCrossCorrelationProvider,
						(ITransactionInstanceProvider) kDefaultCrossCorrelationProvider);
			}
		}
	}

	/**
	 * Kills any previous fetch behavior, then schedules a new one with a 1000 ms wait. Its name is
	 * prefixed with the current time in milliseconds, so successive instances get distinct names.
	 * Nothing is scheduled without an agent or a common heartbeat.
	 */
	private void restartAppMapFetchingBehavior() {
		WaitAndExecuteBehavior currentBehavior = (WaitAndExecuteBehavior) appMapFetchingBehavior.getAndSet(null);
		if (currentBehavior != null) {
			currentBehavior.kill();
		}
		IAgent agent = getAgent();
		if (agent != null) {
			IntervalHeartbeat ih = agent.IAgent_getCommonHeartbeat();
			if (ih != null) {
				WaitAndExecuteBehavior fetchAppMapGranularityFromServer = new FetchGranularityFromEmBehavior(ih, 1000,
						System.currentTimeMillis() + "Fetch App Map Granularity for Wily Transaction Structure");
				if (!appMapFetchingBehavior.compareAndSet(null, fetchAppMapGranularityFromServer)) {
					fetchAppMapGranularityFromServer.kill();
				}
			}
		}
	}

	/**
	 * Runs the aging check every fCleanerInterval milliseconds, 30000 by default, on the common
	 * heartbeat.
	 */
	private void restartAging() {
		IRegisteredBehavior currentBehavior = (IRegisteredBehavior) agingHandle.getAndSet(null);
		if (currentBehavior != null) {
			currentBehavior.close();
		}
		IRegisteredBehavior agingBehavior = fAgent.IAgent_getCommonHeartbeat().addBehavior(
				new AgingTransactionStructureNodesBehavior(), "Aging Transaction Structure Behavior", true,
				fCleanerInterval, false);
		if (!agingHandle.compareAndSet(null, agingBehavior)) {
			agingBehavior.close();
		}
	}

	/**
	 * The discovery-trace period in AsyncVirtualStack is set before the heartbeat behavior is
	 * swapped, so both use the same value.
	 */
	private void restartAppMapAging(long appMapAging) {
		AsyncVirtualStack.disoveryTraceAgingPeriod = appMapAging;
		IRegisteredBehavior currentBehavior = (IRegisteredBehavior) agingTransactionStructureHandle.getAndSet(null);
		if (currentBehavior != null) {
			currentBehavior.close();
		}
		IRegisteredBehavior agingBehavior = fAgent.IAgent_getCommonHeartbeat().addBehavior(
				new AgingTransactionStructureAppMapBehavior(), "AppMap Aging Transaction Structure Behavior", true,
				appMapAging, true);
		if (!agingTransactionStructureHandle.compareAndSet(null, agingBehavior)) {
			agingBehavior.close();
		}
	}

	private void restartMemoryModel() {
		IRegisteredBehavior currentBehavior = (IRegisteredBehavior) memoryModelHandle.getAndSet(null);
		if (currentBehavior != null) {
			currentBehavior.close();
		}
		// A non-positive interval leaves the node-count behavior unscheduled after the old one has
		// been closed.
		if (fMemoryModelInterval > 0) {
			IRegisteredBehavior memoryModelBehavior = fAgent.IAgent_getCommonHeartbeat().addBehavior(
					new CountTransactionStructureElementsBehavior(), "Memory Model Behavior", true,
					fMemoryModelInterval, false);
			if (!memoryModelHandle.compareAndSet(null, memoryModelBehavior)) {
				memoryModelBehavior.close();
			}
		}
	}

	private void restartCleanup() {
		IRegisteredBehavior currentBehavior = (IRegisteredBehavior) cleanupHandle.getAndSet(null);
		if (currentBehavior != null) {
			currentBehavior.close();
		}
		// Scheduled on the configuration heartbeat every 120000 ms. ThreadDeath is rethrown, and
		// every other failure is swallowed so none of them reach the heartbeat.
		IRegisteredBehavior memoryModelBehavior = fAgent.IAgent_getConfigHeartbeat().addBehavior(
				new ITimestampedRunnable() {

					public void ITimestampedRunnable_execute(long nowInMillis) {
						try {
							getAgent().IAgent_getModuleFeedback().trace(
									kWilyHarvestingModule,
									"Cleaning the concurrent harvest structures");
							cleanupConcurrentHarvestStructures();
						}
						catch (ThreadDeath td) {
							throw td;
						}
						catch (Throwable t) {
						}
					}

				}, "Cleanup new data structures Behavior", true, kCleanupInterval, false);
		if (!cleanupHandle.compareAndSet(null, memoryModelBehavior)) {
			memoryModelBehavior.close();
		}
	}

	public void ageImmediately(final InvocationData data) {
		// Queued on fAgeAllQueue, so it runs one item at a time with the periodic aging work. The
		// root offers its children to a RemoveSubtreeEditor aimed at the transaction's start
		// element.
		fAgeAllQueue.IExecutionQueue_addExecutableItem(new IExecutableItem() {

			public boolean IExecutableItem_shouldStillExecute() {
				return true;
			}

			public void IExecutableItem_executionAborted() {
			}

			public void IExecutableItem_execute() {
				if (fAgent.IAgent_getModuleFeedback().isDebugEnabled()) {
					fAgent.IAgent_getModuleFeedback().debug("Executing aging from invocation data immediately");
				}
				((IEditableTransactionElement) getRoot()).offerChildrenForEdit(new RemoveSubtreeEditor(getAgent()
						.IAgent_getModuleFeedback(), data.getStartTransactionElement()));
				if (fAgent.IAgent_getModuleFeedback().isDebugEnabled()) {
					fAgent.IAgent_getModuleFeedback().debug("End executing aging from invocation data immediately");
				}
			}
		});
	}

	public void ageImmediately(final ITransactionElement element) {
		// Same as the InvocationData variant, but the subtree to remove is named directly by the
		// element.
		fAgeAllQueue.IExecutionQueue_addExecutableItem(new IExecutableItem() {

			public boolean IExecutableItem_shouldStillExecute() {
				return true;
			}

			public void IExecutableItem_executionAborted() {
			}

			public void IExecutableItem_execute() {
				if (fAgent.IAgent_getModuleFeedback().isDebugEnabled()) {
					fAgent.IAgent_getModuleFeedback().debug("Executing aging from invocation data immediately");
				}
				((IEditableTransactionElement) getRoot()).offerChildrenForEdit(new RemoveSubtreeEditor(getAgent()
						.IAgent_getModuleFeedback(), element));
				if (fAgent.IAgent_getModuleFeedback().isDebugEnabled()) {
					fAgent.IAgent_getModuleFeedback().debug("End executing aging from invocation data immediately");
				}
			}
		});
	}

	public void ageAllImmediately() {
		// The editor removes every child of the root. onPostRemove then walks each removed
		// subtree, notifying every element and clearing its children. Children are read onto the
		// stack before clearAllChildren runs, so the walk still reaches them. The emergency metric
		// records a count of 1 per run rather than the time taken.
		fAgeAllQueue.IExecutionQueue_addExecutableItem(new IExecutableItem() {

			public boolean IExecutableItem_shouldStillExecute() {
				return true;
			}

			public void IExecutableItem_executionAborted() {
			}

			public void IExecutableItem_execute() {
				long start = 0L;
				if (fHarvesterMetricProperty.isEnabled()) {
					start = System.currentTimeMillis();
				}
				fAgent.IAgent_getModuleFeedback().debug("Executing aging all immediately");
				((IEditableTransactionElement) getRoot()).offerChildrenForEdit(new IChildEditor() {

					public boolean removeElement(ITransactionElement e, Object key) {
						return true;
					}

					public void onPostRemove(ITransactionElement removed) {
						// notify and clear the whole removed subtree
						AChildReadEditorStack stack = new AChildReadEditorStack();
						stack.push(removed);
						IChildRead read = stack.getEditor();
						while (!stack.isEmpty()) {
							ITransactionElement e = stack.pop();
							if (e != null) {
								e.notifyRemoved();
								if (e instanceof IEditableTransactionElement) {
									IEditableTransactionElement ee = (IEditableTransactionElement) e;
									ee.offerChildrenForRead(read);
									ee.clearAllChildren();
								}
							}
						}
					}
				});
				fAgent.IAgent_getModuleFeedback().debug("End executing aging all immediately");
				if (fHarvesterMetricProperty.isEnabled()) {
					long end = System.currentTimeMillis();
					int time = (int) (end - start);
					logEmergencyAging(time);
				}
			}
		});
	}

	public void ageBizTrxDataImmediately(final long bizId) {
		// Runs on the agent's shared async queue, not fAgeAllQueue, through executeAging, so the
		// time budget and the gatherer cleanup both apply. The editor is built when the item is
		// created, not when it runs.
		getAgent().IAgent_getSharedAsyncQueue().IExecutionQueue_addExecutableItem(new IExecutableItem() {

			final IChildEditor bizTrxEditor = new BizTCChildrenEditor(fAgent.IAgent_getModuleFeedback(), bizId);

			public boolean IExecutableItem_shouldStillExecute() {
				return true;
			}

			public void IExecutableItem_executionAborted() {
			}

			public void IExecutableItem_execute() {
				ITransactionElement root = getRoot();
				executeAging(root, bizTrxEditor);
			}
		});
	}

	public void ageFeatureDataImmediately(final int agentFeatureIndicant) {
		// Same route as business-transaction aging, with an editor selected by the feature
		// indicator.
		getAgent().IAgent_getSharedAsyncQueue().IExecutionQueue_addExecutableItem(new IExecutableItem() {

			final IChildEditor featureEditor = new FeatureConfigAgingChildrenEditor(fAgent.IAgent_getModuleFeedback(),
					agentFeatureIndicant);

			public boolean IExecutableItem_shouldStillExecute() {
				return true;
			}

			public void IExecutableItem_executionAborted() {
			}

			public void IExecutableItem_execute() {
				ITransactionElement root = getRoot();
				executeAging(root, featureEditor);
			}
		});
	}

	/**
	 * Each hot property below only stores the new value in its field, and code reading that field
	 * sees the change on its next read. Properties with side effects are noted individually.
	 */
	final static class DoGenerateSustainabilityMetricsProperty extends BooleanConfigurationProperty {

		private DoGenerateSustainabilityMetricsProperty(IAgent agent) {
			super(kGenerateSustainabilityMetricsEnablingProperty, Boolean.FALSE, agent.IAgent_getModuleFeedback(),
					kWilyHarvestingModule, agent.IAgent_getStringLocalizer());
		}

		public void set(Object newValue) {
			fGenerateSustainabilityMetrics = ((Boolean) newValue).booleanValue();
		}
	}

	final static class DoGenerateMetricLengthProperty extends PositiveIntegerConfigurationProperty {

		private DoGenerateMetricLengthProperty(IAgent agent) {
			super(kGenerateMetricsLengthProperty, Integer.valueOf(kDefaultTransactionStructureMetricsMaxLength),
					agent.IAgent_getModuleFeedback(), kWilyHarvestingModule, agent.IAgent_getStringLocalizer());
		}

		public void set(Object newValue) {
			fTransactionStructureMetricsMaxLength = ((Integer) newValue).intValue();
		}
	}

	final static class DoGenerateContextualMetricsProperty extends BooleanConfigurationProperty {

		private DoGenerateContextualMetricsProperty(IAgent agent) {
			super(kGenerateContextualMetricsEnablingProperty, Boolean.FALSE, agent.IAgent_getModuleFeedback(),
					kWilyHarvestingModule, agent.IAgent_getStringLocalizer());
		}

		public void set(Object newValue) {
			fGenerateContextualMetrics = ((Boolean) newValue).booleanValue();
		}
	}

	final static class DoBusinessComponentBackendsConfigurationProperty extends BooleanConfigurationProperty {

		private DoBusinessComponentBackendsConfigurationProperty(IAgent agent) {
			super(kBusinessComponentBackendsEnablingProperty, Boolean.FALSE, agent.IAgent_getModuleFeedback(),
					kWilyHarvestingModule, agent.IAgent_getStringLocalizer());
		}

		public void set(Object newValue) {
			fDoBackendForTransactionComponents = ((Boolean) newValue).booleanValue();
		}
	}

	final static class HighConcurrencyConfigurationProperty extends BooleanConfigurationProperty {

		private HighConcurrencyConfigurationProperty(IAgent agent) {
			super(kHighConcurrencyEnablingProperty, Boolean.FALSE, agent.IAgent_getModuleFeedback(),
					kWilyHarvestingModule, agent.IAgent_getStringLocalizer());
		}

		public void set(Object newValue) {
			fSuggestHighConcurrency = ((Boolean) newValue).booleanValue();
		}
	}

	final static class ShouldUseSharedAccumulatorsForSameMetricConfigurationProperty extends BooleanConfigurationProperty {

		private ShouldUseSharedAccumulatorsForSameMetricConfigurationProperty(IAgent agent) {
			super(kShouldUseSharedAccumulatorsForSameMetricProperty, Boolean.TRUE, agent.IAgent_getModuleFeedback(),
					kWilyHarvestingModule, agent.IAgent_getStringLocalizer());
		}

		public void set(Object newValue) {
			fShouldUseSharedAccumulatorsForSameMetric = ((Boolean) newValue).booleanValue();
		}
	}

	final class SynchronizedConfigurationProperty extends BooleanConfigurationProperty {

		private SynchronizedConfigurationProperty(IAgent agent) {
			super(kSynchronizedEnablingProperty, computeSynchronized() ? Boolean.TRUE : Boolean.FALSE, agent
					.IAgent_getModuleFeedback(), kWilyHarvestingModule, agent.IAgent_getStringLocalizer());
		}

		/**
		 * Applies to newly created concurrent counters only. Existing counters keep their
		 * approach, and the info line says which approach is now in force.
		 */
		public void set(Object newValue) {
			fSuggestSynchronizedProperty = ((Boolean) newValue).booleanValue();
			if (fSuggestSynchronizedProperty) {
				getAgent().IAgent_getModuleFeedback().info(kWilyHarvestingModule,
						"Newly created concurrent counters will use synchronized approach");
			}
			else {
				getAgent().IAgent_getModuleFeedback().info(kWilyHarvestingModule,
						"Newly created concurrent counters will use CAS approach");
			}
		}
	}

	final static class TimerConfigurationProperty extends BooleanConfigurationProperty {

		private TimerConfigurationProperty(IAgent agent) {
			super(kTimerEnablingProperty, Boolean.TRUE, agent.IAgent_getModuleFeedback(), kWilyHarvestingModule,
					agent.IAgent_getStringLocalizer());
		}

		public void set(Object newValue) {
			fSuggestTimerProperty = ((Boolean) newValue).booleanValue();
		}
	}

	final static class PerIntervalConfigurationProperty extends BooleanConfigurationProperty {

		private PerIntervalConfigurationProperty(IAgent agent) {
			super(kPerIntervalEnablingProperty, Boolean.TRUE, agent.IAgent_getModuleFeedback(), kWilyHarvestingModule,
					agent.IAgent_getStringLocalizer());
		}

		public void set(Object newValue) {
			fSuggestPerIntervalProperty = ((Boolean) newValue).booleanValue();
		}
	}

	final static class ErrorConfigurationProperty extends BooleanConfigurationProperty {

		private ErrorConfigurationProperty(IAgent agent) {
			super(kErrorEnablingProperty, Boolean.TRUE, agent.IAgent_getModuleFeedback(),
					kWilyHarvestingModule, agent.IAgent_getStringLocalizer());
		}

		public void set(Object newValue) {
			fSuggestErrorProperty = ((Boolean) newValue).booleanValue();
		}
	}

	final static class ConcurrentConfigurationProperty extends BooleanConfigurationProperty {

		private ConcurrentConfigurationProperty(IAgent agent) {
			super(kConcurrentEnablingProperty, Boolean.TRUE, agent.IAgent_getModuleFeedback(), kWilyHarvestingModule,
					agent.IAgent_getStringLocalizer());
		}

		public void set(Object newValue) {
			fSuggestConcurrentProperty = ((Boolean) newValue).booleanValue();
		}
	}

	final static class StallTraceConfigurationProperty extends BooleanConfigurationProperty {

		private StallTraceConfigurationProperty(IAgent agent) {
			super(kStallTraceEnablingProperty, Boolean.TRUE, agent.IAgent_getModuleFeedback(), kWilyHarvestingModule,
					agent.IAgent_getStringLocalizer());
		}

		public void set(Object newValue) {
			fSuggestStallTraceProperty = ((Boolean) newValue).booleanValue();
		}
	}

	private static final class TransactionEnablingProperty extends BooleanConfigurationProperty {

		private TransactionEnablingProperty(String name, Boolean defaultValue, IModuleFeedbackChannel feedback,
				Module module, IStringLocalizer localizer) {
			super(name, defaultValue, feedback, module, localizer);
		}

		public void set(Object newValue) {
			fTransactionTraceEnablingProperty = ((Boolean) newValue).booleanValue();
		}
	}

	private final class TransactionStructureAgingCheckProperty extends PositiveIntegerConfigurationProperty {

		private TransactionStructureAgingCheckProperty(IAgent agent) {
			super(kTransactionStructureAgingCheckProperty, Integer.valueOf(kDefaultClenerInterval),
					agent.IAgent_getModuleFeedback(), kWilyHarvestingModule, agent.IAgent_getStringLocalizer());
		}

		/**
		 * A new check period takes effect at once, because restartAging replaces the scheduled
		 * behavior.
		 */
		public void set(Object newValue) {
			fCleanerInterval = ((Integer) newValue).intValue();
			restartAging();
		}
	}

	private final class TransactionStructureCreationCheckProperty extends PositiveIntegerConfigurationProperty {

		private TransactionStructureCreationCheckProperty(IAgent agent) {
			super(kTransactionStructureCreationCheckProperty, Integer.valueOf(kDefaultMemoryModelInterval),
					agent.IAgent_getModuleFeedback(), kWilyHarvestingModule, agent.IAgent_getStringLocalizer());
		}

		/**
		 * Reschedules the node counter, or leaves it unscheduled when the value is not positive.
		 */
		public void set(Object newValue) {
			fMemoryModelInterval = ((Integer) newValue).intValue();
			restartMemoryModel();
		}
	}

	private static final class TTComponentClampConfigurationProperty extends PositiveIntegerConfigurationProperty {

		private TTComponentClampConfigurationProperty(IAgent agent) {
			// Default clamp of 5000 components per transaction trace, read by
			// conditionalStartTransactionInstanceCreate.
			super(
					"introscope.agent.transactiontrace.componentCountClamp",
					Integer.valueOf(5000),
					"TT_Component_Count_Limit", agent.IAgent_getModuleFeedback(), kWilyHarvestingModule,
					agent.IAgent_getStringLocalizer());
		}

		public void set(Object newValue) {
			fComponentCountClamp = ((Integer) newValue).intValue();
		}
	}

	private static final class IntelligentInstrumentationMinComponentCountConfigurationProperty extends
			PositiveIntegerConfigurationProperty {

		private IntelligentInstrumentationMinComponentCountConfigurationProperty(IAgent agent) {
			// Default of 3 components, the cap applied when intelligent instrumentation keeps
			// recording a rejected trace.
			super("com.dorratra.introscope.agent.intelligentinstrumentation.min.componentcount", Integer.valueOf(3), "TT_Min_Component_Count", agent.IAgent_getModuleFeedback(), kWilyHarvestingModule,
					agent.IAgent_getStringLocalizer());
		}

		public void set(Object newValue) {
			fIntelligentInstrumentationMinComponentCount = ((Integer) newValue).intValue();
		}
	}

	private final class TransactionStructureAgingProperty extends PositiveIntegerConfigurationProperty {

		private TransactionStructureAgingProperty(IAgent agent) {
			super(kTransactionStructureAgingProperty, Integer.valueOf(kDefaultAgingTime), agent.IAgent_getModuleFeedback(),
					kWilyHarvestingModule, agent.IAgent_getStringLocalizer());
		}

		/**
		 * Read on each aging pass when the next VerifyAgingChildrenEditor is created.
		 */
		public void set(Object newValue) {
			fAgingTime = ((Integer) newValue).intValue();
		}
	}

	private final class TransactionStructureAgingDurationMaxProperty extends PositiveIntegerConfigurationProperty {

		private TransactionStructureAgingDurationMaxProperty(IAgent agent) {
			super(kTransactionStructureAgingDurationMaxProperty, Integer.valueOf(kDefaultAgingDurationMax), agent
					.IAgent_getModuleFeedback(), kWilyHarvestingModule, agent.IAgent_getStringLocalizer());
		}

		public void set(Object newValue) {
			fAgingDurationMax = ((Integer) newValue).intValue();
		}
	}

	private final class TransactionStructureAgingAgingPercentageAttentionLevelProperty extends
			PositiveIntegerConfigurationProperty {

		private TransactionStructureAgingAgingPercentageAttentionLevelProperty(IAgent agent) {
			super(kTransactionStructureAgingPercentageAttentionLevelProperty,
					Integer.valueOf(kDefaultAttentionLevel), agent.IAgent_getModuleFeedback(),
					kWilyHarvestingModule, agent.IAgent_getStringLocalizer());
		}

		public void set(Object newValue) {
			fPercentageAttentionLevel = ((Integer) newValue).intValue();
		}
	}

	private final class TransactionStructureAgingAbsoluteAttentionLevelProperty extends
			PositiveIntegerConfigurationProperty {

		private TransactionStructureAgingAbsoluteAttentionLevelProperty(IAgent agent) {
			super(kTransactionStructureAgingAbsoluteAttentionLevelProperty,
					Integer.valueOf(kDefaultAbsoluteAttentionLevel), agent.IAgent_getModuleFeedback(),
					kWilyHarvestingModule, agent.IAgent_getStringLocalizer());
		}

		public void set(Object newValue) {
			fAbsoluteAttentionLevel = ((Integer) newValue).intValue();
		}
	}

	private static final class TransactionStructureCreationAbsoluteAttentionLevelProperty extends
			PositiveIntegerConfigurationProperty {

		private TransactionStructureCreationAbsoluteAttentionLevelProperty(IAgent agent) {
			super(kTransactionStructureCreationAbsoluteAttentionLevelProperty,
					Integer.valueOf(kDefaultCreationAttentionLevel), agent.IAgent_getModuleFeedback(),
					kWilyHarvestingModule, agent.IAgent_getStringLocalizer());
		}

		public void set(Object newValue) {
			// Writes a static on the watchdog class, so every watchdog instance sees the new
			// creation level.
			AElementCreationWatchdog.kAbsoluteCreationAttentionLevel = ((Integer) newValue).intValue();
		}
	}

	private static final class HighConcurrencyStripesConfigurationProperty extends PositiveIntegerConfigurationProperty {

		private HighConcurrencyStripesConfigurationProperty(IAgent agent) {
			super(kHighConcurrencyStripesDefaultProperty, Integer.valueOf(16), agent.IAgent_getModuleFeedback(),
					kWilyHarvestingModule, agent.IAgent_getStringLocalizer());
		}

		public void set(Object newValue) {
			fDefaultNumberOfStripes = ((Integer) newValue).intValue();
		}
	}

	/**
	 * isEnabled needs both the configured property and the sustainability service switch, which
	 * SustainabilityMetricUpdater sets. With only one of them on, harvester metrics stay off.
	 */
	static final class HarvesterSustainabilityMetricsConfigurationProperty extends BooleanConfigurationProperty {

		private volatile boolean areHarvesterMetricsEnabled = false;

		private volatile boolean areSustainabilityMetricsEnabled = false;

		private HarvesterSustainabilityMetricsConfigurationProperty(IAgent agent) {
			super(kHarvesterSustainabilityMetricsEnablingProperty, Boolean.FALSE, agent.IAgent_getModuleFeedback(),
					kWilyHarvestingModule, agent.IAgent_getStringLocalizer());
		}

		public boolean isEnabled() {
			return areSustainabilityMetricsEnabled && areHarvesterMetricsEnabled;
		}

		public void setSustainabilityMetricsEnabled(boolean value) {
			areSustainabilityMetricsEnabled = value;
		}

		public void set(Object newValue) {
			areHarvesterMetricsEnabled = ((Boolean) newValue).booleanValue();
		}
	}

	static final class OptimizeHarvestingConfigurationProperty extends BooleanConfigurationProperty {

		volatile boolean value;

		private OptimizeHarvestingConfigurationProperty(IAgent agent) {
			super(kOptimizeHarvestingEnablingProperty, Boolean.FALSE, agent.IAgent_getModuleFeedback(),
					kWilyHarvestingModule, agent.IAgent_getStringLocalizer());
		}

		public boolean isEnabled() {
			return value;
		}

		public void set(Object newValue) {
			value = ((Boolean) newValue).booleanValue();
		}
	}

	static final class CEMForceTraceConfigurationProperty extends BooleanConfigurationProperty {

		volatile boolean value;

		private CEMForceTraceConfigurationProperty(IAgent agent) {
			super(kCEMForceTraceEnablingProperty, Boolean.FALSE, agent.IAgent_getModuleFeedback(),
					kWilyHarvestingModule, agent.IAgent_getStringLocalizer());
		}

		public boolean isEnabled() {
			return value;
		}

		public void set(Object newValue) {
			value = ((Boolean) newValue).booleanValue();
		}
	}

	static final class CrossJVMFilterEnableProperty extends BooleanConfigurationProperty {

		volatile boolean value;

		private CrossJVMFilterEnableProperty(IAgent agent) {
			super("introscope.agent.transactiontracer.crossjvm.enabled", Boolean.TRUE, agent.IAgent_getModuleFeedback(),
					kWilyHarvestingModule, agent.IAgent_getStringLocalizer());
		}

		public boolean isEnabled() {
			return value;
		}

		public void set(Object newValue) {
			value = ((Boolean) newValue).booleanValue();
		}
	}

	/**
	 * shortValue keeps the low 16 bits, so only values up to 32767 come through unchanged. The
	 * recursion helper is re-initialized with the new depth, and the whole tree is aged away so it
	 * is rebuilt under the new limit.
	 */
	private final class MaxTraceableStackDepthProperty extends PositiveIntegerConfigurationProperty {

		private MaxTraceableStackDepthProperty(IAgent agent) {
			super(kMaxTraceableStackDepthProperty, Integer.valueOf(kDefaultMaxTraceableStackDepth), agent
					.IAgent_getModuleFeedback(), kWilyHarvestingModule, agent.IAgent_getStringLocalizer());
		}

		public void set(Object newValue) {
			WilyTransactionStructure.sMaxTraceableStackDepth = ((Integer)newValue).shortValue();
			StackRecursionHelper.initializeMaxRecursionHelper(WilyTransactionStructure.sMaxTraceableStackDepth);
			ageAllImmediately();
		}
	}

	public static class MaxStalledInvocationDataThresholdProperty extends PositiveIntegerConfigurationProperty {

		private MaxStalledInvocationDataThresholdProperty(IAgent agent) {
			super(kStalledInvocationDataThreshold, Integer.valueOf(kDefaultStalledInvocationDataThreshold), agent
					.IAgent_getModuleFeedback(), kWilyHarvestingModule, agent.IAgent_getStringLocalizer());
		}

		public void set(Object newValue) {
			fstalledInvocationDataThreshold = ((Integer)newValue).intValue();
		}
	}

	/**
	 * Recursion callback used on abort. For each InvocationData it sets blame-point emergency
	 * mode, tells the stall feature about the abort and marks the data as in emergency mode,
	 * returning true. It returns false for other element types.
	 */
	static class EmergencyAllInvocationDataCleaner implements IStackElementCallbackOnRecursion {

		public boolean doOnElement(IStackElement pivot) {
			if (pivot instanceof InvocationData) {
				doOnEmergency((InvocationData) pivot);
				return true;
			}
			return false;
		}

		protected void doOnEmergency(InvocationData data) {
			BlamePointTracer.doOnSetEmergencyMode(data);
			StallFeatureBase.doOnTransactionAbort(data);
			data.setEmergencyMode();
		}
	}

	final static class EmergencyInvocationDataCleaner extends EmergencyAllInvocationDataCleaner {

		/**
		 * Leaves the root InvocationData alone, the one without a parent, so a synchronous abort
		 * spares the outermost element.
		 */
		public boolean doOnElement(IStackElement pivot) {
			if (pivot instanceof InvocationData && pivot.getParent() != null) {
				doOnEmergency((InvocationData) pivot);
				return true;
			}
			return false;
		}
	}

	/**
	 * Stateless instances shared by all aborts: the first skips the root, the second covers every
	 * element.
	 */
	static EmergencyInvocationDataCleaner kEmergencyCallbackInstance = new EmergencyInvocationDataCleaner();

	static EmergencyAllInvocationDataCleaner cleanupAllDataEmergencyCallback = new EmergencyAllInvocationDataCleaner();

	/**
	 * Provides cross-correlation placeholder elements. Every start and end gets a new
	 * ACrossCorrelationElement with this provider, a start also notifies the stack element of the
	 * new correlation key, and no instance elements are ever recorded.
	 */
	final static class DefaultCrossCorrelationProvider implements ITransactionElementProvider, ITransactionInstanceProvider {

		public ITransactionElement getElement(Object key, ITransactionElement parent) {
			// Passes a null data to the start variant, which calls a method on data.
			return getElementOnStartTrace(key, 0, null, parent);
		}

		public boolean isActive() {
			return true;
		}

		public ITransactionElement getElementOnStartTrace(Object key, int tracerIndex, IStackElement data,
														  ITransactionElement parent) {
			data.notifyStackElementOfNewCrossCorrelation(key);
			return new ACrossCorrelationElement(key, parent, true, kDefaultCrossCorrelationProvider);
		}

		public ITransactionElement getElementOnEndTrace(Object key, int tracerIndex, IStackElement data,
														ITransactionElement parent) {
            return new ACrossCorrelationElement(key, parent, false, kDefaultCrossCorrelationProvider);
		}

		public void offerNewTransactionInstanceElementOnEndTrace(int tracerIndex, IStackElement data, ITransactionElement newElement) {
		}

		public ISamplingResult preSample(IStackElement data) {
			// Always declines sampling for cross-correlation elements.
			return ISamplingResult.NO;
		}

		public void offerNewTransactionInstanceElementOnStartTrace(int tracerIndex, IStackElement data,
				ITransactionElement newElement) {
		    // Recording nothing, it lowers the transaction trace component count so a placeholder
		    // does not push the trace towards the clamp.
		    TransactionCollectStatus tcs = data.getTransactionCollectionStatus();
		    if (tcs != null)
		    {
		    	tcs.decrementTxnTraceComponentCount();
		    }
		}

		public void suggestEndTrace(int tracerIndex, IStackElement data, ITransactionElement newElement) {
		}
	}

	/**
	 * Returns false only when the specification version starts with "1.5". "1.8", "17" or a
	 * missing property all give true.
	 */
	private static boolean computeSynchronized() {
		String property = System.getProperty("java.specification.version");
		if (property != null && property.startsWith("1.5")) {
			return false;
		}
		else {
			return true;
		}
	}

	public IExecutionQueue getTransactionStructureQueue() {
		return fAgeAllQueue;
	}

	/**
	 * Returns the trigger of the first metric, in array order, whose attribute URL and type key
	 * appear in the map, or null when none does. A null feedback skips the trace output.
	 */
	public static AgentMetricThresholdTrigger findArtMetricInArrayForThresholdTrigger(AgentMetric[] metrics,
			Map<AgentMetric.AgentMetricKey, AgentMetricThresholdTrigger> thresholds, IModuleFeedbackChannel feedback,
			Module module) {
		for (int i = 0; i < metrics.length; i++) {
			AgentMetric candidateMetric = metrics[i];
			AgentMetric.AgentMetricKey key = new AgentMetric.AgentMetricKey(candidateMetric.getAttributeURL(),
					candidateMetric.getAttributeType());
			AgentMetricThresholdTrigger threshold = thresholds.get(key);
			if (feedback != null) {
				feedback.trace(module, "Auto trace threshold: searching for " + key.toString());
			}
			if (threshold != null) {
				if (feedback != null) {
					feedback.trace(module, "Auto trace threshold: setting " + key.toString() + " to "
							+ threshold.getElapsedTimeThreshold());
				}
				return threshold;
			}
		}
		return null;
	}

	/**
	 * Applies thresholds in three places: every BlameTransactionElement in the tree, the live
	 * referrers of each shared repository whose metrics match, and the async virtual stack. It
	 * returns true when any of them reports a change. feedback is set to null when tracing is off
	 * for the service module, so the callees skip logging.
	 */
	public boolean setElapsedTimeAutoTracingThresholds(AgentMetricThresholdTrigger[] thresholds) {
		IModuleFeedbackChannel feedback = fAgent.IAgent_getModuleFeedback();
		Module module = new Module("IntelligentInstrumentationService");
		if (!feedback.isTraceEnabled(module)) {
			feedback = null;
		}
		HashMap<AgentMetric.AgentMetricKey, AgentMetricThresholdTrigger> thresholdMap = getThresholdMap(thresholds);
		Stack stack = new Stack();
		stack.push(getRoot());
		boolean result = false;
		while (!stack.isEmpty()) {
			ITransactionElement pivot = (ITransactionElement) stack.pop();
			if (pivot instanceof SetElement) {
				pivot = ((SetElement) pivot).element;
			}
			if (pivot instanceof BlameTransactionElement) {
				BlameTransactionElement element = (BlameTransactionElement) pivot;
				boolean res = element.setElapsedTimeAutoTraceThreshold(thresholdMap, feedback, module);
				result = result || res;
			}
			Iterator children = pivot.iterateChildren();
			if (children != null && children.hasNext()) {
				while (children.hasNext()) {
					stack.push((ITransactionElement) children.next());
				}
			}
		}
		Iterator it = iterateOverGlobalGatherer();
		while (it.hasNext()) {
			Map.Entry e = (Map.Entry) it.next();
			AAgentMetricArray metricArray = (AAgentMetricArray) e.getKey();
			AgentMetric[] metrics = metricArray.getMetrics();
			AgentMetricThresholdTrigger threshold = findArtMetricInArrayForThresholdTrigger(metrics, thresholdMap,
					feedback, module);
			if (threshold != null) {
				IRepository rep = (IRepository) e.getValue();
				CopyOnWriteArraySet elements = (CopyOnWriteArraySet) globalGatherersElements.get(rep);
				if (elements != null) {
					Iterator it2 = elements.iterator();
					while (it2.hasNext()) {
						// A collected referrer yields null, which fails the instanceof test and is
						// skipped.
						ITransactionElement element = (ITransactionElement) ((TransitiveWeakReference) it2.next()).get();
						if (element instanceof BlameTransactionElement) {
							((BlameTransactionElement) element)
									.setElapsedTimeAutoTraceThreshold(threshold.getElapsedTimeThreshold());
							result = true;
						}
					}
				}
			}
		}
		result |= AsyncVirtualStack.getInstance(fAgent).setElapsedTimeAutoTraceThreshold(thresholdMap);
		return result;
	}

	/**
	 * Mirror of setElapsedTimeAutoTracingThresholds that removes only the thresholds whose metric
	 * keys appear in the given array.
	 */
	public boolean clearElapsedTimeAutoTracingThresholds(AgentMetricThresholdTrigger[] thresholds) {
		IModuleFeedbackChannel feedback = fAgent.IAgent_getModuleFeedback();
		Module module = new Module("IntelligentInstrumentationService");
		if (!feedback.isTraceEnabled(module)) {
			feedback = null;
		}
		HashMap<AgentMetric.AgentMetricKey, AgentMetricThresholdTrigger> thresholdMap = getThresholdMap(thresholds);
		Stack stack = new Stack();
		stack.push(getRoot());
		boolean result = false;
		while (!stack.isEmpty()) {
			ITransactionElement pivot = (ITransactionElement) stack.pop();
			if (pivot instanceof SetElement) {
				pivot = ((SetElement) pivot).element;
			}
			if (pivot instanceof BlameTransactionElement) {
				BlameTransactionElement element = (BlameTransactionElement) pivot;
				boolean res = element.clearElapsedTimeAutoTraceThreshold(thresholdMap, feedback, module);
				result = result || res;
			}
			Iterator children = pivot.iterateChildren();
			if (children != null && children.hasNext()) {
				while (children.hasNext()) {
					stack.push((ITransactionElement) children.next());
				}
			}
		}
		Iterator it = iterateOverGlobalGatherer();
		while (it.hasNext()) {
			Map.Entry e = (Map.Entry) it.next();
			AAgentMetricArray metricArray = (AAgentMetricArray) e.getKey();
			AgentMetric[] metrics = metricArray.getMetrics();
			AgentMetricThresholdTrigger threshold = findArtMetricInArrayForThresholdTrigger(metrics, thresholdMap,
					feedback, module);
			if (threshold != null) {
				IRepository rep = (IRepository) e.getValue();
				CopyOnWriteArraySet elements = (CopyOnWriteArraySet) globalGatherersElements.get(rep);
				if (elements != null) {
					Iterator it2 = elements.iterator();
					while (it2.hasNext()) {
						ITransactionElement element = (ITransactionElement) ((TransitiveWeakReference) it2.next()).get();
						if (element instanceof BlameTransactionElement) {
							((BlameTransactionElement) element).clearElapsedTimeAutoTraceThreshold();
							result = true;
						}
					}
				}
			}
		}
		result |= AsyncVirtualStack.getInstance(fAgent).clearElapsedTimeAutoTraceThreshold(thresholdMap);
		return result;
	}

	/**
	 * Clears the threshold on every BlameTransactionElement reached from the root, then on the
	 * async virtual stack. No argument filters which thresholds go.
	 */
	public void clearAllElapsedTimeAutoTracingThresholds() {
		IModuleFeedbackChannel feedback = fAgent.IAgent_getModuleFeedback();
		Module module = new Module("IntelligentInstrumentationService");
		if (!feedback.isTraceEnabled(module)) {
			feedback = null;
		}
		Stack stack = new Stack();
		stack.push(getRoot());
		while (!stack.isEmpty()) {
			ITransactionElement pivot = (ITransactionElement) stack.pop();
			if (pivot instanceof SetElement) {
				pivot = ((SetElement) pivot).element;
			}
			if (pivot instanceof BlameTransactionElement) {
				BlameTransactionElement element = (BlameTransactionElement) pivot;
				if (feedback != null) {
					feedback.trace(module, "Auto trace threshold  : clearing " + pivot.toString());
				}
				element.clearElapsedTimeAutoTraceThreshold();
			}
			Iterator children = pivot.iterateChildren();
			if (children != null && children.hasNext()) {
				while (children.hasNext()) {
					stack.push((ITransactionElement) children.next());
				}
			}
		}
		AsyncVirtualStack.getInstance(fAgent).clearAllElapsedTimeAutoTraceThresholds();
	}

	/**
	 * Null entries are skipped. When two triggers share a metric key, the later one in the array
	 * replaces the earlier.
	 */
	private HashMap<AgentMetric.AgentMetricKey, AgentMetricThresholdTrigger> getThresholdMap(AgentMetricThresholdTrigger[] thresholds) {
		HashMap<AgentMetric.AgentMetricKey, AgentMetricThresholdTrigger> thresholdMap = new HashMap<AgentMetric.AgentMetricKey, AgentMetricThresholdTrigger>();
		for (int i = 0; i < thresholds.length; i++) {
			if (thresholds[i] != null) {
				thresholdMap.put(thresholds[i].getMetricKey(), thresholds[i]);
			}
		}
		return thresholdMap;
	}

	private final class SustainabilityMetricUpdater implements ISustainabilityMetricsCallback {

		/**
		 * Skipped entirely in the two lowest overhead modes, including the error metrics at the
		 * end. Map health metrics also need the property and a factory that can report health.
		 * Each map item is isolated so one failure does not stop the rest.
		 */
		public void sustainabilityMetricInterval(long nowInMillis) {
			if (checkWithOverheadMgr()) {
				return;
			}

			if (fConcurrentMapSustainabilityMetrics) {
				IConcurrentMapFactory factory = getAgent().IAgent_getConcurrentMapFactory();
				if (factory != null && factory instanceof IConcurrentMapHealthStatusProvider) {
					DataAccumulatorFactory daf = getAgent().IAgent_getDataAccumulatorFactory();
					IConcurrentMapHealthStatusProvider provider = (IConcurrentMapHealthStatusProvider) factory;
					try {
						IConcurrentMapHealthStatus status = provider.getConcurrentMapHealthStatus();
						for (Iterator i = status.getCurrentHealthStatusItems(); i.hasNext();) {
							try {
								IConcurrentMapHealthStatus.IConcurrentMapHealthStatusItem item = (IConcurrentMapHealthStatus.IConcurrentMapHealthStatusItem) i.next();
								String baseMetricName = "Agent Stats|Sustainability|Singleton Maps|" + item.getName();
								String statusString = getStatusString(item);
								daf.safeGetStringConstantDataAccumulator(baseMetricName + ":type", statusString);
								// max capacity is only recorded for capped maps
								if(item.isCapped())
								{
									daf.safeGetIntegerFluctuatingCounterDataAccumulator(baseMetricName + ":max capacity").IIntegerCounterDataAccumulator_setValue(item.getMaxCapacity());
								}
								daf.safeGetIntegerFluctuatingCounterDataAccumulator(baseMetricName + ":initial capacity").IIntegerCounterDataAccumulator_setValue(item.getStartCapacity());
								daf.safeGetIntegerFluctuatingCounterDataAccumulator(baseMetricName + ":current size").IIntegerCounterDataAccumulator_setValue(item.getCurrentSize());
							}
							catch (ThreadDeath t) {
								throw t;
							}
							catch (Throwable e) {
							}
						}
					}
					catch (Throwable e) {
					}
				}
			}
			SustainabilityService.reportAgentErrorMetrics();
			SustainabilityService.reportAutoProbeErrorCountMetric();
		}

		/**
		 * Builds a label from the map's traits: aging, capped and weak give "Aging, Capped, Weak",
		 * a map with no traits gives "Standard", and a capped-only map gives "Standard, Capped".
		 */
		private String getStatusString(IConcurrentMapHealthStatus.IConcurrentMapHealthStatusItem item) {
			String result = "Standard";
			if (item.isAging()) {
				result = "Aging";
			}
			if (item.isCapped()) {
				result += ", Capped";
			}
			if (item.isWeakKey()) {
				result += (", Weak");
			}
			return result;
		}

		public void sustainabilityMetricsEnabled() {
			fHarvesterMetricProperty.setSustainabilityMetricsEnabled(true);
		}

		public void sustainabilityMetricsDisabled() {
			fHarvesterMetricProperty.setSustainabilityMetricsEnabled(false);
		}
	}

	/**
	 * True in either of the two lowest overhead modes, where extra sustainability work is
	 * suppressed.
	 */
	private static boolean checkWithOverheadMgr() {
		return (OverheadMode.LOW_WITH_ONLY_FRONTEND_BACKEND == OverheadAdministrator.getOverheadMode())
				|| (OverheadMode.ABSOLUTE_LOW == OverheadAdministrator.getOverheadMode());

	}

	final class DoConcurrentMapSustainablityMetricsProperty extends BooleanConfigurationProperty {

		private DoConcurrentMapSustainablityMetricsProperty(IAgent agent) {
			super(fConcurrentMapSustainabilityMetricProperty, Boolean.FALSE, agent.IAgent_getModuleFeedback(),
					kWilyHarvestingModule, agent.IAgent_getStringLocalizer());
		}

		public void set(Object newValue) {
			fConcurrentMapSustainabilityMetrics = ((Boolean) newValue).booleanValue();
		}
	}

	/**
	 * Holds 0 until its property sets it. The intelligent-instrumentation check compares against
	 * it with >, so at 0 the first component already trips the cap.
	 */
	private static volatile int fIntelligentInstrumentationMinComponentCount;

	/**
	 * Cleanup runs only while fShouldCleanup holds, meaning disconnected or not reporting.
	 */
	private void cleanupConcurrentHarvestStructures() {
		if (fShouldCleanup) {
			aggharvester.doCleanup(fAgent);
		}
	}

	private long updateStartTime(long lastExecuted) {
		return 0L;
	}

	private static final String kAgingTotalNodesAged = "Agent Stats|Sustainability|Aging:Aged nodes (total)";

	/**
	 * Records the removed subtree count twice: added to a running total counter and as a data
	 * point of an average. Missing or null accumulators are skipped. ThreadDeath is rethrown and
	 * every other error dropped, the same pattern the logging methods below use.
	 */
	private void logNodesAged(int totalNodesAged) {
		if (fAgent != null) {
			try {
				IIntegerFluctuatingCounterDataAccumulator accumulator = fAgent.IAgent_getDataAccumulatorFactory()
						.safeGetIntegerFluctuatingCounterDataAccumulator(kAgingTotalNodesAged);
				if (accumulator != null && !(accumulator instanceof DataAccumulatorFactory.NullAccumulatorImpl)) {
					accumulator.IIntegerFluctuatingCounterDataAccumulator_add(totalNodesAged);
				}
			}
			catch (ThreadDeath td) {
				throw td;
			}
			catch (Throwable e) {
			}
			try {
				IIntegerAggregatingDataAccumulator accumulator = fAgent.IAgent_getDataAccumulatorFactory()
						.safeGetIntegerAverageDataAccumulator(kAgingNodesAged);
				if (accumulator != null && !(accumulator instanceof DataAccumulatorFactory.NullAccumulatorImpl)) {
					accumulator.IIntegerAggregatingDataAccumulator_recordDataPoint(totalNodesAged);
				}
			}
			catch (ThreadDeath td) {
				throw td;
			}
			catch (Throwable e) {
			}
		}
	}

	private static final String kAgingNodesAged = "Agent Stats|Sustainability|Aging:Aged nodes";

	private static final String kAgingAgingTime = "Agent Stats|Sustainability|Aging:Aging time";

	/**
	 * Records the milliseconds of one full executeAging run, from its start to after the gatherer
	 * phase, as an average.
	 */
	private void logTimeToAge(int value) {
		if (fAgent != null) {
			try {
				IIntegerAggregatingDataAccumulator accumulator = fAgent.IAgent_getDataAccumulatorFactory()
						.safeGetIntegerAverageDataAccumulator(kAgingAgingTime);
				if (accumulator != null && !(accumulator instanceof DataAccumulatorFactory.NullAccumulatorImpl)) {
					accumulator.IIntegerAggregatingDataAccumulator_recordDataPoint(value);
				}
			}
			catch (ThreadDeath td) {
				throw td;
			}
			catch (Throwable e) {
			}
		}
	}

	private static final String kAgingAgingTimeInGlobal = "Agent Stats|Sustainability|Aging:Aging time in gatherers structure";

	private static final String kAgingSizeInGlobal = "Agent Stats|Sustainability|Aging:Size of gatherers Element structure";
	
	private static final String kAgingNullInGlobal = "Agent Stats|Sustainability|Aging:Null in gatherers Element structure";

	private static final String kAgingGathererSize = "Agent Stats|Sustainability|Aging:Size in gatherers structure";

	private static final String kAgingGatherersRemoved = "Agent Stats|Sustainability|Aging:Gatherers structure elements removed";

	private static final String kAgingGatherersElementsRemoved = "Agent Stats|Sustainability|Aging:Gatherers Elements structure elements removed";

	/**
	 * Total number of referrer entries examined in the gatherer phase.
	 */
	private void logGathererStructureSize(int value) {
		if (fAgent != null) {
			try {
				IIntegerAggregatingDataAccumulator accumulator = fAgent.IAgent_getDataAccumulatorFactory()
						.safeGetIntegerAverageDataAccumulator(kAgingSizeInGlobal);
				if (accumulator != null && !(accumulator instanceof DataAccumulatorFactory.NullAccumulatorImpl)) {
					accumulator.IIntegerAggregatingDataAccumulator_recordDataPoint(value);
				}
			}
			catch (ThreadDeath td) {
				throw td;
			}
			catch (Throwable e) {
			}
		}
	}

	/**
	 * Number of referrer entries already cleared when the gatherer phase examined them.
	 */
	private void logGathererStructureNullSize(int value) {
		if (fAgent != null) {
			try {
				IIntegerAggregatingDataAccumulator accumulator = fAgent.IAgent_getDataAccumulatorFactory()
						.safeGetIntegerAverageDataAccumulator(kAgingNullInGlobal);
				if (accumulator != null && !(accumulator instanceof DataAccumulatorFactory.NullAccumulatorImpl)) {
					accumulator.IIntegerAggregatingDataAccumulator_recordDataPoint(value);
				}
			}
			catch (ThreadDeath td) {
				throw td;
			}
			catch (Throwable e) {
			}
		}
	}

	/**
	 * Size of globalGatherers after the gatherer phase has removed dead repositories.
	 */
	private void logGathererSize(int value) {
		if (fAgent != null) {
			try {
				IIntegerAggregatingDataAccumulator accumulator = fAgent.IAgent_getDataAccumulatorFactory()
						.safeGetIntegerAverageDataAccumulator(kAgingGathererSize);
				if (accumulator != null && !(accumulator instanceof DataAccumulatorFactory.NullAccumulatorImpl)) {
					accumulator.IIntegerAggregatingDataAccumulator_recordDataPoint(value);
				}
			}
			catch (ThreadDeath td) {
				throw td;
			}
			catch (Throwable e) {
			}
		}
	}

	/**
	 * Number of globalGatherers entries removed in one aging pass.
	 */
	private void logGathererRemoved(int value) {
		if (fAgent != null) {
			try {
				IIntegerAggregatingDataAccumulator accumulator = fAgent.IAgent_getDataAccumulatorFactory()
						.safeGetIntegerAverageDataAccumulator(kAgingGatherersRemoved);
				if (accumulator != null && !(accumulator instanceof DataAccumulatorFactory.NullAccumulatorImpl)) {
					accumulator.IIntegerAggregatingDataAccumulator_recordDataPoint(value);
				}
			}
			catch (ThreadDeath td) {
				throw td;
			}
			catch (Throwable e) {
			}
		}
	}

	/**
	 * Number of referrer sets removed from globalGatherersElements in one aging pass.
	 */
	private void logGathererElementsRemoved(int value) {
		if (fAgent != null) {
			try {
				IIntegerAggregatingDataAccumulator accumulator = fAgent.IAgent_getDataAccumulatorFactory()
						.safeGetIntegerAverageDataAccumulator(kAgingGatherersElementsRemoved);
				if (accumulator != null && !(accumulator instanceof DataAccumulatorFactory.NullAccumulatorImpl)) {
					accumulator.IIntegerAggregatingDataAccumulator_recordDataPoint(value);
				}
			}
			catch (ThreadDeath td) {
				throw td;
			}
			catch (Throwable e) {
			}
		}
	}

	/**
	 * Duration of the gatherer phase alone, recorded on an interval counter.
	 */
	private void logTimeToAgeInGlobal(long value) {
		if (fAgent != null) {
			try {
				ILongIntervalCounterDataAccumulator accumulator = fAgent.IAgent_getDataAccumulatorFactory()
						.safeGetLongIntervalCounterDataAccumulator(kAgingAgingTimeInGlobal);
				if (accumulator != null && !(accumulator instanceof DataAccumulatorFactory.NullAccumulatorImpl)) {
					accumulator.ILongAggregatingDataAccumulator_recordDataPoint(value);
				}
			}
			catch (ThreadDeath td) {
				throw td;
			}
			catch (Throwable e) {
			}
		}
	}

	private static final String kAgingPrepareAgingTime = "Agent Stats|Sustainability|Aging:Prepare Aging time";

	/**
	 * Time spent in updateAllPaths before the aging decision.
	 */
	private void logTimeToPrepareAging(long value) {
		if (fAgent != null) {
			try {
				ILongIntervalCounterDataAccumulator accumulator = fAgent.IAgent_getDataAccumulatorFactory()
						.safeGetLongIntervalCounterDataAccumulator(kAgingPrepareAgingTime);
				if (accumulator != null && !(accumulator instanceof DataAccumulatorFactory.NullAccumulatorImpl)) {
					accumulator.ILongAggregatingDataAccumulator_recordDataPoint(value);
				}
			}
			catch (ThreadDeath td) {
				throw td;
			}
			catch (Throwable e) {
			}
		}
	}

	/**
	 * Records one data point of 1 per emergency aging run. The value argument is not used.
	 */
	private void logEmergencyAging(long value) {
		if (fAgent != null) {
			try {
				IIntegerAggregatingDataAccumulator accumulator = fAgent.IAgent_getDataAccumulatorFactory()
						.safeGetIntegerAverageDataAccumulator(kAgingEmergencyAging);
				if (accumulator != null && !(accumulator instanceof DataAccumulatorFactory.NullAccumulatorImpl)) {
					accumulator.IIntegerAggregatingDataAccumulator_recordDataPoint(1);
				}
			}
			catch (ThreadDeath td) {
				throw td;
			}
			catch (Throwable e) {
			}
		}
	}

	private static final String kAgingSizeAtCount = "Agent Stats|Sustainability|Aging:Size at count";

	private static final String kAgingSizeBeforeAging = "Agent Stats|Sustainability|Aging:Size Before aging";

	private static final String kAgingEmergencyAging = "Agent Stats|Sustainability|Aging:Emergency Aging count";

	/**
	 * Element count from updateAllPaths, recorded before aging decides anything.
	 */
	private void logDataStructureSize(int value) {
		if (fAgent != null) {
			try {
				IIntegerAggregatingDataAccumulator accumulator = fAgent.IAgent_getDataAccumulatorFactory()
						.safeGetIntegerAverageDataAccumulator(kAgingSizeBeforeAging);
				if (accumulator != null && !(accumulator instanceof DataAccumulatorFactory.NullAccumulatorImpl)) {
					accumulator.IIntegerAggregatingDataAccumulator_recordDataPoint(value);
				}
			}
			catch (ThreadDeath td) {
				throw td;
			}
			catch (Throwable e) {
			}
		}
	}

	/**
	 * Element count from the periodic memory-model walk.
	 */
	private void logDataStructureCount(int value) {
		if (fAgent != null) {
			try {
				IIntegerAggregatingDataAccumulator accumulator = fAgent.IAgent_getDataAccumulatorFactory()
						.safeGetIntegerAverageDataAccumulator(kAgingSizeAtCount);
				if (accumulator != null && !(accumulator instanceof DataAccumulatorFactory.NullAccumulatorImpl)) {
					accumulator.IIntegerAggregatingDataAccumulator_recordDataPoint(value);
				}
			}
			catch (ThreadDeath td) {
				throw td;
			}
			catch (Throwable e) {
			}
		}
	}

	/**
	 * A null parent counts as depth 0, so a top-level element gets depth 1. With the default limit
	 * of 4096, a parent at 4095 yields 4096 and passes, while a parent at 4096 throws
	 * TransactionTransitionException and ends recording for that transaction.
	 */
	public static short getDepth(ITransactionElement parent) {
		short parentDepth = parent == null ? (short)0 : parent.getDepth();
		short result = (short) (parentDepth + 1);
		if (result > sMaxTraceableStackDepth) {
			throw new TransactionTransitionException(
					"Max depth of traceable stack reached ("
							+ sMaxTraceableStackDepth
							+ "). The agent will not record further information on this transaction. Consider reviewing the level of intrumentation");
		}
		return result;
	}

}
