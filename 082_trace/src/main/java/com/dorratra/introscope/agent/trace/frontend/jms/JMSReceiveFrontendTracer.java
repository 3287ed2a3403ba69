/*
 * Traces a JMS receive call as a frontend and, after a message arrives, starts a synthetic
 * transaction trace that covers the processing after the receive. ITracer_startTrace runs the base
 * frontend trace only when the parent is reported as instrumented, the session map knows the
 * consumer's destination and the stack is empty. It records that decision in the invocation data
 * so ITracer_finishTrace can skip calls that did not qualify. On finish, startTxnTraceForReceive
 * loads a parameterized tracer from tracerEncoding and stores its InvocationData in the receive
 * cache that JMSReceiveSharedTracerHelper returns, the same cache JMSReceiveParentTracer reads and
 * clears. doOnEndTrace leaves the estimated-time repository and the receive's finish time in that
 * cache for the parent to measure processing time.
 */
package com.dorratra.introscope.agent.trace.frontend.jms;

import com.dorratra.diagnos.cmp.tracer.TracerUtilities;
import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.IInvocationDataParameterCallback;
import com.dorratra.introscope.agent.trace.IStackElement;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ProbeInformation;
import com.dorratra.introscope.agent.trace.backend.jms.helper.JMSHelper;
import com.dorratra.introscope.agent.trace.backend.jms.helper.JMSReceiveStackTTraceController;
import com.dorratra.introscope.agent.trace.backendprotocols.BackendProtocolsConstants;
import com.dorratra.introscope.agent.trace.cas.IBlameTransactionElement;
import com.dorratra.introscope.agent.trace.cas.ITransactionElement;
import com.dorratra.introscope.agent.trace.hc2.FrontendTracer;
import com.dorratra.introscope.agent.trace.hc2.WilyTransactionElement;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.properties.AttributeListing;

import java.util.Map;

