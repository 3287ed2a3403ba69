/*
 * Traces calls into backends as blame points, naming each under the "Backends|" category. When the
 * transaction element is built at trace start, it also registers duration, per-interval and
 * optionally stall and error metrics under a "Called " prefix for the nearest frontend and
 * automatic entry point, found by walking back through previous blame points. Start and end of a
 * trace keep a per-cache backend count in step with the invocation's end boundary: the first
 * backend to start while none is set sets it, and the boundary is cleared when the count returns
 * to zero.
 */
package com.dorratra.introscope.agent.trace.hc2;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.blame.VirtualStack;
import com.dorratra.introscope.agent.connection.IsengardServerConnectionManager;
import com.dorratra.introscope.agent.stat.IIntegerAverageDataAccumulator;
import com.dorratra.introscope.agent.stat.ILongIntervalCounterDataAccumulator;
import com.dorratra.introscope.agent.trace.INameFormatter;
import com.dorratra.introscope.agent.trace.IStackElement;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.introscope.agent.trace.cas.IBlameTransactionElement;
import com.dorratra.introscope.agent.trace.cas.ITransactionElement;
import com.dorratra.introscope.agent.trace.cas.RepositoryFactory;
import com.dorratra.introscope.spec.agent.bizdef.IBizTrx;
import com.dorratra.introscope.spec.metric.AgentMetric;
import com.dorratra.util.properties.AttributeListing;

import java.util.ArrayList;
import java.util.List;

/**
 * Backend tracers always subscribe to downstream errors and stalls, report blame status 2, and
 * build app map names from the "{database}" pattern when a custom name formatter is present.
 */
public class BackendTracer extends BlamePointTracer {

	/**
	 * Pattern handed to the custom name formatter in getAppMapName; it is not used when no custom
	 * formatter is set.
	 */
	protected final  static String appMapFormatter = "{database}";
	
	/**
	 * getComponentName prepends this only when the formatted name does not already contain
	 * "Backends".
	 */
	public final static String kBackendsCategoryPrefix = "Backends|";
	
    /**
     * getCalledPrefix appends this after the frontend key and a '|', so a frontend named
     * "Frontends|Apps|Shop" yields "Frontends|Apps|Shop|Called ".
     */
    private static final String kCalledBackendsMetricPrefix = "Called ";
    private static final String kCalledBackendsCategoryPrefix = "Called Backends|";
    private static final boolean kDefaultDoBackendForTransactionComponents = false;
    private boolean fDoBackendForTransactionComponents = kDefaultDoBackendForTransactionComponents;
	
	public BackendTracer(IAgent agent, AttributeListing parameters,
			ProbeIdentification probe, Object sampleTracedObject) {
		super(agent, parameters, probe, sampleTracedObject);
	}
	
	/**
	 * Always reports the tracer factory as active.
	 */
	public boolean ITracerFactory_isShutoff() {
		return false;
	}

	@Override
	public ReentrancyLevel ITracerFactory_getReentrancyLevel() {
		return ReentrancyLevel.kInstance;
	}
	
    /* backends always have contextual metrics
     */
    @Override
    protected final boolean hasContextualMetrics() {
		return true;
	}

	/* prefixes the formatted name with the backends category unless it already names it
	 */
	@Override
	protected String getComponentName(InvocationData data) {
		String name = formatParameterizedName(data);
		// This is a substring test anywhere in the name, so "db|Backends" and "MyBackendsPool"
		// stay unprefixed, while "Oracle DB" becomes "Backends|Oracle DB".
		if(!name.contains("Backends"))
			name = kBackendsCategoryPrefix + name;
		return name;
	}

	/* marks the end boundary if none is set and counts the backend in the current cache
	 */
    public void doOnStartTrace(int tracerIndex, IStackElement elementData, ITransactionElement element) {
    	super.doOnStartTrace(tracerIndex, elementData, element);
    	InvocationData data = (InvocationData) elementData;
		// A nested backend that starts while a boundary is already set leaves that boundary alone
		// and only raises the count.
		if(data.getEndBoundary() == null) {
			((InvocationData)elementData).setEndBoundary(tracerIndex);
		}
		// Each start must be matched by one end, because doOnEndTrace decrements once per end and
		// unsets the boundary only at zero; an unmatched start would leave the boundary set.
		data.getVirtualCursor().getCurrentCache().incrementAndGetBackendsCount();
    }

