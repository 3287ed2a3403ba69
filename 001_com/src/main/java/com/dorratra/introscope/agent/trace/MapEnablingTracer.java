/*
 * Registers the traced component with the component tracer when a trace starts, and removes it
 * again when the trace finishes. At start it builds a caller node id from the agent's three-part
 * triplet and the component name, and stores that id in the shared cross-process cache. It then
 * registers the component together with the outgoing sequence id and the nodeType parameter. Any
 * failure puts a false flag in the invocation data, and finishTrace reads that flag to skip the
 * removal.
 */
package com.dorratra.introscope.agent.trace;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.transactiontrace.SharedCrossProcessData;
import com.dorratra.introscope.spec.server.transactiontrace.SequenceId;
import com.dorratra.util.properties.AttributeListing;

import java.util.HashMap;

public class MapEnablingTracer extends ASingleInstanceTracerFactory {

	private String fName;

	private static final String kMetricSeparator = "|"; 
	
	private static final String kShouldMapTracerRun = "shouldMapTracerRun";

	public MapEnablingTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject) {
		super(agent, parameters, probe, sampleTracedObject);
	}

	public ReentrancyLevel ITracerFactory_getReentrancyLevel() {
		return ReentrancyLevel.kNone;
	}

	public boolean ITracerFactory_isShutoff() {
		return false;
	}

	public void ITracer_finishTrace(int tracerIndex, InvocationData data) {
		
		// only after successful start trace do we want finish trace to delete
		// the map entry.
		Boolean res = (Boolean) data.get(kShouldMapTracerRun);
		// A missing flag means startTrace succeeded, because startTrace only ever stores false.
		if (res != null) {
			if (!res.booleanValue()) return;
		}				
		// startTrace saved this name at the same tracerIndex, so the removal targets the component
		// it added.
		String component = data.getComponentNameAt(tracerIndex);	
		getComponentTracer().removeMapComponent(component);
	}
	
	private boolean isNodeTypeValid(String nodeType) {
		boolean valid = true;
		if (nodeType != null) {
			// Only the exact strings "1", "2" and "3" are accepted; null or any other value logs a
			// debug message and returns false.
			if (!(nodeType.equals("2") || nodeType.equals("1") || nodeType.equals("3"))) {
				valid = false;
				getAgent().IAgent_getModuleFeedback().debug("MapEnablingTracer will not run for this component: tracerParameter nodeType has to be set to either 1, 2, or 3");
			}
		} else {
			valid = false;
			getAgent().IAgent_getModuleFeedback().debug("MapEnablingTracer will not run for this component: tracerParameter nodeType has to be set to either 1, 2, or 3");
		}
		return valid;
	}
	
	public void ITracer_startTrace(int tracerIndex, InvocationData data) {
		String component = getMapComponent(data);
		SharedCrossProcessData cache = getComponentTracer().getCrossProcessDataCache();
		// this is the node name, which should be specific to each monitored
		// java process
		String[] triplet = getAgent().IAgent_getHostProcessAgentTriplet();
		
		// this will build up the CallerNodeId
		StringBuffer callerNodeId = new StringBuffer();
		// Exactly three entries are required; otherwise the flag is set and nothing is cached or
		// registered.
		if (triplet.length == 3) {
		
			for (int i = 0; i < triplet.length; i++) {
				// A null or blank entry aborts before anything is cached or registered.
				if (triplet[i] == null) {
					if (getAgent().IAgent_getModuleFeedback().isDebugEnabled()) {
						getAgent().IAgent_getModuleFeedback().debug("MapEnablingTracer: error while accessing agent name (has null strings). MapTracer will not run for this invocation of " + " " + component);
					}
					data.put(kShouldMapTracerRun, new Boolean(false));
					return;
				}
				if (triplet[i].trim().length() == 0) {
					if (getAgent().IAgent_getModuleFeedback().isDebugEnabled()) {
						getAgent().IAgent_getModuleFeedback().debug("MapEnablingTracer: error while accessing agent name (has empty strings). MapTracer will not run for this invocation of " + " " + component);
					}
					data.put(kShouldMapTracerRun, new Boolean(false));
					return;
				}
				callerNodeId.append(triplet[i]);
				callerNodeId.append(MapEnablingTracer.kMetricSeparator);
			}
			
			// For triplet {"h","p","a"} and component "C" the id is "h|p|a|C".
			callerNodeId.append(component);
			
			// Without a cache the id is built but not saved anywhere.
			if (cache != null) {
				// save the outgoing callerNodeId
				cache.setOutgoingCallerNodeId(callerNodeId.toString());
			}
			
			// set the componentName for this tracer index
			data.setComponentNameAt(component, tracerIndex);
	
			String nodeType = this.getParameter("nodeType");
				
			// add map component
			HashMap params = new HashMap();
			// Null when there is no cache or no sequence id; the null is still put into params.
			String outgoingSeqNo = fetchCurentOutgoingSeqId();
			String seqNoKey = "OutgoingSeqNo";
			String nodeTypeKey = "nodeType";
			params.put(seqNoKey, outgoingSeqNo);
			// The caller id and component name are already stored at this point, so an invalid
			// nodeType leaves them in place, but the flag stops finishTrace from removing
			// anything.
			if (isNodeTypeValid(nodeType)) {
				params.put(nodeTypeKey, nodeType);
				getComponentTracer().addMapComponent(component, params);
			} else {
				data.put(kShouldMapTracerRun, new Boolean(false));
				return;
			}
		} else {
			if (getAgent().IAgent_getModuleFeedback().isDebugEnabled()) {
				getAgent().IAgent_getModuleFeedback().debug("MapEnablingTracer: error while accessing agent name. MapTracer may not run correctly for " + component);
			}
			data.put(kShouldMapTracerRun, new Boolean(false));
			return;
		}
	}  

	private String fetchCurentOutgoingSeqId() {
		// Reaches the cache through the agent's component tracer rather than through
		// getComponentTracer().
		SharedCrossProcessData cache = getAgent().IAgent_getComponentTracer().getCrossProcessDataCache();
		String outSeqId = null;
		if (cache != null) {
			SequenceId seq = cache.getSeqID();
			if (seq != null) {
				outSeqId = seq.getSequenceIdOutgoingFormat();
			}
		}
		return outSeqId;
	}

	private String getMapComponent(InvocationData data) {
		// The component name comes from the parameterized name formatting of the invocation data.
		return formatParameterizedName(data);
	}

}
