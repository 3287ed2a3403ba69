/*
 * Combines several metric specifiers with a logical OR: a metric, agent metric or agent name
 * matches when any member specifier matches it. Instances are built either from specifiers, with
 * nulls dropped, or from metrics, each wrapped in an exact-match specifier. When every wrapped
 * metric holds the same agent name object, matchesMetric checks the agent once against the first
 * member and then ORs only the agent-metric part. Renaming, domain rewriting and domain extraction
 * map each member in turn and rebuild an OR of the results.
 */
package com.dorratra.introscope.spec.server.beans.metricgroup.specifiers;

import com.dorratra.introscope.em.client.properties.Messages;
import com.dorratra.introscope.spec.metric.AgentMetric;
import com.dorratra.introscope.spec.metric.AgentName;
import com.dorratra.introscope.spec.metric.Metric;
import com.dorratra.introscope.spec.server.api.IAgentMapper;
import com.dorratra.introscope.spec.server.api.IDomainSpecifier;
import com.dorratra.introscope.spec.server.api.IMetricSpecifier;
import com.dorratra.wilyassert.Assertion;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Arrays;
import java.util.LinkedList;

public final class BooleanOrMetricSpecifier implements IMetricSpecifier, Externalizable
{

	private static final long serialVersionUID = -1492540261148713808L;

	private IMetricSpecifier[] fSpecifiers;
	private boolean fIdenticalAgentMetrics;
	
	/**
	 * Returns the input array itself when it holds no nulls, otherwise a new array of the non-null
	 * entries in their original order; for example [a, null, b] gives [a, b].
	 */
	private IMetricSpecifier[] removeNullSpecifiers(IMetricSpecifier... specifiers){
		
		final LinkedList<IMetricSpecifier> modifiedSpec = new LinkedList<IMetricSpecifier>();
		for (IMetricSpecifier element : specifiers) {
			if (element != null){
				modifiedSpec.add(element);
			}
		}
		if( modifiedSpec.size() == specifiers.length){
			return specifiers;
		}
		return modifiedSpec.toArray(new IMetricSpecifier[0]);
	}
	
	public BooleanOrMetricSpecifier() {
		super();
	}

	/**
	 * The shared-agent flag stays false here, so matchesMetric tries each member in turn.
	 */
	public BooleanOrMetricSpecifier(IMetricSpecifier ... specifiers) {

		//Removes null entries.
		fSpecifiers = removeNullSpecifiers(specifiers); 
	}
	
	/**
	 * Example: [m1, null, m2] where m1 and m2 hold the same AgentName object gives two members
	 * with the flag true; if m2 holds a different object, the flag ends false.
	 */
	public BooleanOrMetricSpecifier(Metric[] metrics) {
		super();
		// special case: when all metrics share one agent, matching checks the agent only once
		if ((metrics == null) || (metrics.length == 0)) {
			fIdenticalAgentMetrics = false;
			fSpecifiers = new IMetricSpecifier[0];
		} else {
			fIdenticalAgentMetrics = true;
			LinkedList<IMetricSpecifier> specList = new LinkedList<IMetricSpecifier>();
			Metric lastMetric = metrics[0];
			for (int i=0; i < metrics.length; i ++) {
				//Null entries in the input list are skipped
				if (metrics[i] != null){
					specList.add(new MatchExactMetricSpecifier(metrics[i]));
					// Agent names are compared by reference, so equal but distinct AgentName
					// objects clear the flag, and a null first entry clears it because lastMetric
					// starts as that null.
					fIdenticalAgentMetrics = lastMetric != null && fIdenticalAgentMetrics
							&& metrics[i].getAgentName() == lastMetric.getAgentName();
					lastMetric = metrics[i];
				}
			}
			// With null or empty input, fSpecifiers is an empty array; matchesMetric still checks
			// for null.
			fSpecifiers = specList.toArray(new IMetricSpecifier[0]);
		}
	}

	public boolean matchesMetric(Metric metric) {
		// A null or empty member array matches no metric.
		if ((fSpecifiers != null) && (fSpecifiers.length != 0)) {
			if (fIdenticalAgentMetrics) {
				// The first member can stand for all of them because the flag is set only when
				// every wrapped metric shares one agent name object.
				if (fSpecifiers[0].matchesAgentName(metric.getAgentName())) {
					return matchesAgentMetric(metric.getAgentMetric());
				} else {
					return false;
				}
			} else {
				for (IMetricSpecifier element : fSpecifiers) {
					if (element.matchesMetric(metric)) { return true; }
				}
	
				return false;
			}
		} else {
			return false;
		}

	}

