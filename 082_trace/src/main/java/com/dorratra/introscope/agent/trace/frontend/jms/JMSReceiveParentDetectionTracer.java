/*
 * Captures the caller frames above a probed receive method and adds them, with the probe's class
 * and method names, to JMSReceiveStackTraceRepository. JMSReceiveStackTTraceController decides for
 * each invocation whether recording happens. Only ITracer_startTrace does any work; the finish and
 * transaction hooks are empty, and reentrancy is reported at instance level.
 */
package com.dorratra.introscope.agent.trace.frontend.jms;

import com.ca.apm.parent.instrumentation.helper.JMSReceiveStackTraceRepository;
import com.ca.apm.parent.instrumentation.helper.JMSStackTraceWrappper;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.IStackElement;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.introscope.agent.trace.backend.jms.helper.JMSReceiveStackTTraceController;
import com.dorratra.introscope.agent.trace.cas.ITransactionElement;
import com.dorratra.introscope.agent.trace.hc2.ASingleInstanceTracerFactoryHC;
import com.dorratra.util.properties.AttributeListing;

import java.util.Arrays;

public class JMSReceiveParentDetectionTracer extends ASingleInstanceTracerFactoryHC {

	/**
	 * Upper bound used in trimming the recorded frames after the probed method.
	 */
	private static int maxStackElements = 15;

	public JMSReceiveParentDetectionTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe,
			Object sampleTracedObject) {
		super(agent, parameters, probe, sampleTracedObject);
		JMSReceiveStackTTraceController.init(agent);
	}

	@Override
	public void ITracer_startTrace(int tracerIndex, InvocationData data) {
		suggestStackTraceRecording(data);
	}

	/**
	 * Trims the stack to the frames after the probed method. With 40 frames and the method at
	 * index 3, 40 > 18, so copyOfRange(4, 18) keeps 14 frames. With 10 frames, copyOfRange(4, 10)
	 * keeps 6. If the method is the last frame or is not found, the full stack is kept.
	 */
	protected void suggestStackTraceRecording(InvocationData data) {
		if (!JMSReceiveStackTTraceController.shouldRecordStackTrace(data)) {
			return;
		}
		StackTraceElement[] traceElements = Thread.currentThread().getStackTrace();
		ProbeIdentification probeIdentification = data.getProbeInformation().getProbeIdentification();
		// Any exception while trimming leaves traceElements as captured, and the wrapper is still
		// added below.
		try {
			int index = findIndex(traceElements, probeIdentification.getProbeClassName(), probeIdentification.getProbeMethodName());
			if ((index != -1) && (index < traceElements.length)) {
				if (traceElements.length > (maxStackElements + index)) {
					traceElements = Arrays.copyOfRange(traceElements, index + 1, index + maxStackElements);
				} else if (traceElements.length > (index + 1)) {
					traceElements = Arrays.copyOfRange(traceElements, index + 1, traceElements.length);
				}
			}
		} catch (Exception e) {
			// Ignore and continue
		}

		JMSReceiveStackTraceRepository.add(new JMSStackTraceWrappper(probeIdentification.getProbeClassName(),
				probeIdentification.getProbeMethodName(), traceElements));
	}

	/**
	 * Returns the index of the first frame matching both class and method, or -1 when none
	 * matches.
	 */
	private int findIndex(StackTraceElement[] stackTrace, String className, String method) {
		for (int i = 0; i < stackTrace.length; i++) {
			String className2 = stackTrace[i].getClassName();
			String methodName = stackTrace[i].getMethodName();
			if (className2.equals(className) && methodName.equals(method)) {
				return i;
			}

		}
		return -1;
	}

	public void ITracer_finishTrace(int tracerIndex, InvocationData data) {
		// nothing to do here
	}

	public void doOnStartTrace(int tracerIndex, IStackElement data, ITransactionElement element) {
		// nothing to do here
	}

	public void doOnEndTrace(int tracerIndex, IStackElement data, ITransactionElement element) {
		// nothing to do here
	}

	@Override
	protected void doOnAbortedTransactionEndTrace(int tracerIndex, IStackElement data) {
		// nothing to do here
	}

	@Override
	public ReentrancyLevel ITracerFactory_getReentrancyLevel() {
		return ReentrancyLevel.kInstance;
	}

	public boolean ITracerFactory_isShutoff() {
		return false;
	}
}