    /* clears the end boundary once the last backend in the current cache has finished
     */
    public void doOnEndTrace(int tracerIndex, IStackElement elementData, ITransactionElement element) {
    	super.doOnEndTrace(tracerIndex, elementData, element);
    	InvocationData data = (InvocationData) elementData;
		// With two nested backends the count goes 1, 2 on start and 1, 0 on end, so only the outer
		// end unsets the boundary that the outer start set.
		if(data.getVirtualCursor().getCurrentCache().decrementAndGetBackendsCount() == 0) {
			((InvocationData)elementData).unsetEndBoundary(tracerIndex);
		}
		consumeComponentId(data);
    }

    
	/**
	 * Both accumulator getters use the factory's safe lookups, unlike the create*Metric overrides,
	 * which use RepositoryFactory.unSafeGetMetricOfType.
	 */
	public IIntegerAverageDataAccumulator getResponseTimeAccumulator(String name) {
		return getDataAccumulatorFactory().safeGetIntegerAverageDataAccumulator(name);
	}

	public ILongIntervalCounterDataAccumulator getPerIntervalAccumulator(String name) {
		return getDataAccumulatorFactory().safeGetLongIntervalCounterDataAccumulator(name);
	}
	
	/**
	 * Each create*Metric override returns a one-element array, passing a type code and the message
	 * used when the name is invalid; createCalledMetrics reads index 0 of each array.
	 */
	@Override
	protected AgentMetric[] createTimerMetric(String formattedMetricName) {
		int metricType = 536871937;
		AgentMetric metric = RepositoryFactory.unSafeGetMetricOfType(getAgent(), formattedMetricName, metricType, "Invalid Names:Invalid name given for an integer duration metric");
		return new AgentMetric[] { metric };
	}

	@Override
	protected AgentMetric[] createPerIntervalMetric(String formattedMetricName) {
		int metricType = 536879106;
		AgentMetric metric = RepositoryFactory.unSafeGetMetricOfType(getAgent(), formattedMetricName,
				metricType,
				"Invalid Names:Invalid name given for a long interval counter metric");
		return new AgentMetric[] { metric };
	}

	@Override
	protected AgentMetric[] createConcurrentInvocationMetric(
			String formattedMetricName) {
		int metricType = 536871169;
		AgentMetric metric = RepositoryFactory.unSafeGetMetricOfType(getAgent(), formattedMetricName,
				metricType,
				"Invalid Names:Invalid name given for an integer fluctuating counter metric");
		return new AgentMetric[] { metric };
	}

	/**
	 * Errors use the same long interval counter type code as per-interval counts.
	 */
	@Override
	protected AgentMetric[] createErrorsMetric(String formattedMetricName) {
		int metricType = 536879106;
		AgentMetric metric = RepositoryFactory.unSafeGetMetricOfType(getAgent(), formattedMetricName,
				metricType,
				"Invalid Names:Invalid name given for a long interval counter metric");
		return new AgentMetric[] { metric };
	}

	@Override
	protected AgentMetric[] createStallsMetric(String formattedMetricName) {
		int metricType = 536871297;
		AgentMetric metric = RepositoryFactory.unSafeGetMetricOfType(getAgent(), formattedMetricName,
				metricType,
				"Invalid Names:Invalid name given for an aggregating integer fluctuating counter metric");
		return new AgentMetric[] { metric };
	}
	
    /* creates the "Called" metrics under the previous frontend and automatic entry point
     */
    public ITransactionElement getElementOnStartTrace(
            Object key,
			int tracerIndex,
			IStackElement dataElement, ITransactionElement parent) {
		InvocationData data = (InvocationData)dataElement;
		// The cast assumes the superclass returns a WilyTransactionElement.
		WilyTransactionElement result = (WilyTransactionElement)super.getElementOnStartTrace(key, tracerIndex, data, parent);
		// Returns the start-trace blame point of the nearest frontend in the chain, or null.
		IBlameTransactionElement previous = getFrontendElementForCalledBackendMetrics(result);
		
		IBlameTransactionElement entrypointElement = getAutomaticEntryPointElementForCalledBackendMetrics(result);
		data.getEndBoundary();
		
		// A frontend found in the blame chain takes precedence; the invocation's front-boundary
		// string supplies the prefix only when the chain has none.
		if (previous != null) {
			this.createCalledMetrics(tracerIndex, data, result, previous);
			result.setHasCalledBackendMetrics(true);
		}
		else {
			String currentFrontendFromOldMode = data.getFrontBoundary();
			if (currentFrontendFromOldMode != null) {
				this.createCalledMetrics(tracerIndex, data, result, this.getCalledPrefix(currentFrontendFromOldMode));
				result.setHasCalledBackendMetrics(true);
			}
		}
		// Entry point metrics are added independently, so a call under both a frontend and an
		// automatic entry point gets two sets of Called metrics.
		if (entrypointElement != null) {
			this.createCalledMetrics(tracerIndex, data, result, entrypointElement);
			result.setHasCalledBackendMetrics(true);
		}
		
        // also group under the current business transaction
		if(WilyTransactionStructure.fDoBackendForTransactionComponents) {
			IBizTrx businessTransaction = VirtualStack.getTransactionCache().getBizTrx();
			if(businessTransaction != null) {
				this.createCalledBusinessMetrics(tracerIndex, data, result, businessTransaction);
			}
		}
		return result;
	}

