package com.dorratra.introscope.agent.biztrxhttp.trace;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.biztrxhttp.definition.GenericBizTrxHttpDef;
import com.dorratra.introscope.agent.biztrxhttp.utilities.KBizHttpConstants;
import com.dorratra.introscope.agent.biztrxhttp.utilities.KBizHttpStringKeys;
import com.dorratra.introscope.agent.trace.BlamePointTracer;
import com.dorratra.introscope.agent.trace.ICacheableInvocationDataTracerFactory;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.biz.trx.BizTrxAbstractTracer;
import com.dorratra.introscope.agent.trace.hc2.HttpServletTracer;
import com.dorratra.introscope.spec.agent.beans.bizdef.IBizDefSupportBean;
import com.dorratra.introscope.spec.agent.bizdef.IBizTrx;
import com.dorratra.util.properties.AttributeListing;
import com.dorratra.wilyassert.Assertion;

/**
 *
 * This class handles the creation and population of business transactions
 * originating from an http request. Invocation data coming from an
 * http request is matched through the business definition support, then
 * metrics are created and populated for the resulting business transaction.
 */
public class BizTrxHttpTracer extends BizTrxAbstractTracer implements ICacheableInvocationDataTracerFactory
{
	/**
	 * The component name is worked out from each invocation's data, so it is not cached, while
	 * invocation data and tracer instances may be.
	 */
	public boolean canCacheInvocationData() {
		return true;
	}

	public boolean canCacheTracerInstances() {
		return true;
	}

	public boolean canCacheComponentNames() {
		return false;
	}

	// Set when the business definition support could not be loaded
	boolean fShutoff = false;
	
	// The administrator of creating business transactions and the related resources
	IBizDefSupportBean fBizDefSupport;

	// Sets up the servlet support (the request's parameters that the definitions match) where no tracer has yet
	private HttpServletTracer fServletTracer;

	/**
	 * This is static, so the depth is shared by every instance of this tracer on a thread, and a
	 * nested call through another instance is skipped too.
	 */
	private static ThreadLocal sStackDepthLocal = new ThreadLocal()
	{
		public Object initialValue()
		{
			return new MutableInteger(0);
		}
	};

	/*
	 * Per-thread nesting depth, so that only the outermost invocation is traced.
	 */
	private static final class MutableInteger
	{
		private int i;
		public MutableInteger(int initVal) { this.i = initVal; }
		public void inc() { ++i; }
		public void dec() { --i; }
		public int getValue() { return this.i; }
		public void clear() { i = 0;}
	}

	/**
	 * Constructs a BizTrxHttp instance
	 * After construction BizTrxHttpTracer is ready for use - no initialize method
	 * must be called after construction.
	 *
	 * @param agent is the Agent instance
	 * @param params is keyed groups of custom parameters
	 * @param identification identifies the probe
	 * @param sampleTracedObject is a sample of the traced object
	 */
	public BizTrxHttpTracer(IAgent agent, AttributeListing params, ProbeIdentification identification, Object sampleTracedObject) {
		super(agent, params, identification, sampleTracedObject);
		
		try {
			
			//get the business definition support through the agent's TracerAdministrator
			fBizDefSupport = (IBizDefSupportBean) getAgent().IAgent_getTracerAdministrator().loadTraceSupport(
					"com.dorratra.introscope.agent.bizdef.BizDefAdministratorFactory", "").getTraceSupportInstance();
	        
	        fServletTracer = new HttpServletTracer(agent, params, identification, sampleTracedObject);
	        fShutoff = false;
	        
		} catch (Throwable e) {
			// The warning carries no stack trace; the verbose line logs the exception. Catching
			// Throwable means a failed load disables the tracer instead of failing construction.
			getAgent().IAgent_getModuleFeedback().warn(KBizHttpConstants.kBizHttpModule, "Tracer failed initialization");
			getAgent().IAgent_getModuleFeedback().verbose(KBizHttpConstants.kBizHttpModule, "Tracer failed initialization", e);
			fShutoff = true;
		}

	}

