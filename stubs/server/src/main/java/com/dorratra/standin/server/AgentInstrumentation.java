/*
 * The server's stand-in: the server's (not in this repo) dynamic instrumentation of the agents, through which the
 * console has an agent trace more methods. It is no part of the product.
 */
package com.dorratra.standin.server;

import com.dorratra.introscope.spec.agent.beans.dynamicinstrumentation.IAgentDynamicInstrumentationServiceWithCallbacks;
import com.dorratra.introscope.spec.agent.beans.dynamicinstrumentation.InstrumentationInfoResult;
import com.dorratra.introscope.spec.server.beans.dynamicinstrumentationtrace.AInstrumentationInfoNotification;
import com.dorratra.introscope.spec.server.beans.dynamicinstrumentationtrace.InstrumentationInfoNotification;
import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.service.MessageServiceFactory;
import com.dorratra.isengard.messageprimitives.service.ServiceException;
import com.dorratra.isengard.postoffice.PostOffice;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Hands an agent directives through the IAgentDynamicInstrumentationServiceWithCallbacks that the agent's
 * AgentDynamicInstrumentationBean registers under its name host|process|agent; the agent instruments the loaded
 * classes and keeps the directive (where its directive store runs, over its restarts).
 */
public final class AgentInstrumentation {

	private final PostOffice fPostOffice;

	AgentInstrumentation(PostOffice po) {
		fPostOffice = po;
	}

	/**
	 * Has the agent trace the method of the class under the resource name with the tracer, in the group, and keep the
	 * directive under the label.
	 *
	 * @return the agent's answer
	 */
	public InstrumentationInfoResult addPermanentInstrumentation(String fullAgentName, String method, String className,
			String resourceName, String tracerType, String groupName, String labelName)
			throws ConnectionException, ServiceException, InterruptedException, ExecutionException, TimeoutException {
		CompletableFuture<InstrumentationInfoResult> answer = new CompletableFuture<InstrumentationInfoResult>();
		MessageServiceFactory.getService(fPostOffice, IAgentDynamicInstrumentationServiceWithCallbacks.class, fullAgentName)
				.addPermanentInstrumentation(new InstrumentationInfoNotification(fPostOffice, new AInstrumentationInfoNotification() {
					public void executeOnResult(InstrumentationInfoResult result) {
						answer.complete(result);
					}

					public void executeOnClosing() {
						answer.complete(null);
					}
				}), method, className, resourceName, tracerType, groupName, labelName);
		return answer.get(60, TimeUnit.SECONDS);
	}
}