    /*
     * like createCalledMetrics, but prefixed with the business transaction name.
     */
	protected void createCalledBusinessMetrics(int tracerIndex,
			InvocationData data,
			WilyTransactionElement result,
			IBizTrx businessTransaction) {
		// Unlike createCalledMetrics, the component name keeps any bridge routing prefix, and no
		// metric group is registered.
		String metricName = data.getComponentNameAt(tracerIndex);
		String previousKey = businessTransaction.getBizFullName();
		
        // A business transaction whose full name is "Checkout" gives the prefix "Checkout|Called
        // ".
        String calledPrefix = getCalledPrefix(previousKey);
		
		AgentMetric[] timerMetric = createTimerMetricBtc(calledPrefix + getTimerMetricName(metricName));
		result.addMetric(timerMetric, result.getTimerRepository());
		
		AgentMetric[] perIntervalMetric = createPerIntervalMetricBtc(calledPrefix + getPerIntervalMetricName(metricName));
		result.addMetric(perIntervalMetric, result.getPerIntervalRepository());
		
		// Stall and error metrics are added only when standard blame metrics are forced; timer and
		// per-interval metrics are always added.
		if(shouldForceStandardBlameMetrics()) {
			AgentMetric[] stallMetric = createStallsMetricBtc(calledPrefix + getStallsMetricName(metricName));
			result.addMetric(stallMetric, result.getStallsRepository());
			
			AgentMetric[] errorMetric = createErrorsMetricBtc(calledPrefix + getErrorsMetricName(metricName));
			result.addMetric(errorMetric, result.getErrorsRepository());
		}
	}
	
	protected void createCalledMetrics(int tracerIndex,
			InvocationData data, WilyTransactionElement result,
			IBlameTransactionElement previous) {

        // The frontend element's blame name becomes the key for the prefix.
        String calledPrefix = getCalledPrefix(previous);
        createCalledMetrics(tracerIndex, data, result, calledPrefix);
		
	}

	private void createCalledMetrics(int tracerIndex, InvocationData data,
			WilyTransactionElement result, String calledPrefix) {
		String metricName = data.getComponentNameAt(tracerIndex);	
		// The bridge routing prefix is removed from the component name before any metric name is
		// built from it.
		metricName = IsengardServerConnectionManager.cleanBridgeRoutingPrefix(metricName);
		// Collects the first metric of each array created below, so they can be registered
		// together as one group.
		List metricsForGrouping = new ArrayList();
		
		AgentMetric[] timerMetric = createTimerMetric(calledPrefix + getTimerMetricName(metricName));
		result.addMetric(timerMetric, result.getTimerRepository());
		metricsForGrouping.add(timerMetric[0]);
		
		AgentMetric[] perIntervalMetric = createPerIntervalMetric(calledPrefix + getPerIntervalMetricName(metricName));
		result.addMetric(perIntervalMetric, result.getPerIntervalRepository());
		metricsForGrouping.add(perIntervalMetric[0]);
		
		if(shouldForceStandardBlameMetrics()) {
			AgentMetric[] stallMetric = createStallsMetric(calledPrefix + getStallsMetricName(metricName));
			result.addMetric(stallMetric, result.getStallsRepository());
			metricsForGrouping.add(stallMetric[0]);
			
			AgentMetric[] errorMetric = createErrorsMetric(calledPrefix + getErrorsMetricName(metricName));
			result.addMetric(errorMetric, result.getErrorsRepository());
			metricsForGrouping.add(errorMetric[0]);
		}
		// The group is registered under the Called prefix itself, for example
		// "Frontends|Apps|Shop|Called ", holding two metrics, or four when standard blame metrics
		// are forced.
		getAgent().IAgent_getMetricRecordingAdministrator().addMetricGroup(calledPrefix, metricsForGrouping);
	}

