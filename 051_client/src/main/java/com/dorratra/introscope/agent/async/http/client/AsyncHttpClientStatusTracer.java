/*
 * Attaches the HTTP status of an async HTTP client response to a backend component on the agent's
 * AsyncVirtualStack. All work happens in ITracer_startTrace: it reads the code and message through
 * the shared resolver, joins them with AsyncHttpBackendEndTracer.composeStatusCode, and stores the
 * result as the "HTTP Status Code" parameter. The transaction hooks and finishTrace are empty, so
 * this tracer opens and closes nothing of its own.
 */
package com.dorratra.introscope.agent.async.http.client;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.async.AsyncHttpBackendEndTracer;
import com.dorratra.introscope.agent.async.AsyncVirtualStack;
import com.dorratra.introscope.agent.trace.IStackElement;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.introscope.agent.trace.backend.http.dataresolver.HttpDataResolver;
import com.dorratra.introscope.agent.trace.cas.ITransactionElement;
import com.dorratra.introscope.agent.trace.hc2.ASingleInstanceTracerFactoryHC;
import com.dorratra.util.properties.AttributeListing;

public class AsyncHttpClientStatusTracer extends ASingleInstanceTracerFactoryHC{
	protected final AsyncVirtualStack asyncStack;
	protected HttpDataResolver dataResolver = AsyncHttpClientDataResolver.getInstance();
	public AsyncHttpClientStatusTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe,
				Object sampleTracedObject) {
			super(agent, parameters, probe, sampleTracedObject);
			// The stack is fetched once per tracer from the agent and reused on every call.
			asyncStack = AsyncVirtualStack.getInstance(agent);
		}

		@Override
		public ReentrancyLevel ITracerFactory_getReentrancyLevel() {
			return ReentrancyLevel.kNone;
		}

		@Override
		public boolean ITracerFactory_isShutoff() {
			return false;
		}

		@Override
		protected void doOnAbortedTransactionEndTrace(int tracerIndex, IStackElement data) {

		}

		@Override
		public void doOnStartTrace(int tracerIndex, IStackElement data, 
				ITransactionElement element) {

		}

		@Override
		public void doOnEndTrace(int tracerIndex, IStackElement data, 
				ITransactionElement element) {

		}

		/*
		 * attaches the composed HTTP status of the response to the backend component
		 */
		@Override
		public void ITracer_startTrace(int tracerIndex, InvocationData data) {
			// The code may be -1 and the message null when neither the response nor parameter 0
			// yields a status; both are still passed to composeStatusCode.
			int code = dataResolver.getHttpStatusCode(getAgent(), data);
			String message = dataResolver.getHttpStatusMessage(getAgent(), data);
			String composedStatusCode = AsyncHttpBackendEndTracer.composeStatusCode(code, message);
			asyncStack.decorateComponentWithParam(data, "HTTP Status Code", composedStatusCode, "Backend component");
		}

		@Override
		public void ITracer_finishTrace(int tracerIndex, InvocationData data) {
		
			return;
		}

}