	/* (non-Javadoc)
	 * @see com.dorratra.introscope.agent.trace.ITracer#ITracer_startTrace(int, com.dorratra.introscope.agent.trace.InvocationData)
	 */
	public void ITracer_startTrace(int traceId, InvocationData data) {
		// The increment comes before any early return so that the decrement in finish always pairs
		// with it. For a nested call, outer start gives 1 and is traced, inner start gives 2 and
		// is skipped, inner finish gives 1 and is skipped, and outer finish gives 0 and is traced.
		MutableInteger stackDepth = (MutableInteger)sStackDepthLocal.get();
		stackDepth.inc();
		if (stackDepth.getValue() > 1) {
			return;
		}

		// Find a matching business definition
		try {
			// This check sits after the increment so that the depth stays balanced even while shut
			// off.
			if (fShutoff) {
				return;
			}
			fServletTracer.setServletSupport(getAgent().IAgent_getIndexedProperties().getProperty(
					HttpServletTracer.kCharEncodingPropKey), getAgent(), data);
	        IBizTrx bizDef = fBizDefSupport.getBusinessTransactionComponent(data, true);
			
	    	// When the flag is absent, neither branch runs and no metrics are started for this
	    	// invocation.
	    	Boolean BizDefIdentified = (Boolean)data.get("introscope.agent.bizDefIdentified");
			
			if(BizDefIdentified != null && BizDefIdentified.equals(Boolean.TRUE)){
				if (bizDef != null) {
					createBizTrxMetricsAtStart(bizDef, traceId, data);
				}
			} else if(BizDefIdentified != null && BizDefIdentified.equals(Boolean.FALSE)){
				
				//no business definition matched: record under the generic component
				data.put("BusinessMetricResourceKey", new GenericBizTrxHttpDef());
				
				// The generic definition is stored under "BusinessMetricResourceKey" before this
				// call, because the finish path reads it back from that key.
				createNoBizTrxMetricsAtStart(new GenericBizTrxHttpDef(), traceId, data);
			}
        } catch (Exception e) {
			// Errors are logged and not thrown, so they never leave the tracer call.
			getModuleFeedback().error(KBizHttpConstants.kBizHttpModule, e.getMessage());
			getModuleFeedback().debug(e);
        }
	}

	/* (non-Javadoc)
	 * @see com.dorratra.introscope.agent.trace.ITracer#ITracer_finishTrace(int, com.dorratra.introscope.agent.trace.InvocationData)
	 */
	public void ITracer_finishTrace(int traceId, InvocationData data) {
		MutableInteger stackDepth = (MutableInteger)sStackDepthLocal.get();
		stackDepth.dec();
		if (stackDepth.getValue() > 0) {
			return;
		}
		// This check sits after the decrement for the same pairing reason as in start.
		if (fShutoff) {
			return;
		}

		Boolean BizDefIdentified = (Boolean)data.get("introscope.agent.bizDefIdentified");

		if(BizDefIdentified != null && BizDefIdentified.equals(Boolean.TRUE)){
			// This value is only checked for presence; the finish step gets its component from the
			// invocation data.
			IBizTrx bizDef = (IBizTrx) data.get("BusinessTrxData");
			if (bizDef != null) {
				completeBizTrxMetricsAtFinish(traceId, data);
			}
		} else if(BizDefIdentified != null && BizDefIdentified.equals(Boolean.FALSE)){
			try {
				//a business definition may only be identifiable once the request has finished
				IBizTrx bizDef = fBizDefSupport.getBusinessTransactionComponent(data, false);
				if (bizDef != null) {
					createBizTrxMetricsAtFinish(bizDef, traceId, data);
				} else {
					completeNoMetricsAtFinish(traceId, data);
				}
			} catch (Exception e) {
				getModuleFeedback().error(KBizHttpConstants.kBizHttpModule, e.getMessage());
				getModuleFeedback().debug(e);
			}
		}
	}

