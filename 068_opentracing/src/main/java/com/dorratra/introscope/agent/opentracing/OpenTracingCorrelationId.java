/*
 * Builds a correlation id on top of the inherited cache. The three-argument constructor adopts an
 * incoming GUID and stores the caller's component id with a downstream-trace flag, while the
 * no-argument constructor starts a fresh cache. Both getters read their values back from that
 * cache.
 */
package com.dorratra.introscope.agent.opentracing;

import com.dorratra.introscope.agent.transactiontrace.ABaseCorrelationId;

import java.util.HashMap;

public class OpenTracingCorrelationId extends ABaseCorrelationId{
	protected void resolveOptionalParams(String callingTxid) {
		HashMap params = new HashMap();
		params.put("Caller Component ID", callingTxid);
		params.put("isOpenTracingDownstreamTrace", "true");
		cache.copyOptionalParamsIn(params);
	}

	protected String resolveFixedParams(String correlationId, boolean override) {
		// A null GUID falls back to a fresh cache. Otherwise override chooses between setting and
		// overriding the id, and a sequence id is then created.
		if (correlationId == null) {
			initializeCache();
		} else {
			if (!override) {
				cache.setCorrelationID(correlationId);
			} else {
				cache.overrideCorrelationId(correlationId);
			}
			cache.createSeqID();
		}
		return null;
	}
	public OpenTracingCorrelationId(String corGUID, String callingTxid, boolean override) {
		initializeAgent();
		resolveFixedParams(corGUID, override);
		resolveOptionalParams(callingTxid);
		cache.markIncomingCorrelation();
	}
	
	public OpenTracingCorrelationId() {
		initializeAgent();
		initializeCache();
	}

	public String getCorrelationGuid() {
		return cache.getCorrelationID();
	}
	

	public String getComponentId() {
		String componentId = cache.getStringParamOut("Caller Component ID");
		return componentId;
	}
}
