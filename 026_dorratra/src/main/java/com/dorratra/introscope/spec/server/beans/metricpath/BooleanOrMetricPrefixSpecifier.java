/*
 * Treats an array of metric prefix specifiers as one specifier that matches when any of them
 * matches. Yes/no queries stop at the first child that matches. Queries that collect results take
 * the union over all children in a HashSet, so duplicates collapse and order is lost. The domain,
 * agent name and agent-level getters each gather the children's parts and wrap them in the
 * matching OR combinator, while remapping builds a new instance from each remapped child. The
 * no-argument constructor leaves the array null until readExternal fills it.
 */
package com.dorratra.introscope.spec.server.beans.metricpath;

import com.dorratra.introscope.spec.metric.AgentMetricPrefix;
import com.dorratra.introscope.spec.metric.AgentName;
import com.dorratra.introscope.spec.metric.MetricPrefix;
import com.dorratra.introscope.spec.server.api.IAgentMapper;
import com.dorratra.introscope.spec.server.api.IAgentMetricPrefixSpecifier;
import com.dorratra.introscope.spec.server.api.IAgentNameSpecifierIgnoringDomain;
import com.dorratra.introscope.spec.server.api.IDomainSpecifier;
import com.dorratra.introscope.spec.server.api.IMetricPrefixSpecifier;
import com.dorratra.introscope.spec.server.beans.metricgroup.specifiers.BooleanOrAgentNameSpecifierIgnoringDomain;
import com.dorratra.introscope.spec.server.beans.metricgroup.specifiers.BooleanOrDomainSpecifier;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class BooleanOrMetricPrefixSpecifier
	implements IMetricPrefixSpecifier, Externalizable
{
	private static final long serialVersionUID = 5537779123972672322L;

	/**
	 * The constructor stores the array it is given. A varargs call with no arguments gives an
	 * empty array, so the match methods return false and the prefix arrays come back empty.
	 */
	private IMetricPrefixSpecifier[] fMetricPrefixSpecifiers;

	/**
	 * This constructor is only here for Externalizable, the empty constructor and
	 * the "set" methods are not meant to be called be any "normal" code when using
	 * this class.
	 */
	public BooleanOrMetricPrefixSpecifier() {
		// safe to ignore, see text comment
	}
	/**
	 * Constructor.
	 */
	public BooleanOrMetricPrefixSpecifier( IMetricPrefixSpecifier... aMetricPrefixMatchers) {
		fMetricPrefixSpecifiers = aMetricPrefixMatchers;
	}

	/* @inheritDoc */
	public void setCaseSensitive( boolean aCaseSensitive)
	{
		// Intentionally ignored
	}

	/* @inheritDoc */
	public boolean matchesMetricPrefix( MetricPrefix aMetricPrefix)
	{
		for (IMetricPrefixSpecifier element : fMetricPrefixSpecifiers)
		{
			if ( element.matchesMetricPrefix( aMetricPrefix))
			{
				return true;
			}
		}

		return false;
	}

	public boolean matchesAgentName(AgentName agentName) {
		for(IMetricPrefixSpecifier matcher:fMetricPrefixSpecifiers){
			if ( matcher.matchesAgentName(agentName)){
				return true;
			}
		}
		return false;
	}

	/* @inheritDoc */
	public boolean matchesAgentMetricPrefix( AgentMetricPrefix aPath)
	{
		for (IMetricPrefixSpecifier element : fMetricPrefixSpecifiers)
		{
			if ( element.matchesAgentMetricPrefix( aPath))
			{
				return true;
			}
		}

		return false;
	}

	/* @inheritDoc */
	public MetricPrefix[] getMatchingMetricPrefixes( MetricPrefix aMetricPrefix)
	{
		// Each child filters the same input on its own. The HashSet relies on MetricPrefix equals
		// and hashCode to drop prefixes that more than one child found.
		Set matches = new HashSet();

		for (IMetricPrefixSpecifier element : fMetricPrefixSpecifiers)
		{
			matches.addAll(Arrays.asList(element.getMatchingMetricPrefixes(aMetricPrefix)));
		}

		return (MetricPrefix[]) matches.toArray( new MetricPrefix[ matches.size()]);
	}

	/* @inheritDoc */
	public AgentMetricPrefix[] getMatchingAgentMetricPrefixes( AgentMetricPrefix aPath)
	{
		Set matches = new HashSet();

		// Does not call the children's own getMatchingAgentMetricPrefixes. Instead it tests the
		// path from getPrefixPathIncludingSegmentN for each index from 0 to getSegmentCount() - 1,
		// so a three-segment path gives three candidates and at most three results.
		for ( int i = 0; i < aPath.getSegmentCount(); i++)
		{
			AgentMetricPrefix partialPath = aPath.getPrefixPathIncludingSegmentN( i);
			if ( matchesAgentMetricPrefix( partialPath))
			{
				matches.add( partialPath);
			}
		}

		return (AgentMetricPrefix[]) matches.toArray( new AgentMetricPrefix[ matches.size()]);
	}


	/* @inheritDoc */
	public IDomainSpecifier getDomainSpecifier() {
		// The set keeps one copy of equal domain specifiers from different children before they
		// are wrapped in an OR.
		Set domainSpecifiers = new HashSet();
		for(IMetricPrefixSpecifier spec:fMetricPrefixSpecifiers){
			domainSpecifiers.add(spec.getDomainSpecifier());
		}
		return new BooleanOrDomainSpecifier((IDomainSpecifier[]) domainSpecifiers.toArray(new IDomainSpecifier[domainSpecifiers.size()]));
	}
	/* @inheritDoc */
	public IAgentNameSpecifierIgnoringDomain getAgentNameSpecifierWithNoDomain() {
		Set agentSpecifiers= new HashSet();
		for(IMetricPrefixSpecifier spec:fMetricPrefixSpecifiers){
			agentSpecifiers.add(spec.getAgentNameSpecifierWithNoDomain());
		}
		return new BooleanOrAgentNameSpecifierIgnoringDomain((IAgentNameSpecifierIgnoringDomain[])agentSpecifiers.toArray(new IAgentNameSpecifierIgnoringDomain[agentSpecifiers.size()]));
	}

	public IMetricPrefixSpecifier getRemappedMetricPrefixSpecifier(IAgentMapper remapper){
		// Keeps the children's order and count, unlike the getters that go through a HashSet.
		IMetricPrefixSpecifier[] newSpecifiers= new IMetricPrefixSpecifier[fMetricPrefixSpecifiers.length];
		for ( int i = 0; i < fMetricPrefixSpecifiers.length; i++){
			newSpecifiers[i]=fMetricPrefixSpecifiers[i].getRemappedMetricPrefixSpecifier(remapper);
		}
		return new BooleanOrMetricPrefixSpecifier(newSpecifiers);
	}
	public IAgentMetricPrefixSpecifier getMetricPrefixSpecifier(){
		Set pathSpecifiers = new HashSet();
		for(IMetricPrefixSpecifier spec:fMetricPrefixSpecifiers){
			pathSpecifiers.add(spec.getMetricPrefixSpecifier());
		}
		// The result keeps only the children's agent-level parts. Which agent test belonged with
		// which path test is no longer recorded.
		return new BooleanOrPartialMetricPrefixSpecifier((IAgentMetricPrefixSpecifier[]) pathSpecifiers.toArray(new IAgentMetricPrefixSpecifier[pathSpecifiers.size()]));
	}

	/* @inheritDoc */
	public boolean equals( Object obj)
	{
		if ( obj == this)
		{
			return true;
		}

		if ( obj == null)
		{
			return false;
		}

		if ( getClass() != obj.getClass())
		{
			return false;
		}

		BooleanOrMetricPrefixSpecifier that = (BooleanOrMetricPrefixSpecifier) obj;

		// If both have a different number of specifiers they must be different
		if ( fMetricPrefixSpecifiers.length != that.fMetricPrefixSpecifiers.length)
		{
			return false;
		}

		// If one of that's specifiers doesn't exist also in this the specifiers are different
		return Arrays.asList(fMetricPrefixSpecifiers).containsAll(Arrays.asList(that.fMetricPrefixSpecifiers));
	}

	/* @inheritDoc */
	public int hashCode()
	{
		final int prime = 31;
		// Starts at 31 and adds each child's hash, so the result does not depend on order, which
		// agrees with equals. Children hashing to 5 and 7 give 43 in either order.
		int result = prime; 

		for (IMetricPrefixSpecifier element : fMetricPrefixSpecifiers)
		{
			result += element.hashCode();
		}

		return result;
	}

	/* @inheritDoc */
	public void writeExternal(ObjectOutput out) throws IOException
	{
		// The whole array goes out as a single object, and readExternal casts it back, so the
		// stream must hold an IMetricPrefixSpecifier[].
		out.writeObject( fMetricPrefixSpecifiers);
	}

	/* @inheritDoc */
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
	{
		fMetricPrefixSpecifiers = (IMetricPrefixSpecifier[])in.readObject();
	}
}
