package com.dorratra.introscope.appmap.agent.trace;

import com.dorratra.introscope.spec.agent.beans.appmap.IAppMapDecisionSupportBean.IUniqueCandidate;

import java.util.Arrays;

/**
 * A map element whose uniqueness the oracle checks: the component and what identifies where it was
 * traced (owner type, node level, class, method, descriptor, and a metric for a metric candidate).
 * Two candidates are the same element when all of these are equal.
 */
public abstract class AUniqueCandidate implements IUniqueCandidate {

	private final String[] fKey;
	private final int fHash;

	protected AUniqueCandidate(String[] key) {
		fKey = key;
		fHash = Arrays.hashCode(key);
	}

	public static AUniqueCandidate getInstance(String component, String ownerType, String nodeLevel,
			String className, String methodName, String methodDescriptor) {
		return new Candidate(new String[] { component, ownerType, nodeLevel, className, methodName, methodDescriptor });
	}

	public static AUniqueCandidate getInstance(String component, String className, String methodName,
			String methodDescriptor) {
		return new Candidate(new String[] { component, className, methodName, methodDescriptor });
	}

	/** The same element, with the metric. */
	public IUniqueCandidate getMetricEnabledCandidateFromCandidate(String metric) {
		String[] key = Arrays.copyOf(fKey, fKey.length + 1);
		key[fKey.length] = metric;
		return new Candidate(key);
	}

	public String getComponent() {
		return fKey[0];
	}

	public boolean equals(Object other) {
		return other instanceof AUniqueCandidate && Arrays.equals(fKey, ((AUniqueCandidate) other).fKey);
	}

	public int hashCode() {
		return fHash;
	}

	public String toString() {
		return Arrays.toString(fKey);
	}

	private static final class Candidate extends AUniqueCandidate {
		Candidate(String[] key) {
			super(key);
		}
	}
}