	@Override
	protected boolean subscribeToDownstreamErrors() {
		return true;
	}

	@Override
	protected boolean subscribeToDownstreamStalls() {
		return true;
	}


	public static String getCalledPrefix(
			IBlameTransactionElement frontend) {
		// The cast assumes the element passed in is a WilyTransactionElement.
		String previousKey = ((WilyTransactionElement)frontend).getBlameName();
		return BackendTracer.getCalledPrefix(previousKey);
	}

	public static String getCalledPrefix(String frontendKey) {
		// A null key yields a null prefix instead of a string built from "null".
		if(frontendKey == null)  {
			return null;
		}
		return frontendKey + '|' + kCalledBackendsMetricPrefix;
	}
	
	/**
	 * The search tests result itself before following getPreviousBlamePoint links, and returns
	 * null when the chain ends without a frontend.
	 */
	public static IBlameTransactionElement getFrontendElementForCalledBackendMetrics(
			IBlameTransactionElement result) {
		IBlameTransactionElement cursor = result;
		while(cursor != null) {
			if(cursor.isFrontend())	{
				return cursor.getStartTraceBlamePoint();
			}
			else {
				cursor = cursor.getPreviousBlamePoint();
			}
		}
		return null;
	}

	/**
	 * Same walk as the frontend search, but it stops at the first element marked as an automatic
	 * entry point.
	 */
	public static IBlameTransactionElement getAutomaticEntryPointElementForCalledBackendMetrics(
			IBlameTransactionElement result) {
		IBlameTransactionElement cursor = result;
		while(cursor != null) {
			if(cursor.isAutomaticEntryPoint())	{
				return cursor.getStartTraceBlamePoint();
			}
			else {
				cursor = cursor.getPreviousBlamePoint();
			}
		}
		return null;
	}
	
	/**
	 * Same walk again, stopping at the first element marked as a backend.
	 */
	public static IBlameTransactionElement getBackendElementInStack(
			IBlameTransactionElement result) {
		IBlameTransactionElement cursor = result;
		while(cursor != null) {
			if(cursor.isBackend())	{
				return cursor.getStartTraceBlamePoint();
			}
			else {
				cursor = cursor.getPreviousBlamePoint();
			}
		}
		return null;
	}
	
    public ITransactionElement getElementOnEndTrace(
            Object key,
			int tracerIndex,
			IStackElement dataElement, ITransactionElement parent) {
		InvocationData data = (InvocationData)dataElement;
		WilyTransactionElement result = (WilyTransactionElement)super.getElementOnEndTrace(key, tracerIndex, data, parent);
		// Reads the element recorded for this tracer index at start; the cast assumes it is a
		// blame element.
		IBlameTransactionElement start = (IBlameTransactionElement) data.getStartCursorAt(tracerIndex);
		// Only the immediately previous blame point is used here, not the frontend search used at
		// start.
		IBlameTransactionElement previous = start.getPreviousBlamePoint();
		if (previous != null) {
			String metricName = data.getComponentNameAt(tracerIndex);	
			String calledPrefix = this.getCalledPrefix(previous);
			if(shouldForceStandardBlameMetrics()) {
				AgentMetric[] stallMetric = createStallsMetric(calledPrefix + getStallsMetricName(metricName));
				// The stall metric goes into the end element's fStallsDataStructure field, read
				// directly rather than through getStallsRepository.
				result.addMetric(stallMetric, result.fStallsDataStructure);
			}
		}

		return result;
	}

	/**
	 * key and tracerIndex are not used; the result depends only on whether a custom formatter
	 * exists.
	 */
	protected String getAppMapName(Object key, InvocationData data, int tracerIndex, String fallBack) {
		INameFormatter myFormatter = getCustomNameFormatter();
		if(myFormatter != null) {
			return myFormatter.INameFormatter_format(appMapFormatter, data);

		}
		return fallBack;
	}

	@Override
	protected int getBlameStatus() {
		return 2;
	}
	
}
