/*
 * Models a frontend as an aged entity with a name, a metric path and its backends in a concurrent
 * map keyed by backend name. Equality and hashing use only the frontend name, and clear removes
 * the backends but keeps name, path and aged flag.
 */
package com.dorratra.introscope.console.thornhill.ui.locmap.datamodel;

import java.util.concurrent.ConcurrentHashMap;

public class Frontend extends AgedModelEntity {

	private final String fFrontendName;
	private final String fFullMetricPath;

	private final ConcurrentHashMap<String, Backend> fBackends = new ConcurrentHashMap<String, Backend>();

	public Frontend(final String frontendName, final String metricPath, final boolean aged) {
		super(aged);
		fFrontendName = frontendName;
		fFullMetricPath = metricPath;
	}

	@Override
	public String getName() {
		return fFrontendName;
	}

	@Override
	public String getFullMetricPath() {
		return fFullMetricPath;
	}

	public boolean hasBackend(final String backendName) {
		return fBackends.containsKey(backendName);
	}

	public Backend getBackend(final String backendName) {
		return fBackends.get(backendName);
	}

	/**
	 * Returns a snapshot array of the current backends in map order.
	 */
	public Backend[] getBackends() {
		return fBackends.values().toArray(new Backend[fBackends.size()]);
	}

	public boolean addBackend(final Backend backend) {
		// Keyed by backend name, so a backend with the same name but another metric path replaces
		// the stored one; returns false only when this same object was already stored.
		if (fBackends.put(backend.getName(), backend) != backend) {
			return true;
		}
		return false;
	}

	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder("Frontend: ");
		sb.append(getName());
		for (final Backend b : getBackends()) {
			sb.append(String.format("\n(%s)", b));
		}
		return sb.toString();
	}

	public void clear() {
		fBackends.clear();
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Hash built from the frontend name alone, matching equals.
		result = prime * result + ((fFrontendName == null) ? 0 : fFrontendName.hashCode());
		return result;
	}

	@Override
	public boolean equals(final Object obj) {
		if (this == obj) return true;
		if (obj == null) return false;
		if (getClass() != obj.getClass()) return false;
		final Frontend other = (Frontend) obj;
		if (fFrontendName == null) {
			if (other.fFrontendName != null) return false;
		} else if (!fFrontendName.equals(other.fFrontendName)) return false;
		return true;
	}
}