	protected void createNoBizTrxMetricsAtStart(IBizTrx metricResourceData, int probeIndex, InvocationData invocationData) {
		
    	//the metricResourceData contains the resources used to create the metrics
		String component = metricResourceData.getBizFullName();
		// The component is always "Business
		// Segment|BusinessTransactionComponent|BusinessTransactionComponent".
		doStartBlamePointTraceSimpleLite(probeIndex, invocationData, component);
	}

	/**Creates the Biz Trx metrics at the start of a trace
	 * @param metricResourceData
	 * @param probeIndex
	 * @param invocationData
	 */
	protected void createBizTrxMetricsAtStart(IBizTrx metricResourceData, int probeIndex, InvocationData invocationData) {
    	if (getModuleFeedback().isVerboseEnabled(KBizHttpConstants.kBizHttpModule)) {
        	getModuleFeedback().verbose(KBizHttpConstants.kBizHttpModule, getStringLocalizer().IStringLocalizer_getLocalizedString(KBizHttpStringKeys.kBuildingBizCentricMetrics));
        }
        
    	String component = getComponentName(invocationData);
    	
    	BlamePointTracer.DataAccumulatorGroup dataAccumulatorGroup = getAccumulatorGroup(component);
        // ensure that the accumulator group has accumulators
        if (dataAccumulatorGroup.concurrentInvocationAccumulator == null)
        {
            resetAccumulatorGroup(component);
        }

		doStartBlamePointTrace(probeIndex, invocationData, component);
    	
    	if (getModuleFeedback().isVerboseEnabled(KBizHttpConstants.kBizHttpModule)) {
        	getModuleFeedback().verbose(KBizHttpConstants.kBizHttpModule, getStringLocalizer().IStringLocalizer_getFormattedLocalizedString(KBizHttpStringKeys.kBizCentricMetricsEquals, component));
        }
	}

	protected void completeBizTrxMetricsAtFinish(int probeIndex, InvocationData invocationData) {
		String component = getComponentName(invocationData);
		doFinishBlamePointTrace(probeIndex, invocationData, component);
	}

	protected void completeNoMetricsAtFinish(int probeIndex, InvocationData invocationData) {
		// This relies on the generic definition stored at start when the flag was FALSE; without
		// it the call below fails on null.
		IBizTrx bizTrxDef = (IBizTrx) invocationData.get("BusinessMetricResourceKey");
		String component = bizTrxDef.getBizFullName();
		doFinishBlamePointTraceNoMatch(probeIndex, invocationData, component);
	}
	
	protected void createBizTrxMetricsAtFinish(IBizTrx metricResourceData, int probeIndex, InvocationData invocationData) {
		String component;
		
        //the definition stored at start time
        IBizTrx bizDef = (IBizTrx) invocationData.get("BusinessMetricResourceKey");
		
        // This holds because the method is only reached on the FALSE path, where start stored the
        // generic definition.
        Assertion.wilyAssert(bizDef != null);

    	if (getModuleFeedback().isVerboseEnabled(KBizHttpConstants.kBizHttpModule)) {
        	getModuleFeedback().verbose(KBizHttpConstants.kBizHttpModule, getStringLocalizer().IStringLocalizer_getLocalizedString(KBizHttpStringKeys.kBuildingBizCentricMetrics));
        }
		
    	if (metricResourceData != null)
    	{

    		component = getComponentName(invocationData);

    		checkForErrors(component, invocationData);
    		// The matched component is paired with the generic full name recorded at start,
    		// "Business Segment|BusinessTransactionComponent|BusinessTransactionComponent".
    		doFinishBlamePointTraceSimpleLite(probeIndex, invocationData, component, bizDef.getBizFullName());
    	
    		if (getModuleFeedback().isVerboseEnabled(KBizHttpConstants.kBizHttpModule)) {
    			getModuleFeedback().verbose(KBizHttpConstants.kBizHttpModule, getStringLocalizer().IStringLocalizer_getFormattedLocalizedString(KBizHttpStringKeys.kBizCentricMetricsEquals, component));
    		}
    	}
	}
}
