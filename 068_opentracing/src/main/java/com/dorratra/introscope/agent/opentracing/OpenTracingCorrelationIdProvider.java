/*
 * Translates between Jaeger text-map span contexts and correlation ids, with one URL-encoding
 * codec serving both directions. getCorrelationId extracts a span context from the provider's
 * parameter map and turns its trace id halves and span id into a GUID and caller component id.
 * putCorrelationId does the reverse: it splits a new correlation id's GUID and component id into
 * numbers and injects them into the consumer.
 */
package com.dorratra.introscope.agent.opentracing;

import com.dorratra.introscope.agent.transactiontrace.ABaseCorrelationId;
import com.dorratra.introscope.agent.transactiontrace.CorrelationService;
import com.dorratra.introscope.agent.transactiontrace.ICorrelationIdProvider;
import com.dorratra.introscope.agent.transactiontrace.ICorrelationParameterConsumer;
import com.dorratra.introscope.agent.transactiontrace.ICorrelationParameterProvider;

import io.jaegertracing.internal.JaegerObjectFactory;
import io.jaegertracing.internal.JaegerSpanContext;
import io.jaegertracing.internal.propagation.TextMapCodec;
import io.opentracing.propagation.TextMap;

import java.util.Iterator;
import java.util.Map;

/**
 * An OpenTracing provider for correlation Ids, deals in parameters passed to it as name-value 
 * pairs that it knows about, and outputs the same.
 */
public class OpenTracingCorrelationIdProvider implements ICorrelationIdProvider {
	private final JaegerObjectFactory factory = new JaegerObjectFactory();
	private final TextMapCodec httpCodec = TextMapCodec.builder().withUrlEncoding(true).withObjectFactory(factory).build();
	
	public ABaseCorrelationId getCorrelationId(final ICorrelationParameterProvider provider,
											   final boolean override) {
		// The codec only reads during extraction, so this view exposes the incoming parameters and
		// ignores put.
		JaegerSpanContext callingSpanCtx = httpCodec.extract(new TextMap() {
			public Iterator<Map.Entry<String, String>> iterator() {
				return provider.getCorrelationParameterMap().entrySet().iterator();
			}

			public void put(String key, String value) {
			}
		});

		// Extraction yields null when no span context is found, and that null is returned in place
		// of a correlation id.
		if (callingSpanCtx == null) {
			return null;
		}
		String corGUID = CorrelationService.makeCorGuid(callingSpanCtx.getTraceIdHigh(), callingSpanCtx.getTraceIdLow());
		String callingTxid = CorrelationService.makeComponentId(callingSpanCtx.getSpanId());

		return new OpenTracingCorrelationId(corGUID, callingTxid, override);
	}

	public void putCorrelationId(final ICorrelationParameterConsumer consumer) {
		OpenTracingCorrelationId corid = new OpenTracingCorrelationId();
		String corGuid = corid.getCorrelationGuid();
		String componentId = corid.getComponentId();
		long traceIdHigh = CorrelationService.getCorIdHigh(corGuid);
		long traceIdLow = CorrelationService.getCorIdLow(corGuid);
		// The span id comes from the component id's low half. Parent id 0 and flags 0x1, the
		// sampled bit, are fixed for every injected context.
		long spanId = CorrelationService.getCorIdLow(componentId);
		long parentId = 0;
		byte flags = 0x1;
		JaegerSpanContext spanContext = new JaegerSpanContext(traceIdHigh, traceIdLow, spanId, parentId, flags);
		httpCodec.inject(spanContext, new TextMap() {
			public void put(String key, String value) {
				consumer.putCorrelationParameter(key, value);
			}

			public Iterator<Map.Entry<String, String>> iterator() {
				return null;
			}
		});
	}

}