	public boolean matchesAgentMetric(AgentMetric agentMetric) {
		for (IMetricSpecifier element : fSpecifiers) {

			if (element.matchesAgentMetric(agentMetric)) { return true; }

		}

		return false;

	}

	public boolean matchesAgentName(AgentName process) {
		for (IMetricSpecifier element : fSpecifiers) {

			if (element.matchesAgentName(process)) { return true; }

		}

		return false;

	}

	/**
	 * Members may return null here, and the varargs constructor drops those, so the result can
	 * have fewer members than this one.
	 */
	public IMetricSpecifier getNewSpecifierForRenamedAgents(IAgentMapper agentMapper) {
		IMetricSpecifier[] specs = new IMetricSpecifier[fSpecifiers.length];

		for (int i = 0; i < fSpecifiers.length; i++) {
			specs[i] = fSpecifiers[i].getNewSpecifierForRenamedAgents(agentMapper);
		}

		return new BooleanOrMetricSpecifier(specs);
	}

	public IMetricSpecifier getNewSpecifierForRewrittenDomain(IDomainSpecifier domain) {
		IMetricSpecifier[] specs = new IMetricSpecifier[fSpecifiers.length];

		for (int i = 0; i < fSpecifiers.length; i++) {
			specs[i] = fSpecifiers[i].getNewSpecifierForRewrittenDomain(domain);
		}

		return new BooleanOrMetricSpecifier(specs);
	}

	public IDomainSpecifier getDomainSpecifier() {
		IDomainSpecifier[] domainSpecs = new IDomainSpecifier[fSpecifiers.length];

		for (int i = 0; i < fSpecifiers.length; i++) {
			domainSpecs[i] = fSpecifiers[i].getDomainSpecifier();
		}

		return new BooleanOrDomainSpecifier(domainSpecs);
	}

	public String toString() {
		//identical agent metrics are joined with a lowercase "or"
		StringBuffer sb = new StringBuffer();
		sb.append('(');
		// Three members a, b and c give "(a OR b OR c)", or "(a or b or c)" when the agent is
		// shared; no members give "()".
		for (int i = 0; i < fSpecifiers.length - 1; i++) {
			sb.append(fSpecifiers[i]).append(fIdenticalAgentMetrics ? " or " : " OR ");
		}
		if (fSpecifiers.length > 0) {
			sb.append(fSpecifiers[fSpecifiers.length - 1]);
		}
		sb.append(')');
		return sb.toString();
	}

	public boolean equals(Object obj) {
		if (obj == this) { return true; }

		if (obj == null) { return false; }

		if (getClass() != obj.getClass()) { return false; }

		final BooleanOrMetricSpecifier other = (BooleanOrMetricSpecifier) obj;

		// Member order is ignored: lengths must match and every member of the other must equal
		// some member of this one.
		if (fSpecifiers.length != other.fSpecifiers.length) { return false; }

		return Arrays.asList(fSpecifiers).containsAll(Arrays.asList(other.fSpecifiers));
	}

	public int hashCode() {
		final int PRIME = 31;
		int result = PRIME;
		// Summing member hashes is independent of order, in line with equals.
		for (IMetricSpecifier element : fSpecifiers) {
			result += element.hashCode();
		}
		return result;
	}

	public void setCaseSensitive(boolean caseSensitive) {
		// Case sensitivity cannot be set on an OR of specifiers; the call is reported through
		// Assertion as unimplemented.
		Assertion.unimplemented(Messages.getString("BooleanOrMetricSpecifier.ClassCaseSensitivityError_Log")); //$NON-NLS-1$
	}


	
	/**
	 * Only the member array is written, not the shared-agent flag, so an instance read back with
	 * the no-argument constructor keeps the flag false and matches member by member.
	 */
	public void writeExternal(ObjectOutput out) throws IOException {
		out.writeObject(fSpecifiers);
	}

	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		fSpecifiers = (IMetricSpecifier[]) in.readObject();
	}

}
