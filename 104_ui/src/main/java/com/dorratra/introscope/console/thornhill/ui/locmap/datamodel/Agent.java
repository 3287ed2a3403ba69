/*
 * Models an agent as a named entity holding its frontends in a concurrent map keyed by frontend
 * name. Name, hashing and equality use only the name taken from the AgentName, while the metric
 * path is its process URL. clear empties each frontend's backends before dropping the frontends,
 * and setAgedIfAllFrontendsAged derives the agent's aged flag from its frontends.
 */
package com.dorratra.introscope.console.thornhill.ui.locmap.datamodel;

import com.dorratra.introscope.spec.metric.AgentName;

import java.util.concurrent.ConcurrentHashMap;

public class Agent extends AgedModelEntity {

	private final String fName;
	private final AgentName fAgentName;

	private final ConcurrentHashMap<String, Frontend> fFrontends = new ConcurrentHashMap<String, Frontend>();

	public Agent(final AgentName agentName, final boolean aged) {
		super(aged);
		fAgentName = agentName;
		fName = agentName.getAgentName();
	}

	@Override
	public String getName() {
		return fName;
	}

	public boolean hasFrontend(final String frontendName) {
		return fFrontends.containsKey(frontendName);
	}

	public Frontend getFrontend(final String frontendName) {
		return fFrontends.get(frontendName);
	}

	/**
	 * Returns a snapshot array; later changes to the map do not show in it.
	 */
	public Frontend[] getFrontends() {
		return fFrontends.values().toArray(new Frontend[fFrontends.size()]);
	}

	public boolean addFrontend(final Frontend frontend) {
		// True when the name was new or mapped to a different instance; false only when this same
		// object was already stored. Adding a second, distinct Frontend named "X" replaces the
		// first and returns true.
		if (fFrontends.put(frontend.getName(), frontend) != frontend) {
			return true;
		}
		return false;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((fName == null) ? 0 : fName.hashCode());
		return result;
	}

	@Override
	public boolean equals(final Object obj) {
		if (this == obj) return true;
		if (obj == null) return false;
		if (getClass() != obj.getClass()) return false;
		final Agent other = (Agent) obj;
		if (fName == null) {
			if (other.fName != null) return false;
		} else if (!fName.equals(other.fName)) return false;
		return true;
	}

	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder("Agent: ");
		sb.append(getName());
		for (final Frontend f : getFrontends()) {
			sb.append(String.format("\n(%s)", f));
		}
		return sb.toString();
	}

	public void clear() {
		for (final Frontend f : getFrontends()) {
			f.clear();
		}
		fFrontends.clear();
	}

	public AgentName getAgentName() {
		return fAgentName;
	}

	@Override
	public String getFullMetricPath() {
		return fAgentName.getProcessURL();
	}

	public boolean setAgedIfAllFrontendsAged() {
		// Starts true, so an agent with no frontends is marked aged; with frontends aged and not
		// aged the result is false and the agent is set not aged.
		boolean allChildrenAged = true;

		for(Frontend f : getFrontends()) {
			allChildrenAged &= f.isAged();
		}

		this.setAged(allChildrenAged);
		return allChildrenAged;
	}
}