public class JMSReceiveFrontendTracer extends FrontendTracer implements BackendProtocolsConstants,
		IInvocationDataParameterCallback {
	private static final Module ModuleName = new Module("JMSReceiveFrontendTracer");
	private final JMSReceiveSharedTracerHelper helper;
	private final IAgent agent;
	/**
	 * One object per tracer, passed as the traced instance every time this tracer loads a
	 * synthetic tracer.
	 */
	private final Object INVOCATION_OBJECT = new Object();
	/**
	 * Both encoding parts begin with a comma, so concatenating them yields one comma-separated
	 * tracer encoding.
	 */
	private final String tracerEncoding;
	private final String ttTracerEncoding;

	private final String corTracerEncoding = ",com.dorratra.introscope.agent.trace.correlation.jms.JMSIncomingCorrelationByReturnTracer,name=MessageReceiver&reentrancy=instance";
	
	public JMSReceiveFrontendTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject) {
		super(agent, parameters, probe, sampleTracedObject);
		// Must be assigned before tracerEncoding below, which is built from it; for example, the
		// name Foo gives
		// ",...JMSReceiveFrontendTTTracer,name=Frontends|Foo&nameformatter=...&newmode=true&reentrancy=instance".
		this.ttTracerEncoding = buildTTTracerEncoding(getNameParameter());
		this.tracerEncoding = this.ttTracerEncoding + this.corTracerEncoding;
		this.agent = agent;
		// The helper builds the transaction elements and updates the custom metric at start, so
		// frontend behaviour is shared with it.
		this.helper = new JMSReceiveSharedTracerHelper(agent, parameters, probe, sampleTracedObject);
		JMSReceiveStackTTraceController.init(agent);
	}

	/**
	 * Records the consumer as firstConsumer even when no parent tracer marked the cache, but opens
	 * the synthetic trace only under a parent. The stored InvocationData is what
	 * finishTxnTraceForReceive later works on.
	 */
	private void startTxnTraceForReceive(InvocationData data) {
		JMSReceiveSharedTracerHelper.JMSReceiveTxnCache jmsReceiveTxnCache = JMSReceiveSharedTracerHelper.getJMSReceiveTxnCache(data);
		jmsReceiveTxnCache.firstConsumer = data.getInvocationObject();
		if (!jmsReceiveTxnCache.isParentTracerAvailable)
			return;
		
		InvocationData syntheticInvocationData = this.newInvocationDataWithTxnTracer(data);
		// The reentrancy overwrite and the cursor must both be set before
		// IMethodTracer_startTrace; the cursor is copied so the synthetic trace starts at the
		// receive's stack position.
		syntheticInvocationData.IMethodTracer_setReentrancyOverwrite(true);
		syntheticInvocationData.setCursor(data.getCursor());
		syntheticInvocationData.IMethodTracer_startTrace();
		// Runs after startTrace, so the received message is present while the synthetic tracers
		// start and is no longer referenced from this data afterwards.
		clearParams(syntheticInvocationData);
		JMSHelper.debug(ModuleName, "Started the Receive Txn Trace. " + Thread.currentThread());
		syntheticInvocationData.put("jms.synthetic.tracer.run.key", "true"); // this is the flag with which we can know
				// that the tracer was started manually
		jmsReceiveTxnCache.data = syntheticInvocationData;
	}

	private void clearParams(InvocationData data) {
		data.put("jms.receive.invocationobj.key", null); // drop the received object copied by cloneRequiredParams
	}

	private InvocationData newInvocationDataWithTxnTracer(InvocationData data) {
		// The probe hash covers the same class, method, descriptor and encoding passed to the
		// loader, so the same probe and encoding always produce the same hash.
		ProbeIdentification probe = data.getProbeInformation().getProbeIdentification();
		String probeClassName = probe.getProbeClassName();
		String probeMethodName = probe.getProbeMethodName();
		String probeMethodDescriptor = probe.getProbeMethodDescriptor();
		int probeHashCode = TracerUtilities.calculateProbeHashCode(probeClassName, probeMethodName, probeMethodDescriptor,
				tracerEncoding);
		InvocationData newInvocationDataWithTxnTracer = (InvocationData) AgentShim.ProbeBuilderEntryPoint_loadParameterizedTracer(
				probeHashCode, probeClassName, probeMethodName, probeMethodDescriptor, this.INVOCATION_OBJECT, tracerEncoding);
		newInvocationDataWithTxnTracer.put("Method", probeMethodName);
		newInvocationDataWithTxnTracer.put("Class", probeClassName);
		cloneRequiredParams(data, newInvocationDataWithTxnTracer);
		return newInvocationDataWithTxnTracer;
	}

	/**
	 * Copies a Queue Name or Topic Name only when the cached destination type is a queue or a
	 * topic; with neither, no name key is written. The received message is copied under the
	 * invocation object key and is removed again by clearParams.
	 */
	private void cloneRequiredParams(InvocationData source, InvocationData dest) {
		if (JMSHelper.isCachedDestTypeAQueue(source)) {
			dest.put("Queue Name", JMSHelper.getCachedDestinationName(source));
		} else if (JMSHelper.isCachedDestTypeATopic(source)) {
			dest.put("Topic Name", JMSHelper.getCachedDestinationName(source));
		}
		dest.put("jms.destination.type", source.get("jms.destination.type"));
		dest.put("Jms.Destination.Key", source.get("Jms.Destination.Key"));
		dest.put("jms.receive.invocationobj.key", source.getInvocationReturnValueAsObject());
	}

	private String buildTTTracerEncoding(String name) {
		String enc = new StringBuilder(
				",com.dorratra.introscope.agent.trace.frontend.jms.JMSReceiveFrontendTTTracer,name=")
				.append("Frontends|").append(name)
				.append("&nameformatter=com.dorratra.introscope.agent.trace.backend.jms.nameformatter.JMSReceiverNameFormatter&newmode=true&reentrancy=instance").toString();
		return enc;
	}

	/**
	 * doOnEndTrace casts the start blame point to JMSReceiveFrontendTransactionElement, so the
	 * element the helper returns must be of that type.
	 */
	protected WilyTransactionElement constructTransactionElement(Object invocationObject, String agentMetricName,
			int suggestedEdgeID, boolean isCalleeAsynchronous, ITransactionElement firstTransactionElement,
			IBlameTransactionElement predecessor, IBlameTransactionElement callingStartTrace,
			ProbeInformation probeInformation) {
		return this.helper.constructTransactionElement(invocationObject, agentMetricName, suggestedEdgeID,
				isCalleeAsynchronous, firstTransactionElement, predecessor, callingStartTrace, probeInformation);
	} 

	public void ITracer_startTrace(int tracerIndex, InvocationData data) {
		// Runs before the checks, whether or not this receive qualifies.
		JMSReceiveSharedTracerHelper.finishTxnTraceForReceive(data);
		// A null result means the session map holds no destination for this consumer, and the
		// receive is not traced.
		boolean foundInMap = (JMSHelper.getDestinationInfoFromSession(data.getInvocationObject()) != null);
		if (JMSReceiveSharedTracerHelper.isParentAlreadyInstrumented(data) && foundInMap && JMSHelper.isStackEmpty(data)) {
			// This flag is the only thing that lets ITracer_finishTrace proceed; without it the
			// finish is skipped.
			data.put("frontend.jms.JMSReceiveFrontendTracer", Boolean.TRUE);
			// Makes IInvocationDataParameterCallback_addParameters supply the queue or topic name
			// for this trace.
			data.setParameterCallback(this);
			super.ITracer_startTrace(tracerIndex, data);
		} else {
			if (foundInMap) {
				JMSHelper.debug(ModuleName, "failed to run JMSReceiveFrontendTracer.ITracer_startTrace because the Stack was found to be Empty");
			} else {
				JMSHelper.debug(ModuleName, "failed to run JMSReceiveFrontendTracer.ITracer_startTrace "
						+ " because the destination  was NULL for the Consumer object. Possibly JMSSessionTracer didn't run.");
			}
			
		} 
	} 

	public boolean ITracerFactory_isShutoff() {
		return false;
	}

	public void offerNewTransactionInstanceElementOnStartTrace(int tracerIndex, IStackElement data,
			ITransactionElement newElement) {
	}

	public void offerNewTransactionInstanceElementOnEndTrace(int tracerIndex, IStackElement data,
			ITransactionElement newElement) {
	}

	/**
	 * Returns early, without calling super.doOnEndTrace, when no message was returned. Otherwise
	 * it leaves the estimated-time repository and this receive's finish time in the cache.
	 * JMSReceiveParentTracer.doOnEndTrace then computes elapsed = parent finish − this finish,
	 * e.g. 1250 − 1000 = 250.
	 */
	public void doOnEndTrace(int tracerIndex, IStackElement elementData, ITransactionElement element) {
		InvocationData invocationData = (InvocationData) elementData;
		if (invocationData.getInvocationReturnValueAsObject() == null) {
			JMSHelper.debug(ModuleName, "failed to call doOnEndTrace because the message received was seen as NULL");
			return;
		}
		WilyTransactionElement wte = (WilyTransactionElement) ((WilyTransactionElement) element).getStartTraceBlamePoint();
		JMSReceiveSharedTracerHelper.JMSReceiveTxnCache jmsReceiveTxnCache = JMSReceiveSharedTracerHelper.getJMSReceiveTxnCache(invocationData);
		jmsReceiveTxnCache.estimatedTimeRepo = ((JMSReceiveFrontendTransactionElement) wte).getEstimatedTimeRepository();
		// used to add estimated time for this transaction, if previous exists.
		jmsReceiveTxnCache.lastReceiveTimeInThisThread = ((InvocationData) elementData).getWallClockFinishTime();
		super.doOnEndTrace(tracerIndex, elementData, element);
	}

	public void doOnStartTrace(int tracerIndex, IStackElement elementData, ITransactionElement element) {
		super.doOnStartTrace(tracerIndex, elementData, element);
		// Runs the helper after the base start so the custom metric is updated on an element the
		// base class has already started.
		this.helper.updateTheCustomMetricInStartTrace(tracerIndex, elementData, element);
	}

	/**
	 * Skips everything unless ITracer_startTrace set the qualifying flag. After the base finish, a
	 * returned message or a thrown exception counts as a receive. A synthetic transaction trace
	 * starts only when tracing is enabled and this tracer has index 0; any other index logs an
	 * error and no synthetic trace is started.
	 */
	public void ITracer_finishTrace(int tracerIndex, InvocationData data) {
		Boolean wasStartTraceQualified = (Boolean) data.get("frontend.jms.JMSReceiveFrontendTracer");
		if (wasStartTraceQualified == null || !wasStartTraceQualified)
			return;
		super.ITracer_finishTrace(tracerIndex, data);
		if ((data.getInvocationReturnValueAsObject() != null) || (data.getInvocationThrownException() != null)) { // When jms message is received
			if (JMSReceiveParentTracer.isTxnTraceEnabled()) {
				if (tracerIndex == 0) {
					startTxnTraceForReceive(data);
				} else {
					JMSHelper.error(ModuleName, "Can't start the Txn Tracing for Receive. " + getClass().getName()
							+ " must be the first tracer on receive call");
				}
			}
		}
	}

	/**
	 * When the cached destination is neither a queue nor a topic, params is left unchanged.
	 */
	public void IInvocationDataParameterCallback_addParameters(InvocationData data, Map params) {
		if (JMSHelper.isCachedDestTypeAQueue(data)) {
			params.put("Queue Name", JMSHelper.getCachedDestinationName(data));
		} else if (JMSHelper.isCachedDestTypeATopic(data)) {
			params.put("Topic Name", JMSHelper.getCachedDestinationName(data));
		}
	}
}
