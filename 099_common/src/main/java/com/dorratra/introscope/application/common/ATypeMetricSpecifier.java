package com.dorratra.introscope.application.common;

import com.dorratra.introscope.spec.metric.AgentMetric;
import com.dorratra.introscope.spec.server.api.IAgentMetricSpecifier;
import com.dorratra.util.HashCodeUtils;
import com.dorratra.util.io.IConstructorExternalizable;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * @internalapi
 * @exclude
 */
public abstract class ATypeMetricSpecifier
implements IAgentMetricSpecifier, IConstructorExternalizable
{
	/** the metric specifier to check first */
	private IAgentMetricSpecifier fSpecifier;

	/**
	 * Constructor for use during deserialization.
	 *
	 * @param in
	 * @throws ClassNotFoundException
	 * @throws IOException
	 */
	public ATypeMetricSpecifier(
			ObjectInput in
	)
	throws ClassNotFoundException, IOException
	{
		super();
		// Reads exactly what writeExternal writes, one object; a stream holding anything other
		// than an IAgentMetricSpecifier fails with ClassCastException.
		fSpecifier = (IAgentMetricSpecifier)in.readObject();
	}

	/**
	 *
	 * Constructor for this TypeMetricSpecifier.
	 *
	 * @param specifier The IAgentMetricSpecifier to wrap.
	 */
	public ATypeMetricSpecifier(
			final IAgentMetricSpecifier specifier
	)
	{
		super();
		fSpecifier = specifier;
	}

	/**
	 * default constructor
	 */
	public ATypeMetricSpecifier()
	{
		// Leaves the specifier null until readExternal runs; until then equals returns false
		// against any other instance.
		super();
	}

	/**
	 *
	 * @return the specifier
	 */
	public final IAgentMetricSpecifier getSpecifier()
	{
		return fSpecifier;
	}

	/**
	 * @param metric
	 * @return true if the metric's name and type match this MetricSpecifier
	 */
	public abstract boolean matches(
			final AgentMetric metric
	);

	/**
	 * @param caseSensitive true if case matters when matching
	 */
	public void setCaseSensitive(
			final boolean caseSensitive
	)
	{
		// No-op in this base class; the setting is not passed on to the wrapped specifier.
		return;
	}

	/** writeExternal writes out the IAgentMetricSpecifier embedded in this TypeMetricSpecifier.
	 * @param out
	 * @throws IOException
	 * @see java.io.Externalizable#writeExternal(java.io.ObjectOutput)
	 */
	public void writeExternal(
			final ObjectOutput out
	)
	throws IOException
	{
		// Must stay in step with readExternal and the ObjectInput constructor, which read this
		// single object back.
		out.writeObject(fSpecifier);
	}

	/** readExternal restores the state of this TypeMetricSpecifier.
	 * @param in
	 * @throws IOException
	 * @throws ClassNotFoundException
	 * @see java.io.Externalizable#readExternal(java.io.ObjectInput)
	 */
	public void readExternal(
			final ObjectInput in
	)
	throws IOException, ClassNotFoundException
	{
		fSpecifier = (IAgentMetricSpecifier)in.readObject();
	}

	/** @return a hash code for this TypeMetricSpecifier
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		int result = 17;
		// Hash depends only on the wrapped specifier, in line with equals.
		result = HashCodeUtils.accumulateHashCode(result, fSpecifier);
		return result;
	}

	/** Implement equals as per Joshua Bloch's "Effective Java" instructions.
	 * @param obj
	 * @return A boolean value
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(final Object obj) {
		boolean retValue = false;
		// obj == this
		if (this == obj) {
			retValue = true;
		} else if (obj instanceof ATypeMetricSpecifier) { // obj == subClass of this
			final ATypeMetricSpecifier otherObj = (ATypeMetricSpecifier) obj;
			// A null specifier equals nothing but the same instance. The subclass is not compared,
			// so backend and frontend wrappers around equal specifiers are equal.
			if (fSpecifier != null && fSpecifier.equals(otherObj.fSpecifier)) {
				retValue = true;
			}
		}
		return retValue;
	}

	/** @return a string representing this TypeMetricSpecifier
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		final StringBuilder strBldr = new StringBuilder("Class: ");
		strBldr.append(getClass().getName())
			.append("\n\tSpecifier:    [").append(fSpecifier)
			.append("]");
		return strBldr.toString();
	}

}
