/*
 * Decides whether a JMS receive invocation may record stack data. Recording is allowed only when
 * no other real trace element is on the stack, the parent is not already instrumented and mask 127
 * is not set. A counter shared by all threads caps the grants at the configured clamp size, and
 * callers lower it with decrementLimitCounter or clear it with resetLimitCounter. init starts
 * ParentCandidateAnalyzer only on its first call, through compare-and-set.
 */
package com.dorratra.introscope.agent.trace.backend.jms.helper;

import com.ca.apm.parent.instrumentation.ParentCandidateAnalyzer;
import com.ca.apm.parent.instrumentation.helper.FilePersistenceServiceStatusHelper;
import com.ca.apm.parent.instrumentation.helper.ParentInstrumentationConfig;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.frontend.jms.JMSReceiveSharedTracerHelper;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class JMSReceiveStackTTraceController {
	private static AtomicBoolean initialized = new AtomicBoolean(false);
	private static AtomicInteger maxLimit = new AtomicInteger(0);

	public static void init(IAgent agent) {
		if(initialized.compareAndSet(false, true)){
			ParentCandidateAnalyzer.InitializeService(agent);
		}
	}
	
	public static boolean shouldRecordStackTrace(InvocationData data){
		boolean result = JMSHelper.isStackEmpty(data) && !isParentAlreadyInstrumented(data) && !FilePersistenceServiceStatusHelper.isMaskSet(127);
		if (result) {
			// For example, with a clamp size of 3, a fourth qualifying call returns false until
			// the counter is decremented or reset.
			if (maxLimit.get() >= ParentInstrumentationConfig.getReceiveStackDataClampSize()) {
				return false;
			}	
			maxLimit.incrementAndGet();
		}
		return result;
	}

	public static boolean isParentAlreadyInstrumented(InvocationData data) {
		return JMSReceiveSharedTracerHelper.isParentAlreadyInstrumented(data);
	}
	
	public static void setParentInstrumented(InvocationData data, boolean parentInstrumented) {
		JMSReceiveSharedTracerHelper.setParentInstrumented(data, parentInstrumented);
	}

	public static void resetLimitCounter() {
		maxLimit.set(0);
	}

	public static void decrementLimitCounter() {
		maxLimit.decrementAndGet();
	}
}
