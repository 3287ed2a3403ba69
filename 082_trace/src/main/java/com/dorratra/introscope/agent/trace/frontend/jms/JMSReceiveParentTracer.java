/*
 * Wraps the outer method around a JMS receive, owns the switch for receive transaction tracing,
 * and ends the bookkeeping JMSReceiveFrontendTracer starts. Start marks the shared receive cache
 * as having a parent, which startTxnTraceForReceive requires, and tags the invocation with
 * ParentMarker. End turns the finish time the frontend stored into an elapsed processing time for
 * the estimated-time repositories. Finish ends any synthetic trace and clears the cache even when
 * the superclass finish throws. The switch follows the property jms.receive.txntracing.enabled and
 * stays true until the property sets it.
 */
package com.dorratra.introscope.agent.trace.frontend.jms;

import com.dorratra.introscope.agent.AgentNotAvailableException;
import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.IStackElement;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.backend.jms.helper.JMSHelper;
import com.dorratra.introscope.agent.trace.backendprotocols.BackendProtocolsConstants;
import com.dorratra.introscope.agent.trace.cas.IRepository;
import com.dorratra.introscope.agent.trace.cas.ISharedMetricHolder;
import com.dorratra.introscope.agent.trace.cas.ITransactionElement;
import com.dorratra.introscope.agent.trace.cas.IUpdater;
import com.dorratra.introscope.agent.trace.cas.UpdaterFactory;
import com.dorratra.introscope.agent.trace.hc2.ASingleMetricTracerFactory;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.properties.AttributeListing;
import com.dorratra.util.properties.hot.BooleanConfigurationProperty;

public class JMSReceiveParentTracer extends ASingleMetricTracerFactory implements BackendProtocolsConstants {
	/**
	 * Volatile so a value written by the property's set is seen by traced threads reading
	 * isTxnTraceEnabled.
	 */
	private static volatile boolean jmsTransactionTraceEnabled; 
	private static final Module ModuleName;
	static {
		jmsTransactionTraceEnabled = true;
		ModuleName = new Module("JMSReceiverParentTracer");
	}

	static final IUpdater kUpdater;
	static {
		kUpdater = UpdaterFactory.getCombiningUpdater();
		// If no agent is available, the exception is swallowed, the property is not registered and
		// tracing stays enabled.
		try {
			IAgent agent = AgentShim.getAgent();
			if (agent != null)
				initTraceProperty(agent);
		} catch (AgentNotAvailableException e) {
		}
	}

	private static void initTraceProperty(IAgent agent) {
		agent.IAgent_getConfigurationManager().add(new JMSReceiveTransactionTraceProperty(agent));
	}

	public JMSReceiveParentTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject) {
		super(agent, parameters, probe, sampleTracedObject);
	} 

	@Override
	public void ITracer_startTrace(int tracerIndex, InvocationData data) {
		super.ITracer_startTrace(tracerIndex, data);
		JMSReceiveSharedTracerHelper.JMSReceiveTxnCache cache = JMSReceiveSharedTracerHelper.getJMSReceiveTxnCache(data);
		cache.isParentTracerAvailable = true;
		// ITracer_finishTrace does its work only when this marker is present.
		data.put("ParentMarker", Boolean.TRUE);
	} 

	public static boolean isTxnTraceEnabled() {
		return jmsTransactionTraceEnabled;
	} 

	@Override
	public void ITracer_finishTrace(int tracerIndex, InvocationData data) {
		Boolean result = (Boolean) data.get("ParentMarker");
		if ((result == null) || !result.booleanValue()) {
			return;
		}
		// If the base finish throws, the method returns, but both finally blocks still finish the
		// synthetic trace and clear the cache.
		try {
			super.ITracer_finishTrace(tracerIndex, data);
		} catch (Exception e) { 
			
			return;
		} finally {
			try {
				// Finish the transaction tracing if any. Don't allow exceptions to flow
				JMSReceiveSharedTracerHelper.finishTxnTraceForReceive(data, true);
			} finally {
				// The nested finally clears the cache even if finishing the synthetic trace
				// throws.
				JMSReceiveSharedTracerHelper.clearJMSReceiveTxnCache(data);
				JMSHelper.debug(ModuleName, "Cleared the Receive Txn Cache. " + Thread.currentThread());
			}
		}
	} 

	public void offerNewTransactionInstanceElementOnStartTrace(int tracerIndex, IStackElement data,
			ITransactionElement newElement) {
	}

	public void offerNewTransactionInstanceElementOnEndTrace(int tracerIndex, IStackElement data,
			ITransactionElement newElement) {
	}

	protected IRepository getRepository(InvocationData data, ISharedMetricHolder holder) {
		return null;
	}

	protected void doOnStartTrace(int tracerIndex, IStackElement data, ISingleMetricHolder mh) {
	}

	/**
	 * A value of -1 means no receive finish time was stored, so no repository is updated. Example:
	 * receive finished at 1000 and this call at 1250, so 250 goes to both the estimated and
	 * aggregated repositories, and a negative difference is recorded as 0. The finally block
	 * resets the parent flag only after a time was found. If reading the cache throws, the value
	 * stays -1 and the null cache is never touched.
	 */
	protected void doOnEndTrace(int tracerIndex, IStackElement data, ISingleMetricHolder mh) {
		long lastReceivedTime = -1L;
		JMSReceiveSharedTracerHelper.JMSReceiveTxnCache cache = null;
		try {
			cache = JMSReceiveSharedTracerHelper.getJMSReceiveTxnCache((InvocationData) data);

			lastReceivedTime = cache.lastReceiveTimeInThisThread;

			if (lastReceivedTime != -1L) {
				long elapsed = ((InvocationData) data).getWallClockFinishTime() - lastReceivedTime;
				IRepository repository = cache.estimatedTimeRepo;
				updateMessageProcessingRep(data, Long.valueOf(lastReceivedTime), (elapsed >= 0L) ? elapsed : 0L, repository);
				IRepository aggregatedRepository = cache.aggregatedEstimatedTimeRepo;
				updateMessageProcessingRep(data, Long.valueOf(lastReceivedTime), (elapsed >= 0L) ? elapsed : 0L, aggregatedRepository);
			}
		} finally {
			if (lastReceivedTime != -1L)
				cache.isParentTracerAvailable = false;
		}
	}

	private void updateMessageProcessingRep(IStackElement data, Long lastReceivedTime, long elapsed,
			IRepository messageProcessingRep) {
		if (messageProcessingRep != null)
			messageProcessingRep.update(kUpdater, elapsed, lastReceivedTime.longValue(), data.hashCode());
	}

	static final class JMSReceiveTransactionTraceProperty extends BooleanConfigurationProperty {

		private JMSReceiveTransactionTraceProperty(IAgent agent) {
			super("jms.receive.txntracing.enabled", Boolean.TRUE, agent.IAgent_getModuleFeedback(),
					kJMSGenericSupportModule, agent.IAgent_getStringLocalizer());
		}

		/**
		 * Expects a Boolean value; the new value takes effect for the next isTxnTraceEnabled
		 * check.
		 */
		public void set(Object newValue) {
			jmsTransactionTraceEnabled = ((Boolean) newValue).booleanValue();
		}

	}

}
