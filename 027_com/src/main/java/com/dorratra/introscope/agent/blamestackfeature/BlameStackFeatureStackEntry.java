package com.dorratra.introscope.agent.blamestackfeature;

import com.dorratra.introscope.agent.AgentNotAvailableException;
import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.agent.blame.IComponentParameterCallback;
import com.dorratra.introscope.spec.server.transactiontrace.TransactionComponentData;
import com.dorratra.util.clock.MasterClock;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One entry of a BlameStackFeatureBlameStack: a component with the time it was pushed and the
 * parameters it was decorated with. Entries are reused: init starts a new push, reset clears it.
 */
public class BlameStackFeatureStackEntry {

	private String fComponent;

	private long fStartTime;

	private final Map<String, String> fParameters = new HashMap<String, String>();

	private final List<IComponentParameterCallback> fCallbacks = new ArrayList<IComponentParameterCallback>(1);

	public void init(String component) {
		reset();
		fComponent = component;
		fStartTime = MasterClock.currentTimeMillis();
	}

	public void reset() {
		fComponent = null;
		fStartTime = 0L;
		fParameters.clear();
		fCallbacks.clear();
	}

	public String getComponent() {
		return fComponent;
	}

	public long getStartTime() {
		return fStartTime;
	}

	public void decorate(String paramName, String paramValue) {
		fParameters.put(paramName, paramValue);
	}

	/**
	 * The callback adds its parameters when a snapshot is made of this entry.
	 */
	public void decorate(IComponentParameterCallback callback) {
		if (callback != null) {
			fCallbacks.add(callback);
		}
	}

	/**
	 * The component of this entry as trace data, running from its push until now, with the entry's
	 * parameters, the given extra parameters (may be null) and the given called components.
	 */
	public TransactionComponentData createComponentEventData(long now, Map rootParams,
			TransactionComponentData[] calledComponents) {
		Map<String, String> parameters = new HashMap<String, String>(fParameters);
		for (IComponentParameterCallback callback : fCallbacks) {
			callback.IComponentParameterCallback_addParameters(parameters);
		}
		if (rootParams != null) {
			parameters.putAll(rootParams);
		}
		return TransactionComponentData.createMilliSecTransactionComponentData(fComponent, fStartTime,
				now - fStartTime, parameters, calledComponents);
	}

	/**
	 * Writes the entry to the agent's debug log.
	 */
	public void dump() {
		try {
			AgentShim.getAgent().IAgent_getModuleFeedback().debug(toString());
		} catch (AgentNotAvailableException e) {
			AgentShim.handleError("The entry cannot be dumped without an agent", e); //$NON-NLS-1$
		}
	}

	public String toString() {
		return fComponent + "@" + fStartTime + fParameters; //$NON-NLS-1$
	}
}
